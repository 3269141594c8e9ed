/*
 * Declares what the accounts controller offers callers: queries of the account list by filter,
 * type, nickname or id, account changes that report an EAccountResult, registration status and
 * primary account handling, voicemail counts, battery saver control and access to an
 * IAccountsProvider. Only signatures are given here, so each call's behaviour depends on the
 * implementing class.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.List;
import java.util.Map;

/**
 * Controller Actions of the accounts controller.
 */
public interface IAccountsCtrlActions {

	void reInit();

	void unregisterAllAccounts();

	int getAccountsSize();

	List<Account> getAccounts();

	/**
	 * The filter's pass(Account) decides, per account, whether it goes into the returned list.
	 */
	List<Account> getAccounts(IAccountsFilter filter);

	List<Account> getAccounts(EAccountType type);

	/**
	 * The types are varargs, so a caller may pass any number of EAccountType values, including
	 * none.
	 */
	List<Account> getActiveAccounts(EAccountType... types);

	List<Account> getActiveImAccountsForDomain(String domain);

	Account getActiveXMPPAccountForUserAndDomain(String user, String domain);

	List<Account> getActiveSyncableXmppAccounts();

	List<Account> getEnabledSyncableXmppAccounts();

	List<Account> getActiveImAccounts();

	List<Account> getImSipAccounts();

	List<Account> getEnabledAccounts(EAccountType... types);

	List<Account> getEnabledPushAccounts(EAccountType... types);

	List<Account> getAccountsWithActivePush(EAccountType... types);

	int getNumberActiveAccounts(EAccountType... types);

	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);

	Account getAccount(String accountNickname);

	Account getAccount(int accountId);

	/**
	 * The outcome is one of the EAccountResult constants, each of which can carry result details
	 * and an error message for the UI.
	 */
	EAccountResult createAccount(AccTemplate newAccountTemplate);

	EAccountResult changeAccount(Account changedAccount, boolean restart);

	EAccountResult removeAccount(Account accountToRemove);

	/**
	 * Returns an EAccountResult, while the disable calls below return nothing.
	 */
	EAccountResult enableAccount(Account accountToEnable);

	boolean accountCanMakeCall(Account account);

	void disableAccount(Account accountToDisable, boolean manually);

	void disableAllAccounts();

	void enableAllAccounts();

	Account getPrimaryAccount();

	boolean isPrimaryAccount(Account account);

	void setPrimaryAccount(Account newPrimaryAccount);

	void updateAccountPoints(Account account);

	/**
	 * Any EAccountStatus other than Disabled counts as enabled, and only Registered and
	 * RegisteredOutboundOnly count as registered.
	 */
	void setAccountStatus(Account account, EAccountStatus status);

	boolean isVideoEnabled(Account account);

	Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account);

	int getVMCountForAllMwiSubscribedActiveAccounts();

	int getUnsolicitedVMCountForAllActiveAccounts();

	int getVMCountForAllMwiSubscribedAccounts();

	boolean isThereUnsolicitedVMForActiveAccounts();

	boolean isThereVMForActiveAccounts();

	boolean isThereVM();

	boolean getInBatterySaver();

	void updateBatterySaverStatus();

	void enterBatterySaver(boolean force);

	void exitBatterySaver();

	void updateAccountPushState(Account account, boolean state);

	List<Account> getAccountsWithEnabledPWA();

	List<Account> getAccountsWithIMAPEnabled(EAccountType... types);

	List<Account> getActiveAccountsWithIMAPEnabled(EAccountType... types);

	boolean getEnteringBatterySaver();

	void unsubscribeAllGenbandFriends(boolean force);

	/**
	 * The provider gives read access through getAccounts(IAccountsFilter) and accepts
	 * IAccountsProviderObserver observers for changes.
	 */
	IAccountsProvider getAccountsProvider();
}
