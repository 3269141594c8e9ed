package com.lanvino.common.controller.commlog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the call log changed.
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver {

	void onLogListUpdated();

	void onMissedCallListUpdated(int aMissedCallCount);

	/** The call log was read again from its database. */
	void onCallLogCursorRefreshed();
}
