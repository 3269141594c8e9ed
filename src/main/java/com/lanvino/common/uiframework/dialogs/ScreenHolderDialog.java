/*
 * Hosts a framework screen inside an Android dialog and keeps that screen's lifecycle state in
 * step with the dialog's. createDialog picks a theme and window size from an EDialogStyle,
 * installs a single FrameLayout container and records the owning activity's descriptor. showScreen
 * then asks that activity's UiManager to show the screen synchronously into the container, and
 * then shows the dialog. The onStart, show, onStop and dismiss overrides look the screen up again
 * by the stored descriptors and move it through STARTED, RESUMED, PAUSED and STOPPED, applying
 * each step only when canTransitionTo allows it against the activity's state.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.util.Log;

public final class ScreenHolderDialog extends Dialog {

	/**
	 * createDialog maps each style to a theme and a width/height pair, where -1 is MATCH_PARENT
	 * and -2 is WRAP_CONTENT; FixedSize is also used when no style is given.
	 */
	public enum EDialogStyle {
		 MinSize,
		 MinWidth,
		 MinHeight,
	     MaxSize,
	     MaxSizeNoMargin,
	     FixedSize,
	     FullScreen,
	     FullScreenNoMargin,
		 BottomSheet
	}
	
	 private final static String TAG = ScreenHolderDialog.class.getSimpleName();
     /**
      * showScreen finds this by id and uses it as the screen's parent; dismiss later asks the
      * manager to hide it. It is null until the first showScreen.
      */
     private ViewGroup mContainer;
     /**
      * Set by showScreen and cleared by dismiss; every lifecycle override uses it to fetch the
      * screen from the manager.
      */
     private IScreenEnum mScreenDescriptor;
     private IActivityEnum mActivityDescriptor;
     /**
      * Window size applied in show(); a 0 in either dimension leaves the theme's size in place.
      */
     private int mWidth;
     private int mHeight;

	/**
	 * Sizes of 0 mean that styles which don't set a size here (FixedSize, FullScreenNoMargin) keep
	 * the theme's window size.
	 */
	public static ScreenHolderDialog createDialog(@NonNull AbstractActivity activity, @Nullable EDialogStyle size, boolean showTitle) {
		return createDialog(activity, size, showTitle, 0, 0);
	}
	
    /**
     * The null style becomes FixedSize, which keeps width and height as given: 400 and 300 lead
     * show() to set the window to 400x300.
     */
    public static ScreenHolderDialog createDialog(@NonNull AbstractActivity activity, int width, int height, boolean showTitle) {
        return createDialog(activity, null, showTitle, width, height);
    }
    
    private static ScreenHolderDialog createDialog(@NonNull AbstractActivity activity, @Nullable EDialogStyle size, boolean showTitle, int width, int height) {

        // Default theme, kept by MaxSize and the Min* styles, which don't override it.
        int theme = R.style.Theme_DefaultAppTheme_ScreenDialog;
        
        // The container fills the content area unless a Min* or BottomSheet style swaps in
        // wrap-content layout params below. Its id is how showScreen finds it again.
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.screen_holder_dialog_container);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(-1, -1);
        container.setLayoutParams(params);

        if (size == null) {
            size = EDialogStyle.FixedSize;
        }

        // Example: MinWidth yields width -2 and height -1, so both the container and later the
        // window wrap their content horizontally and fill vertically.
        switch (size) {
            case MaxSize:
                width = -1;
                height = -1;
                break;
            case MaxSizeNoMargin:
                width = -1;
                height = -1;
                theme = R.style.Theme_DefaultAppTheme_ScreenDialog_NoMargin;
                break;

            case FullScreen:
                width = -1;
                height = -1;
                theme = R.style.Theme_DefaultAppTheme_ScreenDialog_Fullscreen;
                break;
            case FullScreenNoMargin:
                theme = R.style.Theme_DefaultAppTheme_ScreenDialog_Fullscreen_NoMargin;
                break;

            case FixedSize:
                theme = R.style.Theme_DefaultAppTheme_ScreenDialog_FixedSize;
                break;

	        case MinSize:
		        width = -2;
		        height = -2;
		        params = new android.view.ViewGroup.LayoutParams(-2, -2);
		        container.setLayoutParams(params);
		        break;
	        case MinWidth:
		        width = -2;
		        height = -1;
		        params = new android.view.ViewGroup.LayoutParams(-2, -1);
		        container.setLayoutParams(params);
		        break;
	        case MinHeight:
		        width = -1;
		        height = -2;
		        params = new android.view.ViewGroup.LayoutParams(-1, -2);
		        container.setLayoutParams(params);
		        break;

            // Full width and content height; the gravity set after construction pins the window to
            // the bottom.
            case BottomSheet:
                width = -1;
                height = -2;
	            params = new android.view.ViewGroup.LayoutParams(-1, -2);
	            container.setLayoutParams(params);
                theme = R.style.BottomSheetDialog;
            default:
                break;
        }
        ScreenHolderDialog dialog = new ScreenHolderDialog(activity, theme);
        // Only stores the size; show() applies it to the window after super.show().
        dialog.setLayout(width, height);
	
	    dialog.setActivityDescriptor(activity.getDescriptor());

        Log.d(TAG, "createDialog: getGravity: " + dialog.getWindow().getAttributes().gravity);
        // Gravity is written directly into the window's attributes object before the dialog is
        // shown.
        if (size == EDialogStyle.BottomSheet) {
            dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        }

        // The no-title feature has to be requested before setContentView, which is why this step
        // comes first.
        if (!showTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(container);

        return dialog;
    }

    private ScreenHolderDialog(Context context) {
        super(context);
    }
    
    private ScreenHolderDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    
    private ScreenHolderDialog(Context context, boolean cancelable,
    		DialogInterface.OnCancelListener cancelListener) {
    	super(context, cancelable, cancelListener);
    }

    private void setLayout(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onStart() {
    	// Dialog.show() calls onStart, so this runs inside show() ahead of the RESUMED step there.
    	// The screen must already be registered through showScreen; otherwise this throws.
    	super.onStart();
        UiManager otherManager = Orion.get().getScreenManager(mActivityDescriptor);

        AbstractScreen<? extends AbstractPresenter> screen = otherManager.getScreen(mScreenDescriptor);
        if ( screen == null) {
			throw new IllegalStateException("Screen is null at this point");
		} else {
	        // The origin key tells the screen which caller started it.
	        Bundle params = new Bundle(1);
	        params.putString("KEY_ORIGIN", "ScreenHolderDialog#onStart()");
			if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STARTED, otherManager.getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
				screen.onStart(params);
				screen.setState(AbstractScreen.EScreenState.STARTED);
			} else {
				smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STARTED);
			}
			// The screen's shown flag is refreshed from the dialog after every transition attempt,
			// whether or not the state changed.
			screen.setIsShown(isShowing());
		}
    }
    
    @Override
    public void show() {
    	super.show();
    	// Skipped when either size is 0, e.g. FixedSize created through the style overload, so the
    	// theme decides the size.
    	if (mWidth != 0 && mHeight != 0) {
            getWindow().setLayout(mWidth, mHeight);
        }
		UiManager otherManager = Orion.get().getScreenManager(mActivityDescriptor);
		AbstractScreen<? extends AbstractPresenter> screen = otherManager.getScreen(mScreenDescriptor);
		// Unlike onStart, a missing screen is ignored here rather than thrown on.
		if (screen != null) {
			if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.RESUMED, otherManager.getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.RESUMED);
				screen.onResume();
				screen.setState(AbstractScreen.EScreenState.RESUMED);
			} else {
				smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.RESUMED);
			}
			screen.setIsShown(isShowing());
		}
    }
    
    @Override
    protected void onStop() {
    	// Each step is checked separately, so a screen that cannot be paused may still be stopped
    	// if its state allows it.
    	super.onStop();
		UiManager otherManager = Orion.get().getScreenManager(mActivityDescriptor);
    	
		AbstractScreen<? extends AbstractPresenter> screen = otherManager.getScreen(mScreenDescriptor);
		if (screen != null) {
			if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.PAUSED, otherManager.getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.PAUSED);
				screen.onPause(false);
				screen.setState(AbstractScreen.EScreenState.PAUSED);
			} else {
				smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.PAUSED);
			}
			if (screen.getState().canTransitionTo(AbstractScreen.EScreenState.STOPPED, otherManager.getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
				screen.onStop(false);
				screen.setState(AbstractScreen.EScreenState.STOPPED);
			} else {
				smartStateFailLog(screen.getName(), screen.getState(), AbstractScreen.EScreenState.STOPPED);
			}
			screen.setIsShown(isShowing());
		}
    }
    
	@Override
	public void dismiss(){
		// After the base dismissal, the container is hidden through the manager and the descriptor
		// is cleared, so the fields no longer point at this screen.
		super.dismiss();
		UiManager otherManager = Orion.get().getScreenManager(mActivityDescriptor);

		AbstractScreen<? extends AbstractPresenter> screen = otherManager.getScreen(mScreenDescriptor);
		if (screen != null) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen hiding due to fragment destroy, container: " + mContainer);
            }

            Orion.get().getScreenManager(mActivityDescriptor).hide(mContainer);
            
			mScreenDescriptor = null;
		}
	}

	private void setActivityDescriptor(IActivityEnum descriptor){
        mActivityDescriptor = descriptor;
    }

	public void showScreen(@NonNull IScreenEnum screen, @Nullable Bundle nullBundle) {
		AbstractScreen<? extends AbstractPresenter> otherScreen = Orion.get().getScreenManager(mActivityDescriptor).getScreen(screen);
		boolean screenAlreadyIn = false;
		// The screen counts as already shown only when the container's tag equals the descriptor's
		// name and the screen is not DESTROYED. Before the first showScreen, or when the manager
		// has no such screen, the check is skipped and the screen is shown.
		if (mContainer != null && otherScreen != null) {
			screenAlreadyIn = String.valueOf(mContainer.getTag()).equals(otherScreen.getDescriptor().name()) &&
							  otherScreen.getState() != AbstractScreen.EScreenState.DESTROYED;
		}
		if (screenAlreadyIn) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Screen already showing: " + screen.name());
            }
		} else {
            // The caller's bundle is reused and gets the origin key added; a new one is made only
            // when none is passed.
            if (nullBundle == null) {
                nullBundle = new Bundle();
            }
            nullBundle.putString("KEY_ORIGIN", TAG + "#showScreen()");
            mScreenDescriptor = screen;
            // Lookup succeeds because createDialog already installed the container with this id as
            // the content view.
            mContainer = (ViewGroup) findViewById(R.id.screen_holder_dialog_container);
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);

			// This dialog is passed as the last argument to synchronousShow, and the screen must
			// be registered afterwards, which the check below enforces before showing.
			Orion.get().getScreenManager(mActivityDescriptor)
			      .useBundle(nullBundle)
			      .synchronousShow(mScreenDescriptor, mContainer, p, this);

			if (Orion.get().getScreenManager(mActivityDescriptor).getScreen(screen) == null) {
				throw new IllegalStateException("Screen is null at this point");
			} else {
                // show() drives onStart and the RESUMED transition; a dialog that is already
                // visible is not shown again.
                if (!isShowing()) {
                    show();
                }
            }
        }
	}

	/**
	 * Both loggers build and write a message only in debug mode, under the ScreenTransition tag.
	 */
	private void smartStateOkLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState) {
		 if (ClientConfig.get().isDebugMode()) {
			 String sLog = String.format("Transitioning screen %s from %s to %s", screenName, fromState.name(), toState.name());
			 sLog += ", by fragment";
			 Log.d("ScreenTransition", sLog);
		 }
	}

	private void smartStateFailLog(String screenName, AbstractScreen.EScreenState fromState, AbstractScreen.EScreenState toState) {
		if (ClientConfig.get().isDebugMode()) {
			String sLog = String.format("Won't transition screen %s from %s to %s", screenName, fromState.name(), toState.name());
			Log.d("ScreenTransition", sLog);
		}
	}
}
