package com.lanvino.common.controller.remotedebug;

/**
 * A remote debug message could not be read, sent or carried out.
 */
public class RemoteDebugException extends Exception {

	public RemoteDebugException(String message) {
		super(message);
	}
}
