/*
 * Builds the same four accounts and two buddy pairs as the presence job test, then checks three
 * rules in turn. Appearing offline keeps that status on the user's own presence while both buddies
 * see plain offline, and setting available brings them back. Disabling rob's account makes sue see
 * him offline. Switching IM & presence off in the settings makes an XMPP subscribe request return
 * false. The account is disabled only after the available check, and IM is switched off last, so
 * each rule starts from the state the previous step left.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static org.junit.Assert.*;

/** Appearing offline, an account going offline, and IM & presence switched off. */
@RunWith(RobolectricTestRunner.class)
public class PresenceRulesTest {

    @Test
    public void offlineStatesAndSwitchedOff() {
        ImpsHarness.start();
        IBuddyCtrlEvents buddies = Controllers.get().buddy;
        IPresenceCtrlEvents presence = Controllers.get().presence;
        // rob's Account is kept so that it can be disabled later.
        Account rob = ImpsHarness.login(EAccountType.Xmpp, "rob");
        ImpsHarness.login(EAccountType.Xmpp, "sue");
        ImpsHarness.login(EAccountType.Sip, "tim", EAccSetting.IsIMPresence, true);
        ImpsHarness.login(EAccountType.Sip, "uma", EAccSetting.IsIMPresence, true);
        // sue adds rob by bare name; the lookup below finds him under the full address with the
        // domain.
        assertTrue(buddies.addNewBuddyWithName("sue", "rob", -1, "Rob", "", EAccountType.Xmpp));
        assertTrue(buddies.addNewBuddyWithName("uma", "tim@example.test", -1, "Tim", "", EAccountType.Sip));
        idle();
        Buddy robAtSue = buddies.getBuddy("rob@example.test", "sue");
        Buddy timAtUma = buddies.getBuddy("tim@example.test", "uma");

        Presence hidden = new Presence(null, null);
        hidden.setStatus(EPresenceStatus.eAppearOffline);
        presence.updatePresence(hidden, true);
        idle();
        // The user's own presence keeps the appear-offline status, while buddies below see plain
        // offline: hiding is not reported as such to others.
        assertEquals(EPresenceStatus.eAppearOffline, presence.getPresence().getStatus());
        assertEquals(EPresenceStatus.eOffline, robAtSue.getPresence().getStatus());
        assertEquals(EPresenceStatus.eOffline, timAtUma.getPresence().getStatus());
        // A fresh Presence with status available restores what both buddies see.
        Presence back = new Presence(null, null);
        back.setStatus(EPresenceStatus.eAvailable);
        presence.updatePresence(back, true);
        idle();
        assertEquals(EPresenceStatus.eAvailable, robAtSue.getPresence().getStatus());
        assertEquals(EPresenceStatus.eAvailable, timAtUma.getPresence().getStatus());

        // Only rob's XMPP account is disabled, so only sue's view of rob is checked; the SIP pair
        // is left out of this step.
        Controllers.get().accounts.disableAccount(rob, true);
        idle();
        assertEquals(EPresenceStatus.eOffline, robAtSue.getPresence().getStatus());

        // The switch goes through a settings transaction and takes effect at commit; idle() then
        // lets it reach the presence controller before the subscribe attempt.
        SettingsCtrl.SettingsUpdateTransaction off = Controllers.get().settings.startUpdateTransaction();
        off.set(ESetting.ImPresence, false);
        off.commitUpdates();
        idle();
        // with IM & presence switched off no subscription goes out
        assertFalse(presence.xmppSubscribe("sue", "vera@example.test", "Vera", ""));
    }
}
