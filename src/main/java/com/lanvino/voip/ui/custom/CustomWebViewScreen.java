/*
 * Hosts a WebView inside a BaseScreen. onCreate sets the toolbar title, finds the web view in the
 * screen layout, enables JavaScript, installs a client and loads the URL given to the constructor.
 * When a page finishes loading, the client passes its URL and title to the call management and
 * E911 address UI controllers, whichever are present. Back key presses step back through the web
 * history before the screen handles them, and onDestroy tears the web view down. mWebView is null
 * before onCreate, when the layout lacks it, and after destroy, and each method that uses it
 * checks for null first.
 */
package com.lanvino.voip.ui.custom;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Shows a call management web page (URL and title given by WebViewUICtrl) in the details area.
 * The page is loaded when the screen is created and again on {@link #refresh()}.
 */
public class CustomWebViewScreen extends BaseScreen {
	private static final String TAG = CustomWebViewScreen.class.getSimpleName();

	/**
	 * URL and title stay null with the one-argument constructor; then no page is loaded and the
	 * title is set to null.
	 */
	private String mUrl;
	private String mTitle;
	private WebView mWebView;

	public CustomWebViewScreen(MainActivity aMainActivity) {
		super(aMainActivity);
	}

	public CustomWebViewScreen(MainActivity aMainActivity, String aUrl, String aTitle) {
		super(aMainActivity);
		mUrl = aUrl;
		mTitle = aTitle;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.webview_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CustomWebViewScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate() {
		super.onCreate();
		// The title goes to the custom title TextView when the toolbar has one, else to the
		// toolbar itself, else to the left toolbar.
		if (mToolbar != null) {
			TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
			if (title != null) {
				title.setText(mTitle);
			} else {
				mToolbar.setTitle(mTitle);
			}
		} else if (mToolbarLeft != null) {
			mToolbarLeft.setTitle(mTitle);
		}
		mWebView = (WebView) getScreenLayout().findViewById(R.id.webview_screen_main_webview);
		if (mWebView == null) {
			Log.e(TAG, "onCreate - no web view in the layout");
			// Without a web view, the client and the load are skipped, and the later methods see
			// null and do nothing.
			return;
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d(TAG, "onPageStarted " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The finished page goes to both controllers when both exist; either may be null
				// and is then skipped.
				IUIController ui = getMainActivity().getUIController();
				if (ui.getCallManagementUICBase() != null)
					ui.getCallManagementUICBase().getUICtrlEvents().webViewFinishedLoading(url, view.getTitle());
				if (ui.getE911AddressManagementUICBase() != null)
					ui.getE911AddressManagementUICBase().getUICtrlEvents().webViewFinishedLoading(url, view.getTitle());
			}
		});
		// Loads only after the client is set, so the first page's start and finish events reach
		// it.
		loadUrl();
	}

	private void loadUrl() {
		if (mWebView != null && mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
	}

	/**
	 * Loads the page again.
	 */
	public void refresh() {
		if (mWebView == null) {
			return;
		}
		// getUrl is null while nothing has loaded, so the constructor's URL is loaded instead of
		// reloading.
		if (mWebView.getUrl() != null) {
			mWebView.reload();
		} else {
			loadUrl();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key only while the web view has history; on the first page the key
		// falls through to the screen's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// Hidden and destroyed after the base class's teardown, then cleared so that refresh
			// and onKeyDown see null.
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * No state is saved or restored, so the page history is not kept with the screen state.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) {
	}
}
