/*
 * A ListPreference that keeps its summary in step with the chosen entry and, when it is the
 * network traversal strategy preference, reconfigures the related traversal preferences in the
 * same hierarchy. setValue stores the value, with "Mixed" stored as "Custom". It then either sets
 * the summary to the selected entry's label or hands the new and previous values to
 * _setTravStrategyValue. That method reads and writes traversal maps through the settings
 * controller of the hosting MainActivity, enables or locks STUN, DNS and TSM preferences by
 * strategy, and copies the chosen map's flags into the checkboxes. A confirmed change to the
 * contact display or sort order preference makes the contacts controller resort its list.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.EnumMap;
import java.util.Map;

// Custom class which handle summary of list preference. Summary automatically 
// will shows value of selection of the list
public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);

	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private final static String LOG_TAG = "CustomListPref";
	
	/**
	 * Holds the value as it was when the dialog was last built.
	 */
	private String mOldValue;
	
	// update summary of list preference on view
	@Override
	public void setValue(String value) {
		// The previous value is read before super.setValue replaces it, so _setTravStrategyValue
		// can tell that the strategy was "Custom" and save the user's checkbox states first.
		String oldValue = getValue();
		// The raw value, not the mapped one, is passed on below, so _setTravStrategyValue can
		// still treat "Mixed" as a preset of the custom strategy.
		if (value != null && value.equals("Mixed")) {
			super.setValue("Custom");
		} else {
			super.setValue(value);
		}
		
		String prefKey = getKey();
		// Only the traversal strategy preference takes its summary from _setTravStrategyValue, as
		// a fixed string per strategy and only while enabled. Every other key, battery saver
		// included, shows the label of the selected entry.
		if (TextUtils.equals(prefKey, LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))) {
			_setTravStrategyValue(value, oldValue);
		}
		else if (TextUtils.equals(prefKey,LocalString.getStr(R.string.BatterySaverMode_PrefKey))){
			setSummary(getEntry());
		}
		else
			setSummary(getEntry());
			
	}

    /**
     * Index-based updates bypass the key-specific handling in setValue. The call is therefore
     * logged as an error together with eight caller stack frames. After that the value is stored
     * and the summary is set to the selected entry.
     */
    public void setValueIndex(int index) {
        Log.e(LOG_TAG, "unexpected call to set value of ListPrerence, this f-on should be implemented in the same way as CustomListPreference::setValue(String value)");
        for(int i=0; i<8; ++i) Log.w(LOG_TAG, Utils.getCallerStackStr(i));
        super.setValueIndex(index);
        setSummary(getEntry());
    }
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Runs while the dialog is being built, so this records the value shown before the user
		// picks anything.
		mOldValue = getValue(); 
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		// The traversal key needs nothing here because ListPreference applies the choice through
		// setValue. For display or sort order, a positive result resorts the contacts list so the
		// new ordering shows at once.
		if (TextUtils.equals(getKey(), LocalString.getStr(R.string.NetworkTravStrategy_PrefKey))) {
			// nothing to do for the traversal strategy key
		} else if (	TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactDisplayOrder_PrefKey)) ||
					TextUtils.equals(getKey(), LocalString.getStr(R.string.ContactSortOrder_PrefKey))) {
			if(positiveResult) {
				IUIController uiCtrl = null;
				// The UI controller is reached only through a hosting MainActivity.
				if(getContext() instanceof MainActivity){
					uiCtrl = ((MainActivity)getContext()).getUIController();
				}else{
					Log.e(LOG_TAG,"Unexpected case - app will crash");
				}
				uiCtrl.getContactsUICBase().getUICtrlEvents().resortList();
			}
		}
	}
	
	@Override
	protected boolean shouldPersist() {
		// Returning false keeps the preference from writing its value to SharedPreferences itself.
		return false;
	}
	/**
	 * A null value is treated as "Server". "Mixed" and "Default" become "Custom" with bMixed set.
	 * Example: "Default" gives bMixed true and value "Custom", so TravStrategyUser is stored as
	 * Stun=true, Stun3G=false, Dns=true, and those flags then drive the checkboxes.
	 */
	private void _setTravStrategyValue(String value, String oldValue) {

		Log.d(LOG_TAG, "value: " + value);
		boolean bMixed = false;
		
		if(value == null) value = "Server";
		else if(value.equals("Mixed") || value.equals("Default")){
			bMixed = true;
			value = "Custom";
		}
		IUIController uiCtrl = null;
		if(getContext() instanceof MainActivity){
			uiCtrl = ((MainActivity)getContext()).getUIController();
		}else{
			Log.e(LOG_TAG,"Unexpected case - app will crash");
		}
		ISettingsUiCtrlActions settings = uiCtrl.getSettingsUICBase().getUICtrlEvents();
		if(settings == null){
			Log.e(LOG_TAG, "_setTravStrategyValue - can not get settings ui controller.");
			return;
		}

		// Each lookup returns null when that key is not in the hierarchy. _sEnablePref and
		// _sSetChecked skip null preferences.
		CheckBoxPreference stunCheckBox = 
			(CheckBoxPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.Stun_PrefKey));
		CheckBoxPreference stun3gCheckBox = 
				(CheckBoxPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.Stun3G_PrefKey));
		CheckBoxPreference dnsSrvCheckBox = 
				(CheckBoxPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.DnsSrv_PrefKey));
		PreferenceScreen dnsServersPreference = 
				(PreferenceScreen)this.findPreferenceInHierarchy(LocalString.getStr(R.string.DnsServers_PrefKey));		
		EditTextPreference tsmServerText = 
				(EditTextPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.TsmSrv_PrefKey));
		ListPreference tsmTransportList = 
				(ListPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.TsmTransport_PrefKey));
		ListPreference tscfMediaTransportList = 
				(ListPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedTran_PrefKey));
		ListPreference tscfMediaRedunFactList = 
				(ListPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedRedunFact_PrefKey));
		CheckBoxPreference tscfMedUseLdBalCheckBox = 
				(CheckBoxPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedUseLdBalan_PrefKey));
		EditTextPreference stunServerText = 
				(EditTextPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.StunSrv_PrefKey));

		// With shouldDisableView set, the TSM server and transport fields are drawn greyed out
		// whenever they are disabled below.
		if(tsmServerText != null){
			tsmServerText.setShouldDisableView(true);
		}
		
		if (tsmTransportList != null) {
			tsmTransportList.setShouldDisableView(true);
		}
		
		EditTextPreference dnsServer1 = 
			(EditTextPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.DnsServer1_PrefKey));
		EditTextPreference dnsServer2 = 
			(EditTextPreference)this.findPreferenceInHierarchy(LocalString.getStr(R.string.DnsServer2_PrefKey));

		// The two DNS server entries are disabled on every strategy change, and no branch below
		// enables them again.
		_sEnablePref(dnsServer1, false);
		_sEnablePref(dnsServer2, false);
    
		// store "old" categories checkbox states
        if (oldValue != null && oldValue.equals("Custom")) {
            Log.d(LOG_TAG,"Update ESetting.TravStrategyUser");
            Map<ETravStrategyElem, Boolean> travStrategyUserMap = 
            		new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
        	travStrategyUserMap.put(ETravStrategyElem.Stun, stunCheckBox.isChecked());
        	travStrategyUserMap.put(ETravStrategyElem.Stun3G, stun3gCheckBox.isChecked());
        	travStrategyUserMap.put(ETravStrategyElem.Dns, dnsSrvCheckBox.isChecked());
	        settings.set(ESetting.TravStrategyUser, travStrategyUserMap);
        }
        
        Map<ETravStrategyElem, Boolean> mixedTravStrategyUserMap = null;
        // A mixed or default value replaces the stored user map with the fixed preset. This
        // happens after the snapshot above, so the preset wins.
        if(bMixed){
          mixedTravStrategyUserMap =
                new EnumMap<ETravStrategyElem, Boolean>(ETravStrategyElem.class);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Stun, true);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Stun3G, false);
            mixedTravStrategyUserMap.put(ETravStrategyElem.Dns, true);
            settings.set(ESetting.TravStrategyUser, mixedTravStrategyUserMap);
        }
        
		// handle all supported strategies
        if (isEnabled()) {
            Map<ETravStrategyElem, Boolean> travStrategyValues= null;

    		// In the user-defined strategy, the category checkboxes and the STUN server are
    		// editable and the TSM/TSCF fields are locked. The flags come from the preset when
    		// mixed, otherwise from the stored user map.
    		if (value.equals("Custom") || value.equals("User")) {
    			_sEnablePref(stunCheckBox, true); 
    			_sEnablePref(stun3gCheckBox, true); 
    			_sEnablePref(dnsSrvCheckBox, true);

    			_sEnablePref(stunServerText, true);
    			_sEnablePref(tsmServerText, false);
    			_sEnablePref(tsmTransportList, false);
    			_sEnablePref(tscfMediaTransportList, false);
    			_sEnablePref(tscfMediaRedunFactList, false);
    			_sEnablePref(tscfMedUseLdBalCheckBox, false);

    			this.setSummary(R.string.tTraversalEntriesUserSpecified);

    			// The parent traversal screen's summary is kept equal to this preference's
    			// summary.
    			findPreferenceInHierarchy(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesUserSpecified);
    			
				if(bMixed){
                  travStrategyValues = mixedTravStrategyUserMap;
				}else{
                  travStrategyValues = settings.getMap(ESetting.TravStrategyUser,
                          ETravStrategyElem.class,
                          Boolean.class);
                }
               
				// The DNS servers screen is enabled exactly when the selected map's Dns flag is
				// true.
				if (travStrategyValues.get(ETravStrategyElem.Dns)) {
					_sEnablePref(dnsServersPreference, true);
				} else {
					_sEnablePref(dnsServersPreference, false);
				}
    		} else if (value.equals("Tsm")) {
    			// In the TSM tunnel strategy, all STUN and DNS controls are locked and only the
    			// TSM/TSCF fields can be edited. The DNS servers screen stays disabled whatever
    			// the TSM map holds.
    			travStrategyValues = settings.getMap(ESetting.TravStrategyTsm, 
                  ETravStrategyElem.class, Boolean.class);
    			
    			_sEnablePref(stunCheckBox, false); 
    			_sEnablePref(stun3gCheckBox, false); 
    			_sEnablePref(dnsSrvCheckBox, false); 
    			_sEnablePref(dnsServersPreference, false); 
			
    			_sEnablePref(stunServerText, false); 
    			
    			_sEnablePref(tsmServerText, true); 
    			_sEnablePref(tsmTransportList, true); 
    			_sEnablePref(tscfMediaTransportList, true); 
    			_sEnablePref(tscfMediaRedunFactList, true); 
    			_sEnablePref(tscfMedUseLdBalCheckBox, true); 

    			this.setSummary(R.string.tTraversalEntriesTsmTunnel);
    			
    			findPreferenceInHierarchy(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesTsmTunnel);
			} else {// "Server" or "Application"
    			_sEnablePref(stunCheckBox, false); 
    			_sEnablePref(stun3gCheckBox, false); 
    			_sEnablePref(dnsSrvCheckBox, false);
    			
    			_sEnablePref(stunServerText, true); 
    			_sEnablePref(tsmServerText, false); 
    			_sEnablePref(tsmTransportList, false); 
    			_sEnablePref(tscfMediaTransportList, false); 
    			_sEnablePref(tscfMediaRedunFactList, false); 
    			_sEnablePref(tscfMedUseLdBalCheckBox, false); 

    			if (value.equals("Application")) {
    			    travStrategyValues = settings.getMap(ESetting.TravStrategyApp, 
                    ETravStrategyElem.class, Boolean.class);
    				this.setSummary(R.string.tTraversalEntriesApplicationManaged);
    				findPreferenceInHierarchy(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesApplicationManaged);
    			} else if (value.equals("Server")) {
                    travStrategyValues = settings.getMap(ESetting.TravStrategyServer, 
                        ETravStrategyElem.class, Boolean.class);
    				this.setSummary(R.string.tTraversalEntriesServerManaged);
    				findPreferenceInHierarchy(LocalString.getStr(R.string.TravStrategyScreen_PrefKey)).setSummary(R.string.tTraversalEntriesServerManaged);
    			}
				if(travStrategyValues.get(ETravStrategyElem.Dns)){
					_sEnablePref(dnsServersPreference, true);
				}else{
					_sEnablePref(dnsServersPreference, false);
				}
    		}
			

			// set preferences according travStrategyValues
			_sSetChecked(stunCheckBox, travStrategyValues.get(ETravStrategyElem.Stun));
			// Each checkbox, locked ones included, shows its flag from the selected map, so the
			// user sees what the active strategy turns on.
			_sSetChecked(stun3gCheckBox, travStrategyValues.get(ETravStrategyElem.Stun3G));
      _sSetChecked(dnsSrvCheckBox, travStrategyValues.get(ETravStrategyElem.Dns));
		}
	}

	/**
	 * Skips a null preference, so keys missing from the hierarchy are ignored.
	 */
	private static void _sEnablePref(Preference pref, boolean bEnabled) {
		if (pref != null)
			pref.setEnabled(bEnabled);
	}

	/**
	 * Takes a primitive boolean, so each Boolean read from a map is unboxed at the call site.
	 */
	private static void _sSetChecked(CheckBoxPreference checkBoxPref,
			boolean bChecked) {
		if (checkBoxPref != null)
			checkBoxPref.setChecked(bChecked);
	}

}
