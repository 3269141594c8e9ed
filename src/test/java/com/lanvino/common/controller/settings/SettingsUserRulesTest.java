package com.lanvino.common.controller.settings;

import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the settings rest on when the provisioned user changes: each user has his own settings, a new user
 * starts from the global ones, the globally persisted settings follow the last user, and reset restores defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsUserRulesTest {

    @Test
    public void perUserSettingsAndDefaults() {
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        ISettingsCtrlActions settings = Controllers.get().settings;
        final List<Set<ESetting>> changes = new ArrayList<Set<ESetting>>();
        settings.attachObserver(new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                changes.add(changedSettings);
            }
        });

        settings.set(ESetting.Sms, false); // global, before any user
        settings.setUser("bob");
        assertFalse(settings.getBool(ESetting.Sms)); // a new user starts from the global settings
        settings.set(ESetting.ImPresence, false);
        settings.set(ESetting.ShowBalloonOnIdlePhoneScreen, true);

        settings.setUser("");
        assertTrue(settings.getBool(ESetting.ImPresence)); // bob's own change stays his
        assertTrue(settings.getBool(ESetting.ShowBalloonOnIdlePhoneScreen)); // globally persisted
        assertFalse(settings.getBool("bob", ESetting.ImPresence));
        assertTrue(settings.getBool("nobody", ESetting.ImPresence)); // unknown user: the current value

        settings.setUser("bob");
        assertFalse(settings.getBool(ESetting.ImPresence));
        // a restarted back end reads the current user's file
        assertFalse(new SettingsCtrl(RuntimeEnvironment.getApplication()).getBool(ESetting.ImPresence));

        changes.clear();
        settings.resetToDefaults(Arrays.asList(ESetting.ImPresence, ESetting.Sms));
        assertTrue(settings.getBool(ESetting.ImPresence));
        assertTrue(settings.getBool(ESetting.Sms));
        assertEquals(1, changes.size());
        assertEquals(2, changes.get(0).size());
    }
}
