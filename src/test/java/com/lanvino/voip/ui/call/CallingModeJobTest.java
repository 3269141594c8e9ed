/*
 * Sets up a Genband user whose account asks for the Wi-Fi calling mode, dials 2001 from the
 * keypad, checks the calling mode chooser's rows, then picks VoIP and waits until the far end
 * rings and the call is confirmed. The feature flag is written before the app starts, and the
 * account's settings are set before its login, so both are in place when read.
 */
package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.dial;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Genband user (FeatureGenband stored before the first start) whose SIP account alice (logged in behind the licence
 * check) asks for the calling mode on Wi-Fi, with VoIP and single-stage dialing offered: a number dialed from the
 * keypad opens the calling mode chooser, and "Use VoIP" there calls 2001 over SIP, who answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallingModeJobTest {

    /**
     * LOCAL_RINGING is the SDK conversation state that the far end reaches when the call rings it;
     * PROMPT is the value stored as the account's Wi-Fi calling mode.
     */
    private static final int LOCAL_RINGING = 1030, PROMPT = 200;

    @After
    public void stopApp() throws ReflectiveOperationException {
        // Stops the back end and clears the service's static instance, so the next test's launch
        // starts a new service.
        CallScreens.stop();
    }

    @Test
    public void dialAndChooseVoip() throws Exception {
        // The key is built as group name, "_", setting name; commit() writes synchronously, so the
        // value is stored before OldUi.launch below.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(ESetting.FeatureGenband.getGroup().name() + "_" + ESetting.FeatureGenband.getName(), "true").commit();
        MainActivity main = OldUi.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // create rather than createAndLogin, so alice exists unregistered while her calling mode
        // settings are set; her id comes back in the result details.
        Account alice = Controllers.get().accounts.getAccount((String) BackEndHarness.create("alice").getResultDetails());
        alice.set(EAccSetting.GenbandAccEnableWifiCM, true);
        alice.set(EAccSetting.GenbandAccWifiCallingMode, PROMPT);
        alice.set(EAccSetting.GenbandAccEnableCMVoIP, true);
        alice.set(EAccSetting.GenbandAccEnableSingleStageDialing, true);
        BackEndHarness.login(alice);
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("2001");
        main.setSelectedTab(ENavigation.Phone);
        idle();

        dial(main, "2001");
        // Dialing does not place the call here; it shows the chooser as the latest dialog.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertEquals(main.getString(R.string.tUseSingleStageDialing), text(chooser.getWindow().getDecorView(), R.id.calling_mode_chooser_ssd));
        assertTrue(onWindow(chooser.findViewById(R.id.calling_mode_chooser_cancel)));
        assertEquals(main.getString(R.string.tUseVoip), text(chooser.getWindow().getDecorView(), R.id.calling_mode_chooser_voip));
        // Only this touch starts the SIP call, so until polls the far end until it rings.
        touch(chooser.findViewById(R.id.calling_mode_chooser_voip));
        until(() -> far.state == LOCAL_RINGING);
        // The app's side is confirmed only after the far end accepts.
        far.call.accept();
        until(() -> Controllers.get().phone.getActiveCall() != null
                && Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
    }
}
