/*
 * Shows a web page inside the app's screen framework. The link comes from the first argument of
 * the screen key and is loaded with JavaScript enabled. While the screen is started, the
 * navigation screen is hidden and announcements are marked read; stopping the screen shows
 * navigation again. Links the user follows in the page are not loaded in place but opened by an
 * external app when they start with "http". A spinner in the toolbar is shown when a page starts
 * loading and hidden when it finishes, and the back key walks the WebView history before leaving
 * the screen.
 */
package com.lanvino.voip.ui.helpers;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;

import java.util.ArrayList;

public class WebViewScreen extends BaseScreen {
	
	/* ===============================================
	 * | STATIC                                       |
	 * =============================================== */
	private static final String TAG = WebViewScreen.class.getSimpleName();
	
	
	/* ===============================================
	 * | PRIVATE                                      |
	 * =============================================== */
	@Inject(id=R.id.screen_toolbar_left) private Toolbar mToolbar;
	@Inject(id=R.id.webview_screen_main_webview, col=false) private WebView mWebView;
	/**
	 * Spinner created in setupProgressBar and toggled by mWebViewClient whenever a page starts or
	 * finishes loading.
	 */
	private ProgressBar mProgressBar;
	
	
	/* ===============================================
	 * | PUBLIC                                       |
	 * =============================================== */
	@Override protected int getLayoutResourceId() { return R.layout.webview_screen; }
	@Override public EScreen getScreen() { return EScreen.WebViewScreen; }
	@Override public EScreenGroup getScreenGroup() { return EScreenGroup.Settings; }
	
	public WebViewScreen(MainActivity ui) {
		super(ui);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate() {
		super.onCreate();

		mToolbar.setTitle(R.string.tAnnouncements);
		setupProgressBar();
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Comes last so that the client and the spinner are in place before the first page starts
		// loading.
		readSavedState();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		hideNavigation();


		// Announcements are marked read whenever the screen starts, not only after a page finishes
		// loading.
		Controllers.get().ssm.setAnnouncementRead(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		showNavigation();
	}
	
	private void showNavigation() {
		NavigationScreen screen = getNavigationScreen();
		if (screen != null) {
			screen.showNavigationScreen();
		}
	}
	
	private void hideNavigation() {
		NavigationScreen screen = getNavigationScreen();
		if (screen != null) {
			screen.hideNavigationScreen();
		}
	}
	
	/**
	 * Returns null when the navigation container holds no screen or a screen of another type; both
	 * callers then do nothing.
	 */
	private NavigationScreen getNavigationScreen() {
		BaseScreen screen = getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if (screen instanceof NavigationScreen) {
			screen = (NavigationScreen) screen;
		} else {
			screen = null;
		}
		return (NavigationScreen) screen;
	}
	
	private void setupProgressBar() {
		mProgressBar = new ProgressBar(getMainActivity());
		float density = getMainActivity().getResources().getDimension(R.dimen.density_pixel);
		// Sizes scale with the density_pixel dimension: with a value of 2.0 the spinner is 96 by
		// 96 pixels with 16 pixels of padding on each side.
		int size = (int) (48 * density);
		// Toolbar layout params with TOP | END place the spinner at the end of the toolbar row.
		ViewGroup.LayoutParams layoutParams = new android.support.v7.widget.Toolbar.LayoutParams(size,size, Gravity.TOP | Gravity.END);
		mProgressBar.setLayoutParams(layoutParams);
		int padding = (int) (8 * density);
		mProgressBar.setPadding(padding, 0, padding, 0);
		String colorHex = Controllers.get().settings.getStr(ESetting.ColorBrandDefault);
		final int color = Coloring.get().decodeColor(colorHex);
		// setIndeterminateTintList exists only from Lollipop on, so older devices keep the default
		// spinner color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
		}
		mToolbar.addView(mProgressBar);
		
		// Stays hidden until onPageStarted shows it.
		mProgressBar.setVisibility(View.GONE);
	}
	
	private void readSavedState() {
		// Only the first argument is used, and only if it is a String; any other value loads
		// nothing.
		ArrayList<Object> arguments = getScreenKey().getScreenInstanceId();
		if (arguments != null && !arguments.isEmpty()) {
			if (arguments.get(0) instanceof String) {
				String link = (String) arguments.get(0);
				try {
					// The decoded value is not kept. An exception from decoding or from loadUrl is
					// logged and shown as a toast instead.
					Uri.decode(link);
					mWebView.loadUrl(link);
				} catch (Exception e) {
					Log.e(TAG, "Could not decode link!", e);
					CustomToast.makeCustText(getMainActivity(), "Invalid link supplied!", Toast.LENGTH_SHORT).show();
				}
			}
			// The arguments are cleared whenever the list was non-empty, whether or not a link was
			// loaded.
			getScreenKey().getScreenInstanceId().clear();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; the screen handles the key only when there
		// is no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		public boolean mRedirect;
		public boolean mLoadingFinished;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "shouldOverrideUrlLoading() called with: view = [" + view + "], urlNewString = [" + urlNewString + "]");
			}
			// Returning true below keeps the WebView from navigating to any URL itself; the "http"
			// prefix test also accepts https links.
			if (!urlNewString.startsWith("http")) {
				Log.w(TAG, "Invalid link clicked in the WebView. Not doing anything with it.");
			} else {
				Intent viewPage = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
				try {
					view.getContext().startActivity(viewPage);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No application for " + urlNewString);
				}
			}
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mLoadingFinished = false;
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// When the redirect flag is not set, a finished page hides the spinner. When it is
			// set, the flag is cleared and the spinner stays visible until the next finish.
			if (!mRedirect) {
				mLoadingFinished = true;
			}

			if (mLoadingFinished && !mRedirect) {
				mProgressBar.setVisibility(View.GONE);
			} else {
				mRedirect = false;
			}
		}
	};

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
		//not used in this screen because the link is loaded from the screen key in onCreate()
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
		//not used in this screen because the link is loaded from the screen key in onCreate()
	}
}
