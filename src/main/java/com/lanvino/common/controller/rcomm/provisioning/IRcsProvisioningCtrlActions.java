package com.lanvino.common.controller.rcomm.provisioning;

/**
 * What the RCS provisioning offers.
 */
public interface IRcsProvisioningCtrlActions {

	/** The user's answer to the message with the given handle. */
	void respondToConditions(boolean aAccepted, int aHandle);
}
