package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer type of the web view UI controller, which sends no events.
 */
public interface IWebViewUICtrlObserver extends IUICtrlObserver {
}
