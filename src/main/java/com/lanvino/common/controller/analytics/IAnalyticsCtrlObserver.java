/*
 * Observer type for the analytics controller; it adds no callbacks.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IAnalyticsCtrlObserver extends IRealCtrlObserver {
}
