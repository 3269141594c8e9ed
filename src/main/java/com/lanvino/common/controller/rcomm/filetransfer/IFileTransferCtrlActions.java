/*
 * Operations on one file transfer, named by its FileTransferDataObject: sending needs the IM
 * session and returns a transfer object; cancelling reports a boolean.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import com.lanvino.common.controller.im.ImSession;

/**
 * What the RCS file transfer offers.
 */
public interface IFileTransferCtrlActions {

	FileTransferDataObject sendFile(FileTransferDataObject aFileTransfer, ImSession aImSession);

	boolean cancelFileTransfer(FileTransferDataObject aFileTransfer);

	void accept(FileTransferDataObject aFileTransfer);

	void reject(FileTransferDataObject aFileTransfer);
}
