/*
 * Chooses once per process between the system's proximity screen-off wake lock and
 * ProximitySensorAutoLock's lock and unlock broadcasts. activateProximitySensor and
 * deactivateProximitySensor are meant as a pair. Both may be called repeatedly, because creating
 * the wake lock, holding it and registering the receiver are each guarded by a check.
 */
package com.lanvino.voip.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.ProximitySensorAutoLock;

/**
 * Turns the screen off while the phone is held to the ear during a call. Where the system offers a
 * proximity screen-off wake lock it is used; otherwise ProximitySensorAutoLock's lock and unlock
 * broadcasts darken and light the call screen.
 */
public class ProximityHandler {
	private static final String TAG = ProximityHandler.class.getSimpleName();
	/**
	 * Null until first asked; after that it caches whether the wake lock level is supported.
	 */
	private static Boolean sUseProximityWakeLock;

	private final CallActivity mActivity;
	private PowerManager.WakeLock mWakeLock;
	private boolean mReceiverRegistered;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ProximitySensorAutoLock.LOCK_INTENT.equals(intent.getAction())) {
				mActivity.darkenWholeScreen(true);
			} else if (ProximitySensorAutoLock.UNLOCK_INTENT.equals(intent.getAction())) {
				mActivity.darkenWholeScreen(false);
			}
		}
	};

	public ProximityHandler(CallActivity activity) {
		mActivity = activity;
	}

	/**
	 * Whether the system's proximity screen-off wake lock is used instead of darkening the screen.
	 */
	public static synchronized boolean isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK() {
		if (sUseProximityWakeLock == null) {
			boolean supported = false;
			// isWakeLockLevelSupported exists only from API 21, so older systems always use the
			// broadcast fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager pm = (PowerManager) com.lanvino.common.util.Utils.getContext().getSystemService(Context.POWER_SERVICE);
				supported = pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
			}
			sUseProximityWakeLock = supported;
		}
		return sUseProximityWakeLock;
	}

	public void activateProximitySensor() {
		if (isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
				// Not reference counted, so one release ends any number of acquires.
				mWakeLock.setReferenceCounted(false);
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else {
			if (!mReceiverRegistered) {
				mActivity.registerReceiver(mReceiver, ProximitySensorAutoLock.INTENT_FILTER);
				mReceiverRegistered = true;
			}
			// A sensor that cannot be activated is only logged, and the call goes on without
			// proximity handling.
			if (!ProximitySensorAutoLock.activate()) {
				Log.d(TAG, "activateProximitySensor - sensor not activated");
			}
		}
	}

	public void deactivateProximitySensor() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			// This flag keeps the screen off until the sensor no longer reports something near, so
			// the screen does not light up against the ear.
			mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		}
		if (!isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
			ProximitySensorAutoLock.deactivate();
			if (mReceiverRegistered) {
				try {
					mActivity.unregisterReceiver(mReceiver);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "deactivateProximitySensor - receiver not registered");
				}
				// Reset even when unregistering failed, so the next activation registers the
				// receiver again.
				mReceiverRegistered = false;
			}
			// Lights the call screen again in case the last broadcast received was a lock.
			if (mActivity.isWholeScreenDarkened()) {
				mActivity.darkenWholeScreen(false);
			}
		}
	}
}
