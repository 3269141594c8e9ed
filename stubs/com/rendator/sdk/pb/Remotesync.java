// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Remotesync {
    class RemoteSyncConversationThreadItem {
        private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncConversationThreadItem nano;
        public RemoteSyncConversationThreadItem(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncConversationThreadItem nano) { this.nano = nano; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem getLatestMessage() { if (nano.latestMessage == null) nano.latestMessage = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem(); return new com.rendator.sdk.pb.Remotesync.RemoteSyncItem(nano.latestMessage); }
        public Integer getUnreadMessages() { return nano.unreadMessages; }
    }
    class RemoteSyncEvents {
        public static class ConnectionStateEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConnectionStateEvent nano;
            public ConnectionStateEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConnectionStateEvent nano) { this.nano = nano; }
            public int getCurrentState() { return nano.currentState; }
            public int getPreviousState() { return nano.previousState; }
        }
        public static class ConversationUpdatedEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent nano;
            public ConversationUpdatedEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent nano) { this.nano = nano; }
            public String getConversationID() { return nano.conversationID; }
            public long getHighestClientCreatedTime() { return nano.highestClientCreatedTime; }
            public int getRequestID() { return nano.requestID; }
            public long getRevision() { return nano.revision; }
            public boolean getSetItemsDeleted() { return nano.setItemsDeleted; }
            public boolean getSetItemsRead() { return nano.setItemsRead; }
        }
        public static class FetchConversationsCompleteEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent nano;
            public FetchConversationsCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem> getItemsList() { java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem> l = new java.util.ArrayList<com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem>(); for (com.rendator.sdk.pb.nano.Remotesync.RemoteSyncConversationThreadItem n : nano.items) l.add(new com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem(n)); return l; }
            public long getRequestID() { return nano.requestID; }
            public int getRequestOffset() { return nano.requestOffset; }
        }
        public static class FetchRangeCompleteEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent nano;
            public FetchRangeCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent nano) { this.nano = nano; }
            public int getItemsCount() { return nano.items.size(); }
            public java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItem> getItemsList() { java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItem> l = new java.util.ArrayList<com.rendator.sdk.pb.Remotesync.RemoteSyncItem>(); for (com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem n : nano.items) l.add(new com.rendator.sdk.pb.Remotesync.RemoteSyncItem(n)); return l; }
            public int getRequestOffset() { return nano.requestOffset; }
        }
        public static class MessageCountEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.MessageCountEvent nano;
            public MessageCountEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.MessageCountEvent nano) { this.nano = nano; }
            public int getTotal() { return nano.total; }
            public int getUnread() { return nano.unread; }
        }
        public static class NotificationUpdateEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.NotificationUpdateEvent nano;
            public NotificationUpdateEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.NotificationUpdateEvent nano) { this.nano = nano; }
            public int getItemsCount() { return nano.items.size(); }
            public java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItem> getItemsList() { java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItem> l = new java.util.ArrayList<com.rendator.sdk.pb.Remotesync.RemoteSyncItem>(); for (com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem n : nano.items) l.add(new com.rendator.sdk.pb.Remotesync.RemoteSyncItem(n)); return l; }
            public long getRevision() { return nano.revision; }
        }
        public static class OnErrorEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent nano;
            public OnErrorEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.OnErrorEvent nano) { this.nano = nano; }
            public String getErrorCode() { return nano.errorCode; }
            public String getErrorMessage() { return nano.errorMessage; }
            public int getRequestID() { return nano.requestID; }
        }
        public static class SetAccountsEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SetAccountsEvent nano;
            public SetAccountsEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SetAccountsEvent nano) { this.nano = nano; }
            public int getRequestID() { return nano.requestID; }
        }
        public static class SyncItemsCompleteEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent nano;
            public SyncItemsCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent nano) { this.nano = nano; }
            public java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate> getItemsList() { java.util.List<com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate> l = new java.util.ArrayList<com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate>(); for (com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate n : nano.items) l.add(new com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate(n)); return l; }
            public long getRevision() { return nano.revision; }
        }
        public static class TimestampDeltaEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.TimestampDeltaEvent nano;
            public TimestampDeltaEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.TimestampDeltaEvent nano) { this.nano = nano; }
            public long getTimestampDelta() { return nano.timestampDelta; }
        }
        public static class UpdateItemCompleteEvent {
            private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent nano;
            public UpdateItemCompleteEvent(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate getDelta() { if (nano.delta == null) nano.delta = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate(); return new com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate(nano.delta); }
            public long getRevision() { return nano.revision; }
        }
    }
    class RemoteSyncItem {
        private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem nano;
        public RemoteSyncItem() { nano = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem(); }
        public RemoteSyncItem(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem getNano() { return nano; }
        public String getAccount() { return nano.account; }
        public long getClientTimestamp() { return nano.clientTimestamp; }
        public String getContent() { return nano.content; }
        public String getConversationID() { return nano.conversationID; }
        public String getFrom() { return nano.from; }
        public boolean getItemDeleted() { return nano.itemDeleted; }
        public boolean getItemRead() { return nano.itemRead; }
        public int getItemType() { return nano.itemType; }
        public long getServerID() { return nano.serverID; }
        public String getTo() { return nano.to; }
        public String getUniqueID() { return nano.uniqueID; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setAccount(String v) { nano.account = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setClientID(String v) { nano.clientID = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setClientTimestamp(long v) { nano.clientTimestamp = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setContent(String v) { nano.content = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setContentType(String v) { nano.contentType = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setConversationID(String v) { nano.conversationID = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setFrom(String v) { nano.from = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setItemDeleted(boolean v) { nano.itemDeleted = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setItemRead(boolean v) { nano.itemRead = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setItemType(int v) { nano.itemType = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setServerID(long v) { nano.serverID = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setSource(int v) { nano.source = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setState(int v) { nano.state = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setTo(String v) { nano.to = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncItem setUniqueID(String v) { nano.uniqueID = v; return this; }
    }
    class RemoteSyncItemUpdate {
        private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate nano;
        public RemoteSyncItemUpdate(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate nano) { this.nano = nano; }
        public long getClientCreatedTime() { return nano.clientCreatedTime; }
        public String getClientID() { return nano.clientID; }
        public boolean getItemDeleted() { return nano.itemDeleted; }
        public boolean getItemRead() { return nano.itemRead; }
        public boolean getPreexists() { return nano.preexists; }
        public long getServerID() { return nano.serverID; }
    }
    class RemoteSyncSettings {
        private com.rendator.sdk.pb.nano.Remotesync.RemoteSyncSettings nano;
        public RemoteSyncSettings() { nano = new com.rendator.sdk.pb.nano.Remotesync.RemoteSyncSettings(); }
        public RemoteSyncSettings(com.rendator.sdk.pb.nano.Remotesync.RemoteSyncSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Remotesync.RemoteSyncSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncSettings addAccount(String v) { nano.account.add(v); return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncSettings setPassword(String v) { nano.password = v; return this; }
        public com.rendator.sdk.pb.Remotesync.RemoteSyncSettings setWebSocketSettings(com.rendator.sdk.pb.WebSocketSettings v) { nano.webSocketSettings = v.getNano(); return this; }
    }
}
