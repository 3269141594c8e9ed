/*
 * Holds the per-call video state a controller tracks: run state, whether local video is sent,
 * camera facing, speakerphone, a one-shot rejection flag, and a throttled detector that decides
 * from received counts whether remote video is arriving. The orientation constants each carry a
 * rotation in degrees.
 */
package com.lanvino.common.controller.video;

public class VideoData {
	
	public enum ECameraFacing {
		Front,
		Back
	}
	
	public enum EVideoState {
		Inited,
		Stopped,
		Started,
		Paused,
	}
	
	public enum  EOrientation {
		Portariat( 0 ),
		LandscapeLeft( 270 ),
		LandscapeRight( 90 ),
		PortariatRreverse( 180 );

		private int mDegrees;

		EOrientation(int degrees) {
			mDegrees = degrees;
		}

		public int getDegrees() {
			return mDegrees;
		}

		/**
		 * True only for the 90 and 270 degree constants.
		 */
		public boolean isLandscape() {
			return this == LandscapeLeft || this == LandscapeRight;
		}
	};
	
	/**
	 * Starts as Stopped, so wasVideoInActiveState stays false until a Started state is set.
	 */
	private EVideoState mState = EVideoState.Stopped;
	private boolean mSendLocalVideo;
	
	private ECameraFacing mCameraFacing = ECameraFacing.Front;
	
	private boolean mReceivingVideo = true;
	private boolean mSpeakerOnVideo = true;
    private boolean mWasVideoInActiveState;

	private int mCallId;

	public VideoData(int callId) {
		mCallId = callId; 
	}
	
	public int getCallId() {
		return mCallId;
	}
	
	public EVideoState getState() {
		return mState;
	}

	public boolean getSendLocalVideo() {
		return mSendLocalVideo;
	}

    public boolean wasVideoInActiveState() {
        return mWasVideoInActiveState;
    }
	
	public ECameraFacing getCameraFacing() {
		return mCameraFacing;
	}
	
	public boolean getReceivingVideo() {
		return mReceivingVideo;
	}
	
	/**
	 * Record the active flag before the new state is stored. Only Started and Stopped change it,
	 * so Paused or Inited keep whatever the last of those two left.
	 */
	public void setState(EVideoState state) {
        savePrevVideoState(state);
        mState = state;
	}
	
	public void setSendLocalVideo(boolean send) {
		mSendLocalVideo = send;
	}
	
	public void setCameraFacing(ECameraFacing cameraFacing) {
		mCameraFacing = cameraFacing;
	}

	private boolean mVideoRejected;

	// returns the flag once and clears it
	public boolean getVideoRejected() {
		boolean result = mVideoRejected;
		mVideoRejected = false;
		return result;
	}
	
	public void setVideoRejected(boolean rejected) {
		mVideoRejected = rejected;
	}
	
	private int mLastVideoRx;
	private long mLastVideoRxTimestamp;
	
	/**
	 * Returns true only when the receiving flag flips. Calls within 400 ms of the stored timestamp
	 * are ignored, and the first call never is, since the timestamp starts at 0. Video counts as
	 * arriving when value exceeds the stored baseline by more than 128: with baseline 1000, 1129
	 * means receiving and 1128 does not. A flip leaves the baseline and timestamp as they were,
	 * and only an unchanged result moves them forward.
	 */
	public boolean updateVideoRxData(int value) {
		long timestamp = System.currentTimeMillis();
		if(timestamp < mLastVideoRxTimestamp + 400) {
			return false;
		}
		
		final int VIDEO_RX_THRESHOLD = 128;
		boolean receivingVideo = value > mLastVideoRx + VIDEO_RX_THRESHOLD;
		if(receivingVideo != mReceivingVideo) {
			mReceivingVideo = receivingVideo;
			return true;
		}
		else {
			mLastVideoRx = value;
			mLastVideoRxTimestamp = timestamp;
		}
		
		return false;
	}
	
	public boolean isSpeakerPhone(){
		return mSpeakerOnVideo;
	}
	
	public void setSpeakerPhone(boolean value){
		mSpeakerOnVideo = value;
	}
	
	@Override
	public VideoData clone() {
		try {
			super.clone();
		} catch (CloneNotSupportedException e) {
			// do nothing
		}
		VideoData vdata = new VideoData(mCallId); 
		vdata.mState = mState;
		vdata.mSendLocalVideo = mSendLocalVideo;
		vdata.mCameraFacing = mCameraFacing;
		vdata.mReceivingVideo = mReceivingVideo;
		vdata.mVideoRejected = mVideoRejected;
		vdata.mLastVideoRx = mLastVideoRx;
		vdata.mLastVideoRxTimestamp = mLastVideoRxTimestamp;
		vdata.mSpeakerOnVideo = mSpeakerOnVideo;
		vdata.mWasVideoInActiveState = mWasVideoInActiveState;
		return vdata;
	}

    private void savePrevVideoState(EVideoState state) {
        if ( state == EVideoState.Started )
            mWasVideoInActiveState = true;
        else if ( state == EVideoState.Stopped )
            mWasVideoInActiveState = false;
    }
}
