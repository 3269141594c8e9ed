package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;

/**
 * Told when a requested call feature (hold, resume, transfer, conference ...) completed, or when the
 * call it worked on ended.
 */
public interface CallFeatureListener {

	void featureCompleted(CallFeatureEvent event);

	void callTerminated(CallFeatureEvent event);
}
