package com.lanvino.voip.ui.login;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.call.CallScreens;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's provisioning login dialog (provisioning on, reached through the menu's Log out): the password is typed
 * masked; a touch on the logo opens the About dialog (its title, text and OK on the window), whose OK closes it; a touch
 * on Skip closes the login. An account that the server deregisters (logged in elsewhere) while the phone is idle logs
 * the user out, with one "Logged in elsewhere" dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvisLoginDialogTest {

    @After
    public void stopApp() throws ReflectiveOperationException {
        CallScreens.stop();
    }

    @Test
    public void logoOpensAboutAndSkipClosesTheLogin() {
        MainActivity main = launch();
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        Controllers.get().settings.set(ESetting.FeatureProvisioningLoginOptions, true);
        shadowOf(main).clickMenuItem(R.id.miSignOut);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        EditText password = login.findViewById(R.id.provisioning_login_password);
        password.setText("secret");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        touch(login.findViewById(R.id.provisioning_login_logo));
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotSame(login, about);
        assertTrue(about.isShowing());
        assertTrue(onWindow(about.findViewById(R.id.tvTitleText_customNotifDlg)));
        assertTrue(onWindow(about.findViewById(R.id.tvText1_aboutDlg)));
        assertTrue(shows(about.findViewById(R.id.tvTitleText_customNotifDlg), main.getString(R.string.tAbout)));
        assertTrue(shows(about.findViewById(R.id.btnOk_customNotifDlg), main.getString(R.string.tOk)));
        touch(about.findViewById(R.id.btnOk_customNotifDlg));
        assertFalse(about.isShowing());

        touch(login.findViewById(R.id.provisioning_login_skip_btn));
        assertFalse(login.isShowing());
        assertTrue(Controllers.get().provisioning.getSkippedLogin());
    }

    @Test
    public void deregisteredElsewhereLogsOutOnce() throws Exception {
        MainActivity main = launch();
        Controllers.get().settings.set(ESetting.FeatureProvisioning, false); // on once alice is up: it holds back her login
        int handle = SipStackManager.getInstance().getRegistrationManager().getSipAccount(BackEndHarness.createAndLogin("alice")).handle();
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName(); // the phone's task list: the app in front
        shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // the SDK reports the server's deregistration: unregistered (3), reason deregistered (6)
        Account.AccountEvents.AccountStatusChangedEvent deregistered = new Account.AccountEvents.AccountStatusChangedEvent();
        deregistered.accountStatus = 3;
        deregistered.accountReason = 6;
        Message.Events events = new Message.Events();
        events.events.add(new Message.Event("SipAccount", handle, 0, deregistered));
        Method dispatch = Class.forName("com.rendator.sdk.HandlerDispatcher").getMethod("dispatch", Message.Events.class);
        dispatch.setAccessible(true);
        dispatch.invoke(null, events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && shadowOf((AlertDialog) d).getTitle().toString().equals(main.getString(R.string.tLoggedOnElsewhere))).count();
        assertEquals(1, shown);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
