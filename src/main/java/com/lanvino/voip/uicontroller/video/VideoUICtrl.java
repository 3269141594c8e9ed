/*
 * Bridges the UI layer and the video controller. Each events method forwards straight to the video
 * controller's events object, which is fetched once at construction. The instance also registers
 * as that controller's observer and passes video-state and orientation changes on to its own UI
 * observers. The constructor attaches that observer and onUiCtrlShutDown detaches it, so the two
 * calls pair up. Capture-device list updates are received but not passed on.
 */
package com.lanvino.voip.uicontroller.video;

import android.view.SurfaceView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class VideoUICtrl
        extends SpecUICtrl<IVideoUICtrlObserver, IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState>
        implements IVideoUICtrlEvents, IUIBaseType.VideoInterface, IVideoCtrlObserver {

    private UIController mUIController;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    /**
     * Events interface of the video controller, resolved once in the constructor; every forwarding
     * method below calls through this cached reference.
     */
    private IVideoCtrlEvents mVideoCtrl;

    public VideoUICtrl(UIController aUIController,
                       IRealCtrlBase<IControllerObserver, IController> aCtrl) {
        mUIController = aUIController;
        mCtrl = aCtrl;

        // The events and the observable both come from the same getVideoCtrl() chain; the observer
        // attached on the next line is removed again in onUiCtrlShutDown.
        mVideoCtrl = mCtrl.getEvents().getVideoCtrl().getEvents();
        mCtrl.getEvents().getVideoCtrl().getObservable().attachObserver(this);
    }

    @Override
    public IVideoUICtrlEvents getUICtrlEvents() {return this;}

    @Override
    public Object[] getParams() {return null;}

    @Override
    public void onUiCtrlShutDown() {
        // After detaching, onVideoStateChanged and onDeviceOrientationChanged callbacks from the
        // video controller no longer reach this instance.
        mCtrl.getEvents().getVideoCtrl().getObservable().detachObserver(this);
    }

    @Override
    public VideoData getVideoData(int aCallId) {
        return mVideoCtrl.getVideoData(aCallId);
    }

    @Override
    public void addVideo(int aCallId) {
        mVideoCtrl.addVideo(aCallId);
    }

    @Override
    public void removeVideo(int aCallId) {
        mVideoCtrl.removeVideo(aCallId);
    }

    @Override
    public SurfaceView getCapturingSurface() {
        return mVideoCtrl.getCapturingSurface();
    }

    @Override
    public SurfaceView createCapturingSurface() {
        return mVideoCtrl.createCapturingSurface();
    }

    @Override
    public boolean startCapturing(int aCallId) {
        return mVideoCtrl.startCapturing(aCallId);
    }

    @Override
    public void swapCapturingDevice(int aCallId) {
        mVideoCtrl.swapCapturingDevice(aCallId);
    }

    @Override
    public boolean isSwapCapturingDeviceSupported() {
        return mVideoCtrl.isSwapCapturingDeviceSupported();
    }

    @Override
    public void stopCapturing(int aCallId) {
        mVideoCtrl.stopCapturing(aCallId);
    }

    @Override
    public void destroyCapturingSurface() {
        mVideoCtrl.destroyCapturingSurface();
    }

    @Override
    public SurfaceView getRemoteVideoSurface() {
        return mVideoCtrl.getRemoteVideoSurface();
    }

    @Override
    public SurfaceView createRemoteVideoSurface() {
        return mVideoCtrl.createRemoteVideoSurface();
    }

    @Override
    public void destroyRemoteVideoSurface() {
        mVideoCtrl.destroyRemoteVideoSurface();
    }

    @Override
    public VideoData.EOrientation getDeviceOrientation() {
        return mVideoCtrl.getDeviceOrientation();
    }

    @Override
    public boolean isNaturalOrientationLandscape() {
        return mVideoCtrl.isNaturalOrientationLandscape();
    }

    @Override
    public void onVideoStateChanged(final VideoData.EVideoState aState, final VideoData aVVData) {
        // Parameters are final so the anonymous action in the helper can capture them.
        fireOnVideoStateChanged(aState, aVVData);
    }

    @Override
    public void onCaptureDevicesListUpdated() {}

    private void fireOnVideoStateChanged(final VideoData.EVideoState aState, final VideoData aVVData) {
        // notifyObserver, inherited from SpecUICtrl, is handed an action that calls
        // onVideoStateChanged with the captured state and data on the observer it receives.
        notifyObserver(new INotificationAction<IVideoUICtrlObserver>() {
            @Override
            public void execute(IVideoUICtrlObserver aObserver) {
                aObserver.onVideoStateChanged(aState, aVVData);
            }
        });
    }

    @Override
    public void onDeviceOrientationChanged(final VideoData.EOrientation aOrientation) {
        fireOnDeviceOrientationChanged(aOrientation);
    }

    private void fireOnDeviceOrientationChanged(final VideoData.EOrientation aOrientation) {
        // Same pattern as fireOnVideoStateChanged: the final orientation is captured and handed to
        // each observer the action is run on.
        notifyObserver(new INotificationAction<IVideoUICtrlObserver>() {
            @Override
            public void execute(IVideoUICtrlObserver aObserver) {
                aObserver.onDeviceOrientationChanged(aOrientation);
            }
        });
    }

    @Override
    public boolean is720pSupported() {
        return mVideoCtrl.is720pSupported();
    }
}
