/*
 * Declares the SMS sync controller: starting, pausing and resuming sync, scheduling and success
 * times, loading older messages for a session, and converting an SmsMessage into an
 * InstantMessage.
 */
package com.lanvino.common.controller.im.rogers;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

import java.util.Date;

public interface ISmsSyncCtrlActions {
    void startSmsSync();
    boolean getIsSmsSyncScheduled();
    void setIsSmsSyncScheduled(boolean isSmsSyncScheduled);
    boolean canRequestMoreMessages();
    void requestSmsMessagesOlderOrEqual(ImSession session, int aAmountToLoad, int aMinNumberOfMessagesToShow);
    void pauseSmsSync();
    void resumeSmsSync();
    Date getLastSuccessfulSyncTime();
    void smsSyncSucceeded(Date aSyncTime);
    Date getSmsSyncRequestDate();
    InstantMessage convertSmsMsgToInstantMsg(ImSession session, SmsMessage aMessage);
}
