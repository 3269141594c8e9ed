package com.lanvino.common.controller.phone;

import android.telephony.TelephonyManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls through the app's PhoneController and CallManager on the SDK stand-in's loopback network. The app's
 * account alice is logged in behind the licence check; carol is a SIP phone elsewhere on the network (a call between
 * two accounts of this one app is refused while it is being set up, see failedRefusedAndMissedCalls).
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    // conversation states of the SDK and call states of the local call log
    private static final int REMOTE_RINGING = 1020, LOCAL_RINGING = 1030, CONNECTED = 1040;
    private static final int LOG_ANSWERED = 0, LOG_DIALED = 1, LOG_MISSED = 2;

    private BriaVoipService mService;
    private IPhoneCtrlEvents mPhone;
    private ICommLogCtrlEvents mLog;
    private BackEndHarness.FarEnd mCarol;

    @Before
    public void startBackEnd() {
        mService = BackEndHarness.start();
        BackEndHarness.createAndLogin("alice");
        mCarol = new BackEndHarness.FarEnd("carol");
        mPhone = Controllers.get().phone;
        mLog = Controllers.get().localCommLog;
    }

    @After
    public void stopBackEnd() {
        BackEndHarness.stop(mService);
    }

    @Test
    public void incomingCallRingsIsAnsweredHeldResumedEndedAndLogged() throws Exception {
        int logged = mLog.getListSize();
        mCarol.call("sip:alice@example.test");
        idle();
        final CallData in = mPhone.getIncomingCall();
        assertNotNull(in);
        assertEquals("alice", in.getAccountNickname());
        assertEquals("sip:carol@example.test", in.getRemoteUri());
        assertEquals(REMOTE_RINGING, mCarol.state);

        mPhone.incomingVoipCallAccepted(in.getCallId());
        idle();
        assertEquals(CONNECTED, mCarol.state);
        assertEquals(ECallStates.STATE_CONFIRMED, in.getCallState());

        assertTrue(mPhone.hold(in.getCallId()));
        until(() -> in.getCallState() == ECallStates.STATE_ON_HOLD);
        assertTrue(in.getOnHold());
        assertTrue(mCarol.remoteHold);
        assertTrue(mPhone.resume(in.getCallId()));
        until(() -> in.getCallState() == ECallStates.STATE_CONFIRMED);
        assertFalse(mCarol.remoteHold);

        Thread.sleep(1100); // the log counts whole seconds of talk, read from the wall clock
        assertTrue(mPhone.hangup(in.getCallId()));
        until(() -> mCarol.ended);
        assertEquals(0, mPhone.getCallCount());
        assertEquals(logged + 1, mLog.getListSize());
        assertEquals("carol", mLog.getCommLogItem(0).getNumber());
        assertEquals(LOG_ANSWERED, mLog.getCommLogItem(0).getCallStatus());
        assertEquals(1, mLog.getCommLogItem(0).getDuration());

        // and the other way, as the dialer calls: carol rings, answers and hangs up
        assertTrue(mPhone.call("carol", "alice", "", CallData.ECallType.Generic));
        until(() -> mCarol.state == LOCAL_RINGING);
        mCarol.call.accept();
        until(() -> mPhone.getActiveCall() != null && mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        mCarol.call.end();
        until(() -> mPhone.getCallCount() == 0);
        assertEquals(logged + 2, mLog.getListSize());
        assertEquals("carol", mLog.getLastDialedItem().getNumber());
        assertEquals(LOG_DIALED, mLog.getLastDialedItem().getCallStatus());
    }

    @Test
    public void failedRefusedAndMissedCalls() throws Exception {
        int logged = mLog.getListSize();
        int missed = mLog.getMissedCallCount();
        // nobody registered as dave: the call fails with 404 and is logged as dialed
        assertTrue(mPhone.call("dave", "alice", "", CallData.ECallType.Generic));
        final CallData toDave = mPhone.getCallListCopy().get(0);
        until(() -> mPhone.getCallCount() == 0);
        assertEquals(404, toDave.getStatusCode());
        assertEquals(ECallStates.STATE_DISCONNECTED, toDave.getCallState());
        assertEquals(logged + 1, mLog.getListSize());
        assertEquals("dave", mLog.getLastDialedItem().getNumber());

        // a call between two accounts of this app is refused as busy while the first is still being set up
        BackEndHarness.createAndLogin("bob");
        assertTrue(mPhone.call("bob", "alice", "", CallData.ECallType.Generic));
        final CallData toBob = mPhone.getCallListCopy().get(0);
        until(() -> mPhone.getCallCount() == 0);
        assertEquals(486, toBob.getStatusCode());
        assertEquals(missed + 1, mLog.getMissedCallCount());

        // carol calls and gives up before alice answers: a missed call
        mCarol.call("sip:alice@example.test");
        idle();
        assertNotNull(mPhone.getIncomingCall());
        mCarol.call.end();
        until(() -> mPhone.getCallCount() == 0);
        assertEquals(missed + 2, mLog.getMissedCallCount());
        assertEquals("carol", mLog.getLastMissedCall().getNumber());
        assertEquals(LOG_MISSED, mLog.getLastMissedCall().getCallStatus());
    }

    /** alice calls carol, dave and erin, joins the three calls into a conference and splits it; then a call holds again. */
    @Test
    public void threeCallConferenceIsSplitAndTheCallsHoldAgain() throws Exception {
        String[] names = {"carol", "dave", "erin"};
        BackEndHarness.FarEnd[] far = {mCarol, new BackEndHarness.FarEnd(names[1]), new BackEndHarness.FarEnd(names[2])};
        for (int i = 0; i < far.length; i++) {
            final BackEndHarness.FarEnd next = far[i];
            final int calls = i + 1;
            if (mPhone.getActiveCall() != null) {
                final CallData active = mPhone.getActiveCall();
                assertTrue(mPhone.hold(active.getCallId()));
                until(() -> active.getCallState() == ECallStates.STATE_ON_HOLD);
            }
            assertTrue(mPhone.call(names[i], "alice", "", CallData.ECallType.Generic));
            until(() -> next.state == LOCAL_RINGING);
            next.call.accept();
            until(() -> mPhone.getCallCount() == calls && mPhone.getActiveCall() != null
                    && mPhone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        }

        mPhone.conference();
        until(() -> mPhone.isConferenceCall() && !far[0].remoteHold && !far[1].remoteHold && !far[2].remoteHold);
        mPhone.splitConference();
        until(() -> !mPhone.isConferenceCall()
                && (far[0].remoteHold ? 1 : 0) + (far[1].remoteHold ? 1 : 0) + (far[2].remoteHold ? 1 : 0) == 2);

        final CallData active = mPhone.getActiveCall();
        assertNotNull(active);
        assertTrue(mPhone.hold(active.getCallId()));
        until(() -> active.getCallState() == ECallStates.STATE_ON_HOLD && far[0].remoteHold && far[1].remoteHold && far[2].remoteHold);
    }

    /**
     * The calls API takes carol's ringing call as its active call. alice then places a call on the phone's own line, which
     * turns carol's call away: the call leaves the SDK's list, and when it is reported ended it is no longer the active call.
     */
    @Test
    public void callsApiDropsTheActiveCallThatANativeCallTurnsAway() throws Exception {
        CallsApiImpl calls = new CallsApiImpl();
        List<CallInfo> activeWhenEnded = new ArrayList<>();
        calls.addListener(new ICallsApiListener() {
            public void onIncomingCall(CallInfo call, boolean first) {}
            public void onOutgoingCall(CallInfo call, boolean first) {}
            public void onCallEnded(CallInfo call, boolean noOtherCalls) { activeWhenEnded.add(calls.getActiveCall()); }
            public void onActiveCallChanged(CallInfo call) {}
            public void onCallUpdated(CallInfo call) {}
        });
        mCarol.call("sip:alice@example.test");
        idle();
        assertNotNull(calls.getActiveCall());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        until(() -> mCarol.ended && !activeWhenEnded.isEmpty());
        assertEquals(Collections.singletonList(null), activeWhenEnded);
        calls.destroy();
    }

    /** alice dials carol and hangs up through the calls API while carol's phone still rings: the call is cancelled. */
    @Test
    public void callsApiHangupCancelsTheCallStillDialing() throws Exception {
        CallsApiImpl calls = new CallsApiImpl();
        assertTrue(mPhone.call("carol", "alice", "", CallData.ECallType.Generic));
        until(() -> mCarol.state == LOCAL_RINGING && calls.getActiveCall() != null);
        assertEquals(CallInfo.ECallState.Outgoing, calls.getActiveCall().getState());
        calls.hangup();
        until(() -> mCarol.ended && mPhone.getCallCount() == 0);
        calls.destroy();
    }
}
