package com.lanvino.common.controller.e911;

/**
 * Actions of the E911 address controller.
 */
public interface IE911AddressManagementCtrlEvents {

	/** Asks the E911 server for the registered address; observers hear when it changed. */
	void requestE911Address();

	String getFormattedE911Address();

	/** The E911 address web page finished loading. */
	void webViewFinishedLoading(String url, String pageTitle);
}
