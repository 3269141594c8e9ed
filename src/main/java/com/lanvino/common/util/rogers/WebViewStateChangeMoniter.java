package com.lanvino.common.util.rogers;

import java.util.Locale;

/**
 * Reads the state of the emergency (E911) address web page from its title, which carries the
 * page kind and the hash of the address shown, as "E911|&lt;hash&gt;".
 */
public class WebViewStateChangeMoniter
{
	/** The last page loaded is the E911 address page. */
	public boolean mIsE911Page;
	/** Hash of the address that page shows; "" when it shows none. */
	public String mPageHash = "";

	public void parseTitle(String url, String pageTitle) {
		mIsE911Page = false;
		mPageHash = "";
		if (pageTitle == null)
			return;
		String title = pageTitle.trim();
		int sep = title.indexOf('|');
		String kind = sep >= 0 ? title.substring(0, sep) : title;
		if (kind.trim().toUpperCase(Locale.US).contains("E911")) {
			mIsE911Page = true;
			if (sep >= 0)
				mPageHash = title.substring(sep + 1).trim();
		}
	}
}
