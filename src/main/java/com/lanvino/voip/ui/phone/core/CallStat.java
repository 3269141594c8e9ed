/*
 * Holds one row of call statistics: a title with either a text value or an image, an int level,
 * and a has-children flag. Both constructors go through init, which leaves the unused value or
 * image null and always starts with no children. Every field can be changed afterwards through its
 * setter.
 */
package com.lanvino.voip.ui.phone.core;

import android.graphics.drawable.Drawable;

class CallStat {
	
	private String mTitle;
	private String mValue;
	private Drawable mImage;
	private int mLevel;
	private boolean mHaveChildren;
	
	CallStat(String title, String val, int level) {
		init(title, val, null, level);
	}

	CallStat(String title, Drawable img, int level) {
		init(title, null, img, level);
	}
	
	private void init(String title, String val, Drawable img, int level) {
		mTitle = title;
		mValue = val;
		mImage = img;
		mLevel = level;
		setHaveChildren(false);
	}

	String getTitle() {
		return mTitle;
	}

	void setTitle(String title) {
		this.mTitle = title;
	}

	String getValue() {
		return mValue;
	}

	void setValue(String val) {
		this.mValue = val;
	}
	
	Drawable getImage() {
		return mImage;
	}

	void setImage(Drawable img) {
		this.mImage = img;
	}
	
	int getLevel() {
		return mLevel;
	}
	
	void setLevel(int level) {
		this.mLevel = level;
	}
	
	boolean haveChildren() {
		return mHaveChildren;
	}
	
	void setHaveChildren(boolean have) {
		this.mHaveChildren = have;
	}
}
