package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.bringBack;
import static com.lanvino.voip.ui.call.CallScreens.dial;
import static com.lanvino.voip.ui.call.CallScreens.hide;
import static com.lanvino.voip.ui.call.CallScreens.nextActivity;
import static com.lanvino.voip.ui.call.CallScreens.open;
import static com.lanvino.voip.ui.call.CallScreens.text;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.readable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen's transfer and conference controls. alice (logged in behind the licence check) calls 2001 from the
 * keypad; 2001 is a SIP phone that follows a transfer request and then leaves the transferred call. Transfer from the
 * call screen's menu opens the dialer in transfer mode (its dial key draws apart from the call key), and the number
 * dialed there takes over the call. Add call opens the dialer for a second call; merge joins both into a conference and
 * split parts them again. With a Bluetooth headset connected, the output button opens the output picker, whose rows
 * route the call to the speaker or the earpiece. On a call background picked in the colour screen, the call quality
 * label and a pressed picker row stand out (the row also on a light brand colour). The menu's call statistics show the call's rows; refresh turns auto refresh
 * off and refreshes them by hand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallControlsJobTest {

    // conversation states of the SDK
    private static final int LOCAL_RINGING = 1030, CONNECTED = 1040;

    private MainActivity mMain;
    private BackEndHarness.FarEnd mFirst, mSecond;
    private IPhoneCtrlEvents mPhone;
    private CallActivity mCall;

    @Before
    public void callTheFirstPhone() throws Exception {
        mMain = OldUi.launch();
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BackEndHarness.createAndLogin("alice");
        mFirst = new BackEndHarness.FarEnd("2001");
        mSecond = new BackEndHarness.FarEnd("2002");
        SipConversationApi.get(mFirst.account).addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
            private SipConversation mTransferred;

            @Override
            public void onTransferRequestEvent(SipConversation call, Conversation.ConversationEvents.TransferRequestEvent e) {
                mTransferred = call;
                SipConversationApi.get(mFirst.account).getConversation(e.getTransferTargetConversation()).accept();
            }

            @Override
            public void onConversationStateChangedEvent(SipConversation call, Conversation.ConversationEvents.ConversationStateChangedEvent e) {
                if (mTransferred != null && call != mTransferred && e.getConversationState() == CONNECTED) {
                    mTransferred.end();
                    mTransferred = null;
                }
            }
        });
        mPhone = Controllers.get().phone;
        Controllers.get().settings.set(ESetting.ColorCallBackground, "963366cc"); // 3366CC picked: the colour screen keeps it see-through
        mMain.setSelectedTab(ENavigation.Phone);
        idle();
        dial(mMain, "2001");
        hide(mMain);
        mCall = (CallActivity) open(nextActivity(mMain)).get();
        until(() -> mFirst.state == LOCAL_RINGING);
        mFirst.call.accept();
        until(() -> mPhone.getActiveCall() != null && mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        idle();
    }

    @After
    public void stopApp() throws ReflectiveOperationException {
        CallScreens.stop();
    }

    @Test
    public void transferFromTheCallMenuThroughTheDialer() throws Exception {
        int logged = Controllers.get().localCommLog.getListSize();
        View dialKey = mMain.findViewById(R.id.dialer_button_dial_icon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the key's fade from pressed ends
        Bitmap call = OldUi.picture(dialKey);
        mCall.findViewById(R.id.menu_button).performClick();
        Field popup = CallActivity.class.getDeclaredField("mPopupOptionsMenu");
        popup.setAccessible(true);
        MenuItem transfer = ((PopupMenu) popup.get(mCall)).getMenu().findItem(R.id.miTransfer);
        assertEquals(mCall.getString(R.string.tTransfer), transfer.getTitle().toString());
        mCall.onMenuItemClick(transfer);
        assertTrue(mCall.isFinishing());
        bringBack(mMain, nextActivity(mMain));
        assertEquals(EScreen.DialerScreen, mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
        assertFalse(call.sameAs(OldUi.picture(dialKey))); // the dial key shows transfer

        dial(mMain, "2002");
        until(() -> mSecond.state == LOCAL_RINGING);
        mSecond.call.accept();
        until(() -> mPhone.getCallCount() == 0);
        assertEquals(CONNECTED, mSecond.state);
        assertFalse(mPhone.isAboutToTransfer());
        assertEquals(logged + 1, Controllers.get().localCommLog.getListSize());
    }

    @Test
    public void addCallMergeIntoConferenceAndSplit() throws Exception {
        mCall.findViewById(R.id.add_call_button).performClick();
        assertTrue(mCall.isFinishing());
        bringBack(mMain, nextActivity(mMain));
        assertEquals(EScreen.DialerScreen, mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen());
        dial(mMain, "2002");
        until(() -> mSecond.state == LOCAL_RINGING && mFirst.remoteHold);
        mSecond.call.accept();
        until(() -> mPhone.getCallCount() == 2 && mPhone.getActiveCall() != null
                && mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        hide(mMain);
        ActivityController<Activity> screen = open(nextActivity(mMain));
        while (shadowOf(mMain.getApplication()).getNextStartedActivity() != null) {
            idle(); // the call screen was asked for once per state change
        }
        Activity call = screen.get();
        assertEquals("2002@example.test", text(call, R.id.call_screen_display_name));

        call.findViewById(R.id.merge_call_button).performClick();
        until(() -> mPhone.isConferenceCall() && !mFirst.remoteHold && !mSecond.remoteHold);
        idle();
        assertEquals(call.getString(R.string.tConference), text(call, R.id.call_screen_call_state));
        assertEquals("2001 and 2002", text(call, R.id.call_screen_conference_participants));

        call.findViewById(R.id.split_call_button).performClick();
        until(() -> !mPhone.isConferenceCall() && mFirst.remoteHold != mSecond.remoteHold);
        idle();
        assertEquals(2, mPhone.getCallCount());
    }

    @Test
    public void chooseSpeakerThenEarpieceFromTheOutputPicker() throws Exception {
        mPhone.setBluetoothConnected(true); // a headset connects, as the audio device list reports it
        idle();
        touch(mCall.findViewById(R.id.output_button));
        touch(shadowOf(mCall.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.audio_output_picker_speakerphone));
        assertEquals(EPhoneAudioOutput.eSpeakerPhone, mPhone.getPhoneAudioOutput());
        touch(mCall.findViewById(R.id.output_button));
        View picker = shadowOf(mCall.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Earpiece", text(picker, R.id.audio_output_picker_earpiece_textview));
        touch(picker.findViewById(R.id.audio_output_picker_earpiece));
        assertEquals(EPhoneAudioOutput.eHandsetEarpiece, mPhone.getPhoneAudioOutput());
        assertFalse(shadowOf(mCall.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void qualityLabelAndPressedOutputRowStandOutFromTheCallColours() throws Exception {
        assertTrue(readable(mCall.findViewById(R.id.call_screen_call_quality_text)));
        mPhone.setBluetoothConnected(true);
        idle();
        assertTrue(heldRowReadable());
        Controllers.get().settings.set(ESetting.ColorBrandDefault, "ffffee99"); // FFEE99 picked: the rows' pressed colour
        assertTrue(heldRowReadable());
    }

    /** Opens the output picker and rests a finger on its earpiece row until its pressed colour has faded in: whether its word and icon stand out. */
    private boolean heldRowReadable() {
        touch(mCall.findViewById(R.id.output_button));
        View row = shadowOf(mCall.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.audio_output_picker_earpiece);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        row.jumpDrawablesToCurrentState();
        return row.isPressed() && readable(row.findViewById(R.id.audio_output_picker_earpiece_textview))
                && readable(row.findViewById(R.id.audio_output_picker_earpiece_imageview));
    }

    @Test
    public void callStatisticsRowsAndRefresh() throws Exception {
        touch(mCall.findViewById(R.id.menu_button));
        Field popup = CallActivity.class.getDeclaredField("mPopupOptionsMenu");
        popup.setAccessible(true);
        mCall.onMenuItemClick(((PopupMenu) popup.get(mCall)).getMenu().findItem(R.id.miShowStatistics));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog stats = ShadowDialog.getLatestDialog();
        assertEquals("sip:2001@example.test", row(stats, "Remote peer"));

        touch(stats.findViewById(R.id.call_statistics_refresh)); // auto refresh off: the rows stay until the next refresh
        assertFalse(mPhone.isAutoRefreshCallStatistics(mPhone.getActiveCall().getCallId()));
        String time = row(stats, "Call time");
        Thread.sleep(1100); // the call time counts on the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(time, row(stats, "Call time"));
        touch(stats.findViewById(R.id.call_statistics_refresh));
        assertFalse(time.equals(row(stats, "Call time")));
    }

    /** The value of the statistics row with the title, which shows in the dialog's window. */
    private static String row(Dialog stats, String title) {
        ViewGroup rows = stats.findViewById(R.id.call_statistics_data);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(text(rows.getChildAt(i), R.id.item_title))) {
                assertTrue(onWindow(rows.getChildAt(i)));
                return text(rows.getChildAt(i), R.id.item_value);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
