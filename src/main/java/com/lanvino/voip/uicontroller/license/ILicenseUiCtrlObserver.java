/*
 * Callback telling observers that SDK license validation failed, with title and message.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface ILicenseUiCtrlObserver extends IUICtrlObserver {
	void onSdkLicenseValidateFailure(String title, String message);
}
