/*
 * Maps request urgency onto Volley priorities; UIForeground requests are HIGH, so Volley's queue
 * serves them before NORMAL ones.
 */
package com.lanvino.common.util.http;

import com.android.volley.Request;

/**
 * How urgent a queued HTTP request is.
 */
public enum ERequestPriority
{
	Normal(Request.Priority.NORMAL),
	UIForeground(Request.Priority.HIGH);

	private final Request.Priority mPriority;

	ERequestPriority(Request.Priority priority) {
		mPriority = priority;
	}

	public Request.Priority getVolleyPriority() {
		return mPriority;
	}
}
