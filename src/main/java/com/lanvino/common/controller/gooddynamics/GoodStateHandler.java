/*
 * A process-wide singleton that registers itself as the wrapped library's state listener the first
 * time get() is called. It records the application state implied by the authorize, lock and wipe
 * callbacks, and relays every callback to the observers attached to it. Observers implement the
 * same listener interface, so they receive each call in the same form. The state starts at
 * NOT_AUTHORIZED and changes only in onAuthorized, onLocked and onWiped; the config, policy,
 * services, data plan and entitlements callbacks pass through without touching it.
 */
package com.lanvino.common.controller.gooddynamics;

import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Map;

/**
 * Receives the Good Dynamics library's state callbacks for the whole process (it exists from
 * application start), keeps the resulting application state and passes every callback on to
 * its observers.
 */
public class GoodStateHandler implements IGoodStateListenerWrapper
{
	private static final String LOG_TAG = GoodStateHandler.class.getSimpleName();

	public enum EGoodAppState
	{
		NOT_AUTHORIZED, AUTHORIZED, LOCKED, WIPED
	}

	/**
	 * Created on the first call to get() and kept from then on.
	 */
	private static GoodStateHandler sInstance;

	private final SyncObservableDelegate<IGoodStateListenerWrapper> mObservers = new SyncObservableDelegate<IGoodStateListenerWrapper>();
	/**
	 * volatile because the callbacks write it while getAppState can be called from other threads.
	 */
	private volatile EGoodAppState mAppState = EGoodAppState.NOT_AUTHORIZED;

	private GoodStateHandler() {
		// Registration happens here, so callbacks start reaching this handler only once get() has
		// run once.
		GoodLibraryWrapper.setGoodStateListener(this);
	}

	/**
	 * synchronized so two threads making the first call cannot build two handlers and register
	 * twice.
	 */
	public static synchronized GoodStateHandler get() {
		if (sInstance == null)
			sInstance = new GoodStateHandler();
		return sInstance;
	}

	public EGoodAppState getAppState() {
		return mAppState;
	}

	public void attachObserver(IGoodStateListenerWrapper observer) {
		mObservers.attachObserver(observer);
	}

	public void detachObserver(IGoodStateListenerWrapper observer) {
		mObservers.detachObserver(observer);
	}

	private void setState(EGoodAppState state) {
		Log.d(LOG_TAG, "App state " + mAppState + " -> " + state);
		mAppState = state;
	}

	@Override
	public void onAuthorized() {
		// The state changes before observers are told, so an observer that calls getAppState from
		// onAuthorized already sees AUTHORIZED; onLocked and onWiped keep the same order.
		setState(EGoodAppState.AUTHORIZED);
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onAuthorized();
			}
		});
	}

	@Override
	public void onLocked() {
		setState(EGoodAppState.LOCKED);
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onLocked();
			}
		});
	}

	@Override
	public void onWiped() {
		setState(EGoodAppState.WIPED);
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onWiped();
			}
		});
	}

	/**
	 * configMap is final so the action can capture it; the same map object goes to every observer.
	 */
	@Override
	public void onUpdateConfig(final Map<String, Object> configMap) {
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onUpdateConfig(configMap);
			}
		});
	}

	@Override
	public void onUpdatePolicy(final Map<String, Object> policyMap) {
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onUpdatePolicy(policyMap);
			}
		});
	}

	@Override
	public void onUpdateServices() {
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onUpdateServices();
			}
		});
	}

	@Override
	public void onUpdateDataPlan() {
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onUpdateDataPlan();
			}
		});
	}

	@Override
	public void onUpdateEntitlements() {
		mObservers.notifyObserver(new INotificationAction<IGoodStateListenerWrapper>() {
			@Override
			public void execute(IGoodStateListenerWrapper o) {
				o.onUpdateEntitlements();
			}
		});
	}
}
