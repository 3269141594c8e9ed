/*
 * Logs in two XMPP accounts through ImpsHarness and walks a buddy request from wes to vic until it
 * is accepted. vic is set never to auto-accept subscription requests, so the request waits until
 * the presence controller's handleXmppResponse answers it. ImpsHarness.idle runs after each action
 * so that the exchanged events are processed before the asserts. After acceptance, both rosters
 * are checked for each other, for subscription and availability, and for the vCard stored on the
 * XmppBuddy.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** A buddy added through BuddyController asks the other side, lands in both rosters once accepted, with its vCard. */
@RunWith(RobolectricTestRunner.class)
public class BuddyJobTest {

    @Test
    public void buddyRequestAcceptedWithVCard() {
        ImpsHarness.start();
        ImpsHarness.login(EAccountType.Xmpp, "vic", EAccSetting.AutoAcceptSubscriptionRequests, "NEVER");
        ImpsHarness.login(EAccountType.Xmpp, "wes");
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        IPresenceCtrlEvents presence = Controllers.get().presence;

        // a bare name gets the account's domain
        assertTrue(buddies.addNewBuddyWithName("wes", "vic", -1, "Vic Example", "", EAccountType.Xmpp));
        // Once the request is sent, wes already lists vic, but without a subscription. vic holds
        // one pending request carrying wes's full address.
        idle();
        assertFalse(buddies.getBuddy("vic@example.test", "wes").getPresence().isSubscribed());
        assertEquals(1, presence.getNewRequestsCount());
        BuddyRequest request = presence.getBuddyRequestsList().get(0);
        assertEquals("vic", request.getAccountNickname());
        assertEquals("wes@example.test", request.getUri());

        presence.handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept);
        idle();
        // Answering the request removes it from the pending list.
        assertEquals(0, presence.getBuddyRequestsCount());
        Buddy vicAtWes = buddies.getBuddy("vic@example.test", "wes");
        Buddy wesAtVic = buddies.getBuddy("wes@example.test", "vic");
        assertNotNull(wesAtVic);
        assertTrue(vicAtWes.getPresence().isSubscribed());
        assertTrue(wesAtVic.getPresence().isSubscribed());
        assertEquals(EPresenceStatus.eAvailable, vicAtWes.getPresence().getStatus());
        // The cast is needed because getVCard is declared on XmppBuddy. The card's JID and email
        // both come out as vic's full address.
        VCard card = ((XmppBuddy) vicAtWes).getVCard();
        assertNotNull(card);
        assertEquals("vic@example.test", card.getJid());
        assertEquals("vic@example.test", card.getEmail());
    }
}
