/*
 * Receives video UI events: a change of video state together with its VideoData, and a change of
 * device orientation.
 */
package com.lanvino.voip.uicontroller.video;

import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the video UI controller.
 */
public interface IVideoUICtrlObserver extends IUICtrlObserver {

	void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData);

	void onDeviceOrientationChanged(VideoData.EOrientation orientation);
}
