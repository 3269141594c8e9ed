package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IRcsProvisioningUICtrlActions extends IUICtrlEvents {

	/**
	 * Declares no states; it only fills SpecUICtrl's state type parameter.
	 */
	public enum ERcsProvisionUIState implements IUIStateEnum{
		
	}

	/**
	 * Responds to the conditions of a received user message
	 */
	public void respondToConditions(boolean accept, int handle);

}
