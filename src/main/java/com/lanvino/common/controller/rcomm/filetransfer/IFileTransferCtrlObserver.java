/*
 * One callback per stage of a transfer (pending, waiting to accept, started, progress, completed,
 * canceled), each given the FileTransferDataObject; only the pending callback also receives an
 * ImSession.
 */
package com.lanvino.common.controller.rcomm.filetransfer;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told how file transfers go.
 */
public interface IFileTransferCtrlObserver extends IRealCtrlObserver {

	void onFileTransferPending(FileTransferDataObject aFileTransfer, ImSession aImSession);

	void onFileTransferWaitingToAccept(FileTransferDataObject aFileTransfer);

	void onFileTransferStarted(FileTransferDataObject aFileTransfer);

	void onFileTransferProgress(FileTransferDataObject aFileTransfer);

	void onFileTransferCompleted(FileTransferDataObject aFileTransfer);

	void onFileTransferCanceled(FileTransferDataObject aFileTransfer);
}
