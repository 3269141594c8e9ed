/*
 * Connects the UI to the contact sync controller in both directions. UI requests to start a sync,
 * check progress or read the last sync time go straight to the sync controller's actions. The
 * sync-started and sync-complete callbacks from that controller are passed on to this UI
 * controller's own observers. The constructor attaches this instance as an observer of the sync
 * controller, and onUiCtrlShutDown detaches it. Shutdown is needed so callbacks stop reaching a
 * discarded instance.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class NabSyncUICtrl extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState> implements
        INabSyncUICtrlActions,
        INabSyncCtrlObserver,
        IUIBaseType.NabSyncInterface {

    private IController mController;
    private INabSyncCtrlActions mNabSyncController;

    public NabSyncUICtrl(IController aController, IUIController aUIC) {
        mController = aController;
        // The actions interface is fetched once here, and every forwarding method below reuses it.
        mNabSyncController = mController.getNabSyncCtrl().getEvents();
        mController.getNabSyncCtrl().getObservable().attachObserver(this);
    }

    @Override
    public INabSyncUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public void onUiCtrlShutDown() {
        mController.getNabSyncCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void syncContacts(NabSyncController.NabSyncTrigger triggerType) {
        mNabSyncController.syncContacts(triggerType);
    }

    @Override
    public boolean isSyncInProgress() {
        return mNabSyncController.isSyncInProgress();
    }


    @Override
    public void onSyncStarted() {
        notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
            @Override
            public void execute(INabSyncUICtrlObserver aObserver) {
                aObserver.onSyncStarted();
            }
        });
    }

    @Override
    public void onSyncComplete(final boolean success, final String errorMsg) {
        notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
            @Override
            public void execute(INabSyncUICtrlObserver aObserver) {
                aObserver.onSyncComplete(success, errorMsg);
            }
        });
    }

    @Override
    public long getLastSyncTime() {
        return mNabSyncController.getLastSyncTime();
    }
}
