/*
 * Base for app screens. The constructor inflates the layout, binds the @Inject-annotated views,
 * and creates an optional presenter and calls its create. Callers in this package then drive the
 * internalOn* methods through a fixed state machine: Unknown to Created, Created or Stopped to
 * Started, Started to Stopped, and Stopped to Destroyed, with refresh allowed only while Started.
 * Any other order throws a RuntimeException. Each step calls an overridable hook, and start, stop
 * and destroy also call the matching presenter method. Create restores and destroy saves screen
 * state keyed by the screen ID plus the instance ids passed in, while start also rebuilds colors
 * and the toolbar.
 */
package com.lanvino.voip.ui.base;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Basic implementation of screen
 */
public abstract class BaseScreen implements IBaseScreen {
    public static final String LOG_TAG = BaseScreen.class.getSimpleName();

    /**
     * The MainActivity
     */
    private MainActivity mMainActivity;


    /**
     * A layout and all its content
     */
    private ViewGroup mScreenLayout;

    /**
     * Starting at Unknown makes internalOnCreate the only lifecycle call that can succeed first,
     * and a second create on the same instance throws.
     */
    private EScreenState mScreenState = EScreenState.Unknown;

    /**
     * Null until the first internalOnStart, then replaced by a fresh list on every start, so
     * mappings from an earlier start never pile up.
     */
    private ArrayList<ColoringData> mColorMap;

    /**
     * Replaced by every create, start and refresh call with the ids passed to it; together with
     * the screen ID it forms the key for saving and restoring state.
     */
    private ArrayList<Object> mScreenInstanceIds;

    private BasePresenter mPresenter;

    /**
     * Handler() binds to the looper of the thread that builds the screen, so the delayed keyboard
     * request runs on that thread; the handler also serves as the lock for mShowKeyboardRunnable.
     */
    private final Handler mKeyboardHandler = new Handler();
    /**
     * The pending show-keyboard request, or null; kept so that a later show or hide can cancel it
     * with removeCallbacks.
     */
    private Runnable mShowKeyboardRunnable;

    /**
     * Screens implementations have to provide resource layout file ID to inflate from
     *
     * @return layout file ID
     */
    protected abstract int getLayoutResourceId();


    /**
     * The two toolbar fields are alternatives. Every toolbar step uses mToolbar when present and
     * mToolbarLeft only otherwise, and with neither the support action bar is hidden on start.
     */
    @Inject(id = R.id.screen_toolbar, back = ESetting.ColorNavBar, col = true)
    protected Toolbar mToolbar;


    @Inject(id = R.id.screen_toolbar_left, back = ESetting.ColorNavBar, col = true)
    protected com.lanvino.common.customelements.internal.views.Toolbar mToolbarLeft;


    /**
     * Constructs the screen: inflates its layout, binds the injected views
     * and creates the presenter.
     *
     * @param aMainActivity The main {@link MainActivity} that initiated the screen.
     */
    public BaseScreen(MainActivity aMainActivity) {
        mMainActivity = aMainActivity;

        Log.d(LOG_TAG, "BaseScreen: " + (mMainActivity != null));
        // getLayoutResourceId is called from this constructor before any subclass field
        // initializer has run, so implementations must not depend on their own fields.
        mScreenLayout = (ViewGroup) View.inflate(mMainActivity, getLayoutResourceId(), null);

        // Without arguments the instance id list is empty, so getScreenKey already works before
        // internalOnCreate supplies ids.
        setScreenInstanceId();
            
        /* Find all views that are represented by the IDs that are represented by the
		 * annotations and assign them to the corresponding fields */
        AnnotationParser.parseViews(this, getScreenLayout(), false);

        // Also runs before subclass fields are set. A null result means no presenter, and every
        // later presenter call is then skipped.
        mPresenter = createPresenterInstance();
        if (mPresenter != null) {
            mPresenter.create();
        }
    }

