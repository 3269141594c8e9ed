package com.lanvino.common.sdkwrapper;
import android.os.FileObserver;
import android.os.Handler;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;

import java.io.File;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver {

    private final static String LOG_TAG = CallManager.class.getSimpleName();

    // native call interruption
    private static boolean gFeatureNativeCallInterruption = true;

    // play MoH
    private static boolean gFeatureSendMusicOnHold = true;

    private ISettingsCtrlActions settings;

    CallRecordings mCallRecordings = new CallRecordings(); // list of call recordings
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

    private int mCurMicrophoneLevel;
    private int mMaxMicrophoneLevel;

    private int mCurSpeakerLevel;
    private int mMaxSpeakerLevel;

    public void advisePlayerOnHoldStart(SipConversation aConversation) {
        Log.i(LOG_TAG, "advisePlayerOnHoldStart ");
        // With both feature flags false nothing is played on hold, and the stop is skipped as
        // well.
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {

            boolean nativeInterruption = isNativeInterruption();
            ENativeCallInterruption nativeCallHandling = (ENativeCallInterruption) settings.getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
            boolean useMoH = settings.getBool(ESetting.PlayMusicOnHold);

            // Native interruption takes precedence: its branch ignores the music on hold setting
            // and any blind transfer.
            if (gFeatureNativeCallInterruption && nativeInterruption) {
                // Native call in progress interruption
                switch (nativeCallHandling) {
                case Silence:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play silence");
                    aConversation.playSound("silence:", false);
                    break;
                case Announcement:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Announcement");
                    // One pass of this sequence adds up to 1000 + 4200 + 5000 + 4200 + 30000 =
                    // 44400 in the units of its silence and length values.
                    String anno_tone = "anno=" + Utils.getMoHFilePath(true) + ",length=4200;";
                    aConversation.playSound("seq:silence=1000;" + anno_tone + "silence=5000;" + anno_tone + "silence=30000;", true);
                    break;
                case Tones:
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, play Tones");
                    aConversation.playSound("seq:silence=1000;tone=850,850,200;silence=200;tone=850,850,200;silence=200;", true);
                    break;
                default:
                    Log.w(LOG_TAG, "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
                    break;
                }

            } else {
                // Non native interruption
                CallData cd = getCall(aConversation);
                // A started blind transfer forces silence even when music on hold is enabled.
                if (useMoH && !cd.isBlindTransferInited()) {
                    Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh on, play file on hold");
                    aConversation.playSound("file:" + Utils.getMoHFilePath(false), true);
                }
                else {
                    if (!cd.isBlindTransferInited())
                        Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh off, play silence");
                    else
                        Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> started blind transfer, play silence");
                    aConversation.playSound("silence:", false);
                }
            }
        }
    }

    public void advisePlayerOnHoldStop(SipConversation aConversation) {
        Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
        if (gFeatureNativeCallInterruption || gFeatureSendMusicOnHold) {
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
            // Stops whatever sound the start call chose; it is guarded by the same flags so start
            // and stop stay paired.
            aConversation.stopPlaySound();
        }
    }

    /**
     * Returns false when storage is unavailable or the folder cannot be created; callers then show
     * an error and start nothing.
     */
    private boolean initializeCallRecordingStorage() {
        boolean result = false;
        if (RecordingUtils.isStorageAvailable()) {
            result = RecordingUtils.createRecordingFolder();
        }
        else {
            Log.e(LOG_TAG, "External storage is not available, call recording is disabled");
        }
        return result;
    }

    private void playRecordingStartedTone(int aCallId) {
        SipConversation conversation = getConversation(aCallId);
        if (conversation == null) {
            Log.d(LOG_TAG, "playRecordingStartedTone : unable to find conversation for call ID = " + aCallId);
        }
        else {
            Log.d(LOG_TAG, "playRecordingStartedTone");
            // Tone - Beep
            conversation.playSound("seq:tone=1400,0,500;", false);
        }
    }

    public boolean isPartOfActiveCallRecording(int aCallId) {
        return mCallRecordings.isPartOfActiveCallRecording(aCallId);
    }

    public boolean isCallRecordingActive(int[] aCallIds) {
        return mCallRecordings.isCallRecordingActive(aCallIds);
    }

    public boolean isCallRecordingPaused(int[] aCallIds) {
        return mCallRecordings.isCallRecordingPaused(aCallIds);
    }

    // Starts a new call recording for the given call(s), or resumes an existing paused one
    public void startOrResumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
        // -1 marks an empty call id slot. aCallIds must hold at least one element, or this line
        // throws.
        if (aCallIds[0] == -1) {
            Log.e(LOG_TAG, "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
            return;
        }
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        boolean bRecordingStarted = false;
        String tempFilePath = "";

        // Two valid ids mean a conference. The second slot may be missing or -1 for a single call.
        if (aCallIds.length > 1 && aCallIds[1] != -1) { // we have inconference call if we have two call ids!
            // When a recording already exists for both ids, nothing is created and the method
            // falls through to resume it.
            if (callRecDescr == null) {
                // if aCallIds[0] is part of other call recording which has just one audio stream in it (original call), then this call rec descr is returned.
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                int[] callIdsOfTheSingleCallRec = new int[] {aCallIds[0]};
                CallRecordingDescr singleAudioStreamCallRecDescr = mCallRecordings.getCallRecDescr(callIdsOfTheSingleCallRec);
                // A single recording of the first call is extended with the second stream instead
                // of starting a new file; after setCallId2 the descriptor is found by both ids.
                if (singleAudioStreamCallRecDescr != null) {
                    // We do not have to remove audio stream from current call recording, we just have to add it to correct recording, and update descriptor
                    CpRecording rec = recApi.getRecording(singleAudioStreamCallRecDescr.getCallRecordingHandle());
                    rec.recorderAddConversation(aCallIds[1]);
                    singleAudioStreamCallRecDescr.setCallId2(aCallIds[1]);
                    // Passing the descriptor on sends the tail of this method into
                    // _resumeCallRecording; if the extended recording was not paused, that only
                    // logs an error.
                    callRecDescr = singleAudioStreamCallRecDescr; // pass it further
                    Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + callRecDescr.dumpCallIds());
                    playRecordingStartedTone(aCallIds[1]);
                }
                else {
                    // In InConference case, to start the recording, we have to do TWO recorderAddConversation() calls -
                    //  for both calls (aCallIds[0] and aCallIds[1]), so both audio streams are recorded from the beginning.

                    if (!initializeCallRecordingStorage()) {
                        Log.d(LOG_TAG, "callRec: #1 call recording storage could not be initalized, command for start call recording ignored");
                        RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
                        return;
                    }
                    tempFilePath = RecordingUtils.getTempFileAbsolutePath(aCallIds[0]);
                    // Create and start recording immediately. Its handle is added to mCallRecordings.
                    CpRecording rec = recApi.newRecording(tempFilePath);
                    rec.recorderAddConversation(aCallIds[0]); // #1
                    rec.recorderAddConversation(aCallIds[1]); // #2
                    rec.recorderStart();
                    // add newly created call rec description to the array
                    mCallRecordings.put(aCallIds, rec.handle());
                    bRecordingStarted = true;
                    Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
                    playRecordingStartedTone(aCallIds[0]);
                    playRecordingStartedTone(aCallIds[1]);
                }
            }
        }
        else { // one audio stream in recording
            if (callRecDescr == null) { // recording not yet started -> start it now!
                if (!initializeCallRecordingStorage()) {
                    Log.d(LOG_TAG, "callRec: #2 call recording storage could not be initalized, command for start call recording ignored");
                    RecordingUtils.showErrorOfStartingRecord(Utils.getContext());
                    return;
                }
                tempFilePath = RecordingUtils.getTempFileAbsolutePath(aCallIds[0]);
                // Create and start recording immediately. Its handle is added to mCallRecordings.
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.newRecording(tempFilePath);
                rec.recorderAddConversation(aCallIds[0]); // #1
                rec.recorderStart();
                // add newly created call rec description to the array
                int[] arrCallIds = {aCallIds[0]};
                mCallRecordings.put(arrCallIds, rec.handle());
                bRecordingStarted = true;
                Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" + getCallRecLogStr(aCallIds));
                playRecordingStartedTone(aCallIds[0]);
            }
        }

        // The deletion observer is set up only for a newly created recording, not when a recording
        // is extended or resumed.
        if (bRecordingStarted) {
            startObserveRecordFileDeletion(tempFilePath, aCallIds);
        }
        else if (callRecDescr == null) {
            // this should never happen
            Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr(aCallIds));
        }
        else {
            _resumeCallRecording(callRecDescr, abResumedAutomatically);
        }
    }

    private void _resumeCallRecording(CallRecordingDescr callRecDescr, boolean abResumedAutomatically) {
        // IT is also used in case when one conversation is switched to InConference call
        if (!callRecDescr.isCallRecordingPaused()) {
            // should never happen
            Log.e(LOG_TAG, "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + callRecDescr.dumpCallIds());
        }
        else {
            // the resume is ignored unless the way of resuming (automatic or not) matches the way the recording was paused
            boolean bAutoResumeIsPossible = callRecDescr.isAutomaticResumePossible();
            // A resume is applied only when its kind matches the pause. A manual pause ignores an
            // automatic resume silently, so automatic logic never undoes a user's pause; an
            // automatic pause with a manual resume is only logged.
            if (bAutoResumeIsPossible != abResumedAutomatically) {
                if (bAutoResumeIsPossible) {
                    // should never happen
                    Log.e(LOG_TAG, "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + bAutoResumeIsPossible + " abResumedAutomatically=" + abResumedAutomatically);
                }
            }
            else {
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
                rec.recorderStart();
                // Resuming also clears the auto-resume flag.
                callRecDescr.setCallRecordingPaused(false, false);
                Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + callRecDescr.dumpCallIds() + " resumedAutomatically=" + abResumedAutomatically);
                playRecordingStartedTone(callRecDescr.getCallId1());
                // For a single recording call id 2 is -1; this relies on playRecordingStartedTone
                // skipping an id that has no conversation.
                playRecordingStartedTone(callRecDescr.getCallId2());
            }
        }
    }

    public void resumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (callRecDescr == null) {
            // should never happen
            Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
        }
        else {
            _resumeCallRecording(callRecDescr, abResumedAutomatically);
        }
    }

    public boolean isTurnOnRecordingPossible(int[] aCallId) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallId);
        // True when there is no recording or it is paused; a paused recording counts as one that
        // can be turned on again.
        return (callRecDescr == null || callRecDescr.isCallRecordingPaused());
    }

    public boolean isTurnOffRecordingPossible(int[] aCallId) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallId);
        return (callRecDescr != null && !callRecDescr.isCallRecordingPaused());
    }

    // abPausedSoAutomaticResumeIsPossible is true when the recording is paused so that it may later be resumed automatically.
    public void pauseCallRecording(int[] aCallIds, boolean abPausedSoAutomaticResumeIsPossible) {
        CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (callRecDescr == null) {
            // should never happen
            Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
        }
        else if (callRecDescr.isCallRecordingPaused()) {
            // On an already paused recording the auto-resume flag can only go from true to false,
            // never back, so a manual pause overrides an earlier automatic one.
            if (!abPausedSoAutomaticResumeIsPossible && callRecDescr.isAutomaticResumePossible()) {
                callRecDescr.setCallRecordingPaused(true, false);
                Log.d(LOG_TAG, "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRecDescr.dumpCallIds());
            }
            else {
                Log.d(LOG_TAG, "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + callRecDescr.dumpCallIds());
            }
        }
        else {
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
            rec.recorderPause();
            callRecDescr.setCallRecordingPaused(true, abPausedSoAutomaticResumeIsPossible);
            Log.d(LOG_TAG, "callRec: pauseCallRecording(): callRecording paused; callIds=" + getCallRecLogStr(aCallIds) + " autoResume=" + abPausedSoAutomaticResumeIsPossible);
        }
    }

    // Stops recording of the given call; returns true if a recorder was destroyed
    public boolean stopCallRecording(int aCallId) {
        // Watching stops on every call, whichever call id is given and even when no recording
        // matches it or only one stream is removed.
        stopObserveRecordFileDeletion();

        boolean bRecorderDestroyed = false;

        // first check for call recordings with two audio streams
        CallRecordingDescr doubleCallRecDescr = mCallRecordings.getCallRecDescrWithTwoAudioStreams(aCallId);
        if (doubleCallRecDescr != null) {
            // Only call id 1 owns the double recording: ending it destroys the whole recording,
            // while ending the second call removes just its stream and leaves the recording paused
            // with no automatic resume.
            if (doubleCallRecDescr.getCallId1() == aCallId) {
                // this call is the call that was started the call recording.
                //  -> end this call --> end the whole call recording
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
                rec.recorderDestroy();
                mCallRecordings.remove(doubleCallRecDescr);
                bRecorderDestroyed = true;
                Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; double callRecording destroyed; callIds=" + doubleCallRecDescr.dumpCallIds() );
            }
            else {
                // remove one audio stream from the conference-call
                CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
                CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
                rec.recorderRemoveConversation(aCallId);
                doubleCallRecDescr.setCallId2(-1);
                // and immediately pause the recording; it will not be resumed automatically
                rec.recorderPause();
                doubleCallRecDescr.setCallRecordingPaused(true, false);
                bRecorderDestroyed = false;
                Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
            }
        }

        // Runs after the double check as well. A call that only had a stream removed above does
        // not match here, because its id was replaced by -1.
        int[] callIdsWithSingleCall = new int[] {aCallId};
        CallRecordingDescr singleCallRecDescr = mCallRecordings.getCallRecDescr(callIdsWithSingleCall);
        if (singleCallRecDescr != null) {
            // destroy recording and remove from call recordings in any case
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(singleCallRecDescr.getCallRecordingHandle());
            rec.recorderDestroy();
            mCallRecordings.remove(singleCallRecDescr);
            bRecorderDestroyed = true;
            Log.d(LOG_TAG, "callRec: stopCallRecording(): single callRecording destroyed; aCallId=" + aCallId );
        }

        if (doubleCallRecDescr == null && singleCallRecDescr == null) {
            // call recording is not active for specified callId - only logged, not propagated further
            Log.e(LOG_TAG, "callRec: called stopCallRecording() for callId whose call recording is not active: callId=" + aCallId);
            bRecorderDestroyed = false;
        }

        return bRecorderDestroyed;
    }

    // Removes the second call's audio stream from a conference call recording and pauses the recording
    public void splitAndPauseConferenceCallRecording(int[] aCallIds) {
        // The lookup needs the exact id pair the recording is keyed by; afterwards its second id
        // is -1 and it stays paused until a manual resume.
        CallRecordingDescr doubleCallRecDescr = mCallRecordings.getCallRecDescr(aCallIds);
        if (doubleCallRecDescr == null) {
            Log.e(LOG_TAG, "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds) );
        }
        else {
            CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());
            CpRecording rec = recApi.getRecording(doubleCallRecDescr.getCallRecordingHandle());
            // remove call-id2 audio stream from the conference-call
            rec.recorderRemoveConversation(doubleCallRecDescr.getCallId2());
            doubleCallRecDescr.setCallId2(-1);
            // and immediately pause the recording; it will not be resumed automatically
            rec.recorderPause();
            doubleCallRecDescr.setCallRecordingPaused(true, false);
        }
    }


    // Destroys all existing call recorders and removes their descriptors
    private void _stopCallRecordingAll() {
        Log.d(LOG_TAG, "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size());
        CpRecordingApi recApi = CpRecordingApi.get(PhoneHolder.get());

        // Recorders are destroyed by index first and the descriptors cleared afterwards, because
        // removing entries inside the loop would shift the indexes and skip some.
        for (int i = 0; i < mCallRecordings.size(); i++) {
            CallRecordingDescr callRecDescr = mCallRecordings.getAtIndex(i);
            CpRecording rec = recApi.getRecording(callRecDescr.getCallRecordingHandle());
            rec.recorderDestroy();
        }
        mCallRecordings.removeAllCallRecDescr();
    }

    /**
     * Holds one observer at a time; stopObserveRecordFileDeletion clears it.
     */
    FileObserver mRecordFileObserver;

    private void startObserveRecordFileDeletion(String filePath, int[] callIds) {
        Log.d(LOG_TAG, "startObserveRecordFileDeletion: filePath " + filePath);
        final File file = new File(filePath);
        // The observer is only set up when the recorder has already created the temp file;
        // otherwise deletion of this recording is never reported.
        if (!file.exists()) {
            // File not exists -- event will never occur, do nothing
            Log.w(LOG_TAG, "startObserveRecordFileDeletion: file do not exists, do nothing");
            return;
        }

        // new Handler() binds to the calling thread's Looper, so startOrResumeCallRecording has to
        // run on a thread that has one, or this line throws.
        final Handler handler = new Handler();

        mRecordFileObserver = new FileObserver(filePath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int msg, String path) {
                // FileObserver can pass flag bits outside ALL_EVENTS; they are masked off, and an
                // event that carried only such bits is ignored.
                msg = msg & FileObserver.ALL_EVENTS;
                if (msg == 0) return;
                // Every kind of event leads to an existence check rather than trusting a delete
                // event type, so a delete, a move away or any other removal of the file is treated
                // the same way.
                if (!file.exists()) {
                    Log.d("RecordFileDeletionObserver", String.format("file [%s] deleted!!! last event 0x%08X", filePath, msg));
                    // Watching stops before the stop is posted, so later events on the gone file
                    // cannot post handleRecordFileDeleted a second time.
                    stopWatching();
                    // onEvent runs on the FileObserver's own thread, so the stop is posted to the
                    // handler's thread, where the recording calls are made.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleRecordFileDeleted(callIds);
                        }
                    });
                }
            }
        };
        mRecordFileObserver.startWatching();

    }

    private void stopObserveRecordFileDeletion() {
        Log.d(LOG_TAG, "stopObserveRecordFileDeletion");
        if (mRecordFileObserver != null) {
            mRecordFileObserver.stopWatching();
            mRecordFileObserver = null;
        }
    }

    private void handleRecordFileDeleted(int[] callIds) {
        Log.d(LOG_TAG,"handleRecordFileDeleted: stop recording");
        // Each id is stopped in turn; for a conference, stopping call id 1 destroys the shared
        // recording.
        for (int callId: callIds) {
            stopCallRecording(callId);
        }
        fireRecordFileDeleted();
    }

    void fireRecordFileDeleted()
    {
        observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
            @Override
            public void execute(ICallStateObserver aObserver) {
                aObserver.onRecordFileDeleted();
            }
        });
    }

    public int getCurrentMicrophoneLevelDb() {
        return mCurMicrophoneLevel;
    }

    public int getCurrentSpeakerLevelDb() {
        return mCurSpeakerLevel;
    }

    public int getMaxMicrophoneLevelDb() {
        return mMaxMicrophoneLevel;
    }

    public int getMaxSpeakerLevelDb() {
        return mMaxSpeakerLevel;
    }

}
