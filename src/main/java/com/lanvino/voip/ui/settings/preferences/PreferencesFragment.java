/*
 * Builds the app's preferences screen on top of SettingsFragmentBase. It works out which
 * preference groups are visible from feature flags and device checks, and turns dependent items on
 * or off to match their parent checkboxes. It reacts to clicks with dialogs, system settings
 * screens and analytics events. Values are read straight from the settings controller. Writes go
 * into an update transaction that onStop opens, fills through the base class's stop handling and
 * then commits. The fragment observes phone state so the video options are locked while a call is
 * in progress.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustRingtonePref2;
import com.lanvino.voip.ui.settings.preferences.core.CustomCheckBoxPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomListPreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the phone UI observer only so that onPhoneStatusChanged can re-run the video
 * preference check; every other observer callback is left empty.
 */
public class PreferencesFragment extends SettingsFragmentBase implements IPhoneUIObserver {
    private final static String TAG = PreferencesFragment.class.getSimpleName();
    
    /**
     * Receives every setting write from setStringValue and setBoolValue; onStop creates it just
     * before super.onStop() and commits it right after, so writes made outside that window would
     * find it null or already committed.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;    
    
    /**
     * Holds only the most recently shown dialog, so onStop can cancel it; a newer showAlertDialog
     * call replaces this reference without closing the older dialog.
     */
    private AlertDialog mAlertDialog;
    /**
     * The preference key the current dialog belongs to, or null for plain information dialogs;
     * onStop reads it to undo a pending automatic sync choice when the dialog is still open.
     */
    private String mAlertDialogKey;
    private CheckBoxPreference mForwardCalls;
    private CustomEditTextPreference mForwardToNumber;
    private CheckBoxPreference mWifiAwake;
    /**
     * True once adjustWifiAwakeCheckbox has reported the checkbox as checked; onPause, onStop and
     * onDestroy reset it so the system Wi-Fi sleep policy is checked again on the next onResume or
     * onConnected.
     */
    private boolean mWifiAwakeAdjusted = false;
    private CheckBoxPreference mUseWhenAvailableButton;
    private CheckBoxPreference mAutomaticNabSync;
    private CheckBoxPreference mAllowVoipCallsButton;
    private CheckBoxPreference mGlobalImPresButton;
    private CheckBoxPreference mGlobalSmsButton;
    private CheckBoxPreference mVideoEnabledButton;
    private CheckBoxPreference mAutoRecordsOnOff;
    /**
     * The four video sub-options that follow the video master switch; entries stay null when the
     * XML lacks that key, and changeVideoSettingsState skips those.
     */
    private Preference[] mVideoSubPreferences;
    private CheckBoxPreference mPhoneticSortingButton;
    private Preference mLogoutButton;
    private CheckBoxPreference mCustomPrefixCallingEnabled;
    private EditTextPreference mCustomPrefixCallingNumber;
    private CheckBoxPreference mIMAPSyncEnabled;
    private EditTextPreference mIMAPSyncMailbox;
    private EditTextPreference mIMAPSyncPassword;
    private EditTextPreference mIMAPSyncHost;

    private CheckBoxPreference mNotificationsEnabled;
    private CheckBoxPreference mNotificationsActiveCallEnabled;
    private CheckBoxPreference mNotificationsMissedCallEnabled;
    private CheckBoxPreference mNotificationsVoicemailEnabled;
    private CheckBoxPreference mNotificationsSMSEnabled;
    private CheckBoxPreference mNotificationsIMEnabled;
    private CustomListPreference mContactSortOrder;
    private CustomListPreference mContactDisplayOrder;
    private PreferenceScreen mLdapSettings;
    private CustomCheckBoxPreference mLdapEnabled;
    private CheckBoxPreference mMessagingAlertSoundEnabled;
    private CheckBoxPreference mMessagingAlertVibrationEnabled;
    private CheckBoxPreference mMessagingFocusTab;
    private CustRingtonePref2 mMessagingAlertTextTone;
    private CustomListPreference mBatterySaverMode;
    private CustRingtonePref2 mRingtone;
    private CustomCheckBoxPreference mUseCallHeads;

    private CheckBoxPreference mRcsProvisionUseDefault;
    private EditTextPreference mRcsProvisionHttp;
    private EditTextPreference mRcsProvisionHttps;
    private EditTextPreference mRcsProvisionUser; 
    private EditTextPreference mRcsProvisionPass;

    /**
     * Request code passed to startActivityForResult for the overlay permission screen;
     * onActivityResult matches it to re-read the permission.
     */
    private static final int REQ_CODE_DRAW_OVERLAYS = 2;

    @Override
    protected int getPreferencesXmlResId() {
        return R.xml.preferences;
    }
    
