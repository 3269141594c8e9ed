package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mirrors the SDK call list as CallInfo objects keyed by call id, picks one active call and
 * reports changes to listeners.
 */
public class CallsApiImpl implements ICallsApi {

    /**
     * List containing all active calls.
     */
    private Map<Integer, CallInfo> mCalls = new HashMap<>();

    /**
     * Active call that can be used for the mobile phone experience.
     */
    private CallInfo mActiveCall;

    /**
     * Registered listeners.
     */
    private List<ICallsApiListener> mListeners = new ArrayList<>();

    /**
     * Guards mCalls and mActiveCall. Listener callbacks are made after it is released.
     */
    private final Object mMutex = new Object();

    /**
     * The initial update runs before any listener can be added, so calls that already exist at
     * construction produce no callbacks.
     */
    public CallsApiImpl() {
        // Construct call list.
        update();

        // Start listening for call events.
        Observables.get().phone.attachObserver(mPhoneCtrlObserver);
        Observables.get().video.attachObserver(mVideoCtrlObserver);
    }

    /**
     * Observers are detached before clearing, so no SDK event can refill the map afterwards.
     */
    public void destroy() {
        Observables.get().video.detachObserver(mVideoCtrlObserver);
        Observables.get().phone.detachObserver(mPhoneCtrlObserver);

        mActiveCall = null;
        mCalls.clear();
        mListeners.clear();
    }

