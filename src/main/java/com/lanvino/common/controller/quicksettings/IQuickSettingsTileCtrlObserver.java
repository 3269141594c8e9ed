/*
 * Observer type for the quick settings tile controller; it adds no methods.
 */
package com.lanvino.common.controller.quicksettings;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IQuickSettingsTileCtrlObserver extends IRealCtrlObserver {
}
