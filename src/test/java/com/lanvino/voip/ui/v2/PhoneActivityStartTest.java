package com.lanvino.voip.ui.v2;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.voip.R;
import com.lanvino.voip.start.AppStart;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.dialer.DialerScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With UseNewWindowManager on (the start command's -DUseNewWindowManager=true), the splash opens PhoneActivity, which
 * shows the v2 tabs and the dialer screen with its keypad on the screen; the log (verbose logging on) records no
 * injected view that could not be colored: a progress bar naming no color keeps its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneActivityStartTest {

    @Test
    public void splashOpensPhoneActivity() {
        System.setProperty("UseNewWindowManager", "true");
        Activity activity = AppStart.launch();
        assertTrue(activity.getClass().getName(), activity instanceof PhoneActivity);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_navigation_tabs).getVisibility());
        assertTrue(Orion.get().getScreenManager(EActivityList.PHONE).getScreen(EScreenList.DIALER) instanceof DialerScreen);
        assertTrue(activity.findViewById(R.id.dialer_button_1).getGlobalVisibleRect(new Rect()));
        Controllers.get().settings.set(ESetting.VerboseLogging, true);
        ShadowLog.clear();
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Cannot color"));
        }
    }
}
