/*
 * Checks the account rules, with a fresh back end for each test. Nicknames must be unique on both
 * create and change. The first account is primary, and the next one takes over when it is removed.
 * A second removal gives NotFound, and creation stops at the MaxAccounts setting. The second test
 * fills four dial plan slots and places calls to see which rule rewrites each number. It then
 * checks that DialPlanHelper.applyDialPlan on a single rule gives the same numbers. The helpers
 * rule and plan build one rule as a settings map and as a DialPlan object.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static com.lanvino.common.controller.phone.BackEndHarness.create;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that accounts and their dial plans follow. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRulesTest {

    private BriaVoipService mService;
    private IAccountsCtrlActions mAccounts;

    /**
     * A new back end for each test keeps the accounts of one test from affecting the counts and
     * primary account of another.
     */
    @Before
    public void startBackEnd() {
        mService = BackEndHarness.start();
        mAccounts = Controllers.get().accounts;
    }

    @After
    public void stopBackEnd() {
        BackEndHarness.stop(mService);
    }

    @Test
    public void nicknamesPrimaryAccountAndNumberOfAccounts() {
        assertEquals(EAccountResult.Success, create("alice"));
        assertEquals(EAccountResult.Success, create("bob"));
        assertEquals(EAccountResult.DuplicateNickname, create("alice"));
        Account bob = mAccounts.getAccount("bob");
        // Renaming bob to a nickname that is already taken is refused on change as well as on
        // create.
        bob.set(EAccSetting.Nickname, "alice");
        assertEquals(EAccountResult.DuplicateNickname, mAccounts.changeAccount(bob, false));

        // the first account is the primary one; when it goes, the next one takes its place
        assertEquals("alice", mAccounts.getPrimaryAccount().getStr(EAccSetting.Nickname));
        Account alice = mAccounts.getAccount("alice");
        assertEquals(EAccountResult.Success, mAccounts.removeAccount(alice));
        assertEquals(bob.getId(), mAccounts.getPrimaryAccount().getId());
        // alice is already gone, so the second removal finds nothing.
        assertEquals(EAccountResult.NotFound, mAccounts.removeAccount(alice));

        int max = Controllers.get().settings.getInt(ESetting.MaxAccounts);
        // The loop starts from the current count (one, bob) and creates until the count reaches
        // the limit; with a limit of 3 it creates user1 and user2.
        for (int i = mAccounts.getAccountsSize(); i < max; i++) {
            assertEquals(EAccountResult.Success, create("user" + i));
        }
        // With the limit reached, one more account is refused.
        assertEquals(EAccountResult.MaxAccountsReached, create("one-too-many"));
    }

    @Test
    public void dialPlanRulesRewriteTheDialledNumber() throws Exception {
        Account alice = BackEndHarness.createAndLogin("alice");
        // the first rule that matches the whole number applies; a rule that is not valid is passed over
        rule(alice, EAccSetting.DialPlan1, "9x.<", null, "+");
        rule(alice, EAccSetting.DialPlan2, "[2-9]xxxxxx", null, "+1613");
        rule(alice, EAccSetting.DialPlan3, "9x.", "9", null);
        rule(alice, EAccSetting.DialPlan4, "011x.", "0x1", null);
        assertEquals(EAccountResult.Success, mAccounts.changeAccount(alice, false));

        // How each case goes: 5551234 has seven digits starting with 5, so slot 2 matches and
        // +1613 is put in front; 95551234 is too long for slot 2, so slot 3 strips the 9;
        // 011442071234567 matches only slot 4 and becomes 442071234567; 1234 matches no rule and
        // is dialled as it is.
        String[][] cases = {
                {"5551234", "+16135551234"},
                {"95551234", "5551234"},
                {"011442071234567", "442071234567"},
                {"1234", "1234"},
        };
        for (String[] c : cases) {
            assertTrue(Controllers.get().phone.call(c[0], "alice", "", CallData.ECallType.Generic));
            // The dialled number is the assertion message, so a failure names its case; index 0 is
            // the new call only because each earlier call was waited out.
            assertEquals(c[0], "sip:" + c[1] + "@example.test", Controllers.get().phone.getCallListCopy().get(0).getRemoteUri());
            // Waiting for the call count to reach zero before the next case keeps the call list
            // down to one call.
            until(() -> Controllers.get().phone.getCallCount() == 0);
        }

        // the account screen's preview of one rule gives the number that the call dials
        assertEquals("+16135551234", DialPlanHelper.applyDialPlan("5551234", plan("[2-9]xxxxxx", null, "+1613")));
        assertEquals("442071234567", DialPlanHelper.applyDialPlan("011442071234567", plan("011x.", "0x1", null)));
        // The rule that is not valid, applied alone, leaves the number unchanged, matching the
        // call above.
        assertEquals("95551234", DialPlanHelper.applyDialPlan("95551234", plan("9x.<", null, "+")));
        // 1234 doesn't start with 9, so the rule does not match and nothing is removed.
        assertEquals("1234", DialPlanHelper.applyDialPlan("1234", plan("9x.", "9", null)));
    }

    /**
     * Remove and Add go in only when non-null, so a missing part is an absent key rather than a
     * null value.
     */
    private static void rule(Account account, EAccSetting slot, String match, String remove, String add) {
        Map<EDialPlanElem, String> rule = new HashMap<EDialPlanElem, String>();
        rule.put(EDialPlanElem.Match, match);
        if (remove != null) {
            rule.put(EDialPlanElem.Remove, remove);
        }
        if (add != null) {
            rule.put(EDialPlanElem.Add, add);
        }
        account.set(slot, rule);
    }

    /**
     * Unlike rule, this keeps null parts as null fields on the DialPlan.
     */
    private static DialPlanHelper.DialPlan plan(String match, String remove, String add) {
        DialPlanHelper.DialPlan plan = new DialPlanHelper.DialPlan();
        plan.match = match;
        plan.remove = remove;
        plan.add = add;
        return plan;
    }
}
