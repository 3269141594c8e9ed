package com.lanvino.common.util.timer;

/**
 * Called on the main thread when a timer created for it fires.
 */
public interface ITimerTask
{
	void onTimeout();
}
