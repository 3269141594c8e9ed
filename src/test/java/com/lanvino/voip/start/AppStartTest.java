/*
 * Drives the app through AppStart.launch, which answers the EULA dialog and permission requests
 * and runs the main looper until the start settles, then checks the front MainActivity. The shared
 * Controllers settings decide how many navigation tabs should show, and the ScreenManager reports
 * which screen each container holds. Tabs are counted and drawn first, then clicked in child order
 * while the details screen is checked after each click.
 */
package com.lanvino.voip.start;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.oldui.OldUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher goes through the EULA and the permission step to the main screen, which shows its tabs, each drawn
 * apart; the market build is not licensed, so the main screen opens on the settings of the More tab; each tab opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainScreenShowsItsTabs() {
        Activity shown = AppStart.launch();
        // The failure message is the class name, so a failing run names the activity that came to
        // the front instead.
        assertTrue(shown.getClass().getName(), shown instanceof MainActivity);
        ISettingsCtrlActions settings = Controllers.get().settings;
        assertTrue(settings.getBool(ESetting.EulaAccepted));

        ViewGroup tabs = shown.findViewById(R.id.navigation_control_view);
        assertTrue(tabs.isShown());
        List<View> shownTabs = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isShown()) {
                shownTabs.add(tabs.getChildAt(i).findViewById(R.id.navigation_tab_button));
            }
        }
        // Example: FeatureImps true, ImPresence false and Sms true gives im true, so 5 tabs are
        // expected; FeatureImps false gives 4 whatever the other two are.
        boolean im = settings.getBool(ESetting.FeatureImps)
                && (settings.getBool(ESetting.ImPresence) || settings.getBool(ESetting.Sms));
        assertEquals(im ? 5 : 4, shownTabs.size());
        OldUi.drawApart(shownTabs.toArray(new View[0]));

        ScreenManager screens = ((MainActivity) shown).getScreenManager();
        assertEquals(ENavigation.More, ((NavigationScreen) screens.getScreen(EScreenContainer.NavigationScreen)).getSelectedTab());
        assertEquals(EScreen.SettingsScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());

        // Each tab opens its screen.
        EScreen[] tabScreens = {EScreen.DialerScreen, EScreen.UnifiedContactsScreen, EScreen.CallLogMainScreen,
                EScreen.ImSessionScreen, EScreen.SettingsScreen};
        // tabScreens is indexed by child position, not by count of shown tabs, so a hidden child
        // skips its entry rather than shifting the later ones.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isShown()) {
                tabs.getChildAt(i).findViewById(R.id.navigation_tab_button).performClick();
                // Idling runs the work the click posted to the main looper before the details
                // screen is read.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(tabScreens[i], screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
            }
        }
    }
}
