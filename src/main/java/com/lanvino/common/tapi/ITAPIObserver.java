package com.lanvino.common.tapi;

/**
 * Observer of the telephony call state (TelephonyManager.CALL_STATE_*).
 */
public interface ITAPIObserver
{
	void onCallStateChanged(int state, String number);
}
