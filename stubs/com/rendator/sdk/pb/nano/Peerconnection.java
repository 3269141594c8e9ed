// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Peerconnection {
    class PeerConnectionEvents {
        public static class CreateAnswer {
            public int peerConnectionHandle;
            public com.rendator.sdk.pb.nano.Peerconnection.SessionDescription sdp;
        }
        public static class CreateOffer {
            public int peerConnectionHandle;
            public com.rendator.sdk.pb.nano.Peerconnection.SessionDescription sdp;
        }
        public static class SignalingStateChange {
            public int newState;
            public int peerConnectionHandle;
        }
    }
    class PeerConnectionSettings {
        public String certAor = "";
        public int natTraversalMode;
        public String natTraversalServerHostname = "";
        public int natTraversalServerPort;
        public int secureMediaMode;
        public boolean secureMediaRequired;
        public String sessionName = "";
    }
    class RtpTransceiverInit {
        public boolean receive;
        public boolean send;
    }
    class SessionDescription {
        public int sdpLen;
        public String sdpString = "";
        public int sdpType;
    }
}
