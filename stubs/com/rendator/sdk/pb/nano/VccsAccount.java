// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface VccsAccount {
    class VccsAccountSettings {
        public String displayName = "";
        public String group = "";
        public String password = "";
        public String userName = "";
        public com.rendator.sdk.pb.nano.WebSocketSettings webSocketSettings;
        public String xmppUserName = "";
    }
    class VccsAccountStateChangedEvent {
        public int newState;
        public int oldState;
        public int vccsAccountHandle;
    }
    class onErrorEvent {
        public String errorText = "";
        public int vccsAccountHandle;
    }
}
