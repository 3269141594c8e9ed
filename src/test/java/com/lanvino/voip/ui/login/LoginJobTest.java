/*
 * Drives a whole login through a real HTTP exchange: a loopback HttpServer answers with whatever
 * status and body the test last stored in its fields, while the test goes from the splash screen
 * to the login page and submits credentials three times. The handler runs on the server's own
 * thread and records each request body, so those fields are shared between that thread and the
 * test thread. logIn keeps running the main looper until the provisioning state leaves
 * TryingToLogin. assertError then checks the logged-out state and the page's error text.
 */
package com.lanvino.voip.ui.login;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the FeatureX login on and not done, the splash opens the login page; the page sends the typed credentials to
 * the provisioning server of the settings (a loopback server here). A refusal is shown on the page; an accepted login
 * provisions the accounts of the answer and opens MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobTest {

    private HttpServer mServer;
    /**
     * Status the handler sends: it starts at 200, and the test switches it to 401 and back between
     * logins.
     */
    private volatile int mStatus = 200;
    /**
     * Body the handler returns, set by the test before each login that reaches the server.
     */
    private volatile String mAnswer;
    /**
     * The last request body the server received, written on the server's thread and read by the
     * test after the login ends.
     */
    private volatile String mRequest;

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges that are still open; this
        // runs after each test.
        mServer.stop(0);
    }

    @Test
    public void loginFromSplash() throws IOException {
        // Port 0 lets the system choose a free loopback port, and a backlog of 0 takes the system
        // default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequest = read(exchange.getRequestBody());
                byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(mStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
        // The URL uses the port that was actually bound, so it can only be built after create.
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Runs the service's create step here, and the idle below runs the work it posted to the
        // main thread before the settings are written.
        BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Controllers.get().settings.set(ESetting.FeatureX, true);
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        Controllers.get().settings.set(ESetting.ProvisioningServerUrl, url);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        // These lines pre-answer the permission, battery-optimisation and overlay checks and route
        // bindService for BriaVoipService to the service built above.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.onBind(null));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Two seconds of simulated main-looper time let the splash's delayed work run and start
        // the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login page is built from the splash's own intent, so it gets whatever extras the
        // splash put in.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The URL field is expected to be prefilled from the ProvisioningServerUrl setting.
        assertEquals(url, ((EditText) activity.findViewById(R.id.fragment_login_url)).getText().toString());

        // The server refuses the login with its own text, then answers 401 to wrong credentials.
        mAnswer = "<cpc_mobile version=\"1.0\"><login_response>"
                + "<status success=\"false\" error_text=\"Account suspended\"/></login_response></cpc_mobile>";
        logIn(activity, "alice", "secret");
        assertError(activity, "Account suspended");
        // The old body stays and only the status changes; the page is expected to show its own
        // string, not the server's text.
        mStatus = 401;
        logIn(activity, "alice", "wrong");
        assertError(activity, activity.getString(R.string.tProvVerifyUserOrPassword));
        // Neither refusal may leave an account behind.
        assertTrue(Controllers.get().accounts.getAccounts().isEmpty());

        mStatus = 200;
        mAnswer = "<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response>"
                + "<account_list><account protocol=\"sip\">"
                + "<data name=\"accountName\" value=\"office\"/><data name=\"username\" value=\"alice\"/>"
                + "<data name=\"password\" value=\"sip-secret\"/><data name=\"domain\" value=\"example.test\"/>"
                + "</account></account_list></cpc_mobile>";
        logIn(activity, "alice", "secret");
        assertEquals(EProvisioningLoginState.LoggedIn, Controllers.get().provisioning.getLoginState());
        // The credentials are expected as attributes in the request body; the failure message
        // prints the whole request.
        assertTrue(mRequest, mRequest.contains("user=\"alice\"") && mRequest.contains("password=\"secret\""));
        List<Account> accounts = Controllers.get().accounts.getAccounts();
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getStr(EAccSetting.UserName));
        assertEquals("example.test", accounts.get(0).getStr(EAccSetting.Domain));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Fills the fields, clicks Login and waits up to 10 seconds of wall-clock time, because the
     * HTTP round trip runs on real threads that idling the looper does not move forward. Each pass
     * idles the looper and sleeps 20 ms. As a do-while, at least one pass runs even if the click
     * has not yet set TryingToLogin. The final idle runs whatever the result posted to the main
     * thread.
     */
    private static void logIn(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.fragment_login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.fragment_login_password)).setText(password);
        activity.findViewById(R.id.fragment_login_login).performClick();
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost while polling
                // continues.
                Thread.currentThread().interrupt();
            }
        } while (Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A refusal must leave the state LoggedOut and show exactly the given text in the visible
     * error view.
     */
    private static void assertError(LoginActivity activity, String message) {
        assertEquals(EProvisioningLoginState.LoggedOut, Controllers.get().provisioning.getLoginState());
        TextView error = activity.findViewById(R.id.fragment_login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(message, error.getText().toString());
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns no more bytes, then decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
