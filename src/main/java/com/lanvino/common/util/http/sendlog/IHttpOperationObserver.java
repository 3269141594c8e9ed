package com.lanvino.common.util.http.sendlog;

import com.lanvino.common.util.BriaError;

/**
 * Told on the main thread how an HttpOperation ended.
 */
public interface IHttpOperationObserver
{
	void onHttpOperationSucceeded(HttpOperation operation);

	/**
	 * @param error carries the HTTP status (getStatus), or 0 when no response arrived
	 */
	void onHttpOperationFailed(HttpOperation operation, BriaError error);
}
