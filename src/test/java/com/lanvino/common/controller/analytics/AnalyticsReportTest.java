/*
 * Starts a loopback HTTP server that records bodies posted to /analytics and answers every request
 * with a successful login response. It then turns on analytics and sending after a call, points
 * the analytics URL at the server, and logs provisioning in against the same server. An account
 * then calls a far end that rejects the call with 486. The test waits for a report and checks that
 * it carries that reason and the account id. The server is stopped in finally, so a failed
 * assertion doesn't leave the port bound.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertTrue;

/**
 * With analytics on and the report sent after each call, a call that the far end refuses ends in a report that
 * reaches the analytics server of the settings (a loopback server here), filled from the report template.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportTest {

    @Test
    public void callEndSendsTheReport() throws Exception {
        // A copy-on-write list, because the server's handler thread adds to it while the test
        // thread polls it.
        List<String> reports = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back below; a backlog of 0 uses the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only posts to /analytics are recorded; the provisioning requests get the same answer
            // without being kept.
            if (exchange.getRequestURI().getPath().equals("/analytics")) {
                reports.add(body);
            }
            // One successful login response serves every path; provisioning login reads it and
            // moves to LoggedIn.
            byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response></cpc_mobile>")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent in the headers before the body is written.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            BackEndHarness.start();
            // The three settings take effect together at commitUpdates, before the login and the
            // call.
            SettingsCtrl.SettingsUpdateTransaction settings = Controllers.get().settings.startUpdateTransaction();
            settings.set(ESetting.FeatureAnalytics, true);
            settings.set(ESetting.AnalyticsSendAfterCallEnabled, true);
            settings.set(ESetting.VQmonFeedbackPostUrl, base + "/analytics");
            settings.commitUpdates();
            Controllers.get().provisioning.logIn("carol", "secret", base + "/prov", true);
            until(() -> Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedIn);
            BackEndHarness.createAndLogin("alice");
            BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("1002");

            assertTrue(Controllers.get().phone.call("1002", "alice", "", CallData.ECallType.Generic));
            // The far end must have the call before it can reject it.
            until(() -> far.call != null);
            far.call.reject(486);
            // The report is sent after the call ends, on another thread, so the test polls the
            // list instead of checking once.
            until(() -> !reports.isEmpty());
            String report = reports.get(0);
            // The whole report is the failure message, so a missing part can be seen in it.
            assertTrue(report, report.contains("<failedDialedCallReason>486</failedDialedCallReason>")
                    && report.contains("<account id=\"alice\">"));
        } finally {
            server.stop(0);
        }
    }
}
