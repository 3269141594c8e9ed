package com.lanvino.common.controller.rcomm.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the RCS provisioning server sends a message for the user (for example terms to accept).
 */
public interface IRcsProvisioningCtrlObserver extends IRealCtrlObserver {

	void onUserMessageReceived(int aHandle, String aTitle, String aMessage, boolean aShowAcceptButton, boolean aShowRejectButton);
}
