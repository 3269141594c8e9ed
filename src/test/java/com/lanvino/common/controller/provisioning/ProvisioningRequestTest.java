/*
 * Runs a loopback HTTP server that answers /start with a redirect to /prov, and answers /prov with
 * 503 while a shared counter is still positive and with a provisioning document after that. The
 * test counts requests to learn how many attempts a login makes. Two logins run in turn on one
 * service: the first with the counter at 100, so the server never stops being busy, and the second
 * with it at 2. logIn starts a login and pumps the main looper until the state leaves
 * TryingToLogin or ten seconds pass. An observer collects reported errors, and the last one is
 * checked.
 */
package com.lanvino.common.controller.provisioning;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provisioning request follows a redirect and retries a busy server (at most five attempts in all), and applies
 * the core data of the document it gets; a server that stays busy ends the login with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRequestTest {

    /**
     * Kept in a field so that tearDown stops the server even when an assertion fails.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void redirectAndBusyServer() throws IOException {
        // 100 is far above the attempts one login makes, so during the first login every request
        // to /prov gets 503.
        final AtomicInteger busyAnswers = new AtomicInteger(100);
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String body = "";
                int status = 200;
                // Only /start redirects, and only once per login, so each login's first request is
                // the redirect.
                if (exchange.getRequestURI().getPath().equals("/start")) {
                    status = 302;
                    exchange.getResponseHeaders().add("Location", "/prov");
                } else if (busyAnswers.getAndDecrement() > 0) {
                    status = 503;
                } else {
                    body = "<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response>"
                            + "<core_data_list><data name=\"helpServerUrl\" value=\"http://help.example/\"/></core_data_list>"
                            + "</cpc_mobile>";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells the JDK server that no body follows, whereas 0 would mean a
                // chunked body; the busy and redirect answers send nothing.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange.
                out.close();
            }
        });
        mServer.start();
        // The port is read after start, since the system assigned it when the server was created.
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/start";

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The emulated device reports a connected Wi-Fi network before the service and its
        // provisioning start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildService(BriaVoipService.class).create();
        // Idling the main looper runs the service's start-up work before the controllers are used.
        shadowOf(Looper.getMainLooper()).idle();
        final List<EProvisioningError> errors = new ArrayList<>();
        // The observer is attached before either login, so the list holds errors from both runs,
        // and only its last entry is checked.
        Observables.get().provisioning.attachObserver(new IProvisioningCtrlObserver() {
            @Override
            public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
            }

            @Override
            public void onProvisioningError(ProvisioningError error) {
                errors.add(error.getError());
            }
        });
        IProvisioningCtrlActions provisioning = Controllers.get().provisioning;

        // A server that stays busy: the redirect and four busy answers use up the five attempts.
        logIn(provisioning, url);
        assertEquals(EProvisioningLoginState.LoggedOut, provisioning.getLoginState());
        // Five requests: the redirect plus four 503 answers, after which the login gives up and
        // returns to LoggedOut.
        assertEquals(5, requests.get());
        assertEquals(EProvisioningError.UnableToRetreiveProvData, errors.get(errors.size() - 1));

        // Redirect, two busy answers, then the document: four requests.
        busyAnswers.set(2);
        // The count is reset so it covers only the second login.
        requests.set(0);
        logIn(provisioning, url);
        assertEquals(EProvisioningLoginState.LoggedIn, provisioning.getLoginState());
        assertEquals(4, requests.get());
        // The helpServerUrl entry in the document's core data ends up in the HelpServerUrl
        // setting.
        assertEquals("http://help.example/", Controllers.get().settings.getStr(ESetting.HelpServerUrl));
    }

    private static void logIn(IProvisioningCtrlActions provisioning, String url) {
        provisioning.logIn("carol", "secret", url, true);
        // The ten-second deadline bounds the wait, so a login stuck in TryingToLogin ends the loop
        // and the caller's assertions report it.
        long end = System.currentTimeMillis() + 10000;
        // A do-while pumps the looper at least once, even if the login state changed during the
        // call to logIn.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives work on other threads, such as the server's handler, time
                // to run between pumps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the interruption is not lost, and the loop
                // keeps waiting.
                Thread.currentThread().interrupt();
            }
        } while (provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin && System.currentTimeMillis() < end);
    }
}
