/*
 * Process-wide registry built around the application: it hands out one UiManager per activity
 * descriptor and starts activities. create only stores a weak reference to the application. get()
 * builds the singleton lazily and throws while no live application is referenced. destroy tears
 * down every manager and forgets both the instance and the reference. The focused descriptor set
 * by callers decides whether showActivity starts from the focused activity or from the application
 * context. Foreground and background events fan out to PresenterManager and then to each manager.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.AndroidLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class Orion {

    //<editor-fold desc="Main API">
    public static void create(@NonNull BriaApplication context) {
        // The weak reference keeps Orion from holding the application alive. The instance itself
        // is built later, in get().
        mContextRef = new WeakReference<BriaApplication>(context);
        AndroidLog.i(TAG, "Created " + TAG);
    }

    public static Orion get() {
        // Throws before create, after destroy, or once the application has been collected.
        if (mContextRef == null || mContextRef.get() == null) {
            throw new RuntimeException(
                    "A context must be provided in static #create() method of this class before calling #get().");
        }
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each building one.
        if (mInstance == null) {
            synchronized (mInitializerLock) {
                if (mInstance == null) mInstance = new Orion();
            }
        }
        return mInstance;
    }

    public static void destroy() {
        if (null != mInstance) {
            // Every manager is destroyed before the map is cleared and the instance dropped.
            // Afterwards isUnavailable() is true, and get() throws until create is called again.
            for (final UiManager manager : mInstance.mScreenManagers.values()) {
                manager.destroy();
            }
            mInstance.mScreenManagers.clear();
            mInstance = null;
        }
        if (null != mContextRef) {
            mContextRef.clear();
            mContextRef = null;
        }
        AndroidLog.i(TAG, "Destroyed " + TAG);
    }

    public static boolean isUnavailable() {
        // Looks only at the instance. It is also true after create but before the first get().
        return mInstance == null;
    }
    //</editor-fold>


    //<editor-fold desc="Activity-related API">
    public Context getContext() {
        // May return null once the weakly held application has been collected.
        return mContextRef.get();
    }

    public boolean isAppInBackground() {
        return mContextRef.get().isInBackground();
    }

    public void onAppInForeground() {
        PresenterManager.get().onAppInForeground();
        // Presenters hear first, then each manager in HashMap iteration order, which is
        // unspecified.
        for (final UiManager manager : mInstance.mScreenManagers.values()) {
            manager.onAppInForeground();
        }
    }

    public void onAppInBackground() {
        PresenterManager.get().onAppInBackground();
        for (final UiManager manager : mInstance.mScreenManagers.values()) {
            manager.onAppInBackground();
        }
    }

    @NonNull
    public UiManager getScreenManager(@NonNull IActivityEnum targetActivity) {
        // Check, lock, check again, so each descriptor gets exactly one manager even when two
        // threads race on first use.
        if (!mScreenManagers.containsKey(targetActivity)) {
            synchronized (mInitializerLock)
            {
                if (!mScreenManagers.containsKey(targetActivity)) {
                    mScreenManagers.put(targetActivity, new UiManager(targetActivity));
                }
            }
        }
        // Lookup relies on the descriptor's equals and hashCode. Enum descriptors compare by
        // identity.
        return mScreenManagers.get(targetActivity);
    }

    public void setFocusedActivity(@NonNull IActivityEnum focusedActivity) {
        // Callers set this, and it picks where showActivity launches from.
        mFocusedActivity = focusedActivity;
    }

    @Nullable
    public IActivityEnum getFocusedActivity() {
        return mFocusedActivity;
    }

    public void showActivity(@NonNull IActivityEnum  descriptor, boolean finishCurrent) {
        showActivity(descriptor, null, finishCurrent);
    }

    public void showActivity(@NonNull IActivityEnum descriptor, @Nullable Bundle args, boolean finishCurrent) {
        final AbstractActivity focusedActivity;
        // With no focused descriptor, manager is null and needsContext is true. A manager whose
        // activity is missing, NONE or DESTROYED also falls back to the application context.
        final UiManager manager = mFocusedActivity == null ? null : getScreenManager(mFocusedActivity);
        focusedActivity = manager != null ? manager.getActivity() : null;
        final boolean needsContext = focusedActivity == null
                || manager.getActivityState() == EActivityState.NONE
                || manager.getActivityState() == EActivityState.DESTROYED;
        if (!needsContext) {
            // args travel as the options Bundle of startActivity(Intent, Bundle), not as intent
            // extras.
            focusedActivity.startActivity(new Intent(focusedActivity, descriptor.getActivityClass()), args);
            if (finishCurrent) {
                // finishCurrent has effect only on this path.
                focusedActivity.finish();
            }
        } else {
            // From the application context, finishCurrent is ignored.
            mContextRef.get().startActivity(new Intent(mContextRef.get(), descriptor.getActivityClass()), args);
        }
    }

    /**
     * Same choice of launching context as the overload above, with the action set on the intent.
     */
    public void showActivity(@NonNull IActivityEnum descriptor, String action, @Nullable Bundle args, boolean finishCurrent) {
        final AbstractActivity focusedActivity;
        final UiManager manager = mFocusedActivity == null ? null : getScreenManager(mFocusedActivity);
        focusedActivity = manager != null ? manager.getActivity() : null;
        final boolean needsContext = focusedActivity == null
                || manager.getActivityState() == EActivityState.NONE
                || manager.getActivityState() == EActivityState.DESTROYED;
        if (!needsContext) {
            final Intent intent = new Intent(focusedActivity, descriptor.getActivityClass());
            intent.setAction(action);
            focusedActivity.startActivity(intent, args);
            if (finishCurrent) {
                focusedActivity.finish();
            }
        } else {
            final Intent intent = new Intent(mContextRef.get(), descriptor.getActivityClass());
            intent.setAction(action);
            mContextRef.get().startActivity(intent, args);
        }
    }

    //</editor-fold>


    //<editor-fold desc="Private methods and properties">
    private static final String TAG = Orion.class.getSimpleName();
    /**
     * Shared by get() and getScreenManager() for their locked second checks.
     */
    private static final Object mInitializerLock = new Object();
    private static Orion mInstance;

    private static WeakReference<BriaApplication> mContextRef;
    /**
     * One manager per descriptor, created on first request.
     */
    private final Map<IActivityEnum, UiManager> mScreenManagers = new HashMap<>();

    /**
     * Null until setFocusedActivity is called.
     */
    private IActivityEnum mFocusedActivity;
    //</editor-fold>
}
