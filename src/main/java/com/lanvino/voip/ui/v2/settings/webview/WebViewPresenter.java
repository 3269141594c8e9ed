/*
 * Presenter that lets the WebView follow links itself. It opens a link by a plain GET, or by a
 * form POST carrying the username and password when a username is supplied.
 */
package com.lanvino.voip.ui.v2.settings.webview;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.v2.settings.webview.generic.AbstractWebViewPresenter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewPresenter extends AbstractWebViewPresenter {

  public WebViewClient mWebViewClient = new AbstractCpcWebViewClient(){
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning false hands every navigation back to the WebView, so links open in place, unlike
      // the announcement presenter.
      return false;
    }
  };

  @Nullable
  @Override
  public WebViewClient getWebViewClient() {
    return mWebViewClient;
  }

  public void loadLink(WebView view, String linkUrl, String username, String password){
    if (linkUrl != null && !linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
      linkUrl = (TextUtils.isEmpty(username) ? "http://" : "https://") + linkUrl;
    }
    Log.d(WebViewPresenter.class.getSimpleName(), "URL: " + linkUrl);

    if (TextUtils.isEmpty(username)) {
      view.loadUrl(linkUrl);
    } else {
      // The body is form-urlencoded text; for example, user "a b" with password "p&q" gives
      // "username=a+b&password=p%26q".
      String postData = "";
      postData += "username="+ encodeFormValue(username);
      postData += "&password="+ encodeFormValue(password);
      view.postUrl(linkUrl, postData.getBytes());
    }
  }

  private static String encodeFormValue(String value) {
    try {
      // String.valueOf turns a null value into the text "null" before encoding.
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run; the checked
      // exception is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

}
