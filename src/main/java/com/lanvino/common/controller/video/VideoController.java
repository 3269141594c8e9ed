/*
 * Keeps video state for each call in step with the call manager and the video SDK. It drives
 * camera capture, the local preview and remote render surfaces, camera rotation, and the video
 * quality and QoS values taken from settings. Call-list and media-status events create, update or
 * drop VideoData entries and fire state changes. Those changes start or stop capture for the
 * active call and start or stop periodic statistics polling. Capture can start only once the SDK
 * has reported a device list while the camera permission is held. Until then the call id waits in
 * mStartCapturePendingCallId and is retried when the list or the permission result arrives.
 */
package com.lanvino.common.controller.video;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EVideoFlippingMode;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.MediaCodecVideoDecoder;
import com.rendator.MediaCodecVideoEncoder;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.android.VideoCaptureAndroid;
import com.rendator.sdk.android.VideoRenderGLES20;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VideoController extends RCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> implements IVideoCtrlEvents, ICallManagerObserver, ISettingsObserver, SipVideoHandler, VideoOrientationManager.IOrientationChangedListener {

    private final String LOG_TAG = VideoController.class.getSimpleName();

    private IController mController;
    private CallManager mCallManager;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;

    /**
     * The handle fields mark whether a surface is registered with the SDK. Create and destroy test
     * the handle, not the surface, and clear both together.
     */
    private RenderSurface mCapturingSurface;
    private Integer mCapturingSurfaceHandle = null;
    private RenderSurface mRemoteVideoSurface;
    private Integer mRemoteVideoSurfaceHandle = null;

    private VideoOrientationManager mOrientationManager;

    private CaptureDevice mCaptureDevice;

    /**
     * Holds one entry per call, added on a call-list Add event and dropped on Remove. Lookups walk
     * the list by call id.
     */
    private ArrayList<VideoData> mVideoDataList = new ArrayList<VideoData>();

    /**
     * Stays null until a device-list event arrives while the camera permission is held. It is set
     * back to null when such an event arrives without the permission, which makes startCapturing
     * take the pending path.
     */
    private ArrayList<CaptureDevice> mCaptureDevices = null;

    /**
     * Pairs an SDK device description with the facing reported by the Android camera API for the
     * same camera index.
     */
    private class CaptureDevice {
        private Video.VideoDeviceInfo mDeviceInfo;
        private VideoData.ECameraFacing mFacing;

        public CaptureDevice(Video.VideoDeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;

            Camera.CameraInfo cameraInfo = getCameraInfo();
            // Any camera that does not report front facing is treated as Back, so a list may hold
            // several Back entries.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFacing = VideoData.ECameraFacing.Front;
            } else {
                mFacing = VideoData.ECameraFacing.Back;
            }
        }

        public Video.VideoDeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        public VideoData.ECameraFacing getFacing() {
            return mFacing;
        }

        @SuppressLint("NewApi")
        public Camera.CameraInfo getCameraInfo() {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mDeviceInfo.getCameraIndex(), cameraInfo);
            return cameraInfo;
        }
    }

    @Override
    public void onStartCtrl(IController controller, Context appCtx) {
        Log.d(LOG_TAG, "VideoController()");

        // Settings are fetched and observed first, because the device-model check and the quality,
        // orientation and QoS steps below all read them.
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mSettingsCtrl.attachObserver(this, ESettingGroup.VideoSettings, ESettingGroup.MediaSettings);
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();

        // On one listed device model, video is switched off in settings before any other setup
        // runs.
        if (Utils.getDeviceModel().equals("GT-S7560M")) {
            // video is disabled on this device model
            mSettingsCtrl.set(ESetting.VideoEnabled, false);
        }

        mCallManager = SipStackManager.getInstance().getCallManager();
        mCallManager.attachObserver(this);
        // Registering as SDK handler before querying the device list means the resulting
        // onVideoDeviceListUpdatedEvent reaches this class.
        SipVideoAndroid.get(PhoneHolder.get()).addHandler(this);

        if (hasCameraPermission()) {
            // query device list only if we have the permission
            SipVideoAndroid.get(PhoneHolder.get()).queryDeviceList();
        }

        // A missing or unreadable quality setting falls back to Automatic;
        // getVideoLevelFromSettings and onSettingsChanged apply the same fallback.
        EVideoQualityLevel level = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
        if (level == null) {
            level = EVideoQualityLevel.Automatic;
        }
        setDeviceResolution(level);

        mOrientationManager = new VideoOrientationManager(mController.getContext(), this);
        // No capture device is selected yet, so this call does nothing in the SDK. It only matters
        // once setCaptureDevice runs, which reads the orientation again.
        setDeviceOrientation(mOrientationManager.getOrientation());
        mOrientationManager.enableListener();

        setQosMediaVideoValue();
    }

    @Override
    public void onReadyCtrl() {
        boolean enabled = mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled);
        Log.d(LOG_TAG, "Video enabled: " + enabled);
    }

    @Override
    public void onDestroyCtrl() {
        Log.d(LOG_TAG, "shutDown()");

        // Teardown reverses setup: listener, surfaces, pending stats callback, SDK handler,
        // call-manager observer, then settings observer. mCallManager is nulled here, so no
        // callbacks should use it after this point.
        mOrientationManager.disableListener();
        destroyRemoteVideoSurface();
        destroyCapturingSurface();
        Threading.removeCallbacks(mUpdateVideoStatsRunnable);
        SipVideoAndroid.get(PhoneHolder.get()).removeHandler(this);
        mCallManager.detachObserver(this);
        mCallManager = null;
        mSettingsCtrl.detachObserver(this);
        if (mActiveVideoCallId != -1) {
            stopUpdatingVideoStats(mActiveVideoCallId);
        }
    }

    private void setDeviceResolution(EVideoQualityLevel level) {
        SipStackManager.getInstance().getVideoManager().setPreferedVideoLevel(level.getIntValue());
    }

    @Override
    public IVideoCtrlEvents getEvents() {
        return this;
    }

    // video commands
    @Override
    public VideoData getVideoData(int callId) {
        // Linear search. It returns null and logs an error when the call was never added, or has
        // already been removed by onCallListChanged.
        for (VideoData data : mVideoDataList) {
            if (data.getCallId() == callId) {
                return data;
            }
        }
        Log.e(LOG_TAG, "getVideoData - video data not found for call id: " + callId);
        return null;
    }

    @Override
    public void addVideo(int callId){
        // Expects the call to be present in mVideoDataList; the result is used without a null
        // check. The entry is marked Inited and sending before the stream is started.
        VideoData vdata = getVideoData(callId);
        vdata.setState(VideoData.EVideoState.Inited);
        vdata.setSendLocalVideo(true);
        mCallManager.startVideoStream(callId);
    }

    @Override
    public void removeVideo(int callId){
        // The stream is stopped first, then the local-send flag is cleared. The VideoData state is
        // left for onMediaStatusUpdated to change.
        mCallManager.stopVideoStream(callId);
        getVideoData(callId).setSendLocalVideo(false);
    }

    @Override
    public void onOrientationChanged(VideoData.EOrientation orientation) {
        // The new orientation is pushed to the capture device before observers are told, so
        // observers see a camera already rotated.
        setDeviceOrientation(orientation);
        fireOnDeviceOrientationChanged(orientation);
    }

    /**
     * Call id whose capture start is waiting for the camera permission or for the device list. It
     * is null when nothing is waiting.
     */
    private Integer mStartCapturePendingCallId = null;

    @Override
    public boolean startCapturing(int callId) {
        // Returns false only when the permission is missing. A start that is merely delayed for
        // the device list still reports true.
        boolean started = true;

        if (hasCameraPermission()) {
            Log.d(LOG_TAG, "startCapturing - camera permision granted");
            if (mCaptureDevices != null) {
                // Start and stop share one runnable and one argument array. A later request made
                // before the 300 ms delay elapses overwrites the arguments of an earlier one.
                mStartStopCapturingRunnable.setArgs(true, callId);
                Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable, 300);
            } else {
                // we tried to start capturing but device list is not ready yet, try again when we have the device list
                Log.d(LOG_TAG, "startCapturing - query device list");
                // The id is kept so that onVideoDeviceListUpdatedEvent retries the start once
                // devices are known.
                mStartCapturePendingCallId = callId;
                PhoneHolder.get().onRequestPermissionsResult(123, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        } else {
            Log.d(LOG_TAG, "startCapturing - camera permision denied");
            // The id is kept so that cameraPermissionResult can retry the start, or give up, once
            // the user answers.
            mStartCapturePendingCallId = callId;
            fireOnCameraPremissionMissing();
            started = false;
        }

        return started;
    }

    @Override
    public void stopCapturing(int callId) {
        Log.d(LOG_TAG, "stopCapturing");
        // Clearing the pending id stops a later device-list or permission callback from restarting
        // capture. The callId argument is used nowhere in this method.
        mStartCapturePendingCallId = null;

        mStartStopCapturingRunnable.setArgs(false);
        Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mStartStopCapturingRunnable, 300);
    }

    @Override
    public SurfaceView getCapturingSurface(){
        // The surface is created lazily. Mirroring is reapplied on every call because the capture
        // device may have changed since the surface was made.
        if (mCapturingSurface == null){
            createCapturingSurface();
        }

        updateForontCameraMirroring();
        return mCapturingSurface.getSurface();
    }

    @Override
    public SurfaceView createCapturingSurface() {
        // Only one local surface exists at a time. An old one is unregistered first, which also
        // stops capture.
        if (mCapturingSurfaceHandle != null) {
            destroyCapturingSurface();
        }
        Log.d(LOG_TAG, "createCapturingSurface");
        RenderSurface capturingSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
        mCapturingSurfaceHandle = capturingSurface.getHandle();
        // The handle is registered as the local render target before mirroring is set.
        // updateForontCameraMirroring looks the view up by this handle, so it works before
        // mCapturingSurface is assigned.
        SipVideoAndroid.get(PhoneHolder.get()).setLocalVideoRenderTarget(mCapturingSurfaceHandle);
        capturingSurface.getSurface().setTag("capture" + mCapturingSurfaceHandle);
        updateForontCameraMirroring();
        mCapturingSurface = capturingSurface;

        return mCapturingSurface.getSurface();
    }

    @Override
    public void destroyCapturingSurface() {
        if (mCapturingSurfaceHandle != null) {
            Log.d(LOG_TAG, "destroyCapturingSurface");
            // Unregistering the preview target also stops capture in the SDK, so destroying the
            // preview ends camera use.
            SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mCapturingSurfaceHandle);
            SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
            mCapturingSurfaceHandle = null;
            mCapturingSurface = null;
        }
    }

    private void updateForontCameraMirroring() {
        // Does nothing until both a device and a local surface exist. It is therefore called again
        // from createCapturingSurface, getCapturingSurface and setCaptureDevice.
        if (mCaptureDevice != null && mCapturingSurfaceHandle != null) {
            SurfaceView surface = SipVideoAndroid.get(PhoneHolder.get()).getRenderTarget(mCapturingSurfaceHandle);
            if (surface != null && surface instanceof VideoRenderGLES20) {
                // A front camera preview is flipped horizontally so it reads like a mirror; a back
                // camera is shown unflipped. The SDK takes the enum ordinal as its flipping code.
                if (mCaptureDevice.mFacing == VideoData.ECameraFacing.Front) {
                    ((VideoRenderGLES20) surface).setRenderingFlipping(EVideoFlippingMode.Horizontal.ordinal());
                } else {
                    ((VideoRenderGLES20) surface).setRenderingFlipping(EVideoFlippingMode.None.ordinal());
                }
            }
        }
    }

    @Override
    public void swapCapturingDevice(int callId) {
        // The requested facing is toggled on the call's VideoData, and setCaptureDevice then finds
        // a matching camera. If none matches, it falls back to the first device in the list.
        VideoData vd = getVideoData(callId);
        if (vd.getCameraFacing() == VideoData.ECameraFacing.Front) {
            vd.setCameraFacing(VideoData.ECameraFacing.Back);
        } else {
            vd.setCameraFacing(VideoData.ECameraFacing.Front);
        }

        setCaptureDevice(vd);
    }

    @Override
    public boolean isSwapCapturingDeviceSupported() {
        // Swapping is offered only when at least two devices were reported. The two may still
        // report the same facing.
        return  mCaptureDevices != null && mCaptureDevices.size() > 1;
    }

    @SuppressWarnings("NewApi")
    private void setCaptureDevice(VideoData videoData) {
        if (mCaptureDevices != null && !mCaptureDevices.isEmpty()) {
            CaptureDevice captureDevice = null;
            // Takes the first device whose facing matches the call's requested facing.
            for (CaptureDevice device : mCaptureDevices) {
                if (device.getFacing() == videoData.getCameraFacing()) {
                    captureDevice = device;
                    break;
                }
            }

            if (captureDevice == null) {
                // no camera found for desired facing, pick any that is available
                captureDevice = mCaptureDevices.get(0);
                Log.i(LOG_TAG, "setCaptureDevice - Could not find " + videoData.getCameraFacing().name().toLowerCase(Locale.getDefault()) + " camera, using " + captureDevice.getFacing().name().toLowerCase(Locale.getDefault()) + " camera instead");
            }

            // The devices are compared by reference, so the SDK is told only when a different list
            // entry is chosen. A rebuilt device list always counts as a change.
            if (mCaptureDevice == null || mCaptureDevice != captureDevice) {
                mCaptureDevice = captureDevice;
                SipVideoAndroid.get(PhoneHolder.get()).setCaptureDevice(mCaptureDevice.getDeviceInfo());
            }
            // Mirroring and rotation both depend on the selected camera's facing and sensor
            // orientation, so both are reapplied after every selection.
            updateForontCameraMirroring();
            setCaptureDeviceOrientation(getDeviceOrientation().getDegrees());

        } else {
            Log.w(LOG_TAG, "setCaptureDevice - No capture devices detected");
        }
    }

    @Override
    public SurfaceView getRemoteVideoSurface(){
        // Created lazily like the capture surface. Asking for the surface again returns the
        // existing view without re-registering it.
        if (mRemoteVideoSurface == null) {
            createRemoteVideoSurface();
        }
        return mRemoteVideoSurface.getSurface();
    }

    @Override
    public SurfaceView createRemoteVideoSurface(){
        // Only one remote surface exists. Creating a new one unregisters the old handle before the
        // SDK is given the new incoming render target.
        if (mRemoteVideoSurfaceHandle != null) {
            destroyRemoteVideoSurface();
        }
        Log.d(LOG_TAG, "createRemoteVideoSurface");
        mRemoteVideoSurface = SipVideoAndroid.get(PhoneHolder.get()).createRenderSurface();
        mRemoteVideoSurfaceHandle = mRemoteVideoSurface.getHandle();
        SipVideoAndroid.get(PhoneHolder.get()).setIncomingVideoRenderTarget(mRemoteVideoSurfaceHandle);
        mRemoteVideoSurface.getSurface().setTag("remote" + mRemoteVideoSurfaceHandle);

        return mRemoteVideoSurface.getSurface();
    }

    @Override
    public void destroyRemoteVideoSurface(){
        if (mRemoteVideoSurfaceHandle != null) {
            Log.d(LOG_TAG, "destroyRemoteVideoSurface");
            SipVideoAndroid.get(PhoneHolder.get()).unregisterRenderTarget(mRemoteVideoSurfaceHandle);
            mRemoteVideoSurfaceHandle = null;
            mRemoteVideoSurface = null;
        }
    }

    @Override
    public void setupDeviceOrientation() {
        // Delegates to the orientation manager. Any change it reports comes back through
        // onOrientationChanged.
        mOrientationManager.setInitialOrientation();
    }

    private void setDeviceOrientation(VideoData.EOrientation orient) {
        setCaptureDeviceOrientation(orient.getDegrees());
    }

    @SuppressWarnings("NewApi")
    private void setCaptureDeviceOrientation(int degrees) {
        // Does nothing without a selected device. Called at start-up, this simply waits until
        // setCaptureDevice reapplies the current orientation.
        if (mCaptureDevice != null) {
            Log.i(LOG_TAG, "setCaptureDeviceOrientation - captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation());

            // The angle sent to the SDK is the screen rotation, plus 270 on tablet builds, plus
            // the sensor mounting angle, reduced modulo 360. It is then adjusted per device model
            // and facing. Example, default branch: back camera, screen 90, sensor 90 gives 180.
            // The back-camera step adds 180 and wraps to 0, and the final swap turns 0 into 180.
            int orientation = degrees;
            if (Utils.isTabletApp()) {
                orientation += 270;
            }

            orientation += mCaptureDevice.getDeviceInfo().getOrientation();
            orientation = orientation % 360; //TODO: need check gt-p5210 for another Samsung devices
            // One named device model flips every 0 or 180 result by half a turn. It then swaps 90
            // and 270 for the front camera, or 0 and 180 otherwise. For example, 0 becomes 180,
            // and then 0 again for either camera.
            if (Utils.getDeviceModel().equals("Passport")) {
                if (orientation % 180 == 0) {
                    orientation += 180;
                    if (orientation >= 360) {
                        orientation = orientation - 360;
                    }
                }

                if (mCaptureDevice.getFacing() == VideoData.ECameraFacing.Front && (orientation == 90 || orientation == 270)) {
                    if (orientation == 90) {
                        orientation = 270;
                    } else if (orientation == 270) {
                        orientation = 90;
                    }
                } else {
                    if (orientation == 0) {
                        orientation = 180;
                    } else if (orientation == 180) {
                        orientation = 0;
                    }
                }
            } else if ((Utils.getDeviceModel().equals("GT-P5210") || Utils.getDeviceModel().equals("Nexus 10")) && mCaptureDevice.getFacing() == VideoData.ECameraFacing.Back) {
                if (orientation == 90) {
                    orientation = 270;
                } else if (orientation == 180) {
                    orientation = 0;
                } else if (orientation == 0) {
                    orientation = 180;
                } else if (orientation == 270) {
                    orientation = 90;
                }
            } else {
                // Default branch. A back camera first turns 0 or 180 by half a turn, then every
                // camera swaps 0 and 180. Example: front camera, screen 0, sensor 270 gives 270,
                // which passes through both steps unchanged.
                if (mCaptureDevice.getFacing() == VideoData.ECameraFacing.Back) {
                    if (orientation % 180 == 0) {
                        orientation += 180;
                        if (orientation >= 360) {
                            orientation = orientation - 360;
                        }
                    }
                }

                if (orientation == 0) {
                    orientation = 180;
                } else if (orientation == 180) {
                    orientation = 0;
                }
            }

            final int videoOrientation = orientation;
            Log.i(LOG_TAG, "setCaptureDeviceOrientation - VideoOrientation: "  + videoOrientation);
            SipVideoAndroid.get(PhoneHolder.get()).setCaptureDeviceOrientation(videoOrientation);
            Log.i(LOG_TAG, "setCaptureDeviceOrientation - After captureDevice.getOrientation() = " + mCaptureDevice.getDeviceInfo().getOrientation() + " orient = " + orientation);
        }
    }

    @Override
    public VideoData.EOrientation getDeviceOrientation() {
        return mOrientationManager.getOrientation();
    }

    @Override
    public boolean isNaturalOrientationLandscape() {
        return mOrientationManager.isNaturalOrientationLandscape();
    }

    @Override
    public void initNaturalOrientation() {
        mOrientationManager.initNaturalOrientation();
    }

    @Override
    public int getVideoLevelFromSettings() {
        // Same Automatic fallback as onStartCtrl, returned as the SDK integer level rather than
        // applied.
        EVideoQualityLevel level = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
        if (level == null) {
            level = EVideoQualityLevel.Automatic;
        }
        return level.getIntValue();
    }

    @Override
    public boolean getVideoEnableFromSettings() {
        // Video counts as enabled only when the app feature is on and the user setting is on.
        return mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && mSettingsCtrl.getBool(ESetting.VideoEnabled);
    }

    @Override
    public boolean getVideoSendLandscapeFromSettings() {
        return mSettingsCtrl.getBool(ESetting.SendLandscape);
    }

    @Override
    public void onCallListChanged(int callId, ICallManagerObserver.ECallListChangeType changeType) {
        // A new call gets a VideoData whose local-send default comes from the account's
        // AutoSendVideo setting. Intercom calls are set to not send. If the account is not found,
        // the VideoData defaults are kept.
        if (changeType == ICallManagerObserver.ECallListChangeType.Add) {
            VideoData vdata = new VideoData(callId);
            CallData cdata = mCallManager.getCall(callId);
            Account account = mController.getAccountsCtrl().getEvents()
                    .getAccount(cdata.getAccountNickname());
            if (account != null) {
                if (cdata.getCallType() == CallData.ECallType.INTERCOM_1TO1 || cdata.getCallType() == CallData.ECallType.INTERCOM_1TOMANY) {
                    vdata.setSendLocalVideo(false); //we do not allow to send video to intercom targets
                } else {
                    vdata.setSendLocalVideo(account.getBool(EAccSetting.AutoSendVideo)); //getting settings from account
                }
            } else {
                Log.w(LOG_TAG, "onCallListChanged - could not get account for call with id: " + callId);
            }

            // When the call already has local video initialised, the entry is forced to Inited and
            // sending. This overrides the intercom and account choice made above.
            if (cdata.isVideoLocalInited()) {
                vdata.setState(VideoData.EVideoState.Inited);
                vdata.setSendLocalVideo(true);
            }
            mVideoDataList.add(vdata);
        } else if (changeType == ICallManagerObserver.ECallListChangeType.Remove) {
            boolean sendingVideo = false;
            // Removes every entry with this call id; the decrement keeps the loop from skipping
            // the element that shifts into slot i. The same pass checks whether any other call is
            // still Inited or Started.
            for (int i = 0; i < mVideoDataList.size(); i++) {
                if (mVideoDataList.get(i).getCallId() == callId) {
                    mVideoDataList.remove(i);
                    i--;
                } else if (mVideoDataList.get(i).getState() == VideoData.EVideoState.Started
                        || mVideoDataList.get(i).getState() == VideoData.EVideoState.Inited) {
                    sendingVideo = true;
                }
            }
            // Capture stops only when no remaining call is using video. The id passed is the
            // removed call's, which stopCapturing does not use.
            if (!sendingVideo) {
                Log.d(LOG_TAG, "onCallListChanged Not sending video so stopcapturing");
                stopCapturing(callId);
            }
        } else {
            Log.w(LOG_TAG, "onCallListChanged - unknown change type: " + changeType.name());
        }
    }

    @Override
    public void onMediaStatusUpdated(int callId, ICallManagerObserver.EMediaType mediaType) {
        if (mediaType == ICallManagerObserver.EMediaType.Video) {
            CallData cdata = mCallManager.getCall(callId);
            // Status events for calls without an entry are logged and ignored, as are calls whose
            // account has video disabled.
            VideoData vdata = getVideoData(callId);
            if (vdata == null) {
                Log.w(LOG_TAG, "onMediaStatusUpdated - video data not found for call id: " + callId);
            } else {
                Account account = mAccountsCtrl.getAccount(cdata.getAccountNickname());
                if (mAccountsCtrl.isVideoEnabled(account)) {
                    ICallStateObserver.EMediaStatus mstatus = cdata.getVideoMediaStatus();
                    switch (mstatus) {
                        case ACTIVE:
                            // Started is fired only on the transition, so repeated ACTIVE reports
                            // do not restart capture or stats polling.
                            if (vdata.getState() != VideoData.EVideoState.Started) {
                                vdata.setState(VideoData.EVideoState.Started);
                                fireOnVideoStateChanged(VideoData.EVideoState.Started, vdata);
                            } else {
                                Log.w(LOG_TAG, "onMediaStatusUpdated updated media state but we already in EVideoState.Started state");
                            }
                            break;
                        case INACTIVE:
                            if (vdata.getState() != VideoData.EVideoState.Stopped) {
                                Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE");
                                // INACTIVE while still Inited, with neither side holding, is
                                // treated as the remote side refusing video. The stream is
                                // stopped, local send is cleared through removeVideo, and the
                                // entry is marked rejected before going to Stopped.
                                if (vdata.getState() == VideoData.EVideoState.Inited && !cdata.getOnHold() && !cdata.getRemoteHold()) {
                                    removeVideo(callId);
                                    vdata.setVideoRejected(true);
                                }
                                vdata.setState(VideoData.EVideoState.Stopped);
                                fireOnVideoStateChanged(VideoData.EVideoState.Stopped, vdata);
                            }
                            break;
                        case INACTIVE_HOLD:
                            Log.w(LOG_TAG, "onMediaStatusUpdated INACTIVE_HOLD");
                            break;
                        case ACTIVE_HOLD:
                            Log.w(LOG_TAG, "onMediaStatusUpdated ACTIVE_HOLD");
                            // A held-but-active stream pauses the entry once. The Paused change
                            // then stops capture for the active call and stops stats polling.
                            if (vdata.getState() != VideoData.EVideoState.Paused) {
                                vdata.setState(VideoData.EVideoState.Paused);
                                fireOnVideoStateChanged(VideoData.EVideoState.Paused, vdata);
                            }
                            break;
                        case NONE:
                            Log.w(LOG_TAG, "onMediaStatusUpdated NONE");
                            // NONE is ignored while the call is still calling or early, since no
                            // video answer exists yet. After that it is handled exactly like
                            // INACTIVE.
                            if (cdata.getCallState() != ICallStateObserver.ECallStates.STATE_CALLING
                                    && cdata.getCallState() != ICallStateObserver.ECallStates.STATE_EARLY) {
                                if (vdata.getState() != VideoData.EVideoState.Stopped) {
                                    if (vdata.getState() == VideoData.EVideoState.Inited && !cdata.getOnHold() && !cdata.getRemoteHold()) {
                                        removeVideo(callId);
                                        vdata.setVideoRejected(true);
                                    }
                                    vdata.setState(VideoData.EVideoState.Stopped);
                                    fireOnVideoStateChanged(VideoData.EVideoState.Stopped, vdata);
                                }
                            }
                            break;
                        default:
                            Log.e(LOG_TAG, "!!!!onMediaStatusUpdated unknown state");
                            break;
                    }
                }
            }
        }
    }

    private void fireOnVideoStateChanged(final VideoData.EVideoState videoState, final VideoData videoData) {
        Log.i(LOG_TAG, "fireOnVideoStateChanged - new video state: " + videoState.name() + " for callid = " + videoData.getCallId());
        // Start or stop capturing for the active call as required, then send the state change
        CallData activeCall = mController.getPhoneCtrl().getEvents().getActiveCall();
        if (activeCall != null &&  activeCall.getCallId() == videoData.getCallId()) {
            if (videoState == VideoData.EVideoState.Started && videoData.getSendLocalVideo() && !mController.getPhoneCtrl().getEvents().isConferenceCall()) {
                // Let startCapturing check if capturing is possible
                if (mStartCapturePendingCallId == null) {
                    startCapturing(activeCall.getCallId());
                }
            } else {
                stopCapturing(activeCall.getCallId());
            }
        } else if (activeCall == null && mController.getPhoneCtrl().getEvents().isSwapInProgress()) {
            Log.d(LOG_TAG, "Swap in progress");
            CallData call = mController.getPhoneCtrl().getEvents().getCall(videoData.getCallId());
            if (call.getPrevCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED &&
                    call.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD &&
                    videoState != VideoData.EVideoState.Started &&
                    videoData.getSendLocalVideo()  &&
                    !mController.getPhoneCtrl().getEvents().isConferenceCall()) {
                stopCapturing(call.getCallId());
            }
        }

        // Started begins stats polling after 10 ms. Any other state stops polling, but only if
        // this call is the one being polled.
        if (videoState == VideoData.EVideoState.Started) {
            updateVideoStats(videoData.getCallId(), 10);
        } else {
            stopUpdatingVideoStats(videoData.getCallId());
        }
        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
            @Override
            public void execute(IVideoCtrlObserver aObserver) {
                aObserver.onVideoStateChanged(videoState, videoData);
            }
        });
    }

    private void fireOnDeviceOrientationChanged(final VideoData.EOrientation orientation) {
        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
            @Override
            public void execute(IVideoCtrlObserver aObserver) {
                aObserver.onDeviceOrientationChanged(orientation);
            }
        });
    }

    private void fireOnCameraPremissionMissing() {
        // Shows the camera permission notice. The 104 is the request code carried with it.
        PermissionHandler.notify(Manifest.permission.CAMERA, 104, Utils.getResourceString("tCameraPermissionMissingText"), true);
    }

    @Override
    public void cameraPermissionResult(boolean granted) {
        // Only a start left pending by startCapturing is retried. A permission result with nothing
        // pending changes nothing.
        if (mStartCapturePendingCallId != null) {
            // retry the pending capture start if the permission was granted
            final int callid = mStartCapturePendingCallId;
            // Cleared before calling startCapturing, so that startCapturing can record the id
            // again if the device list is still missing.
            mStartCapturePendingCallId = null;
            final VideoData vdata = getVideoData(callid);
            if(vdata != null){
                if(granted){
                    // The send flag takes startCapturing's result, which is false only if the
                    // permission is still missing. Observers are then told the unchanged state so
                    // they can refresh on the new flag.
                    vdata.setSendLocalVideo(startCapturing(callid));
                }
                else{
                    vdata.setSendLocalVideo(false);
                }
                notifyObserver(new INotificationAction<IVideoCtrlObserver>() {
                    @Override
                    public void execute(IVideoCtrlObserver aObserver) {
                        aObserver.onVideoStateChanged(vdata.getState(), vdata);
                    }
                });
            }
        }
    }

    private RunnableArg mStartStopCapturingRunnable = new RunnableArg() {

        @Override
        public void run() {
            // Element 0 selects start or stop. Element 1, the call id, is read only when starting,
            // because stopCapturing passes a single argument.
            boolean startStart = (Boolean)mArgs[0];

            if (startStart) {
                VideoData videoData = getVideoData((Integer) mArgs[1]);
                // If the call has gone, capture still starts on whatever device was selected last.
                if(videoData != null){
                    setCaptureDevice(videoData);
                }
                SipVideoAndroid.get(PhoneHolder.get()).startCapture();

            } else { // stop
                SipVideoAndroid.get(PhoneHolder.get()).stopCapture();
            }
        }
    };

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // A quality change is applied on its own. QoS values are reapplied only when the changed
        // set holds no quality, VideoEnabled, FeatureVideo or SendLandscape entries, and includes
        // at least one QoS entry.
        if (changedSettings.contains(ESetting.VideoQualityLevel)) {
            EVideoQualityLevel level = (EVideoQualityLevel) mSettingsCtrl.getEnum(ESetting.VideoQualityLevel, EVideoQualityLevel.class);
            if (level == null) {
                level = EVideoQualityLevel.Automatic;
            }
            setDeviceResolution(level);
        } else if (!changedSettings.contains(ESetting.VideoEnabled) &&
                !changedSettings.contains(ESetting.FeatureVideo) &&
                !changedSettings.contains(ESetting.SendLandscape )) {
            if (changedSettings.contains(ESetting.Qos) ||
                    changedSettings.contains(ESetting.QosVideoDscpValue) ||
                    changedSettings.contains(ESetting.QosRtpDscpValue)) {
                setQosMediaVideoValue();
            }
        }
    }

    @Override
    public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {
        boolean videoStarted = false;
        CallData callData = mCallManager.getCall(callId);
        VideoData videoData = getVideoData(callId);

        // Statistics are used only for the call being polled and only when both call and video
        // entries exist. The byte count from the first video channel is handed to VideoData.
        if (callData != null && videoData != null) {
            if (callId == mActiveVideoCallId) {
                if (stats.getVideoChannelsCount() > 0) {
                    int lastVideoRx = stats.getVideoChannels(0).getStreamDataCounters().getBytesReceived();
                    // A state change is fired again only when updateVideoRxData reports true. That
                    // reuses the current state but refreshes capture and polling decisions.
                    if (videoData.updateVideoRxData(lastVideoRx)) {
                        fireOnVideoStateChanged(videoData.getState(), videoData);
                    }
                }

                // This value is used only in the log line below.
                videoStarted = (callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && 
                        videoData.getState() == VideoData.EVideoState.Started);
                Log.d(LOG_TAG, "Video stats updated! Video is " + (videoStarted ? "" : "not ") + "started");
            }
        }
    }

    @Override
    public void onActiveRichConversationChanged(ActiveRichConversation arc) {
    }

    private void setQosMediaVideoValue() {
        SipVideo video = SipVideoAndroid.get(PhoneHolder.get());
        if (video != null) {
            // The DSCP value is 0 when QoS is off. With QoS on, a positive video value wins and
            // the RTP value is the fallback. Example: video 0 and RTP 46 sends 46.
            int qosMediaVideoValue = 0;
            if (mSettingsCtrl.getBool(ESetting.Qos)) {
                if (mSettingsCtrl.getInt(ESetting.QosVideoDscpValue) > 0) {
                    qosMediaVideoValue = mSettingsCtrl.getInt(ESetting.QosVideoDscpValue);
                } else {
                    qosMediaVideoValue = mSettingsCtrl.getInt(ESetting.QosRtpDscpValue);
                }
            }

            video.SetVideoDscp(qosMediaVideoValue);
        }
    }

    /**
     * Call id being polled for statistics, or -1 when polling is stopped.
     */
    private int mActiveVideoCallId;
    private Runnable mUpdateVideoStatsRunnable = new Runnable() {

        @Override
        public void run() {
            // Asks the call manager for fresh statistics, which come back through
            // onCallStatisticsUpdated. The runnable then reschedules itself every 500 ms until
            // stopUpdatingVideoStats sets the id to -1.
            mCallManager.updateCallStatistics(mActiveVideoCallId);
            if (mActiveVideoCallId != -1) {
                updateVideoStats(mActiveVideoCallId, 500);
            }
        }
    };

    private void updateVideoStats(int callId, int delay) {
        // Only one call is polled at a time. A new Started call takes over, and scheduling goes
        // through the same runnable.
        mActiveVideoCallId = callId;
        Threading.executeOnMainThreadDelayedWithRemoveCallbacks(mUpdateVideoStatsRunnable, delay);
    }

    private void stopUpdatingVideoStats(int callId) {
        // A stop for any call other than the one being polled is ignored, so stopping one call
        // cannot end polling of another.
        if (mActiveVideoCallId == callId) {
            mActiveVideoCallId = -1;
            Threading.removeCallbacks(mUpdateVideoStatsRunnable);
        }
    }

    @Override
    public boolean is720pSupported() {
        // Reports support when a codec is enabled in settings and the device has a hardware
        // encoder or decoder for it, checked for VP8 and H.264.
        return ((mSettingsCtrl.getBool(ESetting.VP8) && (MediaCodecVideoEncoder.isVp8HwSupported() || MediaCodecVideoDecoder.isVp8HwSupported()))
                || (mSettingsCtrl.getBool(ESetting.H264) && (MediaCodecVideoEncoder.isH264HwSupported() || MediaCodecVideoDecoder.isH264HwSupported())));
    }

    @Override
    public void reInit() {
        // Only the remote surface is dropped. The local preview and capture state are left as they
        // are.
        destroyRemoteVideoSurface();
    }

    @Override
    public void setDeviceInteractiveState(boolean isDeviceInteractive) {
        VideoCaptureAndroid.setDeviceInteractive(isDeviceInteractive);
    }

    private boolean hasCameraPermission() {
        return PermissionHandler.checkPermission(mController.getContext(), Manifest.permission.CAMERA);
    }

    @Override
    public void onVideoDeviceListUpdatedEvent(final SipVideo sipVideo, final Video.VideoEvents.VideoDeviceListUpdatedEvent videoDeviceListUpdatedEvent) {
        Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - num devices: " + videoDeviceListUpdatedEvent.getDeviceInfoList().size());

        // The camera list is trusted only while permission is held. Without permission the list is
        // cleared, even when the SDK reported devices.
        if (hasCameraPermission()) {
            Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision granted");
            List<Video.VideoDeviceInfo> videoDevices = videoDeviceListUpdatedEvent.getDeviceInfoList();
            // An empty or null report keeps the previous list. A non-empty one replaces it with
            // fresh CaptureDevice objects, so setCaptureDevice will treat its next pick as a new
            // device.
            if (videoDevices != null && videoDevices.size() != 0) {
                mCaptureDevices = new ArrayList<CaptureDevice>();

                for (Video.VideoDeviceInfo device : videoDevices) {
                    mCaptureDevices.add(new CaptureDevice(device));
                }

                // A start that waited for the device list is retried now, and the pending id is
                // cleared afterwards.
                if (mStartCapturePendingCallId != null) {
                    // start capturing again since we have the device list
                    startCapturing(mStartCapturePendingCallId);
                    mStartCapturePendingCallId = null;
                }
            } else {
                Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - no capturing devices returned form SDK");
            }
        } else {
            Log.d(LOG_TAG, "onVideoDeviceListUpdatedEvent - camera permision denied");
            mCaptureDevices = null;
        }

        // Observers are told about every device-list event, whether or not the list changed, so
        // they can refresh controls such as the camera swap.
        notifyObserver(new INotificationAction<IVideoCtrlObserver>() {

            @Override
            public void execute(IVideoCtrlObserver aObserver) {
                aObserver.onCaptureDevicesListUpdated();
            }
        });
    }

    @Override
    public void onVideoCodecListUpdatedEvent(SipVideo sipVideo, Video.VideoEvents.VideoCodecListUpdatedEvent videoCodecListUpdatedEvent) {

    }

    /**
     * Runnable with a replaceable argument array. The last setArgs call before the runnable
     * executes decides what it does.
     */
    public abstract class RunnableArg implements Runnable {
        Object [] mArgs;

        public void setArgs (Object ... args) {
            mArgs = args;
        }

        public Object [] getArgs () {
            return mArgs;
        }
    }

}
