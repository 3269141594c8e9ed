package com.lanvino.common.sdkwrapper;

/**
 * Thrown when the SIP stack can't be (re)initialized.
 */
public class StackInitException extends Exception {

	public StackInitException(String message) {
		super(message);
	}

	public StackInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
