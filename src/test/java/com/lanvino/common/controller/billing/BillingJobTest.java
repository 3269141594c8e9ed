/*
 * Starts the back end and then calls the billing controller's purchase callback directly. A G729
 * codec purchase must turn on both the cellular and the Wi-Fi G729 settings. An IMPS feature
 * purchase must then let two XMPP users log in and let bea add ada as a buddy. After that, both
 * ada's presence as bea sees it and the own presence read as available.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** A purchase (the test's own call to the billing listener, as the store reports one) switches its feature on. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {

    @Test
    public void purchaseSwitchesFeatureOn() {
        BackEndHarness.start();
        BillingCtrl billing = (BillingCtrl) Controllers.get().billing;
        // The setting is checked as off first, so the later true comes from the purchase.
        assertFalse(Controllers.get().settings.getBool(ESetting.G729Cell));
        billing.onItemPurchasedStateChange(EBillingItem.G729Codec, true);
        assertTrue(Controllers.get().settings.getBool(ESetting.G729Cell));
        assertTrue(Controllers.get().settings.getBool(ESetting.G729Wifi));

        billing.onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
        // Lets the work posted after the IMPS purchase run before any login.
        idle();
        ImpsHarness.login(EAccountType.Xmpp, "ada");
        ImpsHarness.login(EAccountType.Xmpp, "bea");
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        assertTrue(buddies.addNewBuddyWithName("bea", "ada", -1, "Ada", "", EAccountType.Xmpp));
        // Lets the buddy add and the presence updates that follow it run before the presence is
        // read.
        idle();
        // The buddy is found by ada at the example.test domain, in bea's account.
        assertEquals(EPresenceStatus.eAvailable, buddies.getBuddy("ada@example.test", "bea").getPresence().getStatus());
        assertEquals(EPresenceStatus.eAvailable, Controllers.get().presence.getPresence().getStatus());
    }
}
