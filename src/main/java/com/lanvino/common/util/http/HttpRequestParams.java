package com.lanvino.common.util.http;

import java.util.HashMap;
import java.util.Map;

/**
 * What to request: URL, method, headers and priority.
 */
public class HttpRequestParams
{
	private final String mUrl;
	private final int mMethod;
	private final Map<String, String> mHeaders = new HashMap<String, String>();
	private ERequestPriority mPriority = ERequestPriority.Normal;

	/**
	 * @param method one of com.android.volley.Request.Method
	 */
	public HttpRequestParams(String url, int method) {
		mUrl = url;
		mMethod = method;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getMethod() {
		return mMethod;
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public ERequestPriority getRequestPriority() {
		return mPriority;
	}

	public void setRequestPriority(ERequestPriority priority) {
		mPriority = priority;
	}
}
