package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipPhoneHandler;

/**
 * Owns the one SDK phone of the application. init creates it (again after the previous one was
 * ended); get returns it.
 */
public class PhoneHolder {

	private static SipPhoneAndroid sPhone;

	public static synchronized void init(Context context, SipPhoneHandler handler) {
		sPhone = new SipPhoneAndroid(context, handler);
	}

	public static synchronized SipPhoneAndroid get() {
		return sPhone;
	}
}
