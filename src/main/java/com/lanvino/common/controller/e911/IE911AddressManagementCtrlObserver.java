/*
 * Observers of the E911 address controller hear through onE911AddressUpdated that the address has
 * changed.
 */
package com.lanvino.common.controller.e911;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver {

	void onE911AddressUpdated();
}
