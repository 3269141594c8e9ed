/*
 * Presenter for the announcement web screen. Its web client sends every URL that starts with
 * "http" to an outside viewer through an ACTION_VIEW intent instead of loading it in place.
 * markMessageAsRead sets the announcement read flag on the shared ssm controller.
 */
package com.lanvino.voip.ui.v2.settings.webview;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.webview.generic.AbstractWebViewPresenter;

@Layout(R.layout.webview_screen)
public class SsmWebViewPresenter extends AbstractWebViewPresenter {

  @Nullable
  @Override
  public WebViewClient getWebViewClient() {
    return mWebViewClient;
  }

  public WebViewClient mWebViewClient = new AbstractCpcWebViewClient(){
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if(url.startsWith("http")) {
        Intent viewPage = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(viewPage);
      }
      // True is returned for every URL, so no link ever navigates inside the WebView; a link that
      // does not start with "http" is simply dropped.
      return true;
    }
  };

  public void markMessageAsRead() {
    Controllers.get().ssm.setAnnouncementRead(true);
  }
}
