package com.lanvino.common.controller.callhead;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the call head controller.
 */
public interface ICallHeadCtrlObserver extends IRealCtrlObserver {

	void onHeadCreated(CallHeadData head);

	void onHeadClicked(CallHeadData head);
}
