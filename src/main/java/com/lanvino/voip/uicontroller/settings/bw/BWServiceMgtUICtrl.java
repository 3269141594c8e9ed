/*
 * Forwards the service management controller's events to the UI observers. The constructor takes
 * that controller from the given controller's events, sets the idle state and attaches itself as
 * an observer. Each of the two controller callbacks is passed on unchanged through notifyObserver.
 * onUiCtrlShutDown detaches and drops the reference, so it must be the last call on the object.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 * Passes the BroadWorks service management controller's events on to the UI observers.
 */
public class BWServiceMgtUICtrl extends SpecUICtrl<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState>
        implements IBWServiceMgtUICtrlActions, IUIBaseType.BWServiceMgt, IBWServiceMgtCtrlObserver {

    /**
     * Set in the constructor and nulled by onUiCtrlShutDown, so it is null after shutdown.
     */
    private IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> mBWServiceMgtCtrl;

    public BWServiceMgtUICtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
        // eIdle is the only constant EBWServiceMgtUIState has.
        mState = EBWServiceMgtUIState.eIdle;
        mBWServiceMgtCtrl = controller.getEvents().getBWServiceMgtCtrl();
        // Callbacks can arrive as soon as the constructor returns; the matching detach is in
        // onUiCtrlShutDown.
        mBWServiceMgtCtrl.getObservable().attachObserver(this);
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public IBWServiceMgtUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        // The detach has to come before the field is nulled, or it would throw a
        // NullPointerException.
        mBWServiceMgtCtrl.getObservable().detachObserver(this);
        mBWServiceMgtCtrl = null;
    }

    @Override
    public void onDataChanged() {
        // Each callback wraps the observer call in an action so that notifyObserver can apply it
        // to each UI observer.
        notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
            @Override
            public void execute(IBWServiceMgtUICtrlObserver observer) {
                observer.onDataChanged();
            }
        });
    }

    @Override
    public void onReloadDataFinished() {
        notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
            @Override
            public void execute(IBWServiceMgtUICtrlObserver observer) {
                observer.onReloadDataFinished();
            }
        });
    }
}
