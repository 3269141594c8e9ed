package com.lanvino.voip.ui.im;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.call.CallScreens;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lanvino.voip.ui.im.OldUiIm.*;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.contact;
import static com.lanvino.voip.ui.oldui.OldUi.drawApart;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.readableTabs;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's SMS job: on the IM tab, the SMS filter → new message → the sending account → the SMS screen; a
 * contact picked as a chip and a typed number as recipients, the text spoken → send, each tapped where it shows;
 * each number's account gets the text (the conversation's back and call buttons drawn apart), and the list shows the
 * conversations by type. Back with a number half typed leaves the screen; a number confirmed with the keyboard's Next
 * becomes a recipient.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldUiSmsTest {

    @After
    public void stopApp() throws Exception {
        CallScreens.stop();
    }

    @Test
    public void composeAndSendAnSmsToTwoNumbers() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "speech.test";
        recogniser.activityInfo.name = "speech.test.Recogniser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        MainActivity main = start(ESetting.Sms);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        contact(main, "Dan Doe", "6045550001");
        idle();
        ImpsHarness.login(EAccountType.Sip, "carl", EAccSetting.IsSMS, true);
        ImpsHarness.login(EAccountType.Sip, "6045550001", EAccSetting.IsSMS, true);
        ImpsHarness.login(EAccountType.Sip, "6045550002", EAccSetting.IsSMS, true);
        openImTab(main);

        // the SMS filter (readable on the bar before it is chosen), new message, then the account to send from
        readableTabs(layout(main), R.id.im_list_filter_bar, R.id.im_list_filter_im, R.id.im_list_filter_sms);
        touch(layout(main).findViewById(R.id.im_list_filter_sms));
        readableTabs(layout(main), R.id.im_list_filter_bar, R.id.im_list_filter_sms, R.id.im_list_filter_im);
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView accounts = chooser.findViewById(R.id.im_buddy_list_lvBuddies);
        assertEquals(3, accounts.getAdapter().getCount());
        assertFalse(chooser.findViewById(R.id.im_buddy_list_search_edit).isShown());
        assertTrue(texts(accounts.getChildAt(0)).contains("carl"));
        touch(accounts.getChildAt(0));
        idle();
        assertEquals(EScreen.ImSmsScreen, screen(main));

        // Dan from the contact picker becomes a chip; a second number is typed after it
        View sms = layout(main);
        touch(sms.findViewById(R.id.im_sms_screen_btnMessageTo));
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        clickable(row(laidOut(find(picker.getWindow().getDecorView(), RecyclerView.class)), "Doe")).performClick();
        idle();
        EditText to = sms.findViewById(R.id.im_sms_screen_etMessageTo);
        assertTrue(to.getText().toString().startsWith("(604) 555-0001, "));
        to.append("(604) 555-0002");
        speak(main, sms.findViewById(R.id.im_sms_screen_ivMessageTextVoice), "text me");
        assertEquals("text me", ((EditText) sms.findViewById(R.id.im_sms_screen_etMessageText)).getText().toString());
        touch(sms.findViewById(R.id.im_sms_screen_ibSend));
        idle();

        // the conversation with the last number opens; both numbers' accounts have the text
        assertEquals(EScreen.ImConversationScreen, screen(main));
        assertTrue(texts(laidOut(layout(main).findViewById(R.id.im_message_screen_recycler_view))).contains("|text me|"));
        drawApart(layout(main).findViewById(R.id.im_message_screen_ibBack), layout(main).findViewById(R.id.im_conversation_screen_call));
        for (String number : new String[]{"6045550001", "6045550002"}) {
            ImSession sent = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey("carl", number + "@example.test", ESessionType.eSMS, null));
            InstantMessage message = sent.getReadOnlyList().get(sent.getReadOnlyList().size() - 1);
            assertEquals("text me", message.getMessage());
            assertTrue(message.isDelivered());
            ImSession received = Controllers.get().im.getImSessionByKey(ImpsUtils.getImSessionKey(number, "carl", ESessionType.eIM, null));
            assertEquals("text me", received.getReadOnlyList().get(received.getReadOnlyList().size() - 1).getMessage());
        }

        // back on the list (SMS): the two conversations; the IM filter shows what the numbers' accounts got
        back(main);
        ListView sessions = layout(main).findViewById(R.id.im_list_message_list);
        assertEquals(2, sessions.getAdapter().getCount());
        assertTrue(texts(sessions.getAdapter().getView(0, null, sessions)).contains("|text me|"));
        touch(layout(main).findViewById(R.id.im_list_filter_im));
        assertEquals(2, sessions.getAdapter().getCount());
        assertTrue(texts(sessions.getAdapter().getView(0, null, sessions)).contains("|carl|text me|"));
    }

    @Test
    public void backWithAHalfTypedNumberThenANumberConfirmed() throws Exception {
        MainActivity main = start(ESetting.Sms);
        ImpsHarness.login(EAccountType.Sip, "carl", EAccSetting.IsSMS, true);
        openImTab(main);
        touch(layout(main).findViewById(R.id.im_list_filter_sms));

        // Back with the To number half typed: the IM list shows again
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        ((EditText) layout(main).findViewById(R.id.im_sms_screen_etMessageTo)).append("604555");
        back(main);
        assertEquals(EScreen.ImSessionScreen, screen(main));
        assertTrue(layout(main).findViewById(R.id.im_list_message_list).isShown());

        // the keyboard's Next confirms a typed number: it becomes a recipient and the message field takes the typing
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        RecipientsEditor to = layout(main).findViewById(R.id.im_sms_screen_etMessageTo);
        to.append("6045550002");
        to.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        idle();
        assertEquals("6045550002, ", to.getText().toString());
        assertEquals(1, to.getRecipientsCount());
        assertTrue(layout(main).findViewById(R.id.im_sms_screen_etMessageText).isFocused());
    }

    @Test
    public void cannedReplyAtTheOneSmsLimit() throws Exception {
        MainActivity main = start(ESetting.Sms);
        Controllers.get().settings.set(ESetting.FeatureLimitSMSCompositionLength, true);
        ImpsHarness.login(EAccountType.Sip, "carl", EAccSetting.IsSMS, true);
        openImTab(main);
        touch(layout(main).findViewById(R.id.im_list_filter_sms));
        shadowOf(main).clickMenuItem(R.id.miMessagingNew);
        idle();
        RecipientsEditor to = layout(main).findViewById(R.id.im_sms_screen_etMessageTo);
        to.append("6045550002");
        to.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((EditText) layout(main).findViewById(R.id.im_sms_screen_etMessageText)).setText("hi");
        touch(layout(main).findViewById(R.id.im_sms_screen_ibSend));
        idle();
        assertEquals(EScreen.ImConversationScreen, screen(main));

        // without split SMS the field holds one SMS (160 characters): a canned reply typed near the end is cut there
        View chat = layout(main);
        EditText field = chat.findViewById(R.id.im_message_screen_etMessageText);
        String typed = new String(new char[155]).replace('\0', 'a');
        field.setText(typed);
        field.setSelection(typed.length());
        overflow(main, chat, R.id.miCannedMessages);
        ViewGroup canned = ShadowDialog.getLatestDialog().findViewById(R.id.canned_im_actions_lvMessages);
        clickable(canned.getChildAt(7)).performClick();
        idle();
        assertEquals(typed + "Thank", field.getText().toString());
        assertEquals(160, field.getSelectionStart());
    }

    /** Taps the mic; the recogniser (over the app) answers with the spoken text. */
    private static void speak(MainActivity main, View mic, String spoken) {
        touch(mic);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(spoken))));
        idle();
    }
}
