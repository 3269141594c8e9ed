package com.lanvino.common.controller.callmonitor.blf;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the busy lamp field controller.
 */
public interface IBusyLampFieldCtrlObserver extends IRealCtrlObserver {

	/**
	 * A monitored line became busy or idle, or the list of monitored lines changed (line null).
	 */
	void onBlfLineStateChanged(String line, boolean busy);
}
