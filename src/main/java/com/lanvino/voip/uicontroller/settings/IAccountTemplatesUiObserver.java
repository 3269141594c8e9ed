package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.AccTemplate;

/**
 * Told when account templates are added, removed or changed.
 */
public interface IAccountTemplatesUiObserver extends ISettingsUiCtrlObserver {
    void onAccTemplateAdded(AccTemplate template);

    void onAccTemplateRemoved(AccTemplate template);

    void onAccTemplateChanged(AccTemplate template);
}
