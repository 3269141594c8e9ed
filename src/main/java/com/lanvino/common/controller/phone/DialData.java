/*
 * Plain immutable holder: the package-private constructor copies its nine arguments into final
 * fields of the same names, and code in this package reads those fields directly, as there are no
 * getters.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.sdkwrapper.CallData;

/**
 * A call request kept until the microphone permission is granted, with every argument of the call.
 */
class DialData {

	final String contact;
	final String nickname;
	final String contactDisplayName;
	final boolean offerVideo;
	final boolean forGrab;
	final CallData.ECallType intercomCallType;
	final CallData.ECallType callType;
	final boolean isPrefixCall;
	final int callingMode;

	/**
	 * Nothing is checked or defaulted here; nulls are stored as passed.
	 */
	DialData(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab,
			CallData.ECallType intercomCallType, CallData.ECallType callType, boolean isPrefixCall, int callingMode) {
		this.contact = contact;
		this.nickname = nickname;
		this.contactDisplayName = contactDisplayName;
		this.offerVideo = offerVideo;
		this.forGrab = forGrab;
		this.intercomCallType = intercomCallType;
		this.callType = callType;
		this.isPrefixCall = isPrefixCall;
		this.callingMode = callingMode;
	}
}
