/*
 * Robolectric tests for deleting accounts from the v2 More, Accounts list and undoing the delete.
 * Each test builds a V2Phone with named accounts and opens the list through the settings screen
 * with openAccounts. It then deletes accounts through a row's options menu and checks the undo
 * bar, the accounts controller and the row names. The delete helper long-presses the first row and
 * expects no accounts left, so it suits only the one-account test; deleteRow finds a row by the
 * name it shows.
 */
package com.lanvino.voip.ui.v2.call;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.AccountListScreen;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.SettingsScreen;
import com.lanvino.voip.ui.v2.settings.SettingsScreenPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * v2 More, Accounts: an account deleted from its row's options comes back with its settings when Undo is tapped on
 * the "deleted" bar; once the bar is gone, it stays deleted. After delete, Undo and delete again the rows show the
 * accounts that are left, and each row deletes the account it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2AccountUndoTest {

    /**
     * Assigned at the start of each test and stopped by the After method.
     */
    private V2Phone mPhone;

    @After
    public void stop() throws Exception {
        mPhone.stop();
    }

    @Test
    public void undoBringsDeletedAccountBack() throws Exception {
        mPhone = new V2Phone("alice");
        Account alice = Controllers.get().accounts.getAccount("alice");
        // A setting beyond the login ones is saved first so the test can tell whether Undo
        // restores the whole account or only rebuilds its login.
        alice.set(EAccSetting.VMNumber, "8000");
        Controllers.get().accounts.changeAccount(alice, false);
        AccountListScreen list = openAccounts();
        UndoActionView bar = mPhone.activity.findViewById(R.id.activity_undo_action);

        // delete has already asserted that no account and no row are left, so the bar below is the
        // only trace of alice.
        delete(list);
        assertTrue(V2Phone.seen(bar.getButtonView()));
        assertEquals(mPhone.activity.getString(R.string.tAccList_YouDeletedAccount, "alice"), bar.getMessageView().getText().toString());
        assertEquals(mPhone.activity.getString(R.string.undo_action), bar.getButtonView().getText().toString());
        bar.getButtonView().performClick();
        // Runs the pending restore before the controller and rows are read.
        idle();
        Account back = Controllers.get().accounts.getAccount("alice");
        assertEquals("alice", back.getStr(EAccSetting.UserName));
        assertEquals(BackEndHarness.DOMAIN, back.getStr(EAccSetting.Domain));
        assertEquals("secret", back.getStr(EAccSetting.Password));
        assertEquals("8000", back.getStr(EAccSetting.VMNumber));
        // The restored account must come back as a row, not only in the controller.
        RecyclerView rows = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_LIST, R.id.account_list_accounts));
        assertEquals(1, rows.getChildCount());
        assertEquals("alice", V2Phone.text(rows.getChildAt(0), R.id.account_item_name));

        // without Undo the bar goes after a while and the account stays deleted
        delete(list);
        // Advancing the main looper's clock by ten seconds lets the bar's timeout run without any
        // tap, so the delete is not undone.
        shadowOf(mPhone.activity.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(bar.isShown());
        assertNull(Controllers.get().accounts.getAccount("alice"));
    }

    @Test
    public void rowsShowTheAccountsLeftAfterDeleteUndoDelete() throws Exception {
        mPhone = new V2Phone("alice", "bob", "carol");
        AccountListScreen list = openAccounts();
        UndoActionView bar = mPhone.activity.findViewById(R.id.activity_undo_action);
        // alice is deleted, restored by Undo, then deleted again; the rows must then hold only bob
        // and carol, in that order.
        deleteRow(list, "alice");
        bar.getButtonView().performClick();
        idle();
        deleteRow(list, "alice");
        assertEquals("[bob, carol]", rows().toString());
        // The row is picked by the name it shows, so the checks that follow prove it deletes bob
        // and leaves carol untouched.
        deleteRow(list, "bob");
        assertEquals("[carol]", rows().toString());
        assertNull(Controllers.get().accounts.getAccount("bob"));
        assertEquals("carol", Controllers.get().accounts.getAccount("carol").getStr(EAccSetting.UserName));
    }

    /** More, Accounts. */
    private AccountListScreen openAccounts() {
        mPhone.goTo(EScreenList.SETTINGS);
        SettingsScreen settings = (SettingsScreen) mPhone.ui.getScreen(EScreenList.SETTINGS);
        // The Accounts entry is found by its id rather than a fixed position, so adding or
        // reordering settings items does not break the test.
        int item = 0;
        while (settings.getPresenter().getSettingsItemListDataProvider().getItemAt(item).id != SettingsScreenPresenter.ESettingsListItem.Accounts) {
            item++;
        }
        // The click is given a null view; only the found position selects the item.
        settings.onItemClick(null, item);
        idle();
        return (AccountListScreen) mPhone.ui.getScreen(EScreenList.ACCOUNT_LIST);
    }

    /** The names the account list's rows show, top to bottom. */
    private List<String> rows() {
        // Names come from the child views the RecyclerView holds after layout, not from its
        // adapter.
        RecyclerView rows = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_LIST, R.id.account_list_accounts));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(V2Phone.text(rows.getChildAt(i), R.id.account_item_name));
        }
        return names;
    }

    /** Long-presses the row that shows the name and picks Delete. */
    private void deleteRow(AccountListScreen list, String name) {
        // rows() lays out the list just before, so the child at the name's index is the row
        // showing that name.
        View row = ((RecyclerView) mPhone.view(EScreenList.ACCOUNT_LIST, R.id.account_list_accounts)).getChildAt(rows().indexOf(name));
        // The long press must be consumed, which opens the row's options; Delete is then picked
        // from them.
        assertTrue(((ViewGroup) row.findViewById(R.id.recycler_item_container)).getChildAt(0).performLongClick());
        assertTrue(list.onMenuItemClick(new RoboMenuItem(R.id.account_option_delete)));
        idle();
    }

    /** Long-presses the first row and picks Delete. */
    private void delete(AccountListScreen list) {
        // Unlike deleteRow, this calls the screen's long-click handler directly for position 0.
        list.onItemLongClick(V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_LIST, R.id.account_list_accounts)).getChildAt(0), 0);
        assertTrue(list.onMenuItemClick(new RoboMenuItem(R.id.account_option_delete)));
        idle();
        assertEquals(0, Controllers.get().accounts.getAccounts().size());
        assertEquals(0, V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_LIST, R.id.account_list_accounts)).getChildCount());
    }
}
