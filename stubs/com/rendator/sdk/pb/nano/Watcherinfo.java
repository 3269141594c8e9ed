// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Watcherinfo {
    class Watcher {
        public String displayName = "";
        public String event = "";
        public String status = "";
        public String watcherURI = "";
    }
    class WatcherInfoEventState {
        public String eventPackage = "";
        public int expiresTimeMs;
        public String mimeSubType = "";
        public String mimeType = "";
        public com.rendator.sdk.pb.nano.Watcherinfo.WatcherInformation watcherInformation;
    }
    class WatcherInfoEventSubscriptionSettings {
        public boolean eow;
        public int expiresSeconds;
    }
    class WatcherInfoEvents {
        public static class ErrorEvent {
        }
        public static class IncomingWatcherInfoEvent {
            public com.rendator.sdk.pb.nano.Watcherinfo.WatcherInfoEventState watcherInfoEventState;
        }
        public static class NewSubscriptionEvent {
        }
        public static class NotifyWatcherInfoFailureEvent {
        }
        public static class NotifyWatcherInfoSuccessEvent {
        }
        public static class SubscriptionEndedEvent {
        }
        public static class SubscriptionStateChangedEvent {
        }
    }
    class WatcherInformation {
        public boolean eow;
        public String state = "";
        public com.rendator.sdk.pb.nano.Watcherinfo.WatcherList[] watcherLists;
    }
    class WatcherList {
        public String package_ = "";
        public String resource = "";
        public com.rendator.sdk.pb.nano.Watcherinfo.Watcher[] watchers;
    }
}
