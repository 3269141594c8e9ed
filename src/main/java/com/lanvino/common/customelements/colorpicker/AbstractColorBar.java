/*
 * Base for bars that edit one HSV component of a ColorPicker. Each bar keeps its own copy of the
 * picker's HSV in mHsv, which the picker pushes in through setHsv. A touch writes the chosen
 * component and reports it back through onBarChanged, and the picker then pushes its HSV to every
 * bar again. The bar draws a gradient from that component at 0 to that component at 1, with the
 * other two held fixed, and a pointer at the current value.
 */
package com.lanvino.common.customelements.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar of a {@link ColorPicker} that sets one HSV component (0 to 1) of its color.
 */
abstract class AbstractColorBar extends View {
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBarRect = new RectF();
	private final float mDensity;
	/**
	 * Starts as hue 0 with full saturation and value until setHsv is first called.
	 */
	protected final float[] mHsv = new float[]{0f, 1f, 1f};
	private ColorPicker mPicker;

	AbstractColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mPointerPaint.setStyle(Paint.Style.STROKE);
		mPointerPaint.setStrokeWidth(3 * mDensity);
		mPointerPaint.setColor(Color.WHITE);
	}

	/** Index in the HSV array of the component this bar sets. */
	protected abstract int component();

	void setColorPicker(ColorPicker picker) {
		mPicker = picker;
	}

	/** Takes hue and the other component from the color; this bar's component too. */
	void setHsv(float[] hsv) {
		// Copied rather than kept by reference, so a bar changes the picker's color only through
		// onBarChanged.
		System.arraycopy(hsv, 0, mHsv, 0, 3);
		invalidate();
	}

	float getValue() {
		return mHsv[component()];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// 32 dp tall unless the parent asks for an exact height; the width is whatever the spec
		// offers.
		int height = (int) (32 * mDensity);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the height is left free at each end so the pointer circle fits at both 0 and 1.
		float pad = getHeight() / 2f;
		float barHeight = 8 * mDensity;
		mBarRect.set(pad, (getHeight() - barHeight) / 2, getWidth() - pad, (getHeight() + barHeight) / 2);
		float[] from = mHsv.clone();
		float[] to = mHsv.clone();
		from[component()] = 0f;
		to[component()] = 1f;
		mBarPaint.setShader(new LinearGradient(mBarRect.left, 0, mBarRect.right, 0,
				Color.HSVToColor(from), Color.HSVToColor(to), Shader.TileMode.CLAMP));
		canvas.drawRoundRect(mBarRect, barHeight / 2, barHeight / 2, mBarPaint);
		// E.g. width 300 px and height 40: the bar spans x 20 to 280, and a value of 0.5 puts the
		// pointer at x 150.
		float x = mBarRect.left + mBarRect.width() * getValue();
		// The same paint draws a filled circle in the current color and then a white outline, so
		// its style and color are reset after each use.
		mPointerPaint.setStyle(Paint.Style.FILL);
		mPointerPaint.setColor(Color.HSVToColor(mHsv));
		canvas.drawCircle(x, getHeight() / 2f, pad * 0.6f, mPointerPaint);
		mPointerPaint.setStyle(Paint.Style.STROKE);
		mPointerPaint.setColor(Color.WHITE);
		canvas.drawCircle(x, getHeight() / 2f, pad * 0.6f, mPointerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				float pad = getHeight() / 2f;
				// At least 1, so a bar narrower than its own height never divides by zero.
				float width = Math.max(1f, getWidth() - 2 * pad);
				// Clamped to 0..1: with pad 20 and width 260, x 150 gives 0.5 and x 5 gives 0.
				float value = Math.max(0f, Math.min(1f, (event.getX() - pad) / width));
				mHsv[component()] = value;
				invalidate();
				if (mPicker != null) {
					mPicker.onBarChanged(component(), value);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
