package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when the BroadWorks directory list changed.
 */
public interface IBWContactUICtrlObserver extends IUICtrlObserver {

	void onContactListUpdated();
}
