/*
 * Brands an ImageView. It computes a foreground color, a resting color and a pressed color from
 * settings, with tag-specific cases, and sets a background drawable built from them. Unless the
 * tag or settings rule it out, it also replaces the image with a factory drawable that combines
 * the current image with the foreground and pressed colors.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public final class ImageViewCustomizer extends AbstractCustomizer{
	private final String LOG_TAG = ImageViewCustomizer.class.getSimpleName();
	private ISettingsCtrlActions mSettings;
	private Coloring mFactory;
	
	public ImageViewCustomizer(IController c) {
		mFactory = Coloring.get();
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
		
		int primaryColor = (mBackgroundColor == null) ? 0 : mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
		int foregroundColor;
        if(mIsInverse){
            foregroundColor    = mFactory.getContrastColor(primaryColor);
            // Unlike the EditText customizer, inverse mode here moves every tag to the brand
            // default background, so for OSO the resting color is the brand default too.
            primaryColor       = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        }else{
            if(mTag == Tag.PNFC){
                foregroundColor = mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneNumberText));
            }else{
                foregroundColor    = (mForegroundColor == null) ? Color.BLACK : mFactory.decodeColor(mSettings.getStr(mForegroundColor));
            }
        }
		
		// color of the background when not pressed
		int secondaryColor = ((mTag == Tag.OSO) || (mTag == Tag.FCS) || (mTag == Tag.PNFC)) ? primaryColor : 0;
		// These overrides run after the resting color was captured. FCS and PNFC therefore rest on
		// the earlier primary color and show their own setting color when pressed.
		primaryColor = (mTag == Tag.FCS) ? mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault)) : primaryColor;
		primaryColor = (mTag == Tag.PNFC) ? mFactory.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection)) : primaryColor;

		if (Utils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN) {
			mTarget.setBackground(mFactory.createBackgroundDrawable(secondaryColor, primaryColor, secondaryColor, mShouldFade));
		} else {
			mTarget.setBackgroundDrawable(mFactory.createBackgroundDrawable(secondaryColor, primaryColor, secondaryColor, mShouldFade));
		}
        
		// The image is recolored only when the foreground is nonzero and the tag is not DNCF. A
		// URIS image is also left raw while UseRawLogoImages is on. Color.BLACK is nonzero, so the
		// default foreground still recolors.
		if ((foregroundColor != 0) && (mTag != Tag.DNCF) && ((mTag != Tag.URIS) || (!mSettings.getBool(ESetting.UseRawLogoImages)))){
			Drawable drawable = ((ImageView)mTarget).getDrawable();
			((ImageView)mTarget).setImageDrawable(mFactory.createContrastStateDrawable(foregroundColor, primaryColor, mShouldFade, drawable));
		}
		
	}
}
