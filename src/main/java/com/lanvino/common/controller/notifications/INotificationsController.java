/*
 * Declares the single operation for posting a titled notification message.
 */
package com.lanvino.common.controller.notifications;

public interface INotificationsController {

    void postNotification(String title, String message);

}
