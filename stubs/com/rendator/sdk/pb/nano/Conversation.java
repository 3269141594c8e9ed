// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

/**
 * Holds call messages as plain objects with public fields: settings, state, media descriptions and
 * the events raised during a call. Statistics nest deeply: an update points to per-channel audio
 * and video entries, which point in turn to codec, counter and stream messages. Lists start as
 * empty ArrayLists, while every nested message field starts null.
 */
public interface Conversation {
    class AudioCodec {
        public int plfreq;
        public String plname = "";
    }
    class ConversationEvents {
        public static class ConversationAdornmentEvent {
            public String method = "";
        }
        public static class ConversationAudioDeviceLevelChangeEvent {
            public int inputDeviceLevel;
            public int outputDeviceLevel;
        }
        public static class ConversationEndedEvent {
            public String callQualityReport = "";
            public int endReason;
            public String signallingEndReason = "";
            public int sipResponseCode;
        }
        public static class ConversationMediaChangeRequestEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Conversation.MediaInfo> remoteMediaInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.MediaInfo>();
        }
        public static class ConversationMediaChangedEvent {
            public boolean localHold;
            public java.util.List<com.rendator.sdk.pb.nano.Conversation.MediaInfo> localMediaInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.MediaInfo>();
            public boolean remoteHold;
            public java.util.List<com.rendator.sdk.pb.nano.Conversation.MediaInfo> remoteMediaInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.MediaInfo>();
        }
        public static class ConversationStateChangeRequestEvent {
        }
        public static class ConversationStateChangedEvent {
            public String alertInfoHeader = "";
            public int conversationState;
            public String remoteAddress = "";
            public String remoteDisplayName = "";
        }
        public static class ConversationStatisticsUpdatedEvent {
            /**
             * Both statistics fields start null, so a newly built update event carries no
             * statistics until the sender fills them.
             */
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics conversationStatistics;
            public com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics jitterBufferStatistics;
        }
        public static class HangupRequestEvent {
        }
        public static class NewConversationEvent {
            public String alertInfoHeader = "";
            public boolean autoAnswer;
            public int conversationToReplace;
            public int conversationType;
            public boolean isCodecsMismatched;
            public String localAddress = "";
            public String remoteAddress = "";
            public String remoteDisplayName = "";
            public java.util.List<com.rendator.sdk.pb.nano.Conversation.MediaInfo> remoteMediaInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.MediaInfo>();
            public boolean isAudioCodecsMismatched;
        }
        public static class RedirectRequestEvent {
            public String targetAddress = "";
        }
        public static class TransferProgressEvent {
            public int progressEventType;
            public int sipResponseCode;
        }
        public static class TransferRequestEvent {
            public String transferTargetAddress = "";
            public int transferTargetConversation;
            public String transferTargetDisplayName = "";
        }
    }
    class ConversationSettings {
        public boolean includePAssertedIdentity;
        public boolean includePPreferredIdentity;
        public int maxRtpPortAudio;
        public int maxRtpPortVideo;
        public int minRtpPortAudio;
        public int minRtpPortVideo;
        public int natTraversalMode;
        public String natTraversalServer = "";
        public int natTraversalServerSource;
        public int prackMode;
        public String sessionName = "";
        public String turnPassword = "";
        public String turnUsername = "";
    }
    class ConversationState {
        public int conversationState;
    }
    class ConversationStatistics {
        public int callQuality;
        public java.util.List<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics> videoChannels = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.VideoStatistics>();
        public java.util.List<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics> audioChannels = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics>();
        public java.util.List<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics> remoteAudioChannels = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics>();
        public java.util.List<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteVideoStatistics> remoteVideoChannels = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteVideoStatistics>();
        public static class AudioStatistics {
            /**
             * Each nested message here starts null, and only discardedPackets has a usable default
             * of zero.
             */
            public com.rendator.sdk.pb.nano.Conversation.AudioCodec decoder;
            public int discardedPackets;
            public com.rendator.sdk.pb.nano.Conversation.AudioCodec encoder;
            public com.rendator.sdk.pb.nano.Conversation.StreamDataCounters streamDataCounters;
            public com.rendator.sdk.pb.nano.Conversation.StreamStatistics streamStatistics;
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetrics;
        }
        public static class RemoteAudioStatistics {
            public com.rendator.sdk.pb.nano.Conversation.Endpoint endpoint;
            public com.rendator.sdk.pb.nano.Conversation.StreamStatistics streamStatistics;
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetrics;
        }
        public static class RemoteVideoStatistics {
            public com.rendator.sdk.pb.nano.Conversation.Endpoint endpoint;
            public com.rendator.sdk.pb.nano.Conversation.StreamStatistics streamStatistics;
        }
        public static class VideoStatistics {
            public com.rendator.sdk.pb.nano.Conversation.VideoCodec decoder;
            public com.rendator.sdk.pb.nano.Conversation.VideoCodec encoder;
            public com.rendator.sdk.pb.nano.Conversation.StreamDataCounters streamDataCounters;
            public com.rendator.sdk.pb.nano.Conversation.StreamStatistics streamStatistics;
        }
        public static class XRVoipMetrics {
            public double mOSCQ;
            public double mOSLQ;
            public int rfactor;
        }
    }
    class Endpoint {
        public String ipAddress = "";
        public int port;
    }
    class JitterBufferStatistics {
        public java.util.List<com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics> audioChannels = new java.util.ArrayList<com.rendator.sdk.pb.nano.Conversation.JitterBufferStatistics.AudioJitterBufferStatistics>();
        public static class AudioJitterBufferStatistics {
            public int currentBufferSizeMs;
        }
    }
    class MediaEncryptionOptions {
        public int mediaEncryptionMode;
        public boolean secureMediaRequired;
    }
    class MediaInfo {
        /**
         * Only the codec and encryption fields are nested messages and start null. Direction and
         * type are plain ints that start at zero.
         */
        public com.rendator.sdk.pb.nano.Conversation.AudioCodec audioCodec;
        public int mediaDirection;
        public com.rendator.sdk.pb.nano.Conversation.MediaEncryptionOptions mediaEncryptionOptions;
        public int mediaType;
        public com.rendator.sdk.pb.nano.Conversation.VideoCodec videoCodec;
    }
    class StreamDataCounters {
        public int bytesReceived;
        public int bytesSent;
        public int packetsReceived;
        public int packetsSent;
    }
    class StreamStatistics {
        public int cumulativeLost;
        public float jitterSamples;
        public int rttMs;
    }
    class VideoCodec {
        public boolean hadwareAccelerated;
        public int height;
        public double maxFramerate;
        public String plname = "";
        public int width;
    }
}