    /**
     * Starts from the controller's branded visibility map and marks groups Hidden when their
     * feature is off. Keys are resolved through the GUI key map, either by resource id or by the
     * localized preference name. It also enables or disables the video sub-options as a side
     * effect, and it uses mIMAPSyncEnabled, so init must have looked that preference up first.
     * updateVideoPreferencesState calls this again later to read a single entry.
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
        IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
        Map<IGuiKey, EGuiVisibility> prefVisibilities = mSettingsUiCtrl.getGuiVisibilities();
        // Video stays available only when the feature is on and the device model is not the one
        // listed here. For that model, or with the feature off, the sub-options are disabled and
        // the whole video category is hidden.
        if( mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) && !Utils.getDeviceModel().equals("GT-S7560M") ) {            
            changeVideoSettingsState(true);
        } else {
            changeVideoSettingsState(false);
            prefVisibilities.put(keyMap.getGuiKey(R.string.VideoSettingsCateg_PrefKey), EGuiVisibility.Hidden);
        }
        
        // Without the IMPS feature, the messaging category is hidden along with the IM presence
        // and SMS toggles and the three message alert preferences.
        if( !mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertSound_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertVibration_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAlertTextTone_PrefKey)), EGuiVisibility.Hidden);
        }

        if( !mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync) ) {
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncCateg_PrefKey)), EGuiVisibility.Hidden);
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncMailbox_PrefKey)), EGuiVisibility.Hidden);
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncPassword_PrefKey)), EGuiVisibility.Hidden);
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.IMAPSyncHost_PrefKey)), EGuiVisibility.Hidden);

            // Besides hiding the IMAP group, the enable checkbox itself is disabled, so a click
            // cannot reach enableIMAPSyncItems.
            mIMAPSyncEnabled.setEnabled(false);
        }

        Log.d(TAG, "FeatureLdap Value:"+mSettingsUiCtrl.getBool(ESetting.FeatureLdap));
        if( !mSettingsUiCtrl.getBool(ESetting.FeatureLdap) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.LdapSettingsCateg_PrefKey)), EGuiVisibility.Hidden);
        }
        
        if( !mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.NabSyncCateg_PrefKey)), EGuiVisibility.Hidden);
        }

        if( !mSettingsUiCtrl.callRecordingEnabled() ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallRecordingCateg_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AutoRecordOnOff_PrefKey)), EGuiVisibility.Hidden);
        }

        if( !mSettingsUiCtrl.getBool(ESetting.FeatureCustomPrefixCalling) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingCateg_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CustomPrefixCallingNumber_PrefKey)), EGuiVisibility.Hidden);
        }
        
        if( !mSettingsUiCtrl.getBool(ESetting.FeatureAudioMeters) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ShowAudioMeters_PrefKey)), EGuiVisibility.Hidden);
        }

        if( !mSettingsUiCtrl.getBool(ESetting.FeatureRCS) ) {
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RcsSettings_PrefKey)), EGuiVisibility.Hidden);
        }

        // Two flags combine here. Both on makes the auto-login group and logout Enabled.
        // Provisioning off with login options on makes them Hidden. With login options off,
        // neither branch runs and the branded values stay as they were.
        if(mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            prefVisibilities.put(keyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Enabled);
            prefVisibilities.put(keyMap.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Enabled);
            prefVisibilities.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Enabled);
        } else if(!mSettingsUiCtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningLoginOptions)){
            prefVisibilities.put(keyMap.getGuiKey(R.string.AutoLoginCateg_PrefKey), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKey(R.string.AutoLogin_PrefKey), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);
        }   
        if(!mSettingsUiCtrl.getBool(ESetting.FeatureChromecast)){
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastCateg_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastEnabled_PrefKey)), EGuiVisibility.Hidden);
            prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastLocalIp_PrefKey)), EGuiVisibility.Hidden);
        	prefVisibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChromecastRemoteIp_PrefKey)), EGuiVisibility.Hidden);
        }
        prefVisibilities.put(keyMap.getGuiKey(R.string.ProvisionLogout_PrefKey), EGuiVisibility.Hidden);		
	
        // Runs after every rule above has been applied, so the helper sees the final map, starting
        // from the key map's global roots.
        VisibilitiesHelper.hideEmptyGroups(keyMap, keyMap.getGlobalRoots(), prefVisibilities);
        
        return prefVisibilities;
    }

    /**
     * The base class hands over the setting object bound to the preference. A null object throws a
     * RuntimeException naming the key, and an object of another type fails the cast with a
     * ClassCastException. The value comes from the controller, not from the transaction.
     */
    @Override
    protected String getStringValue(Object setting, String prefKey) {
        ESetting eSetting = (ESetting)setting;
        if( eSetting == null ) {
            throw new RuntimeException("Invalid setting object: " + prefKey);
        }
        return mSettingsUiCtrl.getStr(eSetting);
    }

    /**
     * Same contract as getStringValue, but for booleans; it reads the current stored value from
     * the controller.
     */
    @Override
    protected boolean getBoolValue(Object setting, String prefKey) {
        ESetting eSetting = (ESetting)setting;
        if( eSetting == null ) {
            throw new RuntimeException("Invalid setting object: " + prefKey);
        }
        return mSettingsUiCtrl.getBool(eSetting);
    }

    /**
     * Stages the value in mTransaction instead of writing it right away. Nothing is saved until
     * onStop calls commitUpdates, which then decides whether the "settings updated" toast appears.
     */
    @Override
    protected void setStringValue(Object setting, String prefKey, String value) {
        ESetting eSetting = (ESetting)setting;
        if( eSetting == null ) {
            throw new RuntimeException("Invalid setting object: " + prefKey);
        }
        mTransaction.set(eSetting, value);
    }

    /**
     * Boolean counterpart of setStringValue, with the same null check and the same dependency on
     * mTransaction existing.
     */
    @Override
    protected void setBoolValue(Object setting, String prefKey, boolean value) {
        ESetting eSetting = (ESetting)setting;
        if( eSetting == null ) {
            throw new RuntimeException("Invalid setting object: " + prefKey);
        }
        mTransaction.set(eSetting, value);
    }

