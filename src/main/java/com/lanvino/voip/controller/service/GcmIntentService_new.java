/*
 * Receives GCM push messages and either starts the VoIP service or hands the message to the
 * running controllers. When no service instance exists, utilities are initialised and the service
 * is started with the push bundle as an extra. In builds where Utils.isGoodDynamicsBuild() is
 * true, GoodAuthActivity is opened first, and the start waits for a local "GdAuthIntent" broadcast
 * to mGDReceiver, which starts the service without the bundle. When the service and controllers
 * exist, only messages whose sender equals the configured project ID reach processPushNotify.
 * There, a "cpc" payload may schedule a provisioning refresh; otherwise provisioning login and
 * account enabling are posted to the main thread.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.mdm.GoodAuthActivity;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

public class GcmIntentService_new extends GcmListenerService {
	private final static String TAG = GcmIntentService_new.class.getSimpleName();

	/**
	 * Checks the content of the message and forwards if necessary.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);

		logMessage("onMessageReceived: " + data.toString());

		// An empty bundle is logged above and then dropped with no further work.
		if(!data.isEmpty()) {
			printBundle(data);
			
			// A null instance means the service is not running. The push then only starts it and
			// is not processed by processPushNotify in this call.
			if(BriaVoipService.get() == null) {
				UtilsController.init(this, false);

				// Open GD screen first
				if (Utils.isGoodDynamicsBuild()) {
					final Intent goodAuthIntent = new Intent(this, GoodAuthActivity.class);
					goodAuthIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.startActivity(goodAuthIntent);

					// The receiver is registered only after the activity start, and it removes
					// itself after its first broadcast, so each registration starts the service at
					// most once.
					LocalBroadcastManager.getInstance(this).registerReceiver(mGDReceiver,
							new IntentFilter("GdAuthIntent"));

					// Returning here skips the direct start below; mGDReceiver performs it later.
					return;
				}

				startService(this, data);

			} else {
				if( Controllers.isDestroyed()) {
					AndroidLog.d(TAG, "No controllers available");
				} else {
					String projectID = Controllers.get().settings.getStr(ESetting.PushGcmProjectId);
					// The comparison is written on projectID so a null setting drops the message
					// instead of throwing. The sender must match the stored ID exactly.
					if( projectID != null && projectID.equals(from)) {
						processPushNotify(data);
					} else {
						AndroidLog.d(TAG, "From unexpected sender. Ignore");
					}
				}
			}
		}
	}
	
	/**
	 * Processes push notification.
	 * @param data push data, may contain 'cpc'
	 */
	public static void processPushNotify( Bundle data ) {
		// The presence of "cpc" alone picks the path; when it is there, every other key in the
		// bundle is ignored.
		String cpc = data.getString("cpc");

		// airtel push is being processed differently
		if(cpc != null) {
			processAiratelPush(cpc);

		} else {
			logMessage("Contents: " + data.toString());

			AndroidLog.d(TAG, "Controllers available, posting account-enable procedure to queue");

			// Checked here as well, so the method does nothing once controllers are gone, whoever
			// calls it.
			if(!Controllers.isDestroyed()) {
				AndroidLog.d(TAG, "Controllers available, posting account-enable procedure to queue");
				processCallPush(data);
			}
			else {
				AndroidLog.d(TAG, "No controllers available");
			}
		}

	}

	private static void processAiratelPush(String cpc) {

		// {"event":"contentsAvailable"}
		String expectedStr = "{\"event\":\"contentsAvailable\"}";
		// This is an exact, case-insensitive string comparison with the JSON text. A cpc value
		// with different spacing or extra fields does not match and is ignored.
		if (cpc.equalsIgnoreCase(expectedStr)) {

			AndroidLog.d(TAG, "Need to log in to provisioning");
			Controllers.get().provisioning.scheduleRefresh(null, "2");
		}
	}

	private static void processCallPush(Bundle data) {
		AndroidLog.d(TAG, "Controllers available, posting account-enable procedure to queue");

		// Only this boolean is read here and captured, so the runnable does not need the bundle.
		final boolean containsCall = data.containsKey("Call");

		// The work runs later on the main thread, so controller state may change in between; that
		// is why run() checks isDestroyed again.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post( new Runnable(){
			@Override
			public void run() {
				if (Controllers.isDestroyed()) {
					AndroidLog.e(TAG, "Controllers are destroyed too early");
					return;
				}

				// check if provisioning needs login first
				final boolean hasProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
				final boolean isLoggedOut = Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedOut;
				final boolean isPushRegistered = Controllers.get().settings.getBool(ESetting.PushRegistered);

				final boolean isPushEnabled = Controllers.get().settings.getBool(ESetting.FeaturePush);

				// should have provisioning needs login now
				if (hasProvisioning && isLoggedOut && isPushRegistered) {
					AndroidLog.d(TAG, "Need to log in to provisioning, calling \"logInPush()\"");
					Controllers.get().provisioning.logInPush();
				} else {
					AndroidLog.d(TAG, "Not doing provisioning login");

					final String messageFormat = "Has provisioning: %s, Is logged out: %s, Is push registered (from setting): %s";
					AndroidLog.d(TAG, String.format(messageFormat, hasProvisioning, isLoggedOut, isPushRegistered));
				}

				// should enable the accounts now since the decision was made earlier
				if (isPushEnabled) {

					AndroidLog.d(TAG, "Enabling accounts due to push");

					if (containsCall) {
						Controllers.get().push.enableAccounts("Call");
						Controllers.get().push.startPushTimer(40000);
					} else {
						Controllers.get().push.enableAccounts(null);
						Controllers.get().push.startPushTimer(40000);
					}

				} else {
					AndroidLog.d(TAG, "Push message arrived, not enabling accounts");
					final String messageFormat = "Push enabled: %s, Is push registered (from setting): %s";
					AndroidLog.d(TAG, String.format(messageFormat, isPushEnabled, isPushRegistered));
				}
			}
		});
	}

	@Override
	public void onSendError(String msgId, String error) {
		super.onSendError(msgId, error);
		logMessage("Deleted messages on server: " + msgId + " error: " + error);
	}

	private  void startService(Context context, Bundle pushBundle) {

		Intent briaServiceIntent = new Intent(context, BriaVoipService.class);
		// The source extra combines the tag with this instance's toString, so each start can be
		// traced to the service object that sent it.
		briaServiceIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + " intSrcThis=" + this);
        // pushBundle is null on the mGDReceiver path, so no bundle extra is attached there.
        if (pushBundle != null) {
            briaServiceIntent.putExtra("EXTRA_PUSH_BUNDLE", pushBundle);
        }
		context.startService(briaServiceIntent);

	}

	
	
	private void printBundle(Bundle pushBundle) {
	    Set<String> keys = pushBundle.keySet();
	    for (String key : keys) {
	        Object value = pushBundle.get(key);
	        if (value instanceof Bundle) {
	            printBundle((Bundle) value);
	        }
	    }
	}
	
	private static void logMessage(String m) {
		AndroidLog.i(TAG, "GCM message - " + m);
	}


	/**
	 * This receiver is an instance field, so it can start the service through this object and
	 * unregister itself.
	 */
	private BroadcastReceiver mGDReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			startService(context, null);

			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}

	};
}
