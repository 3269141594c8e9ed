package com.lanvino.common.observers;

/**
 * Observer told when the call log entry of a call (by id and direction) should be left out.
 */
public interface ILogObserver
{
	void OnLogChange(int callId, int direction);
}
