package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;

/**
 * One telephony operation that CallManager queues and runs one at a time.
 */
public interface TelephonyFeature {

	boolean canExecute();

	void execute() throws Exception;

	void cancel() throws Exception;

	/**
	 * Gives up a feature that got no answer: its handlers are removed and failure is reported.
	 */
	void terminate();

	int getCallId();

	boolean responseReceived();

	void addListener(TelephonyFeatureListener listener);
}
