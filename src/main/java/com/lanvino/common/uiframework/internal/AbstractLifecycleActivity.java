package com.lanvino.common.uiframework.internal;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. Subclasses put their stop and destroy work in
 * {@link #doOnStopOperation()} and {@link #doOnDestroyOperation()}; they run from onStop and from
 * onDestroy. stopInvoked tells whether the activity is stopped now (cleared when it starts again),
 * destroyInvoked whether the destroy work has run (it runs once).
 */
public abstract class AbstractLifecycleActivity extends AppCompatActivity {
	protected boolean stopInvoked;
	protected boolean destroyInvoked;

	/**
	 * Runs when the activity stops.
	 */
	public abstract void doOnStopOperation();

	/**
	 * Runs once when the activity is destroyed.
	 */
	public abstract void doOnDestroyOperation();

	@Override
	protected void onStart() {
		super.onStart();
		stopInvoked = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopInvoked = true;
		doOnStopOperation();
	}

	@Override
	protected void onDestroy() {
		if (!destroyInvoked) {
			destroyInvoked = true;
			doOnDestroyOperation();
		}
		super.onDestroy();
	}
}
