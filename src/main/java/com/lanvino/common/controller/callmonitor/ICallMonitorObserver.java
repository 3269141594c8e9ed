package com.lanvino.common.controller.callmonitor;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the call monitor controller.
 */
public interface ICallMonitorObserver extends IRealCtrlObserver {

	/**
	 * The conversations seen on the monitored shared lines changed.
	 */
	void onActiveRichConversationsChanged();
}
