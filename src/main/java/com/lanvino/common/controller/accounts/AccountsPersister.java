package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the accounts and stores them through the settings persister: account slot i is the setting
 * "Account" + i (0 .. MaxAccounts-1), holding the account's settings map or null for a free slot; the
 * slot index is the account id. ESetting.PrimaryAccount holds the id of the primary account.
 * Writes are committed without a settings event, so only outside changes of the stored accounts
 * (upgrade, provisioning) lead to reloadAccounts.
 */
public class AccountsPersister {

	private static final String LOG_TAG = AccountsPersister.class.getSimpleName();

	private final ISettingsCtrlActions mSettings;
	private final ArrayList<Account> mAccounts = new ArrayList<Account>();
	private int mPrimaryAccountId = -1;

	public AccountsPersister(ISettingsCtrlActions settings) {
		mSettings = settings;
		loadAccounts(mAccounts);
		mPrimaryAccountId = readPrimaryAccountId(mAccounts);
	}

	// ---------------------------------------------------------------- storage

	private ESetting slotSetting(int slot) {
		return ESetting.valueOf("Account" + slot);
	}

	private void loadAccounts(List<Account> target) {
		target.clear();
		int maxAccounts = mSettings.getInt(ESetting.MaxAccounts);
		for (int i = 0; i < maxAccounts; i++) {
			Account account = null;
			try {
				account = (Account) mSettings.getSettingValue(slotSetting(i)).convert(null, Account.class);
			} catch (Exception e) {
				Log.e(LOG_TAG, "loadAccounts - can't read account slot " + i + ": " + e);
			}
			if (account != null) {
				account.setId(i);
				target.add(account);
			}
		}
	}

	private int readPrimaryAccountId(List<Account> accounts) {
		int id = mSettings.getInt(ESetting.PrimaryAccount);
		if (findById(accounts, id) == null) {
			id = accounts.isEmpty() ? -1 : accounts.get(0).getId();
		}
		return id;
	}

	private void writeSlot(SettingsCtrl.SettingsUpdateTransaction transaction, int slot, Account account) {
		if (account != null) {
			transaction.set(slotSetting(slot), account.getAccountSettings());
		} else {
			transaction.set(slotSetting(slot), (Map<EAccSetting, SettingValue>) null);
		}
	}

	private void commit(SettingsCtrl.SettingsUpdateTransaction transaction) {
		transaction.set(ESetting.PrimaryAccount, mPrimaryAccountId);
		transaction.commitUpdatesWithoutFiringEvent();
	}

	private static Account findById(List<Account> accounts, int id) {
		for (Account account : accounts) {
			if (account.getId() == id) {
				return account;
			}
		}
		return null;
	}

