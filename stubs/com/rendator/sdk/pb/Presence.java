// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Presence {
    class PresenceEvents {
        public static class IncomingPresenceStatusEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.IncomingPresenceStatusEvent nano;
            public IncomingPresenceStatusEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.IncomingPresenceStatusEvent nano) { this.nano = nano; }
            public int getStatus() { return nano.status; }
            public com.rendator.sdk.pb.Presence.PresenceStatusUpdate getStatusUpdate() { if (nano.statusUpdate == null) nano.statusUpdate = new com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate(); return new com.rendator.sdk.pb.Presence.PresenceStatusUpdate(nano.statusUpdate); }
            public String getXml() { return nano.xml; }
        }
        public static class NewPresenceSubscriptionEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.NewPresenceSubscriptionEvent nano;
            public NewPresenceSubscriptionEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.NewPresenceSubscriptionEvent nano) { this.nano = nano; }
            public String getRemoteAddress() { return nano.remoteAddress; }
            public int getSubscriptionType() { return nano.subscriptionType; }
        }
        public static class PresencePublicationFailureEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationFailureEvent nano;
            public PresencePublicationFailureEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationFailureEvent nano) { this.nano = nano; }
            public int getReason() { return nano.reason; }
        }
        public static class PresencePublicationRemoveEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationRemoveEvent nano;
            public PresencePublicationRemoveEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationRemoveEvent nano) { this.nano = nano; }
        }
        public static class PresencePublicationSuccessEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationSuccessEvent nano;
            public PresencePublicationSuccessEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresencePublicationSuccessEvent nano) { this.nano = nano; }
        }
        public static class PresenceReadyToSendEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceReadyToSendEvent nano;
            public PresenceReadyToSendEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceReadyToSendEvent nano) { this.nano = nano; }
        }
        public static class PresenceSubscriptionEndedEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceSubscriptionEndedEvent nano;
            public PresenceSubscriptionEndedEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceSubscriptionEndedEvent nano) { this.nano = nano; }
            public int getEndReason() { return nano.endReason; }
            public int getRetryTime() { return nano.retryTime; }
        }
        public static class PresenceSubscriptionStateChangedEvent {
            private com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent nano;
            public PresenceSubscriptionStateChangedEvent(com.rendator.sdk.pb.nano.Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent nano) { this.nano = nano; }
            public int getSubscriptionState() { return nano.subscriptionState; }
        }
    }
    class PresenceStatusUpdate {
        private com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate nano;
        public PresenceStatusUpdate(com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Presence.PresenceStatusUpdate getNano() { return nano; }
    }
    class PresenceSubscriptionSettings {
        private com.rendator.sdk.pb.nano.Presence.PresenceSubscriptionSettings nano;
        public PresenceSubscriptionSettings() { nano = new com.rendator.sdk.pb.nano.Presence.PresenceSubscriptionSettings(); }
        public PresenceSubscriptionSettings(com.rendator.sdk.pb.nano.Presence.PresenceSubscriptionSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Presence.PresenceSubscriptionSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings setExpiresSeconds(int v) { nano.expiresSeconds = v; return this; }
        public com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings setMaxTimeBeforeResubscribeInSeconds(int v) { nano.maxTimeBeforeResubscribeInSeconds = v; return this; }
        public com.rendator.sdk.pb.Presence.PresenceSubscriptionSettings setMinTimeBeforeResubscribeInSeconds(int v) { nano.minTimeBeforeResubscribeInSeconds = v; return this; }
    }
}
