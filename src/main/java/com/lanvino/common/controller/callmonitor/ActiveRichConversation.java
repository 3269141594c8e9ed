/*
 * Tracks one shared-line conversation by its SDK handle. It is filled from the new-conversation
 * event and refreshed by state-change events, and the owner can reassign its monitored line.
 */
package com.lanvino.common.controller.callmonitor;

import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * A conversation seen on a shared line (shared call appearance): its handle, parties, the monitored
 * line it belongs to and its last state.
 */
public class ActiveRichConversation {

	private final int mHandle;
	private String mLocalAddress;
	private String mRemoteAddress;
	private String mRemoteDisplayName;
	private String mMonitoredLineHandle;
	private int mConversationState = -1;

	/**
	 * This handle-only constructor leaves the addresses, display name and line handle null.
	 */
	public ActiveRichConversation(SipConversation conversation) {
		mHandle = conversation.handle();
	}

	/**
	 * The local address also serves as the initial monitored line handle until
	 * setMonitoredLineHandle replaces it.
	 */
	public ActiveRichConversation(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event, String localAddress) {
		this(conversation);
		mLocalAddress = localAddress;
		mRemoteAddress = event.getRemoteAddress();
		mRemoteDisplayName = event.getRemoteDisplayName();
		mMonitoredLineHandle = localAddress;
	}

	/**
	 * The state is always taken. The remote address and display name are taken only when the event
	 * has non-empty values, so a state change without party data keeps the earlier ones.
	 */
	public void setConversationStateChangedEvent(Conversation.ConversationEvents.ConversationStateChangedEvent event) {
		mConversationState = event.getConversationState();
		if (event.getRemoteAddress() != null && event.getRemoteAddress().length() > 0) {
			mRemoteAddress = event.getRemoteAddress();
		}
		if (event.getRemoteDisplayName() != null && event.getRemoteDisplayName().length() > 0) {
			mRemoteDisplayName = event.getRemoteDisplayName();
		}
	}

	public void setMonitoredLineHandle(String lineHandle) {
		mMonitoredLineHandle = lineHandle;
	}

	public int getHandle() {
		return mHandle;
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public String getRemoteDisplayName() {
		return mRemoteDisplayName;
	}

	public String getMonitoredLineHandle() {
		return mMonitoredLineHandle;
	}

	/**
	 * The SDK conversation state of the last state change, -1 before any.
	 */
	public int getConversationState() {
		return mConversationState;
	}
}
