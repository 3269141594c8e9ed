package com.lanvino.voip.ui.oldui;

import android.support.v7.widget.RecyclerView;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.launchWithContacts;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's jobs behind the tabs. The account job: from the main screen, settings → accounts (the no-accounts notice) → add account → the SIP template → the account
 * details (user name, domain, password); going back saves the account and the account list shows it, without the notice. Enabling it from
 * the list is refused by the licence check, so the account stays disabled and its row shows so. The contact job:
 * contacts → add contact → the edit screen with two numbers (Add number); Back saves the contact, the list shows it and a tap
 * opens its details; editing it, the first number's delete and Back leave it the second number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiFlowTest {

    @Test
    public void addSipAccountThroughTheScreens() throws Exception {
        MainActivity main = launch();

        // Settings → Accounts (the first row); no account yet, so the add button.
        ((ListView) main.findViewById(R.id.settings_screen_list)).performItemClick(null, 0, 0);
        idle();
        assertEquals(EScreen.AccountListScreen, screen(main));
        assertTrue(main.findViewById(R.id.account_list_no_accounts_header).isShown());
        assertFalse(main.findViewById(R.id.account_list_full_list).isShown());
        main.findViewById(R.id.account_list_no_accounts_add).performClick();
        idle();
        assertEquals(EScreen.AccountTemplateListScreen, screen(main));
        ListView templates = layout(main).findViewById(R.id.settings_screen_list);
        ListAdapter adapter = templates.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            AccTemplate template = (AccTemplate) adapter.getItem(i);
            if (!template.isSectionHeader() && template.getAccountType() == EAccountType.Sip) {
                templates.performItemClick(null, i, i);
                break;
            }
        }
        idle();
        assertEquals(EScreen.AccountDetailsScreen, screen(main));

        // The user's entries in the fields' dialogs; Back saves them as a new account.
        PreferenceFragment details = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.accountDetailsFragment);
        enter(details, R.string.UserName_PrefKey, "alice");
        enter(details, R.string.Domain_PrefKey, "sip.example.org");
        enter(details, R.string.Password_PrefKey, "secret");
        back(main);
        assertEquals(EScreen.AccountListScreen, screen(main));
        List<Account> accounts = Controllers.get().accounts.getAccounts();
        assertEquals(1, accounts.size());
        Account account = accounts.get(0);
        assertEquals("alice", account.getStr(EAccSetting.UserName));
        assertEquals("sip.example.org", account.getStr(EAccSetting.Domain));
        assertEquals("secret", account.getStr(EAccSetting.Password));

        // The list shows it; its checkbox asks to enable it, which the licence check refuses.
        ListView list = main.findViewById(R.id.account_list_full_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.isShown());
        assertFalse(main.findViewById(R.id.account_list_no_accounts_header).isShown());
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivAccountEnabled_MoreAccountListItem).performClick();
        idle();
        account = Controllers.get().accounts.getAccounts().get(0);
        assertEquals(EAccountStatus.Disabled, account.getAccountStatus());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.check_box_unselected,
                shadowOf(((ImageView) row.findViewById(R.id.ivAccountEnabled_MoreAccountListItem)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.account_status_disabled,
                shadowOf(((ImageView) row.findViewById(R.id.ivAccountStatus_MoreAccountListItem)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addContactThroughTheEditScreen() throws Exception {
        MainActivity main = launchWithContacts();

        // Contacts → add contact → the edit screen; first name, last name, a number, Add number and a second one; Back saves it.
        main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
        idle();
        shadowOf(main).clickMenuItem(R.id.miAddContact);
        idle();
        assertEquals(EScreen.ContactEditScreen, screen(main));
        View edit = layout(main);
        ((EditText) edit.findViewById(R.id.contact_edit_first_name)).setText("Bob");
        ((EditText) edit.findViewById(R.id.contact_edit_last_name)).setText("Smith");
        ViewGroup phones = edit.findViewById(R.id.contact_edit_phones_container);
        ((EditText) phones.getChildAt(0).findViewById(R.id.contacts_edit_item_etNumber)).setText("5551234");
        touch(edit.findViewById(R.id.contact_edit_phone_add));
        ((EditText) phones.getChildAt(1).findViewById(R.id.contacts_edit_item_etNumber)).setText("5559876");
        back(main);
        assertEquals(EScreen.UnifiedContactsScreen, screen(main));

        // The list shows it (once the save's reload ends); a tap opens its details with the name and both numbers.
        RecyclerView list = layout(main).findViewById(R.id.unified_contacts_screen_recycler_view);
        until(() -> list.getAdapter().getItemCount() == 1);
        laidOut(list);
        clickable(list.getChildAt(0)).performClick();
        idle();
        assertEquals(EScreen.ViewContacts, screen(main));
        View details = layout(main);
        assertEquals("Bob Smith", ((TextView) details.findViewById(R.id.contacts_view_tvContactName)).getText().toString());
        ViewGroup numbers = details.findViewById(R.id.contacts_view_llPhoneContainer);
        assertEquals(2, numbers.getChildCount());

        // Edit: the first number's delete; Back saves; the details keep the second number alone.
        shadowOf(main).clickMenuItem(R.id.miContactDetailsEdit);
        idle();
        assertEquals(EScreen.ContactEditScreen, screen(main));
        phones = layout(main).findViewById(R.id.contact_edit_phones_container);
        touch(phones.getChildAt(0).findViewById(R.id.contacts_edit_item_ibDelete));
        back(main);
        assertEquals(EScreen.ViewContacts, screen(main));
        numbers = layout(main).findViewById(R.id.contacts_view_llPhoneContainer);
        assertEquals(1, numbers.getChildCount());
        assertTrue(shows(numbers, "5559876"));
    }

    /** Contacts → add contact; the phone type chooser is open when the user goes to the call log tab; back on the
     *  contacts tab the edit screen shows again with its name and the chooser. */
    @Test
    public void editScreenComesBackWithItsPhoneTypeChooser() throws Exception {
        MainActivity main = launchWithContacts();
        main.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
        idle();
        shadowOf(main).clickMenuItem(R.id.miAddContact);
        idle();
        View edit = layout(main);
        ((EditText) edit.findViewById(R.id.contact_edit_first_name)).setText("Bob");
        ViewGroup phones = edit.findViewById(R.id.contact_edit_phones_container);
        touch(phones.getChildAt(0).findViewById(R.id.contacts_edit_item_bPhoneType));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        main.setSelectedTab(ENavigation.CallLog);
        idle();
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        assertEquals(EScreen.ContactEditScreen, screen(main));
        assertEquals("Bob", text(layout(main), R.id.contact_edit_first_name));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void enter(PreferenceFragment details, int key, String value) {
        ((EditTextPreference) details.findPreference(details.getString(key))).setText(value);
    }
}
