package com.lanvino.common.mdm;

import com.lanvino.common.mdm.nomdm.DefaultIOFactory;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

/**
 * Hands out the file and HTTP factories. Without device management these are the plain ones:
 * java.io files and HttpURLConnection with one process-wide cookie store.
 */
public class Factories
{
	/**
	 * Opens HTTP(S) connections that share one cookie store.
	 */
	public static class HttpClientFactory
	{
		private final CookieManager mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

		public CpcHttpConnection newHttpConnection(URL url) throws IOException {
			return new CpcHttpConnection(url, mCookieManager);
		}

		/** Forgets every cookie received so far. */
		public void clearCookies() {
			mCookieManager.getCookieStore().removeAll();
		}

		public CookieHandler getCookieHandler() {
			return mCookieManager;
		}
	}

	private static IOFactory sIOFactory = new DefaultIOFactory();
	private static final HttpClientFactory sHttpClientFactory = new HttpClientFactory();

	public static IOFactory getIOFactory() {
		return sIOFactory;
	}

	public static HttpClientFactory getHttpClientFactory() {
		return sHttpClientFactory;
	}
}
