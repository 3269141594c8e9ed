// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Xmpproster {
    class ResourceItem {
        public String presenceStatusText = "";
        public int presenceType;
        public String resource = "";
        public int userActivityGeneralType;
        public int userActivitySpecificType;
    }
    class RosterItem {
        public String address = "";
        public String displayName = "";
        public java.util.List<com.rendator.sdk.pb.nano.Xmpproster.ResourceItem> resource = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmpproster.ResourceItem>();
        public int subscription;
    }
    class XmppCannedPresence {
        public String note = "";
        public int status;
    }
    class XmppRosterEvents {
        public static class ChangeItemAdd {
            public com.rendator.sdk.pb.nano.Xmpproster.RosterItem item;
        }
        public static class ChangeItemRemove {
            public String address = "";
        }
        public static class ChangeItemUpdate {
            public com.rendator.sdk.pb.nano.Xmpproster.RosterItem item;
        }
        public static class XmppRosterErrorEvent {
        }
        public static class XmppRosterPresenceEvent {
            public com.rendator.sdk.pb.nano.Xmpproster.XmppCannedPresence compositeCannedPresence;
            public String resource = "";
            public com.rendator.sdk.pb.nano.Xmpproster.RosterItem rosterItem;
        }
        public static class XmppRosterSubscriptionRequestEvent {
            public String address = "";
        }
        public static class XmppRosterUnsubscriptionRequestEvent {
        }
        public static class XmppRosterUpdateEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemAdd> added = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemAdd>();
            public java.util.List<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemRemove> removed = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemRemove>();
            public java.util.List<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemUpdate> updated = new java.util.ArrayList<com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemUpdate>();
        }
        public static class XmppRosterUpdateFailedEvent {
        }
    }
}
