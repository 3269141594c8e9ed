package com.lanvino.voip.ui.login;

import android.app.Dialog;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's provisioning login dialog (provisioning on, reached through the menu's Log out): the password is typed
 * masked; a touch on the logo opens the About dialog (its title, text and OK on the window), whose OK closes it; a touch
 * on Skip closes the login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvisLoginDialogTest {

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
}
