package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

/**
 * Told when a registration statechart moves an account to a new status.
 */
public interface IRegStatusObserver {

	/**
	 * The raw status, reason and message the SDK gave with a status change.
	 */
	class SdkRegInfo {
		public final int sdkStatus;
		public final int sdkReason;
		public final String sdkMessage;

		public SdkRegInfo(int sdkStatus, int sdkReason, String sdkMessage) {
			this.sdkStatus = sdkStatus;
			this.sdkReason = sdkReason;
			this.sdkMessage = sdkMessage;
		}
	}

	void onRegStatusChanged(Account account, EAccountStatus newStatus, SdkRegInfo info);
}
