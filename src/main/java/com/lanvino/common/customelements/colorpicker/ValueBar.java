package com.lanvino.common.customelements.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Bar that sets the brightness (HSV value) of its {@link ColorPicker}'s color.
 */
public class ValueBar extends AbstractColorBar {
	public ValueBar(Context context) {
		super(context, null);
	}

	public ValueBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int component() {
		return 2;
	}
}
