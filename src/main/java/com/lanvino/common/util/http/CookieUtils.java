package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lanvino.common.util.Log;

/**
 * Cookies of the web views (android.webkit.CookieManager): read, set and clear them.
 */
public class CookieUtils
{
	private static final String LOG_TAG = "CookieUtils";

	private static CookieManager sCookieManager;

	@SuppressWarnings("deprecation")
	public static synchronized void createCookieManager(Context context) {
		try {
			CookieSyncManager.createInstance(context.getApplicationContext() != null ? context.getApplicationContext() : context);
			sCookieManager = CookieManager.getInstance();
			sCookieManager.setAcceptCookie(true);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "createCookieManager: " + t);
		}
	}

	/** The cookies for the URL ("a=1; b=2"), null when there are none or no cookie manager yet. */
	public static synchronized String getCookies(String url) {
		if (sCookieManager == null)
			return null;
		try {
			return sCookieManager.getCookie(url);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "getCookies: " + t);
			return null;
		}
	}

	/** Sets each "name=value" of the cookie string for the URL; false without a cookie manager. */
	public static synchronized boolean setCookie(String url, String cookies) {
		if (sCookieManager == null || url == null || cookies == null)
			return false;
		try {
			for (String c : cookies.split(";")) {
				if (c.trim().length() > 0)
					sCookieManager.setCookie(url, c.trim());
			}
			sCookieManager.flush();
			return true;
		} catch (Throwable t) {
			Log.e(LOG_TAG, "setCookie: " + t);
			return false;
		}
	}

	public static synchronized void removeAllCookies() {
		try {
			CookieManager cm = sCookieManager != null ? sCookieManager : CookieManager.getInstance();
			cm.removeAllCookies(null);
			cm.flush();
		} catch (Throwable t) {
			Log.e(LOG_TAG, "removeAllCookies: " + t);
		}
	}
}
