package com.lanvino.common.controller.accounts;

import com.lanvino.common.util.IObservable;

import java.util.List;

/**
 * Read access to the accounts, with observers for changes.
 */
public interface IAccountsProvider extends IObservable<IAccountsProviderObserver> {

	List<Account> getAccounts(IAccountsFilter filter);
}
