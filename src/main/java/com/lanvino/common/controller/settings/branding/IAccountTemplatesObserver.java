package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

/**
 * Told when the set of account templates changes (for example after the ITSP list is fetched).
 */
public interface IAccountTemplatesObserver extends ISettingsCtrlObserver {
    void onAccTemplateAdded(AccTemplate template);

    void onAccTemplateRemoved(AccTemplate template);

    void onAccTemplateChanged(AccTemplate template);
}
