package com.lanvino.voip.ui.v2.im;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvino.voip.ui.v2.im.ImV2.idle;
import static com.lanvino.voip.ui.v2.im.ImV2.row;
import static com.lanvino.voip.ui.v2.im.ImV2.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * v2 IM tab, the buddy picker: the "new" button (in sight) opens it, a search keeps Ben, whose row opens the conversation with him; a sent
 * message, selected and forwarded (the button in sight) through the picker to Carl, reaches Carl.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImPickerTest {

    @After
    public void stop() {
        ImV2.stop();
    }

    @Test
    public void newImAndForwardThroughThePicker() throws InterruptedException {
        ImpsHarness.start();
        for (String user : new String[]{"ann", "ben", "carl"}) {
            ImpsHarness.login(EAccountType.Xmpp, user);
        }
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ann", "ben", -1, "Ben", "", EAccountType.Xmpp));
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ann", "carl", -1, "Carl", "", EAccountType.Xmpp));
        ImpsHarness.idle();
        ImV2.openImList();

        View newIm = view(EScreenList.IM_LIST, R.id.im_list_new_im);
        assertTrue(newIm.getWidth() > 0 && newIm.getHeight() > 0);
        assertTrue(newIm.performClick());
        idle();
        pick("Ben");
        assertEquals("Ben", ((TextView) view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_tvContactName)).getText().toString());
        ((EditText) view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_etMessageText)).setText("meet at 5");
        assertTrue(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_ibSendMessage).performClick());
        ImpsHarness.idle();

        RecyclerView messages = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_recycler_view);
        assertTrue(row(messages, messages.getChildCount() - 1).performLongClick());
        idle();
        View forward = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_msel_forward);
        assertTrue(forward.getWidth() > 0 && forward.getHeight() > 0);
        assertTrue(forward.performClick());
        idle();
        pick("Carl");
        ImpsHarness.idle();
        assertEquals("meet at 5", Controllers.get().im.getImSessionByKey(
                ImpsUtils.getImSessionKey("carl", "ann", ESessionType.eIM, null)).getLastMessage().getMessage());
    }

    /** The buddy list left on the non-team buddies (as the contacts' buddies tab leaves it): the picker, opened and closed with back, keeps that. */
    @Test
    public void pickerKeepsTheBuddyGroup() {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "dee");
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("dee", "eve", -1, "Eve", "", EAccountType.Xmpp));
        ImpsHarness.idle();
        ImV2.openImList();
        Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.NON_TEAM);
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_new_im).performClick());
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.onBackPressed();
        idle();
        assertFalse(picker.isShowing());
        assertEquals(IBuddyCtrlEvents.EBuddyGroupType.NON_TEAM, Controllers.get().buddy.getBuddyGroupType());
    }

    /** In the open picker: types the name into the search, then taps the one row left, which is in the window. */
    private static void pick(String name) throws InterruptedException {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.buddy_picker_list_search_edit)).setText(name);
        RecyclerView buddies = picker.findViewById(R.id.buddy_picker_list_recycler_view);
        // the search runs on the filter's thread, then the list lays out its rows again
        for (long end = System.nanoTime() + 30_000_000_000L; buddies.getChildCount() != 1 && System.nanoTime() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(1, buddies.getChildCount());
        assertTrue(buddies.getChildAt(0).getGlobalVisibleRect(new Rect()));
        assertTrue(row(buddies, 0).performClick());
        idle();
        assertFalse(picker.isShowing());
    }
}
