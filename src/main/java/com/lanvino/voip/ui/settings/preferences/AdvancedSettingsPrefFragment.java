/*
 * Builds the advanced settings screen from R.xml.advanced_settings and ties it to a settings
 * transaction. updateValues opens mTransaction, the get/set overrides read and write preference
 * values through it, and onStop writes codec priorities into it and commits it. init looks up
 * preferences and attaches input validators. onConnected, which needs the UI controller, disables
 * unlicensed codecs, gates max logging, removes codecs the sound stack does not report and sets
 * dependent enabled states. Click and change handlers keep the STUN, QoS, DNS and audio processing
 * options consistent, while logging switches and DNS server values skip the transaction and go
 * straight to the settings controller.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.AudioGainDialog;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomListPreference;
import com.lanvino.voip.ui.settings.preferences.core.SortableCheckBoxPref;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.rendator.sdk.pb.Audio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as change listener only for the echo cancellation and noise reduction checkboxes, the two
 * that init registers it on.
 */
public class AdvancedSettingsPrefFragment extends SettingsFragmentBase implements Preference.OnPreferenceChangeListener {
	
	private static final String TAG = AdvancedSettingsPrefFragment.class.getSimpleName();
	private CustomListPreference mMicrophoneGain;
	private CustomListPreference mSpeakerGain;
	private Preference mSoftwareAudioGainDialog;
	/**
	 * Set only when the audio gain dialog is opened from a click; onStop cancels it if it is still
	 * showing.
	 */
	private AudioGainDialog mAgcDialog = null;
	/**
	 * Holds the TLS verification checkbox state as it was when onConnected ran.
	 */
	private boolean bInitialVerifyTLS = false;
	private CheckBoxPreference mVerifyTLS;
	private CheckBoxPreference mMaxLogPreference;
	private CheckBoxPreference mAMRWBPreference;
	private CheckBoxPreference mAMRWBWifiPreference;
	private CheckBoxPreference mEchoCancelationEnabled;
	private CheckBoxPreference mNoiseReductionEnabled;
	private CheckBoxPreference mForceSoftwareAEC;
	private CheckBoxPreference mForceSoftwareNS;
	private CheckBoxPreference mForceAudioApi;
	private CheckBoxPreference mG729Preference;
	private CheckBoxPreference mG729WifiPreference;
	/**
	 * Compared in onConnected with the stored call-forwarding number; the max logging checkbox
	 * stays visible only while forwarding is on and the number equals this exact string.
	 */
	private static final String MAX_LOG_HACK = "4848484848";

    /**
     * Open settings transaction, created by updateValues and committed in onStop. Every getter and
     * setter below dereferences it, so updateValues must run before any of them is used, or they
     * throw NullPointerException.
     */
    SettingsCtrl.SettingsUpdateTransaction mTransaction;
	
	@Override
	protected int getPreferencesXmlResId() {
		return R.xml.advanced_settings;
	}
	
	/**
	 * Returns null when there is no settings controller. Otherwise it puts Hidden entries into the
	 * map that getGuiVisibilities returns and hands back that same map.
	 */
	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
	    if (mSettingsUiCtrl == null) {
            Log.w(TAG, "mSettingsUiCtrl is null");
            return null;
	    }
		
		// Start from the configured GUI visibilities
        final IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
		// Entries already in this map keep their configured visibility unless a check below
		// overwrites them with Hidden.
		final Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUiCtrl.getGuiVisibilities();
		
