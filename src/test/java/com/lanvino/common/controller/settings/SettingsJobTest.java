package com.lanvino.common.controller.settings;

import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A setting changed as the settings screens change it (a committed transaction) reaches the observers of its group
 * and is read back by the settings controller of a new back end; branding defaults load.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void changedSettingFiresAndSurvivesRestart() {
        Robolectric.buildService(BriaVoipService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        ISettingsCtrlActions settings = Controllers.get().settings;

        // branding.xml's account templates and the hard-coded defaults are loaded
        assertEquals("mobile", settings.getGenericTemplate(EAccountType.Xmpp).getStr(EAccSetting.XmppResource));
        assertTrue(settings.getGenericTemplate(EAccountType.Sip).getBool(EAccSetting.MwiSubscription));
        assertEquals("givenName", settings.getStr(ESetting.FirstName));

        final List<Set<ESetting>> messaging = new ArrayList<Set<ESetting>>();
        final List<Set<ESetting>> ldap = new ArrayList<Set<ESetting>>();
        settings.attachObserver(new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                messaging.add(changedSettings);
            }
        }, ESettingGroup.MessagingSettings);
        settings.attachObserver(new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changedSettings) {
                ldap.add(changedSettings);
            }
        }, ESettingGroup.LdapSettings);

        SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
        transaction.set(ESetting.ImPresence, false);
        assertTrue(settings.getBool(ESetting.ImPresence)); // nothing applies before the commit
        assertTrue(transaction.commitUpdates());
        assertFalse(settings.getBool(ESetting.ImPresence));
        assertEquals(1, messaging.size());
        assertTrue(messaging.get(0).contains(ESetting.ImPresence));
        assertTrue(ldap.isEmpty());

        // setting the same value again changes nothing and fires nothing
        settings.set(ESetting.ImPresence, false);
        assertEquals(1, messaging.size());

        // a new back end reads the value back through the SharedPreferences persister
        SettingsCtrl restarted = new SettingsCtrl(RuntimeEnvironment.getApplication());
        assertFalse(restarted.getBool(ESetting.ImPresence));
        assertTrue(restarted.getBool(ESetting.Sms));
    }
}
