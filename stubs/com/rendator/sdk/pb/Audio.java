// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Audio {
    class AudioCodecInfo {
        private com.rendator.sdk.pb.nano.Audio.AudioCodecInfo nano;
        public AudioCodecInfo(com.rendator.sdk.pb.nano.Audio.AudioCodecInfo nano) { this.nano = nano; }
        public String getCodecName() { return nano.codecName; }
        public int getId() { return nano.id; }
        public int getPayloadType() { return nano.payloadType; }
    }
    class AudioDeviceInfo {
        private com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo nano;
        public AudioDeviceInfo(com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo getNano() { return nano; }
        public String getFriendlyName() { return nano.friendlyName; }
        public Integer getId() { return nano.id; }
        public int getRole() { return nano.role; }
    }
    class AudioEvents {
        public static class AudioCodecListUpdatedEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioCodecListUpdatedEvent nano;
            public AudioCodecListUpdatedEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioCodecListUpdatedEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Audio.AudioCodecInfo> getCodecInfoList() { java.util.List<com.rendator.sdk.pb.Audio.AudioCodecInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Audio.AudioCodecInfo>(); for (com.rendator.sdk.pb.nano.Audio.AudioCodecInfo n : nano.codecInfo) l.add(new com.rendator.sdk.pb.Audio.AudioCodecInfo(n)); return l; }
        }
        public static class AudioDeviceLevelChangeEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceLevelChangeEvent nano;
            public AudioDeviceLevelChangeEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceLevelChangeEvent nano) { this.nano = nano; }
            public int getInputDeviceLevel() { return nano.inputDeviceLevel; }
            public int getOutputDeviceLevel() { return nano.outputDeviceLevel; }
        }
        public static class AudioDeviceListUpdatedEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceListUpdatedEvent nano;
            public AudioDeviceListUpdatedEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceListUpdatedEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Audio.AudioDeviceInfo> getDeviceInfoList() { java.util.List<com.rendator.sdk.pb.Audio.AudioDeviceInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Audio.AudioDeviceInfo>(); for (com.rendator.sdk.pb.nano.Audio.AudioDeviceInfo n : nano.deviceInfo) l.add(new com.rendator.sdk.pb.Audio.AudioDeviceInfo(n)); return l; }
        }
        public static class AudioDeviceVolumeEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceVolumeEvent nano;
            public AudioDeviceVolumeEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceVolumeEvent nano) { this.nano = nano; }
            public boolean getMicMuted() { return nano.micMuted; }
        }
        public static class PlaySoundCompleteEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundCompleteEvent nano;
            public PlaySoundCompleteEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundCompleteEvent nano) { this.nano = nano; }
        }
        public static class PlaySoundFailureEvent {
            private com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundFailureEvent nano;
            public PlaySoundFailureEvent(com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundFailureEvent nano) { this.nano = nano; }
        }
    }
    class GainSettings {
        private com.rendator.sdk.pb.nano.Audio.GainSettings nano;
        public GainSettings() { nano = new com.rendator.sdk.pb.nano.Audio.GainSettings(); }
        public GainSettings(com.rendator.sdk.pb.nano.Audio.GainSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Audio.GainSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Audio.GainSettings setRxConfig(com.rendator.sdk.pb.Audio.GainSettings.GainConfig v) { nano.rxConfig = v.getNano(); return this; }
        public com.rendator.sdk.pb.Audio.GainSettings setSpkConfig(com.rendator.sdk.pb.Audio.GainSettings.SpeakerGainConfig v) { nano.spkConfig = v.getNano(); return this; }
        public com.rendator.sdk.pb.Audio.GainSettings setTxConfig(com.rendator.sdk.pb.Audio.GainSettings.GainConfig v) { nano.txConfig = v.getNano(); return this; }
        public static class GainConfig {
            private com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig nano;
            public GainConfig() { nano = new com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig(); }
            public GainConfig(com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Audio.GainSettings.GainConfig getNano() { return nano; }
            public com.rendator.sdk.pb.Audio.GainSettings.GainConfig setCompressionGaindB(int v) { nano.compressionGaindB = v; return this; }
            public com.rendator.sdk.pb.Audio.GainSettings.GainConfig setMode(int v) { nano.mode = v; return this; }
            public com.rendator.sdk.pb.Audio.GainSettings.GainConfig setTargetLeveldB(int v) { nano.targetLeveldB = v; return this; }
        }
        public static class SpeakerGainConfig {
            private com.rendator.sdk.pb.nano.Audio.GainSettings.SpeakerGainConfig nano;
            public SpeakerGainConfig() { nano = new com.rendator.sdk.pb.nano.Audio.GainSettings.SpeakerGainConfig(); }
            public SpeakerGainConfig(com.rendator.sdk.pb.nano.Audio.GainSettings.SpeakerGainConfig nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Audio.GainSettings.SpeakerGainConfig getNano() { return nano; }
            public com.rendator.sdk.pb.Audio.GainSettings.SpeakerGainConfig setEnabled(boolean v) { nano.enabled = v; return this; }
        }
    }
}
