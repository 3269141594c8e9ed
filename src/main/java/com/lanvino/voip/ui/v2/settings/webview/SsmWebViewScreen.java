/*
 * Screen that shows the presenter above in the shared web view screen, takes its title from the
 * tAnnouncements string resource, and marks the announcement read each time it starts.
 */
package com.lanvino.voip.ui.v2.settings.webview;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.settings.webview.generic.AbstractWebViewScreen;

public class SsmWebViewScreen extends AbstractWebViewScreen<SsmWebViewPresenter> {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onStart(Bundle savedInstanceState) {
    super.onStart(savedInstanceState);
    // This runs after super.onStart, which has already subscribed this screen to the presenter's
    // loading events.
    getPresenter().markMessageAsRead();
  }

  @Override
  public String getTitle() {
    return getActivity().getString(R.string.tAnnouncements);
  }

  @NonNull
  @Override
  public Class<? extends SsmWebViewPresenter> getPresenterClass() {
    return SsmWebViewPresenter.class;
  }
}
