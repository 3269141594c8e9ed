package com.lanvino.common.uireusable;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so that users override only those they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
