/*
 * Drives a chat between two XMPP accounts logged in through ImpsHarness: messages are sent through
 * the IM controller, and the test checks the delivery flags, an observer's list of received
 * messages, the identity of each session and the unread counts on both sides. The second test
 * clears the history's static singleton before and after, saves the session list, loads it into a
 * fresh map and compares the newest message's text. Each send is followed by idle, so the looper
 * and background tasks run before anything is asserted.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** A chat between two XMPP accounts of the app, sent and read through ImController as the IM screens do. */
@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    @Test
    public void xmppChatBetweenTwoAccounts() {
        // The back end is restarted with IM & presence bought and switched on, which the logins
        // below rely on.
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "ann");
        ImpsHarness.login(EAccountType.Xmpp, "ben");
        IImCtrlEvents im = Controllers.get().im;
        final List<InstantMessage> received = new ArrayList<InstantMessage>();
        // The observer keeps every received message in arrival order, so index 0 is ben's incoming
        // copy and index 1 is ann's.
        Observables.get().im.attachObserver(new ImObserverAdapter() {
            @Override
            public void onMessageReceived(InstantMessage aMessage) {
                received.add(aMessage);
            }
        });

        ImSession annToBen = im.startImSession("ann", "ben@example.test", ESessionType.eIM);
        InstantMessage hello = new InstantMessage(annToBen, EInstantMessageType.Outgoing, "hello ben");
        assertTrue(im.sendMessage(hello));
        // Delivery is only reported once the looper and background work have run, so the flags are
        // checked after idle.
        idle();
        assertTrue(hello.isDelivered());
        assertFalse(hello.isPending());

        // ben's side: a new session with the message, counted unread
        ImSession benToAnn = im.getImSessionByKey(ImpsUtils.getImSessionKey("ben", "ann", ESessionType.eIM, null));
        // The key is built from ben's account, the bare name "ann", eIM and no room; finding a
        // session shows the incoming message created it.
        assertNotNull(benToAnn);
        assertEquals(1, received.size());
        // The message must point at the very session object stored under that key, not an equal
        // copy.
        assertSame(benToAnn, received.get(0).getImSession());
        assertEquals("hello ben", received.get(0).getMessage());
        assertEquals(EInstantMessageType.Incoming, received.get(0).getMessageType());
        assertEquals(1, benToAnn.getNumberOfUnreadMessages());
        // The total for eIM is 1 because only ben's session is unread; ann's own outgoing message
        // adds nothing.
        assertEquals(1, im.getNoOfUnreadMsgs(ESessionType.eIM));

        // ben reads it and answers: the answer lands in the session ann opened
        im.markImSessionAsRead(benToAnn);
        // Marking ben's session read brings the total down from 1 to 0.
        assertEquals(0, im.getNoOfUnreadMsgs(ESessionType.eIM));
        assertTrue(im.sendMessage(new InstantMessage(benToAnn, EInstantMessageType.Outgoing, "hi ann")));
        idle();
        assertEquals(2, received.size());
        assertSame(annToBen, received.get(1).getImSession());
        assertEquals(1, annToBen.getNumberOfUnreadMessages());
        // The total is back to 1: ann's one unread reply, while ben's session stays at 0.
        assertEquals(1, im.getNoOfUnreadMsgs(ESessionType.eIM));
    }

    /** The history file written and read back: a message holding a carriage return and the file's field separator keeps its text. */
    @Test
    public void historyFileKeepsAMessageWithSeparators() {
        // The static field is cleared so no history instance left by an earlier test in the shared
        // process is reused; the finally block clears it again for later tests.
        ReflectionHelpers.setStaticField(ImSessionHistory.class, "mSingletonInstance", null);
        try {
            ImpsHarness.start();
            ImpsHarness.login(EAccountType.Xmpp, "cy");
            IImCtrlEvents im = Controllers.get().im;
            ImSession cyToDee = im.startImSession("cy", "dee@example.test", ESessionType.eIM);
            String text = "one\rtwo #!#!# three#";
            // The message is added straight to the session without sendMessage, so nothing goes
            // over the network.
            cyToDee.addImToSession(new InstantMessage(cyToDee, EInstantMessageType.Outgoing, text));
            idle();

            ImSessionHistory history = ImSessionHistory.getInstance(null);
            // The save must finish, which idle waits for, before the file is loaded back.
            history.saveImSessionList();
            idle();
            ConcurrentHashMap<String, ImSession> loaded = new ConcurrentHashMap<String, ImSession>();
            // The callbacks do nothing; the test waits for the load with idle instead.
            history.loadImSessionList(loaded, new ImSessionHistoryCallback() {
                @Override
                public void loadedSomeSessionsFromFile() {
                }

                @Override
                public void finishedLoadSessionsFromFileTask() {
                }

                @Override
                public void finishedLoadSessionsFromFileTask(int aNumberOfUnreadIM, int aNumberOfUnreadSMS) {
                }
            });
            idle();
            ImSession session = loaded.get(ImpsUtils.getImSessionKey("cy", "dee@example.test", ESessionType.eIM, null));
            assertNotNull(session);
            // The whole text of the last message is compared, so a message split at the carriage
            // return or at the separator would fail here.
            assertEquals(text, session.getReadOnlyList().get(session.getReadOnlyList().size() - 1).getMessage());
        } finally {
            ReflectionHelpers.setStaticField(ImSessionHistory.class, "mSingletonInstance", null);
        }
    }
}
