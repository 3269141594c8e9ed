package com.lanvino.common.customelements.colorpicker;

import android.graphics.Color;

import com.lanvino.common.controller.settings.ESetting;

/**
 * One brandable color: the setting it is stored in, its name, its default and its current value.
 */
public class BriaColor {
	private final int mDefault;
	private int mValue;
	private final ESetting mColorSetting;
	private final String mName;

	public BriaColor(int defaultValue, int value, ESetting colorSetting, String name) {
		mDefault = defaultValue;
		mValue = value;
		mColorSetting = colorSetting;
		mName = name;
	}

	public int getDefault() {
		return mDefault;
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

	/**
	 * The value made fully opaque.
	 */
	public int getFullAlphaValue() {
		return Color.rgb(Color.red(mValue), Color.green(mValue), Color.blue(mValue));
	}

	public ESetting getColorSetting() {
		return mColorSetting;
	}

	public String getName() {
		return mName;
	}
}
