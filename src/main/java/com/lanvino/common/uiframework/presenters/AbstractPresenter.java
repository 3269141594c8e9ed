/*
 * Base class for presenters, which sit between screens and the app's controllers. Each instance
 * takes the shared storage, controllers, observables and presenter manager singletons when it is
 * built, and registers for color-setting changes. At most one presenter observer and one color
 * observer are held at a time. Events reach the observer asynchronously and are dropped if no
 * observer is present at delivery, or if the controllers or observables have been destroyed.
 * Persisted values are scoped by the runtime subclass name. PresenterManager.destroy calls
 * onDestroy and then onAppShuttingDown on each cached presenter.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.Arrays;
import java.util.Set;

public abstract class AbstractPresenter implements IPresenterActions, IRealCtrlObserver, IPermissionCallback, CoordinatedEventListener {
	/**
	 * The anonymous class is declared here, so its enclosing class is always AbstractPresenter;
	 * every subclass logs under that same tag, not under its own name.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	protected UiStorage mCache;
	protected Controllers mControllers;
	protected Observables mObservables;
	protected PresenterManager mPresenterManager;

//================================================================================================
// Constructor and inits
//================================================================================================
	/**
	 * Use {@link PresenterManager#getPresenter(IPresenterObserver)} to instantiate Presenters, so that they are cached and can be cleaned up by {@link PresenterManager#destroy()}.
	 */
	protected AbstractPresenter() {
		mCache = UiStorage.get();
		mControllers = Controllers.get();
		mObservables = Observables.get();
		mPresenterManager = PresenterManager.get();

		// Field initializers run before the constructor body, so the observer is already built
		// here. It stays registered until onDestroy detaches it.
		mControllers.settings.attachObserver(this.mControllerColorChangeObserver, ESettingGroup.ColorSettings);
	}

	@CallSuper
	@Override
	public void onAppShuttingDown() {
		debug("onAppShuttingDown() called");
		// Dropping the observer stops further events from reaching the UI, because queued event
		// runnables read mObserver again when they run.
		unsubscribe();
		mPresenterManager = null;
	}

	@CallSuper
	@Override
	public void onCreate() {
		debug("onCreate() called");
	}
	
	@CallSuper 
	@Override
	public void onDestroy() {
		debug("onDestroy() called");
		// After this no new color-setting callbacks arrive. A callback already posted still runs,
		// but it only acts if mColorObserver is set.
		mControllers.settings.detachObserver(this.mControllerColorChangeObserver);
		this.mControllerColorChangeObserver = null;
	}

//================================================================================================
// Caching and restoring
//================================================================================================
	/**
	 * Caches 'value' using 'key' as an identificator, for later restoring.
	 */
	@CallSuper @Override 
	public void persist(String key, Object value) {
		// Prefixing with the runtime class name keeps presenters apart in the shared UiStorage.
		// For example, LoginPresenter with key "user" stores under "LoginPresenter_user".
		key = this.getClass().getSimpleName() + "_" + key;
		mCache.save(key, value);
	}
	@CallSuper @Override public void persist(int key, Object value) {
		// The int key becomes the hash of a prefixed string. For LoginPresenter and key 5 that is
		// "LoginPresenter_#5".hashCode(), so restore(int) and clear(int) must be given the same
		// int to reach the entry.
		String keyString = this.getClass().getSimpleName() + "_" + "#" + key;
		key = keyString.hashCode();
		mCache.save(key, value);
	}
	/**
	 * @return previously persisted value via {@link #persist(String, Object)}
	 */
	@CallSuper @Override public Object restore(String key) {
		// Builds the same prefix as persist(String, Object), so only values stored by the same
		// presenter class are found.
		key = this.getClass().getSimpleName() + "_" + key;
		return mCache.restore(key);
	}
	
	@CallSuper @Override public Object restore(int key) {
		// Same derivation as persist(int, Object); an equal int from another presenter class
		// hashes to a different key.
		String keyString = this.getClass().getSimpleName() + "_" + "#" + key;
		key = keyString.hashCode();
		return mCache.restore(key);
	}
	
	/**
	 * This clears (=removes) the cached entry/value for the given key
	 */
	@CallSuper @Override
	public void clear(String key) {
		// Same prefixing as persist, so only this class's entry is removed.
		key = this.getClass().getSimpleName() + "_" + key;
		mCache.clear(key);
	}
	@CallSuper @Override
	public void clear(int key) {
		String keyString = this.getClass().getSimpleName() + "_" + "#" + key;
		key = keyString.hashCode();
		mCache.clear(key);
	}

