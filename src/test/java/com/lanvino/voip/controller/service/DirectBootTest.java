package com.lanvino.voip.controller.service;

import android.app.Application;
import android.content.Intent;
import android.os.UserManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a reboot, before the user unlocks the phone, the boot receiver moves the settings into device-protected
 * storage and starts the service, which comes up with the user's accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectBootTest {

    @Test
    public void lockedBootStartsWithTheAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        BriaVoipService service = BackEndHarness.start();
        assertEquals(EAccountResult.Success, BackEndHarness.create("alice"));
        Controllers.get().settings.set(ESetting.AutoStartOnBoot, true);
        BackEndHarness.stop(service);
        // the phone restarts: a new process, locked until the user unlocks it
        ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
        shadowOf(app).clearStartedServices();

        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BriaVoipService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(BriaVoipService.class, start).create().startCommand(0, 1);
        idle();
        assertEquals(1, Controllers.get().accounts.getAccounts().size());
    }
}
