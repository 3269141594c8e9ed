package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteDebugCtrlObserver extends IRealCtrlObserver {

	void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status);

	/** The console asked the app to exit. */
	void onAppExit();

	/** The console asked for the settings to be written to the log. */
	void onLogSettingsToLog();
}
