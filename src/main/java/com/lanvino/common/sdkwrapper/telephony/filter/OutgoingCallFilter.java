package com.lanvino.common.sdkwrapper.telephony.filter;

/**
 * Accepts only the events of an outgoing call, by conversation handle.
 */
public class OutgoingCallFilter extends ConversationHandleFilter {

	public OutgoingCallFilter(int handle) {
		super(handle);
	}
}
