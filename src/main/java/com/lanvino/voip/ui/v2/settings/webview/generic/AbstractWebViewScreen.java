/*
 * Base screen that binds a presenter to the layout's WebView. onCreate builds a brand-tinted
 * progress bar in the toolbar, enables JavaScript, installs the presenter's client and loads the
 * LINK_TO_OPEN link from the bundle. The screen is subscribed to the presenter from onStart to
 * onStop and shows the bar between LOADING_STARTED and LOADING_FINISHED events. Back presses step
 * through the WebView's history before leaving the screen.
 */
package com.lanvino.voip.ui.v2.settings.webview.generic;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public abstract class AbstractWebViewScreen<Presenter extends AbstractWebViewPresenter> extends AbstractScreen<Presenter> {

  /**
   * These are bundle keys; the base class reads only LINK_TO_OPEN, while WebViewScreen also reads
   * the two credential keys.
   */
  public static final String LINK_TO_OPEN = "webview_url";
  public static final String USERNAME = "webview_username";
  public static final String PASSWORD = "webview_password";

  @Inject(R.id.webview_screen_main_webview)
  protected WebView mWebView;

  protected ProgressBar mProgressBar;


  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The bar must exist before any page loads, because the loading events toggle its visibility
    // without a null check.
    setupProgressView();
    mWebView.getSettings().setJavaScriptEnabled(true);
    if (getPresenter().getWebViewClient() != null) {
      mWebView.setWebViewClient(getPresenter().getWebViewClient());
    }

    if (savedInstanceState != null) {
      // A missing key falls back to an empty link, which still goes through the presenter's
      // validity check.
      String link = savedInstanceState.getString(LINK_TO_OPEN, "");
      if (!getPresenter().loadLink(mWebView, link)) {
        CustomToast.makeCustText(getActivity(), "Invalid URL provided", Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onStart(Bundle savedInstanceState) {
    super.onStart(savedInstanceState);
    getPresenter().subscribe(this);
  }

  @Override
  public void onStop(boolean isFinishing) {
    super.onStop(isFinishing);
    getPresenter().unsubscribe();
  }

  @Override
  public boolean onBackPressed(boolean isAnimated) {
    // Returns true after stepping back in the web history, so the press is consumed until no
    // history is left.
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      return super.onBackPressed(isAnimated);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  private void setupProgressView() {
    mProgressBar = new ProgressBar(getActivity());

    int progressSize = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_size_smaller);
    // The bar is a square of the list_item_size_smaller dimension, pinned to the top-end corner
    // inside the toolbar.
    Toolbar.LayoutParams params = new Toolbar.LayoutParams(progressSize, progressSize, Gravity.TOP | Gravity.END);
    mProgressBar.setLayoutParams(params);

    int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_small);
    mProgressBar.setPadding(padding, 0, padding, 0);

    String brandColor = Controllers.get().settings.getStr(ESetting.ColorBrandDefault);
    int iJavaColor = Coloring.get().decodeColor(brandColor);
    // The indeterminate tint setter exists only from API 21, so older devices keep the default bar
    // color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mProgressBar.setIndeterminateTintList(ColorStateList.valueOf(iJavaColor));
    }

    // Without a toolbar the bar is never attached, and the later visibility changes show nothing.
    if (getToolbar() != null) {
      getToolbar().addView(mProgressBar);
    }

    mProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onPresenterEvent(@NonNull IPresenterEvent event) {
    // The cast assumes every event carries an Events constant; an event of any other type would
    // throw ClassCastException.
    switch ((AbstractWebViewPresenter.Events) event.getType()) {
      case LOADING_STARTED:
        mProgressBar.setVisibility(View.VISIBLE);
        break;

      case LOADING_FINISHED:
        mProgressBar.setVisibility(View.GONE);
        break;
    }
  }
}
