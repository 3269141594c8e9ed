/*
 * Logs in two XMPP accounts and two SIP accounts, makes one account of each pair a buddy of the
 * other, and then changes the user's own presence twice to check that both buddies report the new
 * status and note. setMine builds a Presence with only status and note set, hands it to the
 * presence controller and idles; assertSeen reads the buddy's current presence. The Buddy objects
 * are fetched once and read again after each change, so the test expects them to be updated in
 * place.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** My presence, set through PresenceController as the presence dialog sets it, reaches the buddies subscribed to me. */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {

    private static void setMine(EPresenceStatus status, String note) {
        // Only status and note are set; every other field keeps what this constructor gives it.
        Presence mine = new Presence(null, null);
        mine.setStatus(status);
        mine.setPresenceNote(note);
        Controllers.get().presence.updatePresence(mine, true);
        // Idling here lets the update reach both buddies before the caller asserts on them.
        idle();
    }

    private static void assertSeen(Buddy buddy, EPresenceStatus status, String note) {
        assertEquals(status, buddy.getPresence().getStatus());
        assertEquals(note, buddy.getPresence().getPresenceNote());
    }

    @Test
    public void presenceReachesSubscribedBuddies() {
        ImpsHarness.start();
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        // XMPP: the generic template accepts requests from the same domain at once
        ImpsHarness.login(EAccountType.Xmpp, "pia");
        ImpsHarness.login(EAccountType.Xmpp, "quinn");
        // quinn adds pia by bare user name, but the lookup below finds her under the full address,
        // so the test expects the domain to be added to the name.
        assertTrue(buddies.addNewBuddyWithName("quinn", "pia", -1, "Pia", "", EAccountType.Xmpp));
        idle();
        Buddy piaAtQuinn = buddies.getBuddy("pia@example.test", "quinn");
        // Before any change the subscription is already in place and pia shows as available, the
        // baseline that busy must replace.
        assertTrue(piaAtQuinn.getPresence().isSubscribed());
        assertEquals(EPresenceStatus.eAvailable, piaAtQuinn.getPresence().getStatus());

        // SIP: a buddy added is subscribed to over SIMPLE
        ImpsHarness.login(EAccountType.Sip, "gus", EAccSetting.IsIMPresence, true);
        ImpsHarness.login(EAccountType.Sip, "hal", EAccSetting.IsIMPresence, true);
        // The SIP buddy is added by its full address, unlike the XMPP one above.
        assertTrue(buddies.addNewBuddyWithName("hal", "gus@example.test", -1, "Gus", "", EAccountType.Sip));
        idle();
        Buddy gusAtHal = buddies.getBuddy("gus@example.test", "hal");

        setMine(EPresenceStatus.eBusy, "in a meeting");
        // Besides reaching the buddies, the change must be marked as changed and show as the
        // user's own status.
        assertTrue(Controllers.get().presence.isPresenceChanged());
        assertEquals(EPresenceStatus.eBusy, Controllers.get().presence.getPresence().getStatus());
        assertSeen(piaAtQuinn, EPresenceStatus.eBusy, "in a meeting");
        assertSeen(gusAtHal, EPresenceStatus.eBusy, "in a meeting");

        // A second change checks that later updates also reach both buddies, not just the first.
        setMine(EPresenceStatus.eAway, "lunch");
        assertSeen(piaAtQuinn, EPresenceStatus.eAway, "lunch");
        assertSeen(gusAtHal, EPresenceStatus.eAway, "lunch");
    }
}
