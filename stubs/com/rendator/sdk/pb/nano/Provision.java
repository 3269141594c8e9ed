// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Provision {
    class ProvisionEvents {
        public static class RcsProvisionStatusChangedEvent {
        }
        public static class RcsProvisionUserMessageEvent {
            public String message = "";
            public boolean showAcceptButton;
            public boolean showRejectButton;
            public String title = "";
        }
    }
    class RcsProvisionSettings {
        public String clientVendor = "";
        public String clientVersion = "";
        public String friendlyDeviceName = "";
        public String httpUrl = "";
        public String httpsUrl = "";
        public String iMEI = "";
        public String iMSI = "";
        public String password = "";
        public String rcsVersion = "";
        public String terminalModel = "";
        public String terminalSwVersion = "";
        public String terminalVendor = "";
        public String username = "";
    }
}
