/*
 * Plain holder for one file transfer item as the controller and its observers see it: account,
 * remote address, local path, size, direction, SDK handle and progress. Every constructor goes
 * through init, which adds a sip: prefix to a non-empty address, and getCleanAddress strips that
 * prefix again.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import android.text.TextUtils;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;

public class FileTransferDataObject {

    public enum FileTransferType{
        Incoming,
        Outgoing,
    }

    public String accountId;
    public String address;
    public long fileSize;
    public String filePath;
    /**
     * -1 means there is no SDK handle yet; the controller assigns one in sendFile, and
     * cancelFileTransfer refuses objects still at -1.
     */
    public int handle = -1;
    public FileTransferType type;
    public int progress = 0;

    /**
     * A null message yields handle -1, progress -1, a null type and null strings. Any message type
     * other than IncomingFileTransfer is taken as Outgoing.
     */
    public FileTransferDataObject(InstantMessage message) {
        String accountId     = null;
        String address       = null;
        String filePath      = null;
        long fileSize          = 0;
        FileTransferType type = null;
        int handle            = -1;
        int progress          = -1;

        if (message != null) {
            filePath = message.getFilePath();

            if(message.getMessageType() == InstantMessage.EInstantMessageType.IncomingFileTransfer)
                type = FileTransferType.Incoming;
            else
                type = FileTransferType.Outgoing;

            handle = message.getFileTransferHandle();
            progress = message.getFileProgress();
            fileSize = message.getFileSize();

            ImSession imSession = message.getImSession();
            if (imSession != null) {
                accountId = imSession.getAccountId();
                address = imSession.getRemoteAddress();
            }
        }

        init (accountId, address, filePath, fileSize, type, handle, progress);
    }

    public FileTransferDataObject(String accountId, String address, String filePath, long fileSize, FileTransferType type, int handle, int progress) {
        init (accountId, address, filePath, fileSize, type, handle, progress);
    }

    /**
     * Short form for a new transfer: size 0, handle -1, progress 0.
     */
    public FileTransferDataObject(String accountId, String address, String filePath, FileTransferType type) {
        init (accountId, address, filePath, 0, type, -1, 0);
    }

    /**
     * The copy also goes through init; the address already has its prefix, so it is kept
     * unchanged.
     */
    public FileTransferDataObject copy() {
        return new FileTransferDataObject (accountId, address, filePath, fileSize, type, handle, progress);
    }

    private void init(String accountId, String address, String filePath, long fileSize, FileTransferType type, int handle, int progress) {
        this.accountId = accountId;
        this.address = address;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.type = type;
        this.handle = handle;
        this.progress = progress;
        fixAddress();
    }

    /**
     * Removes one leading sip: prefix; for example, sip:1234 gives 1234. A null or empty address
     * is returned as it is.
     */
    public String getCleanAddress() {
        final String SIP_PREFIX = "sip:";

        String retValue = address;
        if (TextUtils.isEmpty(retValue) == false) {
            if (retValue.startsWith(SIP_PREFIX) == true) {
                retValue = retValue.substring(SIP_PREFIX.length(), retValue.length());
            }
        }

        return retValue;
    }

    /**
     * For example, 1234 becomes sip:1234; a null or empty address stays as it is.
     */
    private void fixAddress() {
        final String SIP_PREFIX = "sip:";
        if(!TextUtils.isEmpty(address) && !address.startsWith(SIP_PREFIX)) {
            address = SIP_PREFIX + address;
        }
    }
}
