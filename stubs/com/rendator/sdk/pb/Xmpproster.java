// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

/**
 * Wraps each nano roster message in a read view that keeps a reference to that message rather than
 * a copy, so a view shows later changes to it. Getters read the public fields directly.
 * Nested-message getters wrap the nested nano object, and list getters build a fresh list of new
 * views on every call.
 */
public interface Xmpproster {
    class ResourceItem {
        private com.rendator.sdk.pb.nano.Xmpproster.ResourceItem nano;
        public ResourceItem(com.rendator.sdk.pb.nano.Xmpproster.ResourceItem nano) { this.nano = nano; }
        public String getPresenceStatusText() { return nano.presenceStatusText; }
        public int getPresenceType() { return nano.presenceType; }
        public String getResource() { return nano.resource; }
        public int getUserActivityGeneralType() { return nano.userActivityGeneralType; }
        public int getUserActivitySpecificType() { return nano.userActivitySpecificType; }
    }
    class RosterItem {
        private com.rendator.sdk.pb.nano.Xmpproster.RosterItem nano;
        public RosterItem(com.rendator.sdk.pb.nano.Xmpproster.RosterItem nano) { this.nano = nano; }
        public String getAddress() { return nano.address; }
        public String getDisplayName() { return nano.displayName; }
        public int getResourceCount() { return nano.resource.size(); }
        /**
         * Each call makes a new ArrayList with a new view for each resource. Adding to or removing
         * from the returned list leaves nano.resource unchanged, but each view still shares its
         * resource message.
         */
        public java.util.List<com.rendator.sdk.pb.Xmpproster.ResourceItem> getResourceList() { java.util.List<com.rendator.sdk.pb.Xmpproster.ResourceItem> l = new java.util.ArrayList<com.rendator.sdk.pb.Xmpproster.ResourceItem>(); for (com.rendator.sdk.pb.nano.Xmpproster.ResourceItem n : nano.resource) l.add(new com.rendator.sdk.pb.Xmpproster.ResourceItem(n)); return l; }
        public int getSubscription() { return nano.subscription; }
    }
    class XmppCannedPresence {
        private com.rendator.sdk.pb.nano.Xmpproster.XmppCannedPresence nano;
        public XmppCannedPresence(com.rendator.sdk.pb.nano.Xmpproster.XmppCannedPresence nano) { this.nano = nano; }
        public String getNote() { return nano.note; }
        public int getStatus() { return nano.status; }
    }
    class XmppRosterEvents {
        public static class ChangeItemAdd {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemAdd nano;
            public ChangeItemAdd(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemAdd nano) { this.nano = nano; }
            /**
             * A null item is replaced by a new empty RosterItem stored in the wrapped message.
             * This getter therefore never wraps null, but reading it changes the message that
             * every sharing view sees.
             */
            public com.rendator.sdk.pb.Xmpproster.RosterItem getItem() { if (nano.item == null) nano.item = new com.rendator.sdk.pb.nano.Xmpproster.RosterItem(); return new com.rendator.sdk.pb.Xmpproster.RosterItem(nano.item); }
        }
        public static class ChangeItemRemove {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemRemove nano;
            public ChangeItemRemove(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemRemove nano) { this.nano = nano; }
            public String getAddress() { return nano.address; }
        }
        public static class ChangeItemUpdate {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemUpdate nano;
            public ChangeItemUpdate(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.ChangeItemUpdate nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Xmpproster.RosterItem getItem() { if (nano.item == null) nano.item = new com.rendator.sdk.pb.nano.Xmpproster.RosterItem(); return new com.rendator.sdk.pb.Xmpproster.RosterItem(nano.item); }
        }
        public static class XmppRosterErrorEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterErrorEvent nano;
            public XmppRosterErrorEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterErrorEvent nano) { this.nano = nano; }
        }
        public static class XmppRosterPresenceEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent nano;
            public XmppRosterPresenceEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Xmpproster.XmppCannedPresence getCompositeCannedPresence() { if (nano.compositeCannedPresence == null) nano.compositeCannedPresence = new com.rendator.sdk.pb.nano.Xmpproster.XmppCannedPresence(); return new com.rendator.sdk.pb.Xmpproster.XmppCannedPresence(nano.compositeCannedPresence); }
            public String getResource() { return nano.resource; }
            public com.rendator.sdk.pb.Xmpproster.RosterItem getRosterItem() { if (nano.rosterItem == null) nano.rosterItem = new com.rendator.sdk.pb.nano.Xmpproster.RosterItem(); return new com.rendator.sdk.pb.Xmpproster.RosterItem(nano.rosterItem); }
        }
        public static class XmppRosterSubscriptionRequestEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent nano;
            public XmppRosterSubscriptionRequestEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent nano) { this.nano = nano; }
            public String getAddress() { return nano.address; }
        }
        public static class XmppRosterUnsubscriptionRequestEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent nano;
            public XmppRosterUnsubscriptionRequestEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent nano) { this.nano = nano; }
        }
        public static class XmppRosterUpdateEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent nano;
            public XmppRosterUpdateEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent nano) { this.nano = nano; }
            /**
             * Index i goes straight to List.get, so any index outside 0 to getAddedCount() minus
             * one throws IndexOutOfBoundsException.
             */
            public com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemAdd getAdded(int i) { return new com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemAdd(nano.added.get(i)); }
            public int getAddedCount() { return nano.added.size(); }
            public com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemRemove getRemoved(int i) { return new com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemRemove(nano.removed.get(i)); }
            public int getRemovedCount() { return nano.removed.size(); }
            public com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemUpdate getUpdated(int i) { return new com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.ChangeItemUpdate(nano.updated.get(i)); }
            public int getUpdatedCount() { return nano.updated.size(); }
        }
        public static class XmppRosterUpdateFailedEvent {
            private com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent nano;
            public XmppRosterUpdateFailedEvent(com.rendator.sdk.pb.nano.Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent nano) { this.nano = nano; }
        }
    }
}
