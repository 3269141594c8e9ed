// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Mwi {
    class MwiEvents {
        public static class MessageWaitingEvent {
            public int newMessageCount;
            public int oldMessageCount;
            public boolean messagesWaiting;
        }
    }
}
