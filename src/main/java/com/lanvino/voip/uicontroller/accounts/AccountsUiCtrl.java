/*
 * Bridges the accounts controller to the UI layer. It registers itself as an observer of the
 * accounts controller and relays account, primary-account, account-list and voicemail events to
 * its own UI observers. Most account queries are answered by delegating to the controller's action
 * interface. Account status changes also raise user alerts: a TLS registration failure opens a
 * certificate error dialog. While the app is in the background with the registration-alert setting
 * on, a failure and the following re-registration each raise a dialog, tracked per account id.
 * Enabling an account is first checked against the data connection and cellular-call settings, and
 * results of create, change, remove and enable get a localized error message before being
 * returned.
 */
package com.lanvino.voip.uicontroller.accounts;

import android.text.format.DateUtils;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts both as the action interface handed to UI code and as an accounts controller observer; its
 * only UI state is eDefault.
 */
public class AccountsUiCtrl
        extends
        SpecUICtrl <IAccountsUiCtrlObserver, IAccountsUiCtrlActions,
                IAccountsUiCtrlActions.EAccountsUiCtrlState> implements
        IAccountsUiCtrlActions, IUIBaseType.Accounts, IAccountsCtrlObserver {
    
    /**
     * Settings UI actions, read for the background registration alert, the cellular-call
     * permission and the genband branding check.
     */
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    /**
     * Accounts controller actions resolved once in the constructor; nearly every query and
     * mutation here is forwarded to it.
     */
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * UI-chosen account action, only stored and returned by the setter and getter; nothing else in
     * this class reads it.
     */
    private EAccountAction mAccountAction;
    private IUIController mUiCtrl;
    private IRealCtrlBase<IControllerObserver, IController> mController;
    /**
     * Per account id, true while a background registration-failure alert has been shown and no
     * later Registered or Disabled event has cleared it; created lazily, so null means no
     * background status change has been tracked yet.
     */
    private HashMap<Integer, Boolean> mFailedBefore;
    /**
     * Incremented when an unflagged registration failure arrives in the background (twice if no
     * connection type is known) and set back to zero on the other status paths.
     */
    private int failureCounter = 0;
    
    /**
     * Resolves the accounts controller actions and settings UI actions once, then attaches to the
     * accounts controller's observable so status and list changes reach this object;
     * onUiCtrlShutDown is the matching detach.
     */
    public AccountsUiCtrl(IUIController uiCtrl,
            IRealCtrlBase <IControllerObserver, IController> ctrl) {
        mUiCtrl = uiCtrl;
        mController = ctrl;
        mAccountsCtrl = ctrl.getEvents().getAccountsCtrl().getEvents();
        mSettingsUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents();
        mController.getEvents().getAccountsCtrl().getObservable()
                .attachObserver(this);
    }

    /**
     * The controller implements its own actions interface, so callers receive this same instance.
     */
    public IAccountsUiCtrlActions getUICtrlEvents(){
        return this;
    }
    
    @Override
    public Object[] getParams() {
        return null;
    }

    /**
     * Must pair with the attach in the constructor; without it the accounts controller keeps
     * calling this instance after the UI is gone.
     */
    public void onUiCtrlShutDown() {
        mController.getEvents().getAccountsCtrl().getObservable()
                .detachObserver(this);
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // UI observers are notified first, so they see the new status whether or not an alert
        // follows.
        fireOnAccountStatusChanged(account);

        // check if TLS failure
        if (account.getAccountStatus() == EAccountStatus.RegistrationFailed
                && account.getAccountStatusTag() != null
                && account
                        .getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS) {

            // Message is the localized certificate error, a blank line, then the status tag of the
            // failed account. This branch is tested before the background check, so TLS failures
            // alert in the foreground too and never touch mFailedBefore.
            StringBuffer sBuf = new StringBuffer(500);

            sBuf.append(LocalString.getStr(R.string.tTlsCertError));
            sBuf.append("\n\n");
            sBuf.append(account.getAccountStatusTag());

            SimpleNotification notif = new SimpleNotification(sBuf.toString(),
                    LocalString.getStr(R.string.tTlsRegistrationError), -1);
            mUiCtrl.showNotification(R.id.dlgIdTlsCertError, notif);
            failureCounter = 0;
        } // check if Alert on Reg Reset is enabled
        else if (ApplicationState.get().isBackground()
                && mSettingsUiCtrl.getBool(ESetting.ShowRegIssueAlert)) {
            // State changed from something to Disabled
            if (account.getAccountStatus() == EAccountStatus.Disabled) {
                failureCounter = 0;
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                }
                // A disabled account loses its flag, so a failure after it is enabled again alerts
                // anew.
                mFailedBefore.remove(account.getId());
                mFailedBefore.put(account.getId(), false);
            }  // Registration Failed
            else if (account.getAccountStatus() == EAccountStatus.RegistrationFailed) {
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                }

                // An account already flagged stays silent, giving one failure alert per failure
                // period until it registers or is disabled.
                if (mFailedBefore.get(account.getId()) != null
                        && mFailedBefore.get(account.getId())) {
                    // Don't show the alert, it was shown before
                    failureCounter = 0;
                } else {
                    failureCounter++;
                    IConnectivityCtrlObserver.EDataConType eDataConType = mController
                            .getEvents().getNetworkCtrl().getEvents()
                            .getConnectivityCtrl().getConnectionType();
                    // A null connection type counts as an extra failure.
                    if (eDataConType == null) {
                        failureCounter++;
                    }
                    if (failureCounter >= 1) {
                        failureCounter = 0;

                        // Flagging the account true suppresses repeat failure alerts and arms the
                        // recovery dialog for its next Registered event.
                        mFailedBefore.remove(account.getId());
                        mFailedBefore.put(account.getId(), true);

                        StringBuffer sBuf = new StringBuffer(128);
                        // formatDateRange with equal start and end renders this single moment with
                        // weekday, date, year and time; it is appended in parentheses to the
                        // message.
                        long dtime = System.currentTimeMillis();
                        java.lang.CharSequence dateClause = DateUtils
                                .formatDateRange(
                                        Utils.getContext(),
                                        dtime,
                                        dtime,
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_SHOW_YEAR
                                                | DateUtils.FORMAT_SHOW_WEEKDAY
                                                | DateUtils.FORMAT_SHOW_TIME);
                        // The failure text names the account by its DisplayName setting.
                        sBuf.append(LocalString.getStr(
                                R.string.tRegistrationFailed,
                                account.getStr(EAccSetting.DisplayName)));

                        SimpleNotification notif = new SimpleNotification(sBuf
                                .toString() + " (" + dateClause + ")",
                                LocalString.getStr(R.string.tRegistrationError),
                                -1);
                        mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange,
                                notif);

                        // This path runs only while the app is in the background, so the main
                        // activity is also brought forward with the dialog.
                        mUiCtrl.bringMainActivityToForeground(null);
                    }
                }
            }  // Registered
            else if (account.getAccountStatus() == EAccountStatus.Registered) {
                failureCounter = 0;
                
                // Only an account flagged by a shown failure alert gets the recovery dialog; an
                // account with no entry or a false entry registers silently.
                if(mFailedBefore != null && mFailedBefore.get(account.getId()) != null && mFailedBefore.get(account.getId())){
                    StringBuffer sBuf = new StringBuffer(128);
                    long dtime = System.currentTimeMillis();
                    java.lang.CharSequence dateClause = DateUtils
                            .formatDateRange(
                                    Utils.getContext(),
                                    dtime,
                                    dtime,
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_WEEKDAY
                                            | DateUtils.FORMAT_SHOW_TIME);
                    sBuf.append(LocalString.getStr(R.string.tRegistrationSucceeded,
                            account.getStr(EAccSetting.DisplayName)));
                    SimpleNotification notif = new SimpleNotification(sBuf.toString()+ " (" + dateClause + ")",
                            LocalString.getStr(R.string.tReRegister), -1);
                    mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, notif);
                    mUiCtrl.bringMainActivityToForeground(null);
                }
               
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                }
                // The flag is cleared after the check above, so each failure alert is followed by
                // at most one recovery dialog.
                mFailedBefore.remove(account.getId());
                mFailedBefore.put(account.getId(), false);
            }
            else {
                // Other statuses in the background leave mFailedBefore unchanged.
                failureCounter = 0;
            }
        }
        else {
            // In the foreground, or with alerts off, no flag is set, so a failure seen here does
            // not lead to a recovery dialog later.
            failureCounter = 0;
        }
    }

    public void onPrimaryAccountChanged(final Account primaryAccount) {
        fireOnPrimaryAccountChanged(primaryAccount);
    }

    public void onAccountsChanged(AccountsChangeInfo changes) {
        fireOnAccountsChanged(changes);
    }

    public void reInit() {
        mAccountsCtrl.reInit();
    }

    public void unregisterAllAccounts() {
        mAccountsCtrl.unregisterAllAccounts();
    }
    
    /**
     * These queries pass their arguments to the accounts controller and return its result
     * directly.
     */
    public int getAccountsSize() {
        return mAccountsCtrl.getAccountsSize();
    }

    public List <Account> getAccounts() {
        return mAccountsCtrl.getAccounts();
    }

    public List <Account> getAccounts(EAccountType a_type) {
        return mAccountsCtrl.getAccounts(a_type);
    }

    public List <Account> getActiveAccounts(EAccountType... a_types) {
        return mAccountsCtrl.getActiveAccounts(a_types);
    }
    
    public List <Account> getActiveImAccountsForDomain(String domain) {
        return mAccountsCtrl.getActiveImAccountsForDomain(domain);
    }
    
    public List <Account> getActiveImAccounts() {
        return mAccountsCtrl.getActiveImAccounts();
    }
    
    public List <Account> getActiveAccountsWithEnabledSMS(EAccountType... a_types) {
        return mAccountsCtrl.getActiveAccountsWithEnabledSMS(a_types);
    }
    
    public List <Account> getEnabledAccounts(EAccountType... a_types) {
        return mAccountsCtrl.getEnabledAccounts(a_types);
    }
    
    public List <Account> getEnabledPushAccounts(EAccountType... a_types) {
        return mAccountsCtrl.getEnabledPushAccounts(a_types);
    }
    
    public List <Account> getAccountsWithActivePush(EAccountType... a_types) {
        return mAccountsCtrl.getAccountsWithActivePush(a_types);
    }

    public int getNumberActiveAccounts(EAccountType... a_type) {
        return mAccountsCtrl.getNumberActiveAccounts(a_type);
    }

    public Account getAccount(String a_nickname) {
        return mAccountsCtrl.getAccount(a_nickname);
    }
    
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
    }

    public int getVMCountForAllMwiSubscribedAccounts() {
        return mAccountsCtrl.getVMCountForAllMwiSubscribedAccounts();
    }

    public boolean isThereVMForActiveAccounts() {
        return mAccountsCtrl.isThereVMForActiveAccounts();
    }

    public boolean isThereVM() {
        return mAccountsCtrl.isThereVM();
    }

    public EAccountResult createAccount(final AccTemplate a_newAccountTemplate) {
        // The controller result goes through updatetErrorMessageForAccountResult so the returned
        // constant carries a localized message.
        return updatetErrorMessageForAccountResult(mAccountsCtrl
                .createAccount(a_newAccountTemplate));
    }

    public EAccountResult changeAccount(Account a_changedAccount,
            boolean enableOnSaving) {
        return updatetErrorMessageForAccountResult(mAccountsCtrl
                .changeAccount(a_changedAccount, enableOnSaving));
    }

    public EAccountResult removeAccount(Account a_accountToRemove) {
        return updatetErrorMessageForAccountResult(mAccountsCtrl
                .removeAccount(a_accountToRemove));
    }

    /**
     * Refuses when the connection cannot carry the account: on cellular data with either the
     * global Allow3gCall setting or the account's own flag off, or when no connection type is
     * known. Example: on cellular with the setting on but the account flag off, a dialog is shown
     * and CellDataNotEnabled returned without calling the controller.
     */
    public EAccountResult enableAccount(Account a_accountToEnable) {
        
        EAccountResult result;
        
        IConnectivityCtrlObserver.EDataConType eDataConType = mController
                .getEvents().getNetworkCtrl().getEvents()
                .getConnectivityCtrl().getConnectionType();

        boolean bAllow3gCalls = mSettingsUiCtrl
                .getBool(ESetting.Allow3gCall);
        boolean bAllow3gCallsAcc = a_accountToEnable.getAllow3gCallAcc();

        // && binds tighter than ||, so a null connection type blocks regardless of the cellular
        // settings.
        if ((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell)
                && (bAllow3gCalls == false || bAllow3gCallsAcc == false)
                || eDataConType == null) {

            String notifMessage;

            // Message choice runs genband branding first, then the VoipOverCellCateg visibility,
            // then null type versus blocked cellular; each starts with the failed-registration
            // text naming the AccountName setting.
            if (mSettingsUiCtrl.genbandEnabled()) {
                notifMessage = LocalString.getStr(R.string.tRegistrationFailed,
                        a_accountToEnable.getStr(EAccSetting.AccountName))
                        + "\n\n"
                        + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabledGenband);
            } else {
                EGuiVisibility guiVis = ClientConfig.get()
                        .getGuiVisibility("VoipOverCellCateg");
                if (guiVis != null && guiVis == EGuiVisibility.Enabled) {
                    notifMessage = LocalString.getStr(R.string.tRegistrationFailed,
                            a_accountToEnable.getStr(EAccSetting.AccountName))
                            + "\n\n"
                            + LocalString.getStr(R.string.tCellDataConnectionIsNotEnabled);
                } else {
                    if (eDataConType == null) {
                        notifMessage = LocalString.getStr(R.string.tRegistrationFailed,
                                a_accountToEnable.getStr(EAccSetting.AccountName))
                                + "\n\n"
                                + LocalString
                                        .getStr(R.string.tNoDataNetworkAvailable);
                    } else {
                        notifMessage = LocalString.getStr(R.string.tRegistrationFailed,
                                a_accountToEnable.getStr(EAccSetting.AccountName))
                                + "\n\n"
                                + LocalString.getStr(R.string.tNoWifiConnection);
                   }
                }
            }
            SimpleNotification notif = new SimpleNotification(notifMessage,
                    SimpleNotification.DEF_TITLE, -1);
            mUiCtrl.showNotification(R.id.dlgIdCellConnectionNotEnabled, notif);
            // This result does not pass through updatetErrorMessageForAccountResult, so no error
            // message is set on it here.
            result = EAccountResult.CellDataNotEnabled;
        }
        else {
            EAccountResult result2 = mAccountsCtrl
                    .enableAccount(a_accountToEnable);
            if (result2 == EAccountResult.LicenseCheckFailed) {
                INotificationsUiController stBarUiCtrl = mUiCtrl
                        .getStatusBarUICBase().getUICtrlEvents();
                INetworkCtrlEvents networkCtrl = mController
                        .getEvents().getNetworkCtrl().getEvents();
                if (stBarUiCtrl != null) {
                    StatusMessage statMsg = new StatusMessage();
                    statMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
                    statMsg.Title = LocalString
                            .getStr(R.string.tLicenseErrorTitle);
                    // The license message text depends on whether the network controller reports
                    // no connection.
                    if (networkCtrl.getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
                        statMsg.Message = LocalString
                                .getStr(R.string.tLicenseVerificationDidNotPassNoNetwork);
                    } else {
                        statMsg.Message = LocalString
                                .getStr(R.string.tLicenseVerificationDidNotPass);
                    }
                    stBarUiCtrl.sendNewMsg(statMsg);
                }
            }
            // The mapped result is returned for every controller outcome, including a license
            // failure.
            result = updatetErrorMessageForAccountResult(result2); 
        }
        
        return result;
    }

    public boolean accountCanMakeCall(Account account) {
        return mAccountsCtrl.accountCanMakeCall(account);
    }
    
    public void disableAccount(Account a_accountToDisable) {
        // The controller is always called with true as its second argument.
        mAccountsCtrl.disableAccount(a_accountToDisable, true);
    }
    
    public Account getPrimaryAccount() {
        return mAccountsCtrl.getPrimaryAccount();
    }

    public boolean isPrimaryAccount(Account account) {
        return mAccountsCtrl.isPrimaryAccount(account);
    }
    
    public void setPrimaryAccount(Account a_primaryAccount) {
        mAccountsCtrl.setPrimaryAccount(a_primaryAccount);
    }
    
    public Map <IGuiKey, EGuiVisibility> getAccGuiVisibilities(
            Account a_account) {
        return mAccountsCtrl.getAccGuiVisibilities(a_account);
    }
    
    public void updateAccountPoints(Account a_account) {
        mAccountsCtrl.updateAccountPoints(a_account);
    }
    
    public boolean isVideoEnabled(Account a_account) {
        return mAccountsCtrl.isVideoEnabled(a_account);
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and hands it to the
     * inherited notifyObserver; the final parameter lets the anonymous class capture it.
     */
    private void fireOnAccountsChanged(final AccountsChangeInfo changes) {
        notifyObserver(new INotificationAction <IAccountsUiCtrlObserver>() {
            public void execute(IAccountsUiCtrlObserver a_observer) {
                a_observer.onAccountsChanged(changes);
            }
        });
    }

    private void fireOnPrimaryAccountChanged(final Account account) {
        notifyObserver(new INotificationAction <IAccountsUiCtrlObserver>() {
            public void execute(IAccountsUiCtrlObserver a_observer) {
                a_observer.onPrimaryAccountChanged(account);
            }
        });
    }

    private void fireOnAccountStatusChanged(final Account account) {
        notifyObserver(new INotificationAction <IAccountsUiCtrlObserver>() {
            public void execute(IAccountsUiCtrlObserver a_observer) {
                a_observer.onAccountStatusChanged(account);
            }
        });
    }

    private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail) {
        notifyObserver(new INotificationAction <IAccountsUiCtrlObserver>() {
            public void execute(IAccountsUiCtrlObserver a_observer) {
                a_observer.onAccountVMNumberChanged(voiceMail);
            }
        });
    }

    /**
     * Maps the setting reported with EmptyMandatoryField to the field title shown to the user;
     * settings other than the five listed return null.
     */
    private String getTitleOfMandatoryField(EAccSetting a_s) {

        if (a_s == EAccSetting.Nickname) {
            return LocalString.getStr(R.string.tNickname);
        } else if (a_s == EAccSetting.AccountName) {
            // the account name field is shown with the nickname title
            return LocalString.getStr(R.string.tNickname);
        } else if (a_s == EAccSetting.UserName) {
            return LocalString.getStr(R.string.tUserName);
        } else if (a_s == EAccSetting.Domain) {
            return LocalString.getStr(R.string.tSipDomain);
        } else if (a_s == EAccSetting.Password) {
            return LocalString.getStr(R.string.tPassword);
        }
        return null;
    }

    /**
     * Sets the message on the result constant itself and returns that same constant; enum
     * constants are single shared instances, so the message stays on it for later readers. Results
     * not listed keep their previous message, and a null result throws NullPointerException at the
     * switch.
     */
    private EAccountResult updatetErrorMessageForAccountResult(EAccountResult as) {
        switch (as) {
        case Success:
            as.setErrorMessage("");
            break;
        case DuplicateNickname:
            as.setErrorMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
            break;
        case MaxAccountsReached:
            as.setErrorMessage("");
            break;
        case EmptyMandatoryField:
            // getResultDetails must hold the EAccSetting of the empty field; any other type fails
            // the cast with ClassCastException.
            as.setErrorMessage(String.format(
                    LocalString.getStr(R.string.tMandatoryFieldMissing),
                    getTitleOfMandatoryField((EAccSetting) as
                            .getResultDetails())));
            break;
        case NotUniqueUserDomain:
            as.setErrorMessage(LocalString.getStr(R.string.tAccountWithTheUsernameAndDomainAlreadyExists));
            break;
        case NotFound:
            as.setErrorMessage("");
            break;

        }
        return as;
    }

    @Override
    public void setAccountAction(EAccountAction eAccountAction) {
        mAccountAction = eAccountAction;
    }

    @Override
    public EAccountAction getAccountAction() {
        return mAccountAction;
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
        fireOnAccountVMNumberChanged(voiceMail);
    }

    @Override
    public void onVpnConnectionFailed(int reason, String server) {
        // Posts a network-category error to the status bar with the server as its detail text.
        mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(LocalString.getStr(R.string.tVpnFailure), server, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
    }

    @Override
    public INetworkCtrlObserver.EConnType getConnectionType() {
        // Stays None when the network controller or its events are absent.
        INetworkCtrlObserver.EConnType type = INetworkCtrlObserver.EConnType.None;
        INetworkCtrlEvents networkEvents;
        IRealCtrlBase <INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController
                .getEvents().getNetworkCtrl();

        if (networkCtrl != null) {
            networkEvents = networkCtrl.getEvents();
            type = (networkEvents != null) ? networkEvents
                    .getConnectionStatus() : INetworkCtrlObserver.EConnType.None;
        }
        
        return type;
    }

    @Override
    public NetworkController.NetworkInterfaceInfo getDirectConnNetworkInterface(
            boolean enforceUpdate) {

        // enforceUpdate is passed straight through to the network controller.
        return mController.getEvents().getNetworkCtrl()
                .getEvents()
                .getDirectConnNetworkInterface(enforceUpdate);
    }

    @Override
    public NetworkController.NetworkInterfaceInfo getVpnNetworkInterface(boolean enforceUpdate) {

        return mController.getEvents().getNetworkCtrl()
                .getEvents().getVpnNetworkInterface(enforceUpdate);
    }

    @Override
    public NetworkController.NetworkInterfaceInfo getIpv6NetworkInterface(boolean enforceUpdate) {
        return mController.getEvents().getNetworkCtrl()
                .getEvents().getIpv6NetworkInterface(enforceUpdate);
    }

    @Override
    public IAccountsProvider getAccountsProvider() {
        return mAccountsCtrl.getAccountsProvider();
    }

}
