package com.lanvino.common.controller.callhead;

import android.graphics.Bitmap;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * The floating head of one call: the call and the picture shown for it. Heads of the same call are
 * equal, so a head survives updates of its call's data.
 */
public class CallHeadData {

	private final CallData mCallData;
	private Bitmap mImage;

	public CallHeadData(CallData callData) {
		if (callData == null) {
			throw new IllegalArgumentException("CallHeadData needs a call");
		}
		mCallData = callData;
	}

	public CallData getCallData() {
		return mCallData;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}

	/**
	 * The head stands for a call in a conference.
	 */
	public boolean isConferenceHead() {
		return mCallData.getInConference() || mCallData.getInServerConference();
	}

	/**
	 * Makes this head's call the one the call screen shows.
	 */
	public void activate() {
		Controllers.get().phone.setRequestedCallId(mCallData.getCallId());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CallHeadData && ((CallHeadData) o).mCallData.getCallId() == mCallData.getCallId();
	}

	@Override
	public int hashCode() {
		return mCallData.getCallId();
	}

	@Override
	public String toString() {
		return "CallHeadData[call " + mCallData.getCallId() + "]";
	}
}
