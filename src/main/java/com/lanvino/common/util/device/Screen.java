/*
 * Wraps a Context and reads its display metrics and configuration afresh on every call. Values
 * therefore follow the current configuration, such as rotation, rather than the state when the
 * object was built.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class Screen {
	
	private Context _context;
	
	public Screen(Context context) {
		_context = context;
	}

	public int getScreenHeightInPixels() {
		return _context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public int getScreenWidthInPixels()	{
		return _context.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Scale factor relative to a 160 dpi baseline, for example 2.0, unlike the integer dpi bucket
	 * returned below.
	 */
	public float getScreenDensity(){
		return _context.getResources().getDisplayMetrics().density;
	}
	public int getScreenDensityDpi(){
		return _context.getResources().getDisplayMetrics().densityDpi;
	}

	
	/**
	 * Builds a one-line diagnostic string. The size class comes from the masked screenLayout bits
	 * and stays "unknown" when they are undefined or hold any value not listed.
	 */
	public String getDisplayMetrics() {
		Configuration c = _context.getResources().getConfiguration();

		int screenSize = c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		String strScreenSize = "unknown";
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
			strScreenSize = "small";
		else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			strScreenSize = "normal";
		else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			strScreenSize = "large";
		else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			strScreenSize = "xLarge";

		DisplayMetrics dm = _context.getResources().getDisplayMetrics();
		// String.format without a Locale uses the default locale, so the decimal separator in the
		// float fields can differ between devices.
		String retVal = String.format("widthInPix=%d heightInPix=%d densityDpi=%d density=%.3f scaledDensity=%.3f" +
				" xdpi=%.3f ydpi=%.3f screenSize=%s",
				dm.widthPixels, dm.heightPixels, dm.densityDpi, dm.density, dm.scaledDensity, 
				dm.xdpi, dm.ydpi, strScreenSize);
		
		return retVal;
	}
	
}
