package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told of presence changes: the user's own and those of the buddies, and of buddy requests.
 */
public interface IPresenceCtrlObserver extends IRealCtrlObserver {

	/** A buddy's presence changed. */
	void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, EPresenceStatus aPresenceStatus, String aPresenceNote);

	/** The user's own presence changed. */
	void onPresenceUpdate(Presence aPresence);

	void onSubscriptionRequest();

	void onBuddyRequestNumberChanged(int aNewRequestsCount, int aAllRequestsCount);
}
