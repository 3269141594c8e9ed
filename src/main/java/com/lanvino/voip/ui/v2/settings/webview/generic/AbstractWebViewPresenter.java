/*
 * Base presenter for the web screens. Subclasses supply an optional WebViewClient, and links are
 * checked with Uri.decode before loading. The inner client class turns page start and finish
 * callbacks into LOADING_STARTED and LOADING_FINISHED events for the subscribed screen, which
 * shows or hides its progress bar.
 */
package com.lanvino.voip.ui.v2.settings.webview.generic;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public abstract class AbstractWebViewPresenter extends AbstractPresenter {

  private static final String TAG = AbstractWebViewPresenter.class.getSimpleName();

  public enum Events implements IPresenterEventTypeEnum {
    LOADING_STARTED, LOADING_FINISHED;
    @Override
    public IPresenterEventTypeEnum getType() {
      return this;
    }
  }

  @Nullable
  public abstract WebViewClient getWebViewClient();

  /**
   * A link counts as valid unless Uri.decode throws; the decoded result itself is discarded.
   */
  public boolean isLinkValid(String link) {
    boolean isValid = true;
    try {
      Uri.decode(link);
    } catch (Exception e) {
      isValid = false;
      Log.w(TAG, "Could not decode link!", e);
    }
    return isValid;
  }

  /**
   * Returns false without loading when the link is invalid; the base screen then shows an "Invalid
   * URL provided" toast.
   */
  public boolean loadLink(WebView view, String link) {
    boolean isValid = false;
    if (isLinkValid(link)) {
      view.loadUrl(link);
      isValid = true;
    }
    return isValid;
  }

  /**
   * Because this is an inner, non-static class, each instance belongs to one presenter and fires
   * events through that presenter's firePresenterEvent.
   */
  public class AbstractCpcWebViewClient extends WebViewClient {

    public boolean mLoadingFinished;
    public boolean mRedirect;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      mLoadingFinished = false;
      firePresenterEvent(Events.LOADING_STARTED);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

      // While mRedirect is set, this finish is not reported; the else branch clears the flag so
      // that the next onPageFinished fires LOADING_FINISHED.
      if (!mRedirect) {
        mLoadingFinished = true;
      }

      if (mLoadingFinished && !mRedirect) {
        //HIDE LOADING IT HAS FINISHED
        firePresenterEvent(Events.LOADING_FINISHED);
      } else {
        mRedirect = false;
      }
    }
  }
}
