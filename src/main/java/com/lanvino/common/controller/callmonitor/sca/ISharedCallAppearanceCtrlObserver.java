package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the shared call appearance controller.
 */
public interface ISharedCallAppearanceCtrlObserver extends IRealCtrlObserver {

	/**
	 * The appearances on a monitored line changed, or the list of lines changed (line null).
	 */
	void onScaLineChanged(String line);
}
