package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told of changes to the buddy lists.
 */
public interface IBuddyCtrlObserver extends IRealCtrlObserver {

	void onSubscriptionRequest();

	/** The buddy list changed (buddies added, removed or renamed, or presence changed). */
	void onBuddyListUpdated();

	void onBuddyPresenceChanged(Presence aPresence);

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType);
}
