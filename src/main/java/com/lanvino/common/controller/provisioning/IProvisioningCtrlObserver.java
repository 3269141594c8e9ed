/*
 * Observer callbacks for changes of the provisioning login state and for provisioning errors.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState);

	void onProvisioningError(ProvisioningError aError);
}
