/*
 * Runs one answered call through the back-end harness with call recording switched on, starts
 * recording, stops it mid-call, hangs up, and then checks that the newest call-log entry names a
 * recording file that exists on disk. Each action is followed by idle() before the next assertion
 * reads its result, and the far end's ended flag is awaited before the log is read.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.controller.service.BriaVoipService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.*;

/** alice records a call with carol from the call screen's menu, turns the recording off and hangs up: the call log keeps the file. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingJobTest {

    @Test
    public void recordingTurnedOffMidCallIsSavedAtHangUp() throws Exception {
        BriaVoipService service = BackEndHarness.start();
        // The feature flag and the enabled flag are set together and committed before alice logs
        // in, so both hold for the whole call.
        SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
        transaction.set(ESetting.FeatureCallRecording, true);
        transaction.set(ESetting.CallRecordingEnabled, true);
        transaction.commitUpdates();
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd carol = new BackEndHarness.FarEnd("carol");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        carol.call("sip:alice@example.test");
        idle();
        // The call is only looked up after idle() has let carol's invitation arrive.
        CallData call = phone.getIncomingCall();
        phone.incomingVoipCallAccepted(call.getCallId());
        idle();

        phone.turnOnCallRecording(5); // "Turn on recording", the permissions granted
        idle();
        // The recording state flips each way: while recording only turning off is offered, and
        // after stopping only turning on.
        assertTrue(phone.isTurnOffRecordingPossible());
        phone.turnOffCallRecording();
        idle();
        assertTrue(phone.isTurnOnRecordingPossible());

        assertTrue(phone.hangup(call.getCallId()));
        // Waiting for carol's side to end lets the hang-up finish before the call log is read.
        until(() -> carol.ended);
        // Index 0 is taken as the call just ended; this test places no other call.
        CallLogDataObject logged = Controllers.get().localCommLog.getCommLogItem(0);
        // The file name is derived from the log entry's id, so the recording stays attached to the
        // call even though it was stopped before the hang-up.
        assertEquals(RecordingUtils.getFileNameFromCallLogId(logged.getId()), logged.getRecordingFile());
        assertTrue(new File(RecordingUtils.getAbsolutePath(logged.getRecordingFile())).isFile());
        BackEndHarness.stop(service);
    }
}
