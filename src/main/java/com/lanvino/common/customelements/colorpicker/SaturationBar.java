package com.lanvino.common.customelements.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Bar that sets the saturation of its {@link ColorPicker}'s color.
 */
public class SaturationBar extends AbstractColorBar {
	public SaturationBar(Context context) {
		super(context, null);
	}

	public SaturationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int component() {
		return 1;
	}
}
