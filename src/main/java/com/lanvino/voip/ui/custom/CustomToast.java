/*
 * Builds toasts whose view is made in code instead of inflated. makeCustText creates a TextView,
 * styles it, puts a rounded GradientDrawable behind it, and sets the view and duration on a new
 * toast; the resource id variant resolves the text and delegates to it.
 */
package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast of the app: the text on a rounded dark plate, centred.
 */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeCustText(Context context, @StringRes int resId, int duration) {
		return makeCustText(context, context.getResources().getText(resId), duration);
	}

	public static CustomToast makeCustText(Context context, CharSequence text, int duration) {
		CustomToast toast = new CustomToast(context);
		float density = context.getResources().getDisplayMetrics().density;
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		view.setGravity(Gravity.CENTER);
		// Padding and corner radius are in dp, scaled by screen density: at density 2.0 the
		// padding is 32 by 20 px and the radius 40 px.
		int horizontal = (int) (16 * density);
		int vertical = (int) (10 * density);
		view.setPadding(horizontal, vertical, horizontal, vertical);
		GradientDrawable plate = new GradientDrawable();
		// The colour is ARGB, so the high byte e0 makes the plate partly transparent.
		plate.setColor(0xe0303030);
		plate.setCornerRadius(20 * density);
		view.setBackground(plate);
		toast.setView(view);
		toast.setDuration(duration);
		// Only returns the toast; the caller still has to call show().
		return toast;
	}
}
