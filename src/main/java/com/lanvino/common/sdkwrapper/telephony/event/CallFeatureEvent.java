package com.lanvino.common.sdkwrapper.telephony.event;

import java.util.EventObject;

/**
 * Result of a call feature as told to its CallFeatureListener, with a status code.
 */
public class CallFeatureEvent extends EventObject {

	private int mStatusCode;

	public CallFeatureEvent(Object source) {
		super(source);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}
}
