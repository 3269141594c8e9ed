/*
 * One TAPI per process registers a single PhoneStateListener for call state and relays each
 * callback, with its number, to the attached ITAPIObserver instances through a
 * SyncObservableDelegate.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Follows the device's call state through the TelephonyManager and passes each change (with
 * the number, when known) to its observers.
 */
public class TAPI
{
	private static final String LOG_TAG = "TAPI";
	/**
	 * Created by the first instance call and then kept; access is guarded by the synchronized
	 * instance method.
	 */
	private static TAPI sInstance;

	private final SyncObservableDelegate<ITAPIObserver> mObservers = new SyncObservableDelegate<ITAPIObserver>();

	private TAPI(final Context context) {
		Runnable listen = new Runnable() {
			@Override
			public void run() {
				try {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null) {
						tm.listen(new PhoneStateListener() {
							@Override
							public void onCallStateChanged(int state, String number) {
								fireOnCallStateChanged(state, number);
							}
						}, PhoneStateListener.LISTEN_CALL_STATE);
					}
				} catch (SecurityException e) {
					// With the permission refused, no listener is registered, so attached
					// observers never receive a call state.
					Log.e(LOG_TAG, "Call state not available: " + e.getMessage());
				}
			}
		};
		// The listener delivers on the looper of the thread that creates it.
		if (Looper.myLooper() == Looper.getMainLooper())
			listen.run();
		else
			new Handler(Looper.getMainLooper()).post(listen);
	}

	/**
	 * The first caller's context decides; the application context is preferred so the singleton
	 * does not hold an activity, and later calls ignore their context.
	 */
	public static synchronized TAPI instance(Context context) {
		if (sInstance == null)
			sInstance = new TAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return sInstance;
	}

	public void attachObserver(ITAPIObserver observer) {
		mObservers.attachObserver(observer);
	}

	public void detachObserver(ITAPIObserver observer) {
		mObservers.detachObserver(observer);
	}

	/**
	 * Runs on the main thread, where the listener was created; state is one of the
	 * TelephonyManager.CALL_STATE_* values.
	 */
	private void fireOnCallStateChanged(final int state, final String number) {
		Log.d(LOG_TAG, "Call state " + state);
		mObservers.notifyObserver(new INotificationAction<ITAPIObserver>() {
			@Override
			public void execute(ITAPIObserver a_observer) {
				a_observer.onCallStateChanged(state, number);
			}
		});
	}
}
