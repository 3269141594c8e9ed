// Stand-in for the Rendator SDK: callbacks of the SipFileTransfer module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipFileTransfer;
import com.rendator.sdk.SipFileTransferItem;
import com.rendator.sdk.pb.Filetransfer;

public interface SipFileTransferHandler {
    public void onFileTransferConfigured(SipFileTransfer object, Filetransfer.FileTransferEvents.FileTransferConfiguredEvent event);
    public void onFileTransferEnded(SipFileTransfer object, Filetransfer.FileTransferEvents.FileTransferEndedEvent event);
    public void onFileTransferItemEnded(SipFileTransferItem object, Filetransfer.FileTransferEvents.FileTransferItemEndedEvent event);
    public void onFileTransferItemProgress(SipFileTransferItem object, Filetransfer.FileTransferEvents.FileTransferItemProgressEvent event);
    public void onNewFileTransfer(SipFileTransfer object, Filetransfer.FileTransferEvents.NewFileTransferEvent event);
}
