// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Mwi {
    class MwiEvents {
        public static class MessageWaitingEvent {
            private com.rendator.sdk.pb.nano.Mwi.MwiEvents.MessageWaitingEvent nano;
            public MessageWaitingEvent(com.rendator.sdk.pb.nano.Mwi.MwiEvents.MessageWaitingEvent nano) { this.nano = nano; }
            public int getNewMessageCount() { return nano.newMessageCount; }
            public int getOldMessageCount() { return nano.oldMessageCount; }
            public boolean getMessagesWaiting() { return nano.messagesWaiting; }
        }
    }
}
