// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Remotesync {
    class RemoteSyncConversationThreadItem {
        public com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem latestMessage;
        public int unreadMessages;
    }
    class RemoteSyncEvents {
        public static class ConnectionStateEvent {
            public int currentState;
            public int previousState;
        }
        public static class ConversationUpdatedEvent {
            public String conversationID = "";
            public long highestClientCreatedTime;
            public int requestID;
            public long revision;
            public boolean setItemsDeleted;
            public boolean setItemsRead;
        }
        public static class FetchConversationsCompleteEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncConversationThreadItem> items = new java.util.ArrayList<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncConversationThreadItem>();
            public long requestID;
            public int requestOffset;
        }
        public static class FetchRangeCompleteEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem> items = new java.util.ArrayList<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem>();
            public int requestOffset;
        }
        public static class MessageCountEvent {
            public int total;
            public int unread;
        }
        public static class NotificationUpdateEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem> items = new java.util.ArrayList<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItem>();
            public long revision;
        }
        public static class OnErrorEvent {
            public String errorCode = "";
            public String errorMessage = "";
            public int requestID;
        }
        public static class SetAccountsEvent {
            public int requestID;
        }
        public static class SyncItemsCompleteEvent {
            public java.util.List<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate> items = new java.util.ArrayList<com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate>();
            public long revision;
        }
        public static class TimestampDeltaEvent {
            public long timestampDelta;
        }
        public static class UpdateItemCompleteEvent {
            public com.rendator.sdk.pb.nano.Remotesync.RemoteSyncItemUpdate delta;
            public long revision;
        }
    }
    class RemoteSyncItem {
        public String account = "";
        public long clientTimestamp;
        public String content = "";
        public String conversationID = "";
        public String from = "";
        public boolean itemDeleted;
        public boolean itemRead;
        public int itemType;
        public long serverID;
        public String to = "";
        public String uniqueID = "";
        public String clientID = "";
        public String contentType = "";
        public int source;
        public int state;
    }
    class RemoteSyncItemUpdate {
        public long clientCreatedTime;
        public String clientID = "";
        public boolean itemDeleted;
        public boolean itemRead;
        public boolean preexists;
        public long serverID;
    }
    class RemoteSyncSettings {
        public java.util.List<String> account = new java.util.ArrayList<String>();
        public String password = "";
        public com.rendator.sdk.pb.nano.WebSocketSettings webSocketSettings;
    }
}
