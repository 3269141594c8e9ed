package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IProvisioningUiCtrlObserver extends IUICtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState loginState);

	/** The error comes with its user message set where one is known. */
	void onProvisioningError(ProvisioningError error);

	void showRegEventDialog();
}
