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

	/** Extra detail of the status, e.g. the server certificate of a failed TLS registration. */
	private String mTag;

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public boolean isEnabled() {
		return this != Disabled;
	}

	public boolean isRegistered() {
		return this == Registered || this == RegisteredOutboundOnly;
	}
}
