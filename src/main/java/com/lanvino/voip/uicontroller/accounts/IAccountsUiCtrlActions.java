/*
 * Declares what UI code may ask of the accounts UI controller: account lists and counts, voicemail
 * checks, and account creation and state changes returning EAccountResult. It also covers the
 * primary account, a UI-held account action, and lookups of the network connection and interfaces.
 * AccountsUiCtrl implements it and returns itself as these actions.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;
import java.util.Map;

public interface IAccountsUiCtrlActions extends IUICtrlEvents {

    /**
     * Single state, eDefault; AccountsUiCtrl uses this enum as its UI state type.
     */
    public static enum EAccountsUiCtrlState implements IUIStateEnum {
        eDefault
    };
    
    void reInit();
    void unregisterAllAccounts();
    int getAccountsSize();
    List <Account> getAccounts();
    List <Account> getAccounts(EAccountType aType);
    List <Account> getActiveAccounts(EAccountType... aTypes);
    List <Account> getActiveImAccountsForDomain(String domain);
    List <Account> getActiveImAccounts();
    List <Account> getActiveAccountsWithEnabledSMS(EAccountType... aTypes);
    List <Account> getEnabledAccounts(EAccountType... a_type);
    List <Account> getEnabledPushAccounts(EAccountType... a_type);
    List <Account> getAccountsWithActivePush(EAccountType... a_type);
    int getNumberActiveAccounts(EAccountType... aType);
    Account getAccount(String nickname);
    int getVMCountForAllMwiSubscribedActiveAccounts();
    int getVMCountForAllMwiSubscribedAccounts();
    boolean isThereVMForActiveAccounts();
    boolean isThereVM();
    /**
     * AccountsUiCtrl attaches a localized error message to the results of these four methods.
     */
    EAccountResult createAccount(AccTemplate newAccountTemplate);
    EAccountResult changeAccount(Account changedAccount, boolean enableOnSaving);
    EAccountResult removeAccount(Account accountToRemove);
    /**
     * AccountsUiCtrl may return CellDataNotEnabled here without reaching the accounts controller.
     */
    EAccountResult enableAccount(Account account);
    boolean accountCanMakeCall(Account account);
    void disableAccount(Account account);
    Account getPrimaryAccount();
    boolean isPrimaryAccount(Account account);
    void setPrimaryAccount(Account primaryAccount);
    Map <IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account);
    void updateAccountPoints(Account account);
    boolean isVideoEnabled(Account account);
    /**
     * AccountsUiCtrl only stores this value and reads it back.
     */
    void setAccountAction(EAccountAction accountAction);
    EAccountAction getAccountAction();
    /**
     * AccountsUiCtrl answers None when the network controller is unavailable.
     */
    INetworkCtrlObserver.EConnType getConnectionType();
    NetworkController.NetworkInterfaceInfo getDirectConnNetworkInterface(boolean enforceUpdate);
    NetworkController.NetworkInterfaceInfo getVpnNetworkInterface(boolean enforceUpdate);
    NetworkController.NetworkInterfaceInfo getIpv6NetworkInterface(boolean enforceUpdate);
    IAccountsProvider getAccountsProvider();
}
