// Stand-in for the Rendator SDK: a file transfer between two SIP accounts.
package com.rendator.sdk;

import com.rendator.sdk.pb.Filetransfer;

import java.io.File;

public class SipFileTransfer {

    private final SipFileTransferApi mApi;
    private final int mHandle;

    SipFileTransfer(SipFileTransferApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    SipFileTransferApi api() {
        return mApi;
    }

    public Filetransfer.FileTransferState getState() {
        return new Filetransfer.FileTransferState((com.rendator.sdk.pb.nano.Filetransfer.FileTransferState) SipSdk.call("Presence", "state", mHandle));
    }

    public void addParticipant(String address) {
        SipSdk.call("Presence", "addParticipant", mHandle, address);
    }

    public SipFileTransferItem newFileTransferItem(File file) {
        return item(SipSdk.callInt("Presence", "newItem", mHandle, file));
    }

    public SipFileTransferItem getFileTransferItem(int handle) {
        return item(handle);
    }

    synchronized SipFileTransferItem item(int handle) {
        final Object known = SipSdk.find(handle);
        if (known instanceof SipFileTransferItem) {
            return (SipFileTransferItem) known;
        }
        final SipFileTransferItem item = new SipFileTransferItem(this, handle);
        SipSdk.register(handle, item);
        return item;
    }

    public void start() {
        SipSdk.call("Presence", "start", mHandle);
    }

    /** Asks the sender for the items of an incoming transfer (they arrive in the configured event). */
    public void provisionalAccept() {
        SipSdk.call("Presence", "provisionalAccept", mHandle);
    }

    /** Receives the items accepted so far. */
    public void accept() {
        SipSdk.call("Presence", "accept", mHandle);
    }

    public void end() {
        SipSdk.call("Presence", "end", mHandle);
    }
}
