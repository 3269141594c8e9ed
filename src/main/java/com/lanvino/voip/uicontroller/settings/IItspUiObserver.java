package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.itsp.EItspResult;

/**
 * Told how fetching the ITSP templates ended.
 */
public interface IItspUiObserver extends ISettingsUiCtrlObserver {
    void onItspResult(EItspResult result);
}
