/*
 * Tests logging out from the v2 settings list, with a JDK HttpServer on loopback answering as the
 * provisioning server. The test logs in through the provisioning controller, waits for the
 * LoggedIn state, and registers the provisioned account with BackEndHarness. Only then does it
 * build PhoneActivity, go to the settings page, and click the Logout row. It then checks the login
 * state, the accounts list, and which activity was started next. The server is kept in a field so
 * the @After method stops it even when an assertion fails.
 */
package com.lanvino.voip.ui.v2;

import android.Manifest;
import android.content.Intent;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.provisioning.activities.LoginActivity;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.SettingsScreen;
import com.lanvino.voip.ui.v2.settings.SettingsScreenPresenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * v2 More, Log out: a user logged in to the provisioning server (a loopback one here), its account up, logs out from
 * the settings list: the provisioned account goes and the v2 login screen takes the phone screen's place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2LogoutTest {

    private HttpServer mServer;

    @After
    public void stop() {
        mServer.stop(0);
    }

    @Test
    public void logoutOpensLogin() throws Exception {
        // The reply to every request on /login: a success status and one sip account whose domain
        // is BackEndHarness.DOMAIN, so the harness can register it later.
        byte[] answer = ("<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response>"
                + "<account_list><account protocol=\"sip\"><data name=\"accountName\" value=\"office\"/>"
                + "<data name=\"username\" value=\"bob\"/><data name=\"password\" value=\"secret\"/>"
                + "<data name=\"domain\" value=\"" + BackEndHarness.DOMAIN + "\"/></account></account_list></cpc_mobile>")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which the login URL reads back; a backlog of 0
        // takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/login", exchange -> {
            // The exact body length is sent as the content length, and closing the body stream in
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
        // The harness is started before any setting is written or the login is made.
        BackEndHarness.start();
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        Controllers.get().settings.set(ESetting.ShowLogOutOnSettingsAndSystemMenu, true);
        // Login runs asynchronously, so the test waits on the login state just after this call.
        Controllers.get().provisioning.logIn("bob", "secret", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login", true);
        until(() -> Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedIn);
        // The first account, created from the provisioned account list, must register with the
        // harness before logout is tried.
        assertTrue(BackEndHarness.login(Controllers.get().accounts.getAccounts().get(0)).isRegistered());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        idle();
        UiManager ui = Orion.get().getScreenManager(EActivityList.PHONE);
        ((PhonePortraitCoordinatorScreen) ui.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(EScreenList.SETTINGS);
        idle();
        SettingsScreen settings = (SettingsScreen) ui.getScreen(EScreenList.SETTINGS);
        int item = 0;
        // Scans for the Logout row by id; the loop expects these settings to make that row
        // present.
        while (settings.getPresenter().getSettingsItemListDataProvider().getItemAt(item).id != SettingsScreenPresenter.ESettingsListItem.Logout) {
            item++;
        }
        settings.onItemClick(null, item);
        idle();

        // After logout, the state is LoggedOut, no accounts remain, LoginActivity is the next
        // activity started, and the phone activity is finishing.
        assertEquals(EProvisioningLoginState.LoggedOut, Controllers.get().provisioning.getLoginState());
        assertTrue(Controllers.get().accounts.getAccounts().isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
