/*
 * Declares what UI code may ask of the call-head UI controller: look up a head by call id, and
 * show or hide the heads; the state enum has no constants.
 */
package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ICallHeadUiCtrlEvents extends IUICtrlEvents {

	public enum ECallHeadUiState implements IUIStateEnum {}

	CallHeadData getHead(int callId);
	
	void showCallHeads();
	
	void hideCallHeads();

}
