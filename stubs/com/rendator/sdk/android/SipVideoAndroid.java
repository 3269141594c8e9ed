// Stand-in for the Rendator SDK: the Android video module (cameras, capture, render surfaces).
package com.rendator.sdk.android;

import android.content.Context;
import android.view.SurfaceView;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.android.ui.RenderSurface;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Video;

import java.util.HashMap;
import java.util.Map;

public class SipVideoAndroid extends SipVideo {

    private final Map<Integer, SurfaceView> mTargets = new HashMap<Integer, SurfaceView>();

    private SipVideoAndroid(SipPhone phone) {
        super(phone);
    }

    public static SipVideoAndroid get(final SipPhone phone) {
        return (SipVideoAndroid) phone.getModule(SipVideoAndroid.class, new ModuleBuilder<SipVideoAndroid>() {
            @Override
            public SipVideoAndroid build() {
                return new SipVideoAndroid(phone);
            }
        });
    }

    public void addHandler(SipVideoHandler handler) {
        if (!handlers().contains(handler)) {
            handlers().add(handler);
        }
    }

    public void removeHandler(SipVideoHandler handler) {
        handlers().remove(handler);
    }

    public void queryDeviceList() {
        call("videoDeviceList");
    }

    public void queryCodecList() {
        call("videoCodecList");
    }

    public void setCaptureDevice(Video.VideoDeviceInfo device) {
        call("camera", device.getNano());
    }

    public void setCaptureDeviceOrientation(int orientation) {
        call("cameraOrientation", orientation);
    }

    /** Creates a view that video can be rendered into, known to the engine by its handle. */
    public synchronized RenderSurface createRenderSurface() {
        final Integer handle = (Integer) call("renderSurface");
        final Context context = phone() instanceof SipPhoneAndroid ? ((SipPhoneAndroid) phone()).context() : null;
        final VideoRenderGLES20 view = new VideoRenderGLES20(context);
        mTargets.put(handle, view);
        return new RenderSurface(handle, view);
    }

    public synchronized SurfaceView getRenderTarget(Integer handle) {
        return mTargets.get(handle);
    }

    public void setLocalVideoRenderTarget(Integer handle) {
        call("localTarget", handle);
    }

    public void setIncomingVideoRenderTarget(Integer handle) {
        call("incomingTarget", handle);
    }

    public synchronized void unregisterRenderTarget(Integer handle) {
        call("unregisterTarget", handle);
        mTargets.remove(handle);
    }

    /** Starts the camera; it runs only while the app is in the foreground and the device is interactive. */
    public void startCapture() {
        call("capture", VideoCaptureAndroid.canCapture());
    }

    public void stopCapture() {
        call("capture", false);
    }
}
