/*
 * Callbacks for observers of an ITAPICallSession: status changes, incoming and ended native calls,
 * external dials, readiness.
 */
package com.lanvino.common.tapi;

/**
 * Observer of the native call session.
 */
public interface ITAPISessionObserver
{
	void OnTAPICallStatusChanged(ITAPICallSession call);

	void OnNativeIncomingCall(ITAPICallSession incomingCall);

	void OnExternallyDialedNumber(String targetAddress);

	void OnPhoneReady();

	void OnNativeCallTerminated(ITAPICallSession call);
}
