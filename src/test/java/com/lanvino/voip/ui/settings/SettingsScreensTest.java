package com.lanvino.voip.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.settings.core.ESettingsListItemType;
import com.lanvino.voip.ui.settings.core.SettingsListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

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
        ScreenManager screens = main.getScreenManager();
        ISettingsCtrlActions settings = Controllers.get().settings;

        // Preferences: vibrate off, call intercept "Never".
        open(main, ESettingsListItemType.PREFS);
        assertEquals(EScreen.PreferencesScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
        PreferenceFragment prefs = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.screen_fragment_preferences);
        CheckBoxPreference vibrate = (CheckBoxPreference) prefs.findPreference(main.getString(R.string.Vibrate_PrefKey));
        ListPreference intercept = (ListPreference) prefs.findPreference(main.getString(R.string.CallIntercept_PrefKey));
        assertTrue(vibrate.isChecked());
        assertEquals("Ask", intercept.getValue());
        vibrate.setChecked(false);
        intercept.setValue("Never");
        back(main);
        assertEquals(EScreen.SettingsScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
        assertFalse(settings.getBool(ESetting.Vibrate));
        assertEquals("Never", settings.getStr(ESetting.CallIntercept));

        // Advanced settings: echo cancellation off, a STUN server; the reopened screen shows them.
        open(main, ESettingsListItemType.ADVANCED);
        assertEquals(EScreen.AdvancedSettingsScreen, screens.getScreen(EScreenContainer.DetailsScreen).getScreen());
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((CheckBoxPreference) advanced.findPreference(main.getString(R.string.EchoCancellation_PrefKey))).isChecked());
        back(main);
        assertTrue(settings.getBool(ESetting.EchoCancellation));
        assertEquals("", settings.getStr(ESetting.StunSrv));
        assertFalse(settings.getBool(ESetting.Vibrate));
    }

    private static void open(MainActivity main, ESettingsListItemType row) {
        ListView rows = main.findViewById(R.id.settings_screen_list);
        int position = ((SettingsListAdapter) rows.getAdapter()).getPositionOfItemType(row);
        rows.performItemClick(null, position, position);
        idle();
    }

    private static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static MainActivity launch() throws Exception {
        Method launch = Class.forName("com.lanvino.voip.start.AppStart").getDeclaredMethod("launch");
        launch.setAccessible(true);
        return (MainActivity) launch.invoke(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
