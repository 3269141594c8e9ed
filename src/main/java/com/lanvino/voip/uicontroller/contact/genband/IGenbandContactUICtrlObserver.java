package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when the Genband friends or directory lists changed.
 */
public interface IGenbandContactUICtrlObserver extends IUICtrlObserver {

	/** How far the search for community members has got. */
	enum ECommunityFindStatus {
		eNotStarted,
		eCollecting,
		eCollected
	}

	void onFriendsContactListUpdated();

	void onDirectoryContactListUpdated();
}
