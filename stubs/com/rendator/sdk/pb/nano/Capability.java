// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Capability {
    class CapabilityEvents {
        public static class RcsOnContactCapabilityStatusChangedEvent {
            public com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus status;
        }
    }
    class RcsCapabilityStatus {
        public java.util.List<Integer> caps = new java.util.ArrayList<Integer>();
        public boolean isRcsCapable;
        public String targetAddress = "";
    }
}
