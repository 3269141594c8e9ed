package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.common.controller.accounts.Account;

/**
 * Told which account the user picked (null for none), or that the choice was cancelled.
 */
public interface IAccountSelectedObserver {
	void onAccountSelected(Account selectedAccount);

	void onAccountSelectionCanceled();
}
