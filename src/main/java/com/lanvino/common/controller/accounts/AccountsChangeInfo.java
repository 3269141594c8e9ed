package com.lanvino.common.controller.accounts;

import java.util.ArrayList;
import java.util.List;

/**
 * What one change of the account list did: its result, the accounts added, updated and removed, and
 * whether the primary account changed.
 */
public class AccountsChangeInfo {

	public EAccountResult result = EAccountResult.Success;
	public List<Account> addedAccounts = new ArrayList<Account>();
	public List<Account> updatedAccounts = new ArrayList<Account>();
	public List<Account> removedAccounts = new ArrayList<Account>();
	public boolean primaryAccountChanged = false;

	public EAccountResult getResult() {
		return result;
	}

	public List<Account> getAddedAccounts() {
		return addedAccounts;
	}

	public List<Account> getChangedAccounts() {
		return updatedAccounts;
	}

	public List<Account> getRemovedAccounts() {
		return removedAccounts;
	}

	public boolean isPrimaryAccountChanged() {
		return primaryAccountChanged;
	}

	public boolean hasChanges() {
		return !addedAccounts.isEmpty() || !updatedAccounts.isEmpty() || !removedAccounts.isEmpty() || primaryAccountChanged;
	}
}
