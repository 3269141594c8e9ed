package com.lanvino.common.controller.nabsync;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when a network address book sync starts and ends.
 */
public interface INabSyncCtrlObserver extends IRealCtrlObserver {

	void onSyncStarted();

	/** @param aErrorMsg why the sync failed, null on success */
	void onSyncComplete(boolean aSuccess, String aErrorMsg);
}
