// Stand-in for the Rendator SDK: hands video events to the SipVideoHandlers of the phone's video module.
package com.rendator.sdk;

import com.rendator.sdk.android.SipVideoAndroid;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Video.VideoEvents;

final class SipVideoDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"SipVideo".equals(e.module) || !(SipSdk.find(e.handle) instanceof SipPhone)) {
                continue;
            }
            final SipVideo video = SipVideoAndroid.get((SipPhone) SipSdk.find(e.handle));
            for (SipVideoHandler h : video.handlers()) {
                if (e.event instanceof com.rendator.sdk.pb.nano.Video.VideoEvents.VideoDeviceListUpdatedEvent) {
                    h.onVideoDeviceListUpdatedEvent(video, new VideoEvents.VideoDeviceListUpdatedEvent((com.rendator.sdk.pb.nano.Video.VideoEvents.VideoDeviceListUpdatedEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Video.VideoEvents.VideoCodecListUpdatedEvent) {
                    h.onVideoCodecListUpdatedEvent(video, new VideoEvents.VideoCodecListUpdatedEvent((com.rendator.sdk.pb.nano.Video.VideoEvents.VideoCodecListUpdatedEvent) e.event));
                }
            }
        }
    }
}
