/*
 * Brands key-like ViewGroups by replacing their background with a state drawable built from
 * settings and, for some tags, recoloring their text or icon children. Each branch reads its own
 * settings: the generic branch and AOBC use mBackgroundColor, DBC uses the call keypad colors at
 * alpha 130, PDBC and PDEBC use the phone colors, and PDDB derives everything from ColorPhoneCall.
 * Most branches reuse the bounds of the current background, and every branch uses setBackground
 * from API 16 and setBackgroundDrawable below.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Colors a ViewGroup by mTag. DBC, PDBC, PDEBC, PDDB and AOBC have their own branches; every other tag
 * takes the generic background branch.
 */
public class ViewGroupCustomizer extends AbstractCustomizer {
	private final String LOG_TAG = ViewGroupCustomizer.class.getSimpleName();

	private ISettingsCtrlActions mSettings;
	
	private Coloring mFactory = Coloring.get();
	
	public ViewGroupCustomizer(IController controller) {
		mSettings = controller.getSettingsCtrl().getEvents();
		
		if (mSettings == null) {
			throw new IllegalArgumentException("Controllers must be non-null!");
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void applyChanges() {
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
		} else if (mTag != Tag.DBC &&
				mTag != Tag.PDBC &&
				mTag != Tag.PDEBC &&
				mTag != Tag.PDDB &&
				mTag != Tag.AOBC) {
			// Setup the background coloring.
			int back = 0;
			// With no background setting, back stays 0 (transparent).
			if (mBackgroundColor != null) {
				back = mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
			}
			
			int inactive = 0;
			// Only OSO uses back as its unpressed color. Other tags keep a transparent unpressed
			// state and use back as the second color.
			if (mTag == Tag.OSO) {
				inactive = back;
			}
			
			// Apply changes.
			if (mTag == Tag.OSO) {
				if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
					mTarget.setBackground(new ColorDrawable(inactive));
				} else {
					mTarget.setBackgroundDrawable(new ColorDrawable(inactive));
				}
			} else {
				// For every non-OSO generic tag inactive is 0, so the call is
				// createBackgroundDrawable(0, back, 0, mShouldFade), passing no bounds.
				if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
					mTarget.setBackground(mFactory.createBackgroundDrawable(inactive, back, inactive, mShouldFade));
				} else {
					mTarget.setBackgroundDrawable(mFactory.createBackgroundDrawable(inactive, back, inactive, mShouldFade));
				}
			}
		} else if (mTag == Tag.DBC) {
			int backNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorCallKeypadBackground));
			int backSelect = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
			int textNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorCallText));
		
			// 130 of 255 is about 51% opacity. Color.argb keeps the RGB channels and replaces only
			// the alpha, e.g. 0xff112233 becomes 0x82112233.
			final int ALPHA = 130;
			backNormal = Color.argb(ALPHA, Color.red(backNormal), Color.green(backNormal), Color.blue(backNormal));
			backSelect = Color.argb(ALPHA, Color.red(backSelect), Color.green(backSelect), Color.blue(backSelect));
			
			// Without a current background, null is passed as the bounds; otherwise the new
			// drawable takes the old one's bounds.
			Rect bounds = null;
			if (mTarget.getBackground() != null) {
				bounds = mTarget.getBackground().getBounds();
			}
			Drawable background = mFactory.createBackgroundDrawable(backNormal, backSelect, backNormal, true, bounds);
			ColorStateList textColor = mFactory.createContrastStateColors(textNormal, backSelect);
			
			if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
				mTarget.setBackground(background);
			} else {
				mTarget.setBackgroundDrawable(background);
			}
			
			// DBC needs TextViews at child indexes 0 and 1. A missing child yields null from
			// getChildAt and throws below; a child of another type throws ClassCastException.
			TextView digits = (TextView) ((ViewGroup) mTarget).getChildAt(0);
			TextView letters = (TextView) ((ViewGroup) mTarget).getChildAt(1);
			
			digits.setTextColor(textColor);
			letters.setTextColor(textColor);
			
		} else if (mTag == Tag.PDBC) {
			int backNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneBackground));
			int backSelect = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
			int textNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
		
			Rect bounds = null;
			if (mTarget.getBackground() != null) {
				bounds = mTarget.getBackground().getBounds();
			}
			Drawable background = mFactory.createBackgroundDrawable(backNormal, backSelect, backNormal, true, bounds);
			
			if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
				mTarget.setBackground(background);
			} else {
				mTarget.setBackgroundDrawable(background);
			}
		
			// The first child's type selects the layout. A TextView means digits and letters at
			// indexes 0 and 1; anything else is cast to ImageView and its drawable is replaced
			// with a state-colored copy.
			if(((ViewGroup) mTarget).getChildAt(0) instanceof TextView) {
				
				TextView digits = (TextView) ((ViewGroup) mTarget).getChildAt(0);
				// This branch also requires a TextView at index 1, which is not checked here.
				TextView letters = (TextView) ((ViewGroup) mTarget).getChildAt(1);
				
				ColorStateList textColor = mFactory.createContrastStateColors(textNormal, backSelect);
				digits.setTextColor(textColor);
				letters.setTextColor(textColor);
			} else {
				ImageView icon = (ImageView) ((ViewGroup) mTarget).getChildAt(0);		
				// The icon uses mShouldFade, while the background always passes true.
				Drawable iconD = mFactory.createContrastStateDrawable(textNormal, backSelect, mShouldFade, icon.getDrawable());
				
				icon.setImageDrawable(iconD);		
			}

		
		} else if (mTag == Tag.PDEBC) {
			// PDEBC differs from PDBC only in reading ColorPhoneBackgroundExt and always expecting
			// an icon.
			int backNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneBackgroundExt));
			int backSelect = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
			int textNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
		
			Rect bounds = null;
			if (mTarget.getBackground() != null) {
				bounds = mTarget.getBackground().getBounds();
			}
			Drawable background = mFactory.createBackgroundDrawable(backNormal, backSelect, backNormal, true, bounds);
			if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
				mTarget.setBackground(background);
			} else {
				mTarget.setBackgroundDrawable(background);
			}
			
			// PDEBC requires an ImageView as the first child.
			ImageView icon = (ImageView) ((ViewGroup) mTarget).getChildAt(0);		
			Drawable iconD = mFactory.createContrastStateDrawable(textNormal, backSelect, mShouldFade, icon.getDrawable());
			
			icon.setImageDrawable(iconD);	
		} else if (mTag == Tag.PDDB) {
			int backNormal = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneCall));
			// The pressed color is one lightenColor step from ColorPhoneCall, and the icon color
			// contrasts with the normal color, so this single setting drives the whole key.
			int backSelect = mFactory.lightenColor(backNormal);
			int textNormal = mFactory.getContrastColor(backNormal);
		
			Rect bounds = null;
			if (mTarget.getBackground() != null) {
				bounds = mTarget.getBackground().getBounds();
			}
			Drawable background = mFactory.createBackgroundDrawable(backNormal, backSelect, backNormal, true, bounds);
			if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
				mTarget.setBackground(background);
			} else {
				mTarget.setBackgroundDrawable(background);
			}
			
			// Requires an ImageView at index 0; its drawable is replaced by a state-colored copy.
			ImageView snap = ((ImageView) ((ViewGroup) mTarget).getChildAt(0));
			Drawable textColor = mFactory.createContrastStateDrawable(textNormal, backSelect, mShouldFade, snap.getDrawable());
			snap.setImageDrawable(textColor);
		} else if (mTag == Tag.AOBC) {
			// Setup the background coloring.
			int back = 0;
			if (mBackgroundColor != null) {
				back = mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
			}
			
			Rect bounds = null;
			if (mTarget.getBackground() != null) {
				bounds = mTarget.getBackground().getBounds();
			}			
			// Like the generic branch, AOBC is transparent (0) when unpressed and uses back as the
			// second color. Unlike it, AOBC always fades and keeps the old bounds.
			Drawable background = mFactory.createBackgroundDrawable(0, back, 0, true, bounds);
			if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
				mTarget.setBackground(background);
			} else {
				mTarget.setBackgroundDrawable(background);
			}
		}
	}
}
