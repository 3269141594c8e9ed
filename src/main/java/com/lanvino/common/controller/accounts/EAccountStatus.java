package com.lanvino.common.controller.accounts;

/**
 * Registration status of an account. Disabled is the only status of a disabled account; every
 * other status belongs to an enabled one.
 */
public enum EAccountStatus {
	Disabled,
	Unregistered,
	TryingToRegister,
	Registered,
	RegisteredOutboundOnly,
	RegistrationFailed,
	Deregistered;

	public boolean isEnabled() {
		return this != Disabled;
	}

	public boolean isRegistered() {
		return this == Registered || this == RegisteredOutboundOnly;
	}
}
