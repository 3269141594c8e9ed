/*
 * Fills the window with a FrameLayout holding a WebView and a centred progress bar. It loads the
 * address from the intent or restores the saved page, and finishes at once when no address is
 * given. The WebViewClient keeps addresses starting with http in the view and sends other schemes
 * to the system. It also shows the progress bar while a page loads and answers HTTP authentication
 * for the start page's host from the extras. The back key walks the page history first.
 */
package com.lanvino.voip.ui.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Shows the page whose address comes in the "webview_url" extra. Links to other schemes than
 * http(s) are handed to the system. Good Dynamics builds use {@link GoodWebViewActivity} instead
 * (see {@link #getIntentClass()}).
 */
public class WebViewActivity extends Activity {
	private static final String TAG = WebViewActivity.class.getSimpleName();
	public static final String EXTRA_URL = "webview_url";
	/** Optional credentials for pages that ask for HTTP authentication. */
	public static final String EXTRA_USERNAME = "webview_username";
	public static final String EXTRA_PASSWORD = "webview_password";

	protected WebView mWebView;
	private ProgressBar mProgressBar;
	private FrameLayout mLayout;

	/**
	 * The activity class to start for showing a web page in this build.
	 */
	public static Class<? extends Activity> getIntentClass() {
		return Utils.isGoodDynamicsBuild() ? GoodWebViewActivity.class : WebViewActivity.class;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = new FrameLayout(this);
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mLayout);
		createWebView();
		// mWebView is null-checked here and below because createWebView is protected and a
		// subclass may override it.
		if (mWebView != null) {
			String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
			// Checked on restore too, so a relaunch without an address finishes even with saved
			// state.
			if (TextUtils.isEmpty(url)) {
				Log.w(TAG, "onCreate - no url given");
				finish();
				return;
			}
			if (savedInstanceState != null) {
				mWebView.restoreState(savedInstanceState);
			} else {
				mWebView.loadUrl(url);
			}
		}
	}

	/**
	 * Builds the web view with a progress bar over it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void createWebView() {
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the address itself; any address whose text
				// starts with http, https included, stays in the view.
				if (url.startsWith("http")) {
					return false;
				}
				try {
					// With no app for ACTION_VIEW, startActivity throws and the link is only
					// logged; returning true keeps the WebView from loading it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (RuntimeException e) {
					Log.w(TAG, "No application for " + url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, android.webkit.HttpAuthHandler handler, String host,
					String realm) {
				String username = getIntent() != null ? getIntent().getStringExtra(EXTRA_USERNAME) : null;
				String startUrl = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
				String startHost = startUrl != null ? Uri.parse(startUrl).getHost() : null;
				// Credentials go only to the start address's host, compared without case, when a
				// username was given and the handler allows stored credentials; otherwise the
				// default handling cancels the request.
				if (username != null && startHost != null && startHost.equalsIgnoreCase(host)
						&& handler.useHttpAuthUsernamePassword()) {
					handler.proceed(username, getIntent().getStringExtra(EXTRA_PASSWORD));
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressBar.setVisibility(View.GONE);
				// An empty page title leaves the activity title as it was.
				if (!TextUtils.isEmpty(view.getTitle())) {
					setTitle(view.getTitle());
				}
			}
		});
		mLayout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
		mLayout.addView(mProgressBar, params);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mWebView != null) {
			// Stores the page history so onCreate can restore it instead of reloading the start
			// address.
			mWebView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// Detached from the layout before destroy(), and the field cleared so later null
			// checks skip it.
			mLayout.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
}
