/*
 * Runs one undo bar on a timer posted to the main looper. show restarts the timer and marks the
 * bar shown. The timer, hide and the undo button all go through hide, which cancels the timer and
 * clears the listener, so a listener hears at most one of its two events. Because the listener is
 * cleared each time, set it again before every show. With no view, the view calls do nothing.
 */
package com.lanvino.common.customelements.internal.views.undo;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Shows an {@link UndoActionView} for a while. The listener hears onUndoClicked when the user
 * undoes, and onUndoHidden when the bar goes away otherwise (time out or {@link #hide(boolean)}
 * with notify). Setters return the handler so calls can be chained before {@link #show(int)}.
 */
public class UndoActionHandler {
    private static final String TAG = UndoActionHandler.class.getSimpleName();
    private static final long DEFAULT_DURATION = 3000;

    @Nullable
    private UndoActionView mView;
    /**
     * Main looper, so the timeout runs on the UI thread whatever thread called show.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private UndoActionView.UndoActionListener mListener;
    private long mDuration = DEFAULT_DURATION;
    /**
     * Starts true, so hide or setListener before any show tells no listener anything.
     */
    private boolean mHidden = true;

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };

    public UndoActionHandler(@Nullable UndoActionView view) {
        mView = view;
        if (mView == null) {
            Log.w(TAG, "No undo action view in the layout");
            return;
        }
        mView.getButtonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is taken and cleared before hide, so it hears only onUndoClicked
                // and never onUndoHidden as well. The bar is already hidden when the callback
                // runs, so the callback may show it again.
                UndoActionView.UndoActionListener listener = mListener;
                mListener = null;
                hide(false);
                if (listener != null) {
                    listener.onUndoClicked();
                }
            }
        });
    }

    public UndoActionHandler setMessageText(@StringRes int message) {
        if (mView != null) {
            mView.getMessageView().setText(message);
        }
        return this;
    }

    public UndoActionHandler setMessageText(CharSequence message) {
        if (mView != null) {
            mView.getMessageView().setText(message);
        }
        return this;
    }

    public UndoActionHandler setButtonText(@StringRes int text) {
        if (mView != null) {
            mView.getButtonView().setText(text);
        }
        return this;
    }

    /**
     * @param duration milliseconds the bar stays up
     */
    public UndoActionHandler setDuration(long duration) {
        // Zero or negative falls back to the default, so setDuration(0) gives 3000 ms.
        mDuration = duration > 0 ? duration : DEFAULT_DURATION;
        return this;
    }

    public UndoActionHandler setListener(@Nullable UndoActionView.UndoActionListener listener) {
        UndoActionView.UndoActionListener previous = mListener;
        mListener = listener;
        // Replacing the listener while the bar is up tells the old one its bar is gone. Setting
        // the same listener again, or having none before, reports nothing.
        if (!mHidden && previous != null && previous != listener) {
            previous.onUndoHidden();
        }
        return this;
    }

    /**
     * Colors the bar after the branding: navigation bar color as background, brand tint for the
     * button.
     */
    public UndoActionHandler recolor() {
        if (mView != null && !Controllers.isDestroyed()) {
            try {
                int back = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorNavBar));
                int tint = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
                mView.setBackgroundColor(back);
                mView.getMessageView().setTextColor(Coloring.get().getContrastColor(back));
                // If the tint equals the background the button text would vanish, so the contrast
                // color is used instead.
                mView.getButtonView().setTextColor(tint == back ? Coloring.get().getContrastColor(back) : tint);
            } catch (IllegalStateException e) {
                Log.w(TAG, "recolor - coloring not available");
            }
        }
        return this;
    }

    public UndoActionHandler bringToFront() {
        if (mView != null) {
            mView.bringToFront();
        }
        return this;
    }

    /**
     * Shows the bar for the set duration.
     *
     * @param maxLines lines the message may take
     */
    public void show(int maxLines) {
        if (mView == null) {
            return;
        }
        // The pending timeout is removed first, so calling show again restarts the full duration
        // instead of ending at the earlier deadline.
        mHandler.removeCallbacks(mTimeout);
        // A value of 0 or below still allows one line.
        mView.getMessageView().setMaxLines(Math.max(1, maxLines));
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
        mHidden = false;
        mHandler.postDelayed(mTimeout, mDuration);
    }

    /**
     * Hides the bar; with notify the listener hears onUndoHidden.
     */
    public void hide(boolean notify) {
        mHandler.removeCallbacks(mTimeout);
        if (mView != null) {
            mView.setVisibility(View.GONE);
        }
        // Read before the flag is reset, so hide on a bar that is already hidden does not notify
        // again.
        boolean wasShown = !mHidden;
        mHidden = true;
        UndoActionView.UndoActionListener listener = mListener;
        mListener = null;
        if (notify && wasShown && listener != null) {
            listener.onUndoHidden();
        }
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void onDestroy() {
        // Notifies a listener of a bar still shown, then drops the view, so later setter and show
        // calls do nothing.
        hide(true);
        mView = null;
    }
}
