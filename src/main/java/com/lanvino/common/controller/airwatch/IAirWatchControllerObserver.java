package com.lanvino.common.controller.airwatch;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAirWatchControllerObserver extends IRealCtrlObserver {

	/** authenticationType: 0 none, 1 user name and password, 2 passcode. */
	void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso);

	/** A request to the AirWatch console started; controlNum names the request. */
	void onExecutionStarted(int controlNum);

	void onAuthenticationUserPass(boolean success);

	void onAuthenticationPasscode(boolean success);

	/**
	 * messageStringId: 500 general error, 501 authentication type not retrieved, 502
	 * authentication failed, 505 device rooted, 506 SSO validation failed, 507 Agent not enrolled.
	 * A null message lets the UI pick the text for the code.
	 */
	void onErrorMessage(int messageStringId, String message);

	void onDeviceNotRooted();
}
