package com.lanvino.voip.ui.phone.helpers;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips the call panel wrapper around its vertical axis: at half way the first view (call control
 * panel) is hidden and the second (DTMF keypad) shown. After {@link #reverse()} it flips back, from
 * the second view to the first.
 */
public class DtmfFlipAnimation extends Animation {
	private static final long DURATION = 400;

	private final Camera mCamera = new Camera();
	private final View mFromView;
	private final View mToView;
	private float mCenterX;
	private float mCenterY;
	private boolean mForward = true;
	private boolean mSwapped;

	public DtmfFlipAnimation(View fromView, View toView) {
		mFromView = fromView;
		mToView = toView;
		setDuration(DURATION);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Flip the other way: show the first view and hide the second.
	 */
	public void reverse() {
		mForward = !mForward;
		mSwapped = false;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width / 2f;
		mCenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			// The second half turns the newly shown side from -90 back to 0 degrees.
			degrees -= 180f;
			if (!mSwapped) {
				mSwapped = true;
				swapViews();
			}
		}
		if (!mForward) {
			degrees = -degrees;
		}
		final Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}

	private void swapViews() {
		View hide = mForward ? mFromView : mToView;
		View show = mForward ? mToView : mFromView;
		if (hide != null) {
			hide.setVisibility(View.GONE);
		}
		if (show != null) {
			show.setVisibility(View.VISIBLE);
		}
	}
}
