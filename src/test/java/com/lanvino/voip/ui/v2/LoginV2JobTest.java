/*
 * Exercises the v2 provisioning login under Robolectric against a loopback HTTP server whose
 * status and body the test sets before each attempt. The test marks the network connected, starts
 * the VoIP service, and sets the settings that make the activity resolver route to LoginActivity.
 * It then checks the layout and the Login button's drawing, a 401 refusal, a 200 answer that
 * provisions one account and starts PhoneActivity, and a log out from the v2 settings menu. logIn
 * fills the fields, clicks Login and polls the main looper until the login state leaves
 * TryingToLogin or ten seconds pass.
 */
package com.lanvino.voip.ui.v2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.activities.ActivityResolver;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.provisioning.activities.LoginActivity;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The v2 provisioning login screen sends the credentials to the provisioning server of the settings (a loopback
 * server here): its fields show in the window, the Login button's word on the brand colour, a refusal is shown on the screen, an accepted login provisions the
 * account and opens PhoneActivity, whose menu item Log out brings the login screen back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginV2JobTest {

    private HttpServer mServer;
    /**
     * The status the handler answers with. It is volatile because the server thread reads what the
     * test thread writes.
     */
    private volatile int mStatus;
    /**
     * The response body. It is empty until the accepted attempt, so the refusal carries no XML.
     */
    private volatile String mAnswer = "";

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free loopback port, which the test reads back to build the
        // login URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count. For the empty default body it is 0, which
                // HttpServer takes as chunked encoding; the response then ends with no content
                // when the stream closes.
                exchange.sendResponseHeaders(mStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                // Closing the response body stream completes the exchange.
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void loginScreenLogsIn() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the shadow connectivity manager an active, connected Wi-Fi network before the
        // service starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The service is created and the main looper idled before any Controllers.get() call
        // below.
        Robolectric.buildService(BriaVoipService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
        // Sets the v2 window manager, provisioning on with the loopback URL, and the EULA
        // accepted. With these and no login yet, resolve() must name LoginActivity.
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        Controllers.get().settings.set(ESetting.ProvisioningServerUrl, url);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        // Until the provisioning login is done, the app is sent to the v2 login activity.
        assertEquals(LoginActivity.class.getName(), resolve().getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views are laid out
        // for the checks below.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The URL field is prefilled from ProvisioningServerUrl.
        assertEquals(url, ((EditText) activity.findViewById(R.id.login_screen_url)).getText().toString());
        for (int field : new int[]{R.id.login_screen_username, R.id.login_screen_password, R.id.login_screen_url, R.id.login_screen_login}) {
            // getGlobalVisibleRect returns true only when some part of the view is visible, so
            // each field must lie in the window.
            assertTrue(activity.findViewById(field).getGlobalVisibleRect(new Rect()));
        }
        assertFalse(activity.findViewById(R.id.login_screen_progress_bar).isShown());
        // the Login button's word stands out from its own background
        Button login = activity.findViewById(R.id.login_screen_login);
        // Draws the button into an ARGB bitmap the size of its laid-out bounds. The sample at x=2,
        // mid-height, reads the button's own background there.
        Bitmap drawn = Bitmap.createBitmap(login.getWidth(), login.getHeight(), Bitmap.Config.ARGB_8888);
        login.draw(new Canvas(drawn));
        // Alpha 255 means that pixel is opaque, so the next comparison is made against a solid
        // colour.
        assertEquals(255, Color.alpha(drawn.getPixel(2, login.getHeight() / 2)));
        // If that background pixel equalled the text colour, the word would not stand out from it.
        assertNotEquals(login.getCurrentTextColor(), drawn.getPixel(2, login.getHeight() / 2));

        // With 401 the server refuses; logIn waits until the state leaves TryingToLogin.
        mStatus = 401;
        logIn(activity, "bob", "wrong");
        assertEquals(EProvisioningLoginState.LoggedOut, Controllers.get().provisioning.getLoginState());
        TextView error = activity.findViewById(R.id.login_screen_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The refusal is shown as the verify user-or-password text in the visible error view.
        assertEquals(activity.getString(R.string.tProvVerifyUserOrPassword), error.getText().toString());

        mStatus = 200;
        // One SIP account, office, for bob at example.test; after the login it is the first
        // account the accounts controller lists.
        mAnswer = "<cpc_mobile version=\"1.0\"><login_response><status success=\"true\"/></login_response>"
                + "<account_list><account protocol=\"sip\"><data name=\"accountName\" value=\"office\"/>"
                + "<data name=\"username\" value=\"bob\"/><data name=\"domain\" value=\"example.test\"/>"
                + "</account></account_list></cpc_mobile>";
        logIn(activity, "bob", "secret");
        assertEquals(EProvisioningLoginState.LoggedIn, Controllers.get().provisioning.getLoginState());
        assertEquals("bob", Controllers.get().accounts.getAccounts().get(0).getStr(EAccSetting.UserName));
        // The next activity LoginActivity started is PhoneActivity, and LoginActivity is
        // finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With the state now LoggedIn, resolving an empty intent gives PhoneActivity.
        assertEquals(PhoneActivity.class.getName(), resolve().getComponent().getClassName());

        // Log out from the menu of the More tab: the login screen comes back
        Robolectric.buildActivity(PhoneActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the phone activity's screen manager and moves the portrait coordinator's flow to
        // the settings screen, whose toolbar holds the logout item.
        UiManager ui = Orion.get().getScreenManager(EActivityList.PHONE);
        ((PhonePortraitCoordinatorScreen) ui.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(EScreenList.SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns true when the menu has an item with that id and ran it.
        assertTrue(ui.getScreen(EScreenList.SETTINGS).getToolbar().getMenu().performIdentifierAction(R.id.default_menu_logout, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EProvisioningLoginState.LoggedOut, Controllers.get().provisioning.getLoginState());
        // The login activity is started through the application, so the application's shadow
        // records it.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent resolve() {
        // Asks the activity resolver which activity an empty intent would start under the current
        // settings and login state.
        return ActivityResolver.get().convertIntent(new Intent(), RuntimeEnvironment.getApplication());
    }

    private static void logIn(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_screen_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_screen_password)).setText(password);
        // The login request runs off the main thread, so the loop below polls for its result.
        activity.findViewById(R.id.login_screen_login).performClick();
        // Ten-second cap: if the state is still TryingToLogin by then, the loop ends anyway and
        // the caller's assertion fails.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each pass idles the main looper so that results posted back from the request are
            // handled, then sleeps 20 ms so that the server thread can answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; polling goes on until the state changes or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        } while (Controllers.get().provisioning.getLoginState() == EProvisioningLoginState.TryingToLogin
                && System.currentTimeMillis() < end);
        // A last idle runs the UI updates posted with the final state change, such as the error
        // text or the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
