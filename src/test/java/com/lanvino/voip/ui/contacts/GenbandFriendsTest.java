package com.lanvino.voip.ui.contacts;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.rendator.sdk.SipGenbandSopiApi;
import com.rendator.sdk.pb.Genbandsopi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Genband user (FeatureGenband stored before the first start; a provisioning login on a loopback server gives the
 * SIP account gina with the personal address book and the directory; IM &amp; presence bought by the test's own call)
 * adds a friend on the contacts screen's friends tab: he goes to the Genband address book and is listed from it, and
 * an edit of him is saved over his entry; a search on the directory tab lists the Genband users, gina and hugo; hugo,
 * added as a friend from there, is listed under the names given him, and each friend is listed once; sorted by last
 * name, the friends list also lists XMPP buddies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenbandFriendsTest {

    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void savedFriendIsListedAndTheDirectorySearched() throws Exception {
        mServer = server();
        MainActivity main = launch();
        logIn(mServer, "hugo");

        // Contacts → Friends → add: the friend editor; name and number; Back saves him.
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        View contacts = layout(main);
        contacts.findViewById(R.id.unified_contacts_screen_friends_tab).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.miAddContact);
        idle();
        assertEquals(EScreen.eEditGBFriendScreen, screen(main));
        View form = layout(main);
        ((EditText) form.findViewById(R.id.contact_edit_first_name)).setText("Hugo");
        ((EditText) form.findViewById(R.id.contact_edit_last_name)).setText("Hart");
        ViewGroup phones = form.findViewById(R.id.contact_edit_phones_container);
        ((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("6045550101");
        back(main);
        assertEquals(EScreen.UnifiedContactsScreen, screen(main));

        // The friends list, read from the address book, shows him.
        RecyclerView list = contacts.findViewById(R.id.unified_contacts_screen_recycler_view);
        BackEndHarness.until(() -> list.getAdapter().getItemCount() == 1);
        laidOut(list);
        assertEquals("Hugo Hart", name(list.getChildAt(0)));
        assertEquals("6045550101", Controllers.get().genbandContact.getFriendsList().get(0).getPrimaryContact());

        // Long tap → Edit: he opens in the editor again; a new last name is saved over his entry.
        clickable(list.getChildAt(0)).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(EScreen.eEditGBFriendScreen, screen(main));
        ((EditText) layout(main).findViewById(R.id.contact_edit_last_name)).setText("Hale");
        back(main);
        BackEndHarness.until(() -> "Hale".equals(Controllers.get().genbandContact.getContactByNickname("Hugo Hart", "gina").getLastName()));

        // Directory → "example": both Genband users are listed.
        contacts.findViewById(R.id.unified_contacts_screen_directory_tab).performClick();
        idle();
        ((EditText) contacts.findViewById(R.id.search_elevated_box)).setText("example");
        BackEndHarness.until(() -> list.getAdapter().getItemCount() == 2);
        laidOut(list);
        assertEquals("gina@example.test", text(list.getChildAt(0), R.id.gb_directory_list_item_fn));
        assertEquals("hugo@example.test", text(list.getChildAt(1), R.id.gb_directory_list_item_fn));

        // Long tap on hugo → Add as friend: named Pearl Price in the editor and saved
        clickable(list.getChildAt(1)).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(EScreen.eEditGBFriendScreen, screen(main));
        form = layout(main);
        ((EditText) form.findViewById(R.id.contact_edit_first_name)).setText("Pearl");
        ((EditText) form.findViewById(R.id.contact_edit_last_name)).setText("Price");
        back(main);

        // Friends: Hugo once, Pearl under her names (the book's entries, no SIP buddy besides)
        contacts = layout(main);
        contacts.findViewById(R.id.unified_contacts_screen_friends_tab).performClick();
        idle();
        RecyclerView friends = contacts.findViewById(R.id.unified_contacts_screen_recycler_view);
        BackEndHarness.until(() -> friends.getAdapter().getItemCount() > 1 && "Pearl Price".equals(name(laidOut(friends).getChildAt(1))));
        assertEquals("Hugo Hale", name(friends.getChildAt(0)));
        assertEquals(2, friends.getAdapter().getItemCount());

        // Sorted by last name, with an XMPP buddy (known by his name alone) besides: he is listed with them.
        ImpsHarness.switchOn();
        ImpsHarness.login(EAccountType.Xmpp, "gus");
        ImpsHarness.login(EAccountType.Xmpp, "hal");
        SettingsCtrl.SettingsUpdateTransaction order = Controllers.get().settings.startUpdateTransaction();
        order.set(ESetting.ContactSortOrder, 2);
        order.commitUpdates();
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("gus", "hal@example.test", -1, "Hal", "", EAccountType.Xmpp));
        idle();
        BackEndHarness.until(() -> friends.getAdapter().getItemCount() == 4); // hal at gus and gus at hal
    }

    /**
     * The loopback provisioning server, which gives the SIP account gina with the address book and the directory on
     * its SOPI URL, and FeatureGenband stored before the first start, where the settings keep it.
     */
    public static HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response>"
                + "<account_list><account protocol=\"sip\">"
                + "<data name=\"accountName\" value=\"gina\"/><data name=\"nickname\" value=\"gina\"/>"
                + "<data name=\"username\" value=\"gina\"/><data name=\"password\" value=\"sip-secret\"/>"
                + "<data name=\"domain\" value=\"example.test\"/><data name=\"IsIMPresence\" value=\"1\"/>"
                + "<data name=\"GenbandAccSopiServer\" value=\"" + url + "/sopi\"/>"
                + "<data name=\"GenbandAccEnablePersonalAddressBook\" value=\"1\"/>"
                + "<data name=\"GenbandAccEnableGlobalDirectorySearch\" value=\"1\"/>"
                + "</account></account_list></cpc_mobile>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/login", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(ESetting.FeatureGenband.getGroup().name() + "_" + ESetting.FeatureGenband.getName(), "true").commit();
        return server;
    }

    /**
     * On the started app: IM &amp; presence bought by the test's own call, the provisioning login, gina logged in behind
     * the licence check as the harnesses do (the provisioned account is logged in already); the other Genband users
     * signed in elsewhere; gina's account.
     */
    public static Account logIn(HttpServer server, String... others) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
        Controllers.get().provisioning.logIn("gina", "secret", url + "/login", true);
        BackEndHarness.until(() -> Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.TryingToLogin);
        assertEquals(EProvisioningLoginState.LoggedIn, Controllers.get().provisioning.getLoginState());
        Account gina = BackEndHarness.login(Controllers.get().accounts.getAccount("gina"));
        assertEquals(EAccountStatus.Registered, gina.getAccountStatus());
        for (String other : others) {
            SipGenbandSopiApi.get(PhoneHolder.get()).createClient(new Genbandsopi.GenbandSopiClientSettings()
                    .setUsername(other + "@example.test").setServerUrl(url + "/sopi"));
        }
        return gina;
    }

    private static String name(View row) {
        return text(row, R.id.buddy_list_item_first_name1) + " " + text(row, R.id.buddy_list_item_last_name1);
    }
}
