// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Filetransfer {
    class FileTransferEvents {
        public static class FileTransferConfiguredEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail> fileItems = new java.util.ArrayList<com.rendator.sdk.pb.nano.Filetransfer.SipFileTransferItemDetail>();
        }
        public static class FileTransferEndedEvent {
        }
        public static class FileTransferItemEndedEvent {
            public int endReason;
        }
        public static class FileTransferItemProgressEvent {
            public int percent;
        }
        public static class NewFileTransferEvent {
            public int fileTransferType;
            public String remoteAddress = "";
        }
    }
    class FileTransferState {
        public String remoteAddress = "";
    }
    class SipFileTransferItemDetail {
        public long fileSizeBytes;
        public int fileTransferItemHandle;
        public String localfileName = "";
    }
}
