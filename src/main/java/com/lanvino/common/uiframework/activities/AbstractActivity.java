/*
 * Base activity that inflates the subclass layout, sets up the undo bar and registers the loader
 * manager with PresenterManager. When the UseNewWindowManager setting is on, it also forwards each
 * lifecycle, result and permission event to the UiManager that Orion keeps for this activity's
 * descriptor. In that mode onCreate shows a coordinator screen inside the container view and
 * passes the launch intent to the coordinator's intent handler, and onNewIntent passes later
 * intents to the same handler. Key and back presses reach the coordinator before the default
 * handling. doOnDestroyOperation hides the coordinator and drops the layout references. With the
 * setting off, the framework's default key and back handling applies.
 */
package com.lanvino.common.uiframework.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.http.CookieUtils;

import net.hockeyapp.android.LocaleManager;

public abstract class AbstractActivity extends AbstractLifecycleActivity
        implements IActivityActions, IPermissionObserver, IPermissionCallback {

    // Properties
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();
    /**
     * Window in milliseconds within which a second back press that the coordinator did not consume
     * leaves the activity.
     */
    private static final int BACK_THRESHOLD = 3000;
    /**
     * Starts at construction time, so the first unconsumed back press within 3000 ms of
     * construction exits at once, with no toast.
     */
    private long mLastBackPressTime = System.currentTimeMillis();
    /**
     * Null until onCreate wraps the layout's undo view. It is released in doOnDestroyOperation.
     */
    protected UndoActionHandler mUndoHandler;
    /**
     * Set only when UseNewWindowManager is on. It stays null otherwise and is cleared again on
     * destroy.
     */
    private AbstractScreen<? extends AbstractPresenter> mCoordinator;
    /**
     * Root view inflated in onCreate. The same view is set as the content view and handed to the
     * screen manager.
     */
    private ViewGroup mLayout;

    // Getters and setters
    @NonNull
    @Override
    public String getName() {
        // Uses the class registered in the descriptor rather than getClass(). This value is the
        // tag for debug() and goes into the coordinator's KEY_ORIGIN string.
        return getDescriptor().getActivityClass().getSimpleName();
    }

    @Override
    @LayoutRes
    public abstract int getLayoutResourceId();

    @NonNull
    @Override
    public abstract IActivityEnum getDescriptor();

    @NonNull
    @Override
    public abstract IScreenEnum getCoordinatorDescriptor();

    @Override
    public ICoordinator getCoordinator() {
        // Returns null before onCreate shows the coordinator, when the setting is off, and after
        // destroy.
        return (ICoordinator) mCoordinator;
    }

    @NonNull
    @Override
    public ViewGroup getLayout() {
        // Set in onCreate and cleared in doOnDestroyOperation when the new window manager is used.
        return mLayout;
    }

    @NonNull
    public abstract IScreenBranding getScreenBranding();

    public UiManager getNewScreenManager() {
        // Orion keeps one UiManager per descriptor, so every call returns the same manager for
        // this activity type. Orion.get() throws if Orion.create was never called.
        return Orion.get().getScreenManager(getDescriptor());
    }

    @Nullable
    public UndoActionHandler getUndoAction() {
        // Returns the handler after bringToFront, or null before onCreate.
        return mUndoHandler == null ? null : mUndoHandler.bringToFront();
    }

    // Private API
    protected void debug(String message) {
        // Logs only in debug mode. String.valueOf turns a null message into "null".
        if (ClientConfig.get().isDebugMode()) Log.d(getName(), String.valueOf(message));
    }

    @NonNull
    private String refId() {
        // The hex identity hash tells apart instances of the same activity class in lifecycle
        // logs.
        return Integer.toHexString(this.hashCode());
    }

    // Inherited methods
    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState) {
        debug("onCreate() called on " + refId());
        super.onCreate(savedInstanceState); {

        final Intent intent = getIntent();
        String intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
        debug(getName() + "Intent is " + intent +
                ", intent source is " + intentSource +
                ", intent flags are " + Integer.toHexString(getIntent().getFlags()) +
                ", intent action is " + intent.getAction());
        // Returns right after super.onCreate when controllers or observables are torn down. In
        // that case no layout, undo handler or content view is set up.
        if (Controllers.isDestroyed() || Observables.isDestroyed()) {
            return;
        }
        // Utilities and string lookup get the application context before anything below uses them.
        UtilsController.init(getApplicationContext(), false);
        LocalString.setContext(getApplicationContext());

        if (Utils.isGoodDynamicsBuild()) {
            GoodLibraryWrapper.startGdFragment(this);
        }

        // Init cookie manager for lower APIs
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieUtils.createCookieManager(this);
        }

        // LocaleManager is set up only when both the hockeyApp setting and the crash dialog
        // feature are on.
        if (Controllers.get().settings.hockeyAppEnabled() && Controllers.get().settings.getBool(ESetting.FeatureCrashDialog)) {
            LocaleManager.initialize(this);
        }

        // Inflated with no parent, so the root's layout params come from setContentView.
        mLayout = (ViewGroup) View.inflate(this, getLayoutResourceId(), null);
        // The layout must contain activity_undo_action, and it must be an UndoActionView.
        mUndoHandler = new UndoActionHandler((UndoActionView) mLayout.findViewById(R.id.activity_undo_action));

        setContentView(mLayout);
        // Registered on the shared PresenterManager and reset to null in doOnDestroyOperation.
        PresenterManager.get().setLoaderManager(getSupportLoaderManager());

        // Branding and the content view reach the manager before onActivityCreate, and the
        // coordinator is shown only after that.
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().setScreenBranding(getScreenBranding());
            getNewScreenManager().setContentView(mLayout);
            // onCreate runs on the main thread, so this Handler posts to the main looper.
            getNewScreenManager().onActivityCreate(this, new Handler());

            final Bundle coordinatorArgs;
            // Reusing the saved state lets the coordinator read its earlier state. Otherwise a
            // bundle with room for the one origin key is made.
            if (savedInstanceState != null) {
                coordinatorArgs = savedInstanceState;
            } else {
                coordinatorArgs = new Bundle(1);
            }
            // For a descriptor class named Foo, this stores "Foo#onCreate()-coordinator". It also
            // overwrites any KEY_ORIGIN in the saved state.
            coordinatorArgs.putString("KEY_ORIGIN", getName() + "#onCreate()-coordinator");

            // The container id is looked up by name at runtime, so the inflated layout must
            // contain activity_container_main.
            final ViewGroup coordinatorContainer = (ViewGroup) mLayout.findViewById(Utils.getResourceId("activity_container_main"));
            ViewGroup.LayoutParams coordinatorParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // The show is synchronous, so the getScreen call on the next line can already find the
            // coordinator.
            getNewScreenManager()
                    .useBundle(new com.lanvino.common.uiframework.internal.Bundle(coordinatorArgs))
                    .synchronousShow(getCoordinatorDescriptor(), coordinatorContainer, coordinatorParams);
            mCoordinator = getNewScreenManager().getScreen(getCoordinatorDescriptor());

            // handled stays false when there is no coordinator or it has no intent handler. It is
            // only logged.
            boolean handled = false;
            if (getCoordinator() != null && getCoordinator().getIntentHandler() != null) {
                handled = getCoordinator().getIntentHandler().handle(intent);
            }
            Log.i(TAG, "Intent " + (handled ? "" : "not ") + "handled");
        }
    }}

    @CallSuper
    @Override
    protected void onStart() {
        debug("onStart() called on " + refId());
        super.onStart();
        // The ssm check is scheduled on every start, whatever the window manager setting.
        Controllers.get().ssm.scheduleCheck();
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().onActivityStart(this);
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        debug("onResume() called on " + refId());
        super.onResume();
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().onActivityResume(this);
            // Attached here and detached in onPause. Every onPause is followed by onResume, which
            // attaches it again, or by the end of the activity.
            PermissionHandler.attachObserver(this);
        }
    }

    @CallSuper
    @Override
    protected void onRestart() {
        debug("onRestart() called on " + refId());
        super.onRestart();
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().onActivityRestart(this);
        }
    }

    @CallSuper
    @Override
    protected void onPause() {
        debug("onPause() called on " + refId());
        // The manager is told before super.onPause. isFinishing lets it tell a final pause from a
        // temporary one. Detaching here balances the attach in onResume.
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().onActivityPause(this, this.isFinishing());
            PermissionHandler.detachObserver(this);
        }
        super.onPause();
    }

    @CallSuper
    @Override
    public void doOnStopOperation() {
        debug("doOnStopOperation() called on " + refId());
        // Controllers.get().settings is read next, so stop handling is skipped once controllers
        // are destroyed.
        if (Controllers.isDestroyed()) {
            return;
        }
        if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            getNewScreenManager().onActivityStop(this, this.isFinishing());
        }
    }

    @CallSuper
    @Override
    protected void onStop() {
        debug("onStop() called on " + refId());
        // Only logs; stop handling for screens lives in doOnStopOperation.
        super.onStop();
    }

    @CallSuper
    @Override
    public void doOnDestroyOperation() {
        debug("doOnDestroyOperation() called on " + refId());
        // Released whatever the setting, as long as onCreate created it.
        if (mUndoHandler != null) {
            mUndoHandler.onDestroy();
        }
        // Short-circuit order makes getNewScreenManager, which goes through Orion.get(), run only
        // while an Orion instance exists.
        if (!Orion.isUnavailable() && !getNewScreenManager().isDestroyed() && !Controllers.isDestroyed()) {
            if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                if (mCoordinator != null) {
                    // The coordinator is hidden from the layout before the manager's destroy
                    // callback, and both references are dropped afterwards.
                    getNewScreenManager().synchronousHide(mCoordinator, getLayout());
                }
                getNewScreenManager().onActivityDestroy(this, this.isFinishing());
                mLayout = null;
                mCoordinator = null;
            }
        }
        // Cleared on every destroy, so PresenterManager no longer holds this activity's loader
        // manager.
        PresenterManager.get().setLoaderManager(null);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        debug("onDestroy() called on " + refId());
        super.onDestroy();
    }

    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        debug("onActivityResult() called on " + refId());
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the screen manager and PresenterManager regardless of the
        // setting.
        getNewScreenManager().onActivityResult(this, requestCode, resultCode, data);
        PresenterManager.get().onActivityResult(this, requestCode, resultCode, data);
    }

    @CallSuper
    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is not passed to setIntent, so getIntent() still returns the launch intent.
        final Intent handledIntent = intent;
        debug("onNewIntent() called on " + refId());
        super.onNewIntent(handledIntent);

        if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            boolean handled = false;
            if (getCoordinator() != null && getCoordinator().getIntentHandler() != null) {
                handled = getCoordinator().getIntentHandler().handle(handledIntent);
            }
            Log.i(TAG, "Intent " + (handled ? "" : "not ") + "handled");
        }
    }

    @CallSuper
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        debug("onKeyDown() called on " + refId());
        final boolean result;
        if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            // BACK is left to the default handling, which leads to onBackPressed, where the
            // coordinator sees it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                debug("Not forwarding the BACK press, it's handled in #onBackPressed()");
                result = super.onKeyDown(keyCode, event);
            } else {
                // Other keys go to the coordinator first. Short-circuit means super.onKeyDown runs
                // only if the coordinator did not consume the key.
                result = mCoordinator.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;

    }

    @Override
    public void onBackPressed() {
        if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            // onBackPressed returns true when the coordinator consumed the press. With no
            // coordinator, the press is dropped entirely.
            if (mCoordinator != null && !mCoordinator.onBackPressed(false)) {
                // Example: with the last press at 2000 and a press at 10000, 8000 > 3000 shows the
                // toast and stores 10000. A press at 11500 gives 1500, which is within the window,
                // so the activity backs out. The timestamp is updated in both branches.
                if (System.currentTimeMillis() - mLastBackPressTime > BACK_THRESHOLD) {
                    Toast.makeText(this, getString(R.string.tPressAgainToExit), Toast.LENGTH_LONG).show();
                } else {
                    super.onBackPressed();
                }
                mLastBackPressTime = System.currentTimeMillis();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs memory state; nothing is released here.
        LogUtils.logMemoryInfo();
        Log.d(TAG, "Low memory.. clearing overhead");
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        debug("onRequestPermissionsResult() called on " + refId());
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to PresenterManager first, then to the screen manager.
        PresenterManager.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
        getNewScreenManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @CallSuper
    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {
        // Only logs; subclasses add their handling on top.
        debug("onExplanationDialogResult() called on " + refId());
    }

    @CallSuper
    @Override
    public void onPermissionRequest(String permission, int code, String explanation, boolean shouldRequest) {
        debug("onPermissionRequest() called on " + refId());
        // shouldRequest true asks the system, with this activity as callback. Otherwise only the
        // missing-permission alert is shown.
        if (shouldRequest) {
            PermissionHandler.requestPermission(this, permission, code, explanation, this);
        } else {
            PermissionHandler.showMissingPermissionAlert(this, permission, explanation);
        }
    }

    public void recolorStatusBar(@StringRes int appName, @DrawableRes int appIcon) {
        // setStatusBarColor and TaskDescription need API 21. Below that, this method does nothing.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The status bar gets a darker shade of the ColorNavBar setting.
            int colorPrimary = Coloring.get().decodeColor(
                    Controllers.get().settings.getStr(ESetting.ColorNavBar));
            int colorPrimaryDark = Coloring.get().darkenColor(colorPrimary);
            getWindow().setStatusBarColor(colorPrimaryDark);

            String title = getString(appName);
            // The icon is tinted with the contrast color of the raw nav bar color. It is shown
            // with the title and the raw color in the recents entry.
            int rawColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
            int finalColor = Coloring.get().getContrastColor(rawColor);
            Drawable drawable = getResources().getDrawable(appIcon);
            Drawable coloredDrawable = Coloring.get().colorDrawable(drawable, finalColor);
            // The cast requires appIcon to resolve to a BitmapDrawable; any other drawable type
            // throws ClassCastException here.
            Bitmap img = ((BitmapDrawable)coloredDrawable).getBitmap();
            ActivityManager.TaskDescription tDesc =
                    new ActivityManager.TaskDescription(title, img, rawColor);
            setTaskDescription(tDesc);
        }
    }
}
