// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface Account {
    class AccountEvents {
        public static class AccountAdornmentEvent {
            private com.rendator.sdk.pb.nano.Account.AccountEvents.AccountAdornmentEvent nano;
            public AccountAdornmentEvent(com.rendator.sdk.pb.nano.Account.AccountEvents.AccountAdornmentEvent nano) { this.nano = nano; }
        }
        public static class AccountStatusChangedEvent {
            private com.rendator.sdk.pb.nano.Account.AccountEvents.AccountStatusChangedEvent nano;
            public AccountStatusChangedEvent(com.rendator.sdk.pb.nano.Account.AccountEvents.AccountStatusChangedEvent nano) { this.nano = nano; }
            public int getAccountReason() { return nano.accountReason; }
            public int getAccountStatus() { return nano.accountStatus; }
            public int getIpVersionInUse() { return nano.ipVersionInUse; }
            public String getSignalingResponseText() { return nano.signalingResponseText; }
            public int getSignalingStatusCode() { return nano.signalingStatusCode; }
            public int getTransportType() { return nano.transportType; }
            public com.rendator.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent setAccountReason(int v) { nano.accountReason = v; return this; }
        }
        public static class LicensingErrorEvent {
            private com.rendator.sdk.pb.nano.Account.AccountEvents.LicensingErrorEvent nano;
            public LicensingErrorEvent(com.rendator.sdk.pb.nano.Account.AccountEvents.LicensingErrorEvent nano) { this.nano = nano; }
        }
    }
    class AccountSettings {
        private com.rendator.sdk.pb.nano.Account.AccountSettings nano;
        public AccountSettings() { nano = new com.rendator.sdk.pb.nano.Account.AccountSettings(); }
        public AccountSettings(com.rendator.sdk.pb.nano.Account.AccountSettings nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Account.AccountSettings getNano() { return nano; }
        public com.rendator.sdk.pb.Account.AccountSettings addAdditionalFromParameters(com.rendator.sdk.pb.Account.SipParameterType v) { nano.additionalFromParameters.add(v.getNano()); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings addAdditionalNameServers(String v) { nano.additionalNameServers.add(v); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings addCapabilities(com.rendator.sdk.pb.Account.SipParameterType v) { nano.capabilities.add(v.getNano()); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings addNameServers(String v) { nano.nameServers.add(v); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings addReRegisterOnResponseTypes(com.rendator.sdk.pb.Account.SipResponseType v) { nano.reRegisterOnResponseTypes.add(v.getNano()); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings clearReRegisterOnResponseTypes() { nano.reRegisterOnResponseTypes.clear(); return this; }
        public String getAuthUsername() { return nano.authUsername; }
        public String getDisplayName() { return nano.displayName; }
        public String getDomain() { return nano.domain; }
        public boolean getEnableNat64Support() { return nano.enableNat64Support; }
        public boolean getIgnoreCertVerification() { return nano.ignoreCertVerification; }
        public int getIpVersion() { return nano.ipVersion; }
        public int getNameServersCount() { return nano.nameServers.size(); }
        public String getOutboundProxy() { return nano.outboundProxy; }
        public String getPassword() { return nano.password; }
        public int getRegistrationIntervalSeconds() { return nano.registrationIntervalSeconds; }
        public int getSSLVersion() { return nano.sSLVersion; }
        public int getSessionTimerMode() { return nano.sessionTimerMode; }
        public int getSipTransportType() { return nano.sipTransportType; }
        public String getSourceAddress() { return nano.sourceAddress; }
        public int getTcpKeepAliveTime() { return nano.tcpKeepAliveTime; }
        public int getUdpKeepAliveTime() { return nano.udpKeepAliveTime; }
        public boolean getUseImsAuthHeader() { return nano.useImsAuthHeader; }
        public boolean getUseMethodParamInReferTo() { return nano.useMethodParamInReferTo; }
        public boolean getUseOutbound() { return nano.useOutbound; }
        public String getUsername() { return nano.username; }
        public com.rendator.sdk.pb.Account.AccountSettings setAcceptedCertPublicKeys(String[] v) { nano.acceptedCertPublicKeys = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setAlwaysRouteViaOutboundProxy(boolean v) { nano.alwaysRouteViaOutboundProxy = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setAuthRealm(String v) { nano.authRealm = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setAuthUsername(String v) { nano.authUsername = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setAutoRetryOnTransportDisconnect(boolean v) { nano.autoRetryOnTransportDisconnect = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setDisplayName(String v) { nano.displayName = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setDomain(String v) { nano.domain = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setEnableNat64Support(boolean v) { nano.enableNat64Support = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setEnableRegeventDeregistration(boolean v) { nano.enableRegeventDeregistration = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setIgnoreCertVerification(boolean v) { nano.ignoreCertVerification = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setIpVersion(int v) { nano.ipVersion = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setMaxSipPort(int v) { nano.maxSipPort = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setMinSipPort(int v) { nano.minSipPort = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setOtherNonEscapedCharsInUri(String v) { nano.otherNonEscapedCharsInUri = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setOutboundProxy(String v) { nano.outboundProxy = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setPassword(String v) { nano.password = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setPreferPAssertedIdentity(boolean v) { nano.preferPAssertedIdentity = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setRegistrationIntervalSeconds(int v) { nano.registrationIntervalSeconds = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setRequiredCertPublicKeys(String[] v) { nano.requiredCertPublicKeys = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSSLVersion(int v) { nano.sSLVersion = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSessionTimeSeconds(int v) { nano.sessionTimeSeconds = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSessionTimerMode(int v) { nano.sessionTimerMode = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSipQosSettings(int v) { nano.sipQosSettings = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSipTransportType(int v) { nano.sipTransportType = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setSourceAddress(String v) { nano.sourceAddress = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setTcpKeepAliveTime(int v) { nano.tcpKeepAliveTime = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setTunnelConfig(com.rendator.sdk.pb.Account.TunnelConfig v) { nano.tunnelConfig = v.getNano(); return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUdpKeepAliveTime(int v) { nano.udpKeepAliveTime = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseImsAuthHeader(boolean v) { nano.useImsAuthHeader = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseInstanceId(boolean v) { nano.useInstanceId = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseMethodParamInReferTo(boolean v) { nano.useMethodParamInReferTo = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseOutbound(boolean v) { nano.useOutbound = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseRegistrar(boolean v) { nano.useRegistrar = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUseRport(boolean v) { nano.useRport = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUserAgent(String v) { nano.userAgent = v; return this; }
        public com.rendator.sdk.pb.Account.AccountSettings setUsername(String v) { nano.username = v; return this; }
    }
    class SipParameterType {
        private com.rendator.sdk.pb.nano.Account.SipParameterType nano;
        public SipParameterType() { nano = new com.rendator.sdk.pb.nano.Account.SipParameterType(); }
        public SipParameterType(com.rendator.sdk.pb.nano.Account.SipParameterType nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Account.SipParameterType getNano() { return nano; }
        public com.rendator.sdk.pb.Account.SipParameterType setName(String v) { nano.name = v; return this; }
        public com.rendator.sdk.pb.Account.SipParameterType setValue(String v) { nano.value = v; return this; }
    }
    class SipResponseType {
        private com.rendator.sdk.pb.nano.Account.SipResponseType nano;
        public SipResponseType() { nano = new com.rendator.sdk.pb.nano.Account.SipResponseType(); }
        public SipResponseType(com.rendator.sdk.pb.nano.Account.SipResponseType nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Account.SipResponseType getNano() { return nano; }
        public com.rendator.sdk.pb.Account.SipResponseType setMethod(String v) { nano.method = v; return this; }
        public com.rendator.sdk.pb.Account.SipResponseType setResponseCode(int v) { nano.responseCode = v; return this; }
    }
    class TunnelConfig {
        private com.rendator.sdk.pb.nano.Account.TunnelConfig nano;
        public TunnelConfig() { nano = new com.rendator.sdk.pb.nano.Account.TunnelConfig(); }
        public TunnelConfig(com.rendator.sdk.pb.nano.Account.TunnelConfig nano) { this.nano = nano; }
        public com.rendator.sdk.pb.nano.Account.TunnelConfig getNano() { return nano; }
        public com.rendator.sdk.pb.Account.TunnelConfig setServer(String v) { nano.server = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setTransportType(int v) { nano.transportType = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setUseTunnel(boolean v) { nano.useTunnel = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setRedundancyFactor(int v) { nano.redundancyFactor = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setDisableNagleAlgorithm(boolean v) { nano.disableNagleAlgorithm = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setDoLoadBalancing(boolean v) { nano.doLoadBalancing = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setMediaTransportType(int v) { nano.mediaTransportType = v; return this; }
        public com.rendator.sdk.pb.Account.TunnelConfig setIgnoreCertVerification(boolean v) { nano.ignoreCertVerification = v; return this; }
    }
}
