// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface Xmpp {
    class XmppAccountEvents {
        public static class XmppAccountStatusChangedEvent {
            public int accountHandle;
            public int accountStatus;
            public int errorStatusCode;
            public String errorText = "";
            public com.rendator.sdk.pb.nano.Xmpp.XmppTLSConnectionInfo xmppTLSConnectionInfo;
        }
        public static class XmppEntityTimeEvent {
            public int accountHandle;
            public String from = "";
            public int millisecond;
            public long timestamp;
        }
        public static class XmppErrorEvent {
            public int accountHandle;
            public String errorText = "";
        }
        public static class XmppLicensingErrorEvent {
            public int accountHandle;
            public String errorText = "";
        }
    }
    class XmppAccountSettings {
        public String[] acceptedCertPublicKeys;
        public String[] additionalCertPeerNames;
        public String[] additionalNameServers;
        public int connectTimeOut;
        public String domain = "";
        public boolean enableLocalSocks5Proxy;
        public boolean enableRemoteStreamHostDiscovery;
        public String[] fileTransferProxies;
        public String identityCategory = "";
        public String identityType = "";
        public boolean ignoreCertVerification;
        public int keepAliveTime;
        public boolean logXmppStanzas;
        public String[] nameServers;
        public String password = "";
        public int port;
        public int priority;
        public String proxy = "";
        public String[] requiredCertPublicKeys;
        public String resource = "";
        public String softwareName = "";
        public String softwareOS = "";
        public String softwareVersion = "";
        public boolean usePingKeepAlive;
        public String username = "";
        public int xmppIpVersion;
    }
    class XmppTLSConnectionInfo {
        public int certificateStatus;
        public String cipher = "";
        public String compression = "";
        public String issuer = "";
        public String mac = "";
        public String[] peerNames;
        public String protocol = "";
        public String publicKey = "";
        public String server = "";
    }
}
