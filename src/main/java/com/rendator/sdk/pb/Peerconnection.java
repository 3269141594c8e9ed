/*
 * Wraps generated nano peer connection messages in thin Java classes and defines the int codes
 * their fields carry. Event classes take a received message and expose its fields read-only. The
 * session description, transceiver and settings classes create or wrap a message and write to it
 * through chained setters that return this, and getNano hands out that same live message. No
 * wrapper copies its message, so a change made through a wrapper is seen by every holder of that
 * message.
 */
package com.rendator.sdk.pb;

public interface Peerconnection {

    /**
     * Interface fields are implicitly public static final. Each group of codes starts at 0, so an
     * int value of 0 reads as the first code of its group, such as None, Offer, Audio or Stable.
     */
    final int PCSecureMediaMode_None = 0;
    final int PCSecureMediaMode_SDES = 1;
    final int PCSecureMediaMode_DTLS = 2;
    final int PCNatTraversalMode_None = 0;
    final int PCNatTraversalMode_STUN = 1;
    final int PCNatTraversalMode_TURN = 2;
    final int PCNatTraversalMode_Auto = 3;
    final int PCMediaDirection_None = 0;
    final int PCMediaDirection_SendRecv = 1;
    final int PCMediaDirection_SendOnly = 2;
    final int PCMediaDirection_RecvOnly = 3;
    final int PCMediaDirection_Inactive = 4;
    final int PCSessionDescriptionType_Offer = 0;
    final int PCSessionDescriptionType_Answer = 1;
    final int PCSessionDescriptionType_Pranswer = 2;
    final int PCMediaType_Audio = 0;
    final int PCMediaType_Video = 1;
    /**
     * getNewState returns a raw int to compare against these codes; nothing here checks that it
     * lies in 0 to 5.
     */
    final int PCSignalingState_Stable = 0;
    final int PCSignalingState_HaveLocalOffer = 1;
    final int PCSignalingState_HaveRemoteOffer = 2;
    final int PCSignalingState_HaveLocalPranswer = 3;
    final int PCSignalingState_HaveRemotePranswer = 4;
    final int PCSignalingState_Closed = 5;

    /**
     * Classes nested in an interface are implicitly public and static, so these event wrappers are
     * built with new and need no outer instance.
     */
    class PeerConnectionEvents {

        public static class SignalingStateChange {

            /**
             * Stores the given message without copying; each getter reads its field at call time.
             */
            public SignalingStateChange(com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.SignalingStateChange nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.SignalingStateChange nano;

            public int getPeerConnectionHandle() {
                return nano.peerConnectionHandle;
            }

            public int getNewState() {
                return nano.newState;
            }
        }

        public static class CreateAnswer {

            public CreateAnswer(com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.CreateAnswer nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.CreateAnswer nano;

            public int getPeerConnectionHandle() {
                return nano.peerConnectionHandle;
            }

            /**
             * Returns null when the message has no sdp. Otherwise it returns a new wrapper on each
             * call around the same sdp message, so setters on the result change this event's data,
             * and two calls give distinct wrapper objects that share one message.
             */
            public SessionDescription getSdp() {
                return nano.sdp == null ? null : new SessionDescription(nano.sdp);
            }
        }

        public static class CreateOffer {

            public CreateOffer(com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.CreateOffer nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionEvents.CreateOffer nano;

            public int getPeerConnectionHandle() {
                return nano.peerConnectionHandle;
            }

            /**
             * Same as CreateAnswer.getSdp: a missing sdp gives null, otherwise a fresh wrapper
             * over the shared sdp message.
             */
            public SessionDescription getSdp() {
                return nano.sdp == null ? null : new SessionDescription(nano.sdp);
            }
        }
    }

    class SessionDescription {

        /**
         * Starts from a new empty message, for building a description to send; the other
         * constructor wraps an existing message instead.
         */
        public SessionDescription() {
            nano = new com.rendator.sdk.pb.nano.Peerconnection.SessionDescription();
        }

