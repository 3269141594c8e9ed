package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application that can crop a picture: its label, icon and the intent that starts it.
 */
public class CropOption
{
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
