// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

/**
 * Holds audio codec, device and gain messages as plain public fields. The gain settings start with
 * null rx, tx and speaker configs, and the event lists start empty.
 */
public interface Audio {
    class AudioCodecInfo {
        public String codecName = "";
        public int id;
        public int payloadType;
    }
    class AudioDeviceInfo {
        public String friendlyName = "";
        public int id;
        public int role;
    }
    class AudioEvents {
        public static class AudioCodecListUpdatedEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Audio.AudioCodecInfo> codecInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Audio.AudioCodecInfo>();
        }
        public static class AudioDeviceLevelChangeEvent {
            public int inputDeviceLevel;
            public int outputDeviceLevel;
        }
        public static class AudioDeviceListUpdatedEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo> deviceInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo>();
        }
        public static class AudioDeviceVolumeEvent {
            public boolean micMuted;
        }
        public static class PlaySoundCompleteEvent {
        }
        public static class PlaySoundFailureEvent {
        }
    }
    class GainSettings {
        public com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig rxConfig;
        public com.rendator.sdk.pb.nano.Audio.GainSettings.SpeakerGainConfig spkConfig;
        public com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig txConfig;
        public static class GainConfig {
            public int compressionGaindB;
            public int mode;
            public int targetLeveldB;
        }
        public static class SpeakerGainConfig {
            public boolean enabled;
        }
    }
}
