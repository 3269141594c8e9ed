// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Presence {
    class PresenceEvents {
        public static class IncomingPresenceStatusEvent {
            public int status;
            public com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate statusUpdate;
            public String xml = "";
        }
        public static class NewPresenceSubscriptionEvent {
            public String remoteAddress = "";
            public int subscriptionType;
        }
        public static class PresencePublicationFailureEvent {
            public int reason;
        }
        public static class PresencePublicationRemoveEvent {
        }
        public static class PresencePublicationSuccessEvent {
        }
        public static class PresenceReadyToSendEvent {
        }
        public static class PresenceSubscriptionEndedEvent {
            public int endReason;
            public int retryTime;
        }
        public static class PresenceSubscriptionStateChangedEvent {
            public int subscriptionState;
        }
    }
    class PresenceStatusUpdate {
        public String note = "";
    }
    class PresenceSubscriptionSettings {
        public int expiresSeconds;
        public int maxTimeBeforeResubscribeInSeconds;
        public int minTimeBeforeResubscribeInSeconds;
    }
}
