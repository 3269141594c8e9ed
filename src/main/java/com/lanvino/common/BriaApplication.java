/*
 * Application subclass that installs multidex, sets up several singletons at startup, and tracks
 * whether the app is in the foreground or the background. It forwards each change to Orion and
 * VideoCaptureAndroid. The app moves to the foreground when any activity resumes while it is
 * flagged as background. It moves to the background on a screen-off broadcast or on
 * TRIM_MEMORY_BACKGROUND. getSystemService exposes the Orion instance under the UI_FRAMEWORK name.
 * Orion is destroyed only when an activity is destroyed while the app is in the background and
 * both Controllers and Observables are already destroyed.
 */
package com.lanvino.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.gooddynamics.GoodStateHandler;
import com.lanvino.common.mdm.PRNGFixes;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.util.AndroidLog;
import com.rendator.sdk.android.VideoCaptureAndroid;

public class BriaApplication extends MultiDexApplication {

    public static final String UI_FRAMEWORK = "UI_FRAMEWORK";
    private static final String TAG = BriaApplication.class.getSimpleName();

    /**
     * Starts true, so the first activity resume after launch counts as a move to the foreground
     * and sends a foreground notification.
     */
    private boolean mIsInBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        GoodStateHandler.get();
        PRNGFixes.apply();
        ApplicationState.init(this);

        Orion.create(this);
        Orion.get();

        listenForForeground();
        listenForScreenTurningOff();
    }

    @Override
    public Object getSystemService(String name) {
        // Callers get Orion through getSystemService(UI_FRAMEWORK); any other name goes to the
        // normal platform lookup.
        return UI_FRAMEWORK.equals(name) ? Orion.get() : super.getSystemService(name);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any startup code in onCreate needs their classes.
        MultiDex.install(this);
    }

    private void listenForForeground() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The focused activity is reported only for AbstractActivity subclasses and only
                // while Orion is available, but every resumed activity still counts toward the
                // foreground change below.
                if (!Orion.isUnavailable()) {
                    if (activity instanceof AbstractActivity) {
                        Orion.get().setFocusedActivity(((AbstractActivity)activity).getDescriptor());
                    }
                }
                // Only the first resume after a background change sends a notification; switching
                // between activities while in the foreground sends nothing.
                if (mIsInBackground) {
                    mIsInBackground = false;
                    notifyForeground();
                    VideoCaptureAndroid.setAppFg(true);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // Destroy Orion once the app is in the background and
                // both Controllers and Observables are already destroyed.
                if (isInBackground() && Controllers.isDestroyed() && Observables.isDestroyed()) {
                    Orion.destroy();
                }
            }
        });
    }

    /**
     *  Listen for screen turning off and notify VideoCapture application is in the background.
     */
    private void listenForScreenTurningOff() {

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        // The receiver is anonymous and no reference is kept, so it stays registered for the life
        // of the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is not checked here, so each screen-off event sends the background
                // notifications again. Nothing listens for screen-on; the next activity resume
                // clears the flag.
                mIsInBackground = true;
                notifyBackground();
                VideoCaptureAndroid.setAppFg(false);
            }
        }, screenStateFilter);
    }

    /**
     * On TRIM_MEMORY_BACKGROUND the application is treated as being in the background.
     * */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only this exact level marks the app as background; other trim levels leave the flag
        // unchanged.
        if (level == TRIM_MEMORY_BACKGROUND) {
            mIsInBackground = true;
            notifyBackground();
            VideoCaptureAndroid.setAppFg(false);
        }
    }


    private void notifyForeground() {
        AndroidLog.i(TAG, "App is in foreground");
        // The isUnavailable guard makes both notify methods do nothing for Orion after
        // Orion.destroy, while the flag and the VideoCaptureAndroid calls still update.
        if (!Orion.isUnavailable()) {
            Orion.get().onAppInForeground();
        }
    }

    private void notifyBackground() {
        AndroidLog.i(TAG, "App is in background");
        if (!Orion.isUnavailable()) {
            Orion.get().onAppInBackground();
        }
    }

    public boolean isInBackground() {
        return mIsInBackground;
    }

}
