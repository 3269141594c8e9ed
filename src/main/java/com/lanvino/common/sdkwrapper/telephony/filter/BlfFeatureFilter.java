package com.lanvino.common.sdkwrapper.telephony.filter;

/**
 * Accepts only the events of the monitored (busy lamp field) line's conversation, by conversation handle.
 */
public class BlfFeatureFilter extends ConversationHandleFilter {

	public BlfFeatureFilter(int handle) {
		super(handle);
	}
}
