// Stand-in for the app's native helper library (its LDAP part): the directory search that the
// native code did, handed on to the UnboundID LDAP SDK. One connection and one result cursor, as
// in the native interface: entries are walked with First/NextEntry, the attributes of the current
// entry with First/NextAttribute.
package com.lanvino.common.suainterface.jni;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;

public final class LdapJni_swig {

    /** Encryption: 0 none, 1 LDAPS, 2 StartTLS. Certificate strategy: never 0, hard 1, demand 2, allow 3, try 4. */
    private static final int ENCRYPTION_LDAPS = 1, ENCRYPTION_STARTTLS = 2;
    private static final int CERT_HARD = 1, CERT_DEMAND = 2;
    private static final int ERROR_CONNECT = -1, ERROR_BIND = -2, ERROR_TLS = -3;

    private static LDAPConnection sConnection;
    private static List<SearchResultEntry> sEntries = new ArrayList<SearchResultEntry>();
    private static int sEntry = -1;
    private static List<Attribute> sAttributes = new ArrayList<Attribute>();
    private static int sAttribute = -1;

    private LdapJni_swig() {
    }

    public static synchronized void LdapInit() {
        LdapDisconnect();
        sEntries = new ArrayList<SearchResultEntry>();
        sEntry = -1;
        sAttributes = new ArrayList<Attribute>();
        sAttribute = -1;
    }

    /** Connects and binds (anonymously when there is no user name); 0 on success, negative on failure. */
    public static synchronized int LdapConnect(String url, String user, String password, int encryption, int certStrategy) {
        LdapDisconnect();
        final SSLUtil ssl = new SSLUtil(certStrategy == CERT_HARD || certStrategy == CERT_DEMAND
                ? JVMDefaultTrustManager.getInstance() : new TrustAllTrustManager());
        final LDAPConnection connection;
        try {
            final LDAPURL ldapUrl = new LDAPURL(url);
            final boolean ldaps = encryption == ENCRYPTION_LDAPS || "ldaps".equalsIgnoreCase(ldapUrl.getScheme());
            final SocketFactory factory = ldaps ? ssl.createSSLSocketFactory() : SocketFactory.getDefault();
            final int port = ldapUrl.getPort() > 0 ? ldapUrl.getPort() : ldaps ? 636 : 389;
            connection = new LDAPConnection(factory, ldapUrl.getHost(), port);
        } catch (LDAPException e) {
            return ERROR_CONNECT;
        } catch (GeneralSecurityException e) {
            return ERROR_TLS;
        }
        try {
            if (encryption == ENCRYPTION_STARTTLS) {
                final ExtendedResult tls = connection.processExtendedOperation(new StartTLSExtendedRequest(ssl.createSSLContext()));
                if (tls.getResultCode() != ResultCode.SUCCESS) {
                    connection.close();
                    return ERROR_TLS;
                }
            }
            if (user != null && !user.isEmpty()) {
                connection.bind(user, password == null ? "" : password);
            }
        } catch (LDAPException e) {
            connection.close();
            return e.getResultCode() == ResultCode.INVALID_CREDENTIALS ? ERROR_BIND : ERROR_CONNECT;
        } catch (GeneralSecurityException e) {
            connection.close();
            return ERROR_TLS;
        }
        sConnection = connection;
        return 0;
    }

    public static synchronized void LdapDisconnect() {
        if (sConnection != null) {
            sConnection.close();
            sConnection = null;
        }
    }

    /**
     * Searches below rootDN with the filter; scope 0 base, 1 one level, 2 subtree. Returns the number of
     * entries found, or a negative value when the search fails.
     */
    public static synchronized int LdapSearch(String filter, String rootDN, String baseDN, int scope) {
        sEntries = new ArrayList<SearchResultEntry>();
        sEntry = -1;
        sAttributes = new ArrayList<Attribute>();
        sAttribute = -1;
        if (sConnection == null) {
            return ERROR_CONNECT;
        }
        try {
            final SearchResult result = sConnection.search(rootDN == null ? "" : rootDN, SearchScope.valueOf(scope), filter);
            sEntries = new ArrayList<SearchResultEntry>(result.getSearchEntries());
        } catch (LDAPException e) {
            if (e instanceof com.unboundid.ldap.sdk.LDAPSearchException
                    && ((com.unboundid.ldap.sdk.LDAPSearchException) e).getSearchEntries() != null
                    && e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
                // the entries the server sent before its size limit still count
                sEntries = new ArrayList<SearchResultEntry>(((com.unboundid.ldap.sdk.LDAPSearchException) e).getSearchEntries());
            } else {
                return -1;
            }
        }
        return sEntries.size();
    }

    public static synchronized int LdapSearchCount() {
        return sEntries.size();
    }

    public static synchronized int LdapSearchFirstEntry() {
        sEntry = -1;
        return LdapSearchNextEntry();
    }

    public static synchronized int LdapSearchNextEntry() {
        sEntry++;
        sAttribute = -1;
        if (sEntry >= sEntries.size()) {
            sAttributes = new ArrayList<Attribute>();
            return -1;
        }
        sAttributes = new ArrayList<Attribute>(sEntries.get(sEntry).getAttributes());
        return sEntry;
    }

    public static synchronized String LdapSearchFirstAttribute() {
        sAttribute = -1;
        return LdapSearchNextAttribute();
    }

    public static synchronized String LdapSearchNextAttribute() {
        sAttribute++;
        return sAttribute < sAttributes.size() ? sAttributes.get(sAttribute).getName() : "";
    }

    /** The value of the attribute the cursor is on (its first value when it has several). */
    public static synchronized String LdapSearchAttributeValues() {
        if (sAttribute < 0 || sAttribute >= sAttributes.size()) {
            return "";
        }
        final String value = sAttributes.get(sAttribute).getValue();
        return value == null ? "" : value;
    }
}
