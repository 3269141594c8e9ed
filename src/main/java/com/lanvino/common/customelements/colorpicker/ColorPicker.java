/*
 * Hue ring view that owns the HSV color and alpha it shares with an optional saturation bar and
 * value bar. Every change, whether from setColor, a ring drag or a bar's onBarChanged, updates
 * mHsv, copies it to both bars, redraws, and calls the listener with the full ARGB color. Bars
 * must be attached through addSaturationBar and addValueBar so their touches reach onBarChanged.
 * The centre shows the current color, or halves with the old and new colors when
 * setShowOldCenterColor is on.
 */
package com.lanvino.common.customelements.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Color wheel: the ring picks the hue, the attached {@link SaturationBar} and {@link ValueBar} the
 * saturation and brightness. The centre shows the new color and, when asked, the old one beside it.
 */
public class ColorPicker extends View {

	/**
	 * Told whenever the picked color changes.
	 */
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * The first and last stops are the same color, so the ring closes without a seam;
	 * SweepGradient spreads the seven stops evenly because the positions passed are null.
	 */
	private static final int[] HUES = new int[]{0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00,
			0xffffff00, 0xffff0000};

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mCenterRect = new RectF();
	private final float mDensity;
	private final float[] mHsv = new float[]{0f, 1f, 1f};
	/**
	 * Alpha is kept apart from the HSV array, since colorToHSV drops it, and only setColor changes
	 * it.
	 */
	private int mAlpha = 0xff;
	private int mOldCenterColor;
	private boolean mShowOldCenterColor;
	private SaturationBar mSaturationBar;
	private ValueBar mValueBar;
	private OnColorChangedListener mListener;
	private boolean mTrackingRing;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mRingPaint.setStyle(Paint.Style.STROKE);
		mPointerPaint.setStyle(Paint.Style.STROKE);
		mPointerPaint.setStrokeWidth(3 * mDensity);
		mPointerPaint.setColor(Color.WHITE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void addSaturationBar(SaturationBar bar) {
		mSaturationBar = bar;
		if (bar != null) {
			bar.setColorPicker(this);
			// The new bar is given the current color at once.
			bar.setHsv(mHsv);
		}
	}

	public void addValueBar(ValueBar bar) {
		mValueBar = bar;
		if (bar != null) {
			bar.setColorPicker(this);
			bar.setHsv(mHsv);
		}
	}

	public void setShowOldCenterColor(boolean show) {
		mShowOldCenterColor = show;
		invalidate();
	}

	public void setOldCenterColor(int color) {
		mOldCenterColor = color;
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	/**
	 * Shows the color on the wheel and the bars, and tells the listener.
	 */
	public void setColor(int color) {
		// Alpha is taken before the HSV conversion so that it survives the round trip back through
		// getColor.
		mAlpha = Color.alpha(color);
		Color.colorToHSV(color, mHsv);
		updateBars();
		invalidate();
		// The listener is told about changes made in code as well as about touches.
		notifyListener();
	}

	void onBarChanged(int component, float value) {
		// component is the bar's HSV index; writing it here and then pushing mHsv back to every
		// bar keeps all bars in step.
		mHsv[component] = value;
		updateBars();
		invalidate();
		notifyListener();
	}

	private void updateBars() {
		if (mSaturationBar != null) {
			mSaturationBar.setHsv(mHsv);
		}
		if (mValueBar != null) {
			mValueBar.setHsv(mHsv);
		}
	}

	private void notifyListener() {
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
	}

	private float ringWidth() {
		return 16 * mDensity;
	}

	private float ringRadius() {
		// The ring stroke is centred on this radius, which leaves a margin of one ring width to
		// the view edge.
		return Math.min(getWidth(), getHeight()) / 2f - ringWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = (int) (240 * mDensity);
		int width = resolveSize(preferred, widthMeasureSpec);
		int height = resolveSize(preferred, heightMeasureSpec);
		// The view is square, using the smaller resolved side, with 240 dp preferred.
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = ringRadius();
		mRingPaint.setStrokeWidth(ringWidth());
		mRingPaint.setShader(new SweepGradient(cx, cy, HUES, null));
		canvas.drawCircle(cx, cy, radius, mRingPaint);

		// The hue pointer: hue 0 at the right, growing counter-clockwise.
		double angle = Math.toRadians(-mHsv[0]);
		float px = cx + (float) (radius * Math.cos(angle));
		float py = cy + (float) (radius * Math.sin(angle));
		// The pointer is filled with the pure hue at full saturation and value, not with the
		// picked color.
		float[] pure = new float[]{mHsv[0], 1f, 1f};
		mCenterPaint.setColor(Color.HSVToColor(pure));
		canvas.drawCircle(px, py, ringWidth() * 0.7f, mCenterPaint);
		canvas.drawCircle(px, py, ringWidth() * 0.7f, mPointerPaint);

		// The centre disc's radius is 55% of the ring radius.
		float center = radius * 0.55f;
		mCenterRect.set(cx - center, cy - center, cx + center, cy + center);
		if (mShowOldCenterColor) {
			mCenterPaint.setColor(mOldCenterColor);
			// Arc angles start at the right and run clockwise, so 90 to 270 is the left half (old
			// color) and 270 to 450 is the right half (new color).
			canvas.drawArc(mCenterRect, 90, 180, true, mCenterPaint);
			mCenterPaint.setColor(getColor());
			canvas.drawArc(mCenterRect, 270, 180, true, mCenterPaint);
		} else {
			mCenterPaint.setColor(getColor());
			canvas.drawCircle(cx, cy, center, mCenterPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press within 1.5 ring widths of the ring line starts tracking; e.g. with
				// radius 100 and width 16, distances 76 to 124 qualify.
				mTrackingRing = Math.abs(distance - ringRadius()) <= ringWidth() * 1.5f;
				if (!mTrackingRing) {
					return super.onTouchEvent(event);
				}
				// Falls through into MOVE, so the press itself already sets the hue.
				getParent().requestDisallowInterceptTouchEvent(true);
				// fall through
			case MotionEvent.ACTION_MOVE:
				if (mTrackingRing) {
					// atan2 with -dy gives degrees counter-clockwise from the right, from -180 to
					// 180; negative results are shifted, so -90 (below the centre) becomes 270.
					float hue = (float) Math.toDegrees(Math.atan2(-dy, dx));
					mHsv[0] = hue < 0 ? hue + 360f : hue;
					updateBars();
					invalidate();
					notifyListener();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mTrackingRing) {
					// Reset so the next press is tested again from scratch.
					mTrackingRing = false;
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}
}
