/*
 * Replaces a text range with a rounded rectangle in a fixed background color, with the text drawn
 * over it in a fixed text color. getSize reports the width the layout reserves and draw fills
 * exactly that width; both compute it as the measured text plus one padding on each side. The
 * color ints are resolved once, in the constructor.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded background (participant chips of a group chat). The colors are
 * color resources.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int mBackgroundColor;
    private final int mTextColor;
    private final float mCornerRadius;
    private final float mPadding;
    /**
     * Reused by every draw call instead of allocating a rectangle each time.
     */
    private final RectF mRect = new RectF();

    public RoundedBackgroundSpan(Context context, @ColorRes int backgroundColor, @ColorRes int textColor) {
        mBackgroundColor = ContextCompat.getColor(context, backgroundColor);
        mTextColor = ContextCompat.getColor(context, textColor);
        // Sizes are dp scaled to pixels: at density 2.0 the corners get a 16 px radius and each
        // side 8 px of padding.
        float density = context.getResources().getDisplayMetrics().density;
        mCornerRadius = 8 * density;
        mPadding = 4 * density;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // Must give the same width that draw paints. For example, text measuring 50 px at density
        // 2 reserves round(50 + 16) = 66 px. fm is left untouched, so the line height stays as the
        // paint gives it.
        return Math.round(paint.measureText(text, start, end) + 2 * mPadding);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     @NonNull Paint paint) {
        // The paint is shared with the rest of the line, so its color is saved here and restored
        // after drawing.
        int color = paint.getColor();
        mRect.set(x, top, x + paint.measureText(text, start, end) + 2 * mPadding, bottom);
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, paint);
        paint.setColor(mTextColor);
        // The text starts one padding in from the left edge and sits on the line's baseline y.
        canvas.drawText(text, start, end, x + mPadding, y, paint);
        paint.setColor(color);
    }
}
