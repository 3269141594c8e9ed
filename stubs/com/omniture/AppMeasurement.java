/*
 * Stand-in for Adobe's AppMeasurement (com.omniture), which is not served by a public registry.
 * Plain replacement with only the members the app uses: each track call builds the tracking
 * request from the set variables and sends it with an HTTP GET to the tracking server on a
 * background thread; a failure is only logged. Nothing is collected or stored locally.
 */
package com.omniture;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppMeasurement {

	private static final String TAG = "AppMeasurement";

	public String account;
	public boolean debugTracking;
	public String trackingServer;
	public boolean ssl;
	public String linkTrackVars;
	public String linkTrackEvents;
	public String events;
	public String pageName;
	public String channel;
	public String eVar3;
	public String prop3;

	private final Context mContext;

	public AppMeasurement(Context context) {
		mContext = context;
	}

	/** Page view request. */
	public void track() {
		StringBuilder q = new StringBuilder();
		add(q, "pageName", pageName);
		add(q, "ch", channel);
		add(q, "events", events);
		add(q, "v3", eVar3);
		add(q, "c3", prop3);
		send(q.toString());
	}

	/** Custom link request: only the variables named in linkTrackVars go out. */
	public void trackLink(Object linkObject, String linkType, String linkName) {
		StringBuilder q = new StringBuilder();
		add(q, "pe", "lnk_" + linkType);
		add(q, "pev2", linkName);
		if (linkTrackVars != null && linkTrackVars.contains("events")) {
			add(q, "events", linkTrackEvents != null ? linkTrackEvents : events);
		}
		send(q.toString());
	}

	private static void add(StringBuilder q, String name, String value) {
		if (value == null) {
			return;
		}
		try {
			q.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
	}

	private void send(String query) {
		if (trackingServer == null || account == null) {
			Log.w(TAG, "no tracking server or account set, nothing sent");
			return;
		}
		final String url = (ssl ? "https://" : "http://") + trackingServer + "/b/ss/" + account + "/1/"
				+ "?AQB=1&ndh=1" + query + "&AQE=1";
		if (debugTracking) {
			Log.d(TAG, "request: " + url + " (" + mContext.getPackageName() + ")");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					Log.d(TAG, "tracking response " + conn.getResponseCode());
				} catch (Exception e) {
					Log.w(TAG, "tracking request failed: " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, TAG).start();
	}
}
