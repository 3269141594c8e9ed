/*
 * Callbacks of the call management controller. onActiveRuleUpdated gets true after a page title
 * was parsed and false when the last state is only repeated.
 */
package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the call management controller.
 */
public interface ICallManagementCtrlObserver extends IRealCtrlObserver {

	void onActiveRuleUpdated(boolean isFromTitleHash);

	void onRefreshWebView(CallManagementItem item);

	void onE911WebViewDisplayRequested();
}
