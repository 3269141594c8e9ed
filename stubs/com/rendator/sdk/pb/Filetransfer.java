// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Filetransfer {
    class FileTransferEvents {
        private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents nano;
        public FileTransferEvents() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents(); }
        public FileTransferEvents(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents getNano() { return nano; }
        public static class FileTransferConfiguredEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent nano;
            public FileTransferConfiguredEvent() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent(); }
            public FileTransferConfiguredEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferConfiguredEvent getNano() { return nano; }
            public java.util.List<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail> getFileItemsList() { java.util.List<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail> l = new java.util.ArrayList<com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail>(); for (com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail n : nano.fileItems) l.add(new com.rendator.sdk.pb.Filetransfer.SipFileTransferItemDetail(n)); return l; }
        }
        public static class FileTransferEndedEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent nano;
            public FileTransferEndedEvent() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent(); }
            public FileTransferEndedEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferEndedEvent getNano() { return nano; }
        }
        public static class FileTransferItemEndedEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent nano;
            public FileTransferItemEndedEvent() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent(); }
            public FileTransferItemEndedEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemEndedEvent getNano() { return nano; }
            public int getEndReason() { return nano.endReason; }
        }
        public static class FileTransferItemProgressEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent nano;
            public FileTransferItemProgressEvent() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent(); }
            public FileTransferItemProgressEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.FileTransferItemProgressEvent getNano() { return nano; }
            public int getPercent() { return nano.percent; }
        }
        public static class NewFileTransferEvent {
            private com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent nano;
            public NewFileTransferEvent() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent(); }
            public NewFileTransferEvent(com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Filetransfer.FileTransferEvents.NewFileTransferEvent getNano() { return nano; }
            public int getFileTransferType() { return nano.fileTransferType; }
            public String getRemoteAddress() { return nano.remoteAddress; }
        }
    }
    class FileTransferState {
        private com.rendator.sdk.pb.nano.Filetransfer.FileTransferState nano;
        public FileTransferState() { nano = new com.rendator.sdk.pb.nano.Filetransfer.FileTransferState(); }
        public FileTransferState(com.rendator.sdk.pb.nano.Filetransfer.FileTransferState nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Filetransfer.FileTransferState getNano() { return nano; }
        public String getRemoteAddress() { return nano.remoteAddress; }
    }
    class SipFileTransferItemDetail {
        private com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail nano;
        public SipFileTransferItemDetail() { nano = new com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail(); }
        public SipFileTransferItemDetail(com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail getNano() { return nano; }
        public long getFileSizeBytes() { return nano.fileSizeBytes; }
        public int getFileTransferItemHandle() { return nano.fileTransferItemHandle; }
        public String getLocalfileName() { return nano.localfileName; }
    }
}
