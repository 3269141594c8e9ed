package com.lanvino.voip.ui.v2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.customelements.internal.views.TabsLayout;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.R;
import com.lanvino.voip.start.AppStart;
import com.lanvino.voip.ui.oldui.OldUi;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.dialer.DialerScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With UseNewWindowManager on (the start command's -DUseNewWindowManager=true), the splash opens PhoneActivity, which
 * shows the v2 tabs, each drawn apart, and the dialer screen with its keypad in the window; each tab then shows its own
 * screen's title (the coordinator has no toolbar of its own); the log (verbose logging on) records no injected view that could not be
 * colored: a progress bar naming no color keeps its own.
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
        ViewGroup tabs = activity.findViewById(R.id.main_navigation_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        View[] icons = new View[tabs.getChildCount()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = ((ViewGroup) tabs.getChildAt(i)).getChildAt(0);
        }
        OldUi.drawApart(icons);
        assertTrue(Orion.get().getScreenManager(EActivityList.PHONE).getScreen(EScreenList.DIALER) instanceof DialerScreen);
        // the whole keypad fits the window, and each tab's page shows its own screen's title
        assertTrue(activity.findViewById(R.id.dialer_button_1).getGlobalVisibleRect(new Rect()));
        assertTrue(activity.findViewById(R.id.dialer_button_dial).getGlobalVisibleRect(new Rect()));
        UiManager ui = Orion.get().getScreenManager(EActivityList.PHONE);
        PhonePortraitCoordinatorScreen coordinator = (PhonePortraitCoordinatorScreen) ui.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR);
        for (EScreenList root : new EScreenList[]{EScreenList.CONTACT_LIST, EScreenList.CALL_LOG_LIST, EScreenList.SETTINGS}) {
            coordinator.flow().goTo(root);
            draw(activity.getWindow().getDecorView());
            Toolbar toolbar = ui.getScreen(root).getToolbar();
            assertTrue(toolbar.getGlobalVisibleRect(new Rect()));
            assertEquals(ui.getScreen(root).getTitle(), toolbar.getTitle());
            assertFalse(shows(activity.getWindow().getDecorView(), coordinator.getTitle()));
        }

        Controllers.get().settings.set(ESetting.VerboseLogging, true);
        ShadowLog.clear();
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Cannot color"));
        }
    }

    /** The window has no bar of its own ("Softphone" with an up arrow that led nowhere) over the tab row. */
    @Test
    public void noWindowBarOverTheTabs() {
        System.setProperty("UseNewWindowManager", "true");
        Activity activity = AppStart.launch();
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.app_name)));
    }

    /** The last tab, selected (as the pager does once it rests on the last page) and then taken away, leaves the others in the bar; it can be put back. */
    @Test
    public void selectedLastTabRemoved() {
        System.setProperty("UseNewWindowManager", "true");
        TabsLayout tabs = AppStart.launch().findViewById(R.id.main_navigation_tabs);
        TabsLayout.Tab last = tabs.getTabs().get(tabs.getTabCount() - 1);
        tabs.setSelectedTab(tabs.getTabCount() - 1);
        tabs.removeTab(tabs.getTabCount() - 1);
        tabs.addTab(last);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tab taken away leaves the bar, and one put back shows in its place: one view a tab, in the tabs' order. */
    @Test
    public void tabViewsFollowTheTabs() {
        System.setProperty("UseNewWindowManager", "true");
        TabsLayout tabs = AppStart.launch().findViewById(R.id.main_navigation_tabs);
        TabsLayout.Tab contacts = tabs.getTabs().get(1);
        tabs.removeTab(contacts);
        assertEquals(tabs.getTabCount(), tabs.getChildCount());
        tabs.addTab(contacts, 1);
        assertEquals(contacts.id, tabs.getChildAt(1).getId());
    }

    private static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Draws the window frame by frame for a second, as the screen does while the pager scrolls to a page. */
    private static void draw(View window) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }
}
