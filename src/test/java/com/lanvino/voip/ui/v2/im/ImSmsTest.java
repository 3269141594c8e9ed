/*
 * Checks the SMS filter of the v2 IM list: with an SMS-less account only, "new" gives a toast and
 * no SMS screen; once an account with SMS logs in, "new" opens the SMS screen. There the fields,
 * hint and typed text are checked on the rendered window through ImV2.marks, a canned new-line
 * entry is inserted, and Send is tapped. The first account's number is then the recipient, so the
 * message is looked up both in the sender's SMS session and in the receiver's IM session.
 */
package com.lanvino.voip.ui.v2.im;

import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.idle;
import static com.lanvino.voip.ui.v2.im.ImV2.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * v2 IM tab, SMS filter: "new" opens the SMS screen (only with an SMS account up), which sends the typed text to the typed number
 * with the Send that shows; the empty message field shows where to type, and what is typed stands out from the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImSmsTest {

    @Test
    public void composeAndSendSms() {
        ImpsHarness.start();
        // The SMS setting is set before the activity opens so the list offers the SMS filter.
        Controllers.get().settings.set(ESetting.Sms, true);
        // This account has IM presence but no IsSMS, which triggers the no-SMS-account toast
        // below; its number is reused later as the recipient.
        ImpsHarness.login(EAccountType.Sip, "6045550002", EAccSetting.IsIMPresence, true);
        PhoneActivity activity = ImV2.openImList();
        // The filter switches the controller's session type, which is what sends "new" to the SMS
        // screen instead of the buddy picker.
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_filter_sms).performClick());
        assertEquals(ESessionType.eSMS, Controllers.get().im.getSessionType());
        // no account does SMS yet
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_new_im).performClick());
        idle();
        assertEquals(activity.getString(R.string.tNoBuddiesToastAccountsSMS), ImV2.toast());
        assertNull(ImV2.ui().getScreen(EScreenList.IM_SMS));

        ImpsHarness.login(EAccountType.Sip, "erin", EAccSetting.IsIMPresence, true, EAccSetting.IsSMS, true);
        assertTrue(view(EScreenList.IM_LIST, R.id.im_list_new_im).performClick());
        idle();
        EditText to = view(EScreenList.IM_SMS, R.id.im_sms_screen_etMessageTo);
        EditText text = view(EScreenList.IM_SMS, R.id.im_sms_screen_etMessageText);
        // Send starts disabled while both fields are empty.
        assertFalse(view(EScreenList.IM_SMS, R.id.im_sms_screen_ibSend).isEnabled());
        assertTrue(onWindow(to) && onWindow(text));
        assertNotNull(((ImageButton) view(EScreenList.IM_SMS, R.id.im_sms_screen_ibSend)).getDrawable());
        // the empty message field shows where to type; what is typed in a field stands out from the page
        assertTrue(ImV2.marks(text, 60) > 0);
        touch(to);
        to.setText("6045550002");
        // A threshold of 120 and over 20 such pixels asks for typed text that contrasts strongly
        // with the page, checked once the field has focus.
        assertTrue(to.isFocused() && ImV2.marks(to, 120) > 20);
        touch(text);
        // the canned messages' new-line entry goes into the message
        assertTrue(ImV2.screen(EScreenList.IM_SMS).onMenuItemClick(new RoboMenuItem(R.id.miCannedMessages)));
        idle();
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_llCannedIM_newLine));
        // The message field was empty and focused, so the new-line entry leaves exactly "\n" in
        // it.
        assertEquals("\n", text.getText().toString());
        text.setText("see you at 6");
        assertTrue(text.isFocused() && ImV2.marks(text, 120) > 20);
        touch(view(EScreenList.IM_SMS, R.id.im_sms_screen_ibSend));
        ImpsHarness.idle();
        // After the back end idles, a sent toast shows and both fields are cleared.
        assertEquals(activity.getString(R.string.tMessageSent), ImV2.toast());
        assertEquals("", text.getText().toString());
        assertEquals("", to.getText().toString());

        // The sender's session is keyed by erin, the number plus "@" and the harness domain, and
        // the SMS type.
        ImSession sent = Controllers.get().im.getImSessionByKey(
                ImpsUtils.getImSessionKey("erin", "6045550002@" + ImpsHarness.DOMAIN, ESessionType.eSMS, null));
        assertEquals("see you at 6", sent.getLastMessage().getMessage());
        assertTrue(sent.getLastMessage().isDelivered());
        // The receiving harness account sees the same text as a plain IM session from erin.
        ImSession received = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("6045550002", "erin", ESessionType.eIM, null));
        assertEquals("see you at 6", received.getLastMessage().getMessage());
    }
}
