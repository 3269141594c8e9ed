package com.lanvino.voip.ui.v2.call;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.notifications.NotificationService;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.v2.call.V2Phone.LOCAL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call intent from another app (tel:/sip:, as a contacts app or browser sends it) reaches the UI in use through the
 * dialer entry and the splash: with the old UI it goes to MainActivity; with the v2 UI CALL places the call (none when
 * it has no number) and DIAL puts the number in the dialer, each reaching the running PhoneActivity (singleTask). The
 * missed call notification's intents go to the v2 PhoneActivity too. A number's international plus reaches the call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2CallIntentTest {

    @Test
    public void callIntentsReachTheUiInUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BriaVoipService service = BackEndHarness.start();
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("1002");
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.onBind(null));

        assertEquals(MainActivity.class.getName(), throughSplash(new Intent(Intent.ACTION_CALL, Uri.parse("tel:1002"))).getComponent().getClassName());
        // the service the splash starts for the notifications
        Robolectric.buildService(NotificationService.class).create();

        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Intent call = throughSplash(new Intent(Intent.ACTION_CALL, Uri.parse("tel:1002")));
        assertEquals(PhoneActivity.class.getName(), call.getComponent().getClassName());
        // later intents reach the running PhoneActivity's onNewIntent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(call.getComponent(), 0).launchMode);
        ActivityController<PhoneActivity> phone = Robolectric.buildActivity(PhoneActivity.class, call).setup();
        until(() -> far.state == LOCAL_RINGING);
        far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        // a call intent with no number places no call (not a redial of 1002)
        phone.newIntent(throughSplash(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"))));
        idle();
        assertEquals(0, Controllers.get().phone.getCallCount());

        phone.newIntent(throughSplash(new Intent(Intent.ACTION_DIAL, Uri.parse("sip:1003@" + BackEndHarness.DOMAIN))));
        idle();
        assertEquals("1003@" + BackEndHarness.DOMAIN, ((TextView) phone.get().findViewById(R.id.dialer_edit)).getText().toString());
        assertEquals(0, Controllers.get().phone.getCallCount());

        // the missed call notification opens the call log; its Call back calls 1002, its Send SMS opens the IM tab
        Account alice = Controllers.get().accounts.getAccount("alice");
        alice.set(EAccSetting.IsSMS, true);
        Controllers.get().accounts.changeAccount(alice, false);
        Controllers.get().settings.set(ESetting.Sms, true);
        far.call("sip:alice@" + BackEndHarness.DOMAIN);
        until(() -> Controllers.get().phone.getIncomingCall() != null);
        far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        far.state = 0;
        Notification missed = null;
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            missed = posted.actions != null ? posted : missed;
        }
        ViewPager tabs = phone.get().findViewById(R.id.main_details_container);
        phone.newIntent(onPhoneActivity(missed.contentIntent));
        idle();
        assertEquals(2, tabs.getCurrentItem());
        phone.newIntent(onPhoneActivity(missed.actions[1].actionIntent));
        idle();
        assertEquals(3, tabs.getCurrentItem());
        phone.newIntent(onPhoneActivity(missed.actions[0].actionIntent));
        until(() -> far.state == LOCAL_RINGING);
        far.call.end();
        until(() -> Controllers.get().phone.getCallCount() == 0);

        // a number with its international plus is called with it
        BackEndHarness.FarEnd plus = new BackEndHarness.FarEnd("+15551002");
        phone.newIntent(throughSplash(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+15551002"))));
        until(() -> plus.state == LOCAL_RINGING);
    }

    /** The notification's intent, which must target PhoneActivity. */
    private static Intent onPhoneActivity(PendingIntent notificationIntent) {
        Intent intent = shadowOf(notificationIntent).getSavedIntent();
        assertEquals(PhoneActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Resolves the intent as the system does (the dialer entry) and runs the splash on it; returns what it starts. */
    private static Intent throughSplash(Intent intent) {
        ActivityInfo entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(SplashScreenActivity.class.getName(), entry.targetActivity);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }
}
