// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Provision {
    class ProvisionEvents {
        public static class RcsProvisionStatusChangedEvent {
            private com.rendator.sdk.pb.nano.Provision.ProvisionEvents.RcsProvisionStatusChangedEvent nano;
            public RcsProvisionStatusChangedEvent(com.rendator.sdk.pb.nano.Provision.ProvisionEvents.RcsProvisionStatusChangedEvent nano) { this.nano = nano; }
        }
        public static class RcsProvisionUserMessageEvent {
            private com.rendator.sdk.pb.nano.Provision.ProvisionEvents.RcsProvisionUserMessageEvent nano;
            public RcsProvisionUserMessageEvent(com.rendator.sdk.pb.nano.Provision.ProvisionEvents.RcsProvisionUserMessageEvent nano) { this.nano = nano; }
            public String getMessage() { return nano.message; }
            public boolean getShowAcceptButton() { return nano.showAcceptButton; }
            public boolean getShowRejectButton() { return nano.showRejectButton; }
            public String getTitle() { return nano.title; }
        }
    }
    class RcsProvisionSettings {
        private com.rendator.sdk.pb.nano.Provision.RcsProvisionSettings nano;
        public RcsProvisionSettings() { nano = new com.rendator.sdk.pb.nano.Provision.RcsProvisionSettings(); }
        public RcsProvisionSettings(com.rendator.sdk.pb.nano.Provision.RcsProvisionSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Provision.RcsProvisionSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setClientVendor(String v) { nano.clientVendor = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setClientVersion(String v) { nano.clientVersion = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setFriendlyDeviceName(String v) { nano.friendlyDeviceName = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setHttpUrl(String v) { nano.httpUrl = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setHttpsUrl(String v) { nano.httpsUrl = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setIMEI(String v) { nano.iMEI = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setIMSI(String v) { nano.iMSI = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setPassword(String v) { nano.password = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setRcsVersion(String v) { nano.rcsVersion = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setTerminalModel(String v) { nano.terminalModel = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setTerminalSwVersion(String v) { nano.terminalSwVersion = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setTerminalVendor(String v) { nano.terminalVendor = v; return this; }
        public com.rendator.sdk.pb.Provision.RcsProvisionSettings setUsername(String v) { nano.username = v; return this; }
    }
}
