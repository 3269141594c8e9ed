package com.lanvino.voip.ui.v2.im;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.ImConversationScreen;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.idle;
import static com.lanvino.voip.ui.v2.im.ImV2.readable;
import static com.lanvino.voip.ui.v2.im.ImV2.row;
import static com.lanvino.voip.ui.v2.im.ImV2.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * v2 IM tab with a real XMPP chat: the list shows the session (once ran away while recolouring its toolbar), a tap
 * opens the conversation, the send button sends what was typed, and an answer shows up in the open conversation; its
 * messages and header are readable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImChatTest {

    @Test
    public void listOpenSendReceive() {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "ann");
        ImpsHarness.login(EAccountType.Xmpp, "ben");
        IImCtrlEvents im = Controllers.get().im;
        ImSession benToAnn = im.startImSession("ben", "ann@" + ImpsHarness.DOMAIN, ESessionType.eIM);
        im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "hello ann"));
        ImpsHarness.idle();
        ImSession annToBen = im.getImSessionByKey(ImpsUtils.getImSessionKey("ann", "ben", ESessionType.eIM, null));

        ImV2.openImList();
        // recolouring again starts from the original icons (it once nested copies of copies until memory ran out)
        for (int i = 0; i < 12; i++) {
            ImV2.screen(EScreenList.IM_LIST).recolorAll();
        }
        RecyclerView sessions = view(EScreenList.IM_LIST, R.id.im_list_recycler_view);
        assertEquals(2, sessions.getChildCount());
        assertEquals("hello ann", text(rowOf(sessions, "ann"), R.id.v2_im_session_item_last_message));
        assertEquals("hello ann", text(rowOf(sessions, "ben"), R.id.v2_im_session_item_last_message));
        assertEquals("1", text(rowOf(sessions, "ben"), R.id.v2_im_session_item_unread_messages));
        // a message arriving while the list shows updates ann's row
        im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "are you there?"));
        ImpsHarness.idle();
        assertEquals("are you there?", text(rowOf(sessions, "ben"), R.id.v2_im_session_item_last_message));
        assertEquals("2", text(rowOf(sessions, "ben"), R.id.v2_im_session_item_unread_messages));

        // ann opens her chat with ben: the message is shown and counted read
        assertTrue(rowOf(sessions, "ben").performClick());
        idle();
        ImConversationScreen conversation = (ImConversationScreen) ImV2.screen(EScreenList.IM_CONVERSATION);
        assertSame(annToBen, conversation.getPresenter().getImSession());
        assertEquals("ben", ((TextView) view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_tvContactName)).getText().toString());
        RecyclerView messages = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_recycler_view);
        assertTrue(shows(messages, "hello ann"));
        assertEquals(0, annToBen.getNumberOfUnreadMessages());

        // she types an answer (the empty field shows where to, what she types stands out from the page) and taps send:
        // it is shown here and reaches ben
        EditText answer = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_etMessageText);
        assertTrue(ImV2.marks(answer, 60) > 0);
        touch(answer);
        answer.setText("hi ben");
        assertTrue(answer.isFocused() && ImV2.marks(answer, 120) > 20);
        View send = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_ibSendMessage);
        assertTrue(send.getWidth() > 0 && send.getGlobalVisibleRect(new Rect()));
        assertTrue(send.performClick());
        ImpsHarness.idle();
        assertEquals("", ((EditText) view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_etMessageText)).getText().toString());
        assertTrue(shows(messages, "hi ben"));
        assertEquals("hi ben", benToAnn.getLastMessage().getMessage());

        // ben answers: the open conversation shows it
        im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "how are you?"));
        ImpsHarness.idle();
        assertTrue(shows(messages, "how are you?"));

        // the messages (ann's own in their bubble) and ben's name and presence in the header stand out from what is behind
        for (int i = 0; i < messages.getChildCount(); i++) {
            assertTrue(readable(messages.getChildAt(i).findViewById(R.id.im_message_item_message_text)));
        }
        assertTrue(readable(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_tvContactName)));
        assertTrue(readable(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_tvPresenceNote)));
    }

    /** The row of the session with the given peer. */
    private static View rowOf(RecyclerView sessions, String peer) {
        for (int i = 0; i < sessions.getChildCount(); i++) {
            if (text(row(sessions, i), R.id.v2_im_session_item_first_name).equals(peer)) {
                return row(sessions, i);
            }
        }
        throw new AssertionError("no row for " + peer);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shows(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.im_message_item_message_text);
            if (message != null && message.isShown() && message.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }
}
