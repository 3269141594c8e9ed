/*
 * Offers the NAT traversal strategy choices and, when this list is the strategy list, reconfigures
 * the related preferences on the same screen. Its choices are built at construction from the TSM
 * tunnel feature setting: three strategies, or four with "Tsm" added. Every value change goes
 * through setValue. For the strategy key, leaving "Custom" first saves the current check box
 * states as the custom strategy. The chosen strategy's stored map is then loaded from the settings
 * controller and copied into the check boxes. Last, the check boxes and server fields are enabled
 * or disabled, and the summaries of this list and its enclosing screen are updated.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.lanvino.common.controller.settings.ENatTravStrategyElem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.EnumMap;
import java.util.Map;

public class CustomNtsListViewPreference extends ListPreference
{
    private static final String LOG_TAG = "CustomNtsListViewPreference";
    
    /**
     * Entries and entry values are filled right after super so the list has its choices before any
     * dialog is built from it.
     */
    public CustomNtsListViewPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);    
        initListView();
    }
    
    /**
     * Only delegates, so the dialog stays the default single-choice list built from the entries
     * set in initListView.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
    {
        super.onPrepareDialogBuilder(builder);

    }
    
    public CustomNtsListViewPreference(Context context) {
        super(context);
        initListView();        
    }

    private void fillValues() {
        findPreferenceInHierarchy(LocalString.getStr(R.string.NatTravStrategy_PrefKey));  
    }
    
    /**
     * The old value is read before super.setValue overwrites it, so the strategy handler can tell
     * whether the user is leaving "Custom".
     */
    @Override
    public void setValue(String val) 
    {    
        final String oldValue = this.getValue();
        super.setValue(val);
        
        String pref = this.getKey();
        // Only the preference whose key is the strategy key drives the other preferences; any
        // other key just shows the chosen entry's label as its summary.
        if(TextUtils.equals(pref, LocalString.getStr(R.string.NatTravStrategy_PrefKey)))
        {
            _setNatTravStrategyValue(val, oldValue);
        }
        else
        {
            this.setSummary(this.getEntry());
        }
    }

    /**
     * Maps a position to its stored value string and goes through setValue so the side effects
     * run, e.g. index 2 gives "Custom"; the index must lie within the three or four entry values.
     */
    @Override
    public void setValueIndex(int index) 
    {
        String val = getEntryValues()[index].toString();
        setValue(val);
    }
    
    private void _setNatTravStrategyValue(String val, String oldValue)
    {   
        // A null value is handled as the server-managed strategy, so its stored map and summary
        // are applied.
        if (val == null)
            val = "Server";
        
        // The settings controller is reached through the MainActivity that hosts this preference.
        IUIController uiCtrl = null;
        if( getContext() instanceof MainActivity)
            uiCtrl = ((MainActivity) getContext()).getUIController();
        else
            Log.e(LOG_TAG, "Unexpected case - app will crash");
        
        ISettingsUiCtrlActions settings = uiCtrl.getSettingsUICBase().getUICtrlEvents();
        
        if (settings == null){
                Log.e(LOG_TAG, "setNatTravStrategyValue - can not get settings ui controller.");
                return;
        }   
        
        // Sibling preferences are found by key in the hierarchy; enablePref and setChecked skip
        // any that are null.
        CheckBoxPreference rPortWifiCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.RPortWifi_PrefKey));
        CheckBoxPreference rPortMobCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.RPortMobile_PrefKey));
        CheckBoxPreference connReuseWifiCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.ConnReuseWifi_PrefKey));
        CheckBoxPreference connReuseMobCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.ConnReuseMobile_PrefKey));
        CheckBoxPreference useDnsCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseDns_PrefKey));
        CheckBoxPreference useStunWifiCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseStunWifi_PrefKey));
        CheckBoxPreference useStunMobCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseStunMobile_PrefKey));
        CheckBoxPreference useIceWifiCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseIceWifi_PrefKey));
        CheckBoxPreference useIceMobCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseIceMobile_PrefKey));
        CheckBoxPreference useTurnWifiCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseTurnWifi_PrefKey));
        CheckBoxPreference useTurnMobCb = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.UseTurnMobile_PrefKey));
        CustomEditTextPreference stunServerEt = (CustomEditTextPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.StunTurnServ_PrefKey));
        CustomEditTextPreference stunUsernameEt = (CustomEditTextPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.StunTurnUsername_PrefKey));
        CustomEditTextPreference stunPasswordEt = (CustomEditTextPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.StunTurnPassword_PrefKey));
        
        // The TSM server, transport and TSCF fields are made editable only by the "Tsm" strategy
        // below.
        CustomEditTextPreference tsmServerText = (CustomEditTextPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TsmSrvAcc_PrefKey));
        ListPreference tsmTransportList = (ListPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TsmTransportAcc_PrefKey));        
        ListPreference tscfMediaTransportList = (ListPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedTranAcc_PrefKey));
        ListPreference tscfMediaRedunFactList = (ListPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedRedunFactAcc_PrefKey));
        CheckBoxPreference tscfMedUseLdBalCheckBox = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TscfMedUseLdBalanAcc_PrefKey));
        CheckBoxPreference tscfuseNagleAccCheckBox = (CheckBoxPreference)findPreferenceInHierarchy(LocalString.getStr(R.string.TscfUseNagleAcc_PrefKey));
        
        // leaving the custom strategy: store its current check box states
        if(oldValue != null && oldValue.equals("Custom"))
        {
            Log.d(LOG_TAG, "Update ESetting.NatTravStrategyCustom");
            Map<ENatTravStrategyElem, Boolean> travStrategyCustomMap = new EnumMap<ENatTravStrategyElem, Boolean>(ENatTravStrategyElem.class);
            travStrategyCustomMap.put(ENatTravStrategyElem.RPortW, rPortWifiCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.RPortM, rPortMobCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.ConnReuseW, connReuseWifiCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.ConnReuseM, connReuseMobCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.DnsSrv, useDnsCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.StunW, useStunWifiCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.StunM, useStunMobCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.IceW, useIceWifiCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.IceM, useIceMobCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.TurnW, useTurnWifiCb.isChecked());
            travStrategyCustomMap.put(ENatTravStrategyElem.TurnM, useTurnMobCb.isChecked());            
            settings.set(ESetting.NatTravStrategyCustom, travStrategyCustomMap);
        }
        
        Map<ENatTravStrategyElem, Boolean> travStratValues = null;
        // The enclosing screen's summary is kept equal to this list's summary in every branch
        // below.
        PreferenceScreen screenPreference = (PreferenceScreen)findPreferenceInHierarchy(LocalString.getStr(R.string.NatTravStrategyScreen_PrefKey));
        
        // Each of the four strategy values reads its own stored map of traversal element to on/off
        // flag.
        if (val.equals("Application")) 
        {
            travStratValues = settings.getMap(ESetting.NatTravStrategyApp, ENatTravStrategyElem.class, Boolean.class);
        } 
        else if (val.equals("Server")) 
        {    
            travStratValues = settings.getMap(ESetting.NatTravStrategyServer, ENatTravStrategyElem.class, Boolean.class);            
        } 
        else if (val.equals("Custom")) 
        {            
            travStratValues = settings.getMap(ESetting.NatTravStrategyCustom, ENatTravStrategyElem.class, Boolean.class);
        }
        else if (val.equals("Tsm")) 
        {            
            travStratValues = settings.getMap(ESetting.NatTravStrategyTsm, ENatTravStrategyElem.class, Boolean.class);
        }

        
        // Every traversal element's stored flag is copied into its check box, so the screen shows
        // what the selected strategy uses.
        setChecked(rPortWifiCb, travStratValues.get(ENatTravStrategyElem.RPortW));
        setChecked(rPortMobCb, travStratValues.get(ENatTravStrategyElem.RPortM));
        setChecked(connReuseWifiCb, travStratValues.get(ENatTravStrategyElem.ConnReuseW));
        setChecked(connReuseMobCb, travStratValues.get(ENatTravStrategyElem.ConnReuseM));
        setChecked(useDnsCb, travStratValues.get(ENatTravStrategyElem.DnsSrv));
        setChecked(useStunWifiCb, travStratValues.get(ENatTravStrategyElem.StunW));
        setChecked(useStunMobCb, travStratValues.get(ENatTravStrategyElem.StunM));
        setChecked(useIceWifiCb, travStratValues.get(ENatTravStrategyElem.IceW));
        setChecked(useIceMobCb, travStratValues.get(ENatTravStrategyElem.IceM));
        setChecked(useTurnWifiCb, travStratValues.get(ENatTravStrategyElem.TurnW));
        setChecked(useTurnMobCb, travStratValues.get(ENatTravStrategyElem.TurnM));
        
        // In "Custom" the switches become editable only while this list itself is enabled;
        // otherwise their enabled states are left as they were.
        if (val.equals("Custom")) 
        {            
            if(this.isEnabled())
            {                
                enablePref(rPortWifiCb, true);
                enablePref(rPortMobCb, true);
                enablePref(connReuseWifiCb, true);
                enablePref(connReuseMobCb, true);
                enablePref(useDnsCb, true);
                enablePref(useStunWifiCb, true);
                enablePref(useStunMobCb, true);
                enablePref(useIceWifiCb, true);
                enablePref(useIceMobCb, true);
                enablePref(useTurnWifiCb, true); 
                enablePref(useTurnMobCb, true); 
                
                // Uses the DNS box state just loaded: with DNS on, the STUN/TURN server, username
                // and password fields are locked; with it off, they are editable.
                if (useDnsCb.isChecked())
                {
                    enablePref(stunServerEt, false); 
                    enablePref(stunUsernameEt, false); 
                    enablePref(stunPasswordEt, false); 
                }
                else
                {
                    enablePref(stunServerEt, true); 
                    enablePref(stunUsernameEt, true); 
                    enablePref(stunPasswordEt, true); 
                }
                
                // TSM and TSCF fields stay locked while the custom strategy is active.
                enablePref(tsmServerText, false); 
                enablePref(tsmTransportList, false); 
                enablePref(tscfMediaTransportList, false); 
                enablePref(tscfMediaRedunFactList, false); 
                enablePref(tscfMedUseLdBalCheckBox, false); 
                enablePref(tscfuseNagleAccCheckBox, false); 
            }
            
            setSummary(R.string.tTraversalEntriesUserSpecified);
            screenPreference.setSummary(R.string.tTraversalEntriesUserSpecified);
        }
        else if (val.equals("Tsm"))
        {
            // The TSM strategy locks every traversal switch and the STUN/TURN fields and opens
            // only the TSM and TSCF fields.
            enablePref(rPortWifiCb, false);
            enablePref(rPortMobCb, false);
            enablePref(connReuseWifiCb, false);
            enablePref(connReuseMobCb, false);
            enablePref(useDnsCb, false);
            enablePref(useStunWifiCb, false);
            enablePref(useStunMobCb, false);
            enablePref(useIceWifiCb, false);
            enablePref(useIceMobCb, false);
            enablePref(useTurnWifiCb, false); 
            enablePref(useTurnMobCb, false); 
            
            enablePref(stunServerEt, false); 
            enablePref(stunUsernameEt, false); 
            enablePref(stunPasswordEt, false); 
            
            enablePref(tsmServerText, true); 
            enablePref(tsmTransportList, true); 
            enablePref(tscfMediaTransportList, true); 
            enablePref(tscfMediaRedunFactList, true); 
            enablePref(tscfMedUseLdBalCheckBox, true); 
            enablePref(tscfuseNagleAccCheckBox, true); 
            
            setSummary(R.string.tTraversalEntriesTsmTunnel);
            screenPreference.setSummary(R.string.tTraversalEntriesTsmTunnel);
        }
        else
        {           
            
                // Application and server strategies leave everything read-only, showing the stored
                // values without letting the user change them.
                enablePref(rPortWifiCb, false);
                enablePref(rPortMobCb, false);
                enablePref(connReuseWifiCb, false);
                enablePref(connReuseMobCb, false);
                enablePref(useDnsCb, false);
                enablePref(useStunWifiCb, false);
                enablePref(useStunMobCb, false);
                enablePref(useIceWifiCb, false);
                enablePref(useIceMobCb, false);
                enablePref(useTurnWifiCb, false); 
                enablePref(useTurnMobCb, false); 
                
                enablePref(stunServerEt, false); 
                enablePref(stunUsernameEt, false); 
                enablePref(stunPasswordEt, false); 
                
                enablePref(tsmServerText, false); 
                enablePref(tsmTransportList, false); 
                enablePref(tscfMediaTransportList, false); 
                enablePref(tscfMediaRedunFactList, false); 
                enablePref(tscfMedUseLdBalCheckBox, false); 
                enablePref(tscfuseNagleAccCheckBox, false); 
            
            if (val.equals("Application")) 
            {    
                setSummary(R.string.tTraversalEntriesApplicationManaged);
                screenPreference.setSummary(R.string.tTraversalEntriesApplicationManaged);
            }
            else if (val.equals("Server")) 
            {    
                setSummary(R.string.tTraversalEntriesServerManaged);
                screenPreference.setSummary(R.string.tTraversalEntriesServerManaged);
            }
        }
        
        // The root adapter is told its data changed so the screen list redraws the nested screen's
        // new summary; the cast expects the adapter to be a BaseAdapter.
        ListAdapter ladapter = screenPreference.getRootAdapter();
        ((BaseAdapter)ladapter).notifyDataSetChanged();
    }
    
    /**
     * Tolerates a null preference so a key missing from the current screen is skipped.
     */
    private static void enablePref(Preference pref, boolean bEnabled)
    {
        if (pref != null)
            pref.setEnabled(bEnabled);
    }
    
    /**
     * Tolerates a null check box, like enablePref.
     */
    private static void setChecked(CheckBoxPreference checkBoxPref, boolean bChecked)
    {
        if (checkBoxPref != null)
            checkBoxPref.setChecked(bChecked);
    }
    
    /**
     * The selection is not written to shared preferences; the settings controller holds the
     * strategy.
     */
    @Override
    protected boolean shouldPersist() {
        return false;
    }
    
    /**
     * Labels must stay in the same positions as entryValues, since the list pairs entries and
     * values by index.
     */
    private CharSequence[] entries(boolean tsmFeatureEnabled){
        String appManaged = LocalString.getStr(R.string.tTraversalEntriesApplicationManaged);
        String serverManaged = LocalString.getStr(R.string.tTraversalEntriesServerManaged);
        String userSpecified = LocalString.getStr(R.string.tTraversalEntriesUserSpecified);
        String tsmManaged = LocalString.getStr(R.string.tTraversalEntriesTsmTunnel);
        return tsmFeatureEnabled ? new String[] {appManaged, serverManaged, userSpecified, tsmManaged} 
                : new String[] {appManaged, serverManaged, userSpecified} ;
    }
    
    /**
     * These strings are the values compared in _setNatTravStrategyValue and passed in through
     * setValue.
     */
    private CharSequence[] entryValues(boolean tsmFeatureEnabled)
    {        
        return tsmFeatureEnabled ? new String[] {"Application", "Server", "Custom", "Tsm"} 
        : new String[] {"Application", "Server", "Custom"} ;
    }
    
    /**
     * Reads the settings controller once at construction; the "Tsm" choice is offered only when
     * the TSM tunnel feature flag is on.
     */
    private void initListView()
    {
        IUIController uiCtrl = null;
        if( getContext() instanceof MainActivity)
            uiCtrl = ((MainActivity) getContext()).getUIController();
        else
            Log.e(LOG_TAG, "Unexpected case - app will crash");
        
        ISettingsUiCtrlActions settings = uiCtrl.getSettingsUICBase().getUICtrlEvents();
        
        if (settings == null){
                Log.e(LOG_TAG, "setNatTravStrategyValue - can not get settings ui controller.");
                return;
        }
        
        boolean tsmFeatureEnabled =  settings.getBool(ESetting.FeatureTsmTunnel);
        setEntries(entries(tsmFeatureEnabled));
        setEntryValues(entryValues(tsmFeatureEnabled));
    }
}
