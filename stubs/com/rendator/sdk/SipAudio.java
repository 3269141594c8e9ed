// Stand-in for the Rendator SDK: the phone's audio module (devices, codecs, sounds).
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAudio extends ApiModule {

    private final SipPhone mPhone;
    private final List<SipAudioHandler> mHandlers = new CopyOnWriteArrayList<SipAudioHandler>();

    protected SipAudio(SipPhone phone) {
        mPhone = phone;
    }

    protected Object call(String command, Object... args) {
        return SipSdk.call("Media", command, mPhone.handle(), args);
    }

    List<SipAudioHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipAudioHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipAudioHandler handler) {
        mHandlers.remove(handler);
    }

    public void setCaptureDevice(Audio.AudioDeviceInfo device) {
        call("captureDevice", device.getNano());
    }

    public void setCodecEnabled(int codecId, boolean enabled) {
        call("audioCodecEnabled", codecId, enabled);
    }

    public void setCodecPriority(int codecId, int priority) {
        call("audioCodecPriority", codecId, priority);
    }

    public void setCodecPayloadType(int codecId, int payloadType) {
        call("audioCodecPayloadType", codecId, payloadType);
    }
}
