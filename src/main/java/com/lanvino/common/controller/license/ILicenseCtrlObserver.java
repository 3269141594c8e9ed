/*
 * Callbacks that observers receive when a license is refused or SDK license validation fails.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver {	
	public void onLicenseNotAllowed();
	public void onSdkLicenseValidateFailure(String aTitleTxt, String aErrorTxt);	
}
