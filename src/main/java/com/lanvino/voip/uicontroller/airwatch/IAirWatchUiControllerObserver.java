/*
 * Callbacks of the AirWatch sign-in flow: a progress dialog request, the retrieved authentication
 * type, the authentication result, an error with code and text, and a device found not rooted.
 */
package com.lanvino.voip.uicontroller.airwatch;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAirWatchUiControllerObserver extends IUICtrlObserver {

	void onProgressDialogRequest(int controlNum);

	void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso);

	/** type: 1 user name and password, 2 passcode. */
	void onAuthenticateResult(boolean result, int type);

	void onErrorMessage(int errorMessageCode, String errorMessage);

	void onDeviceNotRooted();
}
