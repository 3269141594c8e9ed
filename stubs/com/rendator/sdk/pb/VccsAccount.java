// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface VccsAccount {
    class VccsAccountSettings {
        private com.rendator.sdk.pb.nano.VccsAccount.VccsAccountSettings nano;
        public VccsAccountSettings() { nano = new com.rendator.sdk.pb.nano.VccsAccount.VccsAccountSettings(); }
        public VccsAccountSettings(com.rendator.sdk.pb.nano.VccsAccount.VccsAccountSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.VccsAccount.VccsAccountSettings getNano() { return nano; }
        public String getDisplayName() { return nano.displayName; }
        public String getGroup() { return nano.group; }
        public String getPassword() { return nano.password; }
        public String getUserName() { return nano.userName; }
        public com.rendator.sdk.pb.WebSocketSettings getWebSocketSettings() { if (nano.webSocketSettings == null) nano.webSocketSettings = new com.rendator.sdk.pb.nano.WebSocketSettings(); return new com.rendator.sdk.pb.WebSocketSettings(nano.webSocketSettings); }
        public String getXmppUserName() { return nano.xmppUserName; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setDisplayName(String v) { nano.displayName = v; return this; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setGroup(String v) { nano.group = v; return this; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setPassword(String v) { nano.password = v; return this; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setUserName(String v) { nano.userName = v; return this; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setWebSocketSettings(com.rendator.sdk.pb.WebSocketSettings v) { nano.webSocketSettings = v.getNano(); return this; }
        public com.rendator.sdk.pb.VccsAccount.VccsAccountSettings setXmppUserName(String v) { nano.xmppUserName = v; return this; }
    }
    class VccsAccountStateChangedEvent {
        private com.rendator.sdk.pb.nano.VccsAccount.VccsAccountStateChangedEvent nano;
        public VccsAccountStateChangedEvent(com.rendator.sdk.pb.nano.VccsAccount.VccsAccountStateChangedEvent nano) { this.nano = nano; }
        public int getNewState() { return nano.newState; }
        public int getOldState() { return nano.oldState; }
        public int getVccsAccountHandle() { return nano.vccsAccountHandle; }
    }
    class onErrorEvent {
        private com.rendator.sdk.pb.nano.VccsAccount.onErrorEvent nano;
        public onErrorEvent(com.rendator.sdk.pb.nano.VccsAccount.onErrorEvent nano) { this.nano = nano; }
        public String getErrorText() { return nano.errorText; }
        public int getVccsAccountHandle() { return nano.vccsAccountHandle; }
    }
}
