/*
 * Tests for jobs inside the v2 IM conversation between XMPP accounts, each test driving the real
 * screens through taps, dialogs and activity results. Most tests start with chat, which starts the
 * IMPS harness, logs in two accounts, has the peer write first, then opens the v2 IM list and taps
 * the peer's row to show the conversation. addParticipant builds a group chat itself instead. chat
 * and addParticipant both store the activity in mActivity, which speak, the back presses and the
 * string lookups then use. After every test, ImV2.stop runs, so each test starts its own harness.
 */
package com.lanvino.voip.ui.v2.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lanvino.voip.ui.oldui.OldUi.drawApart;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.idle;
import static com.lanvino.voip.ui.v2.im.ImV2.row;
import static com.lanvino.voip.ui.v2.im.ImV2.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The v2 conversation's jobs between XMPP accounts: deleting a message, a canned reply and a line break from the
 * overflow button, typing notices, voice input (and on the SMS screen), adding a participant to a group chat (its add
 * button drawn apart from back) and opening its details, deleting a conversation from the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImConversationJobsTest {

    /**
     * Set only by chat or addParticipant from ImV2.openImList, so a test must call one of them
     * before it uses speak, onBackPressed or getString.
     */
    private PhoneActivity mActivity;

    /**
     * Runs after every test, whether it passes or fails.
     */
    @After
    public void stop() {
        ImV2.stop();
    }

    /** me and peer log in, peer writes to me, and me opens the chat from the v2 IM list; returns peer's session. */
    private ImSession chat(String me, String peer, String... messages) {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, me);
        ImpsHarness.login(EAccountType.Xmpp, peer);
        IImCtrlEvents im = Controllers.get().im;
        // The session is opened on the peer's side and addressed to the full me@DOMAIN address, so
        // the Outgoing messages below arrive in me's own session.
        ImSession peerToMe = im.startImSession(peer, me + "@" + ImpsHarness.DOMAIN, ESessionType.eIM);
        for (String message : messages) {
            im.sendMessage(new InstantMessage(peerToMe, EInstantMessageType.Outgoing, message));
        }
        // Lets the messages be delivered before the list opens, so a row for the peer already
        // exists when it is looked up.
        ImpsHarness.idle();
        mActivity = ImV2.openImList();
        assertTrue(rowOf(peer).performClick());
        idle();
        return peerToMe;
    }

    /**
     * Checks only the rows the RecyclerView has laid out, matching the first-name text exactly. It
     * returns null when no row matches, which deleteConversation uses to show that a row is gone.
     */
    private View rowOf(String peer) {
        RecyclerView sessions = view(EScreenList.IM_LIST, R.id.im_list_recycler_view);
        for (int i = 0; i < sessions.getChildCount(); i++) {
            if (((TextView) row(sessions, i).findViewById(R.id.v2_im_session_item_first_name)).getText().toString().equals(peer)) {
                return row(sessions, i);
            }
        }
        return null;
    }

    /**
     * Returns the first shown message text in the conversation list that equals the text exactly,
     * or null. deleteMessage relies on the null to prove a message was removed.
     */
    private static TextView message(String text) {
        RecyclerView list = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = list.getChildAt(i).findViewById(R.id.im_message_item_message_text);
            if (message != null && message.isShown() && message.getText().toString().equals(text)) {
                return message;
            }
        }
        return null;
    }

    private static EditText field() {
        return view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_etMessageText);
    }

    /**
     * performClick returns true only if a click listener ran. The IMPS harness then idles so that
     * any XMPP traffic the tap causes is handled before the checks.
     */
    private static void tap(int id) {
        assertTrue(view(EScreenList.IM_CONVERSATION, id).performClick());
        ImpsHarness.idle();
    }

    @Test
    public void deleteMessage() {
        ImSession benToAnn = chat("ann", "ben", "hello ann", "still there?");
        ImSession annToBen = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("ann", "ben", ESessionType.eIM, null));
        // The long press must bring up the selection count in the header, and that count must be
        // readable on the default colours before the colour change below.
        assertTrue(message("hello ann").performLongClick());
        ImpsHarness.idle();
        assertTrue(ImV2.readable(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_msel_number)));
        // a light Navigation bar colour picked (stored as the v2 colour screen does): the bar and the header take it
        Controllers.get().settings.set(ESetting.ColorNavBar, "ffffee99");
        idle();
        assertTrue(ImV2.readable(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_msel_number)));
        tap(R.id.im_message_screen_msel_del);
        // confirmed: the toast once failed on the presenter's string resource id
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImpsHarness.idle();
        // The toast must be the message-deleted string itself, looked up from the activity's
        // resources.
        assertEquals(mActivity.getString(R.string.tMessagesDeleteSuccess), ImV2.toast());
        assertNull(message("hello ann"));
        assertNotNull(message("still there?"));
        assertTrue(ImV2.readable(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_tvContactName)));
        // the day's time stamp and the message left; ben keeps his copy
        assertEquals(2, annToBen.getNumberOfTotalMessages());
        assertEquals(3, benToAnn.getNumberOfTotalMessages());
    }

    @Test
    public void cannedReplyFromOverflow() {
        // The returned session is dee's side, where cid's sent message should arrive.
        ImSession benToAnn = chat("cid", "dee", "coming?");
        tap(R.id.im_conversation_screen_overflow);
        // The overflow tap opened the canned-reply dialog, so it is the latest dialog.
        Dialog canned = ShadowDialog.getLatestDialog();
        ViewGroup replies = canned.findViewById(R.id.canned_im_actions_lvMessages);
        TextView yes = replies.getChildAt(0).findViewById(R.id.canned_im_item_tvCannedIM);
        assertEquals("Yes", yes.getText().toString());
        touch(yes);
        // Touching a reply closes the dialog and puts its text into the message field.
        assertFalse(canned.isShowing());
        assertEquals("Yes", field().getText().toString());
        // the first row puts a line break after it
        tap(R.id.im_conversation_screen_overflow);
        // The new-line item appends to what the field already holds: "Yes" becomes "Yes\n".
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_llCannedIM_newLine));
        assertEquals("Yes\n", field().getText().toString());
        tap(R.id.im_message_screen_ibSendMessage);
        // The trailing line break is sent as it stands, as seen from dee's session.
        assertEquals("Yes\n", benToAnn.getLastMessage().getMessage());
    }

    @Test
    public void typingNotices() {
        ImSession peer = chat("eve", "fay", "hi");
        assertFalse(peer.isUserTyping());
        // One typed character is enough. The idle lets the typing notice reach fay's session.
        field().setText("h");
        ImpsHarness.idle();
        assertTrue(peer.isUserTyping());
        // sending empties the field: the message ends the peer's typing notice and nothing starts another
        tap(R.id.im_message_screen_ibSendMessage);
        assertEquals("h", peer.getLastMessage().getMessage());
        assertFalse(peer.isUserTyping());
    }

    @Test
    public void voiceInput() {
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech.test";
        recogniser.activityInfo.name = "speech.test.Recogniser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        chat("gus", "hal", "when?");
        field().setText("maybe");
        // The recognised text is added after what was typed, with a space between: "maybe" and "at
        // noon" give "maybe at noon". The conversation screen asks with request code 524.
        speak(R.id.im_message_screen_ivMessageTextVoice, EScreenList.IM_CONVERSATION, 524, "at noon");
        assertEquals("maybe at noon", field().getText().toString());

        // the SMS screen takes it the same way
        Controllers.get().settings.set(ESetting.Sms, true);
        // A SIP account with IM/presence and SMS on. Together with the Sms setting, this lets the
        // list's SMS filter and new-message button open the SMS screen.
        ImpsHarness.login(EAccountType.Sip, "ida", EAccSetting.IsIMPresence, true, EAccSetting.IsSMS, true);
        mActivity.onBackPressed();
        idle();
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_filter_sms).performClick());
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_new_im).performClick());
        idle();
        // The SMS screen asks with request code 523, and its field starts empty, so the result is
        // "running late" with no leading space.
        speak(R.id.im_sms_screen_ivMessageTextVoice, EScreenList.IM_SMS, 523, "running late");
        assertEquals("running late", ((EditText) view(EScreenList.IM_SMS, R.id.im_sms_screen_etMessageText)).getText().toString());
    }

    /** Taps the voice button; the recogniser (over the activity, as a dialog) answers with the spoken text. */
    private void speak(int button, EScreenList screen, int requestCode, String spoken) {
        // The touch must start the speech action for a result, with the request code that the
        // screen expects.
        touch(view(screen, button));
        ShadowActivity.IntentForResult asked = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(requestCode, asked.requestCode);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The activity pauses before the result arrives and resumes after, as it would with the
        // recogniser's activity over it. The results list holds a second entry, "other", and the
        // field checks show that only the first entry is used.
        system.callActivityOnPause(mActivity);
        shadowOf(mActivity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(spoken, "other"))));
        system.callActivityOnResume(mActivity);
        idle();
    }

    @Test
    public void addParticipant() {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "jay");
        ImpsHarness.login(EAccountType.Xmpp, "kim");
        ImpsHarness.login(EAccountType.Xmpp, "lou");
        // Lou becomes jay's only buddy, so the participant picker below has exactly one row.
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("jay", "lou", -1, "Lou", "", EAccountType.Xmpp));
        // kim asks jay into a group chat
        IImCtrlEvents im = Controllers.get().im;
        // kim creates the room and invites jay, with a pending first message, and the harness then
        // delivers the invitation to jay.
        ImSession room = im.startGroupChatSession("kim", "jay@" + ImpsHarness.DOMAIN, "jay@" + ImpsHarness.DOMAIN, ESessionType.eIM);
        room.addRemoveParticipant("jay@" + ImpsHarness.DOMAIN, null, true, false, false);
        room.addRemoveInviteesBeforeCreation("jay@" + ImpsHarness.DOMAIN, true);
        room.setPendingMUCMsg("hi all");
        assertTrue(im.createMUCRoom(room));
        ImpsHarness.idle();
        mActivity = ImV2.openImList();
        RecyclerView sessions = view(EScreenList.IM_LIST, R.id.im_list_recycler_view);
        // The group chat is the only session in the list, so row 0 opens it.
        assertTrue(row(sessions, 0).performClick());
        idle();

        drawApart(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_ibBack),
                view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_ibAddMore));
        tap(R.id.im_message_screen_ibAddMore);
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView buddies = picker.findViewById(R.id.buddy_picker_list_recycler_view);
        assertEquals(1, buddies.getChildCount());
        assertTrue(row(buddies, 0).performClick());
        ImpsHarness.idle();
        assertFalse(picker.isShowing());
        // Adding a participant shows a bracketed line in the conversation built from the
        // added-participant string with "Lou".
        assertNotNull(message("(" + mActivity.getString(R.string.tAddedParticipant, "Lou") + ")"));
        // A session keyed by the room now exists for lou, so lou was brought into the room.
        assertNotNull(im.getImSessionByKey(ImpsUtils.getImSessionKey("lou", null, ESessionType.eIM, room.getMUCRoom())));

        // the participant details open and close
        touch(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_participant_panel_details_button));
        TextView details = view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_expanded_participants_panel_text_view);
        assertTrue(onWindow(details));
        assertTrue(details.getText().toString().contains("Lou"));
        touch(view(EScreenList.IM_CONVERSATION, R.id.im_message_screen_expanded_participant_panel_hide_button));
        assertFalse(details.isShown());
    }

    @Test
    public void deleteConversation() {
        ImSession peer = chat("max", "ned", "bye");
        // Goes back to the list, where the long press on ned's row brings up a menu. Its first
        // item deletes the conversation.
        mActivity.onBackPressed();
        idle();
        String key = ImpsUtils.getImSessionKey("max", "ned", ESessionType.eIM, null);
        assertNotNull(Controllers.get().im.getImSessionByKey(key));
        assertTrue(rowOf("ned").performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        ImpsHarness.idle();
        // max's session is removed and its row disappears. The row showing max is ned's own
        // session, which stays and still holds "bye".
        assertNull(Controllers.get().im.getImSessionByKey(key));
        assertNull(rowOf("ned"));
        assertNotNull(rowOf("max"));
        assertEquals("bye", peer.getLastMessage().getMessage());
    }
}
