/*
 * Checks with Robolectric that the About screen's build date comes from the build and not from the
 * package's install time. It moves the shadow package's first install time 40 days ahead, launches
 * the old UI's main activity, opens About and searches the laid-out list for a date row.
 */
package com.lanvino.voip.ui.settings;

import android.app.Application;
import android.view.View;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.ZoneId;

import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The build date that About shows (and a trial build's expiry counts from) is the day of the build, not the day the
 * app was (re)installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildDateTest {

    @Test
    public void aboutShowsTheDayOfTheBuild() {
        Application app = RuntimeEnvironment.getApplication();
        // Forty days ahead puts an install-based date far from both days the final assertion
        // accepts, so a date read from the install time fails the test.
        LocalDate reinstalled = LocalDate.now().plusDays(40);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                reinstalled.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        MainActivity main = launch();
        open(main, ESettingsListItemType.ABOUT);
        assertEquals(EScreen.AboutScreen, screen(main));
        // The list is laid out before searching so that its rows exist as views that shows can
        // read.
        View list = laidOut(main.findViewById(R.id.about_screen_list));
        // the build ran today (or just before midnight)
        String sdk = " (SDK " + Utils.getBuildPlatform() + ")";
        // LocalDate prints as year-month-day, so the row must read exactly that text followed by "
        // (SDK <platform>)".
        assertTrue(shows(list, LocalDate.now() + sdk) || shows(list, LocalDate.now().minusDays(1) + sdk));
    }
}
