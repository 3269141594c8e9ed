package com.lanvino.voip.ui.settings;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.settings.bw.ServiceMgtActivity;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.oldui.OldUi.choose;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BroadWorks through its XSI server (the JDK's HTTP server on loopback, keeping the documents that the app reads and
 * writes). With BroadWorks bought (the test's own call) and on, alice's login loads the services; the More tab's
 * BroadWorks screen shows do-not-disturb, forwarding and remote office and saves the changes as XSI PUTs; the
 * contacts' directory tab lists the enterprise directory, calls an entry from its menu (alice stays registered once the
 * credentials are copied into her account) and searches it; the call log tab shows the server's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadWorksXsiTest {

    private static final int LOCAL_RINGING = 1030;
    private static final String XSI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final String NS = " xmlns=\"http://schema.broadsoft.com/xsi\"";
    private static final String USER = "/com.broadsoft.xsi-actions/v2.0/user/alice@example.test/";

    private final Map<String, String> mDocuments = Collections.synchronizedMap(new HashMap<>());
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;
    private MainActivity mMain;
    private int mReloads;

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private void startBroadWorks() throws Exception {
        mDocuments.put(USER + "services/", XSI + "<Services" + NS + ">" + service("Do Not Disturb") + service("Call Forwarding Always")
                + service("Remote Office") + service("Basic Call Logs") + "</Services>");
        mDocuments.put(USER + "services/DoNotDisturb", XSI + "<DoNotDisturb" + NS + "><active>false</active><ringSplash>false</ringSplash></DoNotDisturb>");
        mDocuments.put(USER + "services/CallForwardingAlways", XSI + "<CallForwardingAlways" + NS
                + "><active>false</active><forwardToPhoneNumber>5550100</forwardToPhoneNumber><ringSplash>false</ringSplash></CallForwardingAlways>");
        mDocuments.put(USER + "services/RemoteOffice", XSI + "<RemoteOffice" + NS + "><active>false</active></RemoteOffice>");
        mDocuments.put(USER + "directories/CallLogs", XSI + "<CallLogs" + NS + "><placed>" + log("1", "Bob Baker", "5550201", "2024-03-01T10:00:00.000+00:00")
                + "</placed><received/><missed>" + log("2", "Carol Cole", "5550202", "2024-03-01T11:00:00.000+00:00") + "</missed></CallLogs>");
        mServer = serve(mDocuments, mRequests);

        mMain = launch();
        Controllers.get().settings.set(ESetting.BroadWorksEnterpriseCallLog, true);
        switchOn(mServer);
        Observables.get().bwServiceMgt.attachObserver(new IBWServiceMgtCtrlObserver() {
            @Override
            public void onDataChanged() {
            }

            @Override
            public void onReloadDataFinished() {
                mReloads++;
            }
        });
        BackEndHarness.createAndLogin("alice");
        until(() -> mReloads == 1 && Controllers.get().broadworksContacts.getListSize() == 2
                && Controllers.get().broadWorksCommLog.getListSize() == 2);
    }

    /**
     * The XSI server for alice@example.test, her enterprise directory Bob Baker (5550201) and Carol Cole (5550202) among
     * the documents (and the "First Last" names given, numbered 5550301 on): a GET answers the document under the path,
     * a PUT replaces it.
     */
    public static HttpServer serve(Map<String, String> documents, List<String> requests, String... more) throws IOException {
        StringBuilder others = new StringBuilder();
        for (int i = 0; i < more.length; i++) {
            others.append(entry("u" + i, more[i].split(" ")[0], more[i].split(" ")[1], String.valueOf(5550301 + i)));
        }
        documents.put(USER + "directories/Enterprise", XSI + "<Enterprise" + NS + "><startIndex>1</startIndex><numberOfRecords>2</numberOfRecords>"
                + "<totalAvailableRecords>2</totalAvailableRecords><enterpriseDirectory>" + entry("bob", "Bob", "Baker", "5550201")
                + entry("carol", "Carol", "Cole", "5550202") + others + "</enterpriseDirectory></Enterprise>");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + path.substring(USER.length()) + " " + body);
            if ("PUT".equals(exchange.getRequestMethod())) {
                documents.put(path, body);
            }
            byte[] answer = "PUT".equals(exchange.getRequestMethod()) ? new byte[0] : documents.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(documents.containsKey(path) ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** Points the app at the XSI server as alice, buys BroadWorks (the test's own call) and turns it on. */
    public static void switchOn(HttpServer server) {
        ISettingsCtrlActions settings = Controllers.get().settings;
        settings.set(ESetting.BroadWorksXsiServer, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());
        settings.set(ESetting.BroadWorksXsiUsername, "alice@example.test");
        settings.set(ESetting.BroadWorksXsiPassword, "secret");
        settings.set(ESetting.FeatureBroadWorks, true);
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.BroadWorksFeature, true);
        settings.set(ESetting.BroadWorksEnabled, true);
    }

    /**
     * alice's registration copied the XSI credentials into her account, a change that re-registered her, which the
     * licence stand-in refused; logged in again behind the check she stays registered, since the copy changes nothing now.
     */
    public static void loginAgain(Account alice) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BackEndHarness.login(alice);
        until(alice::isRegistered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EAccountStatus.Registered, alice.getAccountStatus());
    }

    private static String service(String name) {
        return "<service><name>" + name + "</name><uri>/v2.0/user/alice/services/" + name.replace(" ", "") + "</uri></service>";
    }

    private static String entry(String id, String first, String last, String number) {
        return "<directoryDetails><userId>" + id + "</userId><firstName>" + first + "</firstName><lastName>" + last
                + "</lastName><groupId>sales</groupId><number>" + number + "</number></directoryDetails>";
    }

    private static String log(String id, String name, String number, String time) {
        return "<callLogsEntry><countryCode>1</countryCode><phoneNumber>" + number + "</phoneNumber><name>" + name + "</name><time>"
                + time + "</time><callLogId>" + id + "</callLogId></callLogsEntry>";
    }

    @Test
    public void callSettingsDirectoryAndCallLogGoThroughXsi() throws Exception {
        startBroadWorks();

        // The call log tab shows the server's log, newest first.
        mMain.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView log = layout(mMain).findViewById(R.id.call_log_list);
        layout(mMain).findViewById(R.id.call_log_filter_all).performClick();
        idle();
        assertEquals(2, log.getAdapter().getCount());
        View newest = log.getAdapter().getView(0, null, log), oldest = log.getAdapter().getView(1, null, log);
        assertTrue(shows(newest, "Carol") && shows(newest, "Cole") && shows(oldest, "Bob") && shows(oldest, "Baker"));

        // Under the missed filter, Dan's missed call on the server shows beside Carol's once the log is read again.
        layout(mMain).findViewById(R.id.call_log_filter_missed).performClick();
        idle();
        assertEquals(1, log.getAdapter().getCount());
        mDocuments.put(USER + "directories/CallLogs", XSI + "<CallLogs" + NS + "><placed>" + log("1", "Bob Baker", "5550201", "2024-03-01T10:00:00.000+00:00")
                + "</placed><received/><missed>" + log("2", "Carol Cole", "5550202", "2024-03-01T11:00:00.000+00:00")
                + log("3", "Dan Dale", "5550203", "2024-03-01T12:00:00.000+00:00") + "</missed></CallLogs>");
        until(() -> {
            Controllers.get().broadWorksCommLog.reloadCommLogData();
            return log.getAdapter().getCount() == 2;
        });
        assertTrue(shows(log.getAdapter().getView(0, null, log), "Dan") && shows(log.getAdapter().getView(1, null, log), "Carol"));

        // The contacts' directory tab lists the enterprise directory.
        mMain.setSelectedTab(ENavigation.Contacts);
        idle();
        View layout = layout(mMain);
        layout.findViewById(R.id.unified_contacts_screen_directory_tab).performClick();
        idle();
        RecyclerView list = laidOut((RecyclerView) layout.findViewById(R.id.unified_contacts_screen_recycler_view));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bob Baker", text(list.getChildAt(0), R.id.ldap_list_name1) + " " + text(list.getChildAt(0), R.id.ldap_list_name2));
        assertEquals("Carol Cole", text(list.getChildAt(1), R.id.ldap_list_name1) + " " + text(list.getChildAt(1), R.id.ldap_list_name2));

        // alice logged in again (the login loads the services again): Bob's row → "Call bob" rings him.
        loginAgain(Controllers.get().accounts.getAccount("alice"));
        until(() -> mReloads == 2);
        callFromRow(list.getChildAt(0), "bob");

        // Max Moss joins the directory under the user ID maxine, which holds an "x": "Call maxine" rings maxine, not a piece of the ID.
        mDocuments.put(USER + "directories/Enterprise", mDocuments.get(USER + "directories/Enterprise")
                .replace("</enterpriseDirectory>", entry("maxine", "Max", "Moss", "5550203") + "</enterpriseDirectory>"));
        until(() -> {
            Controllers.get().broadworksContacts.reloadContactData();
            return laidOut(list).getAdapter().getItemCount() == 3;
        });
        callFromRow(list.getChildAt(2), "maxine");

        // A search with no match empties the list.
        assertTrue(shadowOf(mMain).clickMenuItem(R.id.miSearch));
        idle();
        ((EditText) layout.findViewById(R.id.search_elevated_box)).setText("zed");
        until(() -> layout.findViewById(R.id.unified_contacts_screen_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());

        // More → BroadWorks: the screen loads the services again and shows them.
        mMain.setSelectedTab(ENavigation.More);
        idle();
        open(mMain, ESettingsListItemType.BROADWORKS);
        ServiceMgtActivity screen = Robolectric.buildActivity(ServiceMgtActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        until(() -> mReloads == 3);
        // Its rows: do not disturb; forwarding and its number; remote office and its number; OK.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(6, rows.getChildCount());
        assertEquals(screen.getString(R.string.call_management_DoNotDisturb), row(rows, 0));
        assertEquals("5550100", row(rows, 2));

        // Do not disturb on, forwarding to another number, remote office on at a number: OK saves them as XSI PUTs.
        int before = mRequests.size();
        ((CheckBox) rows.getChildAt(0)).setChecked(true);
        ((CheckBox) rows.getChildAt(1)).setChecked(true);
        ((EditText) rows.getChildAt(2)).setText("5550199");
        ((CheckBox) rows.getChildAt(3)).setChecked(true);
        ((EditText) rows.getChildAt(4)).setText("5550300");
        rows.getChildAt(5).performClick();
        until(() -> mRequests.size() == before + 3);
        assertTrue(screen.isFinishing());
        List<String> puts = new ArrayList<>(mRequests.subList(before, before + 3));
        Collections.sort(puts);
        assertTrue(puts.get(0), puts.get(0).matches("PUT services/CallForwardingAlways .*<active>true</active><forwardToPhoneNumber>5550199</forwardToPhoneNumber>.*"));
        assertTrue(puts.get(1), puts.get(1).matches("PUT services/DoNotDisturb .*<active>true</active>.*"));
        assertTrue(puts.get(2), puts.get(2).matches("PUT services/RemoteOffice .*<active>true</active><remoteOfficeNumber>5550300</remoteOfficeNumber>.*"));
    }

    /** The directory row's "Call <user>" rings that user; the call is then hung up. */
    private static void callFromRow(View row, String user) throws Exception {
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd(user);
        clickable(row).performClick();
        idle();
        choose((AlertDialog) ShadowDialog.getLatestDialog(), "Call " + user);
        until(() -> far.state == LOCAL_RINGING);
        Controllers.get().phone.hangup(Controllers.get().phone.getCallListCopy().get(0).getCallId());
        until(() -> Controllers.get().phone.getCallCount() == 0);
    }

    private static String row(ViewGroup rows, int row) {
        return ((TextView) rows.getChildAt(row)).getText().toString();
    }
}
