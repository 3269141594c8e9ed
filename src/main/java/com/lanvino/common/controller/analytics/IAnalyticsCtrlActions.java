package com.lanvino.common.controller.analytics;

/**
 * Actions of the analytics controller, and of each reporting scheme it wraps.
 */
public interface IAnalyticsCtrlActions {

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent);

	void collectAnalyticsData(AnalyticsData data);

	void destroyCtrl();
}
