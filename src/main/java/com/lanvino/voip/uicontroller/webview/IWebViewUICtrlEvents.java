/*
 * Declares how the UI shows, removes, refreshes and clears web-view screens tied to
 * call-management items. Showing, removing and clearing need the MainActivity whose screen manager
 * does the work. EWebViewUIState has a single state, eDefault.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomWebViewScreen;

public interface IWebViewUICtrlEvents extends IUICtrlEvents {
    public enum EWebViewUIState implements IUIStateEnum {
        eDefault,
    }

    void showWebView(MainActivity aMainActivity, CallManagementItem aItem);

    void removeWebView(MainActivity aMainActivity, CustomWebViewScreen aWebView);

    void refreshCallManagementWebView(CallManagementItem aCallManagementItem);

    void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem aCallManagementItem);

    void refreshAllCallManagementWebViews();

    void clearWebViews(MainActivity aMainActivity);
}
