/*
 * Reaches the login page the way a signed-in user would: it launches the app, turns on the
 * FeatureX and provisioning settings, and chooses Log out from the menu. Three seconds of looper
 * time then let the main screen start the login activity. The checks run in order on that one page
 * and end with the logo, because touching it replaces the page with the About fragment.
 */
package com.lanvino.voip.ui.login;

import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.login.pages.LoginAboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FeatureX login page, reached through the menu's Log out: the password is typed masked and the eye shows it; the
 * "Keep password" label shows; "Forgot password?" opens the password page of the settings; the logo opens the About
 * page, whose company logo shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginPageTest {

    @Test
    public void eyeForgotLinkAndLogoDoTheirJobs() {
        MainActivity main = launch();
        Controllers.get().settings.set(ESetting.FeatureX, true);
        Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        // The forgot-password link is expected to open exactly this URL as the started intent's
        // data.
        Controllers.get().settings.set(ESetting.ProvisioningPasswordUrl, "https://example.test/forgot");
        shadowOf(main).clickMenuItem(R.id.miSignOut);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The page is built from the intent the main screen started, so it gets whatever that
        // intent carries.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText password = login.findViewById(R.id.fragment_login_password);
        password.setText("secret");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // touch taps through the window, so an eye of zero size or one off the window would miss
        // and the mask would stay.
        touch(login.findViewById(R.id.fragment_login_password_eye));
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(onWindow(login.findViewById(R.id.fragment_login_keep_pass_label)));
        assertTrue(shows(login.findViewById(R.id.fragment_login_keep_pass_label), "Keep password"));

        assertTrue(shows(login.findViewById(R.id.fragment_login_forgot_pass), login.getString(R.string.tHtmlText1_tv4Content)));
        touch(login.findViewById(R.id.fragment_login_forgot_pass));
        assertEquals("https://example.test/forgot", shadowOf(login).getNextStartedActivity().getDataString());

        touch(login.findViewById(R.id.fragment_login_logo));
        // The About page is a fragment swapped into the login activity's container, not a new
        // activity.
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.activity_login_fragment_container) instanceof LoginAboutFragment);
        assertTrue(onWindow(login.findViewById(R.id.about_screen_company_logo)));
    }
}
