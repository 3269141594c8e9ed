/*
 * Backs an account-details preference screen in two modes: building a new account from a named
 * template, or editing an existing account. A mode setter must run first because it picks the
 * working Account and its visibility map. After that, prepareData checks the account, may refresh
 * its points, and registers for account changes; saveData unregisters and either stores the edited
 * account or turns the new one into a template for creation. In between, the base presenter reads
 * and writes preferences through the value methods, which map each preference's EAccSetting tag
 * onto the account. getPreferenceVisibility narrows the base visibility using app features and the
 * account's own flags.
 */
package com.lanvino.voip.ui.v2.settings.accountdetails;

import android.text.TextUtils;

import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.AbstractPreferencePresenter;

import java.util.AbstractList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one working Account in memory; every value getter and updater reads or writes it, so a
 * mode setter must have succeeded before the screen asks for values.
 */
public class AccountDetailsPresenter extends AbstractPreferencePresenter implements IAccountsCtrlObserver {

	private static final String TAG = AccountDetailsPresenter.class.getSimpleName();

	/**
	 * A null mode means the last mode setter failed its lookup; saveData then does nothing and
	 * prepareData throws.
	 */
	private enum EMode {
		CreateAccount,
		EditAccount
	}

	private EMode mMode;
	/**
	 * Only set in create mode; saveData copies it into the template it builds for the new account.
	 */
	private AccTemplate mAccTemplate;
	private Account mAccount;
	/**
	 * Map from the template (create) or from the accounts controller (edit); returned unchanged by
	 * getVisibilities as the starting point for getPreferenceVisibility.
	 */
	private Map<IGuiKey, EGuiVisibility> mAccVisibilities;
	
	/**
	 * Returned as-is to the base presenter through getSettingsThatInfluenceVisibilities; adding a
	 * key twice has no effect because it is a set.
	 */
	private Set<Object> mSettingsThatInfluenceVisibilities = new HashSet<Object>();
	/**
	 * Flags that trigger applyTraversalLogic; only updateBoolValue checks this set, so string
	 * updates of the server and credential settings in it never reach that logic.
	 */
	private EnumSet<EAccSetting> mTraversalSettings = EnumSet.noneOf(EAccSetting.class);

