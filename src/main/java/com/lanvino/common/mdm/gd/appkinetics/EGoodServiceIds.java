package com.lanvino.common.mdm.gd.appkinetics;

/**
 * Good Dynamics (AppKinetics) services the application asks other applications for.
 */
public enum EGoodServiceIds
{
	OPEN_URL("com.good.gdservice.open-url.http"),
	SEND_EMAIL("com.good.gdservice.send-email");

	private final String mId;

	EGoodServiceIds(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
