/*
 * Stand-in for the AirWatch SDK's base service (com.airwatch.sdk.AirWatchSDKBaseIntentService);
 * the AirWatch SDK is not served by a public registry. The AirWatch Agent sends the app its
 * profile, status and commands as intents to this service; this plain stand-in hands each intent
 * to the matching callback. Nothing here sends such intents by itself.
 */
package com.airwatch.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.airwatch.sdk.profile.AnchorAppStatus;
import com.airwatch.sdk.profile.ApplicationProfile;

public abstract class AirWatchSDKBaseIntentService extends IntentService {

	public static final String ACTION_APPLICATION_PROFILE = "com.airwatch.sdk.APPLICATION_PROFILE";
	public static final String ACTION_ANCHOR_APP_STATUS = "com.airwatch.sdk.ANCHOR_APP_STATUS";
	public static final String ACTION_CLEAR_APP_DATA = "com.airwatch.sdk.CLEAR_APP_DATA";
	public static final String ACTION_ANCHOR_APP_UPGRADE = "com.airwatch.sdk.ANCHOR_APP_UPGRADE";

	public AirWatchSDKBaseIntentService() {
		super("AirWatchSDKBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_APPLICATION_PROFILE.equals(action)) {
			onApplicationProfileReceived(this, intent.getStringExtra("profileId"),
					(ApplicationProfile) intent.getSerializableExtra("profile"));
		} else if (ACTION_ANCHOR_APP_STATUS.equals(action)) {
			onAnchorAppStatusReceived(this, (AnchorAppStatus) intent.getSerializableExtra("status"));
		} else if (ACTION_CLEAR_APP_DATA.equals(action)) {
			onClearAppDataCommandReceived(this);
		} else if (ACTION_ANCHOR_APP_UPGRADE.equals(action)) {
			onAnchorAppUpgrade(this, intent.getBooleanExtra("headUnitMode", false));
		}
	}

	protected abstract void onApplicationProfileReceived(Context context, String profileId, ApplicationProfile profile);

	protected abstract void onAnchorAppStatusReceived(Context context, AnchorAppStatus status);

	protected abstract void onClearAppDataCommandReceived(Context context);

	protected abstract void onAnchorAppUpgrade(Context context, boolean isHeadUnitMode);
}
