/*
 * Settings observer told the set of changed settings, only for its groups when attached with
 * groups.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/**
 * Told which settings changed.
 */
public interface ISettingsUiObserver extends ISettingsUiCtrlObserver {
    void onSettingsChanged(Set<ESetting> changedSettings);
}
