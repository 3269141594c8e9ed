package com.lanvino.common.controller.settings.itsp;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Told how fetching the ITSP templates ended.
 */
public interface IItspObserver extends ISettingsCtrlObserver {
    void onItspResult(EItspResult result);
}
