package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's chat job: on the IM tab, new message → the buddy picker → a buddy → the conversation; a typed message
 * is sent and shown, the buddy's answer (another account of the app) comes in, a canned reply fills the field, the
 * list shows the conversation, which opens again from there, and the buddy's vCard opens from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiImChatTest {

    @Test
    public void chatWithABuddyFromTheImTab() throws Exception {
        MainActivity main = start(ESetting.ImPresence);
        ImpsHarness.login(EAccountType.Xmpp, "ann");
        ImpsHarness.login(EAccountType.Xmpp, "ben");
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ann", "ben", -1, "Ben", "", EAccountType.Xmpp));
        idle();
        openImTab(main);

        // new message → the picker → Ben → the check mark
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView buddies = laidOut(find(picker.getWindow().getDecorView(), RecyclerView.class));
        clickable(row(buddies, "Ben")).performClick();
        idle();
        ViewGroup bar = picker.findViewById(R.id.screen_toolbar_left);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getClass() == ImageView.class) {
                bar.getChildAt(i).performClick();
            }
        }
        idle();
        assertEquals(EScreen.ImConversationScreen, screen(main));
        View chat = layout(main);
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.im_message_screen_tvContactName)).getText().toString());

        // type and send: the conversation shows it, Ben's account has it
        ((EditText) chat.findViewById(R.id.im_message_screen_etMessageText)).setText("hello ben");
        chat.findViewById(R.id.im_message_screen_ibSendMessage).performClick();
        idle();
        RecyclerView messages = laidOut((RecyclerView) chat.findViewById(R.id.im_message_screen_recycler_view));
        assertTrue(texts(messages).contains("|hello ben|"));
        assertEquals("", ((EditText) chat.findViewById(R.id.im_message_screen_etMessageText)).getText().toString());
        ImSession benToAnn = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("ben", "ann", ESessionType.eIM, null));
        assertEquals("hello ben", last(benToAnn).getMessage());

        // Ben answers from his account: it comes into the open conversation
        assertTrue(Controllers.get().im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "hi ann")));
        idle();
        assertTrue(texts(laidOut(messages)).contains("|hello ben|hi ann|"));

        // a canned reply (from the overflow menu) fills the field
        assertFalse(main.getSupportActionBar().isShowing());
        overflow(main, chat, R.id.miCannedMessages);
        ViewGroup canned = ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_lvMessages);
        View thanks = canned.getChildAt(7);
        assertEquals("Thanks!|", texts(thanks));
        clickable(thanks).performClick();
        idle();
        assertEquals("Thanks!", ((EditText) chat.findViewById(R.id.im_message_screen_etMessageText)).getText().toString());

        // back to the list: the conversation with Ben and its last message; a tap opens it again
        back(main);
        assertEquals(EScreen.ImSessionScreen, screen(main));
        ListView sessions = laidOut((ListView) layout(main).findViewById(R.id.im_list_message_list));
        int row = 0;
        while (!texts(sessions.getChildAt(row)).contains("|Ben|hi ann|")) {
            row++;
        }
        sessions.performItemClick(sessions.getChildAt(row), row, row);
        idle();
        assertEquals(EScreen.ImConversationScreen, screen(main));

        // Ben's vCard
        overflow(main, layout(main), R.id.miViewContactInfo);
        assertEquals(EScreen.ImVCardScreen, screen(main));
        assertTrue(texts(layout(main)).contains("|ben@example.test|"));
    }

    private static InstantMessage last(ImSession session) {
        return session.getReadOnlyList().get(session.getReadOnlyList().size() - 1);
    }
}
