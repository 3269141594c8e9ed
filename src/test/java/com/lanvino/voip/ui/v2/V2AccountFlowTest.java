/*
 * Drives the v2 phone UI under Robolectric from the settings list to a new SIP account, then
 * checks the result in the accounts controller. It creates the VoIP service, turns on the new
 * window manager and the accepted EULA, and builds PhoneActivity. It then moves from screen to
 * screen through the portrait coordinator and the screens' click handlers, idling the main looper
 * after each step so posted work has run before the next lookup. Screens come from the phone
 * UiManager, and rows are found by scanning presenters' data rather than by fixed positions.
 */
package com.lanvino.voip.ui.v2;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import android.support.v14.preference.PreferenceFragment;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.call.V2Phone;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.presenters.AccountTemplateListPresenter;
import com.lanvino.voip.ui.v2.presenters.accounts.AccountListPresenter;
import com.lanvino.voip.ui.v2.screens.AccountListScreen;
import com.lanvino.voip.ui.v2.screens.AccountTemplateListScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.SettingsScreen;
import com.lanvino.voip.ui.v2.settings.SettingsScreenPresenter;
import com.lanvino.voip.ui.v2.settings.accountdetails.AccountDetailsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** v2 UI: More → Accounts → template list → account details → back saves a new SIP account, listed but not enabled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2AccountFlowTest {

    @Test
    public void createSipAccountFromTemplate() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the service's create step runs here; the looper is idled so work it posts has run
        // before the settings below are written.
        Robolectric.buildService(BriaVoipService.class).create();
        idle();
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        // Granted before the activity is built, so the activity sees the permission from its first
        // lifecycle step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity through create, start, resume and visible in one call.
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        idle();
        UiManager ui = Orion.get().getScreenManager(EActivityList.PHONE);
        PhonePortraitCoordinatorScreen coordinator = (PhonePortraitCoordinatorScreen) ui.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR);
        coordinator.flow().goTo(EScreenList.SETTINGS);
        idle();

        SettingsScreen settings = (SettingsScreen) ui.getScreen(EScreenList.SETTINGS);
        SettingsScreenPresenter settingsPresenter = settings.getPresenter();
        // Finds the Accounts row by its id rather than a fixed index, so a reordered settings list
        // still works; the loop assumes the row is there.
        int accountsItem = 0;
        while (settingsPresenter.getSettingsItemListDataProvider().getItemAt(accountsItem).id != SettingsScreenPresenter.ESettingsListItem.Accounts) {
            accountsItem++;
        }
        // The view argument is null; only the position is passed.
        settings.onItemClick(null, accountsItem);
        idle();
        AccountListScreen accountList = (AccountListScreen) ui.getScreen(EScreenList.ACCOUNT_LIST);
        AccountListPresenter listPresenter = accountList.getPresenter();
        // No account exists yet, so the later count of one can only be the account this test
        // saves.
        assertEquals(0, listPresenter.getDataProvider().getItemsCount());

        TextView add = activity.findViewById(R.id.account_list_add_account);
        assertTrue(V2Phone.seen(add));
        assertEquals(activity.getString(R.string.tAddAccount), add.getText().toString());
        add.performClick();
        idle();
        AccountTemplateListScreen templates = (AccountTemplateListScreen) ui.getScreen(EScreenList.ACCOUNT_TEMPLATES_LIST);
        AccountTemplateListPresenter templatePresenter = templates.getPresenter();
        // Finds the generic SIP template by comparing each row's name with the name of the SIP
        // template from the settings.
        int sip = 0;
        while (!templatePresenter.getItemAt(sip).name.equals(Controllers.get().settings.getGenericTemplate(com.lanvino.common.controller.settings.branding.EAccountType.Sip).getName())) {
            sip++;
        }
        templates.onItemClick(null, sip);
        idle();
        assertTrue(ui.getScreen(EScreenList.ACCOUNT_DETAILS) instanceof AccountDetailsScreen);
        PreferenceFragment details = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.generic_preference_fragment);
        int[] keys = {R.string.UserName_PrefKey, R.string.Password_PrefKey, R.string.Domain_PrefKey};
        String[] values = {"alice", "secret", "127.0.0.1"};
        // Each value goes through the preference's change listener, as an edit would, and the
        // listener must accept it; index 0, for example, sends "alice" to the user name key.
        for (int i = 0; i < keys.length; i++) {
            assertTrue(details.findPreference(activity.getString(keys[i])).callChangeListener(values[i]));
        }

        // Leaving the details screen with back is the step that saves the new account.
        activity.onBackPressed();
        idle();
        // The controller and the list presenter must both hold exactly the one new account.
        assertEquals(1, Controllers.get().accounts.getAccounts().size());
        assertEquals(1, listPresenter.getDataProvider().getItemsCount());
        AccountListItemData item = listPresenter.getDataProvider().getItemAt(0);
        Account account = Controllers.get().accounts.getAccount(item.id);
        // Enabling the saved account is refused with LicenseCheckFailed, so it is listed but not
        // enabled.
        assertEquals(EAccountResult.LicenseCheckFailed, Controllers.get().accounts.enableAccount(account));
    }

    /**
     * Runs the main looper's tasks that are due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
