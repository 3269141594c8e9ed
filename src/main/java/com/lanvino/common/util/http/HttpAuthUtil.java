package com.lanvino.common.util.http;

import android.util.Base64;

import com.android.volley.Request;

import java.nio.charset.Charset;

/**
 * Builds requests that carry HTTP credentials.
 */
public class HttpAuthUtil
{
	/**
	 * A GET of the URL with Basic authentication by the provisioning user name and password.
	 */
	public static HttpRequestParams getRogersHTTPAuthParams(String url, String username, String password) {
		HttpRequestParams params = new HttpRequestParams(url, Request.Method.GET);
		String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
		params.addHeader("Authorization",
				"Basic " + Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
		return params;
	}
}
