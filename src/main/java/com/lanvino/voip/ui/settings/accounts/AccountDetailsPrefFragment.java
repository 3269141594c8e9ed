/*
 * Backs the per-account settings screen: it binds one Account's values to Android preferences,
 * decides which preferences are shown, read-only or hidden, and saves the account when the screen
 * stops. onConnected picks the account, either a fresh Account built from the creation template or
 * the one being edited. The overridden value getters and setters then map each preference onto an
 * Account setting, with the DialPlan settings stored as per-element maps.
 * getPreferenceVisibilities folds app features, purchase or licence state, account type and
 * whether an edited account is enabled into one visibility map. Click and change handlers keep
 * dependent preferences consistent, and onStop saves through the accounts controller and runs a
 * re-init if a mobile data change asked for one.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.DialPlanHelper.DialPlan;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustomCheckBoxPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference.EPreferenceValidationMethod;
import com.lanvino.voip.ui.settings.preferences.core.CustomListPreference;
import com.lanvino.voip.ui.settings.preferences.core.ReadOnlyTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.WebButtonPreference;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Registered as an accounts observer in onConnected and detached in onDestroy, so
 * onAccountsChanged can refresh the points balance while the screen is open. It is also the change
 * listener, but only for the 32 dial plan input preferences wired up at the end of init().
 */
