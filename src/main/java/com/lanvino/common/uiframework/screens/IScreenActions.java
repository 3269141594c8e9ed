package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Array of screen realization eg AbstractScreen must have this API to handle sequence of actions
 */
public interface IScreenActions<Presenter extends AbstractPresenter> {

    /**
     * This method sets the state of the screen to be as it was before the screen start creating.
     *
     * @param bundle with needed information for state change
     */
    void onCreate(@Nullable final Bundle bundle);

    /**
     * Binding views and starting presenter.
     * Should be called when screen is visible.
     */
    void onStart(@Nullable final Bundle bundle);

    void onResume();

    /**
     * Should be called when screen is not visible any more
     */
    void onPause(final boolean replace);

    /**
     * Should be called after {@link #onStop(boolean)}
     */
    void onRestart();

    /**
     * Should be called after {@link #onPause(boolean)}
     */
    void onStop(final boolean replace);

    /**
     * Cleaning the state of the screen to have it in the same state as when onCreate() was called, but not created yet.
     * Eg. it has descriptor, but nothing more than that.
     */
    void onDestroy(final boolean replace);

    ViewGroup getLayout();

    AbstractScreen.EScreenState getState();

    void setState(AbstractScreen.EScreenState state);

    /**
     * Per the onDestroy contract the descriptor is kept after destruction; it is the only state
     * left then.
     */
    IScreenEnum getDescriptor();

    void setDescriptor(IScreenEnum descriptor);

    /**
     * Typed by the interface's Presenter parameter, which is bounded by AbstractPresenter.
     */
    Presenter getPresenter();

    String getName();

    String getTitle();

    /**
     * Called from presenter to update the view in {@link #onNewConfig(Bundle) onNewConfig}
     * when some values changed.
     */
    void updateTitle();

    TextView getTitleView();

    /**
     * Parent descriptor held by the screen itself, settable separately from the one
     * IScreenEnum.getParent() supplies.
     */
    IScreenEnum getParent();

    void setParent(IScreenEnum parent);

    @MenuRes
    int getMenuId();

    void setName(String name);

    boolean isShown();

    void setIsShown(boolean isShown);

    boolean shouldStayUnderKeyboard();

    /**
     * Obtain reference of the toolbar.
     *
     * @return reference of the toolbar.
     */
    Toolbar getToolbar();

    /**
     * Handles backpress
     *
     * @param actionbarUpPress - if executed from up press on toolbar otherwise false
     *
     * @return true if consumed
     */
    boolean onBackPressed(final boolean actionbarUpPress);

    /**
     * Should send the screen to background and do all necessary changes
     * Then it could be forwarded to {@link AbstractScreen#getPresenter()#onPause()};
     */
    void onAppInBackground();

    /**
     * Should bring the screen back to foreground
     * Then it could be forwarded to {@link AbstractScreen#getPresenter()#onResume()};
     */
    void onAppInForeground();

    /**
     * Save the links with the navigational flow
     *
     * @param coordinator object that controls the navigational flow
     */
    void setCoordinator(ICoordinator coordinator);

    /**
     * Obtain navigational flow controller
     *
     * @return navigational flow controller
     */
    ICoordinator getCoordinator();

    /**
     * Checks if permission is granted
     *
     * @param permission - permission type
     * @return true if permission is granted
     */
    boolean checkPermission(@NonNull final String permission);

    /**
     * Asks for permission
     *
     * @param permission - permission type
     * @param requestCode - just request code
     * @param deniedErrorMessage - error message to be shown on denied permission result
     */
    void requestPermission(@NonNull final String permission, int requestCode, String deniedErrorMessage);

    /**
     * Process activity result
     *
     * @param activity the activity delivering the result
     * @param requestCode code
     * @param resultCode result
     * @param data returned data
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    boolean destroyPresenter();

    /**
     * Key events routed to the screen; the event is annotated as never null.
     */
    boolean onKeyDown(int keyCode, @NonNull KeyEvent event);

    /**
     * A screen may be hosted by a ScreenHolderDialog; the getter is nullable, so callers must
     * handle no dialog being set.
     */
    void setScreenHolderDialog(@NonNull ScreenHolderDialog dialog);

    @Nullable
    ScreenHolderDialog getScreenHolderDialog();

    void dismissScreenHolderDialog();

    /**
     * The argument may be null; presenters call updateTitle() when values in the new config
     * change.
     */
    void onNewConfig(@Nullable final Bundle argument);

    boolean isInsideDialog();

    /**
     * Setting the fragment manager through which fragments can be started inside current
     * screen view.
     *
     * @param value {@link FragmentManager}
     */
    void setChildFragmentManager(@Nullable FragmentManager value);
}
