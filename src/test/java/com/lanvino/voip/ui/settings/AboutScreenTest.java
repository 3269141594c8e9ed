/*
 * Robolectric test that launches the main activity, opens the About screen from the settings list
 * and then touches its logo view. After six touches it checks that ClientConfig's debug flag is
 * still off; after one more it checks that the flag is on and that a toast reports it. The OldUi
 * helpers drive the launch, the navigation and the touches.
 */
package com.lanvino.voip.ui.settings;

import android.view.View;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The old UI's About screen (settings → About): seven touches on the company logo under the credits turn dev mode on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutScreenTest {

    @Test
    public void sevenTouchesOnTheLogoTurnDevModeOn() {
        MainActivity main = launch();
        open(main, ESettingsListItemType.ABOUT);
        // Confirms that navigation reached the About screen, so a later failure points at the logo
        // and not at opening the screen.
        assertEquals(EScreen.AboutScreen, screen(main));
        View logo = layout(main).findViewById(R.id.about_screen_company_logo);
        for (int i = 0; i < 6; i++) {
            touch(logo);
        }
        // The flag is still off after six touches, which pins the threshold at exactly seven.
        assertFalse(ClientConfig.get().isDebugMode());
        touch(logo);
        assertTrue(ClientConfig.get().isDebugMode());
        // Robolectric's ShadowToast records the most recent toast shown, so this reads the message
        // the seventh touch produced.
        assertEquals("Dev mode ENABLED!", ShadowToast.getTextOfLatestToast());
    }
}
