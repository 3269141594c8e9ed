package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;

import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instantiates, caches and notifies presenters. This is a singleton,
 * it is created lazily by {@link #get()} and released by {@link #destroy()}.
 *
 * It also forwards some lifecycle callbacks from Android activities to all cached instances.
 */
public final class PresenterManager {
	private static final String TAG = PresenterManager.class.getSimpleName();
	private static PresenterManager mInstance;
	private static final Object mInitializerLock = new Object();

	/**
	 * Destroy currently used instance. Calls for all presenters {@link AbstractPresenter#onDestroy()} and
	 * {@link AbstractPresenter#onAppShuttingDown()} (in this order).
	 */
	public static void destroy() {
		// For each presenter, onDestroy() runs before onAppShuttingDown(). Each call has its own
		// try, so one failing presenter does not stop the others. Only the class name is logged,
		// not the exception.
		Log.d(TAG, "Destroying " + TAG);
		if (mInstance != null) {
			if(mInstance.mPresenterCache != null) {
				for(Map.Entry<String, AbstractPresenter> presenter : mInstance.mPresenterCache.entrySet()) {
					if (presenter.getValue() != null) {
						try {
							presenter.getValue().onDestroy();
						} catch (Exception e) {
							Log.e(TAG, "Error while destroying " + presenter.getValue().getClass().getSimpleName());
						}
						try {
							presenter.getValue().onAppShuttingDown();
						} catch (Exception e) {
							Log.e(TAG, "Error while shutting down " + presenter.getValue().getClass().getSimpleName());
						}
					}
				}
				mInstance.mPresenterCache.clear();
				mInstance.mPresenterCache = null;
			}
			if(mInstance.mHandler != null) {
				// Drops every pending runnable, including queued presenter events and color-change
				// posts.
				mInstance.mHandler.removeCallbacksAndMessages(null);
				mInstance.mHandler = null;
			}
		}
		// The next get() builds a fresh manager with a new handler and an empty cache.
		mInstance = null;
	}

	/**
	 * Use this method to receive an active presenter manager instance
	 */
	public static PresenterManager get() {
		// Created once, under mInitializerLock. Presenters keep the instance they fetched at
		// construction, even after destroy().
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				if (mInstance == null) {
					mInstance = new PresenterManager();
				}
			}
		}
		return mInstance;
	}

	private Map<String, AbstractPresenter> mPresenterCache;
	private Handler mHandler;
	private LoaderManager mLoaderManager;

	private PresenterManager() {
		Log.d(TAG, "Constructing " + TAG);
		// new Handler() binds to the calling thread's Looper, so the first get() must run on a
		// thread that has one.
		mHandler = new Handler();
		mPresenterCache = new HashMap<>();
		Log.d(TAG, "Constructed " + TAG);
	}

	/**
	 * Forwards {@link android.support.v4.app.Fragment#onRequestPermissionsResult(int, String[], int[])} calls to presenters
	 */
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Broadcast to every cached presenter, whichever one made the request.
		Set<Map.Entry<String, AbstractPresenter>> presenters = mPresenterCache.entrySet();
		for(Map.Entry<String, AbstractPresenter> entry : presenters) {
			entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Forwards {@link android.support.v4.app.Fragment#onActivityResult(int, int, Intent)} calls to presenters
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Set<Map.Entry<String, AbstractPresenter>> presenters = mPresenterCache.entrySet();
		for(Map.Entry<String, AbstractPresenter> entry : presenters) {
			entry.getValue().onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onAppInForeground() {
		Set<Map.Entry<String, AbstractPresenter>> presenters = mPresenterCache.entrySet();
		for (Map.Entry<String, AbstractPresenter> entry : presenters)
			entry.getValue().onAppInForeground();
	}

	public void onAppInBackground() {
		Set<Map.Entry<String, AbstractPresenter>> presenters = mPresenterCache.entrySet();
		for (Map.Entry<String, AbstractPresenter> entry : presenters)
			entry.getValue().onAppInBackground();
	}

	/**
	 * Destroy an instance of a specific presenter. Calls {@link AbstractPresenter#onDestroy()} method.
	 * The handler is not changed when destroying a presenter.
	 */
	public boolean destroyPresenter(@NonNull IPresenterObserver observer) {
		boolean destroyed = false;
		// Presenters are keyed by the observer's presenter name, not by class.
		String presenterName = observer.getPresenterName();
		if(mPresenterCache.containsKey(presenterName) && mPresenterCache.get(presenterName) != null) {
			AbstractPresenter presenter = mPresenterCache.get(presenterName);
			// Only onDestroy() is called here. onAppShuttingDown() is not called, and the
			// presenter's observer stays subscribed.
			presenter.onDestroy();
			mPresenterCache.remove(presenterName);
			destroyed = true;
		}

		return destroyed;
	}

	/**
	 * Constructs and caches a concrete instance of {@link AbstractPresenter} under the observer's presenter name, or
	 * returns the already instantiated presenter (if it exists).
	 *
	 * @param observer IPresenterObserver for which {@link IPresenterObserver#getPresenterClass} is called
	 * @throws RuntimeException if there is a problem with presenter constructor
	 */
	@SuppressWarnings("unchecked")
	public <Presenter extends AbstractPresenter> Presenter getPresenter(@NonNull IPresenterObserver observer) {
		AbstractPresenter presenter;
		Class<? extends Presenter> presenterClass = (Class<? extends Presenter>) observer.getPresenterClass();
		String presenterName = observer.getPresenterName();

		// A presenter cached under this name is returned even if the observer asks for a different
		// class. The unchecked cast then fails at the caller.
		if(mPresenterCache.containsKey(presenterName) && mPresenterCache.get(presenterName) != null) {
			presenter = mPresenterCache.get(presenterName);
		} else {
			try {
				// Needs an accessible no-arg constructor. onCreate() runs before caching, so if
				// onCreate throws, nothing is cached.
				Presenter newPresenter = presenterClass.newInstance();
				newPresenter.onCreate();
				mPresenterCache.put(presenterName, newPresenter);
				presenter = newPresenter;
			} catch (Exception e) {
				Log.e(TAG, "Could not create presenter " + presenterName, e);
				// The underlying exception is only logged, not attached to this one.
				throw new RuntimeException("Also check if presenter has a default empty constructor which calls #super(), and screen class is parametrized with presenter class");
			}
		}

		return (Presenter) presenter;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public LoaderManager getLoaderManager() {
		return mLoaderManager;
	}

	public void setLoaderManager(@Nullable LoaderManager manager) {
		// Compared by reference, so setting the same instance again does nothing. Presenters
		// created later through getPresenter() are not given the manager here.
		if(mLoaderManager != manager) {
			mLoaderManager = manager;

			//propagate loader manager to all presenters

			for (Map.Entry<String, AbstractPresenter> entry : mPresenterCache.entrySet()) {
				entry.getValue().setLoaderManager(mLoaderManager);
			}

		}
	}
}
