package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Base of all observers of the settings UI controller.
 */
public interface ISettingsUiCtrlObserver extends IUICtrlObserver {
}
