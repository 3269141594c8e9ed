package com.lanvino.common.controller.settings.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when BroadWorks service data has changed or a full reload has finished (on the main
 * thread).
 */
public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
    void onDataChanged();

    void onReloadDataFinished();
}
