/*
 * Checks the contacts screen's LDAP directory tab end to end. directory() builds and starts an
 * in-memory LDAP server with two people, and switchOn() points the app's settings at that server
 * and sets both LDAP flags. The single test calls directory(), then launch(), then switchOn(). It
 * types a search, checks the listed rows in order, and opens one entry's details. The test stores
 * the server in a field so tearDown can stop it after the test.
 */
package com.lanvino.voip.ui.contacts;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.ldap.LdapDirectoryJobTest;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts screen's directory tab with LDAP on (an in-memory LDAP server on loopback): a search typed in the
 * search box runs after the typing pause and lists the matching entries; a tap shows an entry's details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LdapDirectoryTabTest {

    /**
     * Set by the test before anything else runs, so tearDown can shut this listener down.
     */
    private InMemoryDirectoryServer mServer;

    @After
    public void tearDown() {
        // Passing true also closes any client connections the app still has open, besides stopping
        // the listener.
        mServer.shutDown(true);
    }

    /** The directory on loopback: John Smith (mobile 5551000) and Jane Smithers (5552000) under ou=people. */
    public static InMemoryDirectoryServer directory() throws Exception {
        // Every entry added below must sit under this base DN, or the add fails.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
        // Lets a client bind as cn=reader with the password "secret".
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=test", "secret");
        // Port 0 means the system picks a free port when listening starts. A null last argument
        // gives a plain LDAP listener without StartTLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The parents go in first, because an entry can only be added below an existing one.
        server.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=test", "objectClass: organizationalUnit", "ou: people");
        // Both people contain "smi" in their cn, sn and displayName, so the test's search term
        // matches exactly these two entries.
        server.add("dn: cn=John Smith,ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "cn: John Smith",
                "displayName: John Smith", "givenName: John", "sn: Smith", "mobile: 5551000", "mail: john@example.test");
        server.add("dn: cn=Jane Smithers,ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "cn: Jane Smithers",
                "displayName: Jane Smithers", "givenName: Jane", "sn: Smithers", "mobile: 5552000", "mail: jane@example.test");
        // The port is bound only here, after the data is in place.
        server.startListening();
        return server;
    }

    /** Points the app at the directory and turns LDAP on. */
    public static void switchOn(InMemoryDirectoryServer server) {
        // The settings are pointed at this running server before the LDAP flags are set.
        LdapDirectoryJobTest.pointSettingsAt(server);
        ISettingsCtrlActions settings = Controllers.get().settings;
        settings.set(ESetting.FeatureLdap, true);
        settings.set(ESetting.LdapEnabled, true);
    }

    @Test
    public void searchListsEntriesAndATapShowsOne() throws Exception {
        mServer = directory();
        MainActivity main = launch();
        switchOn(mServer);

        // Contacts → Directory (it opens the search box) → "smi": after the typing pause the two matches are listed.
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        View layout = layout(main);
        // Before the tab is clicked, the directory tab is visible but the search box stays hidden.
        // The click at 301 must reveal it.
        assertEquals(View.VISIBLE, layout.findViewById(R.id.unified_contacts_screen_directory_tab).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.search_elevated_layout).getVisibility());
        layout.findViewById(R.id.unified_contacts_screen_directory_tab).performClick();
        idle();
        assertEquals(View.VISIBLE, layout.findViewById(R.id.search_elevated_layout).getVisibility());
        ((EditText) layout.findViewById(R.id.search_elevated_box)).setText("smi");
        // Moves the main looper's clock on 1.5 seconds, so the delayed search posted by the typing
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RecyclerView list = layout.findViewById(R.id.unified_contacts_screen_recycler_view);
        // The list container turns visible once results are shown, so the item count is only read
        // after that.
        BackEndHarness.until(() -> layout.findViewById(R.id.unified_contacts_screen_list_container).getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, layout.findViewById(R.id.unified_contacts_screen_empty).getVisibility());
        // Lays out the list so that getChildAt returns the bound rows.
        laidOut(list);
        assertEquals("Jane Smithers", text(list.getChildAt(0), R.id.ldap_list_name1) + " " + text(list.getChildAt(0), R.id.ldap_list_name2));
        assertEquals("John Smith", text(list.getChildAt(1), R.id.ldap_list_name1) + " " + text(list.getChildAt(1), R.id.ldap_list_name2));

        // A tap opens the entry's details: name, mobile number, e-mail.
        clickable(list.getChildAt(1)).performClick();
        idle();
        assertEquals(EScreen.ViewContacts, screen(main));
        View details = layout(main);
        assertEquals("John Smith", text(details, R.id.contacts_view_tvContactName));
        ViewGroup numbers = details.findViewById(R.id.contacts_view_llPhoneContainer);
        // Only the mobile attribute carries a number, so exactly one phone row is expected.
        assertEquals(1, numbers.getChildCount());
        assertEquals("5551000", text(numbers.getChildAt(0), R.id.buddy_vcard_item_number));
        assertEquals("john@example.test", text(details, R.id.contacts_view_ibSendMail));
    }
}
