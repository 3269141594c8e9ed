package com.lanvino.common.controller.analytics.generic.db;

import java.util.LinkedHashMap;

/**
 * One analytics database row (a call or an account), as column name to text value.
 */
public class AnalyticsDO {

	private final LinkedHashMap<String, String> mValues = new LinkedHashMap<String, String>();

	/** Stores the value as text; null is stored as null. */
	public void setValue(String name, Object value) {
		mValues.put(name, value == null ? null : String.valueOf(value));
	}

	public String getValue(String name) {
		return mValues.get(name);
	}
}
