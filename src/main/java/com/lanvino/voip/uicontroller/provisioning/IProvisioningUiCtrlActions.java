/*
 * Declares what the UI asks of provisioning: log in with user, password, server and a
 * storeOnSuccess flag, log out, and read the login state, the last requests and the provisioning
 * map. It also covers a skipped-login flag. EProvisioningUiState has one value per login state.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IProvisioningUiCtrlActions extends IUICtrlEvents {

	public enum EProvisioningUiState implements IUIStateEnum {
		eLoggedOut,
		eTryingToLogin,
		eLoggedIn,
	};
	
	public void logIn(String loginUser, String loginPassword, String loginServer, boolean storeOnSuccess);
	public void logOut();
	public EProvisioningLoginState getLoginState();
	public void logLastProvisioningResponse();
	public ProvisioningCtrl.ProvRequest getLastLoginProvRequest();
	public ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();
	public ProvisioningMap getProvMap();
	public void setSkippedLogin(boolean aSkipped);
	public boolean getSkippedLogin();

}
