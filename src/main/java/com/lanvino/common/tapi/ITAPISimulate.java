package com.lanvino.common.tapi;

/**
 * Lets tests and developers fake native call events.
 */
public interface ITAPISimulate
{
	enum ESimulState
	{
		idle, offhook, ringing
	}

	void ForceIncoming();

	void ForceTapiEvent(ESimulState state, String phoneNumber);
}