    /**
     * Returns associated iScreen's EScreen
     */
    public abstract EScreen getScreen();

    /**
     * Returns associated iScreen's EScreenGroup
     */
    public abstract EScreenGroup getScreenGroup();

    public EScreenState getScreenState() {
        return mScreenState;
    }

    /**
     * The default null lets screens without a presenter skip overriding this.
     */
    protected BasePresenter createPresenterInstance() {
        return null;
    }

    protected BasePresenter getPresenterOld() {
        return mPresenter;
    }


    /**
     * Recolors screen layout according to IScreen's color map (mColorMap)
     */
    protected void recolorScreen() {
        ColoringHelper.colorViews(getScreenLayout(), mColorMap);
    }

    /**
     * Called to populate the color map (mColorMap) with views and corresponding colors
     */
    protected void mapColoringViews() {
    }

    /**
     * Called to recolor dialer and keypad
     */
    protected void recolorDialer() {
    }

    /**
     * Called to recolor tab bar label (text color)
     */
    protected void recolorTabs() {
    }

    protected void addColorViewMapping(int aViewId, ESetting aForegroundColor, ESetting aBackgroundColor) {
        addColorViewMapping(aViewId, aForegroundColor, aBackgroundColor, ColoringHelper.EColoringMode.Simple);
    }

    /**
     * Mappings are kept only while mColorMap exists, that is after internalOnStart has created it;
     * earlier calls, for example from onCreate or onStart, are dropped with only an error log.
     * mapColoringViews runs right after the list is created, so calls made from it are kept.
     */
    protected void addColorViewMapping(int aViewId, ESetting aForegroundColor, ESetting aBackgroundColor, ColoringHelper.EColoringMode aColormode) {
        if (mColorMap != null) {
            mColorMap.add(new ColoringData(aViewId, aForegroundColor, aBackgroundColor, aColormode, true));
        } else {
            Log.e(getClass().getSimpleName(),
                    "Working on a background thread! Thread name is \""
                            + Thread.currentThread().getName() + "\"");
        }
    }

    /**
     * Get screen's {@link ViewGroup}
     *
     * @return The layout of this screen, inflated from
     * {@link #getLayoutResourceId()}.
     */
    @Override
    public ViewGroup getScreenLayout() {
        return mScreenLayout;
    }

    @Override
    public ScreenStateStorage.ScreenKey getScreenKey() {
        // Example: after internalOnCreate("chat", 3) the key is the screen ID with the array
        // ["chat", 3], and a restore only finds state saved under the same ids.
        return new ScreenStateStorage.ScreenKey(getScreen().getScreenID(), mScreenInstanceIds.toArray());
    }

    /**
     * Get screen's {@link MainActivity}
     *
     * @return The associated {@link MainActivity}
     */
    public MainActivity getMainActivity() {
        // After internalOnDestroy this field is null, so later callers get null; the log only
        // records that.
        if (this.mMainActivity == null) {
            Log.d(LOG_TAG, "_mainActivity null");
        }
        return mMainActivity;

    }

