/*
 * Passes the firing of a java.util.Timer from the timer's own thread to a callback that runs on
 * the main thread. Anything the callback throws is logged and not passed on.
 */
package com.lanvino.common.util.timer;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {
	
	private static final String LOG_TAG = "TimeoutTask"; 

	protected ITimerTask mTimerTask;
	
	public TimeoutTask(ITimerTask timerTask) {
		mTimerTask = timerTask;
	}
	
	@Override
	public void run() {
		// Run this in main thread's looper
		Runnable lRunner = new Runnable() {
			@Override
			public void run() {
				try {
					mTimerTask.onTimeout();
				} catch(Throwable t) {
					Log.e(LOG_TAG, "Timer exception: "+t.getMessage());
				}
			}
		};
		Threading.executeOnMainThread(lRunner);
	}

}
