/*
 * Stand-in for Google Play services' push receiver service (com.google.android.gms.gcm), which is
 * not served by Maven Central. Plain stand-in: no push server delivers anything here. A message
 * intent handed to the service (action com.google.android.c2dm.intent.RECEIVE, sender in the
 * "from" extra, payload in the other extras) is passed to onMessageReceived, a send error
 * (message_type "send_error") to onSendError.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			String messageType = data.getString("message_type");
			if ("send_error".equals(messageType)) {
				onSendError(data.getString("google.message_id"), data.getString("error"));
			} else {
				onMessageReceived(from, data);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}

	public void onSendError(String msgId, String error) {
	}
}
