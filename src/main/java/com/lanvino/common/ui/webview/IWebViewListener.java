package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Told by a {@link WebView} how its page loads, and asked for HTTP credentials and whether to take
 * over a link.
 */
public interface IWebViewListener {
	void onPageLoadProgress(int progress);

	void onPageStarted(String aUrl);

	void onPageFinished(String aUrl, String title);

	/**
	 * @return true when the listener shows the error itself
	 */
	boolean onPageError();

	/**
	 * @return credentials for the URL, or null when none are needed
	 */
	HttpRequestParams handleHTTPAuth(String aUrl);

	/**
	 * @return true when the listener handles the link and the web view must not load it
	 */
	boolean shouldOverrideUrlLoading(String aUrl);

	void onRedirect(String aUrl);
}
