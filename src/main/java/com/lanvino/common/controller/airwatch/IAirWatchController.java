package com.lanvino.common.controller.airwatch;

import android.app.Activity;
import android.content.Context;

/**
 * Requests to the AirWatch (MDM) SDK. Results come back through IAirWatchControllerObserver.
 */
public interface IAirWatchController {

	void queryRootStatus();

	void queryAuthenticationType(boolean validateSso);

	/** Passcode authentication. */
	void authenticateUser(String passcode);

	/** User name and password authentication. */
	void authenticateUser(String userName, String password);

	void validateSsoSession(Activity activity);

	void checkActivityResult(int requestCode, int resultCode);

	void validateSsoAuthentication(Context context, int authenticationType);
}
