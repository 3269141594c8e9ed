package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told of buddy list changes on the screens' side.
 */
public interface IBuddyUICtrlObserver extends IUICtrlObserver {

	void onBuddyListUpdated();

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType);

	void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType);
}
