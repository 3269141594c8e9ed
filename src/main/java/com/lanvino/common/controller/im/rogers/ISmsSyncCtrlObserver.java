/*
 * Callbacks through which SmsSyncController reports how a thread-list sync ends, the result of a
 * request for older messages in one thread, and changes to its paused state.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told how the SMS sync with the network message store goes.
 */
public interface ISmsSyncCtrlObserver extends IRealCtrlObserver {

	void onSmsThreadsRetrieved(SmsThreadsParsedResult aThreads);

	/**
	 * aThreadKey is the external thread id the request was made for, so the observer can match the
	 * result to its session.
	 */
	void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aMessages, String aThreadKey);

	void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadKey);

	void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason);

	void onSmsSyncPaused();

	void onSmsSyncResumed();

	void onSmsSyncSucceeded();
}
