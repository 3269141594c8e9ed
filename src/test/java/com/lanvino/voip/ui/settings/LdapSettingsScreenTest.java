/*
 * Checks under Robolectric that the old UI's LDAP preferences depend on the enable checkbox and
 * are saved when the user leaves. With the feature flag set after launch, it opens Preferences,
 * taps rows through the fragment's list, and types a server into the nested screen's dialog. It
 * then dismisses that dialog and goes back before reading the settings controller. The tap helper
 * finds a preference's row by identity in the list's adapter.
 */
package com.lanvino.voip.ui.settings;

import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The old UI's LDAP settings (FeatureLdap on): "Ldap settings screen" is greyed until "Ldap enabled" is ticked; a tap
 * then opens it with the LDAP fields, and a server typed there reaches the settings controller when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LdapSettingsScreenTest {

    @Test
    public void ldapScreenOpensOnceEnabledAndSavesTheServer() {
        MainActivity main = launch();
        // The flag is set after launch but before Preferences opens, which is when the LDAP rows
        // are looked up.
        Controllers.get().settings.set(ESetting.FeatureLdap, true);
        open(main, ESettingsListItemType.PREFS);
        PreferenceFragment prefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
        PreferenceScreen ldap = (PreferenceScreen) prefs.findPreference(main.getString(R.string.LdapSettingsScreen_PrefKey));
        // The nested screen is disabled while the Ldap enabled box is unticked.
        assertFalse(ldap.isEnabled());

        tap(prefs, prefs.findPreference(main.getString(R.string.LdapEnabled_PrefKey)));
        assertTrue(ldap.isEnabled());
        tap(prefs, ldap);
        // A PreferenceScreen shows its children in a dialog, so that dialog's window is searched
        // for the server field's title.
        Dialog screen = ldap.getDialog();
        assertTrue(screen.isShowing());
        assertTrue(shows(screen.getWindow().getDecorView(), "Ldap server"));
        ((EditTextPreference) prefs.findPreference(main.getString(R.string.LdapServer_PrefKey))).setText("ldap.example.test");
        // Dismiss, idle, then Back: the values are read only after the user has left Preferences.
        screen.dismiss();
        idle();
        back(main);
        assertTrue(Controllers.get().settings.getBool(ESetting.LdapEnabled));
        assertEquals("ldap.example.test", Controllers.get().settings.getStr(ESetting.LdapServer));
    }

    /** Taps the preference's row in the list that shows it. */
    private static void tap(PreferenceFragment prefs, Preference pref) {
        ListView list = prefs.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The match is by reference, so only the very preference passed in is clicked. A
            // preference missing from the list clicks nothing, and the method just idles.
            if (rows.getItem(i) == pref) {
                // Builds the row's view for position i so that the click has a view; the position
                // and the id are both i.
                list.performItemClick(rows.getView(i, null, list), i, i);
            }
        }
        // Runs queued main-thread work so that dependency changes and dialogs settle before the
        // caller asserts.
        idle();
    }
}
