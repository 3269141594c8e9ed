/*
 * A checkbox preference that the framework never persists; its clicks push changes out instead. A
 * click on one of the three traversal checkboxes (STUN, 3G STUN, DNS SRV) reads all three sibling
 * checkboxes. It then sends them as one map to the settings UI controller reached through
 * MainActivity. A click on the show-miscellaneous checkbox enables or disables two other
 * preferences. Binding makes every text view in the row wrap instead of truncating.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.EnumMap;
import java.util.Map;

public class CustomCheckBoxPreference extends CheckBoxPreference {
	
	private final static String LOG_TAG = "CustomCheckBoxPref";
	
	public CustomCheckBoxPreference(Context context) {
		super(context);
	}
	
	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this XML-inflation constructor installs the custom widget layout; the context-only
		// constructor keeps the default checkbox widget.
		setWidgetLayoutResource(R.layout.custom_checkbox_preference_widget);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		makeMultiline(view);
	}	
	
	@Override
	protected boolean shouldPersist() {return false;}
	
	@Override	
	public void onClick() {
		// super.onClick toggles the checked state first, so the handlers below read the new value.
		super.onClick();
		String prefKey = getKey();
		
		if (TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun_PrefKey)) ||
			TextUtils.equals(prefKey, LocalString.getStr(R.string.Stun3G_PrefKey)) ||
			TextUtils.equals(prefKey, LocalString.getStr(R.string.DnsSrv_PrefKey))) {
			_updateCustomStrategy();
		} else if (TextUtils.equals(prefKey, LocalString.getStr(R.string.ShowMiscellaneous_PrefKey))) {
			_updateMisc();
		}
	}
	
	private void _updateCustomStrategy() {
		Log.d(LOG_TAG, "Update ESetting.TravStrategyUser");
		
		ISettingsUiCtrlActions settingsCtrlActions;
		// The controller is reachable only when the hosting context is MainActivity; in any other
		// host the click just logs and nothing is sent.
		if (getContext() instanceof MainActivity) {
			settingsCtrlActions = ((MainActivity)getContext()).getUIController().getSettingsUICBase().getUICtrlEvents();
		} else {
			Log.e(LOG_TAG, "_updateCustomStrategy() - Unexpected case");
			return;
		}
		
		if (settingsCtrlActions == null) {
			Log.e(LOG_TAG, "_setTravStrategyValue - can not get settings ui controller.");
		} else {
			CheckBoxPreference mSettingStun;
			CheckBoxPreference mSettingStun3G;
			CheckBoxPreference mSettingDns;
			
			
			// Siblings are looked up by key in the same hierarchy; all three must exist and be
			// CheckBoxPreferences, or the cast or isChecked call throws.
			mSettingStun = (CheckBoxPreference) findPreferenceInHierarchy(LocalString.getStr(R.string.Stun_PrefKey));
			mSettingStun3G = (CheckBoxPreference) findPreferenceInHierarchy(LocalString.getStr(R.string.Stun3G_PrefKey));
			mSettingDns = (CheckBoxPreference) findPreferenceInHierarchy(LocalString.getStr(R.string.DnsSrv_PrefKey));
	
			// A full snapshot is sent on every click, not just the clicked box. With STUN on, 3G
			// STUN off and DNS on, the map is {Stun=true, Stun3G=false, Dns=true}.
			Map<ETravStrategyElem, Boolean> travStrategyUserMap = new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
			travStrategyUserMap.put(ETravStrategyElem.Stun, mSettingStun.isChecked());
			travStrategyUserMap.put(ETravStrategyElem.Stun3G, mSettingStun3G.isChecked());
			travStrategyUserMap.put(ETravStrategyElem.Dns, mSettingDns.isChecked());
			
			settingsCtrlActions.set(ESetting.TravStrategyUser, travStrategyUserMap);
		}
	}
	
	private void _updateMisc() {
		// The Rport and Prack preferences end up enabled exactly when show-miscellaneous is
		// checked.
		boolean val = ((CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.ShowMiscellaneous_PrefKey))).isChecked();
		
		findPreferenceInHierarchy(LocalString.getStr(R.string.SupportRport_PrefKey)).setEnabled(val);
		findPreferenceInHierarchy(LocalString.getStr(R.string.SupportPrack_PrefKey)).setEnabled(val);
	}
	
	/**
	 * Depth-first walk: groups are descended, TextViews lose single-line mode and ellipsizing so
	 * long titles and summaries wrap, and other views are left alone.
	 */
	protected void makeMultiline(View view) {
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int index = 0; index < group.getChildCount(); index++) {
				makeMultiline(group.getChildAt(index));
			}
		} else if (view instanceof TextView){
			TextView t = (TextView) view;
			t.setSingleLine(false);
			t.setEllipsize(null);
		}
	}
}
