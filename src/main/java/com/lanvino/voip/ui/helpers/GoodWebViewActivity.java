package com.lanvino.voip.ui.helpers;

import android.os.Bundle;

import com.lanvino.common.mdm.gd.GoodLibraryWrapper;

/**
 * Web view activity that creates no WebView of its own and starts the Good
 * Dynamics fragment.
 */
public class GoodWebViewActivity extends WebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoodLibraryWrapper.startGdFragment(this);
	}

	/**
	 * Left empty so the base class builds no WebView. The page content comes from the Good
	 * Dynamics fragment instead.
	 */
	@Override
	protected void createWebView() {}
}
