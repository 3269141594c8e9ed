package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when the RCS provisioning server sends a message for the user.
 */
public interface IRcsProvisioningUICtrlObserver extends IUICtrlObserver {

	void onUserMessageReceived(int aHandle, String aTitle, String aMessage, boolean aShowAcceptButton, boolean aShowRejectButton);
}
