package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.SipConversation;

/**
 * Accepts the events of the one conversation with the given handle.
 */
public class ConversationHandleFilter implements SipCallEventFilter {

	private final int mHandle;

	public ConversationHandleFilter(int handle) {
		mHandle = handle;
	}

	@Override
	public boolean accept(SipConversation conversation) {
		return conversation != null && conversation.handle() == mHandle;
	}
}
