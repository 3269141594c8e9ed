// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Phone {
    class PhoneEvents {
        private com.rendator.sdk.pb.nano.Phone.PhoneEvents nano;
        public PhoneEvents() { nano = new com.rendator.sdk.pb.nano.Phone.PhoneEvents(); }
        public PhoneEvents(com.rendator.sdk.pb.nano.Phone.PhoneEvents nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Phone.PhoneEvents getNano() { return nano; }
        public static class PhoneErrorEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent nano;
            public PhoneErrorEvent() { nano = new com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent(); }
            public PhoneErrorEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent getNano() { return nano; }
            public String getErrorText() { return nano.errorText; }
            public String getSourceModule() { return nano.sourceModule; }
        }
        public static class PhoneLicensingErrorEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent nano;
            public PhoneLicensingErrorEvent() { nano = new com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent(); }
            public PhoneLicensingErrorEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent getNano() { return nano; }
            public String getErrorText() { return nano.errorText; }
        }
        public static class PhoneLogEvent {
            private com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent nano;
            public PhoneLogEvent() { nano = new com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent(); }
            public PhoneLogEvent(com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent nano) { this.nano = nano; }
            public com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent getNano() { return nano; }
            public int getLevel() { return nano.level; }
            public String getLogMessage() { return nano.logMessage; }
            public String getSubsystem() { return nano.subsystem; }
        }
    }
}
