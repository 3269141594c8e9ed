// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Conversation {
    class AudioCodec {
        private com.rendator.sdk.pb.nano.Conversation.AudioCodec nano;
        public AudioCodec(com.rendator.sdk.pb.nano.Conversation.AudioCodec nano) { this.nano = nano; }
        public int getPlfreq() { return nano.plfreq; }
        public String getPlname() { return nano.plname; }
    }
    class ConversationEvents {
        public static class ConversationAdornmentEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAdornmentEvent nano;
            public ConversationAdornmentEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAdornmentEvent nano) { this.nano = nano; }
            public String getMethod() { return nano.method; }
        }
        public static class ConversationAudioDeviceLevelChangeEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent nano;
            public ConversationAudioDeviceLevelChangeEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationAudioDeviceLevelChangeEvent nano) { this.nano = nano; }
            public int getInputDeviceLevel() { return nano.inputDeviceLevel; }
            public int getOutputDeviceLevel() { return nano.outputDeviceLevel; }
        }
        public static class ConversationEndedEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationEndedEvent nano;
            public ConversationEndedEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationEndedEvent nano) { this.nano = nano; }
            public String getCallQualityReport() { return nano.callQualityReport; }
            public int getEndReason() { return nano.endReason; }
            public String getSignallingEndReason() { return nano.signallingEndReason; }
            public int getSipResponseCode() { return nano.sipResponseCode; }
        }
        public static class ConversationMediaChangeRequestEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangeRequestEvent nano;
            public ConversationMediaChangeRequestEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangeRequestEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> getRemoteMediaInfoList() { java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Conversation.MediaInfo>(); for (com.rendator.sdk.pb.nano.Conversation.MediaInfo n : nano.remoteMediaInfo) l.add(new com.rendator.sdk.pb.Conversation.MediaInfo(n)); return l; }
        }
        public static class ConversationMediaChangedEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangedEvent nano;
            public ConversationMediaChangedEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationMediaChangedEvent nano) { this.nano = nano; }
            public boolean getLocalHold() { return nano.localHold; }
            public java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> getLocalMediaInfoList() { java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Conversation.MediaInfo>(); for (com.rendator.sdk.pb.nano.Conversation.MediaInfo n : nano.localMediaInfo) l.add(new com.rendator.sdk.pb.Conversation.MediaInfo(n)); return l; }
            public boolean getRemoteHold() { return nano.remoteHold; }
            public java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> getRemoteMediaInfoList() { java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Conversation.MediaInfo>(); for (com.rendator.sdk.pb.nano.Conversation.MediaInfo n : nano.remoteMediaInfo) l.add(new com.rendator.sdk.pb.Conversation.MediaInfo(n)); return l; }
        }
        public static class ConversationStateChangeRequestEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangeRequestEvent nano;
            public ConversationStateChangeRequestEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangeRequestEvent nano) { this.nano = nano; }
        }
        public static class ConversationStateChangedEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangedEvent nano;
            public ConversationStateChangedEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStateChangedEvent nano) { this.nano = nano; }
            public String getAlertInfoHeader() { return nano.alertInfoHeader; }
            public int getConversationState() { return nano.conversationState; }
            public String getRemoteAddress() { return nano.remoteAddress; }
            public String getRemoteDisplayName() { return nano.remoteDisplayName; }
        }
        public static class ConversationStatisticsUpdatedEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent nano;
            public ConversationStatisticsUpdatedEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Conversation.ConversationStatistics getConversationStatistics() { if (nano.conversationStatistics == null) nano.conversationStatistics = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics(); return new com.rendator.sdk.pb.Conversation.ConversationStatistics(nano.conversationStatistics); }
            public com.rendator.sdk.pb.Conversation.JitterBufferStatistics getJitterBufferStatistics() { if (nano.jitterBufferStatistics == null) nano.jitterBufferStatistics = new com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics(); return new com.rendator.sdk.pb.Conversation.JitterBufferStatistics(nano.jitterBufferStatistics); }
        }
        public static class HangupRequestEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.HangupRequestEvent nano;
            public HangupRequestEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.HangupRequestEvent nano) { this.nano = nano; }
        }
        public static class NewConversationEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.NewConversationEvent nano;
            public NewConversationEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.NewConversationEvent nano) { this.nano = nano; }
            public String getAlertInfoHeader() { return nano.alertInfoHeader; }
            public boolean getAutoAnswer() { return nano.autoAnswer; }
            public int getConversationToReplace() { return nano.conversationToReplace; }
            public int getConversationType() { return nano.conversationType; }
            public boolean getIsCodecsMismatched() { return nano.isCodecsMismatched; }
            public String getLocalAddress() { return nano.localAddress; }
            public String getRemoteAddress() { return nano.remoteAddress; }
            public String getRemoteDisplayName() { return nano.remoteDisplayName; }
            public java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> getRemoteMediaInfoList() { java.util.List<com.rendator.sdk.pb.Conversation.MediaInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.Conversation.MediaInfo>(); for (com.rendator.sdk.pb.nano.Conversation.MediaInfo n : nano.remoteMediaInfo) l.add(new com.rendator.sdk.pb.Conversation.MediaInfo(n)); return l; }
            public boolean getisAudioCodecsMismatched() { return nano.isAudioCodecsMismatched; }
        }
        public static class RedirectRequestEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.RedirectRequestEvent nano;
            public RedirectRequestEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.RedirectRequestEvent nano) { this.nano = nano; }
            public String getTargetAddress() { return nano.targetAddress; }
        }
        public static class TransferProgressEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferProgressEvent nano;
            public TransferProgressEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferProgressEvent nano) { this.nano = nano; }
            public int getProgressEventType() { return nano.progressEventType; }
            public int getSipResponseCode() { return nano.sipResponseCode; }
        }
        public static class TransferRequestEvent {
            private com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferRequestEvent nano;
            public TransferRequestEvent(com.rendator.sdk.pb.nano.Conversation.ConversationEvents.TransferRequestEvent nano) { this.nano = nano; }
            public String getTransferTargetAddress() { return nano.transferTargetAddress; }
            public int getTransferTargetConversation() { return nano.transferTargetConversation; }
            public String getTransferTargetDisplayName() { return nano.transferTargetDisplayName; }
        }
    }
    class ConversationSettings {
        private com.rendator.sdk.pb.nano.Conversation.ConversationSettings nano;
        public ConversationSettings() { nano = new com.rendator.sdk.pb.nano.Conversation.ConversationSettings(); }
        public ConversationSettings(com.rendator.sdk.pb.nano.Conversation.ConversationSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Conversation.ConversationSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setIncludePAssertedIdentity(boolean v) { nano.includePAssertedIdentity = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setIncludePPreferredIdentity(boolean v) { nano.includePPreferredIdentity = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setMaxRtpPortAudio(int v) { nano.maxRtpPortAudio = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setMaxRtpPortVideo(int v) { nano.maxRtpPortVideo = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setMinRtpPortAudio(int v) { nano.minRtpPortAudio = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setMinRtpPortVideo(int v) { nano.minRtpPortVideo = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setNatTraversalMode(int v) { nano.natTraversalMode = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setNatTraversalServer(String v) { nano.natTraversalServer = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setNatTraversalServerSource(int v) { nano.natTraversalServerSource = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setPrackMode(int v) { nano.prackMode = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setSessionName(String v) { nano.sessionName = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setTurnPassword(String v) { nano.turnPassword = v; return this; }
        public com.rendator.sdk.pb.Conversation.ConversationSettings setTurnUsername(String v) { nano.turnUsername = v; return this; }
    }
    class ConversationState {
        private com.rendator.sdk.pb.nano.Conversation.ConversationState nano;
        public ConversationState(com.rendator.sdk.pb.nano.Conversation.ConversationState nano) { this.nano = nano; }
        public int getConversationState() { return nano.conversationState; }
    }
    class ConversationStatistics {
        private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics nano;
        public ConversationStatistics() { nano = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics(); }
        public ConversationStatistics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics getNano() { return nano; }
        public com.rendator.sdk.pb.Conversation.ConversationStatistics addVideoChannels(com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics v) { nano.videoChannels.add(v.getNano()); return this; }
        public com.rendator.sdk.pb.Conversation.ConversationStatistics.AudioStatistics getAudioChannels(int i) { return new com.rendator.sdk.pb.Conversation.ConversationStatistics.AudioStatistics(nano.audioChannels.get(i)); }
        public int getAudioChannelsCount() { return nano.audioChannels.size(); }
        public com.rendator.sdk.pb.Conversation.ConversationStatistics.RemoteAudioStatistics getRemoteAudioChannels(int i) { return new com.rendator.sdk.pb.Conversation.ConversationStatistics.RemoteAudioStatistics(nano.remoteAudioChannels.get(i)); }
        public int getRemoteAudioChannelsCount() { return nano.remoteAudioChannels.size(); }
        public com.rendator.sdk.pb.Conversation.ConversationStatistics.RemoteVideoStatistics getRemoteVideoChannels(int i) { return new com.rendator.sdk.pb.Conversation.ConversationStatistics.RemoteVideoStatistics(nano.remoteVideoChannels.get(i)); }
        public int getRemoteVideoChannelsCount() { return nano.remoteVideoChannels.size(); }
        public com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics getVideoChannels(int i) { return new com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics(nano.videoChannels.get(i)); }
        public int getVideoChannelsCount() { return nano.videoChannels.size(); }
        public java.util.List<com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics> getVideoChannelsList() { java.util.List<com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics> l = new java.util.ArrayList<com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics>(); for (com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics n : nano.videoChannels) l.add(new com.rendator.sdk.pb.Conversation.ConversationStatistics.VideoStatistics(n)); return l; }
        public static class AudioStatistics {
            private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics nano;
            public AudioStatistics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Conversation.AudioCodec getDecoder() { if (nano.decoder == null) nano.decoder = new com.rendator.sdk.pb.nano.Conversation.AudioCodec(); return new com.rendator.sdk.pb.Conversation.AudioCodec(nano.decoder); }
            public int getDiscardedPackets() { return nano.discardedPackets; }
            public com.rendator.sdk.pb.Conversation.AudioCodec getEncoder() { if (nano.encoder == null) nano.encoder = new com.rendator.sdk.pb.nano.Conversation.AudioCodec(); return new com.rendator.sdk.pb.Conversation.AudioCodec(nano.encoder); }
            public com.rendator.sdk.pb.Conversation.StreamDataCounters getStreamDataCounters() { if (nano.streamDataCounters == null) nano.streamDataCounters = new com.rendator.sdk.pb.nano.Conversation.StreamDataCounters(); return new com.rendator.sdk.pb.Conversation.StreamDataCounters(nano.streamDataCounters); }
            public com.rendator.sdk.pb.Conversation.StreamStatistics getStreamStatistics() { if (nano.streamStatistics == null) nano.streamStatistics = new com.rendator.sdk.pb.nano.Conversation.StreamStatistics(); return new com.rendator.sdk.pb.Conversation.StreamStatistics(nano.streamStatistics); }
            public com.rendator.sdk.pb.Conversation.ConversationStatistics.XRVoipMetrics getXRvoipMetrics() { if (nano.xRvoipMetrics == null) nano.xRvoipMetrics = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics(); return new com.rendator.sdk.pb.Conversation.ConversationStatistics.XRVoipMetrics(nano.xRvoipMetrics); }
        }
        public static class RemoteAudioStatistics {
            private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics nano;
            public RemoteAudioStatistics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Conversation.Endpoint getEndpoint() { if (nano.endpoint == null) nano.endpoint = new com.rendator.sdk.pb.nano.Conversation.Endpoint(); return new com.rendator.sdk.pb.Conversation.Endpoint(nano.endpoint); }
            public com.rendator.sdk.pb.Conversation.StreamStatistics getStreamStatistics() { if (nano.streamStatistics == null) nano.streamStatistics = new com.rendator.sdk.pb.nano.Conversation.StreamStatistics(); return new com.rendator.sdk.pb.Conversation.StreamStatistics(nano.streamStatistics); }
            public com.rendator.sdk.pb.Conversation.ConversationStatistics.XRVoipMetrics getXRvoipMetrics() { if (nano.xRvoipMetrics == null) nano.xRvoipMetrics = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics(); return new com.rendator.sdk.pb.Conversation.ConversationStatistics.XRVoipMetrics(nano.xRvoipMetrics); }
        }
        public static class RemoteVideoStatistics {
            private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteVideoStatistics nano;
            public RemoteVideoStatistics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteVideoStatistics nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Conversation.Endpoint getEndpoint() { if (nano.endpoint == null) nano.endpoint = new com.rendator.sdk.pb.nano.Conversation.Endpoint(); return new com.rendator.sdk.pb.Conversation.Endpoint(nano.endpoint); }
            public com.rendator.sdk.pb.Conversation.StreamStatistics getStreamStatistics() { if (nano.streamStatistics == null) nano.streamStatistics = new com.rendator.sdk.pb.nano.Conversation.StreamStatistics(); return new com.rendator.sdk.pb.Conversation.StreamStatistics(nano.streamStatistics); }
        }
        public static class VideoStatistics {
            private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics nano;
            public VideoStatistics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics getNano() { return nano; }
            public com.rendator.sdk.pb.Conversation.VideoCodec getDecoder() { if (nano.decoder == null) nano.decoder = new com.rendator.sdk.pb.nano.Conversation.VideoCodec(); return new com.rendator.sdk.pb.Conversation.VideoCodec(nano.decoder); }
            public com.rendator.sdk.pb.Conversation.VideoCodec getEncoder() { if (nano.encoder == null) nano.encoder = new com.rendator.sdk.pb.nano.Conversation.VideoCodec(); return new com.rendator.sdk.pb.Conversation.VideoCodec(nano.encoder); }
            public com.rendator.sdk.pb.Conversation.StreamDataCounters getStreamDataCounters() { if (nano.streamDataCounters == null) nano.streamDataCounters = new com.rendator.sdk.pb.nano.Conversation.StreamDataCounters(); return new com.rendator.sdk.pb.Conversation.StreamDataCounters(nano.streamDataCounters); }
            public com.rendator.sdk.pb.Conversation.StreamStatistics getStreamStatistics() { if (nano.streamStatistics == null) nano.streamStatistics = new com.rendator.sdk.pb.nano.Conversation.StreamStatistics(); return new com.rendator.sdk.pb.Conversation.StreamStatistics(nano.streamStatistics); }
        }
        public static class XRVoipMetrics {
            private com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics nano;
            public XRVoipMetrics(com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics nano) { this.nano = nano; }
            public double getMOSCQ() { return nano.mOSCQ; }
            public double getMOSLQ() { return nano.mOSLQ; }
            public int getRfactor() { return nano.rfactor; }
        }
    }
    class Endpoint {
        private com.rendator.sdk.pb.nano.Conversation.Endpoint nano;
        public Endpoint(com.rendator.sdk.pb.nano.Conversation.Endpoint nano) { this.nano = nano; }
        public String getIpAddress() { return nano.ipAddress; }
        public int getPort() { return nano.port; }
    }
    class JitterBufferStatistics {
        private com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics nano;
        public JitterBufferStatistics() { nano = new com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics(); }
        public JitterBufferStatistics(com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics getNano() { return nano; }
        public com.rendator.sdk.pb.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics getAudioChannels(int i) { return new com.rendator.sdk.pb.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics(nano.audioChannels.get(i)); }
        public int getAudioChannelsCount() { return nano.audioChannels.size(); }
        public static class AudioJitterBufferStatistics {
            private com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics nano;
            public AudioJitterBufferStatistics(com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics nano) { this.nano = nano; }
            public int getCurrentBufferSizeMs() { return nano.currentBufferSizeMs; }
        }
    }
    class MediaEncryptionOptions {
        private com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions nano;
        public MediaEncryptionOptions() { nano = new com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions(); }
        public MediaEncryptionOptions(com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions getNano() { return nano; }
        public int getMediaEncryptionMode() { return nano.mediaEncryptionMode; }
        public boolean getSecureMediaRequired() { return nano.secureMediaRequired; }
        public com.rendator.sdk.pb.Conversation.MediaEncryptionOptions setMediaEncryptionMode(int v) { nano.mediaEncryptionMode = v; return this; }
        public com.rendator.sdk.pb.Conversation.MediaEncryptionOptions setSecureMediaRequired(boolean v) { nano.secureMediaRequired = v; return this; }
    }
    class MediaInfo {
        private com.rendator.sdk.pb.nano.Conversation.MediaInfo nano;
        public MediaInfo() { nano = new com.rendator.sdk.pb.nano.Conversation.MediaInfo(); }
        public MediaInfo(com.rendator.sdk.pb.nano.Conversation.MediaInfo nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Conversation.MediaInfo getNano() { return nano; }
        public com.rendator.sdk.pb.Conversation.AudioCodec getAudioCodec() { if (nano.audioCodec == null) nano.audioCodec = new com.rendator.sdk.pb.nano.Conversation.AudioCodec(); return new com.rendator.sdk.pb.Conversation.AudioCodec(nano.audioCodec); }
        public int getMediaDirection() { return nano.mediaDirection; }
        public com.rendator.sdk.pb.Conversation.MediaEncryptionOptions getMediaEncryptionOptions() { if (nano.mediaEncryptionOptions == null) nano.mediaEncryptionOptions = new com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions(); return new com.rendator.sdk.pb.Conversation.MediaEncryptionOptions(nano.mediaEncryptionOptions); }
        public int getMediaType() { return nano.mediaType; }
        public com.rendator.sdk.pb.Conversation.VideoCodec getVideoCodec() { if (nano.videoCodec == null) nano.videoCodec = new com.rendator.sdk.pb.nano.Conversation.VideoCodec(); return new com.rendator.sdk.pb.Conversation.VideoCodec(nano.videoCodec); }
        public com.rendator.sdk.pb.Conversation.MediaInfo setMediaDirection(int v) { nano.mediaDirection = v; return this; }
        public com.rendator.sdk.pb.Conversation.MediaInfo setMediaEncryptionOptions(com.rendator.sdk.pb.Conversation.MediaEncryptionOptions v) { nano.mediaEncryptionOptions = v.getNano(); return this; }
        public com.rendator.sdk.pb.Conversation.MediaInfo setMediaType(int v) { nano.mediaType = v; return this; }
    }
    class StreamDataCounters {
        private com.rendator.sdk.pb.nano.Conversation.StreamDataCounters nano;
        public StreamDataCounters(com.rendator.sdk.pb.nano.Conversation.StreamDataCounters nano) { this.nano = nano; }
        public int getBytesReceived() { return nano.bytesReceived; }
        public int getBytesSent() { return nano.bytesSent; }
        public int getPacketsReceived() { return nano.packetsReceived; }
        public int getPacketsSent() { return nano.packetsSent; }
    }
    class StreamStatistics {
        private com.rendator.sdk.pb.nano.Conversation.StreamStatistics nano;
        public StreamStatistics(com.rendator.sdk.pb.nano.Conversation.StreamStatistics nano) { this.nano = nano; }
        public int getCumulativeLost() { return nano.cumulativeLost; }
        public float getJitterSamples() { return nano.jitterSamples; }
        public int getRttMs() { return nano.rttMs; }
    }
    class VideoCodec {
        private com.rendator.sdk.pb.nano.Conversation.VideoCodec nano;
        public VideoCodec(com.rendator.sdk.pb.nano.Conversation.VideoCodec nano) { this.nano = nano; }
        public boolean getHadwareAccelerated() { return nano.hadwareAccelerated; }
        public int getHeight() { return nano.height; }
        public double getMaxFramerate() { return nano.maxFramerate; }
        public String getPlname() { return nano.plname; }
        public int getWidth() { return nano.width; }
        public com.rendator.sdk.pb.Conversation.VideoCodec setHeight(int v) { nano.height = v; return this; }
        public com.rendator.sdk.pb.Conversation.VideoCodec setWidth(int v) { nano.width = v; return this; }
    }
}
