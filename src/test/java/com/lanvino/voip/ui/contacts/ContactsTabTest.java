package com.lanvino.voip.ui.contacts;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.contacts.wrappers.ContactPhoneAdapter;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.buyIm;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.contact;
import static com.lanvino.voip.ui.oldui.OldUi.drawApart;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launchWithContacts;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts tab in the phone-sized window with 12 contacts, driven by touches where they land in the window: the
 * tabs switch to Buddies and back, a touch on the letter index scrolls the list to the letter (its bubble shows only
 * while touched), and the search bar (its back and clear drawn apart) narrows the list, clears it and closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTabTest {

    @Test
    public void tabsIndexAndSearch() throws Exception {
        MainActivity main = launchWithContacts();
        buyIm(ESetting.ImPresence);
        for (String name : new String[]{"Adam Ant", "Bea Bell", "Cy Cole", "Dan Dale", "Eve Eden", "Fay Fox", "Gus Gray",
                "Hal Hill", "Ivy Ito", "Jay Jax", "Kim Kerr", "Lou Lane"}) {
            contact(main, name, "5550100");
        }
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        View screen = layout(main);
        RecyclerView list = screen.findViewById(R.id.unified_contacts_screen_recycler_view);
        BackEndHarness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);

        // Buddies (none yet) and back to the contacts: the tabs stay in the window.
        touch(screen.findViewById(R.id.unified_contacts_screen_buddies_tab));
        assertEquals(0, list.getAdapter().getItemCount());
        touch(screen.findViewById(R.id.unified_contacts_screen_contacts_tab));
        assertEquals(12, list.getAdapter().getItemCount());

        // The middle of the index is 'M': the list scrolls to the last L, Lou Lane; the letter bubble is gone again.
        View touchedLetter = screen.findViewById(R.id.unified_contacts_screen_touchedLetter);
        assertFalse(onWindow(touchedLetter));
        View strip = screen.findViewById(R.id.unified_contacts_screen_letter_scroller);
        BackEndHarness.settle(() -> onWindow(strip)); // the strip is built on a thread of its own
        touch(strip);
        assertEquals(11, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertFalse(onWindow(touchedLetter));

        // Search "bea": Bea Bell alone; clear: all twelve; back: the search closes and the tabs are back
        // (the bar's closing reveal runs on the render thread, which Robolectric does not run).
        assertTrue(shadowOf(main).clickMenuItem(R.id.miSearch));
        idle();
        EditText box = screen.findViewById(R.id.search_elevated_box);
        assertTrue(onWindow(box));
        box.setText("bea");
        BackEndHarness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        drawApart(screen.findViewById(R.id.search_elevated_back), screen.findViewById(R.id.search_elevated_clear));
        touch(screen.findViewById(R.id.search_elevated_clear));
        assertEquals("", box.getText().toString());
        BackEndHarness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12);
        touch(screen.findViewById(R.id.search_elevated_back));
        assertTrue(onWindow(screen.findViewById(R.id.unified_contacts_screen_buddies_tab)));
    }

    /** A contact's details shown, then the window made again (as on a turn): the gone screen's number rows no longer follow the status bar. */
    @Test
    public void goneDetailsStopFollowingTheStatusBar() throws Exception {
        MainActivity main = launchWithContacts();
        contact(main, "Dan Dale", "5550100");
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        RecyclerView list = layout(main).findViewById(R.id.unified_contacts_screen_recycler_view);
        BackEndHarness.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        clickable(laidOut(list).getChildAt(0)).performClick();
        idle();
        assertEquals(EScreen.ViewContacts, screen(main));

        main.recreate();
        idle();
        int[] following = {0};
        main.getUIController().getStatusBarUICBase().getObservable().notifyObserver(observer -> {
            if (observer instanceof ContactPhoneAdapter) following[0]++;
        });
        assertEquals(0, following[0]);
    }
}
