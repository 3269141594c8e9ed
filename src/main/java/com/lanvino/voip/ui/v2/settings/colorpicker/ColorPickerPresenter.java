/*
 * Keeps the list of editable brand colour settings, shows it to the screen through a data
 * provider, and writes user edits back to settings. onCreate first builds a fixed table of
 * ColorDefs, then builds the BriaColor list from it, filtered by GUI visibility, and then starts
 * observing settings. onDestroy stops observing. Writes go through a settings update transaction.
 * When onSettingsChanged sees a colour-group setting or the GUI visibilities change, it rebuilds
 * the list and fires COLORS_CHANGED so the screen can redraw. The anonymous data provider reads
 * mColors by position, so it always sees the list currently held in that field.
 */
package com.lanvino.voip.ui.v2.settings.colorpicker;

import android.content.res.Resources;
import android.graphics.Color;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ColorPickerPresenter extends AbstractPresenter implements ISettingsObserver
{
	private static final String TAG = ColorPickerPresenter.class.getSimpleName();
	/**
	 * Alpha out of 255 used for the translucent colours that saveColor derives.
	 */
	private static final int ALPHA = 150;

	/**
	 * Fixed table in display order. Reset walks every entry, including ones hidden from the list.
	 */
	private List<ColorDef> mColorDefs;

	/**
	 * Replaced as a whole on each rebuild; the data provider reads it through the field.
	 */
	private List<BriaColor> mColors;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before initColorDataProvider, which iterates mColorDefs.
		initColorDefs();
		initColorDataProvider();
		// Attached only after the list exists, because a change notification rebuilds it.
		Observables.get().settings.attachObserver(this);
	}

	@Override
	public void onDestroy()
	{
		Observables.get().settings.detachObserver(this);
		super.onDestroy();
	}

	private void initColorDefs()
	{
		// Each entry holds the setting, the display name, the key used for the visibility lookup,
		// and the default colour resource. There are twenty entries.
		mColorDefs = new ArrayList<ColorDef>();
		mColorDefs.add(new ColorDef(ESetting.ColorBrandDefault,                R.string.tColorBrandDefault,                R.string.ColorBrandDefault_PrefKey,                R.color.DefColorBrandDefault));
		mColorDefs.add(new ColorDef(ESetting.ColorBrandTint,                   R.string.tColorBrandTint,                   R.string.ColorBrandTint_PrefKey,                   R.color.DefColorBrandTint));
		mColorDefs.add(new ColorDef(ESetting.ColorSelection,                   R.string.tColorSelection,                   R.string.ColorSelection_PrefKey,                   R.color.DefColorSelection));
		mColorDefs.add(new ColorDef(ESetting.ColorTabBar,                      R.string.tColorTabBar,                      R.string.ColorTabBar_PrefKey,                      R.color.DefColorTabBar));
		mColorDefs.add(new ColorDef(ESetting.ColorNavBar,                      R.string.tColorNavBar,                      R.string.ColorNavBar_PrefKey,                      R.color.DefColorNavBar));
		mColorDefs.add(new ColorDef(ESetting.ColorAuxNavBar,                   R.string.tColorAuxNavBar,                   R.string.ColorAuxNavBar_PrefKey,                   R.color.DefColorAuxNavBar));
		mColorDefs.add(new ColorDef(ESetting.ColorSearchBar,                   R.string.tColorSearchBar,                   R.string.ColorSearchBar_PrefKey,                   R.color.DefColorSearchBar));
		mColorDefs.add(new ColorDef(ESetting.ColorSegControl,                  R.string.tColorSegControl,                  R.string.ColorSegControl_PrefKey,                  R.color.DefColorSegControl));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneCall,                   R.string.tColorPhoneCall,                   R.string.ColorPhoneCall_PrefKey,                   R.color.DefColorPhoneCall));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneNumberBackground,       R.string.tColorPhoneNumberBackground,       R.string.ColorPhoneNumberBackground_PrefKey,       R.color.DefColorPhoneNumberBackground));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneNumberText,             R.string.tColorPhoneNumberText,             R.string.ColorPhoneNumberText_PrefKey,             R.color.DefColorPhoneNumberText));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneBackground,             R.string.tColorPhoneBackground,             R.string.ColorPhoneBackground_PrefKey,             R.color.DefColorPhoneBackground));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneBackgroundExt,          R.string.tColorPhoneBackgroundExt,          R.string.ColorPhoneBackgroundExt_PrefKey,          R.color.DefColorPhoneBackgroundExt));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneBackgroundDividers,     R.string.tColorPhoneBackgroundDividers,     R.string.ColorPhoneBackgroundDividers_PrefKey,     R.color.DefColorPhoneBackgroundDividers));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneText,                   R.string.tColorPhoneText,                   R.string.ColorPhoneText_PrefKey,                   R.color.DefColorPhoneText));
		mColorDefs.add(new ColorDef(ESetting.ColorPhoneSelection,              R.string.tColorPhoneSelection,              R.string.ColorPhoneSelection_PrefKey,              R.color.DefColorPhoneSelection));
		mColorDefs.add(new ColorDef(ESetting.ColorCallKeypadBackground,        R.string.tColorCallKeypadBackground,        R.string.ColorCallKeypadBackground_PrefKey,        R.color.DefColorCallKeypadBackground));
		mColorDefs.add(new ColorDef(ESetting.ColorCallText,                    R.string.tColorCallText,                    R.string.ColorCallText_PrefKey,                    R.color.DefColorCallText));
		mColorDefs.add(new ColorDef(ESetting.ColorCallBackground,              R.string.tColorCallBackground,              R.string.ColorCallBackground_PrefKey,              R.color.DefColorCallBackground));
		mColorDefs.add(new ColorDef(ESetting.ColorAboutText,                   R.string.tColorAboutText,                   R.string.ColorAboutText_PrefKey,                   R.color.DefColorAboutText));
	}

	private void initColorDataProvider()
	{
		// A new list is assigned rather than the old one refilled. The provider reads the field on
		// every call, so it moves to the new list at once.
		mColors = new ArrayList<BriaColor>();
		Resources r = getContext().getResources();
		ISettings<ESetting> s = Controllers.get().settings;
		Coloring c = Coloring.get();
		for (ColorDef cd : mColorDefs)
		{
			// Visibility is looked up by the key's string. No entry (null) or Enabled shows the
			// colour; any other value leaves it out of the list.
			EGuiVisibility guiVisibility = ClientConfig.get().getGuiVisibility(r.getString(cd.guiKeyResId));
			if (guiVisibility == null || guiVisibility == EGuiVisibility.Enabled)
			{
				// Passes the resource default, the stored value decoded from its string, the
				// setting, and the display name.
				mColors.add(new BriaColor(
						r.getColor(cd.defValueResId),
						c.decodeColor(s.getStr(cd.setting)),
						cd.setting,
						r.getString(cd.nameResId)));
			}
		}
	}

	public void refreshColorDataProvider()
	{
		initColorDataProvider();
		// Fired after the rebuild so listeners that redraw read the new list.
		firePresenterEvent(Events.COLORS_CHANGED);
	}

	public ISimpleDataProvider<BriaColor> getDataProvider()
	{
		return mColorDataProvider;
	}

	public void resetColorsToDefaultValues()
	{
		// All resets go into one transaction and are applied by a single commit.
		SettingsCtrl.SettingsUpdateTransaction trans = Controllers.get().settings.startUpdateTransaction();
		Resources r = getContext().getResources();
		Coloring.get();
		for (ColorDef cd : mColorDefs)
		{
			// Stored as unpadded lowercase hex of the ARGB int; for example 0xFF2196F3 becomes
			// "ff2196f3".
			String defaultColor = Integer.toHexString(r.getColor(cd.defValueResId));
			trans.set(cd.setting, defaultColor);
		}
		trans.commitUpdates();
	}

	public int getBrandDefaultColor()
	{
		// Read fresh from settings on each call, so the result reflects the latest commit.
		return Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
	}

	public int getBrandTintColor()
	{
		return Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
	}

	public void saveColor(BriaColor color)
	{
		// Choosing the brand default colour also rewrites three related settings in the same
		// transaction.
		SettingsCtrl.SettingsUpdateTransaction trans = Controllers.get().settings.startUpdateTransaction();
		int value = color.getValue();
		if (color.getColorSetting() == ESetting.ColorBrandDefault)
		{
			// The selection colour is the brand colour with its alpha replaced. For example,
			// 0xFF2196F3 becomes 0x962196F3, stored as "962196f3". The segmented control and phone
			// selection get the value unchanged.
			int newColor = Color.argb(ALPHA, Color.red(value), Color.green(value), Color.blue(value));
			trans.set(ESetting.ColorSelection, Integer.toHexString(newColor));
			trans.set(ESetting.ColorSegControl, Integer.toHexString(value));
			trans.set(ESetting.ColorPhoneSelection, Integer.toHexString(value));
		}
		else if (color.getColorSetting() == ESetting.ColorCallBackground || color.getColorSetting() == ESetting.ColorCallKeypadBackground)
		{
			// Both call backgrounds are stored with alpha 150, whatever alpha was picked, keeping
			// only the chosen RGB.
			int newColor = Color.argb(ALPHA, Color.red(value), Color.green(value), Color.blue(value));
			value = newColor;
		}
		// The edited setting itself is written last. For the brand default, value is still the
		// untouched chosen colour.
		trans.set(color.getColorSetting(), Integer.toHexString(value));
		trans.commitUpdates();
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		// A single setting from the ColorSettings group is enough, so the loop stops at the first
		// match.
		boolean colorsChanged = false;
		for (ESetting setting : changedSettings)
		{
			if (setting.getGroup() == ESettingGroup.ColorSettings)
			{
				colorsChanged = true;
				break;
			}
		}
		// A GuiVisibilities change can show or hide entries, so it also triggers a rebuild.
		if (colorsChanged || changedSettings.contains(ESetting.GuiVisibilities))
		{
			refreshColorDataProvider();
		}
	}

	/**
	 * The only event this presenter fires, sent after each list rebuild.
	 */
	public enum Events implements IPresenterEventTypeEnum
	{
		COLORS_CHANGED;

		@Override
		public IPresenterEventTypeEnum getType()
		{
			// Each constant is its own type, so listeners compare getType() directly against
			// COLORS_CHANGED.
			return this;
		}
	}

	/**
	 * One row of the colour table: which setting it edits and the resource ids for its name,
	 * visibility key and default.
	 */
	private static class ColorDef
	{
		public ESetting setting;
		public int nameResId;
		public int guiKeyResId;
		public int defValueResId;

		ColorDef(ESetting s, int nrid, int gkrid, int dvrid)
		{
			setting = s;
			nameResId = nrid;
			guiKeyResId = gkrid;
			defValueResId = dvrid;
		}
	}

	/**
	 * Live view over mColors. getItemAt relies on List.get, which throws for a position outside
	 * the current size.
	 */
	private ISimpleDataProvider<BriaColor> mColorDataProvider = new ISimpleDataProvider<BriaColor>()
	{
		@Override
		public int getItemsCount()
		{
			return mColors.size();
		}

		@Override
		public BriaColor getItemAt(int position)
		{
			return mColors.get(position);
		}

		@Override
		public void clean()
		{
			// Empties the current list; the next rebuild assigns a new one anyway.
			mColors.clear();
		}
	};
}
