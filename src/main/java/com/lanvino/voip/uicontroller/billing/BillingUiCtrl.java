/*
 * Bridges the billing controller and the billing UI. Action calls from screens are delegated to
 * the billing controller's events. Because the class is itself an IBillingCtrlObserver, the
 * billing controller's callbacks arrive here and are rebroadcast to the UI observers. The
 * constructor sets the starting state and attaches this object to the billing observable.
 * onUiCtrlShutDown detaches it and clears both controller references, so any action method called
 * after shutdown throws NullPointerException.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class BillingUiCtrl
extends SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>
implements IBillingUiCtrlActions, IUIBaseType.Billing, IBillingCtrlObserver
{

    /**
     * Holds the whole real-controller pair rather than only its events, because attach and detach
     * need getObservable and every action needs getEvents.
     */
    private IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingController;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;

    public BillingUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
        // mState is inherited from SpecUICtrl and starts as eIdle before the observer is attached.
        mState = IBillingUiCtrlActions.EBillingUiCtrlState.eIdle;
        mCtrl = ctrl;
            
        mBillingController = mCtrl.getEvents().getBillingCtrl();
        mBillingController.getObservable().attachObserver(this);
    }
        
    @Override
    public IBillingUiCtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaching must come before nulling mBillingController, because the observable is reached
        // through that reference.
        mBillingController.getObservable().detachObserver(this);
        mCtrl = null;
        mBillingController = null;
    }

    ////////////////////////////////////////////////////////////////////////////	 
    // UI CTRL ACTIONS    
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isPurchased(EBillingItem item) {
        // Each action reads getEvents() on every call rather than caching it, as the AirWatch and
        // analytics UI controllers do.
        return mBillingController.getEvents().isPurchased(item);
    }

    @Override
    public void purchase(EBillingItem billingItem, Context activityContext) {
        mBillingController.getEvents().purchase(billingItem, activityContext);
    }

    @Override
    public Boolean isBillingSupported() {
        // If the billing controller returns null, it reaches callers unchanged, and unboxing it
        // into a boolean would throw NullPointerException.
        return mBillingController.getEvents().isBillingSupported();
    }

    @Override
    public BillingNotification getPendingNotification() {
        return mBillingController.getEvents().getPendingNotification();
    }

    @Override
    public void supressNotifications(BillingNotification.EBillingNotificationType notificationType, boolean suppress) {
        mBillingController.getEvents().supressNotifications(notificationType, suppress);
    }

    @Override
    public boolean handleActivityResult(int requestCode, final int resultCode, final Intent data) {
        return mBillingController.getEvents().handleActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////////////    
    // from BillingController TO UI    
    ////////////////////////////////////////////////////////////////////////////     

    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
        // Billing callbacks are not acted on here; each one is re-sent unchanged to the UI
        // observers through notifyObserver.
        fireOnItemPurchasedStateChange(item, purchased);
    }

    @Override
    public void onBillingNotificationPending() {
        fireOnBillingNotificationPending();
    }

    ////////////////////////////////////////////////////////////////////////////    
    // NOTIFY OBSERVERS    
    ////////////////////////////////////////////////////////////////////////////  

    private void fireOnItemPurchasedStateChange(final EBillingItem item, final boolean purchased) {
        notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
            @Override
            public void execute(IBillingUiCtrlObserver aObserver) {
                aObserver.onItemPurchasedStateChange(item, purchased);
            }
        });
    }

    private void fireOnBillingNotificationPending() {
        notifyObserver(new INotificationAction<IBillingUiCtrlObserver>() {
            @Override
            public void execute(IBillingUiCtrlObserver aObserver) {
                aObserver.onBillingNotificationPending();
            }
        });
    }

}
