/*
 * Passes analytics collection requests from the UI straight to the analytics controller. The
 * constructor registers this object as that controller's observer, and onUiCtrlShutDown removes
 * it.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class AnalyticsUICtrl extends SpecUICtrl<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState>
        implements IAnalyticsUICtrlActions, IAnalyticsCtrlObserver, IUIBaseType.AnalyticsInterface {

    private IAnalyticsCtrlActions mAnalyticsController;
    private IController mController;
    private IUIController mUIController;

    public AnalyticsUICtrl(IController controller, IUIController uiController) {

        mController = controller;
        mUIController = uiController;
        mAnalyticsController = mController.getAnalyticsCtrl().getEvents();

        // This object attaches itself because the class implements IAnalyticsCtrlObserver, so no
        // separate observer object is needed, and the same reference is detached on shutdown.
        mController.getAnalyticsCtrl().getObservable().attachObserver(this);
    }


    @Override
    public IAnalyticsUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        mController.getAnalyticsCtrl().getObservable().detachObserver(this);
        // Once this is cleared, a collectAnalyticsData call after shutdown throws
        // NullPointerException.
        mAnalyticsController = null;
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
        mAnalyticsController.collectAnalyticsData(analyticsEvent);
    }

    @Override
    public void collectAnalyticsData(AnalyticsData data) {
        mAnalyticsController.collectAnalyticsData(data);
    }
}
