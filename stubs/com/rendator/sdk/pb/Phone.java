// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Phone {
    class PhoneEvents {
        public static class PhoneErrorEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent nano;
            public PhoneErrorEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent nano) { this.nano = nano; }
            public String getErrorText() { return nano.errorText; }
            public String getSourceModule() { return nano.sourceModule; }
        }
        public static class PhoneLicensingErrorEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent nano;
            public PhoneLicensingErrorEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent nano) { this.nano = nano; }
            public String getErrorText() { return nano.errorText; }
        }
        public static class PhoneLogEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent nano;
            public PhoneLogEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent nano) { this.nano = nano; }
            public int getLevel() { return nano.level; }
            public String getLogMessage() { return nano.logMessage; }
            public String getSubsystem() { return nano.subsystem; }
        }
    }
}
