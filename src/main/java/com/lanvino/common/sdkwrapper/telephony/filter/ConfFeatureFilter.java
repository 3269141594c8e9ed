package com.lanvino.common.sdkwrapper.telephony.filter;

/**
 * Accepts only the events of a call being brought into a conference, by conversation handle.
 */
public class ConfFeatureFilter extends ConversationHandleFilter {

	public ConfFeatureFilter(int handle) {
		super(handle);
	}
}
