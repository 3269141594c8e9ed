package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Defines actions available for the nabsync ui controller.
 */


public interface INabSyncUICtrlActions extends IUICtrlEvents {

    /**
     * Declares no constants, so this controller has no UI state value to report or switch to.
     */
    enum ENabSyncUIState implements IUIStateEnum {
    }

    /**
     * Starts a contact synchronization.
     * The triggerType determines the Sync behavior.
     *
     * @param triggerType the synchronization behavior type.
     */
    public void syncContacts(NabSyncController.NabSyncTrigger triggerType);

    /**
     * Checks if the synchronization is in progress.
     *
     * @return true if the synchronization is in progress. Otherwise false.
     */
    public boolean isSyncInProgress();

    /**
     * Gets the last synchronization time.
     *
     * @return the time of the last sync operation.
     */
    public long getLastSyncTime();
}
