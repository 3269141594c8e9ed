/*
 * Wraps one HttpURLConnection so that, before the request goes out, cookies from a shared
 * CookieManager and, if switched on, the application's TLS rules are applied, and after the
 * response arrives its cookies are parsed and stored back. Setters pass straight through to the
 * connection. Every method that sends or reads calls prepare first and, where it needs the
 * response, readResponse. prepare runs at most once; readResponse runs until it first succeeds.
 * Certificate and header settings must therefore be made before the first connect, stream or
 * response call.
 */
package com.lanvino.common.util.http.v2;

import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTP(S) request over HttpURLConnection that sends and keeps cookies in a shared cookie
 * store and can use the application's own certificate validation.
 */
public class CpcHttpConnection
{
	/**
	 * A cookie the server set with this response.
	 */
	public static class CpcCookie
	{
		private final String mName;
		private final String mValue;

		CpcCookie(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}
	}

	private final URL mUrl;
	private final CookieManager mCookieManager;
	private final HttpURLConnection mConnection;
	/**
	 * Copies of the headers set through setRequestProperty, in insertion order; prepare consults
	 * it only for an explicit Cookie header, and the cookie headers prepare adds itself are not
	 * recorded here.
	 */
	private final Map<String, String> mRequestProperties = new LinkedHashMap<String, String>();
	private boolean mCustomCertValidation;
	/**
	 * Set before any work in prepare, so a second call returns at once.
	 */
	private boolean mPrepared;
	/**
	 * Set only after getResponseCode returns, so a request that threw is tried again by the next
	 * response call.
	 */
	private boolean mResponseRead;
	private final List<CpcCookie> mCookies = new ArrayList<CpcCookie>();

	public CpcHttpConnection(URL url, CookieManager cookieManager) throws IOException {
		mUrl = url;
		mCookieManager = cookieManager;
		// openConnection does not connect yet; request settings can still change until prepare and
		// a sending method run.
		mConnection = (HttpURLConnection) url.openConnection();
		mConnection.setUseCaches(false);
	}

	public URL getURL() {
		return mUrl;
	}

	/**
	 * With custom validation on, an HTTPS server certificate is checked by the application's
	 * rules (BriaSslCertValidationManager) instead of only the system's trust store.
	 */
	public void setCustomCpcCertValidation(boolean customValidation) {
		mCustomCertValidation = customValidation;
	}

	public boolean getCustomCpcCertValidation() {
		return mCustomCertValidation;
	}