    /**
     * Looks up every preference this fragment drives and stores them in fields. Each cast must
     * match the type declared in the XML, or a ClassCastException is thrown. Most later methods
     * dereference these fields without null checks, so keys missing from the XML surface as
     * NullPointerExceptions there.
     */
    @Override
    protected void init(){
        // Runs before anything else, so a stored call heads setting is forced off when the overlay
        // permission is missing before the checkbox is read.
        updateCallHeadSetting();

        // Passes to the base class the keys whose clicks onPreferenceClick reacts to. A branch
        // added to onPreferenceClick also needs its key here.
        setClickablePreferences( new int[]{ 
        		R.string.ProvisionLogout_PrefKey,
                R.string.Allow3gCalls_PrefKey,
                R.string.GlobalIMPres_PrefKey,
                R.string.GlobalSMS_PrefKey, 
                R.string.VideoEnabled_PrefKey,
                R.string.ViewRecordings_PrefKey,
                R.string.DeleteRecordings_PrefKey,
                R.string.CustomColor_PrefKey,
                R.string.ForwardCalls_PrefKey,
                R.string.CustomPrefixCallingEnabled_PrefKey,
                R.string.NotificationsEnabled_PrefKey,
                R.string.BatterySaverMode_PrefKey,
                R.string.NabSyncEnabled_PrefKey,                
                R.string.UsePhoneticSorting_PrefKey, 
                R.string.RcsProvisionUseDefault_PrefKey, 
                R.string.WifiLock_PrefKey,
                R.string.IMAPSyncEnabled_PrefKey,
                R.string.AutoRecordOnOff_PrefKey,
                R.string.LdapEnabled_PrefKey,
                R.string.UseCallHeads_PrefKey
        } );
        
        mUseWhenAvailableButton = (CheckBoxPreference) findPreference(getText(R.string.Allow3gCalls_PrefKey));
        mAllowVoipCallsButton = (CheckBoxPreference) findPreference(getText(R.string.AllowVoipCalls_PrefKey));
        mGlobalImPresButton = (CheckBoxPreference) findPreference(getText(R.string.GlobalIMPres_PrefKey));
        mGlobalSmsButton = (CheckBoxPreference) findPreference(getText(R.string.GlobalSMS_PrefKey));
        mVideoEnabledButton = (CheckBoxPreference) findPreference(getText(R.string.VideoEnabled_PrefKey));
        mPhoneticSortingButton = (CheckBoxPreference) findPreference(getText(R.string.UsePhoneticSorting_PrefKey));
        mLogoutButton = findPreference(getText(R.string.ProvisionLogout_PrefKey));

        // The array slots are fixed: landscape send, front camera, quality level and rendering
        // mode. Changing the size means changing changeVideoSettingsState callers only if the loop
        // over nulls is kept.
        mVideoSubPreferences = new Preference[4];
        mVideoSubPreferences[0] = findPreference(getText(R.string.VideoSendLandscape_PrefKey));
        mVideoSubPreferences[1] = findPreference(getText(R.string.DefaultCameraFront_PrefKey));
        mVideoSubPreferences[2] = findPreference(getText(R.string.VideoQualityLevel_PrefKey));
        mVideoSubPreferences[3] = findPreference(getText(R.string.VideoRenderingMode_PrefKey));

        mForwardCalls = (CheckBoxPreference) findPreference(getText(R.string.ForwardCalls_PrefKey));
        mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
        mForwardToNumber = (CustomEditTextPreference) findPreference(getText(R.string.ForwardToNumber_PrefKey));
        // Tells the custom edit text to validate input as a call forwarding number.
        mForwardToNumber.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eCallFwdNumber);
        mCustomPrefixCallingEnabled = (CheckBoxPreference) findPreference(getText(R.string.CustomPrefixCallingEnabled_PrefKey));
        mCustomPrefixCallingNumber = (EditTextPreference) findPreference(getText(R.string.CustomPrefixCallingNumber_PrefKey));
        mIMAPSyncEnabled = (CheckBoxPreference) findPreference(getText(R.string.IMAPSyncEnabled_PrefKey));
        mIMAPSyncMailbox = (EditTextPreference) findPreference(getText(R.string.IMAPSyncMailbox_PrefKey));
        mIMAPSyncPassword = (EditTextPreference) findPreference(getText(R.string.IMAPSyncPassword_PrefKey));
        mIMAPSyncHost = (EditTextPreference) findPreference(getText(R.string.IMAPSyncHost_PrefKey));
        mNotificationsEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsEnabled_PrefKey));
        mNotificationsActiveCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsActiveCallEnabled_PrefKey));
        mNotificationsMissedCallEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsMissedCallEnabled_PrefKey));
        mNotificationsVoicemailEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsVoicemailEnabled_PrefKey));
        mNotificationsIMEnabled = (CheckBoxPreference) findPreference(getText(R.string.NotificationsIMEnabled_PrefKey));
        mNotificationsSMSEnabled = (CheckBoxPreference)findPreference(getText(R.string.NotificationsSMSEnabled_PrefKey));
        mContactSortOrder = (CustomListPreference)findPreference(getText(R.string.ContactSortOrder_PrefKey));
        mContactDisplayOrder = (CustomListPreference)findPreference(getText(R.string.ContactDisplayOrder_PrefKey));
        mLdapSettings = (PreferenceScreen) findPreference(getText(R.string.LdapSettingsScreen_PrefKey));
        mLdapEnabled = (CustomCheckBoxPreference) findPreference(getText(R.string.LdapEnabled_PrefKey));
        mMessagingAlertSoundEnabled = (CheckBoxPreference) findPreference(getText(R.string.ImAlertSound_PrefKey));
        mMessagingAlertVibrationEnabled = (CheckBoxPreference) findPreference(getText(R.string.ImAlertVibration_PrefKey));
        mMessagingFocusTab = (CheckBoxPreference) findPreference(getText(R.string.ImFocusTab_PrefKey));
        mMessagingAlertTextTone = (CustRingtonePref2) findPreference(getText(R.string.ImAlertTextTone_PrefKey));
        mBatterySaverMode = (CustomListPreference) findPreference(getText(R.string.BatterySaverMode_PrefKey));
        mAutomaticNabSync = (CheckBoxPreference)findPreference(getText(R.string.NabSyncEnabled_PrefKey));
        mRingtone = (CustRingtonePref2)findPreference(getText(R.string.Ringtone_PrefKey));
        mUseCallHeads = (CustomCheckBoxPreference) findPreference(getText(R.string.UseCallHeads_PrefKey));

        mRcsProvisionUseDefault = (CheckBoxPreference) findPreference(getText(R.string.RcsProvisionUseDefault_PrefKey));
        mRcsProvisionHttp = (EditTextPreference) findPreference(getText(R.string.RcsProvisionHttpServer_PrefKey));
        mRcsProvisionHttps = (EditTextPreference) findPreference(getText(R.string.RcsProvisionHttpsServer_PrefKey));
        mRcsProvisionUser = (EditTextPreference) findPreference(getText(R.string.RcsProvisionUser_PrefKey));
        mRcsProvisionPass = (EditTextPreference) findPreference(getText(R.string.RcsProvisionPass_PrefKey));
        mAutoRecordsOnOff =(CheckBoxPreference) findPreference(getText(R.string.AutoRecordOnOff_PrefKey));
    }
    
    /**
     * Runs once the UI controller is available. It brings every dependent group in line with its
     * parent's current state, fills the last-sync summary, re-checks the Wi-Fi sleep policy,
     * colours the logout button and registers for phone events. The call to super comes first
     * because mSettingsUiCtrl and mUiController are used straight after it.
     */
    @Override
    protected void onConnected(IUIController uiCtrl) {
        super.onConnected(uiCtrl);
        // Only the title of the 3G calls checkbox changes when genbandEnabled() is true; its
        // behaviour stays the same.
        if (mSettingsUiCtrl.genbandEnabled()){            
            mUseWhenAvailableButton.setTitle( R.string.tUseWhenAvailable);
        }
        // VoIP calls can only be toggled while the 3G/when-available checkbox is checked; the
        // click handler repeats this rule.
        mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());

        // Uses the stored video setting here. updateVideoPreferencesState at the end of this
        // method may override it based on branding and call state.
        changeVideoSettingsState( mSettingsUiCtrl.getBool(ESetting.VideoEnabled ) );

        // Each enable helper reads its parent checkbox and sets its children, so their order does
        // not matter. enableContactOrderItems reads a stored setting instead of a checkbox.
        enableCallForwardItems();
        enablePrefixCallingItems();
        enableNotificationItems();
        enableContactOrderItems();
        enableMessagingItems();
        enableIMAPSyncItems();
        enableRcsProvisionSettings();
        enableLdap(mLdapEnabled.isChecked());

        // Summary shows the localized date and time of the last sync, joined by one space, or the
        // "never" text when the timestamp is 0. A 0 timestamp means no sync has happened.
        if ( mSettingsUiCtrl.getBool(ESetting.FeatureRogersNabSync) ){
            CheckBoxPreference nabSyncAuto = (CheckBoxPreference)findPreference(getText(R.string.NabSyncEnabled_PrefKey));
            long lastSyncTime = mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime();
            if ( lastSyncTime != 0 ){
                Date date = new Date(lastSyncTime);
                String dateStamp = DateFormat.getDateFormat( Utils.getContext() ).format(date);
                String timeStamp = DateFormat.getTimeFormat( Utils.getContext() ).format(date);
                String dateString = String.format("%s %s", dateStamp, timeStamp);
                nabSyncAuto.setSummary( LocalString.getStr(R.string.tNabSyncLastDate, dateString ));
            }
            else
                nabSyncAuto.setSummary( LocalString.getStr(R.string.tNabSyncNever) );
        }

        // Skipped when onResume already adjusted the checkbox in this visible period, so the Wi-Fi
        // policy dialog does not appear twice.
        if( !mWifiAwakeAdjusted ) {
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
        }

        // Gets the logout preference's view and colours its button in the login-button style. Any
        // failure is only logged, because colouring is cosmetic.
        try{
            ViewGroup logoutBtnHolder = (ViewGroup) mLogoutButton.getView(null, null);
            List<ColoringData> mapping = new ArrayList<ColoringData>();
            mapping.add(new ColoringData(R.id.btnPreference, null, null, ColoringHelper.EColoringMode.LoginButton, true));
            ColoringHelper.colorViews(logoutBtnHolder, mapping);
        }catch (Exception e ) {
            Log.w(TAG, "Logout button not colored!");
        }
        
        // Runs after the per-group helpers so the call-state rule has the last word on the video
        // switch and its sub-options.
        updateVideoPreferencesState();
        
        // Paired with detachObserver in onDestroy; until then, phone state changes re-run
        // updateVideoPreferencesState.
        mUiController.getPhoneUICBase().getObservable().attachObserver(this);
    }

    /**
     * Checks the Wi-Fi sleep policy again each time the fragment returns to the foreground,
     * because onPause cleared the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if( ! mWifiAwakeAdjusted ) {
            mWifiAwakeAdjusted = adjustWifiAwakeCheckbox();
        }        
    }
    
    /**
     * Save sequence: close any open dialog, open a transaction, let super.onStop() push the
     * preference values through setStringValue and setBoolValue, then commit. A toast appears only
     * when commitUpdates reports a real change.
     */
    @Override
    public void onStop() {
        
        // A still-open automatic sync prompt counts as a "No": the checkbox is cleared before the
        // dialog is cancelled, so the unanswered choice is not saved by super.onStop().
        if( mAlertDialog!=null && mAlertDialog.isShowing() ) {
            
            if( !TextUtils.isEmpty(mAlertDialogKey) ) {
                if( mAlertDialogKey.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey)) ) {
                    mAutomaticNabSync.setChecked(false);
                }
            }          
            mAlertDialog.cancel();
        }
        // Must come before super.onStop(), because the base class writes through setStringValue
        // and setBoolValue during that call.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();
        
        super.onStop();

        boolean settingsChanged = mTransaction.commitUpdates();
        
        if( settingsChanged ) {
            CustomToast.makeCustText(getActivity(), 
                getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
        }
                    
        // Cleared so that the next onResume re-reads the system Wi-Fi sleep policy, which the user
        // may have changed in the system settings screen.
        mWifiAwakeAdjusted = false;
        
        // Both ringtone pickers are told the activity stopped after the settings have been
        // committed.
        mRingtone.activityStopped();
        mMessagingAlertTextTone.activityStopped();
    }

    /**
     * Detaches before super.onDestroy() while mUiController is still usable, so no phone callbacks
     * reach a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        mUiController.getPhoneUICBase().getObservable().detachObserver(this);
        super.onDestroy();
        mWifiAwakeAdjusted = false;
    }

    
    /**
     * Resetting here makes every return through onResume check the Wi-Fi policy again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mWifiAwakeAdjusted = false;
    }
    
    
   /**
    * Dispatches on the clicked key by comparing it with localized key strings. Most branches
    * update dependent items, show a dialog or send analytics, and return true. The LDAP branch
    * leaves handled false. The Wi-Fi branch returns true only when wifiRadioAwakeChanged did.
    */
   @Override
    public boolean onPreferenceClick(Preference preference) {
       
       boolean handled = false;
       // The base class sees every click first; its return value is ignored and only this method's
       // own handled flag is returned.
       super.onPreferenceClick(preference);
       
       String prefKey = preference.getKey();
        
        Log.d(TAG, "OnPreferenceClick() preference = " + prefKey);

        if( prefKey.equals(LocalString.getStr(R.string.ProvisionLogout_PrefKey)) ) {
            CustomToast.makeCustText(getActivity(), 
                    getString(R.string.tLogoutLocationChanged), Toast.LENGTH_LONG);
            handled = true;
            
        }else if( prefKey.equals(LocalString.getStr(R.string.Allow3gCalls_PrefKey)) ) {            
            mAllowVoipCallsButton.setEnabled(mUseWhenAvailableButton.isChecked());
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.GlobalIMPres_PrefKey)) ) {
            enableMessagingItems();
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.GlobalSMS_PrefKey)) ) {
            // The SMS information dialog is shown only when enabling, and only if the
            // ShowPreferenceSMSDialog setting is on. An analytics event is sent in both
            // directions, and messaging alert items are then re-evaluated.
            if( mGlobalSmsButton.isChecked() ) {
                if( mSettingsUiCtrl.getBool(ESetting.ShowPreferenceSMSDialog)) { 
                    showAlertDialog(
                            LocalString.getStr(R.string.tPreferenceSMSDialogTitle), 
                            LocalString.getStr(R.string.tPreferenceSMSDialogMsessage), false, getString(R.string.tOk), null, prefKey);                   
                }
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_SMS);
            } else {
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_SMS);
            }  
            enableMessagingItems();
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.VideoEnabled_PrefKey)) ) {
            // The sub-options follow the new checkbox state right away; the stored value changes
            // only when onStop commits.
            if( mVideoEnabledButton.isChecked() ) {
                changeVideoSettingsState(true);
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_EnableSetting_Video);
            } else {
                changeVideoSettingsState(false);
                sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_DisableSetting_Video);
            }
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.ViewRecordings_PrefKey)) ) {
            RecordingUtils.viewAll(getActivity());
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.DeleteRecordings_PrefKey)) ) {
            RecordingUtils.deleteAll(getActivity());
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.CustomColor_PrefKey)) ) {
            // Turns off the base class's save-on-stop before switching to the colour picker
            // screen, since leaving this screen for the picker triggers onStop.
            super.setSaveSettingsOnStop(false);
            ((MainActivity)getActivity()).getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ColorPickerScreen);
            handled = true;
            
        } else if( prefKey.equals(LocalString.getStr(R.string.ForwardCalls_PrefKey)) ) {
            enableCallForwardItems();
            handled = true;            

        } else if( prefKey.equals(LocalString.getStr(R.string.CustomPrefixCallingEnabled_PrefKey)) ) {
            enablePrefixCallingItems();
            handled = true;            

        } else if( prefKey.equals(LocalString.getStr(R.string.WifiLock_PrefKey)) ) {
            // On API 17 and later this may open a Yes/No dialog about the system sleep policy.
            // Below API 17 nothing happens and the click is reported as not handled.
            if( wifiRadioAwakeChanged(prefKey)){
                handled = true;            
            }
        } else if( prefKey.equals(LocalString.getStr(R.string.NotificationsEnabled_PrefKey)) ) {
            enableNotificationItems();
            handled = true;
                      
        }  else if( prefKey.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey)) ) {
            // Asks for confirmation only when enabling and the last sync time is 0, meaning there
            // has never been a sync. "No" unchecks the box in the dialog handler. "Yes" leaves it
            // checked.
            if( mAutomaticNabSync.isChecked() ){
                long lastSyncTime = mUiController.getNabSyncUICBase().getUICtrlEvents().getLastSyncTime(); 
                if ( lastSyncTime == 0 ) {
                    showAlertDialog(
                        LocalString.getStr(R.string.tNabSyncAutoDlgTitle),
                        LocalString.getStr(R.string.tNabSyncAutoDlgDescr),
                        false, 
                        LocalString.getStr(R.string.tYes),
                        LocalString.getStr(R.string.tNo),
                        prefKey);
                }
            }              
            handled = true;
        
        } else if( prefKey.equals(LocalString.getStr(R.string.UsePhoneticSorting_PrefKey)) ) {
            // Enabling phonetic sorting shows an information dialog with OK only. Disabling shows
            // nothing.
            if( mPhoneticSortingButton.isChecked() ) {
                showAlertDialog(
                    LocalString.getStr(R.string.tEnablingPhoneticTitle), 
                    LocalString.getStr(R.string.tEnablingPhoneticMessage), false, LocalString.getStr(R.string.tOk), null, prefKey);               
            }
            handled = true;
        }       
        else if(prefKey.equals(LocalString.getStr(R.string.IMAPSyncEnabled_PrefKey))){
            enableIMAPSyncItems();
            handled = true;
        }
        else if(prefKey.equals(LocalString.getStr(R.string.RcsProvisionUseDefault_PrefKey))) {
            enableRcsProvisionSettings();
            handled = true;
        }
        else if(prefKey.equals(LocalString.getStr(R.string.AutoRecordOnOff_PrefKey))){
            // The warning appears only when turning auto-record on and the
            // ShowPreferenceAutoRecordCallWarning setting allows it.
            if(mAutoRecordsOnOff.isChecked() && mSettingsUiCtrl.getBool(ESetting.ShowPreferenceAutoRecordCallWarning) ){
                showAlertDialog(LocalString.getStr(R.string.tWarning), 
                        LocalString.getStr(R.string.tAutoRecordCallWarning), false, LocalString.getStr(R.string.tOk), null, prefKey);
            }
            handled = true;
        }
        else if(prefKey.equals(LocalString.getStr(R.string.UseCallHeads_PrefKey))){
            // Switching call heads while at least one call exists is refused, and the checkbox
            // goes back to the stored value. Turning it on otherwise needs the overlay permission.
            // Without it, the box is unchecked and, on API 23 and later, the system overlay
            // permission screen for this package is opened.
            boolean oldValue = mSettingsUiCtrl.getBool(ESetting.UseCallHeads);   
            if( oldValue != mUseCallHeads.isChecked() && 
                getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0 ){
                    CustomToast.makeCustText(getActivity(), R.string.tCallHeadsCannotSwitch,
                            Toast.LENGTH_SHORT).show();
                    mUseCallHeads.setChecked(oldValue);
                    handled=true;
            }else {
                if(mUseCallHeads.isChecked()){                    
                    boolean drawOverlayPermission = checkCallHeadsPermission();
                    if(!drawOverlayPermission){
                        mUseCallHeads.setChecked(false);
                        // The permission screen exists only on API 23 and later;
                        // checkCallHeadsPermission returns true below that, so this branch is not
                        // reached there.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:"+Utils.getPackageName()));
                            startActivityForResult(intent, REQ_CODE_DRAW_OVERLAYS);
                        }                        
                    } 
                }
                handled = true;            
            }        
        }
        else if(prefKey.equals(LocalString.getStr(R.string.LdapEnabled_PrefKey))){
            // Enables or disables the whole LDAP sub-screen to match the checkbox. handled stays
            // false for this key.
            enableLdap(mLdapEnabled.isChecked());
        }

        return handled;
    }
    
    /**
     * Handles only REQ_CODE_DRAW_OVERLAYS; the result code and data are logged but not used to
     * decide the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keep Call Heads unchecked when the overlay permission was not granted
        if (requestCode == REQ_CODE_DRAW_OVERLAYS) {
            Log.i(TAG, "Returned from CallHeads prompt, data is " + data + ", result code is " + resultCode);
            
            mUseCallHeads.setChecked(checkCallHeadsPermission());
        }
    }  
        
    /**
     * Before API 23, overlays need no runtime grant, so the result is always true; from API 23 it
     * asks Settings.canDrawOverlays.
     */
    private boolean checkCallHeadsPermission() {
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            hasPermission = Settings.canDrawOverlays(getActivity());
        }
        
        return hasPermission;
    }
    
    /**
     * Does nothing before init fills the array, which lets getPreferenceVisibilities call it
     * safely at any time.
     */
    private void changeVideoSettingsState( boolean state) {
        if( mVideoSubPreferences != null ) {
            for( Preference p: mVideoSubPreferences) {
                if( p != null ) {
                    p.setEnabled(state);
                }
            }            
        }
    }

    /**
     * Writes directly through Controllers.get().settings rather than the transaction, so the
     * forced false takes effect at once.
     */
    private void updateCallHeadSetting() {
        boolean permissionEnabled = checkCallHeadsPermission();
        if(!permissionEnabled){
            Controllers.get().settings.set(ESetting.UseCallHeads, false);
        }
    }
    
    /**
     * The forwarding number can only be edited while call forwarding is checked.
     */
    private void enableCallForwardItems() {
        boolean isCallForwardEnabled = mForwardCalls.isChecked();
        mForwardToNumber.setEnabled(isCallForwardEnabled);
    }

    /**
     * Guards only the checkbox. The number preference is assumed to be present whenever the
     * checkbox is.
     */
    private void enablePrefixCallingItems() {
        if(mCustomPrefixCallingEnabled != null){
            boolean isPrefixCallingEnabled = mCustomPrefixCallingEnabled.isChecked();
            mCustomPrefixCallingNumber.setEnabled(isPrefixCallingEnabled);
        }
    }
    
    /**
     * Mailbox, password and host are editable only while IMAP sync is checked.
     */
    private void enableIMAPSyncItems() {
        boolean isIMAPSyncEnabled = mIMAPSyncEnabled.isChecked();
        mIMAPSyncMailbox.setEnabled(isIMAPSyncEnabled);
        mIMAPSyncPassword.setEnabled(isIMAPSyncEnabled);
        mIMAPSyncHost.setEnabled(isIMAPSyncEnabled);
    }
    
    /**
     * Re-looks up the Wi-Fi checkbox if needed. On API 17 and later, when it is checked but the
     * system sleep policy is not NEVER, it unchecks the box and shows a cancelable information
     * dialog with no key, so OK only dismisses it. The result is the checked state from before any
     * uncheck, so a checked box that was just cleared still returns true.
     */
    private boolean adjustWifiAwakeCheckbox(){
        if(mWifiAwake == null){
            mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
        }
        // Example: box checked, policy at its default value, and the result is true even though
        // the box ends up unchecked; box unchecked gives false, so onResume will call again.
        boolean isWifiAwakeEnabled = (mWifiAwake != null && mWifiAwake.isChecked()) ? true : false;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            ContentResolver cr = Utils.getContext().getContentResolver();
            
            if( isWifiAwakeEnabled ) {
                if( cr != null ) {
                    int systemPolicy = Settings.System.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, 
                            Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
                    
                    Log.d(TAG, "Current System WiFi sleep policy - " + systemPolicy);
                    // Only the NEVER sleep policy keeps Wi-Fi on while the screen is off, so any
                    // other value makes the checkbox setting ineffective.
                    if( systemPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER ){
                        String message = LocalString.getStr(R.string.tInformWiFiChange, LocalString.getStr(R.string.tWifiLock));
                        if(mWifiAwake != null){
                            mWifiAwake.setChecked(false);
                        }
                        showAlertDialog(LocalString.getStr(R.string.tNabSyncAutoDlgTitle), message, true, getString(R.string.tOk), null, null);
                    }
                }
            }

            // Second read is only for the log line. -1 stays when there is no resolver or the read
            // throws.
            int curWifiPolicy = -1;
            if( cr != null ){
                try{
                    curWifiPolicy = Settings.System.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
                }
                catch(Exception e){
                    Log.e(TAG, "Wifi policy get error: " + e);
                }
            }
            Log.d(TAG, "Current WiFi sleep policy (after relase) is " + curWifiPolicy);
        }
        // Below API 17, no policy check is made and the checkbox state is returned unchanged.
        return isWifiAwakeEnabled;
    }
        
    /**
     * Runs after the Wi-Fi lock checkbox is clicked. It differs from adjustWifiAwakeCheckbox in
     * offering to fix the policy. A Yes/No dialog keyed to WifiLock_PrefKey lets the positive
     * button open the system Wi-Fi advanced settings. The negative button unchecks the box and
     * shows a toast.
     */
    private boolean wifiRadioAwakeChanged(String prefKey){
        
        boolean handled = false;        
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            ContentResolver cr = Utils.getContext().getContentResolver();
            
            if(mWifiAwake == null){
                mWifiAwake = (CheckBoxPreference) findPreference(getText(R.string.WifiLock_PrefKey));
            }
            boolean isWifiAwakeEnabled = (mWifiAwake != null && mWifiAwake.isChecked()) ? true : false;
            if( isWifiAwakeEnabled ) {
                if( cr != null ) {
                    int systemPolicy = Settings.System.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, 
                            Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
                    
                    Log.d(TAG, "Current System WiFi sleep policy - " + systemPolicy);
                    // The box stays checked while the dialog is open; only the "No" handler in
                    // showAlertDialog clears it.
                    if( systemPolicy != Settings.Global.WIFI_SLEEP_POLICY_NEVER ){
                        showAlertDialog(null, LocalString.getStr(R.string.tRequestWiFiChange), false, getString(R.string.tYes), getString(R.string.tNo), prefKey);
                    }
                }            
            }

            int curWifiPolicy = -1;
            if( cr != null ){
                try{
                    curWifiPolicy = Settings.System.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
                }
                catch(Exception e){
                    Log.e(TAG, "Wifi policy get error: " + e);
                }
            }
            Log.d(TAG, "Current WiFi sleep policy (after relase) is " + curWifiPolicy);
            // Reached for every click on API 17 and later, whether or not a dialog was shown.
            handled = true;
        }
        return handled;
    }
    
    /**
     * The master notifications checkbox gates all five per-type notification checkboxes together.
     */
    private void enableNotificationItems() {
        
        boolean isNotificationEnabled = mNotificationsEnabled.isChecked();
        
        mNotificationsActiveCallEnabled.setEnabled(isNotificationEnabled);
        mNotificationsMissedCallEnabled.setEnabled(isNotificationEnabled);
        mNotificationsVoicemailEnabled.setEnabled(isNotificationEnabled);
        mNotificationsIMEnabled.setEnabled(isNotificationEnabled);
        mNotificationsSMSEnabled.setEnabled(isNotificationEnabled);
    }

    /**
     * Driven by a stored setting rather than by any checkbox on this screen, so it is applied only
     * from onConnected.
     */
    private void enableContactOrderItems() {
        boolean enableContactOrder = mSettingsUiCtrl.getBool(ESetting.EnableContactOrderButtons);
        mContactSortOrder.setEnabled(enableContactOrder);
        mContactDisplayOrder.setEnabled(enableContactOrder);
    }
    
    /**
     * Decides whether the four message alert items are usable. If either the IM presence or the
     * SMS toggle is branded as Enabled, the live checkboxes decide. Otherwise the stored
     * ImPresence and Sms settings decide. In both cases one true value is enough.
     */
    private void enableMessagingItems() {
        
        IGuiKeyMap guiKeyMap = ClientConfig.get().getGuiKeyMap();
        IGuiKey guiKeyIM = guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey));
        EGuiVisibility impsGuiVis = ClientConfig.get().getGuiVisibility(guiKeyIM);
        
        IGuiKeyMap guiKeyMapSms = ClientConfig.get().getGuiKeyMap();
        IGuiKey guiKeySms = guiKeyMapSms.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey));
        EGuiVisibility smsGuiVis = ClientConfig.get().getGuiVisibility(guiKeySms);
        
        boolean enableItems; 
        // Example: IM toggle Hidden and SMS toggle Enabled, with the SMS box checked, so the items
        // are enabled even if stored ImPresence is false.
        if((impsGuiVis != null && impsGuiVis == EGuiVisibility.Enabled) || (smsGuiVis!=null && smsGuiVis == EGuiVisibility.Enabled)){
            enableItems = (mGlobalImPresButton.isChecked() || mGlobalSmsButton.isChecked());
        }else {
            enableItems = (mSettingsUiCtrl.getBool(ESetting.ImPresence) || mSettingsUiCtrl.getBool(ESetting.Sms));
        }        
        mMessagingAlertSoundEnabled.setEnabled(enableItems);        
        mMessagingAlertVibrationEnabled.setEnabled(enableItems);
        mMessagingFocusTab.setEnabled(enableItems);
        mMessagingAlertTextTone.setEnabled(enableItems);
    }

    private void enableRcsProvisionSettings(){
        // The custom server, user and password fields are editable only when "use default" is
        // unchecked.
        boolean enabled = (mRcsProvisionUseDefault.isChecked() == false) ? true : false;
        
        mRcsProvisionHttp.setEnabled(enabled);
        mRcsProvisionHttps.setEnabled(enabled);
        mRcsProvisionUser.setEnabled(enabled);
        mRcsProvisionPass.setEnabled(enabled);
    }
    
    private void enableLdap(boolean enabled){
    	mLdapSettings.setEnabled(enabled);
    }

    /**
     * Creates and shows a dialog whose buttons react to the key. WifiLock: positive opens the
     * Wi-Fi settings and negative unchecks the lock with a toast. NabSyncEnabled: negative
     * unchecks automatic sync. Any other key, or null, only dismisses. An empty title or button
     * label leaves that part out.
     */
    private void showAlertDialog(
            String title, String msg, 
            boolean isCancelable, 
            String positiveBtnLabel, 
            String negativeBtnLabel, 
            final String key) {
        
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( getActivity());
        
        if( !TextUtils.isEmpty(title) ) {
            dialogBuilder.setTitle(title);
                        
        }
        dialogBuilder.setMessage(msg)
        .setCancelable(isCancelable)
        .setIcon(R.drawable.icon);        
        // A button is created only when its label is non-empty, so passing null for the negative
        // label gives a one-button dialog.
        if ( !TextUtils.isEmpty(positiveBtnLabel) ) {
            
            dialogBuilder.setPositiveButton( positiveBtnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if( !TextUtils.isEmpty(key) ) {
                        // The key is compared with localized strings at click time, not when the
                        // dialog is built.
                        if( key.equals(LocalString.getStr(R.string.WifiLock_PrefKey)) ) {                            
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS);
                            startActivity(intent);
                            
                        }
                    } 
                    dialog.dismiss();
                }
            } ); 
        }
        
        if( !TextUtils.isEmpty(negativeBtnLabel) ) {
            
            dialogBuilder.setNegativeButton( negativeBtnLabel, new DialogInterface.OnClickListener() {                                
                public void onClick( DialogInterface dialog, int whichButton ) {                    
                    
                    if( !TextUtils.isEmpty(key) ) {
                        // Declining the Wi-Fi change clears the checkbox and tells the user the
                        // system setting was left as is.
                        if( key.equals(LocalString.getStr(R.string.WifiLock_PrefKey)) ) {
                            if( mWifiAwake !=null ){
                                mWifiAwake.setChecked(false);
                            }
                         
                            String message = LocalString.getStr(R.string.tWifiRemainsSame, LocalString.getStr(R.string.tWifiLock));                            
                            CustomToast.makeCustText(Utils.getContext(), message, android.widget.Toast.LENGTH_LONG ).show();
                           
                        }else if( key.equals(LocalString.getStr(R.string.NabSyncEnabled_PrefKey)) ) {
                            mAutomaticNabSync.setChecked(false);
                        }
                    }
                    dialog.dismiss();
                    
                }
            } ); 
        }
        
        // Recorded before show() so onStop can find the open dialog and its key.
        mAlertDialogKey = key;
        mAlertDialog = dialogBuilder.create();
        
        mAlertDialog.show();
    }
    
    /**
     * Video switch rules. When no call is in progress, the switch is enabled only if branding
     * marks it Enabled. The sub-options then follow the switch, or the stored VideoEnabled value
     * when the switch is not branded Enabled. During a call, the switch and all sub-options are
     * disabled.
     */
    private void updateVideoPreferencesState() {
        IPhoneUIEvents phoneCtrl = mUiController.getPhoneUICBase().getUICtrlEvents();
        
        // Recomputes the whole visibility map just to read one entry, which also re-runs
        // changeVideoSettingsState; the state set just below overrides that.
        boolean brandedVisibilityEnabled = getPreferenceVisibilities().get(
                mSettingsUiCtrl.getGuiKeyMap().getGuiKey(R.string.VideoEnabled_PrefKey)) == EGuiVisibility.Enabled;
        
        // Either condition counts as no call: an idle UI state or a call count of 0.
        if( phoneCtrl.getPhoneUIState() == IPhoneUIEvents.EPhoneUIState.eIdle || phoneCtrl.getCallCount() == 0) {
            mVideoEnabledButton.setEnabled(brandedVisibilityEnabled);
            changeVideoSettingsState(brandedVisibilityEnabled?
                    mVideoEnabledButton.isChecked():mSettingsUiCtrl.getBool(ESetting.VideoEnabled ) ); 
        } else {
            mVideoEnabledButton.setEnabled(false);
            changeVideoSettingsState(false);
        }    
    }
    
    /**
     * Every phone state change re-applies the call-state rule, so the video options unlock as soon
     * as the last call ends.
     */
    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {
        updateVideoPreferencesState();
    }
    
    /**
     * The remaining observer callbacks are needed by the interface but have no effect on this
     * screen.
     */
    @Override
    public void onPhoneUIShutdown() {}
    @Override
    public void onUIEventCallback(int type, Object[] params) {}
    @Override
    public void onMissedCall() {}
    @Override
    public void OnCallDataUpdated(CallData callData) {}
    @Override
    public void onNativeCallTerminated() {}
    @Override
    public void onForceCallUi() {}
    @Override
    public void onBlueToothStateChanged(boolean newState) {}
    @Override
    public void onWiredHeadsetStateChanged(boolean newState) {}
    @Override
    public void onNewCommLog(ICommLog cl) {}
    @Override
    public void onCallQualityChanged(int q) {}
    @Override
    public void onPktLossInfo(int iPercent) {}
    @Override
    public void onPoorNetworkQuality(boolean poorQuality) {}
    @Override
    public void onGoodQualityProven() {}
    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType eConnType) {}
    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) {}
    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType eConnType) {}
    @Override
    public void onMicrophoneMuteStateChanged() {}

}
