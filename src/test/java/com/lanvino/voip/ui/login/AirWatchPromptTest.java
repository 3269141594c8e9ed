package com.lanvino.voip.ui.login;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.lanvino.voip.R;
import com.lanvino.voip.mdm.AirWatchErrorDialog;
import com.lanvino.voip.mdm.AirWatchUiFlowHelper;
import com.lanvino.voip.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AirWatch sign-in prompt, through the flow an AirWatch build runs on the main screen: Accept hands the user name
 * and password to the AirWatch SDK (its stand-in: no agent, so the not-enrolled error follows); after a refused
 * sign-in the prompt shows why, and Decline quits the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirWatchPromptTest {

    @Test
    public void answerThePrompt() throws Exception {
        MainActivity main = launch();
        AirWatchUiFlowHelper flow = new AirWatchUiFlowHelper(main, main.getUIController());
        flow.onStart(main);

        // the console asks for a user name and password
        flow.onAuthenticationTypeRetrieved(1, false);
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.airwatch_authentication_dialog_username)).setText("amy");
        ((EditText) prompt.findViewById(R.id.airwatch_authentication_dialog_password)).setText("secret");
        touch(prompt.findViewById(R.id.airwatch_authentication_dialog_button_accept));
        assertFalse(prompt.isShowing());
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof AirWatchErrorDialog); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof AirWatchErrorDialog);

        // refused: the prompt again, saying why; Decline quits
        flow.onAuthenticateResult(false, 1);
        idle();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(onWindow(retry.findViewById(R.id.airwatch_authentication_dialog_error_message)));
        touch(retry.findViewById(R.id.airwatch_authentication_dialog_button_deny));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(main.isFinishing());
    }
}
