package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the call head UI controller.
 */
public interface ICallHeadUiCtrlObserver extends IUICtrlObserver {

	void onHeadCreated(CallHeadData head);

	void onHeadClicked(CallHeadData head);
}
