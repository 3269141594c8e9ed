/*
 * Maps each alignment to its grow-in animation: a 300 ms scale from zero to full size, pivoted at
 * the left edge except for eRightAlign, and no animation for eFill.
 */
package com.lanvino.voip.ui.base;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public enum EAlignType
{
    eLeftAlign,
    eRightAlign,
    eCenter,
    eFill; // no animation

    private final int mAnimationDuration = 300;

    public Animation getAnimation()
    {
        Animation lAnim = null;
        if (this == eFill)
            return null;

        float pivotXposition = 0.0f;
        if (this == eRightAlign)
            pivotXposition = 1.0f;
        // The vertical pivot is always the top edge.
        lAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotXposition, Animation.RELATIVE_TO_SELF, 0.0f);
        lAnim.setFillBefore(true);
        lAnim.setDuration(mAnimationDuration);
        return lAnim;
    }

}
