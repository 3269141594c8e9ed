package com.lanvino.common.controller.collaboration.account;

/**
 * The registration state of a collaboration (VCCS) account, with the state code the SDK uses.
 */
public enum EAccountState {
	UNREGISTERED(0),
	WAITING_TO_REGISTER(1),
	REGISTERED(2);

	private final int mCode;

	EAccountState(int aCode) {
		mCode = aCode;
	}

	/** The state with the SDK's code, or null for an unknown code. */
	public static EAccountState findState(int aCode) {
		for (EAccountState state : values()) {
			if (state.mCode == aCode)
				return state;
		}
		return null;
	}
}
