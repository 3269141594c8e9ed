/*
 * Runs three buddy scenarios in order on three XMPP accounts logged in through ImpsHarness. xan
 * never auto-accepts, so yul's request waits for a Block answer. zoe is logged in without that
 * setting, and the test expects xan's request to her to end subscribed after a single idle. The
 * later blocks reuse the accounts and rosters of the earlier ones. The last block disables zoe to
 * show that an add on an account that is not connected fails at once.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** A blocked request, a removed buddy and its open chat, an account that is not connected. */
@RunWith(RobolectricTestRunner.class)
public class BuddyRulesTest {

    @Test
    public void blockRemoveAndOffline() {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "xan", EAccSetting.AutoAcceptSubscriptionRequests, "NEVER");
        ImpsHarness.login(EAccountType.Xmpp, "yul");
        Account zoe = ImpsHarness.login(EAccountType.Xmpp, "zoe");
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        IPresenceCtrlEvents presence = Controllers.get().presence;

        // xan blocks yul's request: neither side has the other as a subscribed buddy
        assertTrue(buddies.addNewBuddyWithName("yul", "xan@example.test", -1, "Xan", "", EAccountType.Xmpp));
        idle();
        // The only pending request at this point is yul's, so index 0 is the one being blocked.
        presence.handleXmppResponse(presence.getBuddyRequestsList().get(0), IBuddyRequest.EXmppResponseType.Block);
        idle();
        assertEquals(0, presence.getBuddyRequestsCount());
        // Blocking adds nothing to xan's roster. yul keeps xan as a buddy, unsubscribed, with
        // status eBlocked.
        assertNull(buddies.getBuddy("yul@example.test", "xan"));
        assertFalse(buddies.getBuddy("xan@example.test", "yul").getPresence().isSubscribed());
        assertEquals(EPresenceStatus.eBlocked, buddies.getBuddy("xan@example.test", "yul").getPresence().getStatus());

        // a removed buddy leaves the open chat without its presence
        assertTrue(buddies.addNewBuddyWithName("xan", "zoe@example.test", -1, "Zoe", "", EAccountType.Xmpp));
        idle();
        Buddy zoeAtXan = buddies.getBuddy("zoe@example.test", "xan");
        assertTrue(zoeAtXan.getPresence().isSubscribed());
        // The chat session starts out sharing the very Presence object of the buddy, as assertSame
        // checks.
        ImSession chat = Controllers.get().im.startImSession("xan", "zoe@example.test", ImSession.ESessionType.eIM);
        assertSame(zoeAtXan.getPresence(), chat.getPresence());
        buddies.removeBuddy("xan", "zoe@example.test", true);
        idle();
        assertNull(buddies.getBuddy("zoe@example.test", "xan"));
        // After the removal, the chat holds a new Presence object that is unsubscribed and
        // offline, not the removed buddy's one.
        Presence left = chat.getPresence();
        assertNotSame(zoeAtXan.getPresence(), left);
        assertFalse(left.isSubscribed());
        assertEquals(EPresenceStatus.eOffline, left.getStatus());

        // no buddy is added on an account that is not connected
        Controllers.get().accounts.disableAccount(zoe, true);
        idle();
        // With zoe disabled, addNewBuddyWithName returns false straight away, with no idle needed.
        assertFalse(buddies.addNewBuddyWithName("zoe", "yul", -1, "Yul", "", EAccountType.Xmpp));
    }
}
