package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the old UI's messaging screens refuse: a new chat without an IM account or without buddies, a new SMS
 * without an SMS account, a status change without a registered account, an SMS to a recipient that is no number;
 * with one SMS account the SMS screen opens at once, and a message to nobody is reported as not found; adding a
 * participant there is not refused: its picker opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiImRulesTest {

    @Test
    public void refusalsAndFailures() throws Exception {
        MainActivity main = start(ESetting.ImPresence);
        Controllers.get().settings.set(ESetting.Sms, true);
        openImTab(main);
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        assertEquals(main.getString(R.string.tNoBuddiesToastAccountsIM), toast());
        presenceIcon(main);
        assertEquals(main.getString(R.string.tPresenceCannotBeChanged), toast());
        assertEquals(EScreen.ImSessionScreen, screen(main));

        ImpsHarness.login(EAccountType.Xmpp, "eve");
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        assertEquals(main.getString(R.string.tNoBuddiesToast), toast());
        layout(main).findViewById(R.id.im_list_filter_sms).performClick();
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        assertEquals(main.getString(R.string.tNoBuddiesToastAccountsSMS), toast());

        // one SMS account: no account picker
        ImpsHarness.login(EAccountType.Sip, "fay", EAccSetting.IsSMS, true);
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        assertEquals(EScreen.ImSmsScreen, screen(main));
        View sms = layout(main);
        ((EditText) sms.findViewById(R.id.im_sms_screen_etMessageTo)).setText("abc");
        ((EditText) sms.findViewById(R.id.im_sms_screen_etMessageText)).setText("hi");
        sms.findViewById(R.id.im_sms_screen_ibSend).performClick();
        idle();
        Dialog invalid = ShadowDialog.getLatestDialog();
        assertTrue(texts(invalid.getWindow().getDecorView()).startsWith(main.getString(R.string.tInvalidRecipientsDialogTitle) + "|"));
        assertEquals(EScreen.ImSmsScreen, screen(main));
        invalid.dismiss();

        ((EditText) sms.findViewById(R.id.im_sms_screen_etMessageTo)).setText("6045559999");
        ((EditText) sms.findViewById(R.id.im_sms_screen_etMessageText)).setText("anyone?");
        sms.findViewById(R.id.im_sms_screen_ibSend).performClick();
        idle();
        assertEquals(EScreen.ImConversationScreen, screen(main));
        assertEquals(main.getString(R.string.tMessageDeliveryNotFound), toast());

        // add participant (overflow menu) is not refused with the SMS account active: its picker lists fay's account
        overflow(main, layout(main), R.id.miImAddParticipant);
        assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies)).contains("fay"));
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
