/*
 * Drives the presence icon in the v2 IM list toolbar twice: before any login it must only raise a
 * toast and open no status screen, and after an XMPP login it opens the status-change screen,
 * where the "Away" row is clicked and a note is typed. Leaving with back publishes the choice, so
 * the test then reads the controller's own presence and the IM list title. tapPresenceIcon is the
 * shared step that clicks the icon and drains the main looper so the toast or screen exists before
 * any assertion.
 */
package com.lanvino.voip.ui.v2.im;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.v2.im.ImV2.idle;
import static com.lanvino.voip.ui.v2.im.ImV2.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** v2 IM tab: the presence icon opens the status screen (only with an account up); a status and a note picked there are published on leaving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImPresenceTest {

    @Test
    public void changeOwnPresence() {
        ImpsHarness.start();
        PhoneActivity activity = ImV2.openImList();
        // no account up: the icon only tells that presence can't be changed
        tapPresenceIcon();
        assertEquals(activity.getString(R.string.tPresenceCannotBeChanged), ImV2.toast());
        assertNull(ImV2.ui().getScreen(EScreenList.IM_STATUS_CHANGE));

        ImpsHarness.login(EAccountType.Xmpp, "dora");
        tapPresenceIcon();
        RecyclerView statuses = view(EScreenList.IM_STATUS_CHANGE, R.id.im_personal_status_recycler_view);
        // away stays -1 when no row reads "Away", and the click below then finds no row to press.
        int away = -1;
        // Only laid-out children are searched, so the "Away" row must be among the rows currently
        // on screen.
        for (int i = 0; i < statuses.getChildCount() && away < 0; i++) {
            if (((TextView) ImV2.row(statuses, i).findViewById(R.id.presence_status_item_name)).getText().toString().equals("Away")) {
                away = i;
            }
        }
        assertTrue(ImV2.row(statuses, away).performClick());
        EditText note = view(EScreenList.IM_STATUS_CHANGE, R.id.im_personal_status_etStatusMessage);
        assertTrue(note.isShown());
        note.setText("at lunch");
        assertTrue(onWindow(view(EScreenList.IM_STATUS_CHANGE, R.id.im_personal_status_ivDelCustNote)));
        idle();

        // The status and note are published on leaving the screen, so the back press and the
        // harness idle must both come before presence is read.
        activity.onBackPressed();
        ImpsHarness.idle();
        Presence mine = Controllers.get().presence.getPresence();
        assertEquals(EPresenceStatus.eAway, mine.getStatus());
        assertEquals("at lunch", mine.getPresenceNote());
        assertNull(ImV2.ui().getScreen(EScreenList.IM_STATUS_CHANGE));
        // The title is the status label, a space, then the note, e.g. the label followed by " at
        // lunch".
        assertEquals(activity.getString(R.string.tMyPresenceStatus) + " at lunch", ImV2.screen(EScreenList.IM_LIST).getTitle());
    }

    /**
     * Clicks every ImageButton among the toolbar's direct left children, so it relies on the
     * presence icon being one of them.
     */
    private static void tapPresenceIcon() {
        ViewGroup bar = view(EScreenList.IM_LIST, R.id.screen_toolbar_left);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                assertTrue(bar.getChildAt(i).performClick());
            }
        }
        idle();
    }
}
