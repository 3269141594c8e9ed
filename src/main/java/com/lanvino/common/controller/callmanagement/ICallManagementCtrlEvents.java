package com.lanvino.common.controller.callmanagement;

import java.util.List;

/**
 * Controller Events of the call management controller (the operator's call management web pages).
 */
public interface ICallManagementCtrlEvents {

	List<CallManagementItem> getItems();

	CallManagementItem getItem(String name);

	boolean hasActiveRule();

	void webViewFinishedLoading(String url, String title);

	void requestActiveRule();

	void requestE911WebView();

	void refreshBlockedNumberWebView();
}
