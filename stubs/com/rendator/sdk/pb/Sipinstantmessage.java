// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Sipinstantmessage {
    class SipInstantMessageEvents {
        public static class IncomingInstantMessageEvent {
            private com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent nano;
            public IncomingInstantMessageEvent(com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent nano) { this.nano = nano; }
            public String getFrom() { return nano.from; }
            public String getContent() { return nano.content; }
        }
        public static class OutgoingInstantMessageSuccessEvent {
            private com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageSuccessEvent nano;
            public OutgoingInstantMessageSuccessEvent(com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageSuccessEvent nano) { this.nano = nano; }
        }
        public static class OutgoingInstantMessageFailureEvent {
            private com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent nano;
            public OutgoingInstantMessageFailureEvent(com.rendator.sdk.pb.nano.Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent nano) { this.nano = nano; }
            public int getSipResponseCode() { return nano.sipResponseCode; }
        }
    }
}
