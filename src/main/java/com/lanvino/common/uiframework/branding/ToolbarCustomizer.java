/*
 * Brands a support Toolbar. The background comes from mBackgroundColor, with ColorTransparent
 * redirected to ColorNavBar, and child images, texts and menu icons get state colors built from a
 * foreground that contrasts with that background and from the brand color. A static block loads
 * presence-icon bitmaps once, and shouldRecolor uses them to leave a matching navigation icon
 * uncolored. applyChanges stores the title view id and the navigation icon in fields before
 * walking the children; recolorViewForeground, shouldRecolor and setBackground read those fields,
 * so they depend on that order.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.WrappedDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class ToolbarCustomizer extends AbstractCustomizer {
	private static final String LOG_TAG = ToolbarCustomizer.class.getSimpleName();
	
	private static final String[] DO_NOT_COLOR = {
			"ic_presence_available",
			"ic_presence_away",
			"ic_presence_busy",
			"ic_presence_disturb",
			"ic_presence_on_phone",
			"ic_presence_offline",
			"ic_presence_offline",
			"ic_presence_unknown",
			"ic_presence_connected",
			"ic_presence_away",
			"ic_presence_away",
			"ic_presence_busy",
			"ic_presence_busy",
			"ic_presence_away",
			"ic_presence_offline",
			"ic_presence_other_undetermined",
			"ic_presence_watch",
			"ic_presence_pending_authorization",
			"ic_presence_not_authorized",
			"ic_presence_other_undetermined",
			};
	
	/**
	 * Filled once by the static block below. A name whose resource is missing or is not a
	 * BitmapDrawable is logged and skipped, so the set can hold fewer bitmaps than there are
	 * names.
	 */
	private static final Set<Bitmap> BITMAP_SET = new HashSet<Bitmap>(DO_NOT_COLOR.length);
	
	private ISettingsCtrlActions mSettings;
	
	private Coloring mFactory = Coloring.get();
	
	private Drawable mNavigationIcon;

	static {
		for (String toReplace : DO_NOT_COLOR) {
			try {
				Drawable d = Utils.getResourceDrawable(toReplace);
				BITMAP_SET.add(((BitmapDrawable) d).getBitmap());
			} catch (Exception e) {
				Log.w(LOG_TAG, "Could not find '" + toReplace + "' for recoloring");
			}
		}
	}
	
	public ToolbarCustomizer(IController controller) {
		mSettings = controller.getSettingsCtrl().getEvents();
		
		if (mSettings == null) {
			throw new IllegalArgumentException("Controllers must be non-null!");
		}
	}
	
	/**
	 * Stays -1 until applyChanges looks up the title id. Views with this id are skipped by
	 * recolorViewForeground and setBackground, because their color is set directly.
	 */
	private int mTitleId = -1;
	@Override
	public void applyChanges() {
		if (mTarget == null) {
			Log.e(LOG_TAG, "Target should be set prior to this call");
		} else {

			// This overwrites the field itself, so later calls also see ColorNavBar instead of
			// ColorTransparent.
			if (mBackgroundColor == ESetting.ColorTransparent) {
				mBackgroundColor = ESetting.ColorNavBar;
			}
			
			int brand = mFactory.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
			int background = mFactory.decodeColor(mSettings.getStr(mBackgroundColor));
			int foreground = mFactory.getContrastColor(background);
			
			Toolbar bar = (Toolbar) mTarget;
	        mTarget.setBackgroundColor(background);
	        // The subtitle view is made later by setSubtitle, which takes this color.
	        bar.setSubtitleTextColor(foreground);
	        
			// Any Throwable is swallowed, whether the id is unknown, the view is absent or it is
			// not a TextView. The title then stays uncolored.
			try {
				mTitleId = Utils.getResourceId("screen_toolbar_title");
				((TextView)bar.findViewById(mTitleId)).setTextColor(foreground);
			} catch (Throwable t) {/*NOOP*/}

			// The icon is captured before the children are walked, so shouldRecolor can single out
			// the navigation button's drawable by reference.
			mNavigationIcon = bar.getNavigationIcon();
	        for (int i = 0; i < bar.getChildCount(); i++) {
	        	View view = bar.getChildAt(i);        	

	        	recolorViewForeground(view, foreground, brand);
	        	
				// Spinner is a ViewGroup, so it must be tested before the ViewGroup branch. A
				// visible Spinner in the custom Toolbar subclass recolors itself; hidden spinners
				// and plain Toolbars are left alone.
				if (view instanceof Spinner) {
					if (view.getVisibility() == View.VISIBLE && bar instanceof com.lanvino.common.customelements.internal.views.Toolbar) {
						((com.lanvino.common.customelements.internal.views.Toolbar) bar).recolorSpinner();
					}
				} else if (view instanceof ViewGroup) {
	        		
	        		// This reaches only one level down: direct children of a nested group are
	        		// recolored, and deeper descendants are not. The group itself gets no new
	        		// background.
	        		for(int j =0; j < ((ViewGroup) view).getChildCount(); j++) {
	        			
	        			View child = ((ViewGroup) view).getChildAt(j);
	        			recolorViewForeground(child, foreground, brand);
	        			setBackground(child, brand);
	        		}
	        		
	        	} else {
	        		setBackground(view, brand);
	        	}
	        }
	        // Handle the Menu
	        for(int i = 0; i < bar.getMenu().size(); i++) {
	        	Drawable original = bar.getMenu().getItem(i).getIcon();
	        	// Menu icons are recolored unconditionally; the presence-icon check applies only
	        	// through shouldRecolor.
	        	Drawable colored = mFactory.createContrastStateDrawable(foreground, brand, true, original);
	        	bar.getMenu().getItem(i).setIcon(null); // Reset the icon before setting the colored one.
	        	bar.getMenu().getItem(i).setIcon(colored);
	        }
		}
	}

	/**
	 * Changes the color of all ImageViews and TextViews if possible to contrast.
	 * 
	 * @param v The view to inspect and possibly adjust.
	 */
	private void recolorViewForeground(View v, int foreground, int brand) {
		if (v instanceof ImageView) {
			Drawable original = ((ImageView) v).getDrawable();
			
			if (shouldRecolor(original)) {
				Drawable colored;
				if(original instanceof WrappedDrawable || 
						original instanceof android.support.v7.graphics.drawable.DrawableWrapper) {
					// Wrapped drawables get the state colors applied instead.
					ColorStateList colorStates = mFactory.createContrastStateColors(foreground, brand);
					colored = mFactory.colorDrawableWrap(original, colorStates);
				} else {
					colored = mFactory.createContrastStateDrawable(foreground, brand, true, original);	
				}
				((ImageView) v).setImageDrawable(colored);
			}
		} else if (v instanceof TextView) {
			// The title view is skipped so its plain color is not replaced by a state list. Other
			// TextViews also get a touch listener using the same two colors.
			if (v.getId() != mTitleId) {
				TextView tv = (TextView)v;
				ColorStateList colored = mFactory.createContrastStateColors(foreground, brand);
				tv.setTextColor(colored);
				v.setOnTouchListener(new ColoringTouchListener((TextView) v, foreground, brand));
			}
		}
	}
	
	private boolean shouldRecolor(Drawable drawable) {
		boolean result = true;
		
		// A null drawable is never recolored, and any drawable other than the navigation icon
		// always is. The navigation icon is left alone only when it is a BitmapDrawable matching
		// an exempt bitmap.
		if (drawable == null) {
			result = false;
		} else if (drawable == mNavigationIcon) {
			// Test images against list.
			if (drawable instanceof BitmapDrawable && 
					containedInSet(((BitmapDrawable) drawable).getBitmap())) {
				result = false;
			}
		}
		
		return result;
	}
	
	private boolean containedInSet(Bitmap bitmap) {
		boolean result = false;
		// sameAs compares size, config and pixel data, so a separately decoded copy of an exempt
		// icon still matches. The scan is linear over the set.
		for (Bitmap iterated : BITMAP_SET) {
			if (iterated.sameAs(bitmap)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	private void setBackground(View v, int active) {
		// Null views and the title view are skipped. Every other view gets transparent (0) as its
		// first color and the brand color for the other two.
		if (v == null) return;
		if (v.getId() == mTitleId) return;
		Drawable bg = mFactory.createBackgroundDrawable(0, active, active, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(bg);
		} else {
			v.setBackgroundDrawable(bg);
		}
	}
}
