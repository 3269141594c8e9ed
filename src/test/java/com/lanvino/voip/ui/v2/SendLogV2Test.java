package com.lanvino.voip.ui.v2;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertTrue;

/**
 * The v2 send-log screen sends the simplified log as the old UI's send log does: with the simplified client log
 * feature on and verbose logging on, it reaches the customer log server of the settings (a loopback server here)
 * although the log is not meant for that server alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendLogV2Test {

    @Test
    public void verboseLoggingSendsTheSimplifiedLog() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            BackEndHarness.start();
            SettingsCtrl.SettingsUpdateTransaction settings = Controllers.get().settings.startUpdateTransaction();
            settings.set(ESetting.UseNewWindowManager, true);
            settings.set(ESetting.EulaAccepted, true);
            settings.set(ESetting.FeatureSimplifiedClientLog, true);
            settings.set(ESetting.VerboseLogging, true);
            settings.set(ESetting.FeatureSendLogToCustomerLogServer, false);
            settings.set(ESetting.LogCustomerPostUrl, "http://127.0.0.1:" + server.getAddress().getPort() + "/log");
            settings.set(ESetting.LogCustomerDomain, "example.test");
            settings.set(ESetting.LogCustomerUser, "alice");
            settings.set(ESetting.LogCustomerPostUsername, "poster");
            settings.set(ESetting.LogCustomerPostPassword, "secret");
            settings.commitUpdates();
            BackEndHarness.start(); // the simplified log is kept from the start on
            PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
            idle();

            // as the advanced settings screen opens it: the send-log screen in a dialog, then Yes
            ScreenHolderDialog dialog = ScreenHolderDialog.createDialog(activity, ScreenHolderDialog.EDialogStyle.MinSize, false);
            dialog.showScreen(EScreenList.SEND_LOG, null);
            idle();
            dialog.findViewById(R.id.send_log_buttons_yes).performClick();
            until(() -> dialog.findViewById(R.id.send_log_buttons_ok).isShown());
            assertTrue(posts.toString(), posts.size() == 1 && posts.get(0).startsWith("POST /log?") && posts.get(0).contains("user=alice"));
        } finally {
            server.stop(0);
        }
    }
}
