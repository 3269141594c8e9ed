/*
 * Tests the IM rules on SIP accounts with IM presence and SMS switched on, then on XMPP accounts
 * for a group chat. A message between the two SIP accounts is filed as SMS or IM according to its
 * sender, a message to an unknown user fails with an error type, a local notice stays on this
 * side, and a group chat created in the conversation screen's order sends its pending text. The
 * helpers look sessions up by key and take the newest message of a session.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** The rules under the IM job: SIP IM and SMS, a failed send, local notices, group chats made by the conversation screen. */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest {

    /**
     * The key has a null room, so only one-to-one sessions are found; the group chat session is
     * looked up with its room instead.
     */
    private static ImSession session(String account, String remote, ESessionType type) {
        return Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey(account, remote, type, null));
    }

    /**
     * Takes the newest message; an empty session makes get(-1) throw.
     */
    private static InstantMessage last(ImSession session) {
        return session.getReadOnlyList().get(session.getReadOnlyList().size() - 1);
    }

    @Test
    public void sipSmsFailuresNoticesAndGroupChat() {
        ImpsHarness.start();
        IImCtrlEvents im = Controllers.get().im;
        // The extra arguments are setting/value pairs; both accounts need IM presence and SMS
        // switched on.
        ImpsHarness.login(EAccountType.Sip, "carl", EAccSetting.IsIMPresence, true, EAccSetting.IsSMS, true);
        // This account's user name is all digits, so it is the number side of the exchange.
        ImpsHarness.login(EAccountType.Sip, "6045550001", EAccSetting.IsIMPresence, true, EAccSetting.IsSMS, true);

        // over SIP MESSAGE: from a number it is an SMS for an account that does SMS, from a name an IM
        ImSession sms = im.startImSession("carl", "6045550001", ESessionType.eSMS);
        assertTrue(im.sendMessage(new InstantMessage(sms, EInstantMessageType.Outgoing, "to the number")));
        ImSession fromNumber = im.startImSession("6045550001", "carl", ESessionType.eIM);
        assertTrue(im.sendMessage(new InstantMessage(fromNumber, EInstantMessageType.Outgoing, "from the number")));
        idle();
        // carl is a name, so at the number's account his message is filed under eIM in a session
        // keyed by "carl".
        assertEquals("to the number", last(session("6045550001", "carl", ESessionType.eIM)).getMessage());
        // The reply from the number lands in carl's eSMS session, the one he opened.
        assertEquals("from the number", last(sms).getMessage());
        // Each type holds one unread message: the SMS at carl's account and the IM at the number's
        // account.
        assertEquals(1, im.getNoOfUnreadMsgs(ESessionType.eSMS));
        assertEquals(1, im.getNoOfUnreadMsgs(ESessionType.eIM));

        // a message to nobody fails with the server's answer (404)
        InstantMessage lost = new InstantMessage(im.startImSession("carl", "nobody", ESessionType.eIM), EInstantMessageType.Outgoing, "lost");
        // The result is not checked because the failure is only reported once the server answers
        // during idle.
        im.sendMessage(lost);
        idle();
        // Neither pending nor delivered: this tells a failed send apart from one that is still
        // under way.
        assertFalse(lost.isPending());
        assertFalse(lost.isDelivered());
        assertEquals(EImErrorType.eNotFound, lost.getErrorType());

        // a local notice stays in its conversation
        InstantMessage notice = new InstantMessage(sms, EInstantMessageType.Local, "(notice)");
        // The check below that the number's side still shows "to the number" proves the notice was
        // never sent.
        assertTrue(im.sendMessage(notice));
        idle();
        assertFalse(notice.isPending());
        assertEquals("to the number", last(session("6045550001", "carl", ESessionType.eIM)).getMessage());

        // a group chat as the conversation screen makes it: invitees queued, the typed text left pending
        ImpsHarness.login(EAccountType.Xmpp, "ivy");
        ImpsHarness.login(EAccountType.Xmpp, "jon");
        ImSession room = im.startGroupChatSession("ivy", "jon@example.test", "jon@example.test", ESessionType.eIM);
        room.addRemoveParticipant("jon@example.test", null, true, false, false);
        room.setMUCRoomActive(true);
        room.addRemoveInviteesBeforeCreation("jon@example.test", true);
        room.setMUCRoomCreatedOnServer(true);
        // The room is created only after the participant, the active flag, the invitee and the
        // created flag are set, in the screen's order.
        assertTrue(im.createMUCRoom(room));
        // The text is set after creation and goes out while idle runs, which the asserts that
        // follow check.
        room.setPendingMUCMsg("hi all");
        idle();
        InstantMessage sent = last(room);
        assertEquals("hi all", sent.getMessage());
        assertTrue(sent.isDelivered());
        // jon's copy of the room is keyed by his account, a null remote, eIM and the room.
        ImSession joined = im.getImSessionByKey(ImpsUtils.getImSessionKey("jon", null, ESessionType.eIM, room.getMUCRoom()));
        assertNotNull(joined);
        assertEquals("hi all", last(joined).getMessage());
        // At jon's side the same text is marked incoming.
        assertEquals(EInstantMessageType.Incoming, last(joined).getMessageType());
    }
}
