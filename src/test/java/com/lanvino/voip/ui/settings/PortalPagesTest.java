package com.lanvino.voip.ui.settings;

import android.os.Looper;
import android.webkit.WebView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The operator portal's pages on the More tab: a rule page that finished loading tells which rule is active (in its
 * title), the E911 page that shows a new address hash makes the app ask the portal (a loopback server here) for the
 * address, and Back leaves a page for the settings list, on the More tab throughout. A log out from the menu shows the
 * dialer, also when a portal page was open at an earlier log out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalPagesTest {

    /** Ends the app as its process end does, so that the next test starts it anew. */
    @After
    public void stop() {
        BackEndHarness.stop(BriaVoipService.get());
        Controllers.destroy();
        Observables.destroy();
    }

    @Test
    public void finishedPagesUpdateRulesAndAddress() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = portal(requests);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // the operator's build: the portal features on from the start, then the user signs in to the portal
            BriaVoipService service = BackEndHarness.start();
            SettingsCtrl.SettingsUpdateTransaction settings = Controllers.get().settings.startUpdateTransaction();
            settings.set(ESetting.FeatureRogersCallManagement, true);
            settings.set(ESetting.FeatureRogersE911Address, true);
            settings.set(ESetting.RogersPortalApiBaseURL, base + "/portal");
            settings.set(ESetting.RogersPortalApi911, "/e911");
            settings.commitUpdates();
            BackEndHarness.stop(service);
            ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null); // the process ends
            MainActivity main = launch();
            Controllers.get().provisioning.logIn("carol", "secret", base + "/prov", true);
            until(() -> Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedIn);
            NavigationScreen tabs = (NavigationScreen) main.getScreenManager().getScreen(EScreenContainer.NavigationScreen);

            open(main, ESettingsListItemType.DND);
            assertEquals(EScreen.CustomWebViewScreen, screen(main));
            assertEquals(ENavigation.More, tabs.getSelectedTab());
            ICallManagementUICtrlActions rules = main.getUIController().getCallManagementUICBase().getUICtrlEvents();
            assertFalse(rules.hasActiveRule());
            pageFinished(main, "Call management#DoNotDisturb");
            assertTrue(rules.getItem("call_management_DoNotDisturb").isActive());
            back(main);
            assertEquals(EScreen.SettingsScreen, screen(main));

            open(main, ESettingsListItemType.E911);
            pageFinished(main, "E911|abc123");
            until(() -> requests.contains("/portal/e911"));
            assertEquals(ENavigation.More, tabs.getSelectedTab());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void logOutAfterPortalPageShowsDialer() throws Exception {
        HttpServer server = portal(new CopyOnWriteArrayList<>());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // the portal pages on, and the provisioning login whose menu offers Log out
            BriaVoipService service = BackEndHarness.start();
            SettingsCtrl.SettingsUpdateTransaction settings = Controllers.get().settings.startUpdateTransaction();
            settings.set(ESetting.FeatureRogersCallManagement, true);
            settings.set(ESetting.RogersPortalApiBaseURL, base + "/portal");
            settings.set(ESetting.FeatureProvisioning, true);
            settings.set(ESetting.FeatureProvisioningLoginOptions, true);
            settings.commitUpdates();
            BackEndHarness.stop(service);
            ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
            MainActivity main = launch();
            // signs in, opens a row on the More tab and logs out from the menu: first on a portal page, then on About
            for (ESettingsListItemType row : new ESettingsListItemType[]{ESettingsListItemType.DND, ESettingsListItemType.ABOUT}) {
                Controllers.get().provisioning.logIn("carol", "secret", base + "/prov", true);
                until(() -> Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.LoggedIn);
                main.setSelectedTab(ENavigation.More);
                idle();
                open(main, row);
                shadowOf(main).clickMenuItem(R.id.miSignOut);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }
            assertEquals(EScreen.DialerScreen, screen(main));
        } finally {
            server.stop(0);
        }
    }

    /** The portal on loopback: a provisioning login that succeeds, and the E911 address for any other path. */
    private static HttpServer portal(List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestURI().getPath());
            String body = exchange.getRequestURI().getPath().equals("/prov")
                    ? "<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response></cpc_mobile>"
                    : "<address><streetNumber>1</streetNumber><streetName>Main St</streetName><hashCode>abc123</hashCode></address>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The web engine finished the shown page, whose title is given (Robolectric's web view reads it from originalUrl). */
    private static void pageFinished(MainActivity main, String title) {
        WebView web = main.findViewById(R.id.webview_screen_main_webview);
        String url = web.getUrl();
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", title);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }
}
