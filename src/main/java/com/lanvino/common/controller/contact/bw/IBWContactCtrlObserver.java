package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the BroadWorks directory list changed.
 */
public interface IBWContactCtrlObserver extends IRealCtrlObserver {

	void onContactListUpdated();
}
