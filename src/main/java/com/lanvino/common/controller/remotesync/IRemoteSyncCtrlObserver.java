/*
 * Listener contract for remote sync state: connection up or down, account sync disabled, and
 * errors carrying an error and a message.
 */
package com.lanvino.common.controller.remotesync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRemoteSyncCtrlObserver extends IRealCtrlObserver {
    public void onConnected();
    public void onDisconnected();
    public void onSyncAccountsDisabled();
    public void onSyncError(String error, String message);
}
