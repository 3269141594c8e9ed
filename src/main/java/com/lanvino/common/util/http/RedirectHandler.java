package com.lanvino.common.util.http;

/**
 * Told the new URL when a request was redirected.
 */
public interface RedirectHandler
{
	void urlUpdated(String url);
}
