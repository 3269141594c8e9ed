/*
 * Callback contract through which CallManager reports per-call events by call id: list additions
 * and removals, audio or video media status, SDK statistics, and shared-appearance conversation
 * changes.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Observer of CallManager: call list, media, statistics and shared-appearance changes.
 */
public interface ICallManagerObserver {

	enum ECallListChangeType {
		Add,
		Remove
	}

	enum EMediaType {
		Audio,
		Video
	}

	void onCallListChanged(int callId, ECallListChangeType changeType);

	void onMediaStatusUpdated(int callId, EMediaType mediaType);

	void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats);

	void onActiveRichConversationChanged(ActiveRichConversation arc);
}
