/*
 * Image view that pulses its opacity in a loop while blinking is enabled. The blink flag and
 * period come from XML attributes or from startBlinking and setBlinkDuration. The loop starts only
 * while the view is VISIBLE; it is started again on attach and cleared on detach. stopBlinking
 * replaces the loop with a half-second fade to full or zero opacity, and hiding the view through
 * setVisibility stops blinking first.
 */
package com.lanvino.common.customelements.internal.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvino.common.R;
import com.lanvino.common.uireusable.AnimationListenerAdapter;
import com.lanvino.common.util.Log;

public class BlinkImageView extends ImageView {

    private static final String TAG = BlinkImageView.class.getSimpleName();

    private static final int DEFAULT_BLINK_TIME = 1000;
    /**
     * Durations at or below this many milliseconds are replaced by DEFAULT_BLINK_TIME, e.g. 10 or
     * 16 become 1000 while 17 is kept.
     */
    private static final float FRAME_TIME = 16.67f;

    private int mDuration = DEFAULT_BLINK_TIME;
    private boolean mShouldBlink = false;

    public BlinkImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public BlinkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public BlinkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlinkImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        // Values come from the layout and style; autostart only sets the flag, and the loop begins
        // in onAttachedToWindow.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BlinkImageView, defStyleAttr, defStyleRes);
        mShouldBlink = ta.getBoolean(R.styleable.BlinkImageView_autostart, false);
        mDuration = ta.getInteger(R.styleable.BlinkImageView_duration, DEFAULT_BLINK_TIME);
        if (mDuration <= FRAME_TIME) {
            mDuration = DEFAULT_BLINK_TIME;
        }
        ta.recycle();
    }

    public boolean isBlinking() {
        // True only while the flag is set and an Animation is attached, so it is false after
        // detach even if blinking was requested.
        return mShouldBlink && (getAnimation() != null);
    }

    public void startBlinking() {
        setAlpha(1.0f);
        mShouldBlink = true;
        tryToBlink();
    }

    public void stopBlinking(final boolean toInvisible) {

        if (isBlinking()) {
            clearAnimation();
            mShouldBlink = false;
            // Fades from the view's alpha property, which startBlinking sets to 1, not from the
            // loop's current animated opacity; fillAfter keeps the final value.
            Animation anim = new AlphaAnimation(getAlpha(), toInvisible ? 0 : 1);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);
            anim.setFillAfter(true);
            anim.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation endedAnimation) {
                    Log.d(TAG, "Animation " + String.valueOf(endedAnimation) + " ended" + (toInvisible ? " to invisible" : ""));
                    // Skips hiding when startBlinking ran again during the fade.
                    if (toInvisible && !mShouldBlink) {
                        hideView();
                    }
                }
            });

            Log.d(TAG, "Starting \"the end\" animation: " + anim);
            this.startAnimation(anim);
        }
    }

    public void setBlinkDuration(@IntRange(from = 0) int millis) {
        // Takes effect the next time tryToBlink builds an animation; a loop already running keeps
        // its period.
        mDuration = (millis <= FRAME_TIME) ? DEFAULT_BLINK_TIME : millis;
    }

    public void hideView() {
        // Calls the superclass directly so the overriding setVisibility does not run stopBlinking
        // again.
        super.setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Making the view VISIBLE again does not restart blinking; that needs startBlinking or a
        // new attach.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            stopBlinking(true);
            clearAnimation();
        }
        super.setVisibility(visibility);
    }

    private void tryToBlink() {
        // Alpha runs from 0 to 1 and back in REVERSE mode, so with the default 1000 ms one full
        // fade-in and fade-out takes 2000 ms.
        if (mShouldBlink && (getVisibility() == View.VISIBLE)) {
            clearAnimation();
            Animation anim = new AlphaAnimation(0, 1);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(mDuration);
            anim.setFillAfter(true);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            Log.d(TAG, "Starting a new animation");
            this.startAnimation(anim);
        } else {
            Log.d(TAG, "Not starting blink because blinking is off or visibility is not \"visible\"");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tryToBlink();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearAnimation();
    }
}
