/*
 * Brands a TextView or Button according to mTag, with colors read from the settings fetched in the
 * constructor. LBC targets are cast to Button and get a state background plus contrasting text.
 * FSC targets get a tinted underline background, link text colors and zero padding. Every other
 * tag gets a background drawable or flat color, a text color or state list, and a
 * ColoringTouchListener. mIsInverse and the tag together decide which settings feed each color.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class TextViewCustomizer extends AbstractCustomizer {
	private final String LOG_TAG = TextViewCustomizer.class.getSimpleName();

	private ISettingsCtrlActions mSettings;
	
	private Coloring mFactory = Coloring.get();
	
	public TextViewCustomizer(IController controller) {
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
		} else {
			if (mTag == Tag.LBC) {
				// Login button
				int login = mFactory.decodeColor(mSettings.getStr(mBackgroundColor == null || mBackgroundColor == ESetting.ColorTransparent ? ESetting.ColorBrandDefault : mBackgroundColor));
				int text = mFactory.getContrastColor(login);
				
				// Compute pressed color lighter.
				int pressed = mFactory.lightenColor(login);
				pressed = mFactory.lightenColor(pressed);
				pressed = mFactory.lightenColor(pressed);
				
				Drawable bg = mFactory.createBackgroundDrawable(login, pressed, pressed, true);
				ColorStateList foregroundColors = mFactory.createContrastStateColors(text, pressed);
				
				((Button) mTarget).setTextColor(foregroundColors);
				// setBackground exists only from API 16 (JELLY_BEAN), so older releases use
				// setBackgroundDrawable. The SuppressLint above covers these guarded calls.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mTarget.setBackgroundDrawable(bg);
				} else {
					mTarget.setBackground(bg);
				}
				
			} else {
				// Set the background coloring.
				int back = 0;
				// With no background setting, back stays 0, which is fully transparent.
				if (mBackgroundColor != null) {
					back = mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
				}
				
				int inactive = 0;
				
				// Set the foreground coloring.
				int foreground = Color.BLACK;
				// In inverse mode the foreground contrasts with the configured background. For
				// tags other than IBC, OSO, FCS and BB the background then becomes the brand default,
				// but the foreground keeps the contrast computed from the original background.
				if (mIsInverse) {
					foreground = mFactory.getContrastColor(back);
					if (	mTag != Tag.FCS && 
							mTag != Tag.IBC &&
							mTag != Tag.OSO &&
							mTag != Tag.BB) {
						back = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
					}
				} else if (mForegroundColor != null) {
					foreground = mFactory.decodeColor(mSettings.getStr(mForegroundColor));
				}
				
				if (mTag == Tag.FSC) {
					// Link coloring.
					int link = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
					
					// Colorize the underline in the background
					Drawable original = mFactory.colorDrawable(mTarget.getBackground(), foreground);
					// The current background (the underline) is first tinted with foreground, then
					// passed with the link color to build the state drawable.
					Drawable drawable = mFactory.createContrastBackgroundDrawable(foreground, link, true, original);
					
					if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
						mTarget.setBackground(drawable);
					} else {
						mTarget.setBackgroundDrawable(drawable);
					}
					
					// Create the link colors.
					ColorStateList foregrounds = mFactory.createContrastStateColors(foreground, link);
					((TextView)mTarget).setTextColor(foregrounds);
					
					// Padding is cleared after the new background is set, because a background
					// drawable can carry padding of its own.
					mTarget.setPadding(0, 0, 0, 0);
					
				} else {
					
					// For these four tags the configured background becomes the unpressed color;
					// for other tags inactive stays 0 (transparent).
					if (mTag == Tag.OSO || mTag == Tag.FCS || 
							mTag == Tag.IBC || mTag == Tag.BB) {
						inactive = back;
					}
					
					// FCS and BB use the selection color as their second color instead.
					if (mTag == Tag.FCS || mTag == Tag.BB) {
						back = mFactory.decodeColor(mSettings.getStr(ESetting.ColorSelection));
					}
					
					// Inverse OSO shows no background. Non-inverse OSO and every IBC get a flat
					// color, so their background has no pressed state.
					if (mTag == Tag.OSO && mIsInverse) {
						mTarget.setBackgroundColor(Color.TRANSPARENT);
					} else if ((mTag == Tag.OSO || 
								mTag == Tag.IBC)) {
						mTarget.setBackgroundColor(inactive);
					} else {				
						Drawable bg;
						if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
							if(mTag == Tag.BB && mTarget.getBackground() != null) {
								// Keep the bounds of the current background.
								bg = mFactory.createBackgroundDrawable(inactive, back, inactive, mShouldFade,mTarget.getBackground().getBounds());
							} else {
								bg = mFactory.createBackgroundDrawable(inactive, back, inactive, mShouldFade);
							}
							mTarget.setBackground(bg);
						} else {
							// Below API 16 the BB bounds are not carried over.
							mTarget.setBackgroundDrawable(mFactory.createBackgroundDrawable(inactive, back, inactive, mShouldFade));
						}
					}
					
					// IBC always takes this first branch, so the next condition only runs for
					// OSO.
					if (mTag == Tag.IBC) {
						((TextView)mTarget).setTextColor(mFactory.decodeColor(mSettings.getStr(ESetting.ColorCallText)));
					} else if (mTag == Tag.OSO || mTag == Tag.IBC) {
						if (mIsInverse) {
							((TextView)mTarget).setTextColor(mFactory.getContrastColor(back));
						} else {
							((TextView)mTarget).setTextColor(foreground);
						}
					} else {
						// The see-through selection color of FCS and BB shows over the page, the theme's background.
						int behind = back;
						if (mTag == Tag.FCS || mTag == Tag.BB) {
							TypedValue page = new TypedValue();
							mTarget.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, page, true);
							// compositeColors lays the translucent color over the page color. For
							// example, 0x800000FF over white gives 0xFF7F7FFF, so contrast is
							// judged against the color actually seen.
							behind = ColorUtils.compositeColors(back, page.data);
						}
						ColorStateList foregrounds = mFactory.createContrastStateColors(foreground, behind);
						((TextView)mTarget).setTextColor(foregrounds);
					}
	
					// touchColor defaults to foreground. CDBDC, CDBTC and CDCCT swap in a fixed
					// setting, and IBC uses the contrast of back.
					int touchColor = foreground;
					if(mTag == Tag.CDBDC) {
						touchColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
					} else if (mTag == Tag.CDBTC) {
						touchColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandTint));
					} else if (mTag == Tag.CDCCT) {
						touchColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorCallText));
					} else if (mTag == Tag.IBC) {
						touchColor = mFactory.getContrastColor(back);
					}			
					// Each call installs a new listener, replacing any earlier touch listener on
					// the view.
					mTarget.setOnTouchListener(new ColoringTouchListener((TextView) mTarget, touchColor, back));
				}
			}
		}
	}
}
