package com.lanvino.voip.ui.settings;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.open;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More tab's preferences and advanced settings: the screens show the settings controller's values, changes made
 * in them reach the controller when the user leaves the screen, a reopened screen shows the saved values, and the
 * advanced screen's restore-to-defaults menu item (after its Yes) puts the defaults back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {

    @Test
    public void preferenceChangesReachTheSettingsController() throws Exception {
        MainActivity main = launch();
        ISettingsCtrlActions settings = Controllers.get().settings;

        // Preferences: vibrate off, call intercept "Never".
        open(main, ESettingsListItemType.PREFS);
        assertEquals(EScreen.PreferencesScreen, screen(main));
        PreferenceFragment prefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
        CheckBoxPreference vibrate = (CheckBoxPreference) prefs.findPreference(main.getString(R.string.Vibrate_PrefKey));
        ListPreference intercept = (ListPreference) prefs.findPreference(main.getString(R.string.CallIntercept_PrefKey));
        assertTrue(vibrate.isChecked());
        assertEquals("Ask", intercept.getValue());
        vibrate.setChecked(false);
        intercept.setValue("Never");
        back(main);
        assertEquals(EScreen.SettingsScreen, screen(main));
        assertFalse(settings.getBool(ESetting.Vibrate));
        assertEquals("Never", settings.getStr(ESetting.CallIntercept));

        // Advanced settings: echo cancellation off, a STUN server; the reopened screen shows them.
        open(main, ESettingsListItemType.ADVANCED);
        assertEquals(EScreen.AdvancedSettingsScreen, screen(main));
        PreferenceFragment advanced = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.advancedSettingsFragment);
        ((CheckBoxPreference) advanced.findPreference(main.getString(R.string.EchoCancellation_PrefKey))).setChecked(false);
        ((EditTextPreference) advanced.findPreference(main.getString(R.string.StunSrv_PrefKey))).setText("stun.example.test");
        back(main);
        assertFalse(settings.getBool(ESetting.EchoCancellation));
        assertEquals("stun.example.test", settings.getStr(ESetting.StunSrv));
        open(main, ESettingsListItemType.ADVANCED);
        advanced = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.advancedSettingsFragment);
        assertFalse(((CheckBoxPreference) advanced.findPreference(main.getString(R.string.EchoCancellation_PrefKey))).isChecked());
        assertEquals("stun.example.test", ((EditTextPreference) advanced.findPreference(main.getString(R.string.StunSrv_PrefKey))).getText());

        // Restore to defaults, Yes: the advanced settings go back, and stay so when the user leaves; preferences keep theirs.
        assertTrue(shadowOf(main).clickMenuItem(R.id.miRestoreToDefaults));
        idle();
        yes();
        assertTrue(((CheckBoxPreference) advanced.findPreference(main.getString(R.string.EchoCancellation_PrefKey))).isChecked());
        back(main);
        assertTrue(settings.getBool(ESetting.EchoCancellation));
        assertEquals("", settings.getStr(ESetting.StunSrv));
        assertFalse(settings.getBool(ESetting.Vibrate));
    }
}
