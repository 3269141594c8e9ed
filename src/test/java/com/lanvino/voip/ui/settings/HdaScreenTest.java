package com.lanvino.voip.ui.settings;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The More tab's remote debug (help desk) screen, with the feature on when the app starts: Connect logs in at the
 * help desk's HTTP address (a refused login leaves the screen disconnected), then opens the web socket with the
 * session cookie and greets the console; the console's "init start" shows the reference number, "init joined"
 * shows the session as connected, and Disconnect closes the socket. Both servers run on loopback in the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HdaScreenTest {

    private HttpServer mAuth;
    private WebSocketServer mConsole;
    private final AtomicInteger mLogins = new AtomicInteger();
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private volatile String mCookie;
    private volatile WebSocket mClient;
    private final CountDownLatch mListening = new CountDownLatch(1);

    @After
    public void tearDown() throws Exception {
        mAuth.stop(0);
        mConsole.stop(1000);
    }

    @Test
    public void connectShowsReferenceThenSessionAndDisconnects() throws Exception {
        startServers();
        // The feature and its addresses are settings read when the app starts: set them, then start it again.
        launch();
        ISettingsCtrlActions settings = Controllers.get().settings;
        settings.set(ESetting.FeatureRemoteDebug, true);
        settings.set(ESetting.RemoteDebugUrl, "ws://127.0.0.1:" + mConsole.getPort() + "/hda");
        settings.set(ESetting.RemoteDebugAuthUrl, "http://127.0.0.1:" + mAuth.getAddress().getPort() + "/auth");
        BackEndHarness.stop(BriaVoipService.get());
        MainActivity main = launch();

        open(main, ESettingsListItemType.HELP_DESK);
        assertEquals(EScreen.HdaScreen, screen(main));
        View hda = layout(main);
        Button button = hda.findViewById(R.id.more_hda_screen_connection_button);
        TextView status = hda.findViewById(R.id.more_hda_screen_status_text);
        assertEquals(main.getString(R.string.tConnect), button.getText().toString());

        // The first login is refused: the button comes back as Connect, the console heard nothing.
        button.performClick();
        idle();
        assertFalse(button.isEnabled());
        until(button::isEnabled);
        assertEquals(main.getString(R.string.tConnect), button.getText().toString());
        assertEquals(1, mLogins.get());
        assertTrue(mReceived.isEmpty());

        // Again: logged in, the socket carries the session cookie and the greeting; the console's answer gives the reference.
        button.performClick();
        until(() -> button.isEnabled() && status.getText().length() > 0);
        assertEquals("JSESSIONID=session42", mCookie);
        assertEquals("init", new JSONObject(mReceived.get(0)).getString("content"));
        assertEquals("MOBILE_CLIENT", new JSONObject(mReceived.get(0)).getString("source"));
        assertEquals(String.format(main.getString(R.string.tRemoteDebugReferenceNumber), "R-42"), status.getText().toString());
        assertEquals(main.getString(R.string.tDisconnect), button.getText().toString());

        // The help desk joins; then the user disconnects.
        mClient.send(new JSONObject().put("type", "REQUEST").put("content", "init joined 60").put("source", "SERVER").toString());
        until(() -> main.getString(R.string.tRemoteDebugIsConnected).contentEquals(status.getText()));
        button.performClick();
        until(() -> main.getString(R.string.tConnect).contentEquals(button.getText()));
        until(() -> mReceived.contains("closed"));
    }

    private void startServers() throws Exception {
        mAuth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mAuth.createContext("/auth", exchange -> {
            if (mLogins.incrementAndGet() > 1) {
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=session42; Path=/");
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        mAuth.start();
        mConsole = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                mClient = conn;
                mCookie = handshake.getFieldValue("Cookie");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                mReceived.add("closed");
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                mReceived.add(message);
                try {
                    if ("init".equals(new JSONObject(message).optString("content"))) {
                        conn.send(new JSONObject().put("type", "REQUEST").put("content", "init start").put("source", "SERVER")
                                .put("refId", "R-42").toString());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                mListening.countDown();
            }
        };
        mConsole.start();
        assertTrue(mListening.await(10, TimeUnit.SECONDS));
    }
}
