/*
 * Holds the branding options that a customizer applies to one view. These are a target, a tag that
 * picks per-view variants, setting keys for the background and foreground colors, and flags for
 * inverse colors, fading and a thin font. Callers fill them in through the setters and then call
 * applyChanges, which each subclass implements by reading these fields. The setters only store
 * values, so nothing on screen changes until applyChanges runs.
 */
package com.lanvino.common.uiframework.branding;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;

public abstract class AbstractCustomizer {
	protected View mTarget;
	protected int mTag;
	protected ESetting mBackgroundColor;
	protected ESetting mForegroundColor;
	protected boolean mIsInverse;
	protected boolean mShouldFade;
	protected boolean mHasThinFont;
	
    public void setBackgroundColor(ESetting backgroundColor) {
        mBackgroundColor = backgroundColor;
    }
    
    /**
     * The inverse flag is stored together with the foreground key. When it is true, the EditText
     * and ImageView customizers derive the foreground from the background color and ignore this
     * key.
     */
    public void setForegroundColor(ESetting foregroundColor, boolean isInverse) {
        mForegroundColor = foregroundColor;
        mIsInverse = isInverse;
    }
    
    public void setShouldFade(boolean shouldFade) {
        mShouldFade = shouldFade;
    }
    
    public void setTag(int tag) {
        mTag = tag;
    }   

	public void setThinFont(boolean hasThinFont) {
		mHasThinFont = hasThinFont;
	}

	/**
	 * Must be set before applyChanges; a null target makes the shown subclasses log an error and
	 * change nothing.
	 */
	public void setTarget(View target) {
		mTarget = target;
	}

	public abstract void applyChanges();
	
    /**
     * Integer keys that subclasses compare against mTag to choose variants. An mTag that was never
     * set stays 0, which equals URIS.
     */
    public static class Tag{
        // ImageView tags
        public static final int URIS = 0;
        
        // EditBox tags
        public static final int CDBDC = 1;
        public static final int CDBTC = 2;
        public static final int CDCCT = 3;
        
        public static final int IBC = 4;
        
        public static final int OSO = 5;
        
        public static final int DBC = 6;
        public static final int DNCF = 7;
        public static final int FCS = 8;
        public static final int PDBC = 9;
        public static final int PDEBC = 10;
        public static final int PDDB = 11;
        public static final int PNFC = 12;
        public static final int FSC = 13;
        public static final int AOBC = 14;
        public static final int BB = 15;
        public static final int LBC = 16;
        
        public static final int NS = -1;
    }
}