        public SessionDescription(com.rendator.sdk.pb.nano.Peerconnection.SessionDescription nano) {
            this.nano = nano;
        }

        private com.rendator.sdk.pb.nano.Peerconnection.SessionDescription nano;

        public com.rendator.sdk.pb.nano.Peerconnection.SessionDescription getNano() {
            return nano;
        }

        public String getSdpString() {
            return nano.sdpString;
        }

        /**
         * Writes only sdpString and does not update sdpLen, so after setSdpString("v=0") getSdpLen
         * still returns its earlier value.
         */
        public SessionDescription setSdpString(String sdpString) {
            nano.sdpString = sdpString;

            return this;
        }

        public int getSdpLen() {
            return nano.sdpLen;
        }

        public SessionDescription setSdpLen(int sdpLen) {
            nano.sdpLen = sdpLen;

            return this;
        }

        public int getSdpType() {
            return nano.sdpType;
        }

        /**
         * Takes one of the PCSessionDescriptionType codes, 0 to 2, and stores it without a range
         * check.
         */
        public SessionDescription setSdpType(int sdpType) {
            nano.sdpType = sdpType;

            return this;
        }
    }

    /**
     * Builds the transceiver init message through chained setters; the message exists from
     * construction, so getNano never returns null.
     */
    class RtpTransceiverInit {

        private com.rendator.sdk.pb.nano.Peerconnection.RtpTransceiverInit nano = new com.rendator.sdk.pb.nano.Peerconnection.RtpTransceiverInit();

        public com.rendator.sdk.pb.nano.Peerconnection.RtpTransceiverInit getNano() {
            return nano;
        }

        public RtpTransceiverInit setSend(boolean send) {
            nano.send = send;
            return this;
        }

        public RtpTransceiverInit setReceive(boolean receive) {
            nano.receive = receive;
            return this;
        }
    }

    /**
     * Collects settings in a message created along with the object, and each setter returns this
     * so calls can chain, for example new
     * PeerConnectionSettings().setSessionName(n).setNatTraversalMode(PCNatTraversalMode_STUN).
     */
    class PeerConnectionSettings {

        private com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionSettings nano = new com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionSettings();

        public com.rendator.sdk.pb.nano.Peerconnection.PeerConnectionSettings getNano() {
            return nano;
        }

        public PeerConnectionSettings setSessionName(String sessionName) {
            nano.sessionName = sessionName;

            return this;
        }

        /**
         * Has no set prefix but works like the other setters: it stores the flag and returns this.
         */
        public PeerConnectionSettings secureMediaRequired(boolean secureMediaRequired) {
            nano.secureMediaRequired = secureMediaRequired;

            return this;
        }

        /**
         * Expects a PCSecureMediaMode code and stores it as given, with no check.
         */
        public PeerConnectionSettings setSecureMediaMode(int secureMediaMode) {
            nano.secureMediaMode = secureMediaMode;

            return this;
        }

        public PeerConnectionSettings setCertAor(String certAor) {
            nano.certAor = certAor;

            return this;
        }

        /**
         * Expects a PCNatTraversalMode code, 0 to 3; the hostname and port setters below fill
         * their own fields and are independent of this one.
         */
        public PeerConnectionSettings setNatTraversalMode(int natTraversalMode) {
            nano.natTraversalMode = natTraversalMode;

            return this;
        }

        public PeerConnectionSettings setNatTraversalServerHostname(String natTraversalServerHostname) {
            nano.natTraversalServerHostname = natTraversalServerHostname;

            return this;
        }

        /**
         * The port is stored as a plain int with no range check.
         */
        public PeerConnectionSettings setNatTraversalServerPort(int natTraversalServerPort) {
            nano.natTraversalServerPort = natTraversalServerPort;

            return this;
        }
    }

}
