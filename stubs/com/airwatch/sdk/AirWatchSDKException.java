/*
 * Stand-in for the AirWatch SDK (com.airwatch.sdk), which is not served by a public registry:
 * the error the SDK client raises when a request to the AirWatch Agent fails.
 */
package com.airwatch.sdk;

public class AirWatchSDKException extends Exception {

	public AirWatchSDKException(String message) {
		super(message);
	}
}
