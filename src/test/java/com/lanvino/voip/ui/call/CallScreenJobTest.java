package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.dial;
import static com.lanvino.voip.ui.call.CallScreens.hide;
import static com.lanvino.voip.ui.call.CallScreens.nextActivity;
import static com.lanvino.voip.ui.call.CallScreens.open;
import static com.lanvino.voip.ui.call.CallScreens.sentDtmf;
import static com.lanvino.voip.ui.call.CallScreens.slide;
import static com.lanvino.voip.ui.call.CallScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's call jobs. The app's account alice is logged in behind the licence check; 2001 is a SIP phone elsewhere
 * on the SDK stand-in's loopback network. Outgoing: the number typed on MainActivity's keypad is called, the
 * microphone permission is granted on the call's permission screen, CallActivity shows the call, 2001 answers, and
 * the call screen's hold, mute, speaker, DTMF keypad and hang-up buttons reach the call; the screen closes and the log
 * keeps the call. Incoming: the answer panel shows; dragging its answer handle a little greys the decline handle out,
 * sliding it answers, and sliding the decline panel refuses the next call, which the log keeps as cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallScreenJobTest {

    // conversation states of the SDK
    private static final int LOCAL_RINGING = 1030, CONNECTED = 1040;

    private MainActivity mMain;
    private BackEndHarness.FarEnd mFar;
    private IPhoneCtrlEvents mPhone;
    private ICommLogCtrlEvents mLog;

    @Before
    public void startApp() throws Exception {
        mMain = OldUi.launch();
        BackEndHarness.createAndLogin("alice");
        mFar = new BackEndHarness.FarEnd("2001");
        mPhone = Controllers.get().phone;
        mLog = Controllers.get().localCommLog;
    }

    @After
    public void stopApp() throws ReflectiveOperationException {
        CallScreens.stop();
    }

    @Test
    public void dialFromKeypadThenHoldMuteSpeakerDtmfAndHangUpOnTheCallScreen() throws Exception {
        int logged = mLog.getListSize();
        mMain.setSelectedTab(ENavigation.Phone);
        idle();
        dial(mMain, "2001");

        // Without the microphone permission the call goes through the permission screen; the user grants it.
        hide(mMain);
        Activity gate = open(nextActivity(mMain)).get();
        assertTrue(gate instanceof PermissionCallActivity);
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(gate.isFinishing());
        ActivityController<Activity> screen = open(nextActivity(mMain));
        CallActivity call = (CallActivity) screen.get();
        assertEquals("2001@example.test", text(call, R.id.call_screen_display_name));

        until(() -> mFar.state == LOCAL_RINGING);
        mFar.call.accept();
        until(() -> mPhone.getActiveCall() != null && mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        idle();
        assertEquals(call.getString(R.string.tInCall), text(call, R.id.call_screen_call_state));

        call.findViewById(R.id.hold_button).performClick();
        until(() -> mFar.remoteHold);
        assertEquals(call.getString(R.string.tOnHold), text(call, R.id.call_screen_call_state));
        call.findViewById(R.id.hold_button).performClick();
        until(() -> !mFar.remoteHold);

        TwoStateButton mute = call.findViewById(R.id.button_mute);
        mute.performClick();
        idle();
        assertTrue(mPhone.isMicrophoneMuted());
        assertTrue(mute.isActive());
        mute.performClick();
        idle();
        assertFalse(mPhone.isMicrophoneMuted());

        // The speaker button switches Android's speakerphone on and off; it draws apart from add call, and on from off.
        View speaker = call.findViewById(R.id.speaker_button);
        OldUi.drawApart(speaker, call.findViewById(R.id.add_call_button));
        Bitmap off = OldUi.picture(speaker);
        speaker.performClick();
        idle();
        assertTrue(mPhone.isSpeakerphoneOn());
        assertFalse(off.sameAs(OldUi.picture(speaker)));
        call.findViewById(R.id.speaker_button).performClick();
        idle();
        assertFalse(mPhone.isSpeakerphoneOn());

        // The DTMF keypad flips in; its keys go to the call in the order typed.
        call.findViewById(R.id.dtmf_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, call.findViewById(R.id.dtmfKeypadLayout).getVisibility());
        call.findViewById(R.id.dtmf5).performClick();
        call.findViewById(R.id.dtmfHash).performClick();
        until(() -> "5#".equals(sentDtmf()));
        assertEquals("5#", text(call, R.id.call_screen_display_name));
        assertTrue(text(call, R.id.call_screen_timer).matches("00:0[0-9]"));

        talkASecondAndHangUp(screen);
        assertEquals(logged + 1, mLog.getListSize());
        assertEquals("2001", mLog.getLastDialedItem().getNumber());
        assertTrue(mLog.getLastDialedItem().getDuration() >= 1);
    }

    @Test
    public void incomingCallIsAnsweredOrDeclinedOnTheAnswerPanel() throws Exception {
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int logged = mLog.getListSize(), missed = mLog.getMissedCallCount();
        mFar.call("sip:alice@example.test");
        idle();
        ActivityController<Activity> screen = open(nextActivity(mMain));
        CallActivity call = (CallActivity) screen.get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_screen_answer_panel).getVisibility());
        assertEquals(call.getString(R.string.tIncomingCallFrom), text(call, R.id.call_screen_call_state));
        assertEquals("2001@example.test", text(call, R.id.call_screen_display_name));

        // the answer handle dragged a little way greys the decline handle out
        View accept = call.findViewById(R.id.acceptPanel);
        View declineHandle = ((ViewGroup) call.findViewById(R.id.declinePanel)).getChildAt(1);
        int ready = middle(declineHandle);
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 20, 5, 0));
        assertNotEquals(ready, middle(declineHandle));
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        slide(accept, true);
        until(() -> mFar.state == CONNECTED);
        idle();
        assertEquals(View.GONE, call.findViewById(R.id.call_screen_answer_panel).getVisibility());
        talkASecondAndHangUp(screen);

        // The next call is declined: the caller hears busy, the screen closes and the log keeps it as cancelled, not missed.
        mFar.call("sip:alice@example.test");
        idle();
        screen = open(nextActivity(mMain));
        slide(screen.get().findViewById(R.id.declinePanel), false);
        until(() -> mFar.ended && mPhone.getCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(486, mFar.endCode);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(logged + 2, mLog.getListSize());
        assertEquals(missed, mLog.getMissedCallCount());
    }

    /** The colour in the middle of the view as it draws. */
    private static int middle(View view) {
        return OldUi.picture(view).getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Talks a second (the log counts whole seconds of talk), hangs up on the call screen and sees it close. */
    private void talkASecondAndHangUp(ActivityController<Activity> screen) throws Exception {
        Thread.sleep(1100);
        screen.get().findViewById(R.id.call_screen_hangup).performClick();
        until(() -> mFar.ended && mPhone.getCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
