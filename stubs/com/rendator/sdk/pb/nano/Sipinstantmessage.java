// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Sipinstantmessage {
    class SipInstantMessageEvents {
        public static class IncomingInstantMessageEvent {
            public String from = "";
            public String content = "";
        }
        public static class OutgoingInstantMessageSuccessEvent {
        }
        public static class OutgoingInstantMessageFailureEvent {
            public int sipResponseCode;
        }
    }
}
