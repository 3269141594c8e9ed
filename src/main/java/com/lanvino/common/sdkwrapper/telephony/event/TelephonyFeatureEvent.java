package com.lanvino.common.sdkwrapper.telephony.event;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.EventObject;

/**
 * Outcome or progress of a telephony feature: the call it concerns (may be null) and a status code
 * (SIP response code or progress code).
 */
public class TelephonyFeatureEvent extends EventObject {

	private final CallData mCall;
	private final int mStatusCode;

	public TelephonyFeatureEvent(Object source, CallData call, int statusCode) {
		super(source);
		mCall = call;
		mStatusCode = statusCode;
	}

	public CallData getCall() {
		return mCall;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
