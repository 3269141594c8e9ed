package com.lanvino.common.controller.provisioning;

/**
 * Kind of user, as the login response's userProfile names it: SOLO for a user who signed up
 * alone, MANAGED for a user whose accounts an administrator provisions, NONE otherwise.
 */
public enum EUserType {
	NONE(""),
	SOLO("solo"),
	MANAGED("managed");

	private final String mXmlValue;

	EUserType(String xmlValue) {
		mXmlValue = xmlValue;
	}

	/** The userProfile value of the login response for this kind of user. */
	public String getXmlValue() {
		return mXmlValue;
	}
}