	/**
	 * When the primary account is gone, the first remaining account becomes primary.
	 */
	private boolean fixPrimaryAccount() {
		if (findById(mAccounts, mPrimaryAccountId) == null) {
			mPrimaryAccountId = mAccounts.isEmpty() ? -1 : mAccounts.get(0).getId();
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- queries

	public synchronized @NonNull List<Account> getAccounts() {
		return new ArrayList<Account>(mAccounts);
	}

	public synchronized @NonNull List<Account> getAccounts(IAccountsFilter filter) {
		ArrayList<Account> result = new ArrayList<Account>();
		for (Account account : mAccounts) {
			if (filter.pass(account)) {
				result.add(account);
			}
		}
		return result;
	}

	public @NonNull List<Account> getAccounts(final EAccountType type) {
		return getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.getType() == type;
			}
		});
	}

	public synchronized Account getAccount(IAccountsFilter filter) {
		for (Account account : mAccounts) {
			if (filter.pass(account)) {
				return account;
			}
		}
		return null;
	}

	public synchronized Account getAccount(String nickname) {
		if (nickname == null) {
			return null;
		}
		for (Account account : mAccounts) {
			if (nickname.equals(account.getStr(EAccSetting.Nickname))) {
				return account;
			}
		}
		return null;
	}

	public synchronized Account getAccount(int id) {
		return findById(mAccounts, id);
	}

	public synchronized Account getPrimaryAccount() {
		return findById(mAccounts, mPrimaryAccountId);
	}

	// ---------------------------------------------------------------- changes

	/**
	 * Returns true when the primary account changed.
	 */
	public synchronized boolean setPrimaryAccount(Account account) {
		if (account == null || findById(mAccounts, account.getId()) == null || account.getId() == mPrimaryAccountId) {
			return false;
		}
		mPrimaryAccountId = account.getId();
		commit(mSettings.startUpdateTransaction());
		return true;
	}

	/**
	 * True when another account (other id) already has this nickname.
	 */
	private boolean isNicknameTaken(String nickname, int exceptId) {
		for (Account account : mAccounts) {
			if (account.getId() != exceptId && nickname != null && nickname.equals(account.getStr(EAccSetting.Nickname))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates an account from the template in the first free slot (MaxAccountsReached without one).
	 * Nicknames are unique (DuplicateNickname).
	 */
	public synchronized AccountsChangeInfo addAccount(AccTemplate template) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		int maxAccounts = mSettings.getInt(ESetting.MaxAccounts);
		int slot = 0;
		while (slot < maxAccounts && findById(mAccounts, slot) != null) {
			slot++;
		}
		if (slot >= maxAccounts) {
			Log.e(LOG_TAG, "addAccount - max accounts reached.");
			changes.result = EAccountResult.MaxAccountsReached;
			return changes;
		}

		Account account = new Account(template);
		// A template without a nickname (the developer codes, migration) takes its account name, or user@domain.
		if (TextUtils.isEmpty(account.getStr(EAccSetting.Nickname))) {
			String name = account.getStr(EAccSetting.AccountName);
			account.set(EAccSetting.Nickname, TextUtils.isEmpty(name)
					? account.getStr(EAccSetting.UserName) + "@" + account.getStr(EAccSetting.Domain) : name);
		}
		if (isNicknameTaken(account.getStr(EAccSetting.Nickname), -1)) {
			changes.result = EAccountResult.DuplicateNickname;
			return changes;
		}
		account.applyChanges();
		account.setId(slot);
		mAccounts.add(account);
		changes.addedAccounts.add(account);
		changes.primaryAccountChanged = fixPrimaryAccount();

		SettingsCtrl.SettingsUpdateTransaction transaction = mSettings.startUpdateTransaction();
		writeSlot(transaction, slot, account);
		commit(transaction);
		return changes;
	}

	/**
	 * Stores the account's current values (pending changes are applied first) under its id; its
	 * nickname must stay unique (DuplicateNickname). It is reported as updated only when one of its
	 * values differs from the stored ones.
	 */
	public synchronized AccountsChangeInfo updateAccount(Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		Account stored = account == null ? null : findById(mAccounts, account.getId());
		if (stored == null) {
			changes.result = EAccountResult.NotFound;
			return changes;
		}
		if (isNicknameTaken(account.getStr(EAccSetting.Nickname), account.getId())) {
			changes.result = EAccountResult.DuplicateNickname;
			return changes;
		}
		Account saved = (Account) mSettings.getSettingValue(slotSetting(account.getId())).convert(null, Account.class);
		account.applyChanges();
		if (stored != account) {
			mAccounts.set(mAccounts.indexOf(stored), account);
		}
		if (!saved.getAccountSettings().equals(account.getAccountSettings())) {
			changes.updatedAccounts.add(account);
		}

		SettingsCtrl.SettingsUpdateTransaction transaction = mSettings.startUpdateTransaction();
		writeSlot(transaction, account.getId(), account);
		commit(transaction);
		return changes;
	}

	public synchronized AccountsChangeInfo removeAccount(Account account) {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		Account stored = account == null ? null : findById(mAccounts, account.getId());
		if (stored == null) {
			changes.result = EAccountResult.NotFound;
			return changes;
		}
		mAccounts.remove(stored);
		changes.removedAccounts.add(stored);
		changes.primaryAccountChanged = fixPrimaryAccount();

		SettingsCtrl.SettingsUpdateTransaction transaction = mSettings.startUpdateTransaction();
		writeSlot(transaction, stored.getId(), null);
		commit(transaction);
		return changes;
	}

	/**
	 * Reads the stored accounts again after they were changed outside this class. An account whose
	 * values are unchanged keeps its instance (and registration state); a changed one is replaced and
	 * keeps its status.
	 */
	public synchronized AccountsChangeInfo reloadAccounts() {
		AccountsChangeInfo changes = new AccountsChangeInfo();
		ArrayList<Account> loaded = new ArrayList<Account>();
		loadAccounts(loaded);

		ArrayList<Account> result = new ArrayList<Account>();
		for (Account newAcc : loaded) {
			Account oldAcc = findById(mAccounts, newAcc.getId());
			if (oldAcc == null) {
				result.add(newAcc);
				changes.addedAccounts.add(newAcc);
			} else if (oldAcc.getAccountSettings().equals(newAcc.getAccountSettings())) {
				result.add(oldAcc);
			} else {
				if (newAcc.isEnabled() && oldAcc.getAccountStatus() != EAccountStatus.Disabled) {
					newAcc.setAccountStatus(oldAcc.getAccountStatus());
				}
				result.add(newAcc);
				changes.updatedAccounts.add(newAcc);
			}
		}
		for (Account oldAcc : mAccounts) {
			if (findById(loaded, oldAcc.getId()) == null) {
				changes.removedAccounts.add(oldAcc);
			}
		}
		mAccounts.clear();
		mAccounts.addAll(result);

		int primaryId = readPrimaryAccountId(mAccounts);
		if (primaryId != mPrimaryAccountId) {
			mPrimaryAccountId = primaryId;
			changes.primaryAccountChanged = true;
		}
		return changes;
	}
}
