/*
 * Keeps a snapshot of one call, keyed by a call id, built from the SDK's CallData and VideoData.
 * The two update methods copy fields from data whose id matches and return whether any tracked
 * field changed, so a caller can decide whether to notify listeners. Data for a different id is
 * logged and ignored. SDK call states are reduced to four coarse states, and timing helpers derive
 * elapsed time and a clock-style string from the stored start value.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.os.SystemClock;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;

/**
 * Object wrapper for SDK's {@link CallData} and {@link VideoData} object.
 */
public class CallInfo {

    private static final String TAG = CallInfo.class.getSimpleName();

    /**
     * SDK early and connecting states are folded into Outgoing or Incoming according to the call
     * direction, and the on-hold state is folded into Active.
     */
    public enum ECallState  {
        Incoming,
        Outgoing,
        Active,
        Ended
    }

    private int mCallId;
    private ECallState mState;

    private int mAccountId;
    private String mRemoteUri;
    private String mRemoteUser;

    private boolean mLocalHold;
    private boolean mRemoteHold;
    private boolean mConference;

    private boolean mVideo;
    private boolean mReceivingVideo;
    private boolean mSendingVideo;

    /**
     * Copied from CallData's call timer on each update; the elapsed-time helpers subtract it from
     * SystemClock.uptimeMillis().
     */
    private long mCallTimeStart;

    /**
     * State stays null and all other fields keep their defaults until an update or a setter fills
     * them.
     */
    public CallInfo(int callId) {
        mCallId = callId;
    }

    /**
     * mState starts null, so a matching CallData with a mapped state counts as a change; if either
     * id does not match, that part leaves the fields at their defaults.
     */
    public CallInfo(int callId, CallData callData, VideoData videoData) {
        mCallId = callId;
        update(callData);
        update(videoData);
    }

    /**
     * Returns true only if the state, remote URI, remote user, local hold, remote hold or
     * conference flag differs; the account id and call timer are refreshed on every call without
     * affecting the result.
     */
    public boolean update(CallData callData) {
        boolean changed = false;

        // Data for another call is logged and dropped, returning false with nothing changed.
        if (mCallId != callData.getCallId()) {
            Log.w(TAG, "update - CallData callId is not matching");
            return changed;
        }

        ECallState newCallState = getCallState(callData);
        if (newCallState != mState) {
            mState = newCallState;
            changed = true;
        }

        Account account = Controllers.get().accounts.getAccount(callData.getAccountNickname());
        // An account nickname with no matching account gives -1.
        mAccountId = (account == null) ? -1 : account.getId();

        if (callData.getRemoteUri() != mRemoteUri) {
            mRemoteUri = callData.getRemoteUri();
            changed = true;
        }

        if (callData.getRemoteUser() != mRemoteUser) {
            mRemoteUser = callData.getRemoteUser();
            changed = true;
        }

        if (callData.getOnHold() != mLocalHold) {
            mLocalHold = callData.getOnHold();
            changed = true;
        }

        if (callData.getRemoteHold() != mRemoteHold) {
            mRemoteHold = callData.getRemoteHold();
            changed = true;
        }

        if (callData.getInConference() != mConference) {
            mConference = callData.getInConference();
            changed = true;
        }

        mCallTimeStart = callData.getCallTimer();

        return changed;
    }

    /**
     * Any SDK state not listed in the switch leaves the result null.
     */
    private ECallState getCallState(CallData callData) {
        ECallState callState = null;

        switch (callData.getCallState()) {
            case STATE_CALLING:
                callState = ECallState.Outgoing;
                break;
            case STATE_INCOMING:
                callState = ECallState.Incoming;
                break;
            case STATE_EARLY:
                // Direction 0 is treated as outgoing and any other value as incoming; the
                // connecting case below uses the same rule.
                callState = callData.getDirection() == 0 ? ECallState.Outgoing : ECallState.Incoming;
                break;
            case STATE_CONNECTING:
                callState = callData.getDirection() == 0 ? ECallState.Outgoing : ECallState.Incoming;
                break;
            case STATE_CONFIRMED:
                callState = ECallState.Active;
                break;
            case STATE_DISCONNECTED:
                callState = ECallState.Ended;
                break;
            case STATE_ATTEMPT_OUTCALL:
                callState = ECallState.Outgoing;
                break;
            // Hold is not a separate coarse state; it shows through the local and remote hold
            // flags instead.
            case STATE_ON_HOLD:
                callState = ECallState.Active;
                break;
        }

        return callState;
    }

