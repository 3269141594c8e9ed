/*
 * Declares the video operations a controller offers for each call. These cover building and
 * tearing down the remote and capture surfaces, starting and stopping capture by call id, camera
 * swapping, per-call VideoData lookup, device orientation handling and video preferences read from
 * settings.
 */
package com.lanvino.common.controller.video;

import android.support.annotation.Nullable;
import android.view.SurfaceView;

public interface IVideoCtrlEvents {

	SurfaceView createRemoteVideoSurface();
	void destroyRemoteVideoSurface();
	SurfaceView getRemoteVideoSurface();
	
	SurfaceView createCapturingSurface();
	SurfaceView getCapturingSurface();
	void destroyCapturingSurface();
	
	void cameraPermissionResult(boolean result);
	
	boolean startCapturing(int callId);
	void stopCapturing(int callId);
	
	void swapCapturingDevice(int callId);
	boolean isSwapCapturingDeviceSupported();
	
	boolean is720pSupported();
	
	void addVideo(int callId);
	void removeVideo(int callId);
	
	/**
	 * May return null, so callers must check the result before use.
	 */
	@Nullable
	VideoData getVideoData(int callId);

	void setDeviceInteractiveState(boolean isInteractive);

	void reInit();

	VideoData.EOrientation getDeviceOrientation();
	void initNaturalOrientation();
	boolean isNaturalOrientationLandscape();
	void setupDeviceOrientation();

    int getVideoLevelFromSettings();
    boolean getVideoEnableFromSettings();
    boolean getVideoSendLandscapeFromSettings();

}
