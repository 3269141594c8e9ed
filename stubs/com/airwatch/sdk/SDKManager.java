/*
 * Stand-in for the AirWatch SDK client (com.airwatch.sdk.SDKManager), which is not served by a
 * public registry. The real client binds to the AirWatch Agent app, which relays requests to the
 * AirWatch console. There is no Agent or console to be had here, so this plain stand-in finds out
 * whether the Agent app is installed and, either way, reports that it cannot be reached: every
 * request fails with AirWatchSDKException. It never reports an authentication as passed.
 */
package com.airwatch.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class SDKManager {

	private static final String AGENT_PACKAGE = "com.airwatch.androidagent";

	private SDKManager() {
	}

	public static SDKManager init(Context context) throws AirWatchSDKException {
		try {
			context.getPackageManager().getPackageInfo(AGENT_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AirWatchSDKException("AirWatch Agent is not installed, the device is not enrolled");
		}
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean isCompromised() throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	/** 0: none, 1: user name and password, 2: passcode. */
	public int getAuthenticationType() throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean isSSOEnabled() throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean isSSOSessionValid() throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean validateUserCredentials(String userName, String password) throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean validatePasscode(String passcode) throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}

	public boolean allowCopyPaste() throws AirWatchSDKException {
		throw new AirWatchSDKException("AirWatch Agent service cannot be reached");
	}
}
