/*
 * Generic web screen with zoom controls. It loads a link from its bundle through the presenter's
 * four-argument loadLink, which posts the stored credentials when a username is present.
 */
package com.lanvino.voip.ui.v2.settings.webview;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.webview.generic.AbstractWebViewScreen;

@Layout(R.layout.webview_screen)
public class WebViewScreen extends AbstractWebViewScreen<WebViewPresenter> {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base gets no bundle, so it does not fetch the raw link too; this screen loads it below.
    super.onCreate(null);
    mWebView.getSettings().setBuiltInZoomControls(true);
    // With no bundle, nothing is loaded. A missing link key yields null, which the presenter
    // passes to the WebView unchanged.
    if(savedInstanceState != null){
      String weburl = savedInstanceState.getString(LINK_TO_OPEN);
      String username = savedInstanceState.getString(USERNAME);
      String password = savedInstanceState.getString(PASSWORD);
      getPresenter().loadLink(mWebView, weburl, username, password);
    }
  }

  @NonNull
  @Override
  public Class<? extends WebViewPresenter> getPresenterClass() {
    return WebViewPresenter.class;
  }

  @Override
  public String getTitle() {
    return "WebView";
  }
}
