/*
 * Callbacks from the accounts UI controller: the account list changed, the primary account
 * changed, an account's status changed, or a voice mail number changed, each carrying the affected
 * data.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the accounts UI controller.
 */
public interface IAccountsUiCtrlObserver extends IUICtrlObserver {

	void onAccountsChanged(AccountsChangeInfo changes);

	void onPrimaryAccountChanged(Account account);

	void onAccountStatusChanged(Account account);

	void onAccountVMNumberChanged(VoiceMail voiceMail);
}
