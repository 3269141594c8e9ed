package com.lanvino.common.util;

/**
 * Observer of a log upload (SendLog): archive creation, then success with the reference code,
 * failure or cancel.
 */
public interface ISendLogObserver
{
	void onSendLogArchiveCreated();

	void onSendLogArchiveCreationFailed();

	void onSendLogFailed();

	void onSendLogFailed(String message);

	void onSendLogCanceled();

	void onSendLogSuccess(String refCode);
}
