/*
 * Marker observer interface for the notifications controller; it adds no methods.
 */
package com.lanvino.common.controller.notifications;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INotificationsControllerObserver extends IRealCtrlObserver {

}
