/*
 * Turns the accounts from the global accounts provider into a list of row items and tells its
 * subscriber when that list changes. start stores the screen's selection data, builds the list and
 * attaches an observer; each account or status change rebuilds the whole list and fires
 * ACCOUNT_LIST_CHANGED. The adapter reads the list through the data provider object. selectAccount
 * records the choice and hands it to the caller's listener, whose answer decides whether the
 * screen closes.
 */
package com.lanvino.voip.ui.v2.accountselect;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProviderObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for {@link AccountSelectScreen}. It handles the business logic 
 * for the list representation of the accounts.
 */
public class AccountSelectPresenter extends AbstractPresenter {

	public static class AccountSelectData {
		public static final String TAG = AccountSelectData.class.getSimpleName();
		
		// If the IAccountSelectListener returns false 
		// (e.g.) not selected account, then the select
		// screen will not be dismissed.
		public IAccountSelectListener accountSelectListener;
		/**
		 * Null means every account is listed, because getFilter falls back to IAccountsFilter.ALL.
		 */
		public IAccountsFilter accountsFilter;
		/**
		 * Matched by id to set each row's selected flag; selectAccount overwrites it.
		 */
		public Account selectedAccount;
		
		public AccountSelectData() {}
		
		public AccountSelectData(IAccountSelectListener listener, IAccountsFilter filter, Account selected) {
			this.accountSelectListener = listener;
			this.accountsFilter = filter;
			this.selectedAccount = selected;
		}
	}
	
	// Callback interface for sending/forwarding user's choice of account.
	public interface IAccountSelectListener {
		/**
		 * Called on account's selection from the UI.
		 * @param account The {@link Account} object that was selected.
		 * @return true for successful operation or false if screen shouldn't be cancelled
		 */
		boolean onAccountSelected(Account account);
	}
	
	public enum Events implements IPresenterEventTypeEnum {
		ACCOUNT_LIST_CHANGED;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}		
	}
	
	/**
	 * Cleared and refilled in place, never replaced, so the data provider handed to the adapter
	 * keeps pointing at the current rows.
	 */
	private List<AccountSelectListItem> mAccountItemList = new ArrayList<AccountSelectListItem>();
	private AccountSelectData mData;
	
	/**
	 * A null argument keeps the data from an earlier start. The list is built before the observer
	 * is attached, and the refresh fires ACCOUNT_LIST_CHANGED, so a subscriber must already be
	 * registered to see it.
	 */
	public void start(AccountSelectData data) {
		if (data != null) {
			mData = data;
		}
		
		refreshAccountItemList();
		Controllers.get().accounts.getAccountsProvider().attachObserver(mAccountsProviderObserver);
	}
	
	public void stop() {
		Controllers.get().accounts.getAccountsProvider().detachObserver(mAccountsProviderObserver);
	}
	
	public ISimpleDataProvider<AccountSelectListItem> getAccountListDataProvider() {
		return mAccountListDataProvider;
	}
	
	private ISimpleDataProvider<AccountSelectListItem> mAccountListDataProvider = 
			new ISimpleDataProvider<AccountSelectListItem>() {

		@Override
		public int getItemsCount() {
			return mAccountItemList != null ? mAccountItemList.size() : 0;
		}

		@Override
		public AccountSelectListItem getItemAt(int index) {
			return mAccountItemList.get(index);
		}

		@Override
		public void clean() {
			// Empties the same list that refreshAccountItemList fills; the next refresh fills it
			// again.
			mAccountItemList.clear();
		}		
	};
	
	/**
	 * Any change to the set of accounts or to one account's status rebuilds the whole list rather
	 * than patching a single row.
	 */
	private IAccountsProviderObserver mAccountsProviderObserver = new IAccountsProviderObserver() {
		
		@Override
		public void onAccountsChanged(AccountsChangeInfo changeInfo) {
			refreshAccountItemList();
		}
		
		@Override
		public void onAccountStatusChanged(Account account) {
			refreshAccountItemList();
		}
	};
	
	private void refreshAccountItemList() {
		List<Account> accounts = Controllers.get().accounts.getAccountsProvider().getAccounts(getFilter());
		Account selectedAccount = getSelectedAccount();
		
		mAccountItemList.clear();
		for(Account acc : accounts) {
			// Selected is true only when the ids match; info joins three settings, so user name
			// "100" and domain "host" give "100@host".
			AccountSelectListItem item = new AccountSelectListItem(
					acc.getId(), 
					selectedAccount != null && selectedAccount.getId() == acc.getId(),
					acc.getType(), 
					acc.getAccountStatus(), 
					acc.getStr(EAccSetting.AccountName),
					acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain));
			mAccountItemList.add(item);
		}
		
		firePresenterEvent(Events.ACCOUNT_LIST_CHANGED);
	}
	
	private IAccountsFilter getFilter() {
		return mData != null && mData.accountsFilter != null ? mData.accountsFilter : IAccountsFilter.ALL;
	}
	
	private Account getSelectedAccount() {
		return mData == null ? null : mData.selectedAccount;
	}
	
	public boolean selectAccount(AccountSelectListItem listItem) {
		Account account = Controllers.get().accounts.getAccount(listItem.id);
		if (mData != null) {
			mData.selectedAccount = account;
			if (mData.accountSelectListener != null) {
				return mData.accountSelectListener.onAccountSelected(account);
			}
		}
		// With no data or no listener the result is false, so the screen stays open.
		return false;
	}
}
