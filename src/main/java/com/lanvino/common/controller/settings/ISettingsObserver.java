/*
 * Settings-controller observer that is handed the set of changed settings.
 */
package com.lanvino.common.controller.settings;

import java.util.Set;

/**
 * Told which settings changed.
 */
public interface ISettingsObserver extends ISettingsCtrlObserver {
    void onSettingsChanged(Set<ESetting> changedSettings);
}
