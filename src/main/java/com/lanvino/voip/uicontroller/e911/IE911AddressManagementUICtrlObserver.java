/*
 * UI observer told, with no arguments, whenever the E911 address is updated.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IE911AddressManagementUICtrlObserver extends IUICtrlObserver {

	void onE911AddressUpdated();
}
