package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Defines observer methods to notify the nabsync state.
 */

public interface INabSyncUICtrlObserver extends IUICtrlObserver {

    public void onSyncStarted();

    /**
     * NabSyncUICtrl passes these arguments on unchanged from the sync controller's callback.
     */
    public void onSyncComplete(boolean success, String errorMsg);

}