//================================================================================================
// Communication with UI layer
//================================================================================================
	/**
	 * Returns the string with the given resource id from the current android context.
	 */
	@NonNull
	public String getString(int resourceId) {
		// Resolved through getContext(), so resources come from the focused activity when there is
		// one and from the application context otherwise.
		return getContext().getString(resourceId);
	}
	@NonNull
	public String getString(int resourceId, Object ... formatArgs) {
		return getContext().getString(resourceId, formatArgs);
	}

	/**
	 * Called by {@link PresenterManager#onActivityResult(Activity, int, int, Intent)}.
	 */
	@CallSuper @Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Only logs; subclasses that override handle the result and still call super.
		debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s",
				activity, requestCode, resultCode, data));
	}

	/**
	 * Called by {@link PresenterManager#onAppInForeground()}.
	 */
	@Override
	public void onAppInForeground() {}

	/**
	 * Called by {@link PresenterManager#onAppInBackground()}.
	 */
	@Override
	public void onAppInBackground() {}

	protected boolean isAppInBackground() {
		return Orion.get().isAppInBackground();
	}

	/**
	 * Set or reset a {@link LoaderManager} for this presenter.
	 */
	@Override
	public void setLoaderManager(@Nullable LoaderManager loaderManager) {
		// PresenterManager.setLoaderManager pushes its manager, possibly null, to every cached
		// presenter through this.
		mLoaderManager = loaderManager;
	}

	protected LoaderManager mLoaderManager;

	protected IPresenterObserver mObserver;

	/**
	 * Logcat output wrapper. Shall produce output only if running in app's debug mode.
	 */
	protected void debug(String _message) {
		// Debug mode is checked on each call, so toggling it takes effect at once.
		if (ClientConfig.get().isDebugMode())
			Log.d(TAG, _message);
	}

//================================================================================================
// Color observing
//================================================================================================
	protected IColorChangedObserver mColorObserver;

	/**
	 * Settings callbacks are re-posted to the manager's handler. mColorObserver is read when the
	 * runnable runs, so an observer unsubscribed in between receives nothing.
	 */
	private ISettingsObserver mControllerColorChangeObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(final Set<ESetting> changedSettings) {
			post(new Runnable() {
				@Override
				public void run() {
					if (mColorObserver != null) mColorObserver.onColorsChanged(changedSettings);
				}
			});
		}
	};

	@Override
	public void subscribeColorObserver(@NonNull IColorChangedObserver observer) {
		// Subscribing replaces any existing color observer; only one is held.
		if (mColorObserver != null) unsubscribeColorObserver();
		debug("Subscribing color change observer " + observer.getClass().getSimpleName());
		mColorObserver = observer;
	}

	@Override
	public void unsubscribeColorObserver() {
		if (mColorObserver == null) {
			debug("Cannot unsubscribe a 'null' color change observer");
		} else {
			debug("Unsubscribing color change observer " + mColorObserver.getClass().getSimpleName());
			mColorObserver = null;
		}
	}

	/**
	 * 	Subscribes the observer to receive presenter events. An already subscribed observer is unsubscribed first.
	 *
	 * @param _observer - observer to be subscribed with this presenter
	 */
	@CallSuper @Override
	public final synchronized void subscribe(@NonNull IPresenterObserver _observer) {
		// Synchronized with unsubscribe so that replacing the observer happens as one step.
		if (mObserver != null)
			unsubscribe();

		debug("Subscribing observer " + _observer.getClass().getSimpleName());
		mObserver = _observer;
	}

	/**
	 * Unsubscribes the current observer from the presenter. Subscribing a new observer does this on its own.
	 */
	@CallSuper @Override
	public final synchronized void unsubscribe() {
		if (mObserver == null) {
			debug("Cannot unsubscribe a 'null' observer");
		} else {
			debug("Unsubscribing observer " + mObserver.getClass().getSimpleName());
			mObserver = null;
		}
	}

	@Override
	public void onCoordinatedEvent(int eventType, @Nullable Bundle data) {
		debug("Coordinated event caught, type: " + eventType);
	}

