package com.lanvino.voip.ui.base;

import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;

/**
 * A screen of the old UI, hosted by MainActivity's ScreenManager.
 */
public interface IBaseScreen {

    /**
     * Lifecycle state of a screen: Unknown -> Created -> Started <-> Stopped -> Destroyed.
     */
    enum EScreenState {
        Unknown,
        Created,
        Started,
        Stopped,
        Destroyed
    }

    /**
     * The screen's inflated layout.
     */
    ViewGroup getScreenLayout();

    /**
     * Identifies this screen and its instance ids, for saving and restoring its state.
     */
    ScreenStateStorage.ScreenKey getScreenKey();

    void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents aEvent);
}
