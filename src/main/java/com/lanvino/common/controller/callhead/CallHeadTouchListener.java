package com.lanvino.common.controller.callhead;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Lets the user drag a call head around the screen; a touch that hardly moved is a click.
 */
public class CallHeadTouchListener implements View.OnTouchListener {

	/** Movement (px) below which a touch counts as a click. */
	private static final int CLICK_SLOP = 10;

	private final WindowManager mWindowManager;
	private final WindowManager.LayoutParams mParams;
	private int mStartX;
	private int mStartY;
	private float mTouchX;
	private float mTouchY;
	private boolean mMoved;

	public CallHeadTouchListener(WindowManager windowManager, WindowManager.LayoutParams params) {
		mWindowManager = windowManager;
		mParams = params;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = mParams.x;
			mStartY = mParams.y;
			mTouchX = event.getRawX();
			mTouchY = event.getRawY();
			mMoved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (event.getRawX() - mTouchX);
			int dy = (int) (event.getRawY() - mTouchY);
			if (Math.abs(dx) > CLICK_SLOP || Math.abs(dy) > CLICK_SLOP) {
				mMoved = true;
			}
			if (mMoved) {
				mParams.x = mStartX + dx;
				mParams.y = mStartY + dy;
				mWindowManager.updateViewLayout(view, mParams);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				view.performClick();
			}
			return true;
		default:
			return false;
		}
	}
}
