// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

/**
 * Wraps file-transfer event, state and item messages in views that have only getters, and each
 * getter returns a field of the wrapped message directly. getFileItemsList builds a new ArrayList
 * of new item views on each call. Adding to or removing from that list does not change the
 * message, but each item view still reads its own underlying item.
 */
public interface Filetransfer {
    class FileTransferEvents {
        public static class FileTransferConfiguredEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent nano;
            public FileTransferConfiguredEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail> getFileItemsList() { java.util.List<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail> l = new java.util.ArrayList<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail>(); for (com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail n : nano.fileItems) l.add(new com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail(n)); return l; }
        }
        public static class FileTransferEndedEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent nano;
            public FileTransferEndedEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent nano) { this.nano = nano; }
        }
        public static class FileTransferItemEndedEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent nano;
            public FileTransferItemEndedEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent nano) { this.nano = nano; }
            public int getEndReason() { return nano.endReason; }
        }
        public static class FileTransferItemProgressEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent nano;
            public FileTransferItemProgressEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent nano) { this.nano = nano; }
            public int getPercent() { return nano.percent; }
        }
        public static class NewFileTransferEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent nano;
            public NewFileTransferEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent nano) { this.nano = nano; }
            public int getFileTransferType() { return nano.fileTransferType; }
            public String getRemoteAddress() { return nano.remoteAddress; }
        }
    }
    class FileTransferState {
        private com.rendator.sdk.pb.nano.Filetransfer.FileTransferState nano;
        public FileTransferState(com.rendator.sdk.pb.nano.Filetransfer.FileTransferState nano) { this.nano = nano; }
        public String getRemoteAddress() { return nano.remoteAddress; }
    }
    class SipFileTransferItemDetail {
        private com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail nano;
        public SipFileTransferItemDetail(com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail nano) { this.nano = nano; }
        public long getFileSizeBytes() { return nano.fileSizeBytes; }
        public int getFileTransferItemHandle() { return nano.fileTransferItemHandle; }
        public String getLocalfileName() { return nano.localfileName; }
    }
}