    @Override
    public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents aEvent) {
        // Reports are silently dropped when the activity, its UI controller or the analytics part
        // is missing, for example after destroy.
        if (getMainActivity() == null
                || getMainActivity().getUIController() == null
                || getMainActivity().getUIController().getAnalyticsUICBase() == null) {
            return;
        }
        getMainActivity().getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(aEvent);
    }

    void internalOnCreate(Object... aScreenInstanceId) {
        if (mScreenState != EScreenState.Unknown) {
            throw new RuntimeException("internalOnCreate - invalid screen state: " + mScreenState.name());
        }

        setScreenInstanceId(aScreenInstanceId);

        /* toolbar menu clicks are forwarded to the MainActivity */
        Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return getMainActivity() != null && getMainActivity().onOptionsItemSelected(item);
            }
        };

        if (mToolbar != null) {
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        } else if (mToolbarLeft != null) {
            mToolbarLeft.setOnMenuItemClickListener(onMenuItemClickListener);
        }

        onCreate();

        // Created is set before the restore, so onRestoreScreenState runs after the subclass
        // onCreate with the state already Created.
        mScreenState = EScreenState.Created;

        internalOnRestoreScreenState();
    }

    protected void onCreate() {
    }

    void internalOnStart(Object... aScreenInstanceId) {
        // A stopped screen may be started again, but starting twice in a row or before create
        // throws.
        if (mScreenState != EScreenState.Created && mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnStart - invalid screen state: " + mScreenState.name());
        }

        setScreenInstanceId(aScreenInstanceId);

        // onStart runs before the color map exists, so color mappings must be added in
        // mapColoringViews, not here.
        onStart();

        /*
         * Adapt colors to current settings
		 */
        mColorMap = new ArrayList<ColoringData>();
        mapColoringViews();

        // Only DialerScreen instances get recolorDialer. recolorTabs and recolorScreen run for
        // every screen, and recolorScreen applies the mappings just collected.
        if (this instanceof DialerScreen) {
            recolorDialer();
        }
        recolorTabs();
        recolorScreen();

        // Started is set before presenter.start and the toolbar setup, so code reached from them
        // already sees Started.
        mScreenState = EScreenState.Started;

        if (mPresenter != null) {
            mPresenter.start();
        }

        // initial toolbar setting
        if (mToolbar != null) {
            initializeToolbar(mToolbar, false);
        } else if (mToolbarLeft != null) {
            initializeToolbar(mToolbarLeft, true);
        } else {
            if (getMainActivity().getSupportActionBar() != null)
                getMainActivity().getSupportActionBar().hide();
        }

        // Runs last, after the toolbar setup, and repeats the annotation parse with true where the
        // constructor passed false.
        recolorAllInjected();
    }


    private void initializeToolbar(Toolbar aToolbar, boolean aShowNativeTitle) {
        // The toolbar becomes the activity's action bar and its menu is prepared before the bar is
        // shown; the native title is shown only for the left-style toolbar.
        getMainActivity().setSupportActionBar(aToolbar);
        getMainActivity().onPrepareOptionsMenu(aToolbar.getMenu());
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setDisplayShowTitleEnabled(aShowNativeTitle);
            getMainActivity().getSupportActionBar().show();
        }

        // Up navigation defaults to whether this screen group has a back stack, and the screens
        // listed below override that. For example, DialerScreen with a non-empty back stack still
        // gets false, and ContactEditScreen with an empty one gets true.
        boolean showUpHome = false;
        if (!getMainActivity().getScreenManager().getScreenBackStack(getScreenGroup()).isEmpty()) {
            showUpHome = true;
        }
        if (getScreen() == EScreen.AccountListScreen || getScreen() == EScreen.ContactEditScreen
                || getScreen() == EScreen.ViewContacts) {
            showUpHome = true;
        } else if (getScreen() == EScreen.DialerScreen || getScreen() == EScreen.UnifiedContactsScreen
                || getScreen() == EScreen.CallLogMainScreen || getScreen() == EScreen.ImSessionScreen
                || getScreen() == EScreen.SettingsScreen) {
            showUpHome = false;
        }

        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(showUpHome);
        }

        // The navigation icon behaves like the hardware back key: it sends a KEYCODE_BACK key-down
        // to the activity unless the activity is gone or finishing.
        aToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getMainActivity() != null && !getMainActivity().isFinishing()) {
                    getMainActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            }
        });
    }

    protected void onStart() {
    }

    void internalOnRefresh(Object... aScreenInstanceId) {
        // Valid only while Started; the state is left unchanged.
        if (mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnRefresh - invalid screen state: " + mScreenState.name());
        }

        setScreenInstanceId(aScreenInstanceId);

        /* invalidate the toolbar and its items to force them to redraw */
        if (mToolbar != null) {
            for (int i = 0; i < mToolbar.getChildCount(); i++) {
                mToolbar.getChildAt(i).invalidate();
            }
            mToolbar.invalidate();
        } else if (mToolbarLeft != null) {
            for (int i = 0; i < mToolbarLeft.getChildCount(); i++) {
                mToolbarLeft.getChildAt(i).invalidate();
            }
            mToolbarLeft.invalidate();
        }
        onRefresh();
    }

    protected void onRefresh() {
    }

    void internalOnStop() {
        if (mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnStop - invalid screen state: " + mScreenState.name());
        }

        // When Controllers or Observables are already torn down, onStop and presenter.stop are
        // skipped, but the state still becomes Stopped so that internalOnDestroy can proceed.
        if (!Controllers.isDestroyed() && !Observables.isDestroyed()) {
            onStop();
        }

        mScreenState = EScreenState.Stopped;

        /* If the controller is in the process of destruction, do not get involved, else -
         * we should stop whatever we have started.
         */
        if (!Controllers.isDestroyed() && !Observables.isDestroyed()) {
            if (mPresenter != null) {
                mPresenter.stop();
            }
        }
    }

    /**
     * Overrides that do not call super lose the keyboard hiding and options-menu closing on stop.
     */
    protected void onStop() {
        getMainActivity().forceHideKeyboard();
        getMainActivity().closeOptionsMenu();
    }

    void internalOnDestroy() {
        // Only a stopped screen can be destroyed, so internalOnStop must come first.
        if (mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnDestroy - invalid screen state: " + mScreenState.name());
        }

        /*
         * If the controller is in the process of destruction, we should not
         * access it.
         */
        if (!Controllers.isDestroyed() && !Observables.isDestroyed()) {
            // Saving comes before onDestroy and before mMainActivity is cleared, because
            // internalOnSaveScreenState reaches the UI controller through that field.
            internalOnSaveScreenState();

            onDestroy();
        }

        Log.d(LOG_TAG, "Destroyed");

        mScreenState = EScreenState.Destroyed;

        if (!Controllers.isDestroyed() && !Observables.isDestroyed()) {
            if (mPresenter != null) {
                mPresenter.destroy();
            }
        }
        // Cleared last; after this getMainActivity returns null, so the screen must not be started
        // or used again.
        mMainActivity = null;
    }

    protected void onDestroy() {
    }

    protected void recolorAllInjected() {
        AnnotationParser.parseViews(this, getScreenLayout(), true);
    }

    boolean internalOnPrepareOptionsMenu(Menu menu) {
        return onPrepareOptionsMenu(menu);
    }

    protected boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    boolean internalOnOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only when the repeat count is exactly 1, so holding the menu key toggles the
        // overflow menu once rather than on every repeat.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1) { // Longpress
            if (mToolbar != null) {
                if (mToolbar.isOverflowMenuShowing() || mToolbar.isOverflowMenuShowPending())
                    mToolbar.hideOverflowMenu();
                else if (mToolbar.canShowOverflowMenu())
                    mToolbar.showOverflowMenu();
            } else if (mToolbarLeft != null) {
                if (mToolbarLeft.isOverflowMenuShowing() || mToolbarLeft.isOverflowMenuShowPending())
                    mToolbarLeft.hideOverflowMenu();
                else if (mToolbarLeft.canShowOverflowMenu())
                    mToolbarLeft.showOverflowMenu();
            }
        }
        // Always false, so the key event is never reported as consumed here, even after toggling
        // the menu.
        return false;
    }

    private void setScreenInstanceId(Object... aScreenInstanceIds) {

        // Each call replaces the list rather than appending to it; calling with no arguments
        // leaves it empty.
        mScreenInstanceIds = new ArrayList<Object>();
        Collections.addAll(mScreenInstanceIds, aScreenInstanceIds);
    }

    /**
     * Saves state of the screen
     * <p/>
     * <li>Implements the saving (storage seams to be part of base behavior).
     * <li>Most of the screens require the storage of their data since it may
     * remain on the storage device beyond the screen's instance life cycle.
     */
    private void internalOnSaveScreenState() {
        ScreenStateStorage.ScreenState aScreenState = new ScreenStateStorage.ScreenState();

        if (!Controllers.isDestroyed() && !Observables.isDestroyed()) {
            onSaveScreenState(aScreenState);
        }
        // An empty state is never handed to the UI controller, so this call saves nothing for the
        // key.
        if (!aScreenState.isEmpty())
            mMainActivity.getUIController().saveScreenState(getScreenKey(), aScreenState);
    }

    private void internalOnRestoreScreenState() {
        // Uses the key built from the ids just passed to internalOnCreate and hands the result to
        // the subclass as is.
        ScreenStateStorage.ScreenState screenState = mMainActivity.getUIController().restoreScreenState(getScreenKey());
        onRestoreScreenState(screenState);
    }


    /**
     * Adds data to the screen's state object
     *
     * @param aScreenState Holds screen's state data
     */
    protected abstract void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState);

    /**
     * Reads data to the screen's state object
     *
     * @param aScreenState Holds screen's state data
     */
    protected abstract void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState);

    protected UndoActionHandler getUndoAction() {
        return getMainActivity().getUndoAction();
    }


    protected int getToolbarIconColor() {
        Coloring coloring = Coloring.get();
        // Decodes the nav bar color setting and returns its contrast color, so toolbar icons stay
        // visible against whatever color is configured.
        int bgColor = coloring.decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
        return coloring.getContrastColor(bgColor);
    }

    protected Drawable recolorForToolbar(int aResourceId) {
        Coloring coloring = Coloring.get();
        return coloring.colorDrawable(aResourceId, getToolbarIconColor());
    }


    public void hideSoftKeyboard() {
        synchronized (mKeyboardHandler) {
            // A pending delayed show is cancelled first; otherwise it could reopen the keyboard up
            // to 200 ms after this hide.
            if (mShowKeyboardRunnable != null) {
                mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
                mShowKeyboardRunnable = null;
            }
            try {

                // Exceptions here, for example from a missing activity, are caught and only
                // logged.
                InputMethodManager in = (InputMethodManager) getMainActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "hideSoftKeyboard: exception " + ex);
            }
        }
    }

    public void showSoftKeyboard(final EditText aView) {
        // A null view returns before touching the handler, so an earlier pending request stays
        // scheduled.
        if (aView == null) {
            Log.d(LOG_TAG, "showSoftKeyboard: view is null!");
            return;
        }

        synchronized (mKeyboardHandler) {
            // A newer request replaces a pending one, so only the last view passed within the 200
            // ms delay gets focus.
            if (mShowKeyboardRunnable != null) {
                mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
            }
            mShowKeyboardRunnable = new Runnable() {
                @Override
                public void run() {
                    aView.requestFocus();
                    // The selection is read after requestFocus and before the keyboard is shown,
                    // then written back afterwards so the cursor stays where it was;
                    // RecipientsEditor is left untouched.
                    int selectionStart = aView.getSelectionStart();
                    int selectionEnd = aView.getSelectionEnd();
                    try {
                        InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(aView, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, "showSoftKeyboard: exception " + ex);
                    }
                    // selection handling is kept outside the try block
                    if (!(aView instanceof RecipientsEditor)) { // the selection is not restored for the recipients editor
                        aView.setSelection(selectionStart, selectionEnd);
                    }
                    // Cleared once the request has run, so hideSoftKeyboard does not try to cancel
                    // a request that already ran.
                    mShowKeyboardRunnable = null;
                }
            };
            mKeyboardHandler.postDelayed(mShowKeyboardRunnable, 200);
        }
    }
}
