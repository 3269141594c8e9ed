/*
 * Adds a checked flag to an ImageView and feeds it into the view's drawable state. setChecked and
 * toggle change the flag and ask for the state to be rebuilt, and onCreateDrawableState then adds
 * Android's state_checked to the states the superclass reports.
 */
package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state, so that a state list drawable can show it (the mark of the
 * selected list entry).
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	/**
	 * False until set; only setChecked changes it.
	 */
	private boolean mChecked;

	public CheckableImageView(Context context) {
		super(context);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean checked) {
		// Skips the refresh when the state is unchanged, so repeated calls don't rebuild the
		// drawable state.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks the superclass for one extra slot, so mergeDrawableStates has room to append the
		// single checked state.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
