package com.lanvino.common.controller.accounts;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the accounts controller: account list, status, primary account and voicemail changes.
 */
public interface IAccountsCtrlObserver extends IRealCtrlObserver {

	void onAccountsChanged(AccountsChangeInfo changes);

	void onAccountStatusChanged(Account account);

	void onPrimaryAccountChanged(Account primaryAccount);

	void onAccountVMNumberChanged(VoiceMail voiceMail);

	void onVpnConnectionFailed(int errCode, String msg);
}
