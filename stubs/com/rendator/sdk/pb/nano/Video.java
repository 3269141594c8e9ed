// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Video {
    class VideoCodecInfo {
        public String codecName = "";
        public int id;
        public int payloadType;
    }
    class VideoDeviceInfo {
        public int cameraIndex;
        public int orientation;
    }
    class VideoEvents {
        public static class VideoCodecListUpdatedEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Video.VideoCodecInfo> codecInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Video.VideoCodecInfo>();
        }
        public static class VideoDeviceListUpdatedEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Video.VideoDeviceInfo> deviceInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Video.VideoDeviceInfo>();
        }
    }
}
