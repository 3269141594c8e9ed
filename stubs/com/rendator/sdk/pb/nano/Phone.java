// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Phone {
    class PhoneEvents {
        public static class PhoneErrorEvent {
            public String errorText = "";
            public String sourceModule = "";
        }
        public static class PhoneLicensingErrorEvent {
            public String errorText = "";
        }
        public static class PhoneLogEvent {
            public int level;
            public String logMessage = "";
            public String subsystem = "";
        }
    }
}
