package com.lanvino.common.controller.remotesync;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

/**
 * What the remote (server side) IM history sync offers.
 */
public interface IRemoteSyncCtrlActions {

	/** Fetches a page of conversations from the given offset. */
	void fetchConversations(int aOffset);

	/** Fetches the older messages of a conversation. */
	void fetchRangeRevision(ImSession aImSession);

	void syncNewMessage(InstantMessage aIm);

	void updateMessage(InstantMessage aIm);

	void updateImConversation(ImSession aSession);

	int getConversationsOffset();

	void setConversationsOffset(int aConversationsOffset);

	boolean isLoggedIn();

	/** Checks the syncable XMPP accounts; false when there is none. */
	boolean checkSyncAccounts(boolean aNotifyUI);
}
