package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;

/**
 * Told how a telephony feature runs: progress, then success or failure.
 */
public interface TelephonyFeatureListener {

	void executionSuccess(TelephonyFeatureEvent event);

	void executionFailure(TelephonyFeatureEvent event);

	void executionProgress(TelephonyFeatureEvent event);
}
