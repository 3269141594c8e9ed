// Stand-in for the Rendator SDK: callbacks of the SipVideo module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVideo;
import com.rendator.sdk.pb.Video;

public interface SipVideoHandler {
    public void onVideoCodecListUpdatedEvent(SipVideo object, Video.VideoEvents.VideoCodecListUpdatedEvent event);
    public void onVideoDeviceListUpdatedEvent(SipVideo object, Video.VideoEvents.VideoDeviceListUpdatedEvent event);
}
