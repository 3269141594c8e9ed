/*
 * Action interface of the license UI controller: a licensed check, an error-to-text lookup and a
 * single idle state.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface ILicenseUiCtrlActions extends IUICtrlEvents {

	public enum ELicenseUiCtrlState implements IUIStateEnum {
		eIdle
	}

	boolean isLicensed();
	String getLicenseVerificationErrorMessage(ELicenseVerificationError a_error); 
}
