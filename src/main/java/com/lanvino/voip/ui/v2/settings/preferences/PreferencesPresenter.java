/*
 * Decides for each preference row whether it is shown, editable or read only, and reads and writes
 * row values through the settings controller keyed by the ESetting in each row's tag. Visibility
 * starts from the base presenter's result and is then adjusted per key by feature flags, user
 * switches and whether a call is active. The WiFi lock setting is tied to the system WiFi sleep
 * policy: validate refuses to enable it unless the policy is never-sleep, and
 * checkWifiLockSystemSetting turns an enabled lock off and fires WIFI_LOCK_DISABLED then REFRESH
 * when the policy no longer allows it.
 */
package com.lanvino.voip.ui.v2.settings.preferences;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.AbstractPreferencePresenter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesPresenter extends AbstractPreferencePresenter {
	
	private static final String LOG_TAG = PreferencesPresenter.class.getSimpleName();
	/**
	 * Handed to the base presenter through getSettingsThatInfluenceVisibilities; most entries are
	 * the user switches that getPreferenceVisibility reads to hide or lock dependent rows.
	 */
	private Set<Object> mSettingsThatInfluenceVisibilities = new HashSet<Object>();
	
    /**
     * Screen-specific event fired by checkWifiLockSystemSetting; getType returns the constant
     * itself, so it serves as its own event type.
     */
    public enum Events implements IPresenterEventTypeEnum {
    	WIFI_LOCK_DISABLED;
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }
	
	public PreferencesPresenter() {
		mSettingsThatInfluenceVisibilities.add(ESetting.VideoEnabled);
		mSettingsThatInfluenceVisibilities.add(ESetting.Allow3gCall);
		mSettingsThatInfluenceVisibilities.add(ESetting.ImPresence);
		mSettingsThatInfluenceVisibilities.add(ESetting.Sms);
		mSettingsThatInfluenceVisibilities.add(ESetting.IMAPSyncEnabled);
		mSettingsThatInfluenceVisibilities.add(ESetting.CustomPrefixCallingEnabled);
		mSettingsThatInfluenceVisibilities.add(ESetting.ForwardCalls);
		mSettingsThatInfluenceVisibilities.add(ESetting.NotificationsEnabled);
		mSettingsThatInfluenceVisibilities.add(ESetting.NabSyncEnabled);
	}

    /**
     * @return settings that influence the visibility of other settings
     */
    @Override
    protected Set<Object> getSettingsThatInfluenceVisibilities(){
    	return mSettingsThatInfluenceVisibilities;
    }
	
    /**
     * @return map of gui id with visibilities
     */
    @Override
    protected Map<IGuiKey, EGuiVisibility> getVisibilities() {
        return mControllers.settings.getGuiVisibilities();
    }
    
	/**
	 * Takes the base visibility and adjusts it by key. Most cases can only lower it to Hidden or
	 * Readonly, but some replace it outright: AllowVoipCalls becomes Enabled when 3G calls are
	 * allowed, the contact order rows become Enabled or Readonly, and ProvisionLogout becomes
	 * Hidden. Keys not listed keep the base value.
	 */
	protected EGuiVisibility getPreferenceVisibility(IGuiKey preference){
		EGuiVisibility vis = super.getPreferenceVisibility(preference);
		switch(preference.getId()){
			
			case R.string.AutoRecordOnOff_PrefKey:
			case R.string.CallRecordingCateg_PrefKey:
				if (!mControllers.settings.callRecordingEnabled()) {
					vis = EGuiVisibility.Hidden;
				}
				break;

			case R.string.AutoLoginCateg_PrefKey:
			case R.string.AutoLogin_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureProvisioning)) {
					vis = EGuiVisibility.Hidden;
				}
				
				break;
		
			case R.string.ImAlertSound_PrefKey:
			case R.string.ImAlertTextTone_PrefKey:
			case R.string.ImAlertVibration_PrefKey:
				// The alert rows stay visible if either IM presence or SMS is on; they are hidden
				// only when both are off.
				if (!mControllers.settings.getBool(ESetting.ImPresence)
						&& !mControllers.settings.getBool(ESetting.Sms)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.AllowVoipCalls_PrefKey:
				// Example: Allow3gCall on during a call gives Enabled, then Readonly; Allow3gCall
				// off gives Hidden whatever the phone state.
				if (!mControllers.settings.getBool(ESetting.Allow3gCall)) {
					vis = EGuiVisibility.Hidden;
				} else {
					vis = EGuiVisibility.Enabled;
				}
				// read only while a call is in progress
				if (mControllers.phone.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle && vis != EGuiVisibility.Hidden) {
					vis = EGuiVisibility.Readonly;
				}
				break;
			case R.string.VideoEnabled_PrefKey:
				// The video switch keeps its base visibility but becomes read only whenever the
				// phone is not idle; a Hidden row stays Hidden.
				if (mControllers.phone.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle && vis != EGuiVisibility.Hidden) {
					vis = EGuiVisibility.Readonly;
				}
				break;
			case R.string.DefaultCameraFront_PrefKey:
			case R.string.VideoQualityLevel_PrefKey:
	        case R.string.VideoSendLandscape_PrefKey:
	        case R.string.VideoRenderingMode_PrefKey:
				// Video detail rows are hidden while video is off, and otherwise read only during
				// a call.
				if(!mControllers.settings.getBool(ESetting.VideoEnabled)){
					vis = EGuiVisibility.Hidden;
				}
				else{
					boolean isBusy = mControllers.phone.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eIdle;
					if(isBusy && vis != EGuiVisibility.Hidden){
						vis = EGuiVisibility.Readonly;
					}
				}
				break;
			case R.string.ForwardToNumber_PrefKey:
				if(!mControllers.settings.getBool(ESetting.ForwardCalls)){
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.IMAPSyncCateg_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureIMAPSync)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.IMAPSyncMailbox_PrefKey:
			case R.string.IMAPSyncHost_PrefKey:
			case R.string.IMAPSyncPassword_PrefKey:
				if (!mControllers.settings.getBool(ESetting.IMAPSyncEnabled)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.RcsSettings_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureRCS)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.LdapSettingsCateg_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureLdap)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.NotificationsVoicemailEnabled_PrefKey:
			case R.string.NotificationsMissedCallEnabled_PrefKey:
			case R.string.NotificationsSMSEnabled_PrefKey:
			case R.string.NotificationsIMEnabled_PrefKey:
			case R.string.NotificationsActiveCallEnabled_PrefKey:
				// The per-event notification switches are hidden while the main notification
				// switch is off.
				if (!mControllers.settings.getBool(ESetting.NotificationsEnabled)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.ContactDisplayOrder_PrefKey:
			case R.string.ContactSortOrder_PrefKey:
				// This ignores the base value, so even a row hidden by branding becomes Enabled or
				// Readonly here.
				if(mControllers.settings.getBool(ESetting.EnableContactOrderButtons)){
					vis = EGuiVisibility.Enabled;
				} else {
					vis = EGuiVisibility.Readonly;
				}
				break;
			case R.string.CustomPrefixCallingNumber_PrefKey:
				if (!mControllers.settings.getBool(ESetting.CustomPrefixCallingEnabled)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.CustomPrefixCallingCateg_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureCustomPrefixCalling)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.VideoSettingsCateg_PrefKey:
				// The video category needs the app video feature and is also hidden on one device
				// model, matched by exact model string.
				if (!mControllers.settings.checkAppFeature(ESetting.FeatureVideo) || Utils.getDeviceModel().equals("GT-S7560M")) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.ChromecastCateg_PrefKey:
				if(!mControllers.settings.getBool(ESetting.FeatureChromecast)){
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.ShowAudioMeters_PrefKey:
				if(!mControllers.settings.getBool(ESetting.FeatureAudioMeters)){
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.NabSyncCateg_PrefKey:
				if(!mControllers.settings.getBool(ESetting.FeatureRogersNabSync)){
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.ProvisionLogout_PrefKey:
				// Hidden unconditionally, whatever the base visibility.
				vis = EGuiVisibility.Hidden;
				break;
			case R.string.MessagingCateg_PrefKey:
				if(!mControllers.settings.checkAppFeature(ESetting.FeatureImps)){
					vis = EGuiVisibility.Hidden;
				}
				break;
		}
		
		return vis;
	}
	
	/**
	 * @return String setting of the preference
	 */
    @Override
    protected String getStringValue(IGuiKey preference) {
        // Each row's tag must be an ESetting; any other tag type makes the cast throw
        // ClassCastException.
        return mControllers.settings.getStr((ESetting) preference.getTag());
    }

	/**
	 * @return bool setting of the preference
	 */
    @Override
    protected boolean getBoolValue(IGuiKey preference) {
        return mControllers.settings.getBool((ESetting) preference.getTag());
    }

	/**
	 * Optional, prepare data to edit.
	 */
    @Override
    protected void prepareData() {
        // not yet defined
    }

    /**
     * Update bool property. The value is stored by
     * mControllers.settings.set(..).
     */
    @Override
    protected void updateBoolValue(IGuiKey key, boolean value) {
		// The controller is updated before the base class is told of the change.
		mControllers.settings.set((ESetting) key.getTag(), value);
		super.updateBoolValue(key, value);
    }

    /**
     * Update String property. The value is stored by
     * mControllers.settings.set(..).
     */
    @Override
    protected void updateStringValue(IGuiKey key, String value) {
		mControllers.settings.set((ESetting) key.getTag(), value);
    	super.updateStringValue(key, value);
    }

	/**
	 * Save all configurations
	 */
    @Override
    protected void saveData() {
        // not yet defined
    }

	/**
	 * Optional validation
	 */
    @Override
    protected ValidateResult validate(IGuiKey preference, Object value) {
    	// Only the WiFi lock row gets an extra check; every other key returns the base result
    	// unchanged.
    	ValidateResult result = super.validate(preference, value);
    	if (preference.getId() == R.string.WifiLock_PrefKey) {
    		// The value for this key must be a Boolean; null would fail on unboxing.
    		boolean wifiLock = (Boolean) value;
    		ContentResolver cr = getContext().getContentResolver();
    		// Turning the lock off is not refused here; turning it on from JELLY_BEAN_MR1 onward
    		// is refused, with a null message, when the system sleep policy is anything but never.
    		// Example: a policy left at its default makes result.valid false.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && wifiLock && cr != null) {
    			int systemPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
    			Log.d(LOG_TAG, "Current System WiFi sleep policy - " + systemPolicy);
    			if (systemPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
    				result.valid = false;
    				result.message = null;
    			}	
    		}
    	}
    	return result;
    }

    public void checkWifiLockSystemSetting() {
        // Below JELLY_BEAN_MR1 the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ContentResolver cr = Utils.getContext().getContentResolver();
            // Checks the stored WiFi lock flag, so a lock saved earlier is switched off once the
            // system policy is no longer never-sleep.
            if (Controllers.get().settings.getBool(ESetting.WifiLock) && cr != null) {
                int systemPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Log.d(LOG_TAG, "Current System WiFi sleep policy - " + systemPolicy);
                if (systemPolicy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
                    // The setting is cleared before WIFI_LOCK_DISABLED and then REFRESH are fired,
                    // so the refreshed rows already read false.
                    Controllers.get().settings.set(ESetting.WifiLock, false);
                    firePresenterEvent(Events.WIFI_LOCK_DISABLED);
                    firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
                }
            }
        }
    }

	public boolean showAutoRecordCellWarning() {
		return Controllers.get().settings.getBool(ESetting.ShowPreferenceAutoRecordCallWarning);
	}

}
