package com.lanvino.common.controller.phone;

/**
 * DTMF digits to send after a pause: the wait in seconds and the digits.
 */
public class DialingPauseBean {

	private int mTime;
	private String mDtmfDigits;

	public int getTime() {
		return mTime;
	}

	public void setTime(int seconds) {
		mTime = seconds;
	}

	public String getDtmfDigits() {
		return mDtmfDigits;
	}

	public void setDtmfDigits(String digits) {
		mDtmfDigits = digits;
	}
}
