/*
 * Callbacks for video state changes with their video data, for device orientation changes, and for
 * updates of the capture device list.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the video controller.
 */
public interface IVideoCtrlObserver extends IRealCtrlObserver {

	void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData);

	void onDeviceOrientationChanged(VideoData.EOrientation orientation);

	void onCaptureDevicesListUpdated();
}
