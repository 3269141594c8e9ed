// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Video {
    class VideoCodecInfo {
        private com.rendator.sdk.pb.nano.Video.VideoCodecInfo nano;
        public VideoCodecInfo(com.rendator.sdk.pb.nano.Video.VideoCodecInfo nano) { this.nano = nano; }
        public String getCodecName() { return nano.codecName; }
        public int getId() { return nano.id; }
        public int getPayloadType() { return nano.payloadType; }
    }
    class VideoDeviceInfo {
        private com.rendator.sdk.pb.nano.Video.VideoDeviceInfo nano;
        public VideoDeviceInfo(com.rendator.sdk.pb.nano.Video.VideoDeviceInfo nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Video.VideoDeviceInfo getNano() { return nano; }
        public int getCameraIndex() { return nano.cameraIndex; }
        public int getOrientation() { return nano.orientation; }
    }
    class VideoEvents {
        public static class VideoCodecListUpdatedEvent {
            private com.rendator.sdk.pb.nano.Video.VideoEvents.VideoCodecListUpdatedEvent nano;
            public VideoCodecListUpdatedEvent(com.rendator.sdk.pb.nano.Video.VideoEvents.VideoCodecListUpdatedEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Video.VideoCodecInfo> getCodecInfoList() { java.util.List<com.rendator.sdk.pb.Video.VideoCodecInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Video.VideoCodecInfo>(); for (com.rendator.sdk.pb.nano.Video.VideoCodecInfo n : nano.codecInfo) l.add(new com.rendator.sdk.pb.Video.VideoCodecInfo(n)); return l; }
        }
        public static class VideoDeviceListUpdatedEvent {
            private com.rendator.sdk.pb.nano.Video.VideoEvents.VideoDeviceListUpdatedEvent nano;
            public VideoDeviceListUpdatedEvent(com.rendator.sdk.pb.nano.Video.VideoEvents.VideoDeviceListUpdatedEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Video.VideoDeviceInfo> getDeviceInfoList() { java.util.List<com.rendator.sdk.pb.Video.VideoDeviceInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Video.VideoDeviceInfo>(); for (com.rendator.sdk.pb.nano.Video.VideoDeviceInfo n : nano.deviceInfo) l.add(new com.rendator.sdk.pb.Video.VideoDeviceInfo(n)); return l; }
        }
    }
}
