/*
 * Declares the push controller's operations: a Play Services check, a push timer, the background
 * flag, push server registration and enabling or disabling accounts.
 */
package com.lanvino.common.controller.push;

import android.app.Activity;
import android.support.annotation.NonNull;

public interface IPushCtrlActions {
    boolean checkPlayServices(@NonNull Activity aActivity);

    void startPushTimer(int time);

    void cancelPushTimer();

    void prepareAppShutdown();

    void setIsBackground(boolean isBackground);

    boolean getIsBackground();

    void registerToPushServer(boolean isEnterdCredentials);

    void enableAccounts(String requestType);

    void disableAccount(String nickname);
}
