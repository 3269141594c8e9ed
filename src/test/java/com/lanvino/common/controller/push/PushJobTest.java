package com.lanvino.common.controller.push;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Push registration: with push on, the app gets its push token at the start; when it goes to the background, the push
 * timer registers each push account with the push server (the JDK's HTTP server on loopback), naming the SIP user and
 * the phone's instance id once wrapped as a SIP instance.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void goingToTheBackgroundRegistersThePushAccount() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();

        BriaVoipService service = BackEndHarness.start();
        ISettingsCtrlActions settings = Controllers.get().settings;
        settings.set(ESetting.FeaturePush, true);
        settings.set(ESetting.PushGcmProjectId, "1234567890");
        settings.set(ESetting.PushServerUrl, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + "/push");
        PushController.registerWithGCM(); // as the service does at its start with push on
        until(() -> !settings.getStr(ESetting.GcmRegistrationId).isEmpty());
        Account alice = BackEndHarness.createAndLogin("alice");
        alice.set(EAccSetting.UsePushNotifications, true);
        Controllers.get().accounts.changeAccount(alice, false);

        service.getUiController().apkGoesToBackground(true);
        until(() -> requests.size() == 1);
        JSONObject push = new JSONObject(requests.get(0)).getJSONObject("pushRequest");
        assertEquals("alice", push.getString("sipUser"));
        assertEquals(settings.getStr(ESetting.GcmRegistrationId), push.getString("token"));
        assertTrue(push.getString("sip.instance"), push.getString("sip.instance").matches("<urn:uuid:[0-9a-f-]{36}>"));
        assertTrue(push.getBoolean("subscribe"));
    }
}
