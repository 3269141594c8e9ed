/*
 * Declares the operations a remote debug controller offers: tracking the last reference ID and the
 * console connection state, sending errors, responses and pings that may throw
 * RemoteDebugException, and ending the session through disconnect or appExit, along with the
 * inherited ISendLogObserver callbacks.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.ISendLogObserver;

public interface IRemoteDebugCtrlActions extends ISendLogObserver{
	String getLastReferenceId();
	void start();
	EHdaConnectionStatus getCurrentConnectionStatus();
	void statusChanged(RemoteDebugStatusMessage message, EHdaConnectionStatus hdaStatus);
	void setConnectedToConsole(boolean isConnected);
	boolean isConnected();
	void startConnectionTimer(int seconds);
	void sendError(String message) throws RemoteDebugException;
	void sendResponse(String message) throws RemoteDebugException;
	void sendResponseNewThread(String message) throws RemoteDebugException;
	void sendPing() throws RemoteDebugException;
	void appExit();
	void disconnect();

    void logSettingsToLog();

	void setLastReferenceId(String lastReferenceId);
}
