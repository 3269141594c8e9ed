package com.lanvino.common.controller.phone;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.Conversation;

/**
 * Watches the statistics of the active call while it lasts: asks the SDK for fresh statistics every
 * few seconds, tells the phone controller about packet loss, network trouble and call quality, and
 * remembers whether audio was ever received and whether the call's quality proved good.
 */
public class ActiveCallStats implements ICallManagerObserver {

	private static final String LOG_TAG = ActiveCallStats.class.getSimpleName();

	private static final long POLL_INTERVAL_MS = 3000;
	/** Loss above this (percent) makes a sample poor. */
	private static final int POOR_LOSS_RATIO = 5;
	/** Good samples in a row that prove the call's quality. */
	private static final int GOOD_SAMPLES_FOR_PROOF = 5;

	private static final int QUALITY_GOOD = 1;
	private static final int QUALITY_FAIR = 2;
	private static final int QUALITY_POOR = 3;

	private final int mCallId;
	private final IPhoneCtrlCallStat mOwner;
	private final CallManager mCallManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mAudioProcessingStarted = false;
	private boolean mHadPoorSample = false;
	private int mGoodSamples = 0;
	private int mLastPacketsReceived = 0;
	private int mLastLost = 0;
	private boolean mFinished = false;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			if (!mFinished) {
				mCallManager.updateCallStatistics(mCallId);
				mHandler.postDelayed(this, POLL_INTERVAL_MS);
			}
		}
	};

	public ActiveCallStats(int callId, IPhoneCtrlCallStat owner) {
		mCallId = callId;
		mOwner = owner;
		mCallManager = SipStackManager.getInstance().getCallManager();
		mCallManager.attachObserver(this);
		mHandler.postDelayed(mPoll, POLL_INTERVAL_MS);
	}

	public int getID() {
		return mCallId;
	}

	public boolean isAudioProcessingStarted() {
		return mAudioProcessingStarted;
	}

	/**
	 * Audio flowed for several samples in a row and no sample was poor.
	 */
	public boolean isGoodQualityProven() {
		return mAudioProcessingStarted && !mHadPoorSample && mGoodSamples >= GOOD_SAMPLES_FOR_PROOF;
	}

	public void finish() {
		if (!mFinished) {
			mFinished = true;
			mHandler.removeCallbacks(mPoll);
			mCallManager.detachObserver(this);
		}
	}

	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {
		if (callId != mCallId || mFinished || stats == null || stats.getAudioChannelsCount() == 0) {
			return;
		}
		Conversation.ConversationStatistics.AudioStatistics audio = stats.getAudioChannels(0);
		int received = audio.getStreamDataCounters().getPacketsReceived();
		int lost = audio.getStreamStatistics().getCumulativeLost();
		int newPackets = received - mLastPacketsReceived;
		int newLost = lost - mLastLost;
		mLastPacketsReceived = received;
		mLastLost = lost;
		if (received > 0) {
			mAudioProcessingStarted = true;
		}

		int lossRatio = (newPackets + newLost) > 0 ? Math.max(0, newLost) * 100 / (newPackets + Math.max(0, newLost)) : 0;
		boolean poor = newPackets <= 0 || lossRatio > POOR_LOSS_RATIO;
		int quality = poor ? QUALITY_POOR : (lossRatio > 1 ? QUALITY_FAIR : QUALITY_GOOD);
		if (poor) {
			mHadPoorSample = true;
			mGoodSamples = 0;
		} else {
			mGoodSamples++;
		}
		Log.d(LOG_TAG, "call " + mCallId + " packets " + newPackets + " lost " + newLost + " quality " + quality);

		if (mOwner.showingPacketLossInfo()) {
			mOwner.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.PACKET_LOSS, poor, lossRatio, mCallId, quality);
		}
		mOwner.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.NETWORK_ISSUE, poor, lossRatio, mCallId, quality);
		mOwner.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.CALL_QUALITY, poor, lossRatio, mCallId, quality);
	}

	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		if (callId == mCallId && changeType == ECallListChangeType.Remove) {
			mHandler.removeCallbacks(mPoll);
		}
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		// media changes show up in the next statistics sample
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation arc) {
		// not about call statistics
	}
}
