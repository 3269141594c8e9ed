/*
 * Defines how screens drive a presenter: observer and color-observer subscription, lifecycle and
 * foreground/background hooks, loader manager handoff, permission checks and requests, string- or
 * int-keyed persistence, and activity results. Event firing comes from IPresenterEventPipe.
 */
package com.lanvino.common.uiframework.presenters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;

public interface IPresenterActions extends IPresenterEventPipe {
	/**
	 * AbstractPresenter's implementation holds one observer and replaces any previous one.
	 */
	void subscribe(@NonNull IPresenterObserver _observer);

	void unsubscribe();

	void onCreate();

	void onDestroy();

	void onAppShuttingDown();

	void subscribeColorObserver(@NonNull IColorChangedObserver observer);

	void unsubscribeColorObserver();

	void onAppInForeground();

	void onAppInBackground();

	void setLoaderManager(@Nullable LoaderManager loaderManager);

	boolean checkPermission(@NonNull String permission);

	void requestPermission(@NonNull String permission, int code, String explanation);

	/**
	 * String and int keys are separate overloads. AbstractPresenter scopes both kinds by its class
	 * name.
	 */
	void persist(String key, Object value);

	void persist(int key, Object value);

	Object restore(String key);

	Object restore(int key);

	void clear(String key);

	void clear(int key);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
