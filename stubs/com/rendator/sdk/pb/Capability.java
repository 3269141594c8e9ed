// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Capability {
    class CapabilityEvents {
        public static class RcsOnContactCapabilityStatusChangedEvent {
            private com.rendator.sdk.pb.nano.Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent nano;
            public RcsOnContactCapabilityStatusChangedEvent(com.rendator.sdk.pb.nano.Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.Capability.RcsCapabilityStatus getStatus() { if (nano.status == null) nano.status = new com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus(); return new com.rendator.sdk.pb.Capability.RcsCapabilityStatus(nano.status); }
        }
    }
    class RcsCapabilityStatus {
        private com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus nano;
        public RcsCapabilityStatus() { nano = new com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus(); }
        public RcsCapabilityStatus(com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Capability.RcsCapabilityStatus getNano() { return nano; }
        public com.rendator.sdk.pb.Capability.RcsCapabilityStatus addCaps(int v) { nano.caps.add(v); return this; }
        public java.util.List<Integer> getCapsList() { return nano.caps; }
        public boolean getIsRcsCapable() { return nano.isRcsCapable; }
        public String getTargetAddress() { return nano.targetAddress; }
        public com.rendator.sdk.pb.Capability.RcsCapabilityStatus setIsRcsCapable(boolean v) { nano.isRcsCapable = v; return this; }
        public com.rendator.sdk.pb.Capability.RcsCapabilityStatus setTargetAddress(String v) { nano.targetAddress = v; return this; }
    }
}
