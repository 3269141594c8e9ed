/*
 * Counts started activities through the activity lifecycle callbacks. The count rising from zero
 * to one means the app is in the foreground, and falling back to zero means it is in the
 * background; each change is sent to every listener. get creates the one shared instance, and init
 * registers it with the application once. Until init is called the count stays zero, so
 * isForeground reports false.
 */
package com.lanvino.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanvino.common.util.AndroidLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the application is in the foreground (one of its activities is started) or in
 * the background, and tells listeners when that changes.
 */
public class ApplicationState implements Application.ActivityLifecycleCallbacks
{
	private static final String TAG = "ApplicationState";

	public interface Listener
	{
		void onBecameForeground();

		void onBecameBackground();
	}

	private static ApplicationState sInstance;

	/**
	 * A copy-on-write list lets listeners be added or removed while a notification loop is
	 * iterating.
	 */
	private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
	private int mStartedActivities;
	private boolean mRegistered;

	/** Starts following the application's activities; later calls change nothing. */
	public static synchronized void init(Application application) {
		ApplicationState state = get();
		if (!state.mRegistered) {
			state.mRegistered = true;
			application.registerActivityLifecycleCallbacks(state);
		}
	}

	public static synchronized ApplicationState get() {
		if (sInstance == null)
			sInstance = new ApplicationState();
		return sInstance;
	}

	public boolean isForeground() {
		return mStartedActivities > 0;
	}

	public boolean isBackground() {
		return !isForeground();
	}

	public void addListener(Listener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The post-increment compares the old count, so only the first started activity notifies.
		if (mStartedActivities++ == 0) {
			AndroidLog.d(TAG, "foreground");
			for (Listener l : mListeners)
				l.onBecameForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The > 0 check stops a stop without a matching start from taking the count below zero.
		if (mStartedActivities > 0 && --mStartedActivities == 0) {
			AndroidLog.d(TAG, "background");
			for (Listener l : mListeners)
				l.onBecameBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
