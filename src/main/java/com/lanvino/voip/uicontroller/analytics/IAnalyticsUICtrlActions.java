/*
 * Declares the two analytics entry points available to screens, one taking a predefined event and
 * one a prepared AnalyticsData, plus this controller's UI states.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IAnalyticsUICtrlActions extends IUICtrlEvents {

    void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent);

    void collectAnalyticsData(AnalyticsData data);


    public enum EAnalyticsUIState implements IUIStateEnum {
        eDefault,
        eMainScreen,
        eDetailedScreen
    }
}
