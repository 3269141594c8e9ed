/*
 * Observer of the analytics UI controller that declares no callbacks of its own.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IAnalyticsUICtrlObserver extends IUICtrlObserver {
}
