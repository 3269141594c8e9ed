package com.lanvino.common.controller.push;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPushCtrlObserver extends IRealCtrlObserver {

	/** Push handling finished its work and asks the app to shut down again. */
	void onPushInitiatedShutdown();
}
