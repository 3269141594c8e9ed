package com.lanvino.common.tapi;

import com.lanvino.common.util.IObservable;

import java.util.Date;

/**
 * The native (cellular) phone call as the application sees it.
 */
public interface ITAPICallSession
{
	enum ECallStatus
	{
		EStatusIdle, EStatusRinging, EStatusOffHook
	}

	IObservable<ITAPISessionObserver> getObservable();

	ECallStatus GetCallStatus();

	String GetRemotePartyAddress();

	String GetRemotePartyDisplayName();

	Date GetCallStartTime();

	/** Places a native call to the number. */
	void DialCall(String serviceNumber);

	/** Stops following the native call state. */
	void unsubscribe();
}
