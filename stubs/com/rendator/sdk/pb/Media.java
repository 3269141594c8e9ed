// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Media {
    class MediaStackSettings {
        private com.rendator.sdk.pb.nano.Media.MediaStackSettings nano;
        public MediaStackSettings() { nano = new com.rendator.sdk.pb.nano.Media.MediaStackSettings(); }
        public MediaStackSettings(com.rendator.sdk.pb.nano.Media.MediaStackSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Media.MediaStackSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Media.MediaStackSettings setStreamType(int v) { nano.streamType = v; return this; }
    }
}
