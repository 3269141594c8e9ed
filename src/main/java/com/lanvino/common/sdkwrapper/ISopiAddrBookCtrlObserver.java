package com.lanvino.common.sdkwrapper;

/**
 * Observer type of SopiAddrBookSubsClient's observer list (the client notifies nobody yet).
 */
public interface ISopiAddrBookCtrlObserver {
}
