/*
 * Starts UnboundID's in-memory directory on loopback before each test, with a plain LDAP listener
 * that also offers StartTLS and an LDAPS listener, both on free ports. The directory holds three
 * inetOrgPerson entries and one device entry, and pointSettingsAt points the app's LDAP settings
 * at it. Searches go through the ldap contact controller. An observer counts directory list
 * updates, and search waits for that count to rise, so every search checked here must end in a
 * list update, even one that fails. The server is shut down after each test.
 */
package com.lanvino.common.controller.contact.ldap;

import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.LdapManager;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Directory search through LdapContactController reaches an LDAP server (UnboundID's in-memory server on loopback)
 * with the configured base, bind user and attribute map.
 */
@RunWith(RobolectricTestRunner.class)
public class LdapDirectoryJobTest {

    private InMemoryDirectoryServer mServer;
    private ILdapContactCtrlEvents mLdap;
    /**
     * Incremented by the observer on every directory list update. search compares it before and
     * after to know that a search has finished.
     */
    private final AtomicInteger mUpdates = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
        // The bind user and password that pointSettingsAt gives the app. The wrong-password case
        // relies on these being the only credentials for that DN.
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=test", "secret");
        // a self-signed certificate for LDAPS and StartTLS
        ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
        SSLUtil tls = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null),
                new TrustAllTrustManager());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports, which are read back with getListenPort. The
        // plain listener gets a client socket factory so that it can upgrade connections with
        // StartTLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, tls.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, tls.createSSLServerSocketFactory(), null));
        mServer = new InMemoryDirectoryServer(config);
        // Parents are added before their children because the in-memory server refuses an entry
        // whose parent is missing.
        mServer.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
        mServer.add("dn: ou=people,dc=example,dc=test", "objectClass: organizationalUnit", "ou: people");
        person("John Smith", "John", "Smith", "+1 555 1000", "john@example.test");
        person("Jane Smithers", "Jane", "Smithers", "+1 555 2000", null);
        person("Bob Jones", "Bob", "Jones", "+1 555 3000", null);
        // A device entry, not an inetOrgPerson, so the object class filter set in pointSettingsAt
        // leaves it out of every result.
        mServer.add("dn: cn=printer,ou=people,dc=example,dc=test", "objectClass: device", "cn: printer");
        mServer.startListening();

        // The service is started and its queued startup work run before the settings are written.
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        pointSettingsAt(mServer);
        mLdap = Controllers.get().ldapContact;
        Controllers.get().base.getLdapContactCtrl().getObservable().attachObserver(
                new ILdapContactCtrlObserver() {
                    @Override
                    public void onDirectoryContactListUpdated() {
                        mUpdates.incrementAndGet();
                    }

                    @Override
                    public void onSaveLdapContactData() {
                    }
                });
    }

    /** Points the app's directory settings at the server (ou=people, read as cn=reader). */
    public static void pointSettingsAt(InMemoryDirectoryServer server) {
        ISettingsCtrlActions settings = Controllers.get().settings;
        // Only the plain listener's port is used here. encryptionAndCertificateRules switches to
        // the LDAPS port itself.
        settings.set(ESetting.LdapServer, "127.0.0.1:" + server.getListenPort("ldap"));
        settings.set(ESetting.LdapRootDN, "ou=people,dc=example,dc=test");
        // LdapSearchBaseDN is given a filter string, while LdapRootDN holds the base under which
        // entries are searched.
        settings.set(ESetting.LdapSearchBaseDN, "(objectClass=inetOrgPerson)");
        settings.set(ESetting.LdapUserName, "cn=reader,dc=example,dc=test");
        settings.set(ESetting.LdapPassword, "secret");
        // the in-memory server matches any text against a phone number (it drops the non-digits)
        settings.set(ESetting.LdapFilterMobilePhone, false);
        settings.set(ESetting.LdapFilterWorkPhone, false);
        settings.set(ESetting.LdapFilterHomePhone, false);
    }

    private void person(String cn, String givenName, String sn, String mobile, String mail) throws Exception {
        mServer.add("dn: cn=" + cn + ",ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "cn: " + cn,
                "displayName: " + cn, "givenName: " + givenName, "sn: " + sn, "mobile: " + mobile,
                "mail: " + (mail == null ? givenName + "@example.test" : mail));
    }

    @After
    public void tearDown() {
        // The true argument also closes any open client connections, so the next test starts a
        // fresh server.
        mServer.shutDown(true);
    }

    /**
     * Sets the search text and idles up to 500 rounds of about 10 ms each until an update arrives.
     * If none does, it fails with the search text in the message.
     */
    private void search(String text) throws Exception {
        int before = mUpdates.get();
        mLdap.setDirectorySearchString(text);
        for (int i = 0; i < 500 && mUpdates.get() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("search of '" + text + "' never finished", mUpdates.get() > before);
    }

    @Test
    public void searchFindsDirectoryEntries() throws Exception {
        // "smi" matches John Smith and Jane Smithers but not Bob Jones, so the list has 2 entries.
        search("smi");
        assertEquals(2, mLdap.getDirectoryListSize());
        LdapContactDataObject john = mLdap.getContact("John Smith");
        assertEquals("John", john.getFirstName());
        assertEquals("Smith", john.getLastName());
        assertEquals("+1 555 1000", john.getMobile());
        assertEquals("john@example.test", john.getEmailAddress());
        assertEquals(LdapManager.LDAP_SUCCESS, mLdap.getError());
        assertNull(mLdap.getAndEraseErrorMessage());
    }

    @Test
    public void searchRulesAndErrors() throws Exception {
        // "last first" order is matched on the display name; a user's wildcard is kept
        search("Smith John");
        // Read as last name then first name, "Smith John" matches John Smith only.
        assertEquals(1, mLdap.getDirectoryListSize());
        search("J*s");
        assertEquals(2, mLdap.getDirectoryListSize()); // Jane Smithers, Bob Jones (not the device entry)
        // filter characters are escaped, not taken as filter syntax
        search("Smith)(cn=*");
        // If the ")" and "(" were read as filter syntax, the added "(cn=*" would match every
        // entry. Escaped, the text matches nothing and reports no result.
        assertEquals(LdapManager.LDAP_NO_RESULT, mLdap.getError());
        assertEquals(0, mLdap.getDirectoryListSize());
        // an empty search clears the list without asking the server
        search("smi");
        // The "smi" search just before leaves 2 entries, so the drop to 0 shows that the empty
        // search cleared the list.
        search("");
        assertEquals(0, mLdap.getDirectoryListSize());
        // without a search base (the default) the same terms are OR-ed
        Controllers.get().settings.set(ESetting.LdapSearchBaseDN, "");
        // With an empty search base the terms are OR-ed, and "smi" still finds the same two
        // entries.
        search("smi");
        assertEquals(2, mLdap.getDirectoryListSize());

        // a refused bind is a connection problem
        Controllers.get().settings.set(ESetting.LdapPassword, "wrong");
        search("smi");
        assertEquals(LdapManager.LDAP_CONNECTION_PROBLEMS, mLdap.getError());
        assertEquals(0, mLdap.getDirectoryListSize());
    }

    @Test
    public void encryptionAndCertificateRules() throws Exception {
        ISettingsCtrlActions settings = Controllers.get().settings;
        // StartTLS runs on the plain listener, whose port is still set from pointSettingsAt.
        settings.set(ESetting.LdapEncryption, "starttls");
        search("smi");
        assertEquals(2, mLdap.getDirectoryListSize());

        // LDAPS needs the server address moved to the LDAPS listener's port before the search.
        settings.set(ESetting.LdapServer, "127.0.0.1:" + mServer.getListenPort("ldaps"));
        settings.set(ESetting.LdapEncryption, "ldaps");
        search("jones");
        assertEquals(1, mLdap.getDirectoryListSize());
        // a server certificate that no authority signed is refused when it must be verified
        settings.set(ESetting.LdapCertStrategy, "hard");
        search("smi");
        assertEquals(LdapManager.LDAP_CONNECTION_PROBLEMS, mLdap.getError());
        // the older boolean setting still turns LDAPS on
        settings.set(ESetting.LdapCertStrategy, "allow");
        settings.set(ESetting.LdapEncryption, "none");
        settings.set(ESetting.LdapUseSSL, true);
        search("smi");
        assertEquals(2, mLdap.getDirectoryListSize());
        // a plain connection to the LDAPS port fails
        settings.set(ESetting.LdapUseSSL, false);
        search("smi");
        assertEquals(LdapManager.LDAP_CONNECTION_PROBLEMS, mLdap.getError());
    }
}
