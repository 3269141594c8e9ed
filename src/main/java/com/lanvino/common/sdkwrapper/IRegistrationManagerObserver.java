package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Observer of RegistrationManager: an account's registration status changed (with the SDK's status
 * code, reason and message), or the VPN an account needs could not be used.
 */
public interface IRegistrationManagerObserver {

	void onAccountStatusChanged(Account account, EAccountStatus status, int sdkStatus, int sdkReason, String sdkMessage);

	void onVpnConnectionFailed(int errorCode, String message);
}
