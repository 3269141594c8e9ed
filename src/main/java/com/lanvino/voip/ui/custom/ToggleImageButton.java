package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * Image button that toggles between checked and unchecked on each click. The checked state is
 * shown through the selected state of the branded background and icon.
 */
public class ToggleImageButton extends ImageButton implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean mChecked;

	public ToggleImageButton(Context context) {
		super(context);
	}

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			updateBackgroundAndForeground();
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

	/**
	 * Takes back the last toggle (when the action it stood for failed).
	 */
	public void redoToggleState() {
		toggle();
	}

	/**
	 * Shows the checked state on the background and icon again (after they were recolored).
	 */
	public void updateBackgroundAndForeground() {
		setSelected(mChecked);
		refreshDrawableState();
		invalidate();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
