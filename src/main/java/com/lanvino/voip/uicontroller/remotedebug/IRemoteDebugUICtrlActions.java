/*
 * Declares the remote debug UI controller's operations: connecting, disconnecting, querying
 * connection and network state, plus a single-value default UI state.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IRemoteDebugUICtrlActions extends IUICtrlEvents {
	public void connect();
	public boolean isConnected();
	public boolean isNetworkAvailable();
	public void disconnect();
	public EHdaConnectionStatus getCurrentConnectionStatus();

	public enum ERemoteDebugUIState implements IUIStateEnum {
		eDefault
	}
}
