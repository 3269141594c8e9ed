package com.lanvino.common.uiframework.internal;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. Subclasses put their stop and destroy work in
 * {@link #doOnStopOperation()} and {@link #doOnDestroyOperation()}; they run from onStop and from
 * onDestroy, once each per stop and destroy.
 */
public abstract class AbstractLifecycleActivity extends AppCompatActivity {
	private boolean mDestroyOperationDone;

	/**
	 * Runs when the activity stops.
	 */
	public abstract void doOnStopOperation();

	/**
	 * Runs once when the activity is destroyed.
	 */
	public abstract void doOnDestroyOperation();

	@Override
	protected void onStop() {
		super.onStop();
		doOnStopOperation();
	}

	@Override
	protected void onDestroy() {
		if (!mDestroyOperationDone) {
			mDestroyOperationDone = true;
			doOnDestroyOperation();
		}
		super.onDestroy();
	}
}
