/*
 * Mutable value holder for a conference's screen share state, with a copy constructor and value
 * equality over all four fields.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.text.TextUtils;

/**
 * The screen share state of a conference: whether sharing is on, its URL, whether that URL is the
 * alternative one, and the participant who presents.
 */
public class ScreenShareConfig {

	private boolean mActive;
	private String mUrl;
	private boolean mAlternativeUrl;
	private int mPresenterHandle;

	public ScreenShareConfig(boolean aActive, String aUrl, boolean aAlternativeUrl, int aPresenterHandle) {
		updateValues(aActive, aUrl, aAlternativeUrl, aPresenterHandle);
	}

	public ScreenShareConfig(ScreenShareConfig aOther) {
		this(aOther.mActive, aOther.mUrl, aOther.mAlternativeUrl, aOther.mPresenterHandle);
	}

	/**
	 * Changes the object in place, so an instance used as a hash key must not be updated while it
	 * is stored.
	 */
	public void updateValues(boolean aActive, String aUrl, boolean aAlternativeUrl, int aPresenterHandle) {
		mActive = aActive;
		mUrl = aUrl;
		mAlternativeUrl = aAlternativeUrl;
		mPresenterHandle = aPresenterHandle;
	}

	public boolean isActive() {
		return mActive;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isAlternativeUrl() {
		return mAlternativeUrl;
	}

	public int getPresenterHandle() {
		return mPresenterHandle;
	}

	@Override
	public boolean equals(Object aObject) {
		if (!(aObject instanceof ScreenShareConfig))
			return false;
		ScreenShareConfig other = (ScreenShareConfig) aObject;
		// TextUtils.equals compares the URLs null-safely, so two configs with null URLs can be
		// equal.
		return mActive == other.mActive && mAlternativeUrl == other.mAlternativeUrl
				&& mPresenterHandle == other.mPresenterHandle && TextUtils.equals(mUrl, other.mUrl);
	}

	@Override
	public int hashCode() {
		// The hash is the URL hash times 31, plus the presenter handle times 4, plus 2 if active,
		// plus 1 if alternative. For example, a null URL with presenter 3, active and not
		// alternative gives 0 + 12 + 2 + 0 = 14.
		return (mUrl == null ? 0 : mUrl.hashCode()) * 31 + mPresenterHandle * 4 + (mActive ? 2 : 0) + (mAlternativeUrl ? 1 : 0);
	}
}
