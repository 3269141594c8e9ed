/*
 * Wraps generated nano XMPP messages in Java classes and defines the int codes their fields carry.
 * The event classes take a received message in their constructor and expose its fields through
 * getters, and getTlsInfo wraps the nested TLS message when it is called. XmppAccountSettings
 * creates its own message and fills it through chained setters. Its getNano returns that same live
 * message, so setter calls made later still reach it. Array values pass by reference in both
 * directions, except in the file transfer proxy methods, which each install a new array.
 */
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface Xmpp {

    /**
     * Status codes start at 1 while the TLS and IP version codes start at 0, so an accountStatus
     * of 0 matches no named Status code.
     */
    final int Status_Connected = 1;
    final int Status_Failure = 2;
    final int Status_Disconnected = 3;
    final int Status_Connecting = 4;
    final int Status_Disconnecting = 5;
    /**
     * Error_None is 1, not 0, so a check for no error must compare against the constant rather
     * than against zero.
     */
    final int Error_None = 1;
    final int Error_NoHandlerSet = 2;
    final int Error_IoError = 3;
    final int Error_DnsError = 4;
    final int Error_HostNotFound = 5;
    final int Error_ConnectionRefused = 6;
    final int Error_AlreadyEnabled = 7;
    final int Error_NotEnabled = 8;
    final int Error_AlreadyConnected = 9;
    final int Error_NotConnected = 10;
    final int Error_ParseError = 11;
    final int Error_StreamError = 12;
    final int Error_TlsFailed = 13;
    final int Error_CompressionFailed = 14;
    final int Error_UnsupportedAuthMech = 15;
    final int Error_AuthenticationFailed = 16;
    /**
     * The protocol codes run 0 to 5 in order; Xmpp_SSL_HIGHEST is 1000, outside that run and
     * larger than every other code here.
     */
    final int Xmpp_SSL_NONE = 0;
    final int Xmpp_SSL_V2 = 1;
    final int Xmpp_SSL_V3 = 2;
    final int Xmpp_TLS_V1_0 = 3;
    final int Xmpp_TLS_V1_1 = 4;
    final int Xmpp_TLS_V1_2 = 5;
    final int Xmpp_SSL_HIGHEST = 1000;
    /**
     * Values for setXmppIpVersion, 0 to 3; the setter stores whatever int it is given.
     */
    final int Xmpp_IpVersion_V4 = 0;
    final int Xmpp_IpVersion_V6 = 1;
    final int Xmpp_IpVersion_Auto_PreferV4 = 2;
    final int Xmpp_IpVersion_Auto_PreferV6 = 3;

    /**
     * Apart from Ok at 0, each code is a distinct power of two, so none overlap as bits. For
     * example, 4 | 8 gives 12; then 12 & CertificateStatus_Expired is non-zero, while 12 &
     * CertificateStatus_WrongPeer is zero.
     */
    final int CertificateStatus_Ok = 0;
    final int CertificateStatus_Invalid = 1;
    final int CertificateStatus_SignerUnknown = 2;
    final int CertificateStatus_Revoked = 4;
    final int CertificateStatus_Expired = 8;
    final int CertificateStatus_NotActive = 16;
    final int CertificateStatus_WrongPeer = 32;
    final int CertificateStatus_CertSignerNotCa = 64;
    final int CertificateStatus_WrongPubKey = 128;

    /**
     * Holder for the event wrappers; as in any interface, nested classes are implicitly public and
     * static.
     */
    class XmppAccountEvents {

        public static class XmppEntityTimeEvent {

            public XmppEntityTimeEvent(com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppEntityTimeEvent nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppEntityTimeEvent nano;

            public int getAccountHandle() {
                return nano.accountHandle;
            }

            public String getFrom() {
                return nano.from;
            }

            /**
             * The timestamp is a long and the millisecond part is a separate int field; this class
             * does not combine the two.
             */
            public long getTimeStamp() {
                return nano.timestamp;
            }

            public int getMillisecond() {
                return nano.millisecond;
            }
        }

        /**
         * Same shape as XmppErrorEvent: an account handle plus error text, both read straight from
         * the message.
         */
        public static class XmppLicensingErrorEvent {

            public XmppLicensingErrorEvent(com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppLicensingErrorEvent nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppLicensingErrorEvent nano;

            public int getAccountHandle() {
                return nano.accountHandle;
            }

            public String getErrorText() {
                return nano.errorText;
            }
        }

        public static class XmppErrorEvent {

            public XmppErrorEvent(com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppErrorEvent nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppErrorEvent nano;

            public int getAccountHandle() {
                return nano.accountHandle;
            }

            public String getErrorText() {
                return nano.errorText;
            }
        }

        /**
         * Carries the new status code, an error code, error text and optional TLS details;
         * getAccountStatus is compared with the Status_ codes.
         */
        public static class XmppAccountStatusChangedEvent {

            public XmppAccountStatusChangedEvent(com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent nano) {
                this.nano = nano;
            }

            private com.rendator.sdk.pb.nano.Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent nano;

            public int getAccountHandle() {
                return nano.accountHandle;
            }

            public int getAccountStatus() {
                return nano.accountStatus;
            }

            public int getErrorStatusCode() {
                return nano.errorStatusCode;
            }

            public String getErrorText() {
                return nano.errorText;
            }

            /**
             * Returns null when the message has no TLS info. Otherwise it builds a new wrapper on
             * every call over the same nested message, so two calls give distinct objects that
             * read the same data.
             */
            public XmppTLSConnectionInfo getTlsInfo() {
                return nano.xmppTLSConnectionInfo == null ? null : new XmppTLSConnectionInfo(nano.xmppTLSConnectionInfo);
            }
        }
    }

    /**
     * Read-only view of the nested TLS message. The protocol, cipher, mac, compression and
     * publicKey accessors have no get prefix but read their fields the same way.
     */
    class XmppTLSConnectionInfo {

        public XmppTLSConnectionInfo(com.rendator.sdk.pb.nano.Xmpp.XmppTLSConnectionInfo nano) {
            this.nano = nano;
        }

        private com.rendator.sdk.pb.nano.Xmpp.XmppTLSConnectionInfo nano;

        public int getCertificateStatus() {
            return nano.certificateStatus;
        }

        public String getIssuer() {
            return nano.issuer;
        }

        public String getServer() {
            return nano.server;
        }

        /**
         * Returns the message's own array, not a copy, so writes into it change the stored
         * message.
         */
        public String[] getPeerNames() {
            return nano.peerNames;
        }

        public String protocol() {
            return nano.protocol;
        }

        public String cipher() {
            return nano.cipher;
        }

        public String mac() {
            return nano.mac;
        }

        public String compression() {
            return nano.compression;
        }

        public String publicKey() {
            return nano.publicKey;
        }
    }

    /**
     * The message is created with the object and lives as long as it. Every setter writes into it
     * and returns this, and getNano hands out the same instance, so setters called after getNano
     * still change what the holder sees.
     */
    class XmppAccountSettings {

        private com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings nano = new com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings();

        public com.rendator.sdk.pb.nano.Xmpp.XmppAccountSettings getNano() {
            return nano;
        }

        public XmppAccountSettings setUsername(String username) {
            nano.username = username;

            return this;
        }

        public XmppAccountSettings setDomain(String domain) {
            nano.domain = domain;

            return this;
        }

        public XmppAccountSettings setPassword(String password) {
            nano.password = password;

            return this;
        }

        public XmppAccountSettings setProxy(String proxy) {
            nano.proxy = proxy;

            return this;
        }

        /**
         * Port, priority, timeout and keep-alive values are all stored as plain ints with no range
         * checks here.
         */
        public XmppAccountSettings setPort(int port) {
            nano.port = port;

            return this;
        }

        public XmppAccountSettings setResource(String resource) {
            nano.resource = resource;

            return this;
        }

        public XmppAccountSettings setPriority(int priority) {
            nano.priority = priority;

            return this;
        }

        public XmppAccountSettings setSoftwareName(String softwareName) {
            nano.softwareName = softwareName;

            return this;
        }

        public XmppAccountSettings setSoftwareVersion(String softwareVersion) {
            nano.softwareVersion = softwareVersion;

            return this;
        }

        public XmppAccountSettings setSoftwareOS(String softwareOS) {
            nano.softwareOS = softwareOS;

            return this;
        }

        public XmppAccountSettings setIdentityCategory(String identityCategory) {
            nano.identityCategory = identityCategory;

            return this;
        }

        public XmppAccountSettings setIdentityType(String identityType) {
            nano.identityType = identityType;

            return this;
        }

        public XmppAccountSettings setConnectTimeOut(int connectTimeOut) {
            nano.connectTimeOut = connectTimeOut;

            return this;
        }

        public XmppAccountSettings setKeepAliveTime(int keepAliveTime) {
            nano.keepAliveTime = keepAliveTime;

            return this;
        }

        public XmppAccountSettings setUsePingKeepAlive(boolean usePingKeepAlive) {
            nano.usePingKeepAlive = usePingKeepAlive;

            return this;
        }

        /**
         * Rejects null before touching the list, so this method never adds a null entry. For
         * example, proxies {"a"} plus "b" gives a new array {"a", "b"}, which replaces the old
         * array and leaves that old object unchanged.
         */
        public XmppAccountSettings addFileTransferProxies(String proxy) {
            if (proxy == null) {
                throw new NullPointerException();
            }
            // copy into a growable list; Arrays.asList is fixed-size
            List<String> list = new ArrayList<String>(Arrays.asList(nano.fileTransferProxies));
            list.add(proxy);
            // toArray with an array of exact size fills and returns that array, which becomes the
            // stored field.
            nano.fileTransferProxies = list.toArray(new String[list.size()]);

            return this;
        }

        /**
         * Replaces one existing entry and cannot grow the array. With two proxies, index 1 works
         * but index 2 throws ArrayIndexOutOfBoundsException, because Arrays.asList writes straight
         * into the backing array. Null is rejected first, as in addFileTransferProxies.
         */
        public XmppAccountSettings setFileTransferProxies(int index, String proxy) {
            if (proxy == null) {
                throw new NullPointerException();
            }
            // This fixed-size list is a view of the stored array, so the set below also changes
            // that array in place, and anyone holding a reference from before sees the change.
            List<String> list = Arrays.asList(nano.fileTransferProxies);
            list.set(index, proxy);
            // Copies the list into a new array and stores it, so after this call the field no
            // longer refers to the array that was changed in place.
            nano.fileTransferProxies = list.toArray(new String[list.size()]);

            return this;
        }

        public XmppAccountSettings clearFileTransferProxies() {
            // Installs an empty array rather than null, so addFileTransferProxies still works
            // afterwards: Arrays.asList on it gives an empty list, and the add yields a
            // one-element array.
            nano.fileTransferProxies = new String[0];

            return this;
        }

        public XmppAccountSettings setIgnoreCertVerification(boolean ignoreCertVerification) {
            nano.ignoreCertVerification = ignoreCertVerification;

            return this;
        }

        public XmppAccountSettings setLogXmppStanzas(boolean logXmppStanzas) {
            nano.logXmppStanzas = logXmppStanzas;

            return this;
        }

        public XmppAccountSettings setEnableLocalSocks5Proxy(boolean enableLocalSocks5Proxy) {
            nano.enableLocalSocks5Proxy = enableLocalSocks5Proxy;

            return this;
        }

        public XmppAccountSettings setEnableRemoteStreamHostDiscovery(boolean enableRemoteStreamHostDiscovery) {
            nano.enableRemoteStreamHostDiscovery = enableRemoteStreamHostDiscovery;

            return this;
        }

        /**
         * This setter and the other String[] setters store the caller's array itself, so later
         * changes to that array are seen in the message; none of them check for null.
         */
        public XmppAccountSettings setAdditionalCertPeerNames(String[] additionalCertPeerNames) {
            nano.additionalCertPeerNames = additionalCertPeerNames;

            return this;
        }

        public XmppAccountSettings setAcceptedCertPublicKeys(String[] acceptedCertPublicKeys) {
            nano.acceptedCertPublicKeys = acceptedCertPublicKeys;

            return this;
        }

        public XmppAccountSettings setRequiredCertPublicKeys(String[] requiredCertPublicKeys) {
            nano.requiredCertPublicKeys = requiredCertPublicKeys;

            return this;
        }

        /**
         * Expects one of the Xmpp_IpVersion codes; no check is made.
         */
        public XmppAccountSettings setXmppIpVersion(int xmppIpVersion) {
            nano.xmppIpVersion = xmppIpVersion;

            return this;
        }

        public XmppAccountSettings setNameServers(String[] nameServers) {
            nano.nameServers = nameServers;

            return this;
        }

        public XmppAccountSettings setAdditionalNameServers(String[] additionalNameServers) {
            nano.additionalNameServers = additionalNameServers;

            return this;
        }

        /**
         * Getters return the message's fields directly; the array getters below hand back the
         * stored arrays, not copies.
         */
        public String getUsername() {
            return nano.username;
        }

        public String getDomain() {
            return nano.domain;
        }

        public String getPassword() {
            return nano.password;
        }

        public String getProxy() {
            return nano.proxy;
        }

        public int getPort() {
            return nano.port;
        }

        public String getResource() {
            return nano.resource;
        }

        public int getPriority() {
            return nano.priority;
        }

        public String getSoftwareName() {
            return nano.softwareName;
        }

        public String getSoftwareVersion() {
            return nano.softwareVersion;
        }

        public String getSoftwareOS() {
            return nano.softwareOS;
        }

        public String getIdentityCategory() {
            return nano.identityCategory;
        }

        public String getIdentityType() {
            return nano.identityType;
        }

        public int getConnectTimeOut() {
            return nano.connectTimeOut;
        }

        public int getKeepAliveTime() {
            return nano.keepAliveTime;
        }

        public boolean getUsePingKeepAlive() {
            return nano.usePingKeepAlive;
        }

        public boolean getIgnoreCertVerification() {
            return nano.ignoreCertVerification;
        }

        public boolean getLogXmppStanzas() {
            return nano.logXmppStanzas;
        }

        public boolean getEnableLocalSocks5Proxy() {
            return nano.enableLocalSocks5Proxy;
        }

        public boolean getEnableRemoteStreamHostDiscovery() {
            return nano.enableRemoteStreamHostDiscovery;
        }

        public String[] getAdditionalCertPeerNames() {
            return nano.additionalCertPeerNames;
        }

        public String[] getAcceptedCertPublicKeys() {
            return nano.acceptedCertPublicKeys;
        }

        public String[] getRequiredCertPublicKeys() {
            return nano.requiredCertPublicKeys;
        }

        /**
         * Returns the raw int stored by setXmppIpVersion, to be read against the Xmpp_IpVersion
         * codes.
         */
        public int getXmppIpVersion() {
            return nano.xmppIpVersion;
        }
    }

}
