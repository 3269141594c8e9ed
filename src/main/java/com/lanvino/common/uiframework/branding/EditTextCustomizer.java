/*
 * Applies branding colors to an EditText. It reads color settings and derives a foreground color,
 * a pressed (primary) background color and a resting (secondary) background color, with special
 * cases chosen by the tag. It then installs a background drawable and text colors built by the
 * coloring factory. Finally it attaches a ColoringTouchListener that tints the compound drawables.
 * The settings strings are read on each applyChanges call, not cached.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Customizes the background, text color and compound drawables of an EditText
 * target, depending on its tag.
 */
public class EditTextCustomizer extends AbstractCustomizer{
	private final String LOG_TAG = EditTextCustomizer.class.getSimpleName();
	private ISettingsCtrlActions mSettings;
	private Coloring mFactory;

	public EditTextCustomizer(IController c) {
		mFactory = Coloring.get();
        // Fails in the constructor when the settings actions are missing, so applyChanges can read
        // settings without null checks.
        mSettings = c.getSettingsCtrl().getEvents();
        if(mSettings == null){
            throw new IllegalArgumentException("Controllers must be non-null!");
        }
	}
	
	@Override
	@SuppressLint("NewApi")
	public void applyChanges() {
		if(mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
			return;
		}
		
		// A missing background key leaves the primary color at 0, and under inverse the foreground
		// then becomes the contrast color of 0.
		int primaryColor = (mBackgroundColor == null) ? 0 : mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
		int foregroundColor;
        if(mIsInverse){
            foregroundColor    = mFactory.getContrastColor(primaryColor);
            // Under inverse, OSO and FCS keep the configured background, while every other tag
            // switches to the brand default color.
            primaryColor       = (mTag == Tag.OSO) || (mTag == Tag.FCS) ? primaryColor : mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        }else{
            if(mTag == Tag.PNFC){
                foregroundColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneNumberText));
            }else{
                foregroundColor    = (mForegroundColor == null) ? Color.BLACK : mFactory.decodeColor(mSettings.getStr(mForegroundColor));
            }
        }
        
		// color of the background when not pressed
		int secondaryColor = ((mTag == Tag.OSO) || (mTag == Tag.FCS) || (mTag == Tag.PNFC)) ? primaryColor : 0;
		// Order matters: the resting color above captures the primary before FCS and PNFC
		// overwrite it. For FCS, this gives a resting background in the configured color and a
		// pressed background in the brand default.
		primaryColor = (mTag == Tag.FCS) ? mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault)) : primaryColor;
		primaryColor = (mTag == Tag.PNFC) ? mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection)) : primaryColor;
        
		// The current background's bounds are handed to the factory, or null when the view has no
		// background.
		Rect padding = mTarget.getBackground() != null ? mTarget.getBackground().getBounds() : null;
		Drawable editDrawable = mFactory.createBackgroundDrawable(secondaryColor, primaryColor, secondaryColor, mShouldFade, padding);
		
		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
			mTarget.setBackground(editDrawable);
		}else{
			mTarget.setBackgroundDrawable(editDrawable);
		}
		
		// OSO gets a single text color, which under inverse is recomputed from the final primary
		// color. Every other tag gets a state list built from the foreground and primary colors.
		if (mTag == Tag.OSO) {
			if (mIsInverse) {
				int contrastColor = mFactory.getContrastColor(primaryColor);
				((EditText) mTarget).setTextColor(contrastColor);
			} else {
				((EditText) mTarget).setTextColor(foregroundColor);
			}
		} else {
			((EditText) mTarget).setTextColor(mFactory.createContrastStateColors(foregroundColor, primaryColor));
		}
        
        // The tint for the compound drawables defaults to the foreground color; CDBDC, CDBTC and
        // CDCCT each use a fixed settings color instead.
        int fcolor = foregroundColor;
        if(mTag == Tag.CDBDC) {
            fcolor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        } else if (mTag == Tag.CDBTC) {
            fcolor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandTint));
        } else if (mTag == Tag.CDCCT) {
            fcolor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorCallText));
        }

        // Replaces any touch listener already on the target, and the new listener recolors the
        // compound drawables right away.
        mTarget.setOnTouchListener(new ColoringTouchListener((EditText) mTarget, fcolor, primaryColor));
        
	}
}