	public AccountDetailsPresenter() {
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan1);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan2);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan3);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan4);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan5);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan6);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan7);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.DialPlan8);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.IsIMPresence);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.IsSMS);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.VideoEnabled);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.ShowPassword);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.Allow3gCallAcc);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.NatTraversalStrategy);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandMobileDn);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.Allow3gCallAcc);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableCMNone);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableCMVoIP);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableCMCS);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableSingleStageDialing);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableClickToCall);
		this.mSettingsThatInfluenceVisibilities.add(EAccSetting.GenbandAccEnableCMPromptMe);

		this.mTraversalSettings.add(EAccSetting.RPortWifi);
		this.mTraversalSettings.add(EAccSetting.RPortMobile);
		this.mTraversalSettings.add(EAccSetting.ConnectionReuseWifi);
		this.mTraversalSettings.add(EAccSetting.ConnectionReuseMobile);
		this.mTraversalSettings.add(EAccSetting.UseStunSipWifi);
		this.mTraversalSettings.add(EAccSetting.UseStunSipMobile);
		this.mTraversalSettings.add(EAccSetting.UseDnsSrv);
		this.mTraversalSettings.add(EAccSetting.StunTurnSrv);
		this.mTraversalSettings.add(EAccSetting.TurnSrvUsername);
		this.mTraversalSettings.add(EAccSetting.TurnSrvPassword);

		this.mTraversalSettings.add(EAccSetting.UseStunWifi);
		this.mTraversalSettings.add(EAccSetting.UseStunMobile);
		this.mTraversalSettings.add(EAccSetting.UseIceWifi);
		this.mTraversalSettings.add(EAccSetting.UseIceMobile);
		this.mTraversalSettings.add(EAccSetting.UseTurnWifi);
		this.mTraversalSettings.add(EAccSetting.UseTurnMobile);
	}

	@Override
	protected Set<Object> getSettingsThatInfluenceVisibilities() {
		return this.mSettingsThatInfluenceVisibilities;
	}

	/**
	 * The template is looked up by name and a fresh Account is built from it. If no template
	 * matches, the mode, account and visibilities are all reset to null, so a later prepareData
	 * call fails instead of using stale state.
	 */
	public void setCreateAccountMode(String accountTemplateName) {
		this.mAccTemplate = mControllers.settings.getAccountTemplateByName(accountTemplateName);
		if (mAccTemplate != null) {
			mMode = EMode.CreateAccount;
			mAccount = new Account(mAccTemplate);
			mAccVisibilities = mAccTemplate.getVisibilitiesForAdd();
		}
		else {
			mMode = null;
			mAccount = null;
			mAccVisibilities = null;
			Log.e(TAG, "setCreateAccountMode - account template not found, name: " + accountTemplateName);
		}
	}
	/**
	 * Holds the account object the controller returns; all later updates change that object, and
	 * saveData passes the same object to changeAccount. If the id is unknown, state is cleared as
	 * in create mode.
	 */
	public void setEditAccountMode(int accountId) {
		Account account = mControllers.accounts.getAccount(accountId);
		if (account != null) {
			mMode = EMode.EditAccount;
			mAccount = account;
			mAccVisibilities = mControllers.accounts.getAccGuiVisibilities(mAccount);
		}
		else {
			mMode = null;
			mAccount = null;
			mAccVisibilities = null;
			Log.e(TAG, "setEditAccountMode - account not found, id: " + accountId);
		}
	}
	
	@Override
	protected Map<IGuiKey, EGuiVisibility> getVisibilities() {
		return mAccVisibilities;
	}

	/**
	 * Starts from the base class result and can only lower it, to Hidden or Readonly; no case
	 * raises it. Cases that read mAccount need a successful mode setter. Example: a traversal
	 * preference that the base reports as Enabled becomes Readonly under the Server strategy and
	 * Hidden under Tsm.
	 */
	@Override
	protected EGuiVisibility getPreferenceVisibility(IGuiKey preference) {
		EGuiVisibility vis = super.getPreferenceVisibility(preference);

		// Cases are grouped by the resource id of the preference key; each group hides both the
		// option and its category together.
		switch (preference.getId()) {
			case R.string.AccVideoEnabled_PrefKey:
			case R.string.VideoCallsCateg_PrefKey:
				if (!mControllers.settings.checkAppFeature(ESetting.FeatureVideo) ||
						!mControllers.settings.getBool(ESetting.VideoEnabled))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.AlwaysOfferVideo_PrefKey:
			case R.string.AutoSendVideo_PrefKey:
			case R.string.AutoSpeakerOn_PrefKey:
				// Dependent video options follow the account's own video flag, which is listed in
				// mSettingsThatInfluenceVisibilities.
				if (!mAccount.getBool(EAccSetting.VideoEnabled))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.AccountSMS_PrefKey:
			case R.string.SmsMessagingCateg_PrefKey:
				if (!mControllers.settings.checkAppFeature(ESetting.FeatureImps) ||
						!mControllers.settings.getBool(ESetting.Sms))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.AccountIMPres_PrefKey:
			case R.string.ImAndPresenceCateg_PrefKey:
				if (!mControllers.settings.checkAppFeature(ESetting.FeatureImps) ||
						!mControllers.settings.getBool(ESetting.ImPresence))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.AccountIMAPSyncEnabled_PrefKey:
			case R.string.AccountIMAPSyncCateg_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureIMAPSync))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.SubscribeRefresh_PrefKey:
			case R.string.PublishRefresh_PrefKey:
			case R.string.PresAgent_PrefKey:
				if (!mAccount.getBool(EAccSetting.IsIMPresence))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.ShowPassword_PrefKey:
				if (!mControllers.settings.getBool(ESetting.FeatureShowPassword))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.SplitSMS_PrefKey:
				if (!mAccount.getBool(EAccSetting.IsSMS))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.TsmSrvAcc_PrefKey:
			case R.string.TsmTransportAcc_PrefKey:
			case R.string.TscfMedUseLdBalanAcc_PrefKey:
			case R.string.TscfMedRedunFactAcc_PrefKey:
			case R.string.TscfUseNagleAcc_PrefKey:
			case R.string.TscfMedTranAcc_PrefKey:
				// These preferences apply only to the Tsm strategy, so any other strategy,
				// including a null one, hides them.
				ENatTravStrategy strategy = mAccount.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
				if (strategy != ENatTravStrategy.Tsm) {
					vis = EGuiVisibility.Hidden;
				}	
				break;
			case R.string.RPortWifi_PrefKey:
			case R.string.RPortMobile_PrefKey:
			case R.string.ConnReuseWifi_PrefKey:
			case R.string.ConnReuseMobile_PrefKey:
			case R.string.UseStunSipWifi_PrefKey:
			case R.string.UseStunSipMobile_PrefKey:
			case R.string.UseDns_PrefKey:
			case R.string.StunTurnServ_PrefKey:
			case R.string.StunTurnUsername_PrefKey:
			case R.string.StunTurnPassword_PrefKey:
			case R.string.UseStunWifi_PrefKey:
			case R.string.UseStunMobile_PrefKey:
			case R.string.UseIceWifi_PrefKey:
			case R.string.UseIceMobile_PrefKey:
			case R.string.UseTurnWifi_PrefKey:
			case R.string.UseTurnMobile_PrefKey:
				// The generic traversal options are the reverse of the Tsm group: hidden under
				// Tsm, editable only under Custom.
				ENatTravStrategy natTravStrategy = mAccount.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
				if (natTravStrategy == ENatTravStrategy.Tsm) {
					vis = EGuiVisibility.Hidden;
					break; //not this strategy
				}
				// Only an Enabled value is downgraded, so a preference the base already hid stays
				// Hidden.
				if (natTravStrategy != ENatTravStrategy.Custom &&
						vis == EGuiVisibility.Enabled) //other strategies limitations
					vis = EGuiVisibility.Readonly;

				// Example: with strategy Custom and UseDnsSrv true, the STUN/TURN server, username
				// and password become Readonly while the other traversal flags stay editable.
				if ((preference.getId() == R.string.StunTurnServ_PrefKey ||
					 preference.getId() == R.string.StunTurnUsername_PrefKey ||
					 preference.getId() == R.string.StunTurnPassword_PrefKey) &&
						mAccount.getBool(EAccSetting.UseDnsSrv) && vis == EGuiVisibility.Enabled) { //limitation for this preference due to UseDnsSrv setting
					vis = EGuiVisibility.Readonly;
				}
				break;
			case R.string.DisableVoipCallsAcc_PrefKey:
				// The VoIP-disable option is hidden once the account disables 3G calls, so the two
				// disable switches are never both offered.
				if (!mControllers.settings.getBool(ESetting.Allow3gCall) || !mControllers.settings.getBool(ESetting.AllowVoipCalls) || mAccount.getBool(EAccSetting.Disable3gCallAcc))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.Disable3gCallsAcc_PrefKey:
				if (!mControllers.settings.getBool(ESetting.Allow3gCall))
					vis = EGuiVisibility.Hidden;
				break;
			case R.string.PhytterSettings_PrefKey:
			case R.string.PhytterPoints_PrefKey:
			case R.string.PurchasePhytterPoints_PrefKey:
				// The points preferences need the points feature and an account whose template
				// type is Provisioned or Branded; prepareData uses the same test before refreshing
				// points.
				if(!mControllers.settings.getBool(ESetting.FeatureAccountPoints) ||
						!(mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned || mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded)) {
					vis = EGuiVisibility.Hidden;
				}
				break;
			case R.string.MobileDN_PrefKey:
				// When the mobile number is already provisioned for the account, the field is
				// hidden instead of being shown read-only.
				boolean mobileDnProvisioned = mAccount.getBool(EAccSetting.GenbandMobileDnProvisioned);
				if (mobileDnProvisioned) {
					vis = EGuiVisibility.Hidden;
				}
				break;
		case R.string.RemoteSyncEnabled_PrefKey:
		case R.string.RemoteSyncCateg_PrefKey:
		case R.string.RemoteSyncServer_PrefKey:
		case R.string.RemoteSyncPassword_PrefKey:
			if (!mControllers.settings.getBool(ESetting.FeatureRemoteSync) || !mAccount.getBool(EAccSetting.RemoteSyncSupported)) {
				vis = EGuiVisibility.Hidden;				
			}
			break;
		case R.string.ReachabilityCateg_PrefKey:
		case R.string.UsePushNotifications_PrefKey:
			// Push preferences need both the feature flag and a non-empty push server URL;
			// TextUtils.isEmpty also treats a null URL as empty.
			if (!mControllers.settings.getBool(ESetting.FeaturePush) || TextUtils.isEmpty(mControllers.settings.getStr(ESetting.PushServerUrl))) {
				vis = EGuiVisibility.Hidden;
			}
			break;
		default:
			break;
		}

		return vis;
	}

	/**
	 * Asks the base class to rebuild entries for five list keys; each is handled in
	 * updateListPreferenceEntries, and any other key falls through to the base rule.
	 */
	@Override
	protected boolean shouldUpdateListPreferenceEntries(IGuiKey listPreference) {
		return (listPreference.getId() == R.string.PreferredNetworkInterface_PrefKey)
				|| (listPreference.getId() == R.string.NatTravStrategy_PrefKey)
				|| (listPreference.getId() == R.string.MobileDataCallingMode_PrefKey)
				|| (listPreference.getId() == R.string.WifiCallingMode_PrefKey)
				|| (listPreference.getId() == R.string.SipTransport_PrefKey)
				|| super.shouldUpdateListPreferenceEntries(listPreference);
	}

	/**
	 * The lists arrive as parallel label and value lists; every helper below removes from both at
	 * the same index so they stay aligned.
	 */
	@Override
	protected void updateListPreferenceEntries(IGuiKey listPreference, AbstractList<String> entries, AbstractList<String> entryValues) {
		if (listPreference.getId() == R.string.PreferredNetworkInterface_PrefKey) {
			updatePreferredNetworkInterfaceEntries(entries, entryValues);
		}
		if (listPreference.getId() == R.string.NatTravStrategy_PrefKey) {
			updateTraversalStrategyEntries(entries, entryValues);
		}
		if (listPreference.getId() == R.string.MobileDataCallingMode_PrefKey) {
			updateCallingModeEntries(entries, entryValues, false);
		}
		if (listPreference.getId() == R.string.WifiCallingMode_PrefKey) {
			updateCallingModeEntries(entries, entryValues, true);
		}
		if (listPreference.getId() == R.string.SipTransport_PrefKey) {
			updateSipTransportEntries(entries, entryValues);
		}
	}

	/**
	 * Throws when no mode setter succeeded, which stops the screen before any getter could
	 * dereference a null account. The observer is attached only after that check, and saveData
	 * detaches it. The points refresh is limited to edit mode because a new account does not yet
	 * exist in the controller.
	 */
	@Override
	protected void prepareData() {
		if (this.mAccount != null) {
			if (mMode == EMode.EditAccount) {
				if (mControllers.settings.getBool(ESetting.FeatureAccountPoints) && (mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned || mAccount.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded)) {
					mControllers.accounts.updateAccountPoints(this.mAccount);
				}
			}
		}
		else {
			Log.e(TAG, "prepareData - account does not exists");
			throw new RuntimeException(TAG + ".prepareData - account does not exists");
		}
		
		Observables.get().accounts.attachObserver(this);
	}

	/**
	 * The preference name is checked before the tag: result rows compute a value, DialPlan-named
	 * settings read one element of a stored map, Points is formatted, and everything else is the
	 * raw account string.
	 */
	@Override
	protected String getStringValue(IGuiKey preference) {
		String s;

		EAccSetting setting = (EAccSetting) preference.getTag();
		
		if (preference.getPrefName().startsWith("DialPlanResult")) {
			s = applyTestDialPlan(setting);
		} else {
			if (setting != null) {
				if (setting.name().startsWith("DialPlan")) {
					s = getDialPlanElemValue(setting, preference);
				} else if (setting == EAccSetting.Points) {
					// An empty Points value shows a not-available text; any other value is passed
					// as the format argument of the balance string.
					s = mAccount.getStr(EAccSetting.Points).equals("")?getString(R.string.tBalanceNotAvailable):getString(R.string.tBalanceFormat, mAccount.getStr(EAccSetting.Points));
				} else {
					s = mAccount.getStr(setting);
				}
			}
			else {
				// A preference with no EAccSetting tag is treated as a setup error rather than
				// shown as blank.
				throw new RuntimeException("Invalid acc setting object: " + preference.getName());
			}
		}

		return s;
	}

	/**
	 * Reads the stored map with the empty-if-null getter, so missing elements come back as null,
	 * and runs the dial plan against that plan's own test number to give the preview.
	 */
	private String applyTestDialPlan(EAccSetting dialPlanSetting) {
		Map<EDialPlanElem, String> dp = mAccount.getMapEmptyIfNull(dialPlanSetting, EDialPlanElem.class, String.class);
		DialPlanHelper.DialPlan dialPlan = new DialPlanHelper.DialPlan();
		dialPlan.match = dp.get(EDialPlanElem.Match);
		dialPlan.remove = dp.get(EDialPlanElem.Remove);
		dialPlan.add = dp.get(EDialPlanElem.Add);
		dialPlan.numberToTest = dp.get(EDialPlanElem.NumberToTest);
		return DialPlanHelper.applyDialPlan(dialPlan.numberToTest, dialPlan);
	}
	
	/**
	 * Chooses the map element from the preference name, checked in the order Remove, Add,
	 * NumberToTest, with Match as the default. Example: a name containing both Remove and Add
	 * resolves to Remove.
	 */
	private String getDialPlanElemValue(EAccSetting setting, IGuiKey preference) {
		Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
		EDialPlanElem elem = EDialPlanElem.Match;
		if (preference.getPrefName().contains("Remove")) {
			elem = EDialPlanElem.Remove;
        } else if (preference.getPrefName().contains("Add")) {
        	elem = EDialPlanElem.Add;
        } else if (preference.getPrefName().contains("DialPlanNumberToTest")) {
        	elem = EDialPlanElem.NumberToTest;
        }
		return dialPlan.get(elem);		
	}

	/**
	 * Boolean preferences read straight from the account by tag, with the same missing-tag rule as
	 * string preferences.
	 */
	@Override
	protected boolean getBoolValue(IGuiKey preference) {
		EAccSetting setting = (EAccSetting) preference.getTag();
		if (setting != null)
			return mAccount.getBool(setting);
		else
			throw new RuntimeException("Invalid acc setting object: " + preference.getName());
	}

	/**
	 * Dial-plan settings store a whole map, so one element is merged in instead of the string
	 * replacing the setting.
	 */
	@Override
	protected void updateStringValue(IGuiKey preference, String value) {
		EAccSetting setting = (EAccSetting) preference.getTag();
		if (setting == null) {
			throw new RuntimeException("Invalid acc setting object: " + preference.getName());
		}
		if (setting.name().startsWith("DialPlan")) {			
			setDialPlanElemValue(setting, preference, value);
		} else {
			this.mAccount.set(setting, value);
		}
		
		// Choosing a strategy lets the strategy rewrite other account settings. That must happen
		// after the new value is stored, because the strategy is read back from the account.
		if (setting == EAccSetting.NatTraversalStrategy) {
			ENatTravStrategy strategy = mAccount.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
			strategy.applyStrategy(mAccount, mControllers.settings);
		}
		
		// The base update runs last, after every account change has been made.
		super.updateStringValue(preference, value);
	}

	/**
	 * Uses the same name-to-element rules as getDialPlanElemValue, so a preference reads and
	 * writes the same element. The changed map is then stored again as the whole setting.
	 */
	private void setDialPlanElemValue(EAccSetting setting, IGuiKey preference, String value) {
		Map<EDialPlanElem, String> dialPlan = mAccount.getMap(setting, EDialPlanElem.class, String.class);
		EDialPlanElem elem = EDialPlanElem.Match;
		if (preference.getPrefName().contains("Remove")) {
			elem = EDialPlanElem.Remove;
        } else if (preference.getPrefName().contains("Add")) {
        	elem = EDialPlanElem.Add;
        } else if (preference.getPrefName().contains("DialPlanNumberToTest")) {
        	elem = EDialPlanElem.NumberToTest;
        }
        dialPlan.put(elem, value);
        
        this.mAccount.set(setting, dialPlan);
	}

	/**
	 * The new value must be set before applyTraversalLogic, because that method reads the flag
	 * back from the account to decide what to switch off.
	 */
	@Override
	protected void updateBoolValue(IGuiKey preference, boolean value) {

		EAccSetting setting = (EAccSetting) preference.getTag();
		if (setting == null) {
			throw new RuntimeException("Invalid acc setting object: " + preference.getName());
		}

		this.mAccount.set(setting, Boolean.valueOf(value));

		if (mTraversalSettings.contains(setting)) {
			applyTraversalLogic(setting);
		}
		
        super.updateBoolValue(preference, value);
	}

	/**
	 * Detaching first stops later account-change callbacks from reaching a finished screen. Create
	 * mode copies the original template, applies the pending account changes, writes the values
	 * into the copy and creates the account from it. With a null mode nothing is saved.
	 */
	@Override
	protected void saveData() {

		Observables.get().accounts.detachObserver(this);

		if (mMode == EMode.EditAccount) {
			mControllers.accounts.changeAccount(mAccount, false);
		}
		else if (mMode == EMode.CreateAccount) {
			AccTemplate newAccTemplate = new AccTemplate(this.mAccTemplate);
			mAccount.applyChanges();
			mAccount.copyValuesToTemplate(newAccTemplate);
			mControllers.accounts.createAccount(newAccTemplate);
		}
	}

	public boolean showPassword() {
		return mAccount.getBool(EAccSetting.ShowPassword);
	}

	public boolean moveSpecificFeaturesToRoot() {
		return this.mControllers.settings.genbandEnabled();
	}

	/**
	 * Gives the display label of the account's current traversal strategy.
	 */
	public String getTraversalStrategy() {
		ENatTravStrategy strategy = this.mAccount.getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
		return getTraversalStrategyName(strategy);
    }
	
	/**
	 * Sets the flag on the account directly, without the base update path, and then asks the view
	 * to refresh so the remote-sync preferences show the new state.
	 */
	public void enableRemoteSync() {
		this.mAccount.set(EAccSetting.RemoteSyncEnabled, Boolean.valueOf(true));
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}

	/**
	 * Maps each known strategy to its label resource; any other value gets the empty-preference
	 * text.
	 */
	private String getTraversalStrategyName(ENatTravStrategy strategy) {
        String string;
        switch (strategy) {
            case Application:
                string = getString(R.string.tTraversalEntriesApplicationManaged);
                break;
            case Custom:
                string = getString(R.string.tTraversalEntriesUserSpecified);
                break;
            case Server:
                string = getString(R.string.tTraversalEntriesServerManaged);
                break;
            case Tsm:
                string = getString(R.string.tTraversalEntriesTsmTunnel);
                break;
            default:
                string = getString(R.string.tEmptyPreference);
                break;
        }
        return string;
    }

	/**
	 * Only the entry whose value is the Vpn name is relabeled, and only if a VPN interface is
	 * found. Example: label "VPN" becomes "VPN (name:ip)" using the interface's reported name and
	 * address.
	 */
	private void updatePreferredNetworkInterfaceEntries(AbstractList<String> entries, AbstractList<String> entryValues) {
		for (int i = 0; i < entryValues.size(); ++i) {
			if (ENetworkInterfaceType.Vpn.name().equals(entryValues.get(i))) {
				NetworkController.NetworkInterfaceInfo niinfo = mControllers.network.getVpnNetworkInterface(false);
				if (niinfo != null) {
					entries.set(i, entries.get(i) + " (" + niinfo.getName() + ":" + niinfo.getIp() + ")");
				}
			}
		}	
	}
	
	/**
	 * When the tunnel feature is off, the Tsm choice is removed from both lists so it cannot be
	 * selected.
	 */
	private void updateTraversalStrategyEntries(AbstractList<String> entries, AbstractList<String> entryValues) {
		boolean tsmFeature = mControllers.settings.getBool(ESetting.FeatureTsmTunnel);
		if (!tsmFeature) {
			for (int i = 0; i < entryValues.size(); ++i) {
				if (ENatTravStrategy.Tsm.name().equals(entryValues.get(i))) {
					entries.remove(i);
					entryValues.remove(i);
				}
			}	
		}
	}
	
	/**
	 * Enforces per-network exclusions, and only when the changed flag is now true; turning a flag
	 * off changes nothing else. SIP-level STUN excludes rport and connection reuse on the same
	 * network. STUN, TURN and ICE exclude each other. Example: turning UseIceWifi on clears
	 * UseStunWifi and UseTurnWifi. The strategy is then made consistent with the new flags, and a
	 * refresh redraws the affected rows.
	 */
	private void applyTraversalLogic(EAccSetting setting) {
		if (setting == EAccSetting.UseStunSipWifi && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.RPortWifi, Boolean.valueOf(false));
			mAccount.set(EAccSetting.ConnectionReuseWifi, Boolean.valueOf(false));
		}		
		if (setting == EAccSetting.UseStunSipMobile && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.RPortMobile, Boolean.valueOf(false));
			mAccount.set(EAccSetting.ConnectionReuseMobile, Boolean.valueOf(false));
		}
		if ((setting == EAccSetting.RPortWifi || setting == EAccSetting.ConnectionReuseWifi) && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunSipWifi, Boolean.valueOf(false));
		}
		if ((setting == EAccSetting.RPortMobile || setting == EAccSetting.ConnectionReuseMobile) && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunSipMobile, Boolean.valueOf(false));
		}

		if (setting == EAccSetting.UseStunWifi && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseTurnWifi, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseIceWifi, Boolean.valueOf(false));
		}		
		if (setting == EAccSetting.UseStunMobile && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseTurnMobile, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseIceMobile, Boolean.valueOf(false));
		}
		if (setting == EAccSetting.UseTurnWifi && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunWifi, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseIceWifi, Boolean.valueOf(false));
		}		
		if (setting == EAccSetting.UseTurnMobile && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunMobile, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseIceMobile, Boolean.valueOf(false));
		}
		if (setting == EAccSetting.UseIceWifi && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunWifi, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseTurnWifi, Boolean.valueOf(false));
		}		
		if (setting == EAccSetting.UseIceMobile && mAccount.getBool(setting)) {
			mAccount.set(EAccSetting.UseStunMobile, Boolean.valueOf(false));
			mAccount.set(EAccSetting.UseTurnMobile, Boolean.valueOf(false));
		}
		
		this.mAccount.ensureNatTraversalStrategyIsConsistent(mControllers.settings);
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}
	
	// calling mode values: 0 none, 1 VoIP, 2 cellular, 100 single stage dialing, 101 click to call, 200 prompt me
	private void updateCallingModeEntries(List<String> entries, List<String> entryValues, boolean wifi) {
		// Mobile modes need 3G calls allowed for both the account and the app; the Wi-Fi list is
		// always filtered. If neither holds, the lists and the stored mode are left unchanged.
		boolean allowMobileCallingModes = mAccount.getAllow3gCallAcc() && mControllers.settings.getBool(ESetting.Allow3gCall);
		if (wifi || allowMobileCallingModes) { //is wifi calling mode or is mobile allowed
			// Each removal steps i back so the next element, which moves into slot i, is still
			// checked.
			for (int i = 0; i < entryValues.size(); ++i) {
				if (Integer.toString(0).equals(entryValues.get(i)) &&
					!mAccount.getBool(EAccSetting.GenbandAccEnableCMNone)) {
					//account settings restriction
					entries.remove(i);
					entryValues.remove(i);
					--i;
					continue;
				}
				if (Integer.toString(1).equals(entryValues.get(i)) &&
					(!mControllers.settings.getBool(ESetting.AllowVoipCalls) || !mAccount.getAllowVoipCallAcc() || !mAccount.getBool(EAccSetting.GenbandAccEnableCMVoIP))) {
					//app setting restriction
					//global setting restriction (disallow VoIP)
					//account settings restriction
					entries.remove(i);
					entryValues.remove(i);
					--i;
					continue;
				}
				if (Integer.toString(2).equals(entryValues.get(i)) &&
					!mAccount.getBool(EAccSetting.GenbandAccEnableCMCS)) {
					//account settings restriction
					entries.remove(i);
					entryValues.remove(i);
					--i;
					continue;
				}
				if (Integer.toString(100).equals(entryValues.get(i)) &&
					!mAccount.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
					//account settings restriction
					entries.remove(i);
					entryValues.remove(i);
					--i;
					continue;
				}
				if (Integer.toString(101).equals(entryValues.get(i)) &&
					!mAccount.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
					//account settings restriction
					entries.remove(i);
					entryValues.remove(i);
					--i;
				}
			}
			// The prompt-me value is counted in the size, so it survives only when at least two
			// other options remain and its account flag is on. Example: remaining values 1 and 200
			// give size 2, so 200 is removed.
			if (entries.size() < 3 || !mAccount.getBool(EAccSetting.GenbandAccEnableCMPromptMe)) { //this mode requires other options to be active
				for (int i = 0; i < entryValues.size(); ++i) {
					if (Integer.toString(200).equals(entryValues.get(i))) {
						entries.remove(i);
						entryValues.remove(i);
						break;
					}
				}
			}
			// The stored mode for the list being built is checked against the options that remain.
			Integer curMode = wifi ? mAccount.getInt(EAccSetting.GenbandAccWifiCallingMode) : mAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);

			// A mode that was filtered out is replaced in priority order 200, 1, 100, 101, 2, 0,
			// or -1 when the list is empty, and written back. Example: stored 2 with only 1 and
			// 100 left becomes 1.
			if (!entryValues.contains(curMode.toString())) {
				if (entryValues.contains(Integer.toString(200))) curMode = 200;
				else if (entryValues.contains(Integer.toString(1))) curMode = 1;
				else if (entryValues.contains(Integer.toString(100))) curMode = 100;
				else if (entryValues.contains(Integer.toString(101))) curMode = 101;
				else if (entryValues.contains(Integer.toString(2))) curMode = 2;
				else if (entryValues.contains(Integer.toString(0))) curMode = 0;
				else curMode = -1;
				
				if (wifi) {
					mAccount.set(EAccSetting.GenbandAccWifiCallingMode, curMode.intValue());
				}
				else {
					mAccount.set(EAccSetting.GenbandMobileDataCallingMode, curMode.intValue());
				}
			}
		}
	}

	/**
	 * Only the first TLS entry is removed when the hide-TLS feature flag is set.
	 */
	private void updateSipTransportEntries(AbstractList<String> entries, AbstractList<String> entryValues) {
		boolean hideTls = mControllers.settings.getBool(ESetting.FeatureHideSipTransportTLS);
		if (hideTls) {
			for (int i = 0; i < entryValues.size(); ++i) {
				if (ESipTransportType.TLS.name().equals(entryValues.get(i))) {
					entries.remove(i);
					entryValues.remove(i);
					break;
				}
			}
		}
	}

	public String getPhytterRegisterUrl() {
		return mControllers.settings.getStr(ESetting.PhytterRegisterUrl);
	}

	public String getPhytterSettingsUrl() {
		return mControllers.settings.getStr(ESetting.PhytterSettingsUrl);
	}

	/**
	 * The account's stored username and password are handed out as the credentials for the points
	 * settings page.
	 */
	public String getPhytterSettingsUsername() {
		return mAccount.getStr(EAccSetting.UserName);
	}

	public String getPhytterSettingsPassword() {
		return mAccount.getStr(EAccSetting.Password);
	}

	public String getPhytterPurchasePointsUrl() {
		return mControllers.settings.getStr(ESetting.PhytterPurchasePointsUrl);
	}
	/**
	 * ************************************************************************
	 * IAccountsCtrlObserver implementation START
	 * ************************************************************************
	 */

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onVpnConnectionFailed(int errCode, String errString) {
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}
	/**
	 * Refreshes the view when the account being shown is among those changed; the loop stops at
	 * the first match, so one change gives one refresh.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
		for (Account acc : changes.getChangedAccounts()) {
			if (acc.getId() == mAccount.getId()) {
				firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH); 
				break;
			}
		}
	}
	/**
	 * ************************************************************************
	 * IAccountsCtrlObserver implementation END
	 * ************************************************************************
	 */
}