	/** Adds the stored cookies and the certificate rules, once, before the request goes out. */
	private void prepare() throws IOException {
		if (mPrepared)
			return;
		mPrepared = true;
		// The custom rules apply only to https URLs and only if switched on before the first
		// sending call, because prepare never runs again.
		if (mConnection instanceof HttpsURLConnection && mCustomCertValidation) {
			HttpsURLConnection https = (HttpsURLConnection) mConnection;
			https.setSSLSocketFactory(BriaSslCertValidationManager.getSslSocketFactory());
			https.setHostnameVerifier(BriaSslCertValidationManager.getHostnameVerifier());
		}
		// A Cookie header the caller set explicitly wins, and the store is then not consulted at
		// all.
		if (mCookieManager != null && !mRequestProperties.containsKey("Cookie")) {
			try {
				Map<String, List<String>> cookies = mCookieManager.get(mUrl.toURI(),
						Collections.<String, List<String>>emptyMap());
				for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
					if (!e.getValue().isEmpty()) {
						StringBuilder sb = new StringBuilder();
						for (String c : e.getValue()) {
							// The values of one header are joined with "; ", e.g. a=1 and b=2
							// become "a=1; b=2".
							if (sb.length() > 0)
								sb.append("; ");
							sb.append(c);
						}
						mConnection.setRequestProperty(e.getKey(), sb.toString());
					}
				}
			} catch (Exception e) {
				// A failed lookup, including a URL that is not a valid URI, aborts the request as
				// an IOException.
				throw new IOException("Cookie lookup failed: " + e.getMessage(), e);
			}
		}
	}

	/** Keeps the cookies of the response, once it has arrived. */
	private void readResponse() throws IOException {
		if (mResponseRead)
			return;
		// This call actually sends the request and waits for the status line; the headers are read
		// only after it.
		mConnection.getResponseCode();
		mResponseRead = true;
		Map<String, List<String>> headers = mConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			// Header names are compared ignoring case; the status line's entry has a null key and
			// is skipped.
			if (e.getKey() != null && (e.getKey().equalsIgnoreCase("Set-Cookie") || e.getKey().equalsIgnoreCase("Set-Cookie2"))) {
				for (String header : e.getValue()) {
					try {
						for (HttpCookie c : HttpCookie.parse(header))
							mCookies.add(new CpcCookie(c.getName(), c.getValue()));
					} catch (IllegalArgumentException ex) {
						// malformed cookie header: skip it
					}
				}
			}
		}
		if (mCookieManager != null) {
			try {
				URI uri = mUrl.toURI();
				// Hands all response headers to the store, which keeps the cookies among them for
				// later requests to matching URIs.
				mCookieManager.put(uri, headers);
			} catch (Exception e) {
				// a URL that is no URI keeps no cookies
			}
		}
	}

	public List<CpcCookie> getCookies() throws IOException {
		prepare();
		readResponse();
		// Returns the live list, which holds only this response's cookies, not those of the shared
		// store.
		return mCookies;
	}

	public void setRequestProperty(String key, String value) {
		mRequestProperties.put(key, value);
		mConnection.setRequestProperty(key, value);
	}

	/** The request headers set so far. */
	public Map<String, String> getRequestProperties() {
		return mRequestProperties;
	}

	public void setRequestMethod(String method) throws java.net.ProtocolException {
		mConnection.setRequestMethod(method);
	}

	public String getRequestMethod() {
		return mConnection.getRequestMethod();
	}

	public void setDoOutput(boolean doOutput) {
		mConnection.setDoOutput(doOutput);
	}

	public void setDoInput(boolean doInput) {
		mConnection.setDoInput(doInput);
	}

	public void setConnectTimeout(int timeout) {
		mConnection.setConnectTimeout(timeout);
	}

	public void setReadTimeout(int timeout) {
		mConnection.setReadTimeout(timeout);
	}

	public void setInstanceFollowRedirects(boolean follow) {
		mConnection.setInstanceFollowRedirects(follow);
	}

	public boolean getInstanceFollowRedirects() {
		return mConnection.getInstanceFollowRedirects();
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		mConnection.setFixedLengthStreamingMode(contentLength);
	}

	public void connect() throws IOException {
		prepare();
		mConnection.connect();
	}

	public OutputStream getOutputStream() throws IOException {
		prepare();
		return mConnection.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		prepare();
		readResponse();
		return mConnection.getInputStream();
	}

	/**
	 * Skips prepare and readResponse, so before any response call has run no request has been made
	 * and the platform returns null.
	 */
	public InputStream getErrorStream() {
		return mConnection.getErrorStream();
	}

	public int getResponseCode() throws IOException {
		prepare();
		readResponse();
		return mConnection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		prepare();
		readResponse();
		return mConnection.getResponseMessage();
	}

	public String getHeaderField(String name) {
		try {
			prepare();
			readResponse();
		} catch (IOException e) {
			return null;
		}
		return mConnection.getHeaderField(name);
	}

	public Map<String, List<String>> getHeaderFields() {
		try {
			prepare();
			readResponse();
		} catch (IOException e) {
			// A failed request yields an empty map instead of an exception.
			return Collections.emptyMap();
		}
		return mConnection.getHeaderFields();
	}

	public void disconnect() {
		mConnection.disconnect();
	}
}
