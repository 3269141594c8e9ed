package com.lanvino.common.controller.remotedebug;

/**
 * Status of the Help Desk Assistant (remote debug) session.
 */
public enum EHdaConnectionStatus {
	UNDEFINED,
	DISCONNECTED,
	CONNECTING,
	READY_TO_CONNECT_TO_CONSOLE,
	CONNECTED_TO_CONSOLE,
	DISCONNECTED_REMOTELY,
	UNAUTHORIZED,
	ERROR
}
