/*
 * Callbacks of the call management UI controller: the active rule was updated, an item's web view
 * should reload, or the E911 web view should be shown.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the call management UI controller.
 */
public interface ICallManagementUICtrlObserver extends IUICtrlObserver {

	void onActiveRuleUpdated(boolean isFromTitleHash);

	void onRefreshWebview(CallManagementItem item);

	void onE911WebViewDisplayRequested();
}
