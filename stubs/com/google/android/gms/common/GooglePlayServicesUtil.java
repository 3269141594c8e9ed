/*
 * Stand-in for Google Play services (com.google.android.gms), which is not served by Maven
 * Central. Plain stand-in: it reports the services available on every device; for the codes the
 * user could fix (missing, outdated or disabled services) it builds a plain error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		String message;
		switch (errorCode) {
			case ConnectionResult.SERVICE_MISSING:
				message = "This app needs Google Play services, which are missing from your device.";
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				message = "This app needs an update of Google Play services.";
				break;
			default:
				message = "This app needs Google Play services, which are disabled.";
				break;
		}
		return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
