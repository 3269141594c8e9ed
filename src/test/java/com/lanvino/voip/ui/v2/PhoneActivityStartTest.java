package com.lanvino.voip.ui.v2;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.dialer.DialerScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With UseNewWindowManager on, the splash opens PhoneActivity, which shows the v2 tabs and the dialer screen; the log
 * (verbose logging on) records no injected view that could not be colored: a progress bar naming no color keeps its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneActivityStartTest {

    @Test
    public void splashOpensPhoneActivity() {
        Application app = RuntimeEnvironment.getApplication();
        BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        Controllers.get().settings.set(ESetting.VerboseLogging, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), service.onBind(null));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());

        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_navigation_tabs).getVisibility());
        assertTrue(Orion.get().getScreenManager(EActivityList.PHONE).getScreen(EScreenList.DIALER) instanceof DialerScreen);
        assertTrue(activity.findViewById(R.id.dialer_button_1).isShown());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Cannot color"));
        }
    }
}
