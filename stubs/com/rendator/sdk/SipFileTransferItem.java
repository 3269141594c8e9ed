// Stand-in for the Rendator SDK: one file of a file transfer.
package com.rendator.sdk;

import java.io.File;

public class SipFileTransferItem {

    private final SipFileTransfer mTransfer;
    private final int mHandle;

    SipFileTransferItem(SipFileTransfer transfer, int handle) {
        mTransfer = transfer;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    /** The file is received into the given file when the transfer is accepted. */
    public void acceptItem(File destination) {
        SipSdk.call("Presence", "acceptItem", mTransfer.handle(), mHandle, destination);
    }

    public void rejectItem() {
        SipSdk.call("Presence", "rejectItem", mTransfer.handle(), mHandle);
    }
}
