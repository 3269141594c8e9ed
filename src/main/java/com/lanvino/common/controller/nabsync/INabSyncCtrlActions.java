package com.lanvino.common.controller.nabsync;

/**
 * What the network address book sync offers.
 */
public interface INabSyncCtrlActions {

	void syncContacts(NabSyncController.NabSyncTrigger aTrigger);

	boolean isSyncInProgress();

	/** When the last sync succeeded (ms since the epoch), 0 when never. */
	long getLastSyncTime();
}