//================================================================================================
// Notifying UI layer
//================================================================================================
	@CallSuper @Override
	public void firePresenterEvent(@NonNull final IPresenterEventTypeEnum type) {
		// The cast picks the two-argument overload, so the event carries null data.
		firePresenterEvent(type, (Object) null);
	}

	@CallSuper @Override @SuppressWarnings("unchecked")
	public void firePresenterEvent(@NonNull final IPresenterEventTypeEnum type, @Nullable final Object data) {
		// With no observer at fire time the event is lost, not queued.
		if (mObserver == null) {
			debug("No observer found for " + type.toString());
		} else {
			// The event captures type and data, so later changes to the caller's variables do not
			// affect what is delivered.
			final IPresenterEvent<IPresenterEventTypeEnum, Object> event = new IPresenterEvent<IPresenterEventTypeEnum, Object>() {
				@Override public IPresenterEventTypeEnum getType() {return type;}
				@Override public Object getData() {return data;}
			};
			Runnable sendEvent = new Runnable() {
				@Override
				public void run() {
					// Checked at delivery time, because the controllers or observables may be torn
					// down between posting and running.
					boolean alive = !Controllers.isDestroyed() && !Observables.isDestroyed();

					if (mObserver != null && alive)
						mObserver.onPresenterEvent(event);
				}
			};

			// The setting is read on every fire. True posts to the manager's Handler, which was
			// created with new Handler() and so runs on the thread that built the manager. False
			// goes through Threading.executeOnMainThread.
			if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
				mPresenterManager.getHandler().post(sendEvent);
			} else {
				Threading.executeOnMainThread(sendEvent);
			}
		}
	}

//================================================================================================
// Misc utils
//================================================================================================
	/**
	 * 	Returns the focused activity, or the application context if there is none.
	 */
	@NonNull
	public Context getContext() {
		Context context;

		// If an activity is focused but its screen manager has no live activity, the application
		// context is used instead, so the result is never the missing activity.
		IActivityEnum focusedActivity = Orion.get().getFocusedActivity();
		Context appContext = context = Orion.get().getContext();
		if (focusedActivity != null) {
			context = Orion.get().getScreenManager(focusedActivity).getActivity();
			if (context == null) {
				context = appContext;
			}
		}
		return context;
	}

	protected Handler getHandler() {
		return mPresenterManager.getHandler();
	}

	@Nullable
	public Activity getCurrentActivity() {
		IActivityEnum focusedActivity = Orion.get().getFocusedActivity();
		// Returns null both when nothing is focused and when the focused screen has no activity.
		return focusedActivity != null ? Orion.get().getScreenManager(focusedActivity).getActivity() : null;
	}

	/**
	 * Adds new runnable into handler queue
	 * @param message message to post
	 * @return whether message was added or not. Usually, fails if looper is quitting
	 */
	protected boolean post(@NonNull Runnable message) {
		// Returns Handler.post's result: false means the runnable was not queued.
		return getHandler().post(message);
	}

	/**
	 * Adds new runnable into handler queue prior to specified delay in ms
	 * @param message message to post
	 * @return whether message was added or not. Usually, fails if looper is quitting
	 */
	protected boolean post(@NonNull Runnable message, @IntRange(from = 0) int delay) {
		// The delay is in milliseconds and is passed straight to Handler.postDelayed.
		return getHandler().postDelayed(message, delay);
	}

//================================================================================================
// Permissions
//================================================================================================
	@CallSuper @Override
	public boolean checkPermission(@NonNull String permission) {
		// Checks against getContext(), which works even with no activity in front.
		return PermissionHandler.checkPermission(getContext(), permission);
	}

	@CallSuper @Override
	public void requestPermission(@NonNull String permission, int code, String explanation) {
		Activity activity = getCurrentActivity();
		// Without an activity no system dialog can be shown, so the permission handler is notified
		// directly with the request's code and explanation.
		if(activity == null) {
			Log.w(TAG, "No activity running! Notifying observers...");
			PermissionHandler.notify(permission, code, explanation, true);
		} else {
			// This presenter is passed as the callback for the explanation dialog.
			PermissionHandler.requestPermission(activity, permission, code, explanation, this);
		}
	}

	@CallSuper @Override
	public void onExplanationDialogResult(int requestCode, boolean accepted) {
		debug("Explanation dialog [" + requestCode + "] result is " + (accepted ? "ACCEPTED" : "NOT ACCEPTED"));
	}

	@CallSuper @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PresenterManager forwards permission results to every cached presenter, so each override
		// tells its own requests apart by requestCode.
		debug(String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s",
				requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
	}

	public String getToolbarColor() {
		// Reads the color setting as a string, exactly as it is stored.
		return mControllers.settings.getStr(ESetting.ColorNavBar);
	}

	public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event) {
		// Hands the event to the analytics controller with no further data.
		mControllers.analytics.collectAnalyticsData(event);
	}
}
