/*
 * Handles remote debug commands that start with "call": placing audio or video calls, answering,
 * terminating, toggling recording, and reporting call statistics or voice quality reports. execute
 * dispatches on the subcommand token. Actions that change phone state run in runnables posted to
 * the main thread, and they go through the phone controller's events interface. Replies go back
 * through mRemoteDebugController either as responses or as status messages. Statistics and quality
 * reports are read from the CallManager that SipStackManager holds.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.text.Html;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;

/** Class implements handling messages begun with the word "Call". */
public class CallCommand extends RemoteDebugCommand {
    /**
     * Keywords shared by the pattern and the switch in execute, so each one must stay identical in
     * both places.
     */
    private static final String AUDIO_COMMAND = "audio";
    private static final String VIDEO_COMMAND = "video";
    private static final String ANSWER_COMMAND = "answer";
    private static final String TERMINATE_COMMAND = "terminate";
    private static final String RECORD_COMMAND = "record";
    private static final String STATS_COMMAND = "stats";
    private static final String VQMON_COMMAND = "vqmon";

    public CallCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // audio and video need exactly one non-whitespace token after them, which execute reads
        // from index 2 as the number, e.g. "call audio 1001" yields "1001"; the other subcommands
        // take no argument.
        mPattern = "call\\s+(" + AUDIO_COMMAND + "\\s+\\S+" + "|" + VIDEO_COMMAND + "\\s+\\S+"
                + "|" + ANSWER_COMMAND + "|" + TERMINATE_COMMAND + "|" + RECORD_COMMAND + "|" + STATS_COMMAND + "|" + VQMON_COMMAND + ")";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // The default branch only logs, so an unrecognised subcommand gets no response.
        switch (mCommandToExecute[1]) {
            case AUDIO_COMMAND:
                handleAudioCall(mCommandToExecute[2]);
                break;
            case VIDEO_COMMAND:
                handleVideoCall(mCommandToExecute[2]);
                break;
            case ANSWER_COMMAND:
                handleCallAnswering();
                break;
            case TERMINATE_COMMAND:
                handleCallTermination();
                break;
            case RECORD_COMMAND:
                handleCallRecording();
                break;
            case STATS_COMMAND:
                handleStats();
                break;
            case VQMON_COMMAND:
                handleVoiceQualityMonReport();
                break;
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }
    }

    private void handleAudioCall(final String phoneNumber) throws RemoteDebugException {
        // Audio and video differ only in the flag passed to handleCall, which always runs inside a
        // main-thread runnable.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleCall(phoneNumber, false);
            }
        });
    }

    private void handleVideoCall(final String phoneNumber) throws RemoteDebugException {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleCall(phoneNumber, true);
            }
        });
    }

    private void handleCall(final String number, final boolean video) {
        // The number is rejected only when it is neither a valid user name nor a valid phone
        // number.
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            try {
                // Invalid input still gets a response shaped like a dialing sequence that ends at
                // once, e.g. for video "Call status Dialing\nVideo call started\nCall Finished\n".
                String reason = String.format("Call status Dialing\n%s started\nCall Finished\n",
                        video ? "Video call" : "Call");
                // This runs inside Runnable.run, which cannot throw the checked
                // RemoteDebugException, so send failures are only logged here.
                mRemoteDebugController.sendResponseNewThread(reason);
            } catch (RemoteDebugException e) {
                Log.d(LOG_TAG, "Send response error: ", e);
            }

            // Html.fromHtml strips markup from the resource text so the warning status carries
            // plain text.
            String warning = Html.fromHtml(Utils.getResourceString("tDialNumberIncorrect1")).toString();
            mRemoteDebugController.statusChanged(new RemoteDebugStatusMessage(warning, RemoteDebugStatusMessage.ECategory.PHONE,
                    RemoteDebugStatusMessage.EType.WARNING), EHdaConnectionStatus.UNDEFINED);
        } else {
            final IPhoneCtrlEvents phone = mController.getPhoneCtrl().getEvents();
            boolean success;

            if (video) {
                // Both dialing paths pass empty strings for the extra arguments, and call also
                // fixes the type to Generic.
                success = phone.callVideo(number, "");
            } else {
                success = phone.call(number, "", "", CallData.ECallType.Generic);
            }

            // Only failure sends a response from here; with a last error described as X the text
            // is "X\nCall failed to start\n", and without one it is just "Call failed to start\n".
            if (!success) {
                String reason = "";
                if (phone.getLastError() != null) {
                    reason = phone.getLastError().getDescription() + "\n";
                }
                reason += "Call failed to start\n";
                try {
                    mRemoteDebugController.sendResponseNewThread(reason);
                } catch (RemoteDebugException e) {
                    Log.d(LOG_TAG, "Send response error: ", e);
                }
            }
        }
    }

    private void handleCallAnswering() throws RemoteDebugException {
        final IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();
        ArrayList<CallData> calls = phoneCtrl.getCallListCopy();
        // Answering is attempted only when exactly one call exists; with zero or several calls the
        // reply is "No incoming call".
        if (calls.size() > 0) {
            if (calls.size() == 1) {
                final CallData call = calls.get(0);
                // The single call qualifies when it is incoming, or early with getDirection()
                // equal to 1; a non-null call in any other state is reported as "Call in
                // progress".
                if (call != null && (call.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING
                        || (call.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY && call.getDirection() == 1))) {
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                phoneCtrl.incomingVoipCallAccepted(call.getCallId());
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Unable to handle user action: " + t.getMessage());
                            }
                        }
                    });
                    // The reply is sent from this thread, and failures inside the runnable are
                    // only logged, so "Call answered" does not confirm acceptance.
                    mRemoteDebugController.sendResponse("Call answered\n");
                } else {
                    Log.e(LOG_TAG, "The call is null, or it's not in STATE_INCOMING/STATE_EARLY.");
                    String returnString = (call != null ? "Call in progress" : "No incoming call") + "\n";
                    mRemoteDebugController.sendResponse(returnString);
                }
            } else {
                Log.w(LOG_TAG, "Other types of calls are not supported.");
                mRemoteDebugController.sendResponse("No incoming call\n");
            }
        } else {
            mRemoteDebugController.sendResponse("No incoming call\n");
        }

    }

    private void handleCallTermination() throws RemoteDebugException {
        final IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();
        // With no calls the reply is "No active calls"; otherwise a ringing incoming call takes
        // precedence over the active call.
        if (phoneCtrl.getCallCount() > 0) {
            final boolean isIncomingCallInProgress;
            if (phoneCtrl.isIncomingCallInProgress() && phoneCtrl.getIncomingCall() != null) {
                isIncomingCallInProgress = true;
            } else {
                isIncomingCallInProgress = false;
            }
            // The target call is fetched before posting, and the runnable acts on that reference
            // rather than looking the call up again.
            final CallData call = isIncomingCallInProgress ? phoneCtrl.getIncomingCall() : phoneCtrl.getActiveCall();
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;

                    // A null target leaves result false, which raises the tPhoneTabCallError
                    // status just like a failed decline or hangup does.
                    if (call != null) {
                        if (isIncomingCallInProgress) {
                            try {
                                phoneCtrl.incomingVoipCallDeclined(call.getCallId());
                                // The call is flagged as cancelled only after the decline returns
                                // without throwing.
                                call.setCallCancelled(true);
                                result = true;
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, "Incoming call decline error - ", t);
                                result = false;
                            }

                        } else {
                            result = phoneCtrl.hangup(call.getCallId());
                        }
                    }

                    final boolean finalResult = result;

                    if (!finalResult) {
                        mRemoteDebugController.statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tPhoneTabCallError"), RemoteDebugStatusMessage.ECategory.PHONE,
                                RemoteDebugStatusMessage.EType.ERROR), EHdaConnectionStatus.UNDEFINED);
                    }
                }
            });

            // "Call terminated" is sent regardless of the runnable's outcome, and failures surface
            // only through statusChanged.
            mRemoteDebugController.sendResponse("Call terminated\n");
        } else {
            mRemoteDebugController.sendResponse("No active calls\n");
        }
    }

    private void handleCallRecording() throws RemoteDebugException {
        // When the FeatureCallRecording setting is off, the command does nothing except report
        // that recording is unsupported.
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureCallRecording)) {
            Log.d(LOG_TAG, "Recording is not supported in current build");
            mRemoteDebugController.sendResponse("Recording is not supported in current build\n");
        } else {
            final IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();
            // Turning recording on is checked first, so it wins when both on and off are possible;
            // the toggle branches send no response from here, and only the last branch reports an
            // error.
            if (phoneCtrl.isTurnOnRecordingPossible()) {
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        phoneCtrl.turnOnCallRecording(GlobalConstants.CALL_RECORDING_FROM_CALL_COMMAND);
                    }
                });
            } else {
                if (phoneCtrl.isTurnOffRecordingPossible()) {
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            phoneCtrl.turnOffCallRecording();
                        }
                    });
                } else {
                    Log.d(LOG_TAG, "Turning on/off call recording is not possible. Call(s) are on local or remote hold.");
                    mRemoteDebugController.sendError("The call is already being recorded, or there are no active calls\n");
                }
            }
        }
    }

    private void handleStats() throws RemoteDebugException {
        mRemoteDebugController.sendResponse(getCallStatsString());
    }

    private void handleVoiceQualityMonReport() throws RemoteDebugException {
        mRemoteDebugController.sendResponse(getVoiceQualityMonitorReport());
    }

    /**
     * Prepends a header and falls back to the tHdaVoiceQualityReportError text when the call
     * manager returns an empty report.
     */
    public String getVoiceQualityMonitorReport() {
        StringBuilder voiceQualityMonitorReport = new StringBuilder();
        CallManager callManager = SipStackManager.getInstance().getCallManager();
        voiceQualityMonitorReport.append("\nVoice quality monitor report\n\n");
        String voiceQualityReport = callManager.getVoiceQualityMonitorReport();
        if (voiceQualityReport.isEmpty()) {
            voiceQualityMonitorReport.append(Utils.getResourceString("tHdaVoiceQualityReportError"));
        } else {
            voiceQualityMonitorReport.append(voiceQualityReport);
        }
        return voiceQualityMonitorReport.toString();
    }

    /**
     * When calls are present, statistics are gathered per call; otherwise one request is made with
     * id -1, and a null or empty result yields the tHdaCallStatsError text.
     */
    public String getCallStatsString() {
        CallManager callManager = SipStackManager.getInstance().getCallManager();
        String output = "";
        ArrayList<CallData> calls = mController.getPhoneCtrl().getEvents().getCallListCopy();
        if (calls.size() > 0) {
            output = extractCallStatsFromCurrentCalls(callManager, calls);
        } else {
            // No current calls: request statistics without a specific call id
            String callStatistics = callManager.getCallStatistics(-1);
            if (callStatistics == null || callStatistics.isEmpty()) {
                output = Utils.getResourceString("tHdaCallStatsError");
            } else {
                output = "\nCall statistics\n\n" + callStatistics;
            }
        }
        return output;
    }

    /**
     * Numbers calls from 1 in list order; e.g. two calls where the second is null give "\n\nCall 1
     * statistics:\n" plus the first call's stats, then "\n\nCall 2 is null. No stats to retrieve".
     */
    private String extractCallStatsFromCurrentCalls(CallManager callManager, ArrayList<CallData> calls) {
        int i = 0;
        StringBuilder output = new StringBuilder();
        for (CallData call : calls) {
            // The counter is incremented before use, so null entries still take a number and each
            // label matches the call's position in the list.
            i++;
            if (call == null) {
                output.append(String.format("\n\nCall %d is null. No stats to retrieve", i));
            } else {
                output.append(String.format("\n\nCall %d statistics:\n", i));
                output.append(callManager.getCallStatistics(call.getCallId()));
            }
        }
        return output.toString();
    }
}
