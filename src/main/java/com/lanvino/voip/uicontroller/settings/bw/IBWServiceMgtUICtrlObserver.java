package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told when BroadWorks service data has changed or a full reload has finished.
 */
public interface IBWServiceMgtUICtrlObserver extends IUICtrlObserver {
    void onDataChanged();

    void onReloadDataFinished();
}
