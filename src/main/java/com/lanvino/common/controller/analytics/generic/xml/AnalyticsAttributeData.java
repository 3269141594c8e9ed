package com.lanvino.common.controller.analytics.generic.xml;

/**
 * One attribute of a report template element: its name, the template value read from the
 * template and the real value gathered for the report.
 */
public class AnalyticsAttributeData {

	private final String mName;
	private final String mTemplateValue;
	private String mRealValue;

	public AnalyticsAttributeData(String name, String templateValue) {
		mName = name;
		mTemplateValue = templateValue;
	}

	public String getName() {
		return mName;
	}

	public String getTemplateValue() {
		return mTemplateValue;
	}

	public String getRealValue() {
		return mRealValue;
	}

	public void setRealValue(String realValue) {
		mRealValue = realValue;
	}
}
