// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

/**
 * Holds account settings and account events as plain mutable objects with public fields. Strings
 * start as empty text, lists as empty ArrayLists, and numbers and flags at zero or false.
 */
public interface Account {
    class AccountEvents {
        public static class AccountAdornmentEvent {
        }
        public static class AccountStatusChangedEvent {
            public int accountReason;
            public int accountStatus;
            public int ipVersionInUse;
            public String signalingResponseText = "";
            public int signalingStatusCode;
            public int transportType;
        }
        public static class LicensingErrorEvent {
        }
    }
    class AccountSettings {
        public boolean useRinstance;
        public java.util.List<com.rendator.sdk.pb.nano.Account.SipParameterType> additionalFromParameters = new java.util.ArrayList<com.rendator.sdk.pb.nano.Account.SipParameterType>();
        public java.util.List<String> additionalNameServers = new java.util.ArrayList<String>();
        public java.util.List<com.rendator.sdk.pb.nano.Account.SipParameterType> capabilities = new java.util.ArrayList<com.rendator.sdk.pb.nano.Account.SipParameterType>();
        public java.util.List<String> nameServers = new java.util.ArrayList<String>();
        public java.util.List<com.rendator.sdk.pb.nano.Account.SipResponseType> reRegisterOnResponseTypes = new java.util.ArrayList<com.rendator.sdk.pb.nano.Account.SipResponseType>();
        public String authUsername = "";
        public String displayName = "";
        public String domain = "";
        public boolean enableNat64Support;
        public boolean ignoreCertVerification;
        public int ipVersion;
        public String outboundProxy = "";
        public String password = "";
        public int registrationIntervalSeconds;
        public int sSLVersion;
        public int sessionTimerMode;
        public int sipTransportType;
        public String sourceAddress = "";
        public int tcpKeepAliveTime;
        public int udpKeepAliveTime;
        public boolean useImsAuthHeader;
        public boolean useMethodParamInReferTo;
        public boolean useOutbound;
        public String username = "";
        /**
         * Unlike the list fields, both certificate key arrays start as null, as does tunnelConfig,
         * so readers must check them before use.
         */
        public String[] acceptedCertPublicKeys;
        public boolean alwaysRouteViaOutboundProxy;
        public String authRealm = "";
        public boolean autoRetryOnTransportDisconnect;
        public boolean enableRegeventDeregistration;
        public int maxSipPort;
        public int minSipPort;
        public String otherNonEscapedCharsInUri = "";
        public boolean preferPAssertedIdentity;
        public String[] requiredCertPublicKeys;
        public int sessionTimeSeconds;
        public int sipQosSettings;
        public com.rendator.sdk.pb.nano.Account.TunnelConfig tunnelConfig;
        public boolean useInstanceId;
        public boolean useRegistrar;
        public boolean useRport;
        public String userAgent = "";
    }
    class SipParameterType {
        public String name = "";
        public String value = "";
    }
    class SipResponseType {
        public String method = "";
        public int responseCode;
    }
    class TunnelConfig {
        public String server = "";
        public int transportType;
        public boolean useTunnel;
        public int redundancyFactor;
        public boolean disableNagleAlgorithm;
        public boolean doLoadBalancing;
        public int mediaTransportType;
        public boolean ignoreCertVerification;
    }
}
