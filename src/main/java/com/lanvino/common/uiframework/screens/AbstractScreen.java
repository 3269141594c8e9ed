/*
 * Base class for one screen of an activity: it inflates its layout, injects views, drives the
 * toolbar and popup menus, and tracks its own dialogs and lifecycle state. prepare must run first,
 * because it binds the UiManager and Handler that almost every other method reads. The presenter
 * is looked up from PresenterManager by this screen on each call. onStart builds the title, up
 * arrow and menu, reopens persisted dialogs, recolors views and subscribes to the presenter's
 * color changes. onStop hides dialogs and unsubscribes, and onDestroy dismisses every dialog held
 * in mDialogs.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.DialogDescriptor;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IColorChangedObserver;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class AbstractScreen<Presenter extends AbstractPresenter> implements IScreenActions<Presenter>,
        IPresenterObserver<Presenter>, PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, IPermissionCallback, IColorChangedObserver
{
    public enum EScreenState
    {
        /**
         * Constant order matters: canTransitionTo compares ordinals for PAUSED, STOPPED and
         * DESTROYED, so reordering these changes which transitions are allowed; NONE has the
         * highest ordinal and therefore can never move to those three.
         */
        CREATED, RESTARTED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED, NONE
        ;

        /**
         * Decides whether this state may move to the target, given the hosting activity's state.
         * CREATED is reached only from NONE while the activity is not NONE. RESTARTED comes only
         * from STOPPED. STARTED needs an activity that is STARTED or RESUMED, and RESUMED needs a
         * RESUMED activity. For the three closing states, both this state and the activity state
         * must have a lower ordinal than the target. Example: RESUMED (3) to PAUSED (4) passes,
         * STOPPED (5) to PAUSED (4) fails.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean canTransitionTo(@NonNull EScreenState to, @NonNull EActivityState actState)
        {
            switch (to)
            {
                case CREATED:
                    return this == NONE && actState.ordinal() >= 0 && actState != EActivityState.NONE;
                case RESTARTED:
                    return this == STOPPED && (actState == EActivityState.STOPPED || actState == EActivityState.RESTARTED);
                case STARTED:
                    return (this == STOPPED || this == RESTARTED || this == CREATED) && (actState == EActivityState.STARTED || actState == EActivityState.RESUMED);
                case RESUMED:
                    return (this == PAUSED || this == STARTED) && (actState == EActivityState.RESUMED);
                case PAUSED:
                case STOPPED:
                case DESTROYED:
                    return ordinal() < to.ordinal() && actState.ordinal() < to.ordinal();
                default:
                    return false;
            }
        }
    }

    /**
     * Update keys handed to UiManager.inflateMenu: onStart passes the normal key, showPopup passes
     * the popup key.
     */
    protected static final String MENU_INFLATION_NORMAL = "MENU_INFLATION_NORMAL";
    protected static final String MENU_INFLATION_POPUP = "MENU_INFLATION_POPUP";
    /**
     * Obtained from the screen manager in prepare; post and removeCallbacks all run through it.
     */
    protected Handler mHandler;

    protected UiManager mScreenManager;
    protected UiStorage mCache;
    protected PresenterManager mPresenterManager;
    protected Controllers mControllers;
    protected ICoordinator mCoordinator;
    protected IActivityEnum mActivityDescriptor;
    protected IScreenEnum mDescriptor;
    protected IScreenEnum mParent;
    protected boolean mIsShown;
    protected @Nullable FragmentManager mChildFragmentManager;
    /**
     * Starts as NONE in the constructor and is changed only through setState.
     */
    protected EScreenState mScreenState;
    protected String mName;
    protected boolean mStayUnderKeyboard;

    /**
     * Filled by AnnotationParser from the view named screen_toolbar_left; the menu, title and
     * recolor code reads this field directly, so it does nothing when the field is still null.
     */
    @Inject(back = ESetting.ColorNavBar, name = "screen_toolbar_left")
    private Toolbar mToolbar;

    protected @MenuRes int mMenuId;
    protected ViewGroup mLayout;
    /**
     * prepare inflates a layout only when this is positive; otherwise mLayout stays null.
     */
    protected @LayoutRes int mLayoutId;
    /**
     * Replaced by the list that AnnotationParser.parseViews returns when prepare inflates the
     * layout.
     */
    protected List<Integer> mInjectedViewIDs;

    protected PopupMenu mPopupMenu;

    /**
     * Dialogs keyed by the id passed to showDialog; each descriptor holds the dialog and the
     * invisibleOnPause flag, read back as persist.
     */
    protected SparseArray<DialogDescriptor> mDialogs;
    private ScreenHolderDialog mScreenHolderDialog;

    /**
     * Shared singletons are fetched here, but nothing that needs the activity is touched until
     * prepare.
     */
    protected AbstractScreen()
    {
        mInjectedViewIDs = new ArrayList<>();
        mScreenState = EScreenState.NONE;
        mCache = UiStorage.get();
        mPresenterManager = PresenterManager.get();
        mControllers = Controllers.get();
        mDialogs = new SparseArray<>();
    }

    /**
     * Initializes the screen.
     * Most important part is parsing the layout.
     *
     * @param descriptor Enum identifying the activity.
     */
    public void prepare(@NonNull IActivityEnum descriptor)
    {
        // The screen manager must be bound before inflation, because getActivity reads it to
        // supply the inflation context.
        mActivityDescriptor = descriptor;
        mScreenManager = Orion.get().getScreenManager(mActivityDescriptor);
        mHandler = mScreenManager.getHandler();

        // Predefined fields are parsed before the layout exists; the views of the layout are
        // parsed right after inflation.
        AnnotationParser.parsePredefinedFields(this);

        if (mLayoutId > 0)
        {
            mLayout = (ViewGroup) View.inflate(getActivity(), mLayoutId, null);
            // The final argument false marks first-time injection; recolorAll passes true on the
            // same layout.
            mInjectedViewIDs = AnnotationParser.parseViews(this, mLayout, false);
        }
    }

    public @NonNull AbstractActivity getActivity()
    {
        return mScreenManager.getActivity();
    }

    /**
     * Runs the view parser again in recolor mode; the returned ID list is discarded, so
     * mInjectedViewIDs keeps the list built in prepare.
     */
    public void recolorAll()
    {
        AnnotationParser.parseViews(this, mLayout, true);
    }

    /**
     * Should be called when colors of menu items change.
     */
    public void recolorMenuItems()
    {
        // Tints every current toolbar menu icon with the contrast color that getToolbarIconColor
        // derives from the presenter's toolbar color.
        if (mToolbar != null)
        {
            for (int i = 0; i < mToolbar.getMenu().size(); i++)
            {
                MenuItem item = mToolbar.getMenu().getItem(i);
                item.setIcon(recolorForToolbar(item.getIcon()));
            }
        }
    }

    @Override
    public void onColorsChanged(@NonNull Set<ESetting> changedColors)
    {
        // An empty set of changed settings skips the full recolor pass.
        if (!changedColors.isEmpty())
        {
            recolorAll();
        }
    }

    /**
     * Get name of the presenter of this screen.
     * By default it returns presenter class name.
     *
     * @return String non-null
     */
    @Override
    public @NonNull String getPresenterName()
    {
        return getPresenterClass().getName();
    }

    /**
     * Get presenter of this screen.
     *
     * @return Presenter
     */
    @Override
    public Presenter getPresenter()
    {
        return mPresenterManager.getPresenter(this);
    }

    /**
     * Tries to destroy the presenter bounded to this screen.
     *
     * @return True if presenter was destroyed or false otherwise
     */
    @Override
    public boolean destroyPresenter()
    {
        return mPresenterManager.destroyPresenter(this);
    }

    public UiManager getScreenManager()
    {
        return mScreenManager;
    }

    //================================================================================
    // OnClickListener methods
    //================================================================================

    @Override
    @CallSuper
    public void onClick(View v)
    {
        // A click outside RESUMED throws in debug mode; in release it is only logged and the
        // subclass's handling continues after super returns.
        if (getState() != EScreenState.RESUMED)
        {
            final String message = "Screen state is " + getState().name() + " but it's handing click events!";
            if (ClientConfig.get().isDebugMode())
            {
                throw new IllegalStateException(message);
            }
            Log.e(getName(), message);
        }
    }

    @Override
    @CallSuper
    public boolean onLongClick(View v)
    {
        // Same state check as onClick; the base result is false, so the long click is not
        // consumed.
        if (getState() != EScreenState.RESUMED)
        {
            final String message = "Screen state is " + getState().name() + " but it's handing long click events!";
            if (ClientConfig.get().isDebugMode())
            {
                throw new IllegalStateException(message);
            }
            Log.e(getName(), message);
        }
        return false;
    }

    //================================================================================
    // View Lifecycle
    //================================================================================

    /**
     * Intercept hardware keys. By default this returns false (unhandled).<br/>
     * If you want to change this, you can return true from this method.
     *
     * @param keyCode Key code of the pressed key
     * @param event   More info about the pressed key
     * @return True if event should be consumed, false otherwise
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        return false;
    }

    /**
     * Called when back is pressed. By default this returns false (unhandled).
     *
     * @param willGoToParent Whether the back press will lead to the parent screen
     * @return boolean
     */
    @Override
    public boolean onBackPressed(boolean willGoToParent)
    {
        // Same RESUMED check as the click handlers; returning false leaves the back press
        // unhandled.
        if (getState() != EScreenState.RESUMED)
        {
            final String message = "Screen state is " + getState().name() + " but it's handing back pressed!";
            if (ClientConfig.get().isDebugMode())
            {
                throw new IllegalStateException(message);
            }
            Log.e(getName(), message);
        }
        return false;
    }

    /**
     * Writes into the cache using the string key as index.
     *
     * @param key  Key to be used to restore data
     * @param data Data to be saved
     */
    protected void save(String key, Object data)
    {
        mCache.save(key, data);
    }

    /**
     * Writes into the cache using the int key as index.
     *
     * @param key  Key to be used to restore data
     * @param data Data to be saved
     */
    protected void save(int key, Object data)
    {
        mCache.save(key, data);
    }

    /**
     * Restores data from cache using the string key as index.
     *
     * @param key Key used while saving the data
     * @return Data if present or null otherwise
     */
    protected Object restore(String key)
    {
        return mCache.restore(key);
    }

    /**
     * Restores data from cache using the int key as index.
     *
     * @param key Key used while saving the data
     * @return Data if present or null otherwise
     */
    protected Object restore(int key)
    {
        return mCache.restore(key);
    }

    //================================================================================
    // Getters and setters
    //================================================================================

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void setName(String name)
    {
        mName = name;
    }

    @Override
    public ICoordinator getCoordinator()
    {
        return mCoordinator;
    }

    @Override
    public void setCoordinator(ICoordinator coordinator)
    {
        mCoordinator = coordinator;
    }

    @Override
    public IScreenEnum getDescriptor()
    {
        return mDescriptor;
    }

    @Override
    public void setDescriptor(IScreenEnum screenEnum)
    {
        mDescriptor = screenEnum;
    }

    @Override
    public IScreenEnum getParent()
    {
        return mParent;
    }

    @Override
    public void setParent(IScreenEnum screenEnum)
    {
        mParent = screenEnum;
    }

    @Override
    public boolean isShown()
    {
        return mIsShown;
    }


    @Override
    public boolean shouldStayUnderKeyboard()
    {
        return mStayUnderKeyboard;
    }

    @Override
    public void setIsShown(boolean shown)
    {
        mIsShown = shown;
    }

    @Override
    public void setChildFragmentManager(@Nullable FragmentManager manager)
    {
        mChildFragmentManager = manager;
    }

    @Override
    public void setState(EScreenState state)
    {
        // Debug builds show the state in the title, so the title is rebuilt on every state change
        // there.
        mScreenState = state;
        if (ClientConfig.get().isDebugMode())
        {
            updateTitle();
        }
    }

    @Override
    public EScreenState getState()
    {
        return mScreenState;
    }

    public @Nullable UndoActionHandler getUndoAction()
    {
        // Requires a coordinator set through setCoordinator; the undo handler comes from it.
        return getCoordinator().getUndoAction();
    }

    @Override
    public ViewGroup getLayout()
    {
        return mLayout;
    }

    @Override
    public @MenuRes int getMenuId()
    {
        return mMenuId;
    }

    @Override
    public TextView getTitleView()
    {
        return null;
    }

    /**
     * @return The toolbar of this screen's layout, or null if there is no layout
     */
    @Override
    public Toolbar getToolbar()
    {
        // Without a layout there can be no toolbar; otherwise a missing injected toolbar is looked
        // up once by id and cached in mToolbar.
        if (mLayout == null) return null;
        if (mToolbar == null)
        {
            mToolbar = (Toolbar) mLayout.findViewById(R.id.screen_toolbar_left);
        }
        return mToolbar;
    }

    private Drawable recolorForToolbar(@Nullable Drawable drawable)
    {
        return Coloring.get().colorDrawable(drawable, getToolbarIconColor());
    }

    private int getToolbarIconColor()
    {
        // Decodes the presenter's toolbar color and picks its contrast color, so icons stay
        // readable on that background.
        return Coloring.get().getContrastColor(Coloring.get().decodeColor(getPresenter().getToolbarColor()));
    }

    //================================================================================
    // Menus
    //================================================================================

    @Override
    public void updateTitle()
    {
        // A null title becomes empty. In debug mode the state is appended, e.g. "Inbox" while
        // RESUMED becomes "Inbox [RESUMED]". The text then goes to each of the toolbar, holder
        // dialog and title view that exists.
        String title = getTitle() == null ? "" : getTitle();

        if (ClientConfig.get().isDebugMode())
        {
            title += " [" + getState().name() + "]";
        }

        if (mToolbar != null)
        {
            mToolbar.setTitle(title);
        }

        if (isInsideDialog())
        {
            mScreenHolderDialog.setTitle(title);
        }

        if (getTitleView() != null)
        {
            getTitleView().setText(title);
        }
    }

    /**
     * Fills the toolbar menu through UiManager for this screen's descriptor and update key; item
     * clicks are forwarded to UiManager with the same descriptor.
     */
    private void inflateMenu(@Nullable String updateKey)
    {
        if (mToolbar != null)
        {
            final Menu screenMenu = mToolbar.getMenu();
            final MenuInflater inflater = getActivity().getMenuInflater();
            mScreenManager.inflateMenu(inflater, screenMenu, getDescriptor(), updateKey);
            mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return mScreenManager.onMenuItemClick(item, getDescriptor());
                }
            });
        }
    }

    @CallSuper
    public void updateMenuItems(@NonNull Menu menu, @Nullable String updateKey)
    {
    }

    /**
     * A screen with no parent gets neither an up arrow nor a listener; otherwise the arrow is
     * tinted like the menu icons and a click calls onUpNavigationClicked.
     */
    private void updateUpNavigation()
    {
        if (mToolbar != null)
        {
            if (getParent() == null)
            {
                mToolbar.setNavigationOnClickListener(null);
                mToolbar.setNavigationIcon(null);
            }
            else
            {
                final Drawable icon = getActivity().getResources().getDrawable(R.drawable.ic_navigation_arrow);
                mToolbar.setNavigationIcon(recolorForToolbar(icon));
                mToolbar.setNavigationOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onUpNavigationClicked(v);
                    }
                });
            }
        }
    }

    /**
     * Moves up only when a coordinator exists and the activity is not finishing; each other case
     * is logged and ignored.
     */
    protected void onUpNavigationClicked(View v)
    {
        if (mCoordinator == null)
        {
            Log.e(getName(), "Coordinator is {null}. Cannot flow from here.", new Exception("Cannot transition screens"));
        }
        else if (getActivity().isFinishing())
        {
            Log.e(getName(), "Not transitioning, activity is finishing");
        }
        else
        {
            String viewName = String.valueOf(v);
            Bundle bundle = new Bundle(1);
            // Records where the move came from, e.g. a screen named "Settings" yields
            // "Settings#onUpNavigationClicked(" plus the view's string form and ")".
            bundle.putString("KEY_ORIGIN", getName() + "#onUpNavigationClicked(" + viewName + ")");
            mCoordinator.useBundle(bundle).flow().goUp();
        }
    }

    //================================================================================
    // Menu item click handling
    //================================================================================

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Base handler for popup menu clicks: nothing is handled and false is returned.
        return false;
    }

    public void invalidateMenu()
    {
        // Rebuilds the menu with an empty update key.
        invalidateMenu("");
    }

    public void invalidateMenu(final String updateKey)
    {
        if (mToolbar != null)
        {
            // Clearing first makes the rebuild start from an empty menu instead of adding to the
            // items already there.
            mToolbar.getMenu().clear();
        }
        inflateMenu(updateKey);
    }

    /**
     * Defers the rebuild through mHandler, so it runs after the current message is handled.
     */
    public void postInvalidateMenu(final String updateKey)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                invalidateMenu(updateKey);
            }
        });
    }

    /**
     * Any open popup is dismissed first, so the screen holds at most one popup in mPopupMenu. A
     * gravity of Integer.MAX_VALUE means no gravity was given and picks the two-argument PopupMenu
     * constructor.
     */
    protected void showPopup(@MenuRes int menuId, boolean includeDefaultItems, View anchor, int gravity)
    {
        dismissPopup();
        if (gravity == Integer.MAX_VALUE)
        {
            mPopupMenu = new PopupMenu(getActivity(), anchor);
        }
        else
        {
            mPopupMenu = new PopupMenu(getActivity(), anchor, gravity);
        }
        mScreenManager.inflateMenu(mPopupMenu.getMenuInflater(), mPopupMenu.getMenu(), menuId, getDescriptor(), MENU_INFLATION_POPUP, includeDefaultItems);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return mScreenManager.onMenuItemClick(item, getDescriptor());
            }
        });
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
                // Clears the field when the popup closes by itself, so dismissPopup does not act
                // on a closed popup.
                mPopupMenu = null;
            }
        });
        mPopupMenu.show();
    }

    /**
     * Delegates with Integer.MAX_VALUE as gravity, which selects the PopupMenu constructor without
     * gravity.
     */
    protected void showPopup(@MenuRes int menuId, boolean includeDefaultItems, View anchor)
    {
        showPopup(menuId, includeDefaultItems, anchor, Integer.MAX_VALUE);
    }

    protected void dismissPopup()
    {
        if (mPopupMenu != null)
        {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    //================================================================================
    // Dialogs
    //================================================================================

    protected final boolean showDialog(final int which, @Nullable final Object data, boolean invisibleOnPause)
    {
        // Returns false without recording anything when createDialog yields null, which the base
        // createDialog always does.
        Dialog dialog = createDialog(which, data);
        if (dialog == null)
        {
            return false;
        }

        // Routes every dismissal through onDialogDismissed, which drops the matching entry from
        // mDialogs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                onDialogDismissed(which, data, dialog);
            }
        });

        // invisibleOnPause becomes the persist flag: hideDialogs hides such dialogs instead of
        // dismissing them, and reopenDialogs shows them again.
        mDialogs.put(which, new DialogDescriptor(dialog, invisibleOnPause));
        dialog.show();
        return true;
    }

    protected final boolean showDialog(final int which)
    {
        return showDialog(which, null);
    }

    protected final boolean showDialog(final int which, final Object data)
    {
        return showDialog(which, data, false);
    }

    /**
     * Returns true only when a showing dialog was closed; the entry for this id is removed in
     * every case.
     */
    protected final boolean dismissDialog(int which)
    {
        boolean closed = false;
        DialogDescriptor desc = mDialogs.get(which);
        if (desc != null && desc.dialog != null && desc.dialog.isShowing())
        {
            desc.dialog.dismiss();
            closed = true;
        }
        mDialogs.remove(which);
        return closed;
    }

    /**
     * Dismisses every showing dialog and empties the map. The result is false if any entry was not
     * showing, e.g. one dialog hidden by hideDialogs gives false; an empty map gives true.
     */
    protected final boolean dismissDialogs()
    {
        boolean allClosed = true;
        for (int i = 0; i < mDialogs.size(); i++)
        {
            int key = mDialogs.keyAt(i);
            DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.isShowing())
            {
                descriptor.dialog.dismiss();
            }
            else
            {
                allClosed = false;
            }
        }
        mDialogs.clear();
        return allClosed;
    }

    private void hideDialogs()
    {
        // Keys are collected and removed after the loop, because removing from a SparseArray while
        // walking it by index would shift later entries.
        List<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < mDialogs.size(); i++)
        {
            int key = mDialogs.keyAt(i);
            DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.isShowing())
            {
                // Persisted dialogs are only hidden so onStart can show them again; others are
                // dismissed and forgotten.
                if (descriptor.persist)
                {
                    descriptor.dialog.hide();
                }
                else
                {
                    descriptor.dialog.dismiss();
                    toRemove.add(key);
                }
            }
            else
            {
                // Entries whose dialog is null or not showing are dropped, so they will not be
                // reopened.
                toRemove.add(key);
            }
        }

        for (Integer which : toRemove)
        {
            mDialogs.remove(which);
        }
    }

    /**
     * Called from onStart; it shows every stored dialog flagged persist, whether or not it was
     * showing before.
     */
    private void reopenDialogs()
    {
        for (int i = 0; i < mDialogs.size(); i++)
        {
            int key = mDialogs.keyAt(i);
            DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.persist)
            {
                descriptor.dialog.show();
            }
        }
    }

    /**
     * Hook for subclasses to build the dialog for an id; returning null makes showDialog fail.
     */
    protected @Nullable Dialog createDialog(int which, @Nullable Object data)
    {
        return null;
    }

    @CallSuper
    public void onDialogDismissed(int which, @Nullable Object data, @NonNull DialogInterface dialog)
    {
        // Finds the entry by dialog equality rather than by which, and removes only the first
        // match; which and data appear only in the debug log.
        for (int i = 0; i < mDialogs.size(); i++)
        {
            int key = mDialogs.keyAt(i);
            DialogDescriptor descriptor = mDialogs.get(key);
            if (descriptor.dialog != null && descriptor.dialog.equals(dialog))
            {
                mDialogs.remove(key);
                debug("Removing dialog [" + which + "] " + dialog + ". Data == " + data);
                break;
            }
        }
    }

    @Override
    public void setScreenHolderDialog(@NonNull ScreenHolderDialog holder)
    {
        // Refreshes the title at once so the holder dialog shows it.
        mScreenHolderDialog = holder;
        updateTitle();
    }

    @Override
    public @Nullable ScreenHolderDialog getScreenHolderDialog()
    {
        return mScreenHolderDialog;
    }

    @Override
    public boolean isInsideDialog()
    {
        return mScreenHolderDialog != null;
    }

    @Override
    public void dismissScreenHolderDialog()
    {
        // Clearing the reference afterwards makes isInsideDialog return false from then on.
        if (mScreenHolderDialog != null)
        {
            mScreenHolderDialog.dismiss();
            mScreenHolderDialog = null;
        }
    }

    //================================================================================
    // Utils
    //================================================================================

    protected void debug(String msg)
    {
        // Logs only in debug mode, tagged with the screen name.
        if (ClientConfig.get().isDebugMode())
        {
            Log.d(getName(), msg);
        }
    }

    protected @NonNull String getString(@StringRes int stringId)
    {
        return getActivity().getString(stringId);
    }

    protected @NonNull String getString(@StringRes int stringId, Object... formatArgs)
    {
        return getActivity().getString(stringId, formatArgs);
    }

    protected boolean post(@NonNull Runnable message)
    {
        return mHandler.post(message);
    }

    /**
     * The delay is in milliseconds, as used by Handler.postDelayed.
     */
    protected boolean post(@NonNull Runnable message, @IntRange(from = 0) int delay)
    {
        return mHandler.postDelayed(message, delay);
    }

    protected void removeCallbacks()
    {
        // A null token removes every pending callback and message on mHandler, not only those this
        // screen posted.
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void removeCallbacks(@NonNull Runnable message)
    {
        mHandler.removeCallbacks(message);
    }

    //================================================================================
    // Android Lifecycle
    //================================================================================

    @Override
    @CallSuper
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Base handling only logs the result; subclasses that override it are expected to call
        // super.
        debug(String.format("Activity result! Activity = %s, requestCode = %s, resultCode = %s, data = %s", activity, requestCode, resultCode, data));
    }

    @Override
    public void onAppInForeground()
    {
        // Implement if you need to know as soon as possible when app goes into foreground.
    }

    @Override
    public void onAppInBackground()
    {
        // Implement if you need to know as soon as possible when app goes into background.
    }

    protected boolean isAppInBackground()
    {
        return mScreenManager.isAppInBackground();
    }

    @Override
    @CallSuper
    public void onNewConfig(@Nullable Bundle config)
    {
        debug("Screen config changed: " + config);
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedState)
    {
        debug("Screen creating... Bundle is " + savedState);
    }

    @Override
    @CallSuper
    public void onStart(Bundle config)
    {
        // Order of setup: title, up navigation, menu built with the normal key, persisted dialogs
        // reopened, views recolored, then color updates from the presenter subscribed.
        debug("Screen starting... Bundle is " + config);
        updateTitle();
        updateUpNavigation();
        inflateMenu(MENU_INFLATION_NORMAL);
        reopenDialogs();
        recolorAll();
        getPresenter().subscribeColorObserver(this);
    }

    @Override
    @CallSuper
    public void onRestart()
    {
        debug("Screen restarting...");
    }

    @Override
    @CallSuper
    public void onResume()
    {
        debug("Screen resuming...");
    }

    @Override
    @CallSuper
    public void onPause(boolean isFinishing)
    {
        debug("Screen pausing, activity is " + (isFinishing ? "" : "not ") + "finishing...");
        // Closes any open popup so it does not outlive the paused screen.
        dismissPopup();
    }

    @Override
    @CallSuper
    public void onStop(boolean isFinishing)
    {
        debug("Screen stopping, activity is " + (isFinishing ? "" : "not ") + "finishing...");
        // Hides persisted dialogs and dismisses the rest, and stops color updates that onStart
        // subscribed.
        hideDialogs();
        getPresenter().unsubscribeColorObserver();
    }

    @Override
    @CallSuper
    public void onDestroy(boolean isFinishing)
    {
        debug("Screen destroying, activity is " + (isFinishing ? "" : "not ") + "finishing...");
        // Dismisses every tracked dialog and clears the map, then detaches the toolbar's menu
        // click listener.
        dismissDialogs();
        if (mToolbar != null)
        {
            mToolbar.setOnMenuItemClickListener(null);
        }
    }

    //================================================================================
    // Other overrides
    //================================================================================

    @Override
    public String toString()
    {
        // Combines the screen name with the presenter's simple class name; it needs a presenter,
        // so it calls getPresenter each time.
        return mName + " <" + getPresenter().getClass().getSimpleName() + ">";
    }

    @Override
    public int hashCode()
    {
        // Derived from toString, so two screens with the same name and presenter class hash alike.
        return toString().hashCode();
    }

    //================================================================================
    // Handle permissions
    //================================================================================

    @Override
    @CallSuper
    public boolean checkPermission(@NonNull String permission)
    {
        // Checks against the hosting activity through PermissionHandler.
        return PermissionHandler.checkPermission(getActivity(), permission);
    }

    @Override
    @CallSuper
    public void requestPermission(@NonNull String permission, int requestCode, String explanation)
    {
        // Passes this screen as the callback, so the outcome arrives in onExplanationDialogResult
        // and onRequestPermissionsResult.
        PermissionHandler.requestPermission(getActivity(), permission, requestCode, explanation, this);
    }

    @Override
    @CallSuper
    public void onExplanationDialogResult(int requestCode, boolean accepted)
    {
        debug("Explanation dialog [" + requestCode + "] result is " + (accepted ? "ACCEPTED" : "NOT ACCEPTED"));
    }

    @Override
    @CallSuper
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Base handling only logs the request code, permissions and grant results; subclasses act
        // on them after calling super.
        debug(String.format("Permission result ready! RequestCode = %s, permissions = %s, grantResults = %s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));
    }
}
