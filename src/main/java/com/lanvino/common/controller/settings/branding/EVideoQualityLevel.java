/*
 * Maps video quality names, matched ignoring case, to integer levels from 1 to 4, and throws
 * IllegalArgumentException for null or unknown names.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.util.Utils;

public enum EVideoQualityLevel {
	/**
	 * The argument is evaluated once, when the enum class initializes, so Automatic holds 1 or 3
	 * depending on what Utils.isSlowCPU() returned at that moment.
	 */
	Automatic(Utils.isSlowCPU() ? 1 : 3),
	Low(1),
	Medium(2),
	High(3),
	Maximum(4);
	
	private int mIntValue;
	
	private EVideoQualityLevel(int intValue) {
		mIntValue = intValue;
	}
	
	public static EVideoQualityLevel valueOfIgnoreCase(String val) {
		if (val == null)
			throw new IllegalArgumentException();

		for (EVideoQualityLevel v : EVideoQualityLevel.values()) {
			if (v.name().equalsIgnoreCase(val))
				return v;
		}
		throw new IllegalArgumentException();
	}

	public int getIntValue() {
		return mIntValue;
	}
}
