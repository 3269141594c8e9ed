package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IRemoteDebugUICtrlObserver extends IUICtrlObserver {

	/** status is READY_TO_CONNECT_TO_CONSOLE or CONNECTED_TO_CONSOLE. */
	void onConnected(String message, EHdaConnectionStatus status);

	/** message is null unless the console ended the session. */
	void onDisconnected(String message);

	void onAppExit();
}