    /**
     * Observer to monitor calls from the SDK.
     */
    private PhoneObserverAdapter mPhoneCtrlObserver = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState) {
            // Any phone state change triggers a full rebuild against the SDK call list.
            update();
        }

        // Only calls already in the map are updated; an unknown id is ignored until the next
        // update() adds it.
        @Override
        public void OnCallDataUpdated(CallData callData) {
            CallInfo call;
            boolean changed = false;

            synchronized (mMutex) {
                call = mCalls.get(callData.getCallId());
                if (call != null) {
                    changed = call.update(callData);
                }
            }

            // Fired outside the lock, so a listener can call back into this API.
            if (changed) {
                fireOnCallUpdated(call);
            }
        }
    };

    /**
     * Observer to monitor video events from the SDK.
     */
    private IVideoCtrlObserver mVideoCtrlObserver = new IVideoCtrlObserver() {
        @Override
        public void onVideoStateChanged(VideoData.EVideoState videoState, VideoData videoData) {
            CallInfo call;
            boolean changed = false;

            synchronized (mMutex) {
                call = mCalls.get(videoData.getCallId());
                if (call != null) {
                    changed = call.update(videoData);
                }
            }

            if (changed) {
                fireOnCallUpdated(call);
            }
        }

        @Override
        public void onCaptureDevicesListUpdated() {

        }

        @Override
        public void onDeviceOrientationChanged(VideoData.EOrientation eOrientation) {

        }
    };

    /**
     * Rebuilds mCalls from the SDK list and sorts calls into new, changed and ended. Events then
     * go out in that order, with the active call change fired before the ended calls.
     */
    private void update() {
        List<CallInfo> newCalls = new ArrayList<>();
        List<CallInfo> endedCalls = new ArrayList<>();
        List<CallInfo> changedCalls = new ArrayList<>();
        boolean activeCallChanged = false;

        synchronized (mMutex) {

            // Get all calls from the sdk.
            List<CallData> callsData = Controllers.get().phone.getCallListCopy();

            // Copy currently known calls.
            Map<Integer, CallInfo> oldCalls = new HashMap<>(mCalls);

            // Clear old list as we will build a new one.
            mCalls.clear();

            // Iterate over the new calls and update.
            for (CallData cdata : callsData) {

                // Collect the video data from the sdk.
                VideoData vdata = Controllers.get().video.getVideoData(cdata.getCallId());

                // Try to get instance of the old call object.
                CallInfo callInfo = oldCalls.get(cdata.getCallId());

                // Calls left in oldCalls after this loop are the ones the SDK no longer reports.
                if (callInfo == null) {
                    // No old call data available, create a new object.
                    callInfo = new CallInfo(cdata.getCallId(), cdata, vdata);

                    // Add to all new added calls.
                    newCalls.add(callInfo);

                    // Add to the current list.
                    mCalls.put(callInfo.getCallId(), callInfo);

                } else {
                    // Old data available, update the object with the new data.
                    oldCalls.remove(cdata.getCallId());

                    // The video data is only updated when the call data has not changed.
                    boolean changed = callInfo.update(cdata) || callInfo.update(vdata);

                    // A call the SDK reports as ended is dropped from mCalls but still reported as
                    // ended.
                    if (callInfo.getState() == CallInfo.ECallState.Ended) {
                        // Add to all new ended calls.
                        endedCalls.add(callInfo);
                    } else {
                        if (changed) {
                            // Call changed, add to the list.
                            changedCalls.add(callInfo);
                        }

                        mCalls.put(callInfo.getCallId(), callInfo);
                    }
                }
            }

            // These calls may never have been reported as ended by the SDK; they are forced to
            // Ended here.
            for (CallInfo cinfo : oldCalls.values()) {
                // Old call no longer available, mark as ended and add to list.
                cinfo.setState(CallInfo.ECallState.Ended);
                endedCalls.add(cinfo);
            }

            // A new call always becomes active, even if another call is active. With several new
            // calls, the first one in SDK list order is chosen.
            if (!newCalls.isEmpty()) {
                // New calls available, use the first one as active call.
                mActiveCall = newCalls.get(0);
                activeCallChanged = true;

            } else if (mActiveCall != null && (mActiveCall.getState() == CallInfo.ECallState.Ended
                    || mActiveCall.isLocalHold() ||  mActiveCall.isRemoteHold())){

                // Active call has ended or is on hold.
                // Try to make a new other call the active one or empty it.
                CallInfo newActiveCall = mActiveCall;

                // If the ended active call has no non-held replacement, the active call becomes
                // null. A held active call stays active when no other call is off hold.
                if (mActiveCall.getState() == CallInfo.ECallState.Ended) {
                    newActiveCall = null;
                }

                // HashMap iteration order decides which non-held call wins, not SDK list order.
                for (CallInfo cinfo : mCalls.values()) {
                    if (!cinfo.isLocalHold() && !cinfo.isRemoteHold()) {
                        // Found a non-hold call, set as active.
                        newActiveCall = cinfo;
                        break;
                    }
                }

                if (mActiveCall != newActiveCall) {
                    // Active call has changed.
                    mActiveCall = newActiveCall;
                    activeCallChanged = true;
                }
            }
        }

        // Fire events
        // IMPORTANT: Events should be fired without holding the lock!
        for (CallInfo cinfo : newCalls) {
            if (cinfo.getState() == CallInfo.ECallState.Incoming) {
                // first is true only when mCalls holds exactly one call after the rebuild, so two
                // calls appearing in the same update both get false.
                fireOnIncomingCall(cinfo, mCalls.size() == 1);
            } else if (cinfo.getState() == CallInfo.ECallState.Outgoing) {
                fireOnOutgoingCall(cinfo, mCalls.size() == 1);
            }
        }

        for (CallInfo cinfo : changedCalls) {
            fireOnCallUpdated(cinfo);
        }

        if (activeCallChanged) {
            fireOnActiveCallChanged(mActiveCall);
        }

        for (CallInfo cinfo : endedCalls) {
            // last is true when no call remains in mCalls.
            fireOnCallEnded(cinfo, mCalls.isEmpty());
        }
    }

    @Override
    @Nullable
    public CallInfo getActiveCall() {
        synchronized (mMutex) {
            return mActiveCall;
        }
    }

    @Override
    @NonNull
    public List<CallInfo> getCalls() {
        synchronized (mMutex) {
            // Returns a copy of the list, but the CallInfo objects are shared and keep changing
            // with later updates.
            return new ArrayList<>(mCalls.values());
        }
    }

    @Override
    public void swap() {
        Controllers.get().phone.swap();
    }

    @Override
    public void merge() {
        Controllers.get().phone.conference();
    }

    @Override
    public void answer() {
        // Requires an active call; with none, this throws NullPointerException. The same holds for
        // every method below that uses mActiveCall.
        Controllers.get().phone.incomingVoipCallAccepted(mActiveCall.getCallId());
    }

    @Override
    public void hangup() {
        // Active and Outgoing calls are hung up and Incoming calls declined; an Ended active call
        // is left alone.
        if (mActiveCall.getState() == CallInfo.ECallState.Active || mActiveCall.getState() == CallInfo.ECallState.Outgoing) {
            Controllers.get().phone.hangup(mActiveCall.getCallId());
        } else if (mActiveCall.getState() == CallInfo.ECallState.Incoming) {
            Controllers.get().phone.incomingVoipCallDeclined(mActiveCall.getCallId());
        }
    }

    @Override
    public void hold() {
        Controllers.get().phone.hold(mActiveCall.getCallId());
    }

    @Override
    public void resume() {
        Controllers.get().phone.resume(mActiveCall.getCallId());
    }

    @Override
    public void startVideo() {
        Controllers.get().video.addVideo(mActiveCall.getCallId());
    }

    @Override
    public void stopVideo() {
        Controllers.get().video.removeVideo(mActiveCall.getCallId());
    }

    @Override
    public void startCapture() {
        Controllers.get().video.startCapturing(mActiveCall.getCallId());
    }

    @Override
    public void stopCapture() {
        Controllers.get().video.stopCapturing(mActiveCall.getCallId());
    }

    @Override
    public void addListener(@NonNull ICallsApiListener listener) {
        // Adding the same listener twice has no effect.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull ICallsApiListener listener) {
        mListeners.remove(listener);
    }

    private void fireOnActiveCallChanged(CallInfo newActiveCall) {
        for (ICallsApiListener listener : mListeners) {
            listener.onActiveCallChanged(newActiveCall);
        }
    }

    private void fireOnCallUpdated(CallInfo call) {
        for (ICallsApiListener listener : mListeners) {
            listener.onCallUpdated(call);
        }
    }

    private void fireOnIncomingCall(CallInfo incomingCall, boolean first) {
        for (ICallsApiListener listener : mListeners) {
            listener.onIncomingCall(incomingCall, first);
        }
    }

    private void fireOnOutgoingCall(CallInfo outgoingCall, boolean first) {
        for (ICallsApiListener listener : mListeners) {
            listener.onOutgoingCall(outgoingCall, first);
        }
    }

    private void fireOnCallEnded(CallInfo endedCall, boolean last) {
        for (ICallsApiListener listener : mListeners) {
            listener.onCallEnded(endedCall, last);
        }
    }

}
