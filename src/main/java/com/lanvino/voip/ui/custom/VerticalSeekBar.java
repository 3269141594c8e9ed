/*
 * Measures and draws a SeekBar turned a quarter turn so it stands upright, swapping width and
 * height for the inherited sizing and rotating the canvas for drawing. trackTouch maps the touch y
 * coordinate to progress, from 0 at the bottom to getMax() at the top. Changes are reported to a
 * listener of this class's own interface, which setProgress also informs.
 */
package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: the bottom is 0 and the top the maximum.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Told about changes of a {@link VerticalSeekBar}.
	 */
	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Hands the inherited code the size with width and height swapped, so it sizes a
		// horizontal bar as long as this view is tall.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs exchanged, then swaps the result back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The turn and shift map the horizontal bar's left end to this view's bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * A change set in code is told to the listener too, with fromUser false, as SeekBar does.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		int oldProgress = getProgress();
		super.setProgress(progress);
		// Re-runs the size handling so the thumb is placed for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (mListener != null && getProgress() != oldProgress) {
			mListener.onProgressChanged(this, getProgress(), false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mListener != null) {
					mListener.onStartTrackingTouch(this);
				}
				setPressed(true);
				trackTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event);
				setPressed(false);
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				break;
			default:
				return super.onTouchEvent(event);
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		// After the turn, the left and right paddings lie along the height: with height 220,
		// paddings 10 and y 60 the finger is 150 of 200 from the bottom, giving 75 at max 100.
		int height = getHeight() - getPaddingLeft() - getPaddingRight();
		if (height <= 0) {
			return;
		}
		float fromBottom = getHeight() - getPaddingLeft() - event.getY();
		int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom / height)));
		if (progress != getProgress()) {
			// super.setProgress bypasses this class's override, so a drag is reported once, with
			// fromUser true.
			super.setProgress(progress);
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			if (mListener != null) {
				mListener.onProgressChanged(this, progress, true);
			}
		}
	}
}
