package com.lanvino.voip.ui.settings;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.voip.ui.oldui.OldUi.choose;
import static com.lanvino.voip.ui.oldui.OldUi.drawApart;
import static com.lanvino.voip.ui.oldui.OldUi.glanceApart;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.items;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.oldui.OldUi.yes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account list's long-press menu with the SIP accounts alice (primary) and bob logged in (alice's primary mark
 * apart from her status beside it): bob's menu sets him as the primary account and the primary mark moves to his
 * row; the primary account's own menu offers only deleting; alice's box switches her off, and her box and status draw
 * apart from bob's; deleting alice (after Yes) leaves bob alone in the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountListMenuTest {

    @Test
    public void setPrimaryAndDeleteFromTheMenu() throws Exception {
        MainActivity main = launch();
        IAccountsCtrlActions accounts = Controllers.get().accounts;
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.createAndLogin("bob");
        assertEquals("alice", accounts.getPrimaryAccount().getStr(EAccSetting.AccountName));
        ((ListView) main.findViewById(R.id.settings_screen_list)).performItemClick(null, 0, 0);
        idle();
        ListView list = main.findViewById(R.id.account_list_full_list);
        assertEquals("[alice*, bob]", rows(list).toString());
        glanceApart(list.getChildAt(0).findViewById(R.id.ivPrimaryAccount_MoreAccountListItem), status(list, 0));

        AlertDialog menu = longPress(list, 1);
        assertEquals("[" + main.getString(R.string.tSetAsPrimaryAccount) + ", " + main.getString(R.string.tDeleteAccount) + "]", items(menu).toString());
        choose(menu, 0);
        assertEquals("bob", accounts.getPrimaryAccount().getStr(EAccSetting.AccountName));
        assertEquals("[alice, bob*]", rows(list).toString());
        assertEquals("[" + main.getString(R.string.tDeleteAccount) + "]", items(longPress(list, 1)).toString());

        // alice's box switches her off: her box and status draw apart from bob's (on, logged in)
        touch(box(list, 0));
        assertEquals(EAccountStatus.Disabled, accounts.getAccount("alice").getAccountStatus());
        laidOut(list);
        drawApart(box(list, 0), box(list, 1), status(list, 0), status(list, 1));

        menu = longPress(list, 0);
        choose(menu, main.getString(R.string.tDeleteAccount));
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.tAreYouSureDialog), shadowOf(sure).getMessage().toString());
        yes();
        assertEquals(1, accounts.getAccounts().size());
        assertEquals("[bob*]", rows(main.findViewById(R.id.account_list_full_list)).toString()); // the list shown anew
    }

    /** The rows' account names, the one that shows the primary mark (an image, not 0 px) marked with a star. */
    private static List<String> rows(ListView list) {
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View mark = row.findViewById(R.id.ivPrimaryAccount_MoreAccountListItem);
            rows.add(((TextView) row.findViewById(R.id.tvAccountNickname_MoreAccountListItem)).getText()
                    + (mark.getVisibility() == View.VISIBLE && mark.getWidth() > 0 ? "*" : ""));
        }
        return rows;
    }

    private static View box(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.ivAccountEnabled_MoreAccountListItem);
    }

    private static View status(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.ivAccountStatus_MoreAccountListItem);
    }

    private static AlertDialog longPress(ListView list, int row) {
        rows(list);
        list.showContextMenuForChild(list.getChildAt(row));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
