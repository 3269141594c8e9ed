package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.oldui.OldUi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.bringBack;
import static com.lanvino.voip.ui.call.CallScreens.hide;
import static com.lanvino.voip.ui.call.CallScreens.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own call broadcast (com.lanvino.voip.action.CALL with a tel: number, as another app sends it): the
 * manifest's receiver takes it and hands it to the service, which brings the main screen back with the number; the
 * main screen calls it from alice, logged in behind the licence check, and 2001 rings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallBroadcastJobTest {

    private static final int LOCAL_RINGING = 1030;

    @After
    public void stopApp() throws ReflectiveOperationException {
        CallScreens.stop();
    }

    @Test
    public void callBroadcastWithANumberPlacesTheCall() throws Exception {
        MainActivity main = OldUi.launch();
        Application app = main.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("2001");
        hide(main);

        // Another app broadcasts the call. Robolectric registers the manifest's receivers by their actions alone, so a
        // broadcast with data reaches none of them; the system's part is played here: the receivers that the manifest's
        // filters resolve get it.
        Intent broadcast = new Intent("com.lanvino.voip.action.CALL", Uri.parse("tel:2001"));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, broadcast);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("tel:2001", start.getDataString());
        BriaVoipService.get().onStartCommand(start, 0, 1);
        Intent back = nextActivity(main);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        bringBack(main, back);
        until(() -> far.state == LOCAL_RINGING);
        IPhoneCtrlEvents phone = Controllers.get().phone;
        assertEquals("sip:2001@example.test", phone.getCallListCopy().get(0).getRemoteUri());
        assertTrue(phone.hangup(phone.getCallListCopy().get(0).getCallId()));
        until(() -> phone.getCallCount() == 0);
    }

    @Test
    public void interceptedNativeCallShowsTheSplashThenPlacesTheCall() throws Exception {
        MainActivity main = OldUi.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("2001");
        hide(main);

        // The intercept receiver hands the native dialer's number to the service; the main thread stays free to draw
        // the splash screen, and the call follows.
        Intent intercept = new Intent("com.lanvino.voip.action.CALL_INTERCEPT").putExtra("number", "2001");
        long start = System.nanoTime();
        BriaVoipService.get().onStartCommand(intercept, 0, 1);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertEquals(SplashScreenActivity.class.getName(), nextActivity(main).getComponent().getClassName());
        assertFalse(far.state == LOCAL_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> far.state == LOCAL_RINGING);
        IPhoneCtrlEvents phone = Controllers.get().phone;
        assertTrue(phone.hangup(phone.getCallListCopy().get(0).getCallId()));
        until(() -> phone.getCallCount() == 0);
    }
}
