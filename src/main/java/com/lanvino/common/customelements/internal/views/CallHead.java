/*
 * Floating circular head for a call. It is a layout holding a round, shadowed image that fills it
 * and a small state icon pinned to the bottom right. Its size is 72 density-independent pixels
 * converted to pixels, which sets both the image scaling and the icon size. The icon follows the
 * state the controller reports for the held CallHeadData, and clicks activate that data and notify
 * the controller. The view id, equality and hash all derive from the held data.
 */
package com.lanvino.common.customelements.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

@SuppressLint("ViewConstructor")
public class CallHead extends RelativeLayout {

    private final static String TRANSPARENT = "transparent";
    private final static String ON_HOLD_ID = "fab_onhold_notification";
    private final static String ON_CALL_ID = "fab_oncall_notification";
    private final static String VIDEO_ID    = "fab_videocall_notification";

    private CallHeadData mHead;
    private ImageView mImage;
    private ImageView mIcon;

    private int mSize;

    private ICallHeadCtrlActions mCallHeadC;

    public CallHead(Context context, CallHeadData head, ICallHeadCtrlActions callHeadC) {
        super(context);

        float px = getResources().getDisplayMetrics().density;
        // At density 2, for example, this is 144 px, giving a 48 px icon and a 142 px scaled
        // image.
        mSize = (int) (72 * px);

        // The controller must be set before initializeHeadViews, because updateIcon queries it.
        setController(callHeadC);
        setHead(head);
        initializeHeadViews(context);

        if (mHead == null) {
            throw new IllegalArgumentException("CallHead must be non-null!");
        }
    }

    private void initializeHeadViews(Context context) {
        mImage = new ImageView(context);
        mIcon = new ImageView(context);

        mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        addView(mImage, imageParams);
        // The icon is added last and brought to front so it draws over the photo.
        updateIcon();


        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.width = mSize / 3;
        iconParams.height = mSize / 3;
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(mIcon, iconParams);
        mIcon.bringToFront();
    }

    public void setController(ICallHeadCtrlActions callHeadC) {
        mCallHeadC = callHeadC;
    }

    public CallHeadData getHead() {
        return mHead;
    }

    public void setHead(CallHeadData head) {
        mHead = head;
        // The view id is the data's hash, so two heads holding equal data share an id.
        setId(mHead.hashCode());
    }

    public void setHeadImage(Bitmap image) {
        if (image != null) {
            // Scaled to two pixels under the head size before cropping and shadowing, so the
            // result is larger than the head and CENTER_INSIDE shrinks it to fit: 144 px head, 142
            // px bitmap, 14 px shadow margin, 156 px result.
            image = Bitmap.createScaledBitmap(image, mSize - 2, mSize - 2, true);
            mImage.setImageBitmap(getCircleBitmap(image));
            invalidate();
            requestLayout();
        }
    }

    public void updateIcon() {
        // Controller state 1 selects the on-hold drawable, 2 the video one, -1 the transparent
        // one, and any other value the on-call one, each looked up by resource name.
        int state = mCallHeadC.getCallHeadState(mHead);
        int iconId;
        switch (state) {
            case 1:  iconId = Utils.getResourceDrawableId(ON_HOLD_ID); break;
            case 2:  iconId = Utils.getResourceDrawableId(VIDEO_ID);   break;
            case -1: iconId = Utils.getResourceDrawableId(TRANSPARENT); break;
            default: iconId = Utils.getResourceDrawableId(ON_CALL_ID);
        }

        mIcon.setImageResource(iconId);
    }

    /**
     * Get circular bitmap from source bitmap.
     * @param bitmap Source bitmap.
     * @return New cropped bitmap or (in case of error) source bitmap.
     */
    @SuppressLint("NewApi")
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);
            Path circlePath = new Path();
                    // The circle is centred on the middle of the pixel grid with half the shorter
                    // side as radius, so a non-square source is cropped to its inscribed circle.
                    circlePath.addCircle((width - 1f) / 2f, (height - 1f) / 2f, Math.min(width, height) / 2f, Path.Direction.CCW);
                    canvas.clipPath(circlePath);

            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, width, height);

            canvas.drawBitmap(bitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

            // output is recycled once copied into the shadowed bitmap; only the new bitmap leaves
            // this method.
            Bitmap withShadow = addShadow(output);

            output.recycle();
            bitmap = withShadow;
            System.gc();
        } catch (OutOfMemoryError err) {
            Log.e("View", "Out of memory while cropping to circle", err);
            Toast.makeText(getContext(), "Low memory", Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }

    private Bitmap addShadow(Bitmap onlyCircle) {
        // The margin is 10% of the head size, e.g. 14 px for 144. The circle is drawn half a
        // margin in from each edge so the outer blur of radius margin/2 (7 px) fits inside the
        // larger bitmap.
        final int margin = (int) (mSize * 0.1);
        final int halfMargin = margin / 2;
        final float radius = margin / 2;
        // Black with partial alpha, used only for the blur.
        final int color = 0x90000000;

        Bitmap alpha = onlyCircle.extractAlpha();

        Bitmap shadow = Bitmap.createBitmap(onlyCircle.getWidth() + margin, onlyCircle.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadow);

        Paint shadowPaint = new Paint();
        shadowPaint.setColor(color);
        shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER));

        canvas.drawBitmap(alpha, halfMargin, halfMargin, shadowPaint);
        canvas.drawBitmap(onlyCircle, halfMargin, halfMargin, null);

        return shadow;
    }

    @Override
    public String toString() {
        return "CallHeadImage[" + getId() + "]:" + mHead.toString();
    }

    @Override
    public boolean performClick() {
        // Returns true after activating the head and notifying the controller.
        super.performClick();

        mHead.activate();
        mCallHeadC.notifyCallHeadClick(mHead);

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallHead callHead = (CallHead) o;

        // equals and hashCode both delegate to the held data, in line with the id set in setHead.
        return mHead.equals(callHead.mHead);

    }

    @Override
    public int hashCode() {
        return mHead.hashCode();
    }
}