		// Now also hide preferences which depend on product features
		if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo)
            || (Utils.getDeviceModel().equals("GT-S7560M"))) { 
            visibilities.put(guiKeyMap.getGuiKey(R.string.VideoCodecOptionsCateg_PrefKey), EGuiVisibility.Hidden);
        }
		if (!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
            visibilities.put(guiKeyMap.getGuiKey(R.string.TsmCateg_PrefKey), EGuiVisibility.Hidden);
        }
		
		// Hide groups that have nothing visible left in them
		VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getGlobalRoots(), visibilities); 
		
		// On CPUs that do not pass the speed check, the listed codec options are hidden for both
		// cellular and Wi-Fi.
		if (!Utils.isVeryFastCPU()) {
		    visibilities.put(guiKeyMap.getGuiKey(R.string.OPUSFB_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKey(R.string.SILKHD_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKey(R.string.SILKWB_PrefKey), EGuiVisibility.Hidden);
            visibilities.put(guiKeyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey), EGuiVisibility.Hidden);
		}

		// hide "cellular codecs" menu on devices without a SIM card
        if (!Utils.isSIMcardAvailable()) {
            visibilities.put(guiKeyMap.getGuiKey(R.string.CellCodecsScreen_PrefKey), EGuiVisibility.Hidden);
        }
		
		return visibilities;
	}
	
    @Override
    protected void updateValues() {
        // Opening the transaction before super.updateValues gives the get/set overrides, which all
        // go through mTransaction, a transaction to use. Each call replaces the field, so an
        // earlier transaction that was not committed is no longer reachable from here.
        mTransaction = mSettingsUiCtrl.startUpdateTransaction();
        super.updateValues();
    }
	@Override
	protected String getStringValue(Object setting, String prefKey) {
	    // A setting object of another type throws ClassCastException on this cast, and a null one
	    // throws with the preference key in the message; the other three accessors behave the same
	    // way.
	    ESetting eSetting = (ESetting)setting;
	    if (eSetting == null)
	        throw new RuntimeException("Invalid setting object: " + prefKey);
		// Reads from the transaction, so values set earlier in the same transaction are what the
		// screen sees.
		return mTransaction.getStr(eSetting);
	}
	
	@Override
	protected boolean getBoolValue(Object setting, String prefKey) {
	    ESetting eSetting = (ESetting)setting;
	    if (eSetting == null)
	        throw new RuntimeException("Invalid setting object: " + prefKey);
		return mTransaction.getBool(eSetting);
	}
	
	@Override
	protected void setStringValue(Object setting, String prefKey, String value) {
	    final ESetting eSetting = (ESetting) setting;
	    // The two DNS server values are never written here, because updateSystemDnsServers sets
	    // them directly on the settings controller from system properties. A null setting fails
	    // both comparisons and reaches the exception in the else branch.
	    if (eSetting == ESetting.DnsServer1 || eSetting == ESetting.DnsServer2) {
	        // do nothing
	    } else {
	        if (eSetting == null)
	            throw new RuntimeException("Invalid setting object: " + prefKey);
	        
	        mTransaction.set(eSetting, value);
	    }
	}
	
	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean value) {
	    // Booleans go into the same transaction as strings and are written only when onStop
	    // commits.
	    ESetting eSetting = (ESetting)setting;
	    if (eSetting == null)
	        throw new RuntimeException("Invalid setting object: " + prefKey);
	    
		mTransaction.set(eSetting, value);
	}
	
	/**
	 * Only looks up preferences and attaches validators; everything that needs the settings
	 * controller or the phone state waits for onConnected.
	 */
	@Override
	protected void init() {
		Log.i(TAG, "-> AdvancedSettingsFragment::init()");
		
		mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));
		mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
		mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
		mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));
		
		// Each of these preferences must exist in advanced_settings.xml with the cast type,
		// because setPreferenceValidationMethod is called on it without a null check.
		CustomEditTextPreference stunServPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunSrv_PrefKey));
		stunServPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);
	
		CustomEditTextPreference rtpPortStartPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortStart_PrefKey));
		rtpPortStartPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
	
		CustomEditTextPreference sipPortStartPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SIPPortStart_PrefKey));
		sipPortStartPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eSIPPortInterval);
	
		CustomEditTextPreference sipPortEndPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SIPPortEnd_PrefKey));
		sipPortEndPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eSIPPortInterval);
	
		CustomEditTextPreference audioRtpPortStartPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortAudioStart_PrefKey));
		audioRtpPortStartPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
	
		CustomEditTextPreference audioRtpPortEndPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortAudioEnd_PrefKey));
		audioRtpPortEndPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
	
		CustomEditTextPreference videoRtpPortStartPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortVideoStart_PrefKey));
		videoRtpPortStartPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
	
		CustomEditTextPreference videoRtpPortEndPref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortVideoEnd_PrefKey));
		videoRtpPortEndPref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
	
		CustomEditTextPreference qosSipDscpValuePref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosSipDscpValue_PrefKey));
		qosSipDscpValuePref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosSipDscpValue);
	
		CustomEditTextPreference qosRtpDscpValuePref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosRtpDscpValue_PrefKey));
		qosRtpDscpValuePref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosRtpDscpValue);
	
		CustomEditTextPreference qosAudioDscpValuePref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosAudioDscpValue_PrefKey));
		qosAudioDscpValuePref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosAudioDscpValue);
	
		CustomEditTextPreference qosVideoDscpValuePref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosVideoDscpValue_PrefKey));
		qosVideoDscpValuePref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosVideoDscpValue);
		
		CustomEditTextPreference dnsServer3Pref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer3_PrefKey));
        dnsServer3Pref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);
        
        CustomEditTextPreference dnsServer4Pref = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer4_PrefKey));
        dnsServer4Pref.setPreferenceValidationMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);
        
		// Every key that onPreferenceClick branches on appears in this list.
		setClickablePreferences(new int[] { 
				R.string.SendLog_PrefKey, 
				R.string.VerboseLogging_PrefKey, 
				R.string.MaxLogging_PrefKey, 
				R.string.DeleteLog_PrefKey, 
				R.string.CallStatistics_PrefKey, 
				R.string.Stun3G_PrefKey, 
				R.string.Stun_PrefKey, 
				R.string.Qos_PrefKey,
				R.string.DnsSrv_PrefKey,
				R.string.DnsServers_PrefKey,
				R.string.AudioGainDialog_PrefKey});
		
		// Read later in onConnected without a null check, so the TLS checkbox must exist in the
		// XML.
		mVerifyTLS = (CheckBoxPreference) findPreference(getText(R.string.VerifyTLSCert_PrefKey));
		
		mEchoCancelationEnabled = (CheckBoxPreference) findPreference(getText(R.string.EchoCancellation_PrefKey));
        // Only these two checkboxes get this fragment as change listener, and onPreferenceChange
        // relies on that.
        mEchoCancelationEnabled.setOnPreferenceChangeListener(this);
        
        mNoiseReductionEnabled = (CheckBoxPreference) findPreference(getText(R.string.NoiseReduction_PrefKey));
        mNoiseReductionEnabled.setOnPreferenceChangeListener(this);
		
        // The force-software options get their enabled state in onConnected and from
        // onPreferenceChange, never from their own clicks.
        mForceSoftwareAEC = (CheckBoxPreference) findPreference(getText(R.string.ForceSoftwareAEC_PrefKey));
        
        mForceSoftwareNS = (CheckBoxPreference) findPreference(getText(R.string.ForceSoftwareNS_PrefKey));
        
        mForceAudioApi = (CheckBoxPreference) findPreference(getText(R.string.ForceAudioTrackApi_PrefKey));
        
        mMaxLogPreference = (CheckBoxPreference) findPreference(getText(R.string.MaxLogging_PrefKey));
        
        // The two gain lists and the dialog entry are alternatives; onConnected hides one side
        // depending on FeatureAudioGain.
        mMicrophoneGain = (CustomListPreference) findPreference(getText(R.string.MicrophoneGain_PrefKey));
        mSpeakerGain = (CustomListPreference) findPreference(getText(R.string.SpeakerGain_PrefKey));
        mSoftwareAudioGainDialog = findPreference(getText(R.string.AudioGainDialog_PrefKey));
        
	}
	
	/**
	 * Runs after init, because it dereferences mVerifyTLS, mEchoCancelationEnabled,
	 * mForceSoftwareAEC, mForceSoftwareNS and mForceAudioApi without null checks.
	 */
	@Override
    protected void onConnected(IUIController uiCtrl) {
        Log.d(TAG, "-> AdvancedSettingsFragment::onConnected()");
	    super.onConnected(uiCtrl);
	    ILicenseUiCtrlActions uiCtrlEvents = mUiController.getLicenseUICBase().getUICtrlEvents();
        // Without the G729 feature both G729 checkboxes are unchecked and disabled, but they stay
        // on screen rather than being removed.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureG729)) {
            Log.assertNotNull(mG729Preference, TAG, "mG729Preference is null");
            if (mG729Preference != null) {
                mG729Preference.setChecked(false);
                mG729Preference.setEnabled(false);
            }
            Log.assertNotNull(mG729WifiPreference, TAG, "mG729WifiPreference is null");
            if (mG729WifiPreference != null) {
                mG729WifiPreference.setChecked(false);
                mG729WifiPreference.setEnabled(false);
            }
        }
		
        // Same treatment for AMR-WB, with null checks but no assertions.
        if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb)) {
		    if (mAMRWBPreference != null) {
                mAMRWBPreference.setChecked(false);
                mAMRWBPreference.setEnabled(false);
		    }
		    if (mAMRWBWifiPreference != null) {
                mAMRWBWifiPreference.setChecked(false);
                mAMRWBWifiPreference.setEnabled(false);
		    }
		}
		
		// Max logging is only offered while calls are forwarded to the special test number
		final String fwdNumber = mSettingsUiCtrl.getStr(ESetting.ForwardToNumber);
		// Example: with forwarding on and the number equal to MAX_LOG_HACK, the checkbox shows the
		// stored MaxLogging value and is enabled. With forwarding off, an empty number or any
		// other number, it is hidden.
		if (mSettingsUiCtrl.getBool(ESetting.ForwardCalls) &&
			!TextUtils.isEmpty(fwdNumber) && MAX_LOG_HACK.equals(fwdNumber)) {
		    if (mMaxLogPreference != null) {
				mMaxLogPreference.setChecked(mSettingsUiCtrl.getBool(ESetting.MaxLogging));				
				mMaxLogPreference.setEnabled(true);				
				EnablePreference(mMaxLogPreference);
		    }
		} else {
			if (mMaxLogPreference != null) {
				hidePreference(mMaxLogPreference);
			}
		}
		
		// Asks the sound manager for its codec list; the callback removes each audio codec
		// checkbox whose codec type is missing from that list.
		SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
			
			@Override
			public void onCodecsLoaded(List<Audio.AudioCodecInfo> codecs) {
				//
				// get preference pairs
				//
				IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
				// Maps each audio codec setting to the global preference key tagged with it; if
				// several keys carry the same tag, the last one in the array wins.
				final Map<ESetting, IGuiKey> settingKeys = new HashMap<ESetting, IGuiKey>();
				final IGuiKey[] keys = guiKeyMap.getGuiKeysByType(EGuiKeyType.GlobalPrefKey);
				for (ESetting setting : ESetting.values()) {
					if (ECodecType.isCodecSetting(setting) && ECodecType.isAudio(setting)) {
						for (IGuiKey key : keys) {
							if (key.getTag() == setting) {
								settingKeys.put(setting, key);
							}
						}
					}
				}
				// check each setting
				final List<ECodecType> available = new ArrayList<ECodecType>();
				// fill available list
				ECodecType type;
				// Codecs that TypeMapping cannot map return null and are skipped, so they
				// contribute nothing to the available list.
				for (Audio.AudioCodecInfo codec : codecs) {
					type = TypeMapping.mapCodecType(codec);
					if (type != null) {
						available.add(type);
					}
				}
				PreferenceGroup prefGroup;
				CheckBoxPreference cbp;
				ECodecType settingType;
				IGuiKey key;
				for (ESetting setting : settingKeys.keySet()) {
					settingType = ECodecType.getCodecType(setting);
					key = settingKeys.get(setting);
					// Example: if the list maps to only two codec types, every other audio codec
					// setting found above loses its checkbox. Removal needs both the parent group
					// and the checkbox to be found; otherwise nothing changes.
					if (!available.contains(settingType)) {
						// remove it
						prefGroup = (PreferenceGroup) findPreference(key.getGroup().getPrefName());
						cbp = (CheckBoxPreference) findPreference(key.getPrefName());
						if (cbp != null) {
						    if (prefGroup != null) {
		                        prefGroup.removePreference(cbp);
						    }
						}
					}
				}
			}
		});
		
		// Throws if the TLS checkbox was not found in init.
		bInitialVerifyTLS = mVerifyTLS.isChecked();
		
		// Initialize any SortableCheckBoxPref preferences
		SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
		
		// Each force-software option is usable only while its processing option is checked;
		// onPreferenceChange keeps this in step afterwards.
		mForceSoftwareAEC.setEnabled(mEchoCancelationEnabled.isChecked());
		mForceSoftwareNS.setEnabled(mNoiseReductionEnabled.isChecked());
		
        IPhoneUIEvents.EPhoneUIState state = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
        // The audio API switch is enabled only when the phone state is idle.
        mForceAudioApi.setEnabled(state != IPhoneUIEvents.EPhoneUIState.eIdle ? false : true);
		
		updateStunSrvVisibility();
		updateQosDscpValuesVisibility();
		
		// With FeatureAudioGain the software gain dialog replaces the microphone and speaker
		// lists; without it only the lists are shown.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureAudioGain)) {
			hidePreference(mMicrophoneGain);
			hidePreference(mSpeakerGain);
		} else {
			hidePreference(mSoftwareAudioGainDialog);
		}
	}
	
	/**
	 * Enables the STUN server field when either the cellular or the Wi-Fi STUN checkbox is
	 * checked, and a missing checkbox counts as unchecked. Example: cellular off and Wi-Fi on
	 * gives enabled.
	 */
	private void updateStunSrvVisibility() {
	    CheckBoxPreference stunCell = (CheckBoxPreference) findPreference(getText(R.string.Stun3G_PrefKey));
        CheckBoxPreference stunWifi = (CheckBoxPreference) findPreference(getText(R.string.Stun_PrefKey));
        EditTextPreference stunServ = (EditTextPreference) findPreference(getText(R.string.StunSrv_PrefKey));
    	
        boolean stunEnabled = (stunCell != null && stunCell.isChecked()) || (stunWifi != null && stunWifi.isChecked());
        if (stunServ != null) {
            stunServ.setEnabled(stunEnabled);	
        }
	}
	
	/**
	 * The QoS checkbox is enabled only while the phone is idle, and the DSCP fields are enabled
	 * only when that checkbox is both enabled and checked. If the QoS checkbox is missing or its
	 * visibility is not Enabled, useQos stays false, and any field whose own visibility is not
	 * Enabled is left as it is.
	 */
	private void updateQosDscpValuesVisibility() {
		CheckBoxPreference qosPref = (CheckBoxPreference) findPreference(getText(R.string.Qos_PrefKey));
    	EditTextPreference qosSipPref = (EditTextPreference) findPreference(getText(R.string.QosSipDscpValue_PrefKey));
    	EditTextPreference qosRtpPref = (EditTextPreference) findPreference(getText(R.string.QosRtpDscpValue_PrefKey));        
    	EditTextPreference qosAudioPref = (EditTextPreference) findPreference(getText(R.string.QosAudioDscpValue_PrefKey));        
		EditTextPreference qosVideoPref = (EditTextPreference) findPreference(getText(R.string.QosVideoDscpValue_PrefKey)); 
		boolean useQos = false;
		IPhoneUIEvents.EPhoneUIState state = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
		if (qosPref != null && canChangePreference(LocalString.getStr(R.string.Qos_PrefKey))) {
			if (state != IPhoneUIEvents.EPhoneUIState.eIdle) {
				qosPref.setEnabled(false);
			} else {
				qosPref.setEnabled(true);
			}
			// Example: QoS checked during a call disables the checkbox, so useQos is false and the
			// DSCP fields are disabled as well.
			useQos = qosPref.isEnabled() && qosPref.isChecked();
		}
		if (qosSipPref != null && canChangePreference(LocalString.getStr(R.string.QosSipDscpValue_PrefKey))) {
			qosSipPref.setEnabled(useQos);
		}
		if (qosRtpPref != null && canChangePreference(LocalString.getStr(R.string.QosRtpDscpValue_PrefKey))) {
			qosRtpPref.setEnabled(useQos);
		}
		if (qosAudioPref != null && canChangePreference(LocalString.getStr(R.string.QosAudioDscpValue_PrefKey))) {
			qosAudioPref.setEnabled(useQos);
		}
		if (qosVideoPref != null && canChangePreference(LocalString.getStr(R.string.QosVideoDscpValue_PrefKey))) {
			qosVideoPref.setEnabled(useQos);
		}
	}

	/**
	 * True only when the configured visibility for the key is exactly Enabled; no visibility gives
	 * false. Reads from the ClientConfig singleton rather than from mSettingsUiCtrl.
	 */
	private boolean canChangePreference(String prefName) {
		IGuiKey guiKey = (ClientConfig.get()).getGuiKeyMap().getGuiKeyByPrefName(prefName);
		EGuiVisibility guiVis = (ClientConfig.get()).getGuiVisibility(guiKey);
		
		return guiVis != null && guiVis == EGuiVisibility.Enabled;
	}

	/**
	 * Rebuilds the priority map for one codec screen from the current on-screen order of its
	 * sortable checkboxes and stores it in the given settings object. If findPreference cannot
	 * find the screen, the stored map stays unchanged.
	 */
	private void updateCodecPriorities(int stringIdOfCodecsParentPref, ESetting eSetting, ISettings<ESetting> settings) {
	    PreferenceGroup prefGroup = (PreferenceGroup)findPreference(LocalString.getStr(stringIdOfCodecsParentPref));
	    if (prefGroup == null) {
	        Log.w(TAG, "codec screen with prefKey==" + LocalString.getStr(stringIdOfCodecsParentPref) + " is hidden");
	        return;
	    }
	    // Starting from the stored map keeps the entries for codecs that have no sortable checkbox
	    // on this screen.
	    Map<ECodecType, Integer> priorities = mTransaction.getMap(eSetting, ECodecType.class, Integer.class);

		int cnt = prefGroup.getPreferenceCount();
		Preference prefI;
		ECodecType eCodecType;
		Integer priority;
		for (int i=0; i<cnt; i++) {
			prefI = prefGroup.getPreference(i);
			// Other preference types in the group, such as plain entries or categories, do not
			// affect priorities.
			if (!(prefI instanceof SortableCheckBoxPref)) {
				continue;
			}
			ESetting setting = (ESetting) mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(prefI.getKey()).getTag();
			eCodecType = ECodecType.getCodecType(setting);
			// Example: orders 0, 1, 2 give priorities 0, -1, -2, so the first item gets the
			// largest value.
			priority = -prefI.getOrder();
			//Codec preference has greater priority for smaller order
			priorities.put(eCodecType, priority);   				
		}
		settings.set(eSetting, priorities);
	}
	
	/**
	 * The priorities must be written into mTransaction before commitUpdates; the toast appears
	 * only when the commit reports a change.
	 */
	@Override
	public void onStop() {
		// An open gain dialog is cancelled so that it does not stay up after the fragment stops.
		if ((mAgcDialog != null) && mAgcDialog.isShowing()) {
			mAgcDialog.cancel();
		}
		updateCodecPriorities(R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell, mTransaction);
		updateCodecPriorities(R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi, mTransaction);
		updateCodecPriorities(R.string.VideoCodecsScreen_PrefKey, ESetting.VideoCodecPriorities, mTransaction);

		super.onStop();
		
		// Commits whatever the transaction collected, including values from the setters and the
		// codec priorities written just above.
		final boolean settingsChanged = mTransaction.commitUpdates();
        if (settingsChanged) {
            CustomToast.makeCustText(getActivity(), getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * @return UI controller <-> Status bar events binder
	 */
	private INotificationsUiController getStBarUICtrlEvents(){
		return mUiController.getStatusBarUICBase().getUICtrlEvents();
	}
	
	/**
	 * Compares the clicked key with each known key in turn. Returning true marks the click as
	 * handled, while the two DNS branches return false so that default handling still runs, for
	 * example opening the DNS servers sub-screen.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		super.onPreferenceClick(preference);
		String prefKey = preference.getKey();
		Log.d(TAG, "OnPreferenceClick() preference = " + prefKey);
		
		if (prefKey.equals(LocalString.getStr(R.string.SendLog_PrefKey))) {
			// Starts from the stored VerboseLogging value and follows the on-screen checkbox when
			// it exists; the result goes to the log sender as its fourth argument.
			boolean sendSimplifiedLog = mSettingsUiCtrl.getBool(ESetting.VerboseLogging);
			
			CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.VerboseLogging_PrefKey));
			if (cbPref != null) {
				sendSimplifiedLog = cbPref.isChecked();
			}
			INotificationsUiController stb = getStBarUICtrlEvents();
			BriaSendLog bsl = new BriaSendLog(getActivity(), mUiController, stb, sendSimplifiedLog);
			bsl.uploadFile();
			// The sender is handed to the base class after the upload has been started.
			setBriaSendLog(bsl);
			return true;
		}
		if (prefKey.equals(LocalString.getStr(R.string.DeleteLog_PrefKey))) {
			// The status bar shows a success message or an error message depending on whether the
			// log file was deleted.
			if (com.lanvino.common.util.Log.deleteFile()) {
				getStBarUICtrlEvents().sendNewStatusMsg(
						LocalString.getStr(R.string.tStatusBarMessageLogDeleted),
						StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			} else {
				getStBarUICtrlEvents().sendNewErrorMsg(
						LocalString.getStr(R.string.tStatusBarMessageCantDeleteLog),
						StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
			}
			return true;
		}
		if (prefKey.equals(LocalString.getStr(R.string.CallStatistics_PrefKey))) {
        	CallStatisticsDialog csd = new CallStatisticsDialog(getActivity());
        	mUiController.getDialogUICBase().getUICtrlEvents().show(csd);
        	return true;
        }
		// Either STUN checkbox changes whether the server field may be edited.
		if (prefKey.equals(LocalString.getStr(R.string.Stun3G_PrefKey)) || prefKey.equals(LocalString.getStr(R.string.Stun_PrefKey))) {
			updateStunSrvVisibility();
			return true;
		}
		if (prefKey.equals(LocalString.getStr(R.string.Qos_PrefKey))) {
			updateQosDscpValuesVisibility();
			return true;
		}
		// Enables the DNS servers sub-screen only while DNS SRV is checked; a missing checkbox
		// disables it.
		if (prefKey.equals(LocalString.getStr(R.string.DnsSrv_PrefKey))) {
			CheckBoxPreference dnsSrvPref = (CheckBoxPreference) findPreference(getText(R.string.DnsSrv_PrefKey));
		    PreferenceScreen dnsServersPref = (PreferenceScreen) findPreference(getText(R.string.DnsServers_PrefKey));
		    
		    final boolean dnsSrvChecked = dnsSrvPref != null && dnsSrvPref.isChecked();
		    if (dnsServersPref != null) {
		        dnsServersPref.setEnabled(dnsSrvChecked);	
		    }
		    return false;
		}
		// Opening the DNS servers screen first refreshes the first two server values from the
		// system.
		if (prefKey.equals(LocalString.getStr(R.string.DnsServers_PrefKey))) {
			updateSystemDnsServers();
			return false;
		}
		
		if (prefKey.equals(LocalString.getStr(R.string.AudioGainDialog_PrefKey))) {
		    // Open the dialog only when idle or without calls
		    IPhoneUIEvents.EPhoneUIState state = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
	        // The condition passes if either check holds, so a non-idle state with zero calls
	        // still opens the dialog. Otherwise the click is consumed and no dialog appears.
	        if (state == IPhoneUIEvents.EPhoneUIState.eIdle || mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount() == 0) {
				mAgcDialog = new AudioGainDialog(getActivity());
				mAgcDialog.show();
		    }
			return true;
		}
		if (prefKey.equals(getString(R.string.VerboseLogging_PrefKey))) {
            // Logging switches are written directly to the settings, not through the transaction
	        boolean enableVerboseLogging=false;
	        // The checkbox has already toggled when the click arrives, so its checked state is the
	        // new value.
	        CheckBoxPreference verboseLogPref = (CheckBoxPreference) findPreference(getText(R.string.VerboseLogging_PrefKey));
		    if (verboseLogPref != null && verboseLogPref.isChecked())
		        enableVerboseLogging = true;
		    
	        Log.d(TAG,"Verbose Logging : " + (enableVerboseLogging ? "enabled" : "disabled"));
	        mSettingsUiCtrl.set(ESetting.VerboseLogging, enableVerboseLogging);

	        return true;
		}
		// Like verbose logging, max logging goes straight to the settings controller and is not
		// part of what onStop commits.
		if (prefKey.equals(getString(R.string.MaxLogging_PrefKey))) {
			boolean enableMaxLogging=false;
			CheckBoxPreference maxLogPref = (CheckBoxPreference) findPreference(getText(R.string.MaxLogging_PrefKey));
		    if (maxLogPref != null && maxLogPref.isChecked())
		        enableMaxLogging = true;
		    
		    mSettingsUiCtrl.set(ESetting.MaxLogging, enableMaxLogging);
	        Log.d(TAG, "MAX Logging : " + (enableMaxLogging ? "enabled" : "disabled"));
	        return true;
		}
		
		return false;
	}
	
    /**
     * Reads the system DNS properties through reflection on android.os.SystemProperties.get,
     * keeping up to four distinct non-empty values. The first two become DnsServer1 and
     * DnsServer2, and any that are missing fall back to the hard-coded pair.
     */
    private void updateSystemDnsServers() {
        String mDns1 = "8.8.8.8";
        String mDns2 = "8.8.4.4";
        final ArrayList<String> servers = new ArrayList<String>();
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get",
                    new Class[] {String.class});
            for (String name : new String[] {
                                             "net.dns1",
                                             "net.dns2",
                                             "net.dns3",
                                             "net.dns4"}) {
                // Invoked with a null receiver because get is static.
                String value = (String)method.invoke(null, name);
                // Example: net.dns1 = A, net.dns2 = A and net.dns3 = B yield [A, B], so DnsServer1
                // = A and DnsServer2 = B. If only A is found, DnsServer2 keeps the second fallback
                // address.
                if (value != null && !value.equals("") && !servers.contains(value)) {
                    servers.add(value);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (!servers.isEmpty()) {
            // There are servers
            mDns1 = servers.get(0);
            if (servers.size() > 1) {
                mDns2 = servers.get(1);
            }
        }
        // Only changed values are written, and they go directly to the controller, which is why
        // setStringValue ignores these two settings.
        if (!mSettingsUiCtrl.getStr(ESetting.DnsServer1).equals(mDns1)) {
            mSettingsUiCtrl.set(ESetting.DnsServer1, mDns1);
        }
        if (!mSettingsUiCtrl.getStr(ESetting.DnsServer2).equals(mDns2)) {
            mSettingsUiCtrl.set(ESetting.DnsServer2, mDns2);
        }
    }

	/**
	 * Called before the checkbox stores its new value, so isChecked() still returns the old state
	 * and its negation is the state being set. Example: unchecking echo cancellation reads true,
	 * which disables the force-software AEC option. Returning true lets the change go ahead, while
	 * false for other keys would reject it, but only these two preferences register this listener.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled = true;
		
		String prefKey = preference.getKey();
		
		if(prefKey.equals(LocalString.getStr(R.string.EchoCancellation_PrefKey))) {
			mForceSoftwareAEC.setEnabled(!mEchoCancelationEnabled.isChecked());
		} 
		else if(prefKey.equals(LocalString.getStr(R.string.NoiseReduction_PrefKey))) {
			mForceSoftwareNS.setEnabled(!mNoiseReductionEnabled.isChecked());
		}
		else {
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * Resets every ESetting behind this screen's preferences plus the codec priority maps and
	 * audio gain settings, then calls updateValues. That call replaces mTransaction with a new
	 * one, so changes held in the old transaction are not committed by onStop.
	 */
	public void resetToDefaults() {
	    final Set<Object> settingsObj = getAllSettings();
	    final List<ESetting> settings = new ArrayList<ESetting>();
	    // Entries that are not ESetting are skipped.
	    for (Object obj : settingsObj) {
	        if (obj instanceof ESetting) {
	            settings.add((ESetting)obj);
	        }
	    }
	    settings.add(ESetting.CodecPrioritiesCell);
	    settings.add(ESetting.CodecPrioritiesWifi);
	    settings.add(ESetting.VideoCodecPriorities);
	    settings.add(ESetting.AudioGainSet);
	    settings.add(ESetting.AudioGainMain);
	    settings.add(ESetting.AudioGainSpeakerphone);
	    settings.add(ESetting.AudioGainHeadphone);
	    settings.add(ESetting.AudioGainBluetooth);
        settings.add(ESetting.AudioGainMainOutput);
        settings.add(ESetting.AudioGainSpeakerphoneOutput);
        settings.add(ESetting.AudioGainHeadphoneOutput);
        settings.add(ESetting.AudioGainBluetoothOutput);
	    
	    // The reset goes through the controller directly rather than through the transaction, so
	    // it does not wait for onStop.
	    mSettingsUiCtrl.resetToDefaults(settings);
	    updateValues();
	    
	    // Reset any SortableCheckBoxPref preferences
	    SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
	}
}
