package com.lanvino.common.controller.analytics;

import java.util.HashMap;

/**
 * One analytics event with its named parameters.
 */
public class AnalyticsData {

	private final AnalyticsControllerConstants.EAnalyticsEvents mAnalyticsEvent;
	private final HashMap<String, Object> mParams = new HashMap<String, Object>();

	public AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
		mAnalyticsEvent = analyticsEvent;
	}

	public AnalyticsControllerConstants.EAnalyticsEvents getAnalyticsEvent() {
		return mAnalyticsEvent;
	}

	public void setParam(String name, Object value) {
		mParams.put(name, value);
	}

	public Object getParam(String name) {
		return mParams.get(name);
	}

	public boolean containsParam(String name) {
		return mParams.containsKey(name);
	}
}
