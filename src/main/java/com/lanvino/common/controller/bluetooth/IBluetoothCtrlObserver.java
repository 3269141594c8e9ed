package com.lanvino.common.controller.bluetooth;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the bluetooth controller.
 */
public interface IBluetoothCtrlObserver extends IRealCtrlObserver {

	void onBluetoothStateChanged(boolean enabled);
}
