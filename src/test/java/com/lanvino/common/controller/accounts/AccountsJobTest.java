/*
 * Runs one account lifecycle through BackEndHarness. It creates two accounts, gives one a display
 * name and a dial plan that strips a leading 9, and removes the other. It then stops and restarts
 * the back end to check that the removal and the changes were kept. After login, a call to
 * 95551234 must reach 5551234 at the account's domain. Removing an account while its call is up is
 * refused with CallInProgress. The running service is kept in a field so that the After method
 * stops it even when an assertion fails.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.lanvino.common.controller.phone.BackEndHarness.create;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Accounts made from the generic template are changed and removed through AccountsCtrl, kept through a restart
 * of the back end, and dial with their dial plan.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

    /**
     * Replaced at the mid-test restart, so stopBackEnd always stops the instance that is running.
     */
    private BriaVoipService mService;

    @After
    public void stopBackEnd() {
        // After the restart this stops the second instance; the first one was stopped inside the
        // test.
        BackEndHarness.stop(mService);
    }

    @Test
    public void accountsAreCreatedChangedRemovedKeptAndDialWithTheirDialPlan() throws Exception {
        mService = BackEndHarness.start();
        IAccountsCtrlActions accounts = Controllers.get().accounts;
        assertEquals(EAccountResult.Success, create("alice"));
        assertEquals(EAccountResult.Success, create("bob"));
        Account alice = accounts.getAccount("alice");
        alice.set(EAccSetting.DisplayName, "Alice");
        Map<EDialPlanElem, String> rule = new HashMap<EDialPlanElem, String>();
        // Match 9x. with Remove 9: as traced below, 95551234 becomes 5551234.
        rule.put(EDialPlanElem.Match, "9x.");
        rule.put(EDialPlanElem.Remove, "9");
        alice.set(EAccSetting.DialPlan1, rule);
        assertEquals(EAccountResult.Success, accounts.changeAccount(alice, false));
        assertEquals(EAccountResult.Success, accounts.removeAccount(accounts.getAccount("bob")));

        // Stopping and starting again makes the second half read the accounts from what the first
        // back end stored.
        BackEndHarness.stop(mService);
        mService = BackEndHarness.start();
        // The accounts reference is fetched again because the old one belongs to the stopped back
        // end.
        accounts = Controllers.get().accounts;
        assertNull(accounts.getAccount("bob"));
        alice = accounts.getAccount("alice");
        assertEquals("Alice", alice.getStr(EAccSetting.DisplayName));
        // The map read back must equal the written one, both the Match and the Remove entry.
        assertEquals(rule, alice.getMapEmptyIfNull(EAccSetting.DialPlan1, EDialPlanElem.class, String.class));

        // dialled 95551234: the rule takes the 9 away
        BackEndHarness.login(alice);
        assertTrue(Controllers.get().phone.call("95551234", "alice", "", CallData.ECallType.Generic));
        CallData call = Controllers.get().phone.getCallListCopy().get(0);
        assertEquals("sip:5551234@example.test", call.getRemoteUri());
        // an account with a call can't be removed
        assertEquals(EAccountResult.CallInProgress, accounts.removeAccount(alice));
        // Waits until the call count falls to zero, so that the back end is not stopped with a
        // call still up.
        until(() -> Controllers.get().phone.getCallCount() == 0);
    }
}
