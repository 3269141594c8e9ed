/*
 * Runs show and hide animations on Android views. A circular reveal or vertical slide pair works
 * through shared static state. A slide-down/slide-up pair lets a show cancel a pending hide on the
 * same view. Plain translate-in and translate-out helpers have no gate. The reveal pair keeps one
 * in-animator, one out-animator and two running flags for the whole process, so only one revealed
 * view is tracked at a time, and clear() resets them. Each helper builds a fresh animator whose
 * listener sets visibility, focusability and clickability at start and end, and starts it only
 * when its gate allows.
 */
package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BaseInterpolator;

import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class AnimationUtils {

    private static final String TAG = AnimationUtils.class.getSimpleName();

    /**
     * Duration in milliseconds applied to every animator built here.
     */
    public static final int ANIM_DURATION = 200;

    /**
     * Key looked up in the Bundle passed to animateViewUp; a true value makes the view GONE once
     * the slide ends.
     */
    public static String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "invisible";

    /**
     * Set by the reveal listeners between start and end of their animators, and read as gates by
     * revealShowView and revealHideView.
     */
    private static boolean mAnimatingIn = false;
    private static boolean mAnimatingOut = false;

    /**
     * The last animators built by the reveal methods, kept even when a gate stopped them from
     * starting, so the opposite method can cancel them.
     */
    private static Animator mAnimIn;
    private static Animator mAnimOut;

    /**
     * Hide animators per view, filled by hideSlideUp and emptied by showSlideDown or by the hide's
     * own end; weak keys let the entry of a discarded view disappear without explicit removal.
     */
    private static final Map<View, Animator> mHideAnimators = new WeakHashMap<>();

    /**
     * Forgets the reveal state without cancelling anything; an animator still running keeps its
     * listener and will update the flags again when it ends.
     */
    public static void clear() {
        mAnimatingIn = false;
        mAnimatingOut = false;
        mAnimIn = null;
        mAnimOut = null;
    }

    /**
     * Reveals the view as a circle growing from contact, with the larger side as radius so the
     * circle covers the view, e.g. a 300x200 view gets radius 300. On Lollipop and later, any
     * failure to build the reveal, including a null contact, lands in the catch and falls back to
     * sliding the view down from one height above its place.
     */
    public static void revealShowView(final View view, Point contact) {

        mAnimIn = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = Math.max(view.getWidth(), view.getHeight());
            try {
                mAnimIn = ViewAnimationUtils.createCircularReveal(view, contact.x, contact.y,
                        0, radius);
            } catch (Exception e) {
                // circular reveal not available, fall back to a translation below
                mAnimIn = null;

            }
        }
        
        if(mAnimIn == null) {
            mAnimIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -view.getHeight(), 0);
        }
        
        mAnimIn.setDuration(ANIM_DURATION);
        mAnimIn.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimIn.addListener(new AnimatorListenerAdapter() {

            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mAnimatingIn = true;
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatingIn = false;
                view.setFocusable(true);
                view.setClickable(true);
            }
        });

        // Showing waits for both directions: a reveal or hide in progress makes this call only
        // log, while mAnimIn still points at the unstarted animator.
        boolean canAnimate = !(mAnimatingIn || mAnimatingOut);

        if (canAnimate) {
            if (mAnimOut != null) {
                mAnimOut.cancel();
            }
            mAnimIn.start();
        } else {
            Log.d(TAG, "Cannot reveal view, already in motion!");
        }
    }

    /**
     * Hides by shrinking a circle whose radius is the view's width (a 300 px wide view goes from
     * 300 to 0) onto contact, falling back to sliding up by the view's height; the end callback
     * makes the view INVISIBLE.
     */
    public static void revealHideView(final View view, Point contact) {

        mAnimOut = null;
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = view.getWidth(); 
            
            try {
                mAnimOut = ViewAnimationUtils.createCircularReveal(view, contact.x, contact.y,
                        radius, 0f);
            } catch (Exception e) {
                // circular reveal not available, fall back to a translation below
                mAnimOut = null;
            }
        }
        
        if(mAnimOut == null) {
            mAnimOut = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -view.getHeight());
        }
        
        mAnimOut.setDuration(ANIM_DURATION);
        mAnimOut.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimOut.addListener(new AnimatorListenerAdapter() {

            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mAnimatingOut = true;
                view.setFocusable(false);
                view.setClickable(false);
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatingOut = false;
                view.setVisibility(View.INVISIBLE);
            }
        });

        // Only a running hide blocks this, so a hide can interrupt a show in progress.
        boolean canAnimate = !mAnimatingOut;

        if (canAnimate) {
            // Cancelling the show first makes its end callback (flag cleared, view clickable) run
            // before the hide starts, so the hide's start callback leaves the view unclickable.
            if (mAnimIn != null) {
                mAnimIn.cancel();
            }
            mAnimOut.start();
        } else {
            Log.d(TAG, "Cannot hide view, already in motion!");
        }
    }

    public static Animator showSlideDown(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator) {
        return showSlideDown(view, listener, interpolator, 0);
    }

    /**
     * Slides from the current translationY to toY (0 in the shorter overload), so a view partly
     * moved by a hide resumes from where it is. The caller's listener runs after this listener's
     * own visibility and focus changes.
     */
    public static Animator showSlideDown(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator, float toY) {
        ObjectAnimator animIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), toY);

        animIn.setDuration(ANIM_DURATION);
        animIn.setInterpolator(interpolator);
        animIn.addListener(new AnimatorListenerAdapter() {

            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setFocusable(true);
                view.setClickable(true);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });

        // The gate checks the view's legacy Animation, not Animators, so an Animator running on
        // the view does not block this.
        boolean canAnimate = view.getAnimation() == null || view.getAnimation().hasEnded();

        if (canAnimate) {
            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
            // A pending hide for this view is cancelled. Its end callback runs now and may set
            // INVISIBLE, and the show's start callback then sets VISIBLE again.
            Animator runningHide = mHideAnimators.remove(view);
            if (runningHide != null) {
                runningHide.cancel();
            }
            animIn.start();
        } else {
            Log.d(TAG, "Cannot show view, already in motion!");
        }

        // Returned even when the gate blocked it, in which case it was never started.
        return animIn;
    }

    /**
     * The default hide moves the view up by its full height and leaves it INVISIBLE.
     */
    public static Animator hideSlideUp(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator) {
        return hideSlideUp(view, listener, interpolator, -view.getHeight(), true);
    }

    public static Animator hideSlideUp(final View view, final AnimatorListenerAdapter listener, BaseInterpolator interpolator, float toY, final boolean setInvisible) {
        ObjectAnimator animOut = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, view.getTranslationY(), toY);

        animOut.setDuration(ANIM_DURATION);
        animOut.setInterpolator(interpolator);
        animOut.addListener(new AnimatorListenerAdapter() {

            public void onAnimationStart(Animator animation) {
                view.setFocusable(false);
                view.setClickable(false);
                view.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            public void onAnimationEnd(Animator animation) {
                // Removes the entry only if it still holds this animator, so an older hide ending
                // late does not drop a newer one registered for the same view.
                if (mHideAnimators.get(view) == animation) {
                    mHideAnimators.remove(view);
                }
                if (setInvisible) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });

        boolean canAnimate = view.getAnimation() == null || view.getAnimation().hasEnded();

        if (canAnimate) {
            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
            }
            // Registered before start so that a later show can find and cancel it.
            mHideAnimators.put(view, animOut);
            animOut.start();
        } else {
            Log.d(TAG, "Cannot hide view, already in motion!");
        }

        return animOut;
    }

    public static void animateViewDown(@NonNull final View view, int hiddenVerticalTranslation) {
        animateViewDown(view, hiddenVerticalTranslation, null);
    }

    /**
     * Slides from hiddenVerticalTranslation to 0 with no gate, restarting from that offset even if
     * the view already rests at 0.
     */
    public static void animateViewDown(@NonNull final View view, int hiddenVerticalTranslation,Bundle args) {
        Animator animIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, hiddenVerticalTranslation, 0);
        animIn.setDuration(ANIM_DURATION);
        animIn.setInterpolator(new AccelerateDecelerateInterpolator());
        animIn.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setFocusable(true);
                view.setClickable(true);
            }
        });
        animIn.start();
    }

    public static void animateViewUp(@NonNull final View view, int viewHeight) {
        animateViewUp(view, viewHeight, null);
    }

    /**
     * Slides from 0 to viewHeight with no gate; a positive value moves the view downward.
     */
    public static void animateViewUp(@NonNull final View view, int viewHeight, final Bundle args) {
        ObjectAnimator animOut = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, viewHeight);
        animOut.setDuration(ANIM_DURATION);
        animOut.setInterpolator(new AccelerateDecelerateInterpolator());
        animOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setFocusable(false);
                view.setClickable(false);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // With the flag set to true the view becomes GONE; otherwise it stays visible at
                // the offset and a layout pass is requested.
                if (args != null && args.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, false))
                    view.setVisibility(View.GONE);
                else
                    view.requestLayout();
            }
        });
        animOut.start();
    }
}
