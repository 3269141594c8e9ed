/*
 * Stand-in for Google Play's License Verification Library (com.google.android.vending.licensing),
 * which is not served by Maven Central. The real checker asks the Google Play licensing service
 * of the device, which cannot be had here. This stand-in plays that service as one that knows no
 * licence for the app: every check is answered, on the main thread, with
 * dontAllow(Policy.NOT_LICENSED). It never answers allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	/** Error given to applicationError when no public key was passed. */
	public static final int ERROR_INVALID_PUBLIC_KEY = 5;

	private final Context mContext;
	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDestroyed;

	public LicenseChecker(Context context, String encodedPublicKey) {
		mContext = context;
		mPublicKey = encodedPublicKey;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		if (mDestroyed) {
			return;
		}
		final boolean noKey = mPublicKey == null || mPublicKey.length() == 0;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDestroyed) {
					return;
				}
				if (noKey) {
					callback.applicationError(ERROR_INVALID_PUBLIC_KEY);
				} else {
					// The stand-in service has no licence for mContext's package.
					callback.dontAllow(Policy.NOT_LICENSED);
				}
			}
		});
	}

	public synchronized void onDestroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
