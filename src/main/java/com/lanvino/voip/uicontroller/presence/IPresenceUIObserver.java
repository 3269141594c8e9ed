/*
 * Callbacks through which screens learn of presence changes: a remote party's status and note per
 * account, a whole presence update, and the new and total buddy request counts.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told of presence changes on the screens' side.
 */
public interface IPresenceUIObserver extends IUICtrlObserver {

	void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aPresenceStatus, String aPresenceNote);

	void onPresenceUpdate(Presence aPresence);

	void onBuddyRequestNumberChanged(int aNewRequestsCount, int aAllRequestsCount);
}
