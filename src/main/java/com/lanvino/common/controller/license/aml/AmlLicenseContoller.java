package com.lanvino.common.controller.license.aml;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Android Market licence check through Google Play's licensing service. The app counts as
 * licensed only after the service allowed it. A refusal is final; when the service cannot answer
 * (RETRY) the check is repeated every MarketLicenseFailuresRecheckInterval seconds, and after
 * MarketLicenseFailuresTreshold such failures in a row the app counts as not allowed.
 */
public class AmlLicenseContoller implements LicenseCheckerCallback {

	private static final String LOG_TAG = "AmlLicenseContoller";

	private final IAmlLicenceObserver mObserver;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final LicenseChecker mChecker;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private volatile boolean mLicensed;
	private int mRetryFailures;
	private boolean mShutDown;

	private final Runnable mRecheck = new Runnable() {
		@Override
		public void run() {
			check();
		}
	};

	public AmlLicenseContoller(Context context, IAmlLicenceObserver observer, ISettingsCtrlActions settingsCtrl) {
		mObserver = observer;
		mSettingsCtrl = settingsCtrl;
		mChecker = new LicenseChecker(context, settingsCtrl.getStr(ESetting.PublicKey));
		check();
	}

	public boolean isLicensed() {
		return mLicensed;
	}

	/** Asks the licensing service again. */
	public void Refresh() {
		mHandler.removeCallbacks(mRecheck);
		check();
	}

	public void shutDown() {
		mShutDown = true;
		mHandler.removeCallbacks(mRecheck);
		mChecker.onDestroy();
	}

	private void check() {
		if (!mShutDown) {
			Log.d(LOG_TAG, "checking market licence");
			mChecker.checkAccess(this);
		}
	}

	@Override
	public void allow(int reason) {
		Log.d(LOG_TAG, "licence allowed: " + reason);
		mLicensed = true;
		mRetryFailures = 0;
		mObserver.onAllow();
	}

	@Override
	public void dontAllow(int reason) {
		Log.d(LOG_TAG, "licence not allowed: " + reason);
		mLicensed = false;
		if (reason == Policy.RETRY) {
			mRetryFailures++;
			if (mRetryFailures < mSettingsCtrl.getInt(ESetting.MarketLicenseFailuresTreshold)) {
				mHandler.postDelayed(mRecheck, mSettingsCtrl.getInt(ESetting.MarketLicenseFailuresRecheckInterval) * 1000L);
				return;
			}
		}
		mObserver.onDontAllow();
	}

	@Override
	public void applicationError(int errorCode) {
		Log.e(LOG_TAG, "licence check error: " + errorCode);
		mLicensed = false;
		mObserver.onDontAllow();
	}
}
