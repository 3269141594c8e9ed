// Stand-in for the Rendator SDK: the phone's video module (codecs, resolution).
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVideoHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipVideo extends ApiModule {

    private final SipPhone mPhone;
    private final List<SipVideoHandler> mHandlers = new CopyOnWriteArrayList<SipVideoHandler>();

    protected SipVideo(SipPhone phone) {
        mPhone = phone;
    }

    protected SipPhone phone() {
        return mPhone;
    }

    protected Object call(String command, Object... args) {
        return SipSdk.call("Media", command, mPhone.handle(), args);
    }

    protected List<SipVideoHandler> handlers() {
        return mHandlers;
    }

    public void setCodecEnabled(int codecId, boolean enabled) {
        call("videoCodecEnabled", codecId, enabled);
    }

    public void setCodecPriority(int codecId, int priority) {
        call("videoCodecPriority", codecId, priority);
    }

    public void setCodecPayloadType(int codecId, int payloadType) {
        call("videoCodecPayloadType", codecId, payloadType);
    }

    public void SetCodecEncodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
        call("videoCodecHwEncode", codecId, enabled);
    }

    public void SetCodecDecodingHardwareAccelerationEnabled(int codecId, boolean enabled) {
        call("videoCodecHwDecode", codecId, enabled);
    }

    public void setPreferredResolution(int width, int height) {
        call("resolution", width, height);
    }

    public void SetVideoDscp(int dscp) {
        call("option", "videoDscp", dscp);
    }
}
