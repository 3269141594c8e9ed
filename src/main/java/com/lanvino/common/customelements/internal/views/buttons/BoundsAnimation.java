/*
 * Resizes a view by animating its layout width and height from an initial size to a target size
 * over a given duration, with decelerating easing. Two separate integer animators, one per
 * dimension, write their current value into the view's layout params on every frame. start builds
 * and runs both animators; stop ends whichever are still running.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class BoundsAnimation {

    private final int mDuration;
    private View mView;
    private ValueAnimator mWidthAnimator;
    private ValueAnimator mHeightAnimator;
    private Point mInitialSize;
    private Point mTargetSize;

    public BoundsAnimation(View animationView, Point initialSize, Point targetSize, int duration) {
        mView = animationView;
        mInitialSize = initialSize;
        mTargetSize = targetSize;
        mDuration = duration;
    }

    /**
     * Each call creates new animators and overwrites the fields, so stop only reaches the most
     * recent pair.
     */
    public void start() {
        mWidthAnimator = ValueAnimator.ofInt(mInitialSize.x, mTargetSize.x);
        mWidthAnimator.setInterpolator(new DecelerateInterpolator());
        mWidthAnimator.setDuration(mDuration);
        mWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams animatedLayoutParams = mView.getLayoutParams();
                animatedLayoutParams.width = (Integer) (animation.getAnimatedValue());
                // Reassigning the params makes the view request a new layout so the size change
                // takes effect; e.g. animating 0 to 120 px grows the width frame by frame.
                mView.setLayoutParams(animatedLayoutParams);
                mView.postInvalidate();
            }
        });

        mHeightAnimator = ValueAnimator.ofInt(mInitialSize.y, mTargetSize.y);
        mHeightAnimator.setInterpolator(new DecelerateInterpolator());
        mHeightAnimator.setDuration(mDuration);
        mHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams animatedLayoutParams = mView.getLayoutParams();
                animatedLayoutParams.height = (Integer) (animation.getAnimatedValue());
                mView.setLayoutParams(animatedLayoutParams);
                mView.postInvalidate();
            }
        });

        mWidthAnimator.start();
        mHeightAnimator.start();
    }

    public void stop() {
        if (mWidthAnimator != null && mWidthAnimator.isRunning()) {
            // end, unlike cancel, jumps the animator to its final value, leaving the view at the
            // target size.
            mWidthAnimator.end();
        }
        if (mHeightAnimator != null && mHeightAnimator.isRunning()) {
            mHeightAnimator.end();
        }
    }
}
