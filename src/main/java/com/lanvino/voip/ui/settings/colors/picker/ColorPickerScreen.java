/*
 * Lists the app's configurable interface colors, lets the user edit them one at a time in a picker
 * dialog, and writes every listed color to the settings controller when the screen stops. The
 * constructor loads current values from settings and defaults from color resources into arrays
 * that share one index per color. It then builds the visible list from entries whose GUI
 * visibility is null or Enabled. Tapping a row opens a single dialog; when it is dismissed, a new
 * brand default color is copied to linked colors and call backgrounds get a fixed alpha. Reset
 * only changes values in memory, and saving happens in onStop.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.customelements.colorpicker.ColorPickerDialog;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import java.util.LinkedList;
import java.util.List;

public class ColorPickerScreen extends BaseScreen implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	/**
	 * Alpha on the 0–255 scale used for derived selection and call background colors, so 150 is
	 * about 59% opaque (150/255 ≈ 0.59), or 0x96 in the top byte.
	 */
	private static final int ALPHA = 150;

	@Inject(back=ESetting.ColorSelection, id = R.id.color_picker_screen_list) 
	public ListView colorList;

	private ColorPickerDialog 				mPickerDialog;
	/**
	 * Holds only the visible entries, so a list position is not the same as an index into the
	 * setting arrays below.
	 */
	private List<BriaColor>					mColors;	// stores color values inside wrapper
	private MainActivity 			mMainActivity;
	private ColorPickerListAdapter mAdapter;

	// initiating all arrays
	private ESetting[] mColorSettings = new ESetting[]{ 
			ESetting.ColorBrandDefault, 
			ESetting.ColorBrandTint, 
			ESetting.ColorSelection, 
			ESetting.ColorTabBar, 
			ESetting.ColorNavBar, 
			ESetting.ColorAuxNavBar, 
			ESetting.ColorSearchBar, 
			ESetting.ColorSegControl,					
			ESetting.ColorPhoneCall,
			ESetting.ColorPhoneNumberBackground,
			ESetting.ColorPhoneNumberText,
			ESetting.ColorPhoneBackground,
			ESetting.ColorPhoneBackgroundExt,
			ESetting.ColorPhoneBackgroundDividers,
			ESetting.ColorPhoneText,
			ESetting.ColorPhoneSelection,
			ESetting.ColorCallKeypadBackground,
			ESetting.ColorCallText,
			ESetting.ColorCallBackground,
			ESetting.ColorAboutText		
	
	};
	/**
	 * Label ids, parallel to mColorSettings: entry i of each of the four arrays must describe the
	 * same color, and the constructor throws if their lengths differ.
	 */
	private int[] mColorNames = new int[]{ 
			R.string.tColorBrandDefault, 
			R.string.tColorBrandTint, 
			R.string.tColorSelection, 
			R.string.tColorTabBar, 
			R.string.tColorNavBar, 
			R.string.tColorAuxNavBar, 
			R.string.tColorSearchBar, 
			R.string.tColorSegControl,		
			R.string.tColorPhoneCall,
			R.string.tColorPhoneNumberBackground,
			R.string.tColorPhoneNumberText,
			R.string.tColorPhoneBackground,
			R.string.tColorPhoneBackgroundExt,
			R.string.tColorPhoneBackgroundDividers,
			R.string.tColorPhoneText,
			R.string.tColorPhoneSelection,
			R.string.tColorCallKeypadBackground,
			R.string.tColorCallText,
			R.string.tColorCallBackground,
			R.string.tColorAboutText		
	
	};
	/**
	 * Keys resolved to GUI names and looked up in the client config to decide whether each color
	 * is listed.
	 */
	private int[] mGuiKeyNames = new int[]{
			R.string.ColorBrandDefault_PrefKey,
			R.string.ColorBrandTint_PrefKey,
			R.string.ColorSelection_PrefKey,
			R.string.ColorTabBar_PrefKey,
			R.string.ColorNavBar_PrefKey,
			R.string.ColorAuxNavBar_PrefKey,
			R.string.ColorSearchBar_PrefKey,
			R.string.ColorSegControl_PrefKey,
			R.string.ColorPhoneCall_PrefKey,
			R.string.ColorPhoneNumberBackground_PrefKey,
			R.string.ColorPhoneNumberText_PrefKey,
			R.string.ColorPhoneBackground_PrefKey,
			R.string.ColorPhoneBackgroundExt_PrefKey,
			R.string.ColorPhoneBackgroundDividers_PrefKey,
			R.string.ColorPhoneText_PrefKey,
			R.string.ColorPhoneSelection_PrefKey,
			R.string.ColorCallKeypadBackground_PrefKey,
			R.string.ColorCallText_PrefKey,
			R.string.ColorCallBackground_PrefKey,
			R.string.ColorAboutText_PrefKey				
	};	
	/**
	 * Color resource ids for the default values that the reset menu item restores.
	 */
	private int[] mDefaultValueIds = new int[]{
			 R.color.DefColorBrandDefault,
			 R.color.DefColorBrandTint,
			 R.color.DefColorSelection,
			 R.color.DefColorTabBar,
			 R.color.DefColorNavBar,
			 R.color.DefColorAuxNavBar,
			 R.color.DefColorSearchBar,
			 R.color.DefColorSegControl,
			 R.color.DefColorPhoneCall,
			 R.color.DefColorPhoneNumberBackground,
			 R.color.DefColorPhoneNumberText,
			 R.color.DefColorPhoneBackground,
			 R.color.DefColorPhoneBackgroundExt,
			 R.color.DefColorPhoneBackgroundDividers,
			 R.color.DefColorPhoneText,
			 R.color.DefColorPhoneSelection,
			 R.color.DefColorCallKeypadBackground,
			 R.color.DefColorCallText,
			 R.color.DefColorCallBackground,
			 R.color.DefColorAboutText
	};
	/**
	 * Values read from settings when the screen is built and never changed afterwards, so
	 * isSettingsChanged can compare the edited list against them.
	 */
	private int[] mColorValues = new int[mColorSettings.length];
	private int[] mDefColorValues = new int[mColorSettings.length]; // default colors from resources
	
	public ColorPickerScreen(MainActivity context) {
		super(context);
		mMainActivity = context;

		//check init
		if(mColorSettings.length != mDefaultValueIds.length 
				|| mColorSettings.length != mGuiKeyNames.length
				|| mColorSettings.length != mColorNames.length) { 
			// Only lengths are compared, so this check cannot tell whether entries are in the same
			// order in each array.
			throw new RuntimeException("Color settings mismatch. Check arrays in " + ColorPickerScreen.class.getSimpleName() + ".java");
		}

		// Must run before initColorList, which copies these values into the BriaColor objects.
		initColorValues();
		initColorList();
		
		colorList.setOnItemClickListener(this);
		
		mAdapter = new ColorPickerListAdapter(this);
		
		colorList.setAdapter(mAdapter);

		mAdapter.notifyDataSetInvalidated();

		TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
		title.setText(R.string.tSelectColors);
	}

	private void initColorValues() {
		// init current color values
		for(int i=0; i<mColorSettings.length; i++){
			// Settings hold colors as strings; onStop writes them back with Integer.toHexString.
			mColorValues[i] = Coloring.get().decodeColor(Controllers.get().settings.getStr(mColorSettings[i]));
		}
		
		for(int i=0; i<mColorSettings.length; i++){
			mDefColorValues[i] = mMainActivity.getResources().getColor(mDefaultValueIds[i]);
		}
		
	}
	
	private void initColorList() {
		mColors = new LinkedList<BriaColor>();
		
		for(int i = 0; i < mGuiKeyNames.length; i++){
			// A null visibility, meaning no config entry, counts as visible; any value other than
			// Enabled leaves the color out of the list.
			String guiName = mMainActivity.getString(mGuiKeyNames[i]);
			EGuiVisibility vis = ClientConfig.get().getGuiVisibility(guiName);
			if(vis == null || vis == EGuiVisibility.Enabled) {
				BriaColor color = new BriaColor(mDefColorValues[i], mColorValues[i], mColorSettings[i], mMainActivity.getString(mColorNames[i]));
				mColors.add(color);				
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Hides the navigation screen while colors are edited; onStop shows it again.
		super.onStart();
		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStop() {
		super.onStop();
		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		
		for(BriaColor color : mColors){
			// Every visible color is saved, changed or not, as hex without leading zeros:
			// 0xFF336699 becomes "ff336699", but 0x00336699 becomes "336699".
			Controllers.get().settings.set(color.getColorSetting(), Integer.toHexString(color.getValue()));	
			// darken status bar color on Android L and above
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color.getColorSetting() == ESetting.ColorNavBar){
				int darker = Coloring.get().darkenColor(color.getValue());
				getMainActivity().getWindow().setStatusBarColor(darker);
			}
		}
			
		// Clearing the field here means that if onDismiss runs afterwards, it finds no dialog and
		// skips the color adjustments. The colors were already saved above.
		if (mPickerDialog != null) {
			mPickerDialog.dismiss();
			mPickerDialog = null;
		}

		// The toast appears only when at least one visible color differs from the value it had
		// when the screen was built.
		if(isSettingsChanged())	{
			CustomToast.makeCustText(getMainActivity(), R.string.tSettingsUpdated, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isSettingsChanged() {
		// visible colors may be a subset, so match each one to its setting's initial value
		for (BriaColor color : mColors) {
			// Searches by setting because list positions shift when entries are hidden: with entry
			// 3 hidden, list position 3 holds array index 4.
			for (int i = 0; i < mColorSettings.length; i++) {
				if (mColorSettings[i] == color.getColorSetting() && color.getValue() != mColorValues[i])
					return true;
			}
		}
		return false;
	}	

	@Override
	protected int getLayoutResourceId() {
		return R.layout.color_picker_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ColorPickerScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) { }

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) { }

	/**
	 * Returns the same list object that the screen edits through setValue, not a copy.
	 */
	public List<BriaColor> getVisibleColors() {
		return mColors;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Apply appears as a check icon in the toolbar when there is room; reset always goes to
		// the overflow menu.
		menu.add(Menu.NONE, R.id.miSaveColors, Menu.NONE, R.string.tApplyColors).setIcon(recolorForToolbar(R.drawable.icon_check)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, R.id.miResetColors, Menu.NONE, R.string.tResetColors).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean rez = true;
		if(item.getItemId() == R.id.miSaveColors){
			// Apply writes nothing itself; it only removes the details screen, and saving is done
			// in onStop.
			mMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen,false);
		}
		else if(item.getItemId() == R.id.miResetColors){
			
			for(BriaColor color : mColors){
				// Restores each visible color to its resource default in memory; nothing is saved
				// until onStop.
				color.setValue(color.getDefault());
				mAdapter.refresh();
				mAdapter.notifyDataSetInvalidated();
			}
		}
		else{
			// Any other item falls through to the base screen, and its result is returned.
			rez = super.onOptionsItemSelected(item);
		}
		return rez;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The position is a row of the visible list, not an index into the setting arrays.
		BriaColor color = mColors.get(position);
		
		ISettingsCtrlActions settings = mMainActivity.getController().getSettingsCtrl().getEvents();
		// Only one dialog exists at a time; taps while it is open are ignored.
		if (mPickerDialog == null) {
			mPickerDialog = new ColorPickerDialog(mMainActivity, settings, color);
			mPickerDialog.show();
			mPickerDialog.setOnDismissListener(this);
		} 
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mPickerDialog != null) {
			// A cancelled dialog skips the adjustments, but the list is still refreshed below.
			if (mPickerDialog.isColorChosen()) {				
							
				BriaColor changedColor = mPickerDialog.getColor();
				// update alpha for selection color
				int aValue = changedColor.getValue();
				
				// A new brand default spreads its RGB: selection gets it at alpha 150, and seg
				// control and phone selection get it unchanged. For example, 0xFF1E88E5 gives
				// selection 0x961E88E5. Linked colors that are hidden are not touched.
				if (changedColor.getColorSetting() == ESetting.ColorBrandDefault){
					
					for(BriaColor current : mColors) {

						if (current.getColorSetting() == ESetting.ColorSelection){
							int newValue = Color.argb(ALPHA, Color.red(aValue), Color.green(aValue), Color.blue(aValue));
							current.setValue(newValue);
						}
						else if (current.getColorSetting() == ESetting.ColorSegControl){
							current.setValue(aValue);
						}
						else if (current.getColorSetting() == ESetting.ColorPhoneSelection){
							current.setValue(aValue);
						}
					}
				
				}
				else if ((changedColor.getColorSetting() == ESetting.ColorCallBackground)||(changedColor.getColorSetting() == ESetting.ColorCallKeypadBackground)){

					// Call backgrounds are forced to alpha 150 whatever alpha was picked, so
					// 0xFF000000 becomes 0x96000000.
					int newValue = Color.argb(ALPHA, Color.red(aValue), Color.green(aValue), Color.blue(aValue));
					changedColor.setValue(newValue);				
				}
			}
		}
		if (mPickerDialog != null) {
			mPickerDialog = null;
		}

		// Always runs, so the list shows the new values or a reset after any dismissal.
		mAdapter.refresh();
		mAdapter.notifyDataSetInvalidated();
	}
}
