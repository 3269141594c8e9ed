package com.lanvino.common.util.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Queue of asynchronous HTTP requests (Volley) with a response cache. The last request for each
 * URL is kept, so a screen can pick up a response still on its way or the cached one.
 */
public class HttpRequestManager
{
	private static final String LOG_TAG = "HttpRequestManager";

	/**
	 * Listener whose target can be replaced (or removed) while the request is under way.
	 */
	public static class ReplaceableListener<T> implements Response.Listener<T>
	{
		private Response.Listener<T> mListener;

		ReplaceableListener(Response.Listener<T> listener) {
			mListener = listener;
		}

		public synchronized void setListener(Response.Listener<T> listener) {
			mListener = listener;
		}

		@Override
		public void onResponse(T response) {
			Response.Listener<T> l;
			synchronized (this) {
				l = mListener;
			}
			if (l != null)
				l.onResponse(response);
		}
	}

	/**
	 * Error listener whose target can be replaced (or removed) while the request is under way.
	 */
	public static class ReplaceableErrorListener implements Response.ErrorListener
	{
		private Response.ErrorListener mListener;

		ReplaceableErrorListener(Response.ErrorListener listener) {
			mListener = listener;
		}

		public synchronized void setListener(Response.ErrorListener listener) {
			mListener = listener;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Response.ErrorListener l;
			synchronized (this) {
				l = mListener;
			}
			if (l != null)
				l.onErrorResponse(error);
		}
	}

	/**
	 * The last request for one URL with its listeners.
	 */
	public static class CachedRequest<T>
	{
		public final Request<T> mRequest;
		public final ReplaceableListener<T> mSuccessListener;
		public final ReplaceableErrorListener mErrorListener;

		CachedRequest(Request<T> request, ReplaceableListener<T> successListener, ReplaceableErrorListener errorListener) {
			mRequest = request;
			mSuccessListener = successListener;
			mErrorListener = errorListener;
		}
	}

	/** String request built from HttpRequestParams; tells the redirect handler a new URL. */
	private static class ParamsRequest extends StringRequest
	{
		private final HttpRequestParams mParams;
		private final RedirectHandler mRedirectHandler;

		ParamsRequest(HttpRequestParams params, Response.Listener<String> listener, Response.ErrorListener errorListener,
				RedirectHandler redirectHandler) {
			super(params.getMethod(), params.getUrl(), listener, errorListener);
			mParams = params;
			mRedirectHandler = redirectHandler;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return mParams.getHeaders();
		}

		@Override
		public Priority getPriority() {
			return mParams.getRequestPriority().getVolleyPriority();
		}

		@Override
		protected void deliverResponse(String response) {
			if (mRedirectHandler != null && !getUrl().equals(getOriginUrl()))
				mRedirectHandler.urlUpdated(getUrl());
			super.deliverResponse(response);
		}
	}

	/**
	 * Lets Volley see redirects (so the final URL is known) and applies the application's
	 * certificate rules to HTTPS.
	 */
	private static class Stack extends HurlStack
	{
		@Override
		protected HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection c = super.createConnection(url);
			c.setInstanceFollowRedirects(false);
			if (c instanceof HttpsURLConnection) {
				((HttpsURLConnection) c).setSSLSocketFactory(BriaSslCertValidationManager.getSslSocketFactory());
				((HttpsURLConnection) c).setHostnameVerifier(BriaSslCertValidationManager.getHostnameVerifier());
			}
			return c;
		}
	}

	private static HttpRequestManager sInstance;

	private final RequestQueue mQueue;
	private final Map<String, CachedRequest<String>> mRequests = new HashMap<String, CachedRequest<String>>();

	private HttpRequestManager(Context context) {
		mQueue = Volley.newRequestQueue(context, new Stack());
	}

	public static synchronized HttpRequestManager getInstance(IController controller) {
		if (sInstance == null)
			sInstance = new HttpRequestManager(controller.getContext());
		return sInstance;
	}

	public static HttpRequestParams newGetParams(String url, ERequestPriority priority) {
		HttpRequestParams params = new HttpRequestParams(url, Request.Method.GET);
		params.setRequestPriority(priority);
		return params;
	}

	/**
	 * Queues the request; it replaces the one kept for the same URL.
	 */
	public synchronized CachedRequest<String> newRequest(HttpRequestParams params, Response.Listener<String> listener,
			Response.ErrorListener errorListener, RedirectHandler redirectHandler) {
		ReplaceableListener<String> success = new ReplaceableListener<String>(listener);
		ReplaceableErrorListener error = new ReplaceableErrorListener(errorListener);
		ParamsRequest request = new ParamsRequest(params, success, error, redirectHandler);
		CachedRequest<String> cached = new CachedRequest<String>(request, success, error);
		mRequests.put(params.getUrl(), cached);
		Log.d(LOG_TAG, "newRequest " + params.getUrl());
		mQueue.add(request);
		return cached;
	}

	/** The last request for the URL, null when there was none. */
	public synchronized CachedRequest<String> cachedStringRequest(String url) {
		return url == null ? null : mRequests.get(url);
	}

	/** Drops the kept requests and the response cache. */
	public synchronized void clearCache() {
		mRequests.clear();
		mQueue.getCache().clear();
	}
}
