package com.lanvino.voip.ui.v2.call;

import android.app.AlarmManager;
import android.content.Context;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The v2 toolbar menu's Exit closes the phone screen and stops the service; its "switch to the old screens" does the
 * same with the setting off and the app started again shortly (through the splash screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2ExitTest {

    private V2Phone mPhone;

    /** Drops the screens, presenters and controllers (again made by calls after the shutdown) as the app's process end does. */
    @After
    public void stop() {
        BackEndHarness.stop(BriaVoipService.get());
        Orion.destroy();
        UiStorage.destroy();
        PresenterManager.destroy();
        Controllers.destroy();
        Observables.destroy();
    }

    @Test
    public void exit() throws Exception {
        ShadowAlarmManager alarms = pick(R.id.default_menu_exit, "alice");
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void switchToOldScreens() throws Exception {
        ShadowAlarmManager alarms = pick(R.id.default_menu_switch_manager, "bob");
        assertFalse(Controllers.get().settings.getBool(ESetting.UseNewWindowManager));
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    /** With the account user logged in (stored accounts outlive a test), picks the item from the contacts screen's toolbar menu. */
    private ShadowAlarmManager pick(int item, String user) throws Exception {
        mPhone = new V2Phone(user);
        mPhone.goTo(EScreenList.CONTACT_LIST);
        // the page's loads (its loaders, the contacts and IM controllers' tasks) deliver first: one that ends after the
        // exit would make the controllers again
        BackEndHarness.settle(() -> !PresenterManager.get().getLoaderManager().hasRunningLoaders());
        assertTrue(mPhone.ui.getScreen(EScreenList.CONTACT_LIST).getToolbar().getMenu().performIdentifierAction(item, 0));
        idle();
        assertTrue(mPhone.activity.isFinishing());
        assertEquals(BriaVoipService.EServiceState.GETTING_KILLED, mPhone.service.getServiceState());
        assertTrue(Controllers.isDestroyed());
        return shadowOf((AlarmManager) mPhone.activity.getSystemService(Context.ALARM_SERVICE));
    }
}
