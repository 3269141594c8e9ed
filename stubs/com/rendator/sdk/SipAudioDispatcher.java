// Stand-in for the Rendator SDK: hands audio events to the SipAudioHandlers of the phone's audio module.
package com.rendator.sdk;

import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio.AudioEvents;
import com.rendator.sdk.pb.Message;

final class SipAudioDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"SipAudio".equals(e.module) || !(SipSdk.find(e.handle) instanceof SipPhone)) {
                continue;
            }
            final SipAudio audio = SipAudioAndroid.get((SipPhone) SipSdk.find(e.handle));
            final Object n = e.event;
            for (SipAudioHandler h : audio.handlers()) {
                if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceListUpdatedEvent) {
                    h.onAudioDeviceListUpdatedEvent(audio, new AudioEvents.AudioDeviceListUpdatedEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceListUpdatedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioCodecListUpdatedEvent) {
                    h.onAudioCodecListUpdatedEvent(audio, new AudioEvents.AudioCodecListUpdatedEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioCodecListUpdatedEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceVolumeEvent) {
                    h.onAudioDeviceVolumeEvent(audio, new AudioEvents.AudioDeviceVolumeEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceVolumeEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceLevelChangeEvent) {
                    h.onAudioDeviceLevelChangeEvent(audio, new AudioEvents.AudioDeviceLevelChangeEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.AudioDeviceLevelChangeEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundCompleteEvent) {
                    h.onPlaySoundCompleteEvent(audio, new AudioEvents.PlaySoundCompleteEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundCompleteEvent) n));
                } else if (n instanceof com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundFailureEvent) {
                    h.onPlaySoundFailureEvent(audio, new AudioEvents.PlaySoundFailureEvent((com.rendator.sdk.pb.nano.Audio.AudioEvents.PlaySoundFailureEvent) n));
                }
            }
        }
    }
}
