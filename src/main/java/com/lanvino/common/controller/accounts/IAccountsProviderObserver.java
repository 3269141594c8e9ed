package com.lanvino.common.controller.accounts;

/**
 * Observer of an IAccountsProvider: told when the account list or one account's status changes.
 */
public interface IAccountsProviderObserver {

	void onAccountsChanged(AccountsChangeInfo changes);

	void onAccountStatusChanged(Account account);
}
