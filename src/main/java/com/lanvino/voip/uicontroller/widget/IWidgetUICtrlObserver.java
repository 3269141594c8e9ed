package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer type of the widget UI controller, which sends no events.
 */
public interface IWidgetUICtrlObserver extends IUICtrlObserver {
}