public class AccountDetailsPrefFragment extends SettingsFragmentBase
							            implements IAccountsUiCtrlObserver, Preference.OnPreferenceChangeListener {
	
	// ********************
	//      VARIABLES
	// ********************
	public static int CALLING_MODE_NONE = 0;
	/**
	 * These codes become list entry values as decimal strings, for example CALLING_MODE_SSD
	 * becomes "100". The stored calling-mode setting is compared against them with toString(), so
	 * a stored value matches an entry only if its decimal text is identical.
	 */
	public static int CALLING_MODE_VOIP = 1;
	public static int CALLING_MODE_CS = 2;
	public static int CALLING_MODE_SSD = 100;
	public static int CALLING_MODE_C2C = 101;
	public static int CALLING_MODE_PROMPT_ME = 200;	
	private static final String LOG_TAG = "AccountDetailsFragment";
	
	// UI Controller
	private IAccountsUiCtrlActions mAccountsUiCtrl;
	/**
	 * A separate field from mSettingsUiCtrl, which the rest of the class uses. It is assigned in
	 * onConnected from the same IUIController's settings controller, and it is read only by the
	 * MobileDN check in getPreferenceVisibilities and by the extra-keys check in
	 * disablePrefsForEnabledAccount.
	 */
	private ISettingsUiCtrlActions mSettingUiCtrl; 

	// Used to identify this preference fragment action (create new account/edit account)
	private EAccountAction meAccountAction;

	// Original Account object
	private Account mAccount;
	// Traversal check box and edit preferences, mapped by their preference key
	private HashMap<String, CheckBoxPreference> mTravCheckPrefs = new HashMap<String, CheckBoxPreference>();
	/**
	 * Both maps are keyed by the resolved preference key string, the same text that
	 * Preference.getKey() returns. That lets onPreferenceClick route a click here with
	 * containsKey. The edit map holds only the server, username and password fields, and
	 * applyTraversalGuiLogic enables or disables them together.
	 */
	private HashMap<String, CustomEditTextPreference> mTravEditPrefs = new HashMap<String, CustomEditTextPreference>();

	// Dial Plan Custom Preferences
	private CustomEditTextPreference mDialPlanResult1;
	/**
	 * There are eight dial plan rule slots, each with a match, remove and add field plus a number
	 * to test. The DialPlanResultN preference only displays DialPlanHelper's output;
	 * getStringValue and setStringValue skip keys starting with "DialPlanResult", so the result is
	 * never stored in the account.
	 */
	private CustomEditTextPreference mMatchNum1;
	private CustomEditTextPreference mRemovePrefix1;
	private CustomEditTextPreference mAddPrefix1;
	private CustomEditTextPreference mDialPlanNumberToTest1;

	private CustomEditTextPreference mDialPlanResult2;
	private CustomEditTextPreference mMatchNum2;
	private CustomEditTextPreference mRemovePrefix2;
	private CustomEditTextPreference mAddPrefix2;
	private CustomEditTextPreference mDialPlanNumberToTest2;

	private CustomEditTextPreference mDialPlanResult3;
	private CustomEditTextPreference mMatchNum3;
	private CustomEditTextPreference mRemovePrefix3;
	private CustomEditTextPreference mAddPrefix3;
	private CustomEditTextPreference mDialPlanNumberToTest3;

	private CustomEditTextPreference mDialPlanResult4;
	private CustomEditTextPreference mMatchNum4;
	private CustomEditTextPreference mRemovePrefix4;
	private CustomEditTextPreference mAddPrefix4;
	private CustomEditTextPreference mDialPlanNumberToTest4;

	private CustomEditTextPreference mDialPlanResult5;
	private CustomEditTextPreference mMatchNum5;
	private CustomEditTextPreference mRemovePrefix5;
	private CustomEditTextPreference mAddPrefix5;
	private CustomEditTextPreference mDialPlanNumberToTest5;

	private CustomEditTextPreference mDialPlanResult6;
	private CustomEditTextPreference mMatchNum6;
	private CustomEditTextPreference mRemovePrefix6;
	private CustomEditTextPreference mAddPrefix6;
	private CustomEditTextPreference mDialPlanNumberToTest6;

	private CustomEditTextPreference mDialPlanResult7;
	private CustomEditTextPreference mMatchNum7;
	private CustomEditTextPreference mRemovePrefix7;
	private CustomEditTextPreference mAddPrefix7;
	private CustomEditTextPreference mDialPlanNumberToTest7;

	private CustomEditTextPreference mDialPlanResult8;
	private CustomEditTextPreference mMatchNum8;
	private CustomEditTextPreference mRemovePrefix8;
	private CustomEditTextPreference mAddPrefix8;
	private CustomEditTextPreference mDialPlanNumberToTest8;

	private CheckBoxPreference mEnableVideoChk;
	private CheckBoxPreference mAlwaysOfferVideoChk;
	private CheckBoxPreference mAutoSendVideoChk;
	private CheckBoxPreference mAutoSpeakerOnChk;
	private CheckBoxPreference mImAndPresChk;
	private CheckBoxPreference mSMSPresChk;
	private CheckBoxPreference mSplitSMSPresChk;
	private CheckBoxPreference mPresAgentChk;
	private CheckBoxPreference mRemoteSyncChk;
	private CustomEditTextPreference mPublishRefreshEdit;
	private CustomEditTextPreference mSubscribeRefreshEdit;		

	/**
	 * Bound to the Disable3gCallsAcc key in init(). Its checked state decides whether the
	 * mobile-data calling-mode list is restricted to the account's enabled modes, and checking it
	 * forces mAllowVoipCallsButton checked in updateMobileDataNetworkSettings.
	 */
	private CheckBoxPreference mUseWhenAvailableButton;
	private CheckBoxPreference mAllowVoipCallsButton;
	private CustomListPreference mMobileDataCallingModeList;
	private CustomListPreference mWifiDataCallingModeList;
	private CustomListPreference mPreferredNetworkInterfaceList;
	private CustomListPreference mSipTransportList;
	private CustomCheckBoxPreference mShowPassword;
	/**
	 * Toggling mShowPassword swaps the password editor's transformation method in
	 * updatePasswordPrefs; the stored value itself is not changed.
	 */
	private CustomEditTextPreference mPassword;

	// Edit preference keys and their validation methods
	private static ArrayList<Pair<Integer, EPreferenceValidationMethod>> msCustomEditPrefKey_ValidationMethod_pairs;
	
	// Dialog to notify user
    private AlertDialog mAlertDialog;
	/**
	 * Each dialog field is cleared to null by its own button handlers, so a non-null value means
	 * that dialog is still on screen.
	 */
	private AlertDialog mConfirmationDialog;
	/**
	 * Set by onPreferenceClick when the mobile-data checkbox changes while the device is on a
	 * non-type-1 network and the account is enabled. onStop consumes it by calling reInit once,
	 * and init() and onDestroy reset it so a stale request does not carry over.
	 */
	private boolean shouldReinit = false;

	// ********************************
	//         Public interface 
	// ********************************
	@Override
  protected int getPreferencesXmlResId() {
		// Chooses between two preference XML layouts using the Utils flag. Every key looked up
		// with findPreference in init() has to exist in whichever layout is loaded, or those casts
		// and calls fail.
		return Utils.isGenbandAny() ? R.xml.account_details_genband : R.xml.account_details;
  }

	// ********************************
	//     SettingsFragmentBase methods 	
	// ********************************

	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities()
	{		
		// Starts from the controller's visibilities for an edited account or from the template's
		// add-mode map for a new one, then overrides entries in place. It returns null, changing
		// nothing, when the action is neither edit nor create or the creation template is missing.
		Map<IGuiKey, EGuiVisibility> visibilities;
		if (meAccountAction == EAccountAction.eEdit)
		{			
			visibilities =  mAccountsUiCtrl.getAccGuiVisibilities(mAccount);
		}
		else if (meAccountAction == EAccountAction.eCreateNew)
		{
			if (EAccountAction.eCreateNew.getAccountTemplate() == null)
			{
				Log.e(LOG_TAG, "Account template not defined for new account!");
				return null;
			}
			
			visibilities = EAccountAction.eCreateNew.getAccountTemplate().getVisibilitiesForAdd();
		}
		else
		{
			Log.e(LOG_TAG, "Account action not defined!");
			return null;
		}

		IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();

		// The IM, SMS and call-control adjustments below apply to every account type except Xmpp.
		// Xmpp accounts keep whatever the source map says for these keys.
		if (mAccount.getType() != EAccountType.Xmpp)
		{
			if (mSettingsUiCtrl.getBool(ESetting.FeatureImps))
			{
				EGuiVisibility guiVisImAndPresCat           = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)));
				EGuiVisibility guiVisAccountIMPres          = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)));
				EGuiVisibility guiVisPresAgent              = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)));
				EGuiVisibility guiVisSmsMessagingCat        = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)));
				EGuiVisibility guiVisAccountSMS             = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)));
				EGuiVisibility guiVisSplitSMS               = visibilities.get(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)));
				// All six values are collapsed using the category's value alone: each becomes
				// Hidden if the IM category was Hidden, otherwise Readonly. For example, an
				// Enabled category with a Hidden SMS entry still yields Readonly for the SMS
				// entries. These values are only used in the unpurchased branch below.
				guiVisImAndPresCat     = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
				guiVisAccountIMPres    = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
				guiVisPresAgent        = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
				guiVisSmsMessagingCat  = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
				guiVisAccountSMS       = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;
				guiVisSplitSMS         = (guiVisImAndPresCat == EGuiVisibility.Hidden) ? EGuiVisibility.Hidden : EGuiVisibility.Readonly;

				// If the feature is purchased or the app runs on a trial licence, the template
				// visibilities stand, except that IM or SMS groups are hidden when their global
				// setting is off. Otherwise all six entries are shown read-only, so the user sees
				// them but cannot change them.
				if (mUiController.getBillingUICBase().getUICtrlEvents().isPurchased(EBillingItem.IMPSFeature) || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
				{
					if (!mSettingsUiCtrl.getBool(ESetting.ImPresence))
					{
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);
					}
					
					if (!mSettingsUiCtrl.getBool(ESetting.Sms))
					{
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
						visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), EGuiVisibility.Hidden);
					}
				}
				else
				{
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), guiVisImAndPresCat);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), guiVisAccountIMPres);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), guiVisPresAgent);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), guiVisSmsMessagingCat);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), guiVisAccountSMS);
					visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), guiVisSplitSMS);
				}
				
			}
			else
			{
				// With the IM/presence feature off, every IM, presence and SMS key is hidden,
				// whatever the account template says.
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ImAndPresenceCateg_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMPres_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PresAgent_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SmsMessagingCateg_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountSMS_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.SplitSMS_PrefKey)), EGuiVisibility.Hidden);
			}

			// All four default to Hidden; only the mode checked just below can turn them on, and
			// then only from the account's own enable flags.
			EGuiVisibility guiVisMeetMeConf = EGuiVisibility.Hidden;
			EGuiVisibility guiVisCallDisp = EGuiVisibility.Hidden;
			EGuiVisibility guiVisCallDisplayBlocking = EGuiVisibility.Hidden;
			EGuiVisibility guiVisWifiNetwork = EGuiVisibility.Hidden;

			if (mSettingsUiCtrl.genbandEnabled())
			{
				boolean enbMeetMeConf = mAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
				boolean enbCallBlock = mAccount.getBool(EAccSetting.GenbandAccEnableCallBlocking);
				boolean enbCCCD = mAccount.getBool(EAccSetting.GenbandAccCCCDEnable);
				
				guiVisMeetMeConf = (enbMeetMeConf) ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
				guiVisCallDisp = (enbCCCD) ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
				guiVisWifiNetwork = (mAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;

				if (enbCallBlock)
				{
					String clidCode = mAccount.getStr(EAccSetting.GenbandAccClidRestrictCode);
					// Call number display blocking is shown only when call blocking is enabled and
					// the restriction code is non-empty and starts with '*'. For example, "*12"
					// gives Enabled, while "12" or an empty code gives Hidden. The isEmpty test
					// runs first so charAt(0) is never called on an empty string.
					guiVisCallDisplayBlocking = (!TextUtils.isEmpty(clidCode) && clidCode.charAt(0)=='*') ? EGuiVisibility.Enabled : EGuiVisibility.Hidden;
				}
			}

			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallDisposition_PrefKey)), guiVisCallDisp);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ClientCallControlCateg_PrefKey)), guiVisCallDisp);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ChairmanPin_PrefKey)), guiVisMeetMeConf);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MeetMeConf_PrefKey)), guiVisMeetMeConf);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallNumberDispBlockingCateg_PrefKey)), guiVisCallDisplayBlocking);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CallBlockingEnable_PrefKey)), guiVisCallDisplayBlocking);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.WifiDataNetworkCateg_PrefKey)), guiVisWifiNetwork);

		}

		// The video category is hidden if the app lacks the video feature or video is switched off
		// globally; either condition alone is enough.
		if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || !mSettingsUiCtrl.getBool(ESetting.VideoEnabled))
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.VideoCallsCateg_PrefKey)), EGuiVisibility.Hidden);
		}
		if (!mSettingsUiCtrl.getBool(ESetting.FeatureShowPassword))
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ShowPassword_PrefKey)), EGuiVisibility.Hidden);
		}
		// The points preferences are forced Enabled only when the points feature is on and the
		// account came from a Provisioned or Branded template; otherwise the source map decides.
		if (mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints) &&
		   (mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned
		   || mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded))
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterSettings_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.PhytterPoints_PrefKey)), EGuiVisibility.Enabled);

			ReadOnlyTextPreference readOnlyTextPreference = (ReadOnlyTextPreference)findPreference(LocalString.getStr(R.string.PhytterPoints_PrefKey));
			if (readOnlyTextPreference != null)
			{
				// This asks the controller to refresh the balance, then shows the value currently
				// stored. An empty value shows the "balance not available" string, and otherwise
				// the value is put into the balance format. A refreshed value arriving later is
				// shown by onAccountsChanged.
				mAccountsUiCtrl.updateAccountPoints(mAccount);
				mAccount.set(EAccSetting.Points, mAccount.getStr(EAccSetting.Points));
				readOnlyTextPreference.setText(mAccount.getStr(EAccSetting.Points).equals("")
						? LocalString.getStr(R.string.tBalanceNotAvailable)
						: LocalString.getStr(R.string.tBalanceFormat, mAccount.getStr(EAccSetting.Points)));
			}
		}
		// Push options appear only for SIP accounts, and only when the push feature is on and a
		// push server URL is configured. In every other case both keys are hidden, overriding the
		// template.
		if (mSettingsUiCtrl.getBool(ESetting.FeaturePush) && !TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl)) && mAccount.getType() == EAccountType.Sip)
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)), EGuiVisibility.Enabled);
		}
		else
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.UsePushNotifications_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.ReachabilityCateg_PrefKey)), EGuiVisibility.Hidden);
		}
		
		if (!(mSettingsUiCtrl.getBool(ESetting.FeatureIMAPSync)))
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
		else 
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.AccountIMAPSyncEnabled_PrefKey)), EGuiVisibility.Enabled);
		
		// Remote sync is hidden only for Xmpp accounts, when either the app feature is off or the
		// account reports no server support. For other account types the source map's entries are
		// left as they are.
		if(mAccount.getType() == EAccountType.Xmpp &&  (!(mSettingsUiCtrl.getBool(ESetting.FeatureRemoteSync)) || !(mAccount.getBool(EAccSetting.RemoteSyncSupported))))
		{
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RemoteSyncCateg_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RemoteSyncEnabled_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RemoteSyncServer_PrefKey)), EGuiVisibility.Hidden);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.RemoteSyncPassword_PrefKey)), EGuiVisibility.Hidden);
		}
		
		// DNS screen
		if (mAccount.getType() == EAccountType.Sip)
		{
			// For SIP accounts the DNS keys are always enabled. The DNS screen itself is editable
			// only when creating or when the account is disabled, and read-only for an enabled
			// account being edited.
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.DnsCategory_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.DnsCategoryDesc_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.Dns1_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.Dns2_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.Dns3_PrefKey)), EGuiVisibility.Enabled);
			visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.Dns4_PrefKey)), EGuiVisibility.Enabled);

			if (!mAccount.isEnabled() || meAccountAction == EAccountAction.eCreateNew)
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.DnsScreen_PrefKey)), EGuiVisibility.Enabled);
			else
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.DnsScreen_PrefKey)), EGuiVisibility.Readonly);
				
		}

		// TSM settings
		if (!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel))
		{
			// Unlike its neighbours, this looks the key up by resource id rather than by resolved
			// preference name; both forms go through the same guiKeyMap.
			visibilities.put(guiKeyMap.getGuiKey(R.string.TsmCategAcc_PrefKey), EGuiVisibility.Hidden);
		}

		// Mobile Dn
		if(mSettingUiCtrl.genbandEnabled())
		{
			// The mobile number field is editable only while the account does not report it as
			// provisioned; once provisioned it is hidden.
			boolean mobileDnProvisioned = mAccount.getBool(EAccSetting.GenbandMobileDnProvisioned);
			if(!mobileDnProvisioned)
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MobileDN_PrefKey)), EGuiVisibility.Enabled);
			else
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MobileDN_PrefKey)), EGuiVisibility.Hidden);
		}
		
		// Hide groups that do not contain any visible prefs
		VisibilitiesHelper.hideEmptyGroups(guiKeyMap, guiKeyMap.getAccountRoots(), visibilities);

		// If the account is enabled (but not in create mode), set the prefs that may not change as readonly
		if (meAccountAction == EAccountAction.eEdit && mAccount.isEnabled())
		{
			// This runs after empty groups are hidden and only turns Enabled or unset entries into
			// Readonly, so it never un-hides anything the earlier rules hid.
			disablePrefsForEnabledAccount(visibilities);
		}	
		// This call has a side effect: each time the visibilities are computed, an Optionally or
		// BestEffort audio encryption value on mAccount is rewritten to Never.
		ResetHiddenAudioEncryptionSetting();
		
		return visibilities;
	}

	/**
	 * Fills the mobile-data calling-mode list. If checkMode3G is set and 3G calling is allowed
	 * globally, the list offers only the modes the account enables and repairs an invalid current
	 * value. Otherwise all six modes are offered and the current value is left untouched.
	 * setDefault makes the repaired or current mode be written into the list.
	 */
	private void setupMobileDataCallingModes(boolean checkMode3G, boolean setDefault)
	{
		List<String> lstEntries = new ArrayList<String>();
		List<String> lstEntrieValues = new ArrayList<String>();
		Integer curMode = mAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);

		boolean checkCallingMode = false;

		if (checkMode3G && mSettingsUiCtrl.getBool(ESetting.Allow3gCall))
		{
			checkCallingMode = true;
		}

		if (checkCallingMode == true)
		{
			int numModes = 0;
			if (mAccount.getBool(EAccSetting.GenbandAccEnableCMNone))
			{
				lstEntries.add(LocalString.getStr(R.string.tNone));
				lstEntrieValues.add(""+CALLING_MODE_NONE);
				numModes++;
			}

			// The VoIP mode needs three flags here: the global AllowVoipCalls setting, the
			// account's allow-VoIP flag and the account's VoIP calling-mode flag. The Wi-Fi list
			// checks only the last of these.
			if (mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls) && mAccount.getAllowVoipCallAcc() && mAccount.getBool(EAccSetting.GenbandAccEnableCMVoIP))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseVoip));
				lstEntrieValues.add(""+CALLING_MODE_VOIP);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableCMCS))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
				lstEntrieValues.add(""+CALLING_MODE_CS);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
				lstEntrieValues.add(""+CALLING_MODE_SSD);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableClickToCall))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseClickToCall));
				lstEntrieValues.add(""+CALLING_MODE_C2C);
				numModes++;
			}
			// Prompt Me is offered only if at least two concrete modes were added. For example,
			// with only circuit switch enabled numModes is 1, so the list holds just that one
			// entry.
			if (numModes > 1 && mAccount.getBool(EAccSetting.GenbandAccEnableCMPromptMe))
			{
				lstEntries.add(LocalString.getStr(R.string.tPromptMe));
				lstEntrieValues.add(""+CALLING_MODE_PROMPT_ME);
		    }

			// Check if current selection is valid - if not, set it to something valid 
			if (!lstEntrieValues.contains(curMode.toString()))
			{
				if (lstEntrieValues.contains(""+CALLING_MODE_PROMPT_ME))
				{
					// reset current selection 
					setDefault = true;
					curMode = CALLING_MODE_PROMPT_ME;
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_VOIP))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_VOIP;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_SSD))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_SSD;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_C2C))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_C2C;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_CS))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_CS;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_NONE))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_NONE;							
				}
				else
				{
					// reset current selection
					setDefault = true;
					curMode = -1;							
				}
			}
		}
		else
		{			
			lstEntries.add(LocalString.getStr(R.string.tNone));
			lstEntrieValues.add(""+CALLING_MODE_NONE);
			lstEntries.add(LocalString.getStr(R.string.tUseVoip));
			lstEntrieValues.add(""+CALLING_MODE_VOIP);
			lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
			lstEntrieValues.add(""+CALLING_MODE_CS);
			lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
			lstEntrieValues.add(""+CALLING_MODE_SSD);
			lstEntries.add(LocalString.getStr(R.string.tUseClickToCall));
			lstEntrieValues.add(""+CALLING_MODE_C2C);
			lstEntries.add(LocalString.getStr(R.string.tPromptMe));
			lstEntrieValues.add(""+CALLING_MODE_PROMPT_ME);
			// In the unrestricted case the caller's setDefault is ignored, so the preference keeps
			// whatever value it already had, even one outside the six codes.
			setDefault = false;
		}

		String[] arrEntries = lstEntries.toArray(new String[0]);
		String[] arrEntrieVals = lstEntrieValues.toArray(new String[0]);
		mMobileDataCallingModeList.setEntries(arrEntries);
		mMobileDataCallingModeList.setEntryValues(arrEntrieVals);  
		// Entries and values are set before the value, so the value being written is already one
		// of the listed choices, or "" when nothing qualified.
		if (setDefault == true)
		{
			if (curMode == -1)
				mMobileDataCallingModeList.setValue( "" );	
			else
				mMobileDataCallingModeList.setValue( curMode.toString());	
		}
	}

	/**
	 * Builds the Wi-Fi calling-mode list the same way as the mobile one, but always from the
	 * account's enabled modes. VoIP needs only the account's own flag, and the fallback order puts
	 * VoIP before Prompt Me. It does nothing when the layout has no Wi-Fi list, and it writes a
	 * value only when the stored one was invalid.
	 */
	private void setupWifiDataCallingModes()
	{
		if (mWifiDataCallingModeList != null)
		{
			Log.d(LOG_TAG, "setupWifiDataCallingModes");

			List<String> lstEntries = new ArrayList<String>();
			List<String> lstEntrieValues = new ArrayList<String>();
			Integer curMode = mAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);

			boolean setDefault = false;
			int numModes = 0;
			if (mAccount.getBool(EAccSetting.GenbandAccEnableCMNone))
			{
				lstEntries.add(LocalString.getStr(R.string.tNone));
				lstEntrieValues.add(""+CALLING_MODE_NONE);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableCMVoIP))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseVoip));
				lstEntrieValues.add(""+CALLING_MODE_VOIP);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableCMCS))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseCircuitSwitch));
				lstEntrieValues.add(""+CALLING_MODE_CS);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseSingleStageDialing));
				lstEntrieValues.add(""+CALLING_MODE_SSD);
				numModes++;
			}
			if (mAccount.getBool(EAccSetting.GenbandAccEnableClickToCall))
			{
				lstEntries.add(LocalString.getStr(R.string.tUseClickToCall));
				lstEntrieValues.add(""+CALLING_MODE_C2C);
				numModes++;
			}                                                               
			// Same rule as the mobile list: Prompt Me is offered only when at least two other
			// modes were added.
			if (numModes >1 && mAccount.getBool(EAccSetting.GenbandAccEnableCMPromptMe))
			{
				lstEntries.add(LocalString.getStr(R.string.tPromptMe));
				lstEntrieValues.add(""+CALLING_MODE_PROMPT_ME);
		    }

			// Check if current selection is valid - if not, set it to something valid 
			if (!lstEntrieValues.contains(curMode.toString()))
			{
				// The fallback order is VoIP, Prompt Me, single-stage dialing, click-to-call,
				// circuit switch, None, and -1 for an empty list. For example, a stored 100 with
				// only None and VoIP enabled becomes 1.
				if (lstEntrieValues.contains(""+CALLING_MODE_VOIP))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_VOIP;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_PROMPT_ME))
				{
					// reset current selection 
					setDefault = true;
					curMode = CALLING_MODE_PROMPT_ME;
				}				
				else if (lstEntrieValues.contains(""+CALLING_MODE_SSD))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_SSD;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_C2C))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_C2C;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_CS))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_CS;							
				}
				else if (lstEntrieValues.contains(""+CALLING_MODE_NONE))
				{
					// reset current selection
					setDefault = true;
					curMode = CALLING_MODE_NONE;							
				}
				else
				{
					// reset current selection
					setDefault = true;
					curMode = -1;							
				}
			}
			String[] arrEntries = lstEntries.toArray(new String[0]);
			String[] arrEntrieVals = lstEntrieValues.toArray(new String[0]);
			mWifiDataCallingModeList.setEntries(arrEntries);
			mWifiDataCallingModeList.setEntryValues(arrEntrieVals);   
			if (setDefault == true)
			{
				if (curMode == -1)
					mWifiDataCallingModeList.setValue( "" );	
				else
					mWifiDataCallingModeList.setValue( curMode.toString());	
			}
		}
	}

	@Override
	protected void updateValues()
	{
		// check is true only when both the account and the global settings allow 3G calls.
		// setDefault is set when the mobile-data checkbox disagrees with check. For example, the
		// box is checked but 3G calling is globally off, so the list is rebuilt unrestricted and
		// the caller's default request is dropped there anyway.
		super.updateValues();
		boolean check  = false;

		if (mAccount.getAllow3gCallAcc() && mSettingsUiCtrl.getBool(ESetting.Allow3gCall))
			check = true;

		boolean setDefault = false;
		if ((mUseWhenAvailableButton.isChecked() && !check) || (!mUseWhenAvailableButton.isChecked() && check))
			setDefault = true;		

		// This runs before the lists are rebuilt so the checkbox enable states, and the forced
		// VoIP check, reflect the values just loaded by super.updateValues().
		updateMobileDataNetworkSettings();
		setupMobileDataCallingModes(check, setDefault);
		setupWifiDataCallingModes();

		Log.d(LOG_TAG, "Setting UseWhenAvailable " + (mSettingsUiCtrl.getBool(ESetting.Allow3gCall) ? "Checked" : "Unchecked"));
	}

	private void updateMobileDataNetworkSettings()
	{
		// accEnabled is true only when editing an account that is currently enabled. That is the
		// "locked" state used throughout this class.
		boolean accEnabled = (meAccountAction == EAccountAction.eEdit && mAccount.isEnabled())
				? true
  				: false;
  		// The mobile-data checkbox can be changed only if 3G calling is globally allowed and the
  		// account is not locked.
  		mUseWhenAvailableButton.setEnabled(mSettingsUiCtrl.getBool(ESetting.Allow3gCall) && !accEnabled);
		// The VoIP checkbox is editable only while the mobile-data checkbox is editable and
		// unchecked. Checking the mobile-data box forces VoIP on, and unchecking it does not
		// uncheck VoIP again.
		mAllowVoipCallsButton.setEnabled(mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls)
				&& mUseWhenAvailableButton.isEnabled() && !mUseWhenAvailableButton.isChecked() && !accEnabled);
		if (mUseWhenAvailableButton.isChecked())
			mAllowVoipCallsButton.setChecked(true);
	}

	@Override
	protected String getStringValue(Object setting, String prefKey)
	{
		// Keys starting with "DialPlanResult" return "" because their text is computed. Settings
		// whose enum name starts with "DialPlan" are read from the per-element map. Everything
		// else comes from mAccount.getStr, and "" is returned with an error log when no account is
		// set.
		String s = "";
		
		if (TextUtils.isEmpty(prefKey) || !prefKey.startsWith("DialPlanResult"))
		{
			EAccSetting esetting = (EAccSetting)setting;
			// A null setting means the preference has no account-setting mapping; this is treated
			// as a programming error and thrown instead of returning a default.
			if (esetting == null)
				throw new RuntimeException("Invalid acc setting object: " + prefKey);
							
			if (esetting.name().startsWith("DialPlan"))
			{
				s = getDialPlanElemValue(esetting, prefKey);
			}
			else
			{
				if (mAccount == null) 
				{
					if (meAccountAction != null) 
						Log.e(LOG_TAG, "getStringValue account is null. Action: " + meAccountAction.name() + ". Account form action: " + meAccountAction.getAccount()); 
					else 
						Log.e(LOG_TAG, "getStringValue account is null. Action is null."); 				
				}
				else
					s = mAccount.getStr(esetting);
			}
		}

		return s;
	}

	@Override
	protected boolean getBoolValue(Object setting, String prefKey)
	{
		// Unlike the string getter there is no dial plan routing: every boolean preference maps
		// straight to an EAccSetting. It returns false when the account is missing.
		EAccSetting esetting = (EAccSetting)setting;
		if (esetting == null)
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
			
		boolean b;
		if (mAccount == null) 
		{
			if (meAccountAction != null) 
				Log.e(LOG_TAG, "getBoolValue account is null. Action: " + meAccountAction.name() + ". Account form action: " + meAccountAction.getAccount()); 
			else 
				Log.e(LOG_TAG, "getBoolValue account is null. Action is null."); 				
			b = false;
		}
		else
			b = mAccount.getBool(esetting);

		return b;
	}

	@Override
	protected void setStringValue(Object setting, String prefKey, String value)
	{
		// Writes to result keys are dropped, so test results never reach the account. Unlike the
		// getters, this method and setBoolValue assume mAccount is already set.
		if (TextUtils.isEmpty(prefKey) || !prefKey.startsWith("DialPlanResult"))
		{
			EAccSetting esetting = (EAccSetting)setting;
			if (esetting == null)
				throw new RuntimeException("Invalid acc setting object: " + prefKey);

			if (esetting.name().startsWith("DialPlan"))
			{
				// A DialPlan setting updates only one element of its map, chosen from the
				// preference key, and then writes the whole map back.
				setDialPlanElemValue(esetting, prefKey, value);
			}
			else
			{
				mAccount.set(esetting, value);
			}
		}
	}

	@Override
	protected void setBoolValue(Object setting, String prefKey, boolean value)
	{
		EAccSetting esetting = (EAccSetting)setting;
		if (esetting == null)
			throw new RuntimeException("Invalid acc setting object: " + prefKey);
		
		mAccount.set(esetting, value);
	}

	// ********************************
	//     Preferences initialization
	// ********************************
	
	@Override
	protected void init()
	{	
		// Clears any re-init request left from an earlier screen instance before the preferences
		// are wired up again.
		shouldReinit = false;

		// The key-to-validation table is static, so it is built once by the first instance and
		// shared by every later one.
		if (msCustomEditPrefKey_ValidationMethod_pairs == null)
		{
			_initializePreferValidPairs();
		}
		
		// Set the validation method of each edit preference
		for(Pair<Integer, EPreferenceValidationMethod> pairI : msCustomEditPrefKey_ValidationMethod_pairs)
		{						
			// Each listed key must resolve to a CustomEditTextPreference in the loaded XML. A
			// missing key makes findPreference return null and the next call throws.
			CustomEditTextPreference customEditTextPreference = (CustomEditTextPreference)findPreference(LocalString.getStr(pairI.first));
			customEditTextPreference.setPreferenceValidationMethod(pairI.second);
		}

		/*
		 * Creating all check box clickable preferences
		 */
		// #1 Video enabling preferences		
		// #2 IM Supported preferences		
		// #3 On/off of 3g calling
		int[] checkBoxPreferences = { 
										R.string.AccVideoEnabled_PrefKey, 
										R.string.AccountIMPres_PrefKey,
										R.string.Disable3gCallsAcc_PrefKey,
										R.string.AccountSMS_PrefKey,
										R.string.SplitSMS_PrefKey,
										R.string.ShowPassword_PrefKey,
										R.string.RemoteSyncEnabled_PrefKey
									  };

		/*
		 * Creating all Traversal preferences
		 */
		int[] traversalPreferences = { 
										R.string.RPortWifi_PrefKey, 
										R.string.RPortMobile_PrefKey, 
										R.string.ConnReuseWifi_PrefKey,
										R.string.ConnReuseMobile_PrefKey, 
										R.string.UseStunSipWifi_PrefKey, 
										R.string.UseStunSipMobile_PrefKey, 
										R.string.UseDns_PrefKey,
										R.string.UseStunWifi_PrefKey,
										R.string.UseStunMobile_PrefKey, 
										R.string.UseIceWifi_PrefKey,
										R.string.UseIceMobile_PrefKey, 
										R.string.UseTurnWifi_PrefKey, 
										R.string.UseTurnMobile_PrefKey
									  };

		/*
		 *  Merging all clickable preferences together
		 */		
		int[] clickablePreferences = new int[checkBoxPreferences.length + traversalPreferences.length];
		// The two arrays are concatenated: the 7 checkbox keys go to indexes 0 to 6, and the 13
		// traversal keys go to 7 to 19, offset by checkBoxPreferences.length.
		int i = 0;
		for (i=0; i < checkBoxPreferences.length; ++i)
		{
			clickablePreferences[i] = checkBoxPreferences[i];
		}		
		for (i=0; i < traversalPreferences.length; ++i)
		{
			clickablePreferences[i+checkBoxPreferences.length] = traversalPreferences[i];
		}

		// onPreferenceClick below branches on the same keys: the checkbox keys by explicit
		// comparison and the traversal keys through mTravCheckPrefs.
		setClickablePreferences(clickablePreferences);
		
		// Traversal
		for (int travPrefKeyId : traversalPreferences)
		{
			// All 13 traversal keys must be CheckBoxPreferences in the layout.
			// applyTraversalGuiLogic calls isChecked and setChecked on these entries without null
			// checks.
			mTravCheckPrefs.put(LocalString.getStr(travPrefKeyId), (CheckBoxPreference) findPreference(LocalString.getStr(travPrefKeyId)));
		}

		mTravEditPrefs.put(LocalString.getStr(R.string.StunTurnServ_PrefKey), (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunTurnServ_PrefKey)));
		mTravEditPrefs.put(LocalString.getStr(R.string.StunTurnUsername_PrefKey), (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunTurnUsername_PrefKey)));
		mTravEditPrefs.put(LocalString.getStr(R.string.StunTurnPassword_PrefKey), (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunTurnPassword_PrefKey)));
		
		// mEnableVideoChk settings and visibility
		mEnableVideoChk = (CheckBoxPreference) findPreference(
										   LocalString.getStr(R.string.AccVideoEnabled_PrefKey));	
		// mAlwaysOfferVideoChk settings and visibility
		mAlwaysOfferVideoChk = (CheckBoxPreference) findPreference(
			LocalString.getStr(R.string.AlwaysOfferVideo_PrefKey));	
		// mAutoSendVideoChk settings and visibility
		mAutoSendVideoChk = (CheckBoxPreference) findPreference(
			LocalString.getStr(R.string.AutoSendVideo_PrefKey));
		// mAutoSpeakerOnChk settings and visibility	
		mAutoSpeakerOnChk = (CheckBoxPreference) findPreference(
			LocalString.getStr(R.string.AutoSpeakerOn_PrefKey));
		
		// mImAndPresChk settings and visibility
		mImAndPresChk = (CheckBoxPreference) findPreference(
										  LocalString.getStr(R.string.AccountIMPres_PrefKey));

		// mSMSPresChk settings and visibility
		mSMSPresChk = (CheckBoxPreference) findPreference(
										  LocalString.getStr(R.string.AccountSMS_PrefKey));
		
		// mSplitSMSPresChk settings and visibility
		mSplitSMSPresChk = (CheckBoxPreference) findPreference(
										  LocalString.getStr(R.string.SplitSMS_PrefKey));
		
		// mPresAgentChk settings and visibility
		mPresAgentChk = (CheckBoxPreference) findPreference(
			LocalString.getStr(R.string.PresAgent_PrefKey));
		
		// mRemoteSyncChk settings and visibility
		mRemoteSyncChk = (CheckBoxPreference) findPreference(
			LocalString.getStr(R.string.RemoteSyncEnabled_PrefKey));

		// mPublishRefreshEdit settings and visibility
		mPublishRefreshEdit = (CustomEditTextPreference) findPreference(
			LocalString.getStr(R.string.PublishRefresh_PrefKey));

		// mSubscribeRefreshEdit settings and visibility
		mSubscribeRefreshEdit = (CustomEditTextPreference) findPreference(
			LocalString.getStr(R.string.SubscribeRefresh_PrefKey));
	
		// These lookups pass the resource text from getText instead of LocalString.getStr. The two
		// must produce the same key text for the preferences to be found.
		mUseWhenAvailableButton = (CheckBoxPreference) findPreference( getText(R.string.Disable3gCallsAcc_PrefKey) );
		mAllowVoipCallsButton = (CheckBoxPreference) findPreference( getText(R.string.DisableVoipCallsAcc_PrefKey) );
		mMobileDataCallingModeList = (CustomListPreference) findPreference( getText(R.string.MobileDataCallingMode_PrefKey) );
		mWifiDataCallingModeList = (CustomListPreference) findPreference( getText(R.string.WifiCallingMode_PrefKey) );
		mPreferredNetworkInterfaceList = (CustomListPreference) findPreference( getText(R.string.PreferredNetworkInterface_PrefKey) );
		mSipTransportList = (CustomListPreference) findPreference( getText(R.string.SipTransport_PrefKey) );
		mShowPassword = (CustomCheckBoxPreference) findPreference( getText(R.string.ShowPassword_PrefKey) );
		mPassword = (CustomEditTextPreference) findPreference( getText(R.string.Password_PrefKey) );

        //Dial Plan custom preferences
		mDialPlanResult1 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult1_PrefKey));
	    // The five preferences of each dial plan slot are cached here so that onPreferenceChange
	    // can read a slot's other three inputs and write its result without further lookups.
	    mMatchNum1 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum1_PrefKey));	    
	    mRemovePrefix1 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix1_PrefKey));
	    mAddPrefix1 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix1_PrefKey));
	    mDialPlanNumberToTest1 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey));

	    mDialPlanResult2 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult2_PrefKey));
	    mMatchNum2 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum2_PrefKey));	    
	    mRemovePrefix2 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix2_PrefKey));
	    mAddPrefix2 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix2_PrefKey));
	    mDialPlanNumberToTest2 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey));
	    
	    mDialPlanResult3 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult3_PrefKey));
	    mMatchNum3 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum3_PrefKey));	    
	    mRemovePrefix3 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix3_PrefKey));
	    mAddPrefix3 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix3_PrefKey));
	    mDialPlanNumberToTest3 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey));
	    
	    mDialPlanResult4 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult4_PrefKey));
	    mMatchNum4 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum4_PrefKey));	    
	    mRemovePrefix4 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix4_PrefKey));
	    mAddPrefix4 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix4_PrefKey));
	    mDialPlanNumberToTest4 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey));
	    
	    mDialPlanResult5 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult5_PrefKey));
	    mMatchNum5 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum5_PrefKey));	    
	    mRemovePrefix5 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix5_PrefKey));
	    mAddPrefix5 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix5_PrefKey));
	    mDialPlanNumberToTest5 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey));
	    
	    mDialPlanResult6 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult6_PrefKey));
	    mMatchNum6 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum6_PrefKey));	    
	    mRemovePrefix6 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix6_PrefKey));
	    mAddPrefix6 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix6_PrefKey));
	    mDialPlanNumberToTest6 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey));
	    
	    mDialPlanResult7 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult7_PrefKey));
	    mMatchNum7 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum7_PrefKey));	    
	    mRemovePrefix7 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix7_PrefKey));
	    mAddPrefix7 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix7_PrefKey));
	    mDialPlanNumberToTest7 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey));
	    
	    mDialPlanResult8 =  (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanResult8_PrefKey));
	    mMatchNum8 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.MatchNum8_PrefKey));	    
	    mRemovePrefix8 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.RemovePrefix8_PrefKey));
	    mAddPrefix8 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.AddPrefix8_PrefKey));
	    mDialPlanNumberToTest8 = (CustomEditTextPreference)findPreference(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey));
	    
	    // Add listener for each prefernce key that test the Dial Plan cases
	    int[] preferencesChange = { 
	    						   R.string.DialPlanNumberToTest1_PrefKey,
	    						   R.string.DialPlanNumberToTest2_PrefKey,
	    						   R.string.DialPlanNumberToTest3_PrefKey,
	    						   R.string.DialPlanNumberToTest4_PrefKey,
	    						   R.string.DialPlanNumberToTest5_PrefKey,
	    						   R.string.DialPlanNumberToTest6_PrefKey,
	    						   R.string.DialPlanNumberToTest7_PrefKey,
	    						   R.string.DialPlanNumberToTest8_PrefKey,
	    						   R.string.MatchNum1_PrefKey,
	    						   R.string.MatchNum2_PrefKey,
	    						   R.string.MatchNum3_PrefKey,
	    						   R.string.MatchNum4_PrefKey,
	    						   R.string.MatchNum5_PrefKey,
	    						   R.string.MatchNum6_PrefKey,
	    						   R.string.MatchNum7_PrefKey,
	    						   R.string.MatchNum8_PrefKey,
	    						   R.string.RemovePrefix1_PrefKey,
	    						   R.string.RemovePrefix2_PrefKey,
	    						   R.string.RemovePrefix3_PrefKey,
	    						   R.string.RemovePrefix4_PrefKey,
	    						   R.string.RemovePrefix5_PrefKey,
	    						   R.string.RemovePrefix6_PrefKey,
	    						   R.string.RemovePrefix7_PrefKey,
	    						   R.string.RemovePrefix8_PrefKey,
	    						   R.string.AddPrefix1_PrefKey,
	    						   R.string.AddPrefix2_PrefKey,
	    						   R.string.AddPrefix3_PrefKey,
	    						   R.string.AddPrefix4_PrefKey,
	    						   R.string.AddPrefix5_PrefKey,
	    						   R.string.AddPrefix6_PrefKey,
	    						   R.string.AddPrefix7_PrefKey,
	    						   R.string.AddPrefix8_PrefKey
	    						  };
	    
	    // This covers 32 keys, four inputs for each of the eight slots. The result preferences get
	    // no listener, and onPreferenceChange treats any other key as not handled.
	    for (int prefKeyId : preferencesChange)
	    {
			findPreference(LocalString.getStr(prefKeyId)).setOnPreferenceChangeListener(this);
		}	

	}

	// ********************************
	//    Lifecycle methods 	
	// ********************************
	@Override
	protected void onConnected(IUIController uiCtrl)
	{
		// The order matters: controllers and the action are fetched first, then mAccount is
		// chosen, and only after that is super.onConnected called. Every value getter, setter and
		// visibility rule in this class reads mAccount.
		Log.d(LOG_TAG, "-> AccountDetailsFragment::onConnected()");
		// #1 Store  UI Controller
		mAccountsUiCtrl = uiCtrl.getAccountsUICBase().getUICtrlEvents(); 
		// #2 Get the account action (create new account/edit account)		
		meAccountAction = mAccountsUiCtrl.getAccountAction();
		// #3
		mSettingUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
		
		// Observation starts before the account is picked. onAccountsChanged dereferences
		// mAccount, so a notification arriving before assignment would find it null.
		uiCtrl.getAccountsUICBase().getObservable().attachObserver(this);

		if (meAccountAction == EAccountAction.eCreateNew)
		{
			// If account creation mode, create dummy account object
			AccTemplate  accTemplate = EAccountAction.eCreateNew.getAccountTemplate();
			// When creating, a new Account built from the template stands in until saveChanges
			// creates the real account in onStop.
			mAccount = new Account(accTemplate);
		}
		else if (meAccountAction == EAccountAction.eEdit)
		{
			// Else get the account from UI action
			mAccount = meAccountAction.getAccount();
		}

		super.onConnected(uiCtrl);

		updateBrandedPreferenceTitles(mAccount);

		if (meAccountAction == EAccountAction.eCreateNew)
		{
		}
		
		// The balance refresh here is requested only for an enabled, edited account from a Branded
		// or Provisioned template. getPreferenceVisibilities requests it without the enabled and
		// edit conditions.
		if (meAccountAction == EAccountAction.eEdit && mSettingsUiCtrl.getBool(ESetting.FeatureAccountPoints) 
			&& mAccount.isEnabled() 
			&& (mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded
			 || mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned))
		{
			mAccountsUiCtrl.updateAccountPoints(mAccount);
		}
		
		// #4 Update preferences Enable/Disable logic
		updatePasswordPrefs();
		// These calls run after super.onConnected so the checkboxes they read already hold the
		// account's values. They derive enable states, the VPN label and the traversal exclusivity
		// from those values.
		updateVideoPrefs();
		updateImPresPrefs();
		updateSMSPresPrefs();

		updatePreferredNetworkInterface();
		
		// Enable/disable traversal preferences according to others selection
		applyTraversalGuiLogic("");
		
		// When the TLS-hiding feature is on, the SIP transport list is given alternate entry
		// arrays. A stored transport value missing from those arrays will not match any entry.
		if(mSettingsUiCtrl.getBool(ESetting.FeatureHideSipTransportTLS))
		{
			mSipTransportList.setEntries(R.array.sipTransportEntriesWithoutTLS);
			mSipTransportList.setEntryValues(R.array.sipTransportEntrieValuesWithoutTLS);
		}

		//update DialPlan Results
		applyTestDialPlan();
	}		

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Rewrites the titles of up to three web-button preferences through the branding lookup and
	 * gives each its configured URL. The settings button also gets the account's username and
	 * password. Each button is optional in the layout, so missing ones are skipped.
	 */
	private void updateBrandedPreferenceTitles(Account account)
	{
		// Set the branded titles and URLs of the web button preferences
		WebButtonPreference webButtonPreference = (WebButtonPreference)findPreference(LocalString.getStr(R.string.SignUpForNewAccount_PrefKey));
		if (webButtonPreference != null)
		{
			webButtonPreference.setTitle(LocalString.getBrandedString(webButtonPreference.getTitle().toString()));
			webButtonPreference.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterRegisterUrl));
		}

		//Phytter settings buttons
		WebButtonPreference preferPhytterPoints = (WebButtonPreference)findPreference(LocalString.getStr(R.string.PhytterSettings_PrefKey));
		if (preferPhytterPoints != null)
		{
			preferPhytterPoints.setTitle(LocalString.getBrandedString(preferPhytterPoints.getTitle().toString()));
			preferPhytterPoints.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterSettingsUrl));
			preferPhytterPoints.setUsername(account.getStr(EAccSetting.UserName));
			preferPhytterPoints.setPassword(account.getStr(EAccSetting.Password));
		}

		WebButtonPreference purchasePhytterPoints = (WebButtonPreference)findPreference(LocalString.getStr(R.string.PurchasePhytterPoints_PrefKey));
		if (purchasePhytterPoints != null)
		{
			purchasePhytterPoints.setTitle(LocalString.getBrandedString(purchasePhytterPoints.getTitle().toString()));
			purchasePhytterPoints.setUrl(mSettingsUiCtrl.getStr(ESetting.PhytterPurchasePointsUrl));
		}

	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Saving happens in onStop, every time the screen stops. A create becomes an edit inside
		// saveChanges, so later stops update that account instead of creating a second one.
		saveChanges();
		// Reinit the accounts if a mobile data change requested it
		if (shouldReinit)
			mAccountsUiCtrl.reInit();
		shouldReinit = false;
	}
	

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Looks up the fragment hosted under accountDetailsFragment, which may be this instance,
		// and removes it only while the activity is alive. isDestroyed is guarded by the API level
		// check because it exists only from JELLY_BEAN_MR1. commitAllowingStateLoss avoids the
		// exception a normal commit throws after the state has been saved.
		AccountDetailsPrefFragment f = (AccountDetailsPrefFragment) getFragmentManager().findFragmentById(R.id.accountDetailsFragment);		

		if (f != null 
			&& getActivity() != null
			&& !getActivity().isFinishing()
			&& !(Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()))
		{
			getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Detaches before super.onDestroy so no accounts notification reaches a fragment that is
		// being torn down.
		mUiController.getAccountsUICBase().getObservable().detachObserver(this);
		super.onDestroy();
		
		shouldReinit = false;
	}
	
	/**
	 * Applied only when editing an enabled account. Every account-related key that is Enabled or
	 * has no entry becomes Readonly, unless it is in the allow-list built below. For example, an
	 * Enabled domain key becomes Readonly, while an Enabled dial plan match field stays Enabled.
	 * Hidden and Readonly entries are never changed.
	 */
	private void disablePrefsForEnabledAccount(Map<IGuiKey, EGuiVisibility> visibilities)
	{
		IGuiKeyMap guiKeyMap = mSettingsUiCtrl.getGuiKeyMap();
		HashSet<IGuiKey> editableEvenIfAccIsEnabled = new HashSet<>();
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDN_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MobileDataCallingMode_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.WifiCallingMode_PrefKey));
		
		// Video options and call blocking stay editable on an enabled account only in this mode;
		// otherwise they are locked like other settings.
		if(mSettingUiCtrl.genbandEnabled())
		{
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.VideoCallsCateg_PrefKey));
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccVideoEnabled_PrefKey));
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AlwaysOfferVideo_PrefKey));
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AutoSendVideo_PrefKey));
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AutoSpeakerOn_PrefKey));
			editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallBlockingEnable_PrefKey));
		}

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.ChairmanPin_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountSpecificFeaturesScreen_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountAdvanced_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PstNumberScreen_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.Rule8_PrefKey));
		
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.MatchNum8_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.RemovePrefix8_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix4_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AddPrefix8_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest1_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest2_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest3_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest4_PrefKey));		
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest5_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest6_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest7_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.DialPlanNumberToTest8_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PhytterSettings_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.PurchasePhytterPoints_PrefKey));
		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.CallDisposition_PrefKey));

		editableEvenIfAccIsEnabled.add(guiKeyMap.getGuiKey(R.string.AccountIMAPSyncEnabled_PrefKey));
		
		IGuiKey[] guiKeys = guiKeyMap.getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey);
		for (IGuiKey guiKey : guiKeys)
		{
			// If the key is enabled or has no visibility set,
			// make it readonly unless it's always editable
			EGuiVisibility oldVis = visibilities.get(guiKey);
			 
			// A missing entry counts as Enabled, so keys the source map never mentioned are also
			// locked.
			if (oldVis == null || oldVis == EGuiVisibility.Enabled)
			{
				if (!editableEvenIfAccIsEnabled.contains(guiKey))
					visibilities.put(guiKey, EGuiVisibility.Readonly);
			}
		}	
	}	
	
	// ********************************
	//         Internal methods	
	// ********************************
	
	private void saveChanges()
	{
		// eEdit pushes the edited Account to the controller. eCreateNew copies the template,
		// applies the pending preference changes to the temporary Account, copies them into the
		// template copy and creates the account. Any other action saves nothing.
		switch (meAccountAction)
		{
			case eEdit:
				mAccountsUiCtrl.changeAccount(mAccount, false);
				break;
			case eCreateNew:
				AccTemplate template = meAccountAction.getAccountTemplate();
				AccTemplate newAccTemplate = new AccTemplate(template);
				
				// Populate this template with pref changes
				mAccount.applyChanges();
				mAccount.copyValuesToTemplate(newAccTemplate);
				EAccountResult result = mAccountsUiCtrl.createAccount(newAccTemplate);
				// Change action to edit (in case we are reloading)
				meAccountAction = EAccountAction.eEdit;
				// This relies on createAccount putting the new account's lookup key, a String, in
				// the result details; a different type fails this cast.
				mAccount = mAccountsUiCtrl.getAccount((String)result.getResultDetails());
				EAccountAction.eEdit.setAccount(mAccount);
				mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
				break;
			default:
				// No save for other actions
				break;
		}
	}
	
	private void showAlertDialog(String title, String message)
	{
	    // The dialog cannot be cancelled by back or an outside tap; only OK closes it, and OK also
	    // clears mAlertDialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(
				LocalString.getStr(R.string.tOk), 
				new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				mAlertDialog = null;
			}
				}		
			);
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * The remote sync box is already checked when this is shown. Yes keeps it checked and No
	 * unchecks it, so the choice is recorded only through these buttons.
	 */
	private void showRemoteSyncConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
	    builder = builder.setTitle(R.string.tEnablingImRemoteSyncTitle).setMessage(R.string.tEnablingImRemoteSyncMessage).setCancelable(false);
		builder = builder.setPositiveButton( LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						mConfirmationDialog  = null;						
						mRemoteSyncChk.setChecked(true);
					}
		    	}		
		);
		
	    builder = builder.setNegativeButton( LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() 
	    		{
	    				@Override
	    				public void onClick(DialogInterface dialog, int id)
	    				{
	    					dialog.dismiss();
	    					mConfirmationDialog = null;
	    					mRemoteSyncChk.setChecked(false);
	    				}
	    		}		
	    );
		
		mConfirmationDialog = builder.create();
		mConfirmationDialog.show();		
	}
	
	private void _initializePreferValidPairs()
	{
		// Maps each edit-preference resource id to a validation method; several keys share one
		// method, such as both registration intervals and the four DNS servers. init() applies
		// each pair by key.
		msCustomEditPrefKey_ValidationMethod_pairs = new ArrayList<Pair<Integer, EPreferenceValidationMethod>>();
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Nickname_PrefKey), 			    EPreferenceValidationMethod.eNickname));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.DisplayName_PrefKey), 		    EPreferenceValidationMethod.eDisplayName));		
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.UserName_PrefKey), 			    EPreferenceValidationMethod.eUserName));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Domain_PrefKey), 			    EPreferenceValidationMethod.eDomain));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.OutProxy_PrefKey), 			EPreferenceValidationMethod.eOutboundProxy));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.AuthName_PrefKey), 			EPreferenceValidationMethod.eAuthName));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.VMNumber_PrefKey), 			EPreferenceValidationMethod.eVoiceMail));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.RegInterval_PrefKey),			EPreferenceValidationMethod.eStrRegInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.RegIntervalMobile_PrefKey),	EPreferenceValidationMethod.eStrRegInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.UdpKeepalive3G_PrefKey),	    EPreferenceValidationMethod.eKeepAliveInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.UdpKeepaliveWifi_PrefKey),	    EPreferenceValidationMethod.eKeepAliveInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.XmppPriority_PrefKey),		    EPreferenceValidationMethod.eXmppPriority));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.XmppKeepalive_PrefKey),		    EPreferenceValidationMethod.eKeepAliveInterval));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.PublishRefresh_PrefKey),	    EPreferenceValidationMethod.ePublishSubscribeRefresh));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.SubscribeRefresh_PrefKey),	    EPreferenceValidationMethod.ePublishSubscribeRefresh));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.ChairmanPin_PrefKey),			EPreferenceValidationMethod.eChairPIN));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Dns1_PrefKey),					EPreferenceValidationMethod.eDnsServer));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Dns2_PrefKey),					EPreferenceValidationMethod.eDnsServer));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Dns3_PrefKey),					EPreferenceValidationMethod.eDnsServer));
		msCustomEditPrefKey_ValidationMethod_pairs.add(Pair.create(Integer.valueOf(R.string.Dns4_PrefKey),				EPreferenceValidationMethod.eDnsServer));
	}
	
	/**
	 * Chooses the element by substring of the preference key: "Remove" first, then "Add", then
	 * "DialPlanNumberToTest", and Match when none appears. A key containing both "Remove" and
	 * "Add" counts as Remove. It returns null when the map has no value for that element.
	 */
	private String getDialPlanElemValue(EAccSetting setting, String prefKey)
	{
		Map<EDialPlanElem, String> dialPlan = mAccount.getMapEmptyIfNull(setting, EDialPlanElem.class, String.class);
		EDialPlanElem elem = EDialPlanElem.Match;
		if (prefKey.contains("Remove"))
			elem = EDialPlanElem.Remove;
		else if (prefKey.contains("Add"))
			elem = EDialPlanElem.Add;
		else if (prefKey.contains("DialPlanNumberToTest"))
			elem = EDialPlanElem.NumberToTest;
		
		return dialPlan.get(elem);
	}

	private void setDialPlanElemValue(EAccSetting setting, String prefKey, String value)
	{
		// The map comes from mAccount; after one element is replaced, the whole map is written
		// back with set so the account records the change.
		Map<EDialPlanElem, String> dialPlan = mAccount.getMapEmptyIfNull(setting, EDialPlanElem.class, String.class);
		EDialPlanElem elem = EDialPlanElem.Match;
		if (prefKey.contains("Remove"))
			elem = EDialPlanElem.Remove;
		else if (prefKey.contains("Add"))
			elem = EDialPlanElem.Add;
		else if (prefKey.contains("DialPlanNumberToTest"))
			elem = EDialPlanElem.NumberToTest;
		
		dialPlan.put(elem, value);		
		mAccount.set(setting, dialPlan);
	}
	
	private void updatePasswordPrefs()
	{
		// A null transformation shows the text plainly, and a PasswordTransformationMethod masks
		// it. The summary text is then updated with the same show flag.
		boolean showPasswordChecked = mShowPassword.isChecked();
		if (showPasswordChecked)
			mPassword.getEditText().setTransformationMethod(null);
		else
			mPassword.getEditText().setTransformationMethod(new PasswordTransformationMethod());

		mPassword.setPasswordText(mPassword.getText(), showPasswordChecked);
	}
	
	/**
	 * In this mode the three video sub-options follow the main video checkbox alone. Otherwise
	 * they are also disabled for an enabled account being edited. The auto-speaker line is the
	 * same condition as the two before it, written another way.
	 */
	private void updateVideoPrefs()
	{
		if(mSettingsUiCtrl.genbandEnabled())
		{
			mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked());
			mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked());
			mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked());
		}
		else
		{
			mAlwaysOfferVideoChk.setEnabled(mEnableVideoChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
			mAutoSendVideoChk.setEnabled(mEnableVideoChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()));
			mAutoSpeakerOnChk.setEnabled(mEnableVideoChk.isChecked() && !(meAccountAction == EAccountAction.eEdit && mAccount.isEnabled()) ? true : false);
		}
	}
	
	private void updateImPresPrefs()
	{
		boolean imEnabled = false;
		// Presence agent and the publish and subscribe refresh fields are usable only while
		// IM/presence is checked and the account is not locked.
		if (mImAndPresChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()))
			imEnabled = true;

		mPresAgentChk.setEnabled(imEnabled);
		mPublishRefreshEdit.setEnabled(imEnabled);
		mSubscribeRefreshEdit.setEnabled(imEnabled);
	}
	
	private void updateSMSPresPrefs()
	{
		boolean SMSenabled = false;
		// Split SMS is usable only while SMS is checked and the account is not locked.
		if (mSMSPresChk.isChecked() && (meAccountAction != EAccountAction.eEdit || !mAccount.isEnabled()))
			SMSenabled = true;

		mSplitSMSPresChk.setEnabled(SMSenabled);
	}
		
	private void updatePreferredNetworkInterface()
	{
		// Initialize NetworkInterfaces entries
		String [] entries    = { LocalString.getStr(R.string.tDefaultNetworkInterface), LocalString.getStr(R.string.tVpnNetworkInterface) };
		// Entry values are enum names, so the stored interface setting must equal "Default" or
		// "Vpn" to match. The display entries can change while these values stay fixed.
		String [] entryVals = { ENetworkInterfaceType.Default.name(), ENetworkInterfaceType.Vpn.name() };

		NetworkController.NetworkInterfaceInfo niinfo =  mAccountsUiCtrl.getVpnNetworkInterface(false);
		if (niinfo != null)
		{
			entries[1] = LocalString.getStr(R.string.tVpnNetworkInterface) + " (" + niinfo.getName() + ":" + niinfo.getIp() + ")";
		}

		if (mPreferredNetworkInterfaceList != null)
		{
			mPreferredNetworkInterfaceList.setEntries(entries);
			mPreferredNetworkInterfaceList.setEntryValues(entryVals);
		}
	}
	
	/**
	 * lastClickedPrefKey tells which box the user just changed so that box wins its conflict. The
	 * SIP-level STUN box excludes rport and connection reuse on the same network. UseDns disables
	 * the server, username and password fields. The media STUN, ICE and TURN boxes exclude each
	 * other per network. onConnected passes "", which matches no key, so the fallback branches
	 * reconcile the saved states.
	 */
	private void applyTraversalGuiLogic(String lastClickedPrefKey)
	{
		// Traversing mechanisms are mutually exclusive
		if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseStunSipWifi_PrefKey)))
		{
			if(mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunSipWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.RPortWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.ConnReuseWifi_PrefKey)).setChecked(false);
			}
		}
		else
		{
			// When something other than the SIP STUN box was clicked, an active rport or
			// connection-reuse box wins. For example, loading with all three Wi-Fi boxes checked
			// clears only SIP STUN.
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.RPortWifi_PrefKey)).isChecked() 
				|| mTravCheckPrefs.get(LocalString.getStr(R.string.ConnReuseWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunSipWifi_PrefKey)).setChecked(false);
			}
		}
				
		if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseStunSipMobile_PrefKey)))
		{
			if(mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunSipMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.RPortMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.ConnReuseMobile_PrefKey)).setChecked(false);
			}
		}
		else
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.RPortMobile_PrefKey)).isChecked() 
				|| mTravCheckPrefs.get(LocalString.getStr(R.string.ConnReuseMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunSipMobile_PrefKey)).setChecked(false);
			}
		}
				
		// The server, username and password fields are disabled while UseDns is checked and
		// re-enabled as soon as it is not.
		if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseDns_PrefKey)).isChecked())
		{
			for ( CustomEditTextPreference pref : mTravEditPrefs.values())
			{
				pref.setEnabled(false);
			}
		}
		else
		{
			for ( CustomEditTextPreference pref : mTravEditPrefs.values())
			{
				pref.setEnabled(true);
			}
		}
						
		// A media box that was just checked clears the other two media boxes for the same network
		// only; unchecking it changes nothing.
		if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseTurnWifi_PrefKey)))
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).isChecked() )
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).setChecked(false);
			}
		}
		else if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseTurnMobile_PrefKey)))
		{			
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).setChecked(false);
			}
		}
		else if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseIceWifi_PrefKey)))
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).setChecked(false);
			}
		}
		else if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseIceMobile_PrefKey)))
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).setChecked(false);
			}
		}
		else if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseStunMobile_PrefKey)))
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).setChecked(false);
			}
		}
		else if (TextUtils.equals(lastClickedPrefKey, LocalString.getStr(R.string.UseStunWifi_PrefKey)))
		{
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).setChecked(false);
			}
		}
		else 
		{
			// This fallback runs for "" and for non-media clicks. The first checked box in the
			// order STUN Wi-Fi, STUN mobile, TURN Wi-Fi, TURN mobile, ICE Wi-Fi, ICE mobile clears
			// its two siblings. Only one branch runs per call: with STUN Wi-Fi checked, a mobile
			// network holding both STUN and ICE is left as is.
			if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).setChecked(false);
			}
			else if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).setChecked(false);
			}
			else if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).setChecked(false);
			}
			else if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).setChecked(false);
			}
            else if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceWifi_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnWifi_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunWifi_PrefKey)).setChecked(false);
			}
			else if (mTravCheckPrefs.get(LocalString.getStr(R.string.UseIceMobile_PrefKey)).isChecked())
			{
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseTurnMobile_PrefKey)).setChecked(false);
				mTravCheckPrefs.get(LocalString.getStr(R.string.UseStunMobile_PrefKey)).setChecked(false);
			}
		}
	}
	
	// ********************************
	//  IAccountsUiCtrlObserver methods	
	// ********************************
	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes)
	{
		// Only the entry whose id matches the shown account is used. Its points value is copied
		// into mAccount so a later save keeps it, and is shown with the same
		// empty-means-unavailable rule as in getPreferenceVisibilities.
		for (Account acc : changes.getChangedAccounts())
		{
			if (acc.getId() == mAccount.getId())
			{
				ReadOnlyTextPreference readOnlyTextPreference = (ReadOnlyTextPreference)findPreference(LocalString.getStr(R.string.PhytterPoints_PrefKey));
				if (readOnlyTextPreference != null)
				{
					mAccount.set(EAccSetting.Points, acc.getStr(EAccSetting.Points));
					readOnlyTextPreference.setText(acc.getStr(EAccSetting.Points).equals("")
							? LocalString.getStr(R.string.tBalanceNotAvailable)
							: LocalString.getStr(R.string.tBalanceFormat, acc.getStr(EAccSetting.Points)));
				}
				break;
			}
		}
	}

	@Override
	public void onAccountStatusChanged(Account account) {}
	
	// ********************************
	//  OnPreferenceClickListener methods	
	// ********************************
	@Override	
	public boolean onPreferenceClick(Preference preference)
	{
		// super runs first, so base handling of the click has already happened. For checkboxes,
		// isChecked here already reflects the new state. The method always returns false.
		super.onPreferenceClick(preference);
		final String prefKey = preference.getKey();

		Log.d(LOG_TAG, "OnPreferenceClick() preference = " + prefKey);
		
		if (prefKey.equals(LocalString.getStr(R.string.AccVideoEnabled_PrefKey)))
		{
			updateVideoPrefs();
		}
		else if (prefKey.equals(LocalString.getStr(R.string.AccountIMPres_PrefKey)))
		{
			updateImPresPrefs();
			if (mImAndPresChk.isChecked())
			{
				showAlertDialog( LocalString.getStr(R.string.tEnablingIMAndPresenceTitle), 	
						LocalString.getStr(R.string.tEnablingIMAndPresenceMessage));
			}
		}
		else if (prefKey.equals(LocalString.getStr(R.string.AccountSMS_PrefKey)))
		{
			updateSMSPresPrefs();
			if (mSMSPresChk.isChecked())
			{
				showAlertDialog( LocalString.getStr(R.string.tEnablingSMSTitle), 	
						LocalString.getStr(R.string.tEnablingSMSMessage));
			}
		}
		else if (prefKey.equals(LocalString.getStr(R.string.Disable3gCallsAcc_PrefKey)))
		{			
			boolean isUsing3G = false;
			
			// Any non-negative status other than 1 counts as being on the mobile path here;
			// negative values leave isUsing3G false.
			int networkStatus = SipStackManager.getInstance().getRegistrationManager().checkNetworkConnectivity();
			// Connected over a network other than type 1
			if (networkStatus >= 0 && networkStatus != 1)
			{
				isUsing3G = true;
			}			

			// Turning mobile data calls on rebuilds the list restricted to the account's modes
			// with the current value repaired. A re-init is requested only if the device is on
			// that path and the account is enabled.
			if (mUseWhenAvailableButton.isChecked())
			{
				setupMobileDataCallingModes(true, true);	
				if (isUsing3G && mAccount.isEnabled())
				{
					Log.d(LOG_TAG, "Over 3G; just enabled to allow 3G");
					shouldReinit = true;
				}	
			}
			else
			{
				Log.d(LOG_TAG, "Disable3gCallsAcc just disabled: " + networkStatus + " " + mAccount.isEnabled());
				// Turning mobile data calls off while enabled and on that path: during an active
				// call the checkbox is flipped back on and a warning shown. With no call, the
				// change stands and onStop re-initialises. The list is rebuilt unrestricted on
				// both paths.
				if (mAccount.isEnabled() && isUsing3G)
				{
					if (isUsing3G)
					{
						setupMobileDataCallingModes(false, true);
					}
					
					Log.d(LOG_TAG, "3G just disabled, and we're currently on 3G");
					if (mUiController.getPhoneUICBase().getUICtrlEvents().getCallCount() > 0)
					{
						Log.d(LOG_TAG, "There is call. Prompt use and revert the change");
						// The box was just unchecked, so flipping it re-checks it. The
						// calling-mode list rebuilt above stays unrestricted.
						mUseWhenAvailableButton.setChecked(mUseWhenAvailableButton.isChecked()?false:true);
						showAlertDialog( "", LocalString.getStr(R.string.tCallNoAudioInCall) );
					}
					else
					{
						Log.d(LOG_TAG, "There is no call. onStop will reinit");
						shouldReinit = true;
					}
				}
				else
				{
					setupMobileDataCallingModes(false, true);
				}
			}
			// This runs on every path so the VoIP checkbox's enabled and forced-checked state
			// follows the mobile-data box's final state.
			updateMobileDataNetworkSettings();
		}
		else if (prefKey.equals(LocalString.getStr(R.string.ShowPassword_PrefKey)))
		{
			updatePasswordPrefs();
		}
		else if (prefKey.equals(LocalString.getStr(R.string.RemoteSyncEnabled_PrefKey)))
		{
			if (mRemoteSyncChk.isChecked())
			{
				// Confirmation is asked only when the box becomes checked; unchecking is taken as
				// is.
				showRemoteSyncConfirmDialog();
			}
		}
		else if(mTravCheckPrefs.containsKey(prefKey))
		{
			// Any of the 13 traversal checkboxes re-applies the exclusivity rules with the clicked
			// key, so that box keeps its new state.
			applyTraversalGuiLogic(prefKey);
		}
		
		return false;
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {}

	// ********************************
	//  OnPreferenceChangeListener methods	
	// ********************************
	private DialPlan getDialPlan (EAccSetting dpSetting)
	{
		// Missing map entries give null fields, and getMapEmptyIfNull supplies an empty map, so an
		// unconfigured slot yields a DialPlan with four null fields.
		Map<EDialPlanElem, String> dp = mAccount.getMapEmptyIfNull(dpSetting, EDialPlanElem.class, String.class);
		
		// Fill the dial plan from the account dial plan values
		DialPlan dialPlan = new DialPlan();
		dialPlan.match = dp.get(EDialPlanElem.Match);
		dialPlan.remove = dp.get(EDialPlanElem.Remove);
		dialPlan.add = dp.get(EDialPlanElem.Add);
		dialPlan.numberToTest = dp.get(EDialPlanElem.NumberToTest);

		return dialPlan;
	}
	
	/**
	 * Fills all eight result fields from the values stored in the account at connect time. After
	 * that, onPreferenceChange refreshes a single slot at a time from the values being edited.
	 */
	private void applyTestDialPlan()
	{
		String result;
		//DIALPLAN 1
		DialPlan dialPlan1 = getDialPlan(EAccSetting.DialPlan1); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan1.numberToTest, dialPlan1);
		mDialPlanResult1.setText(result);
		
		//DIALPLAN 2
		DialPlan dialPlan2 = getDialPlan(EAccSetting.DialPlan2); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan2.numberToTest, dialPlan2);
		mDialPlanResult2.setText(result);

		//DIALPLAN 3
		DialPlan dialPlan3 = getDialPlan(EAccSetting.DialPlan3); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan3.numberToTest, dialPlan3);
		mDialPlanResult3.setText(result);

		//DIALPLAN 4
		DialPlan dialPlan4 = getDialPlan(EAccSetting.DialPlan4); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan4.numberToTest, dialPlan4);
		mDialPlanResult4.setText(result);
		
		//DIALPLAN 5
		DialPlan dialPlan5 = getDialPlan(EAccSetting.DialPlan5); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan5.numberToTest, dialPlan5);
		mDialPlanResult5.setText(result);
		
		//DIALPLAN 6
		DialPlan dialPlan6 = getDialPlan(EAccSetting.DialPlan6); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan6.numberToTest, dialPlan6);
		mDialPlanResult6.setText(result);
		
		//DIALPLAN 7
		DialPlan dialPlan7 = getDialPlan(EAccSetting.DialPlan7); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan7.numberToTest, dialPlan7);
		mDialPlanResult7.setText(result);
		
		//DIALPLAN 8
		DialPlan dialPlan8 = getDialPlan(EAccSetting.DialPlan8); //current dial plan
		result = DialPlanHelper.applyDialPlan(dialPlan8.numberToTest, dialPlan8);
		mDialPlanResult8.setText(result);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The listener fires before the new value is stored. So the changed input is taken from
		// newValue and the slot's other three inputs from their preferences' current text. For
		// example, editing AddPrefix3 uses newValue as the add prefix and reads the number, match
		// and remove fields of slot 3. Returning true accepts the value; any other key gets false.
		boolean b = true;
		String prefKey = preference.getKey();
		String number = "";
		String removePrefix = "";
		String addPrefix = "";
		String matchNumber = "";
		DialPlan dialPlan = new DialPlan();
		String result;
		//DIALPLAN 1
		if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum1_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix1_PrefKey)))
			|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix1_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest1_PrefKey)) )
			{
				// Edit text preferences deliver their pending value as a String, so the cast holds
				// for all 32 registered keys.
				number = (String)newValue;
				matchNumber = mMatchNum1.getText();
				removePrefix = mRemovePrefix1.getText();
				addPrefix = mAddPrefix1.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum1_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest1.getText();
				removePrefix = mRemovePrefix1.getText();
				addPrefix = mAddPrefix1.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix1_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest1.getText();
				matchNumber = mMatchNum1.getText();
				addPrefix = mAddPrefix1.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix1_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest1.getText();
				matchNumber = mMatchNum1.getText();
				removePrefix = mRemovePrefix1.getText();
			}

			// Unlike getDialPlan, numberToTest is left unset here; the number to test is passed to
			// applyDialPlan as its own argument.
			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult1.setText(result);
		}
		//DIALPLAN 2
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum2_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix2_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix2_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest2_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum2.getText();
				removePrefix = mRemovePrefix2.getText();
				addPrefix = mAddPrefix2.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum2_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest2.getText();
				removePrefix = mRemovePrefix2.getText();
				addPrefix = mAddPrefix2.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix2_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest2.getText();
				matchNumber = mMatchNum2.getText();
				addPrefix = mAddPrefix2.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix2_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest2.getText();
				matchNumber = mMatchNum2.getText();
				removePrefix = mRemovePrefix2.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult2.setText(result);
		}
		//DIALPLAN 3
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum3_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix3_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix3_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest3_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum3.getText();
				removePrefix = mRemovePrefix3.getText();
				addPrefix = mAddPrefix3.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum3_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest3.getText();
				removePrefix = mRemovePrefix3.getText();
				addPrefix = mAddPrefix3.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix3_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest3.getText();
				matchNumber = mMatchNum3.getText();
				addPrefix = mAddPrefix3.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix3_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest3.getText();
				matchNumber = mMatchNum3.getText();
				removePrefix = mRemovePrefix3.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult3.setText(result);
		}
		//DIALPLAN 4
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum4_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix4_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix4_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest4_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum4.getText();
				removePrefix = mRemovePrefix4.getText();
				addPrefix = mAddPrefix4.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum4_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest4.getText();
				removePrefix = mRemovePrefix4.getText();
				addPrefix = mAddPrefix4.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix4_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest4.getText();
				matchNumber = mMatchNum4.getText();
				addPrefix = mAddPrefix4.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix4_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest4.getText();
				matchNumber = mMatchNum4.getText();
				removePrefix = mRemovePrefix4.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult4.setText(result);
		}
		//DIALPLAN 5
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum5_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix5_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix5_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest5_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum5.getText();
				removePrefix = mRemovePrefix5.getText();
				addPrefix = mAddPrefix5.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum5_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest5.getText();
				removePrefix = mRemovePrefix5.getText();
				addPrefix = mAddPrefix5.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix5_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest5.getText();
				matchNumber = mMatchNum5.getText();
				addPrefix = mAddPrefix5.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix5_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest5.getText();
				matchNumber = mMatchNum5.getText();
				removePrefix = mRemovePrefix5.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult5.setText(result);
		}
		//DIALPLAN 6
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum6_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix6_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix6_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest6_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum6.getText();
				removePrefix = mRemovePrefix6.getText();
				addPrefix = mAddPrefix6.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum6_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest6.getText();
				removePrefix = mRemovePrefix6.getText();
				addPrefix = mAddPrefix6.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix6_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest6.getText();
				matchNumber = mMatchNum6.getText();
				addPrefix = mAddPrefix6.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix6_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest6.getText();
				matchNumber = mMatchNum6.getText();
				removePrefix = mRemovePrefix6.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult6.setText(result);
		}
		//DIALPLAN 7
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum7_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix7_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix7_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest7_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum7.getText();
				removePrefix = mRemovePrefix7.getText();
				addPrefix = mAddPrefix7.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum7_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest7.getText();
				removePrefix = mRemovePrefix7.getText();
				addPrefix = mAddPrefix7.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix7_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest7.getText();
				matchNumber = mMatchNum7.getText();
				addPrefix = mAddPrefix7.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix7_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest7.getText();
				matchNumber = mMatchNum7.getText();
				removePrefix = mRemovePrefix7.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult7.setText(result);
		}
		//DIALPLAN 8
		else if( (prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.MatchNum8_PrefKey))) || (prefKey.equals(LocalString.getStr(R.string.RemovePrefix8_PrefKey)))
				|| (prefKey.equals(LocalString.getStr(R.string.AddPrefix8_PrefKey))) )
		{
			if( prefKey.equals(LocalString.getStr(R.string.DialPlanNumberToTest8_PrefKey)) )
			{
				number = (String)newValue;
				matchNumber = mMatchNum8.getText();
				removePrefix = mRemovePrefix8.getText();
				addPrefix = mAddPrefix8.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.MatchNum8_PrefKey)) )
			{
				matchNumber = (String)newValue;
				number = mDialPlanNumberToTest8.getText();
				removePrefix = mRemovePrefix8.getText();
				addPrefix = mAddPrefix8.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.RemovePrefix8_PrefKey)) )
			{
				removePrefix = (String)newValue;
				number = mDialPlanNumberToTest8.getText();
				matchNumber = mMatchNum8.getText();
				addPrefix = mAddPrefix8.getText();
			}
			if( prefKey.equals(LocalString.getStr(R.string.AddPrefix8_PrefKey)) )
			{
				addPrefix = (String)newValue;
				number = mDialPlanNumberToTest8.getText();
				matchNumber = mMatchNum8.getText();
				removePrefix = mRemovePrefix8.getText();
			}

			dialPlan.match = matchNumber;
			dialPlan.remove = removePrefix;
			dialPlan.add = addPrefix;

			//finally apply dial plan with newValue
			result = DialPlanHelper.applyDialPlan(number, dialPlan);
			mDialPlanResult8.setText(result);
		}
		else
			b = false;

		// Rejecting is only reached for keys outside the 32 dial plan inputs, and init() registers
		// this listener on no other key.
		return b;
	}	

	// Replace the Optionally and BestEffort audio encryption values with Never
	private void ResetHiddenAudioEncryptionSetting()
	{
		// Values other than Optionally and BestEffort are kept. The write goes into mAccount and
		// is persisted by the next saveChanges.
		EEncryptAudio encrypt = (EEncryptAudio)mAccount.getEnum(EAccSetting.EncryptAudio,EEncryptAudio.class);
		
		if (encrypt == EEncryptAudio.Optionally || encrypt == EEncryptAudio.BestEffort)
		{
			mAccount.set(EAccSetting.EncryptAudio, EEncryptAudio.Never);
		}		
	}
}