    /**
     * Returns true if the derived video flag, the receiving flag or the sending flag changed; a
     * mismatched id is logged and ignored.
     */
    public boolean update(VideoData videoData) {
        boolean changed = false;

        if (mCallId != videoData.getCallId()) {
            Log.w(TAG, "update - VideoData callId is not matching");
            return changed;
        }

        // Inited counts as video, so a call reports video as soon as video is set up, before it
        // has started.
        boolean newVideo = (videoData.getState() == VideoData.EVideoState.Started) || (videoData.getState() == VideoData.EVideoState.Inited);

        if (newVideo != mVideo) {
            mVideo = newVideo;
            changed = true;
        }

        if (videoData.getReceivingVideo() != mReceivingVideo) {
            mReceivingVideo = videoData.getReceivingVideo();
            changed = true;
        }

        if (videoData.getSendLocalVideo() != mSendingVideo) {
            mSendingVideo = videoData.getSendLocalVideo();
            changed = true;
        }

        return changed;
    }

    public int getCallId() {
        return mCallId;
    }

    public void setCallId(int callId) {
        mCallId = callId;
    }

    public ECallState getState() {
        return mState;
    }

    public void setState(ECallState state) {
        mState = state;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        mAccountId = accountId;
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        mRemoteUri = remoteUri;
    }

    public String getRemoteUser() {
        return mRemoteUser;
    }

    public void setRemoteUser(String remoteUser) {
        mRemoteUser = remoteUser;
    }

    public boolean isLocalHold() {
        return mLocalHold;
    }

    public void setLocalHold(boolean localHold) {
        mLocalHold = localHold;
    }

    public boolean isRemoteHold() {
        return mRemoteHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        mRemoteHold = remoteHold;
    }

    public boolean isConference() {
        return mConference;
    }

    public void setConference(boolean conference) {
        mConference = conference;
    }

    public boolean isVideo() {
        return mVideo;
    }

    public void setVideo(boolean video) {
        mVideo = video;
    }

    public boolean isReceivingVideo() {
        return mReceivingVideo;
    }

    public void setReceivingVideo(boolean receivingVideo) {
        mReceivingVideo = receivingVideo;
    }

    public boolean isSendingVideo() {
        return mSendingVideo;
    }

    public void setSendingVideo(boolean sendingVideo) {
        mSendingVideo = sendingVideo;
    }

    public long getCallTimeStart() {
        return mCallTimeStart;
    }

    public void setCallTimeStart(long callTimeStart) {
        mCallTimeStart = callTimeStart;
    }

    /**
     * @return the time duration of the call in ms.
     */
    public long getCallTimeMs(){
        // A start value of 0 yields the whole device uptime rather than a call duration.
        return SystemClock.uptimeMillis() - mCallTimeStart;
    }

    /**
     * @return the time duration of the call rounded to seconds.
     */
    public long getCallTimeSec(){
        // Adding 500 before dividing rounds half up: 1499 ms gives 1 s, and 1500 ms gives 2 s.
        return (getCallTimeMs() + 500) / 1000;
    }

    /**
     * Formats mm:ss below an hour and hh:mm:ss from 3600 s on, padding each part below 10 with a
     * zero. For example, 75 s gives 01:15, and 3725 s gives 01:02:05 (3725/3600 = 1, 62 % 60 = 2,
     * 3725 % 60 = 5). Hours of 100 or more print all their digits.
     */
    public String getCallTimeStr() {
        StringBuilder builder = new StringBuilder();
        long amount = getCallTimeSec();

        if (amount < 3600) {
            builder.append((amount/60) < 10 ? "0" + amount / 60 : amount / 60);
            builder.append(":");
            builder.append((amount%60) < 10 ? "0" + amount % 60 : amount % 60);
        } else {
            builder.append((amount / 3600) < 10 ? "0" + amount / 3600 : amount / 3600);
            builder.append(":");
            builder.append(((amount/60)%60) < 10 ? "0" + (amount/60)%60 : (amount/60)%60);
            builder.append(":");
            builder.append((amount%60) < 10 ? "0" + amount % 60 : amount % 60);
        }

        return builder.toString();
    }


}
