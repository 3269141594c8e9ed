package com.lanvino.voip.uicontroller.video;

import android.view.SurfaceView;

import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IVideoUICtrlEvents extends IUICtrlEvents {
    /**
     * This enum has no constants, so this controller defines no UI states. It exists only to fill
     * the state type parameter of SpecUICtrl.
     */
    public enum EVideoUIState implements IUIStateEnum {
        ;
    }

    /**
     * Video data is looked up per call id. addVideo and removeVideo take the same id.
     */
    VideoData getVideoData(int aCallId);

    void addVideo(int aCallId);

    void removeVideo(int aCallId);

    /**
     * Gets capture Surface
     * @return Surface
     */
    SurfaceView getCapturingSurface();

    /**
     * Creates capture Surface
     * @return Surface
     */
    SurfaceView createCapturingSurface();

    /**
     * Allow Controller to start capturing stream from Camera when Surface will be ready
     * @param aCallId call id
     * @return result reported by the video controller
     */
    boolean startCapturing(int aCallId);

    /**
     * Switches capturing device, if supported
     */
    void swapCapturingDevice(int aCallId);

    /**
     * Tells if swapping capturing device is supported
     * @return true if supported
     *         false otherwise
     */
    boolean isSwapCapturingDeviceSupported();

    /**
     * Tells if 720p is supported
     * @return true if supported
     *         false otherwise
     */
    boolean is720pSupported();

    /**
     * Allow Controller to stop capturing.
     */
    void stopCapturing(int aCallId);

    /**
     * Counterpart of createCapturingSurface. Callers pair each create with a destroy.
     */
    void destroyCapturingSurface();

    SurfaceView getRemoteVideoSurface();

    SurfaceView createRemoteVideoSurface();

    /**
     * Counterpart of createRemoteVideoSurface.
     */
    void destroyRemoteVideoSurface();

    VideoData.EOrientation getDeviceOrientation();

    boolean isNaturalOrientationLandscape();
}
