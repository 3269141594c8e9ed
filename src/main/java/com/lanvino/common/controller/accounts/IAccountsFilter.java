/*
 * Predicates that pick accounts from a list; a caller hands one to an accounts provider, as
 * RegManager does with ENABLED when logging in every enabled account. The combined filters AND an
 * account type check with either the enabled flag or the registered state of the account's current
 * status.
 */
package com.lanvino.common.controller.accounts;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

public interface IAccountsFilter{
	
	/**
	 * Returns true to keep the account; each filter here reads only the account's type, enabled
	 * flag, registration status or a boolean setting.
	 */
	public boolean pass(@NonNull Account account);
	
	IAccountsFilter ALL = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return true;
		}
	};

	IAccountsFilter SIP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getType() == EAccountType.Sip;
		}
	};

	IAccountsFilter XMPP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getType() == EAccountType.Xmpp;
		}
	};

	IAccountsFilter ENABLED = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.isEnabled();
		}
	};

	IAccountsFilter ENABLED_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.isEnabled() && account.getType() == EAccountType.Sip;
		}
	};

	IAccountsFilter ENABLED_XMPP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.isEnabled() && account.getType() == EAccountType.Xmpp;
		}
	};

	/**
	 * Active means the current status reports registered, whether or not the account is enabled;
	 * ACTIVE_SIP and ACTIVE_XMPP add the type check on top of this.
	 */
	IAccountsFilter ACTIVE = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getAccountStatus().isRegistered();
		}
	};

	IAccountsFilter ACTIVE_SIP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getAccountStatus().isRegistered() && account.getType() == EAccountType.Sip;
		}
	};

	IAccountsFilter ACTIVE_XMPP = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getAccountStatus().isRegistered() && account.getType() == EAccountType.Xmpp;
		}
	};
	
	/**
	 * Unlike the other ACTIVE variants this one ignores the account type: any registered account
	 * whose IsIMPresence setting is true passes.
	 */
	IAccountsFilter ACTIVE_IM = new IAccountsFilter() {
		@Override
		public boolean pass(@NonNull Account account) {
			return account.getAccountStatus().isRegistered() && account.getBool(EAccSetting.IsIMPresence);
		}
	};
	
}
