// Stand-in for the Rendator SDK: callbacks of the SipAudio module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.pb.Audio;

public interface SipAudioHandler {
    public void onAudioCodecListUpdatedEvent(SipAudio object, Audio.AudioEvents.AudioCodecListUpdatedEvent event);
    public void onAudioDeviceLevelChangeEvent(SipAudio object, Audio.AudioEvents.AudioDeviceLevelChangeEvent event);
    public void onAudioDeviceListUpdatedEvent(SipAudio object, Audio.AudioEvents.AudioDeviceListUpdatedEvent event);
    public void onAudioDeviceVolumeEvent(SipAudio object, Audio.AudioEvents.AudioDeviceVolumeEvent event);
    public void onPlaySoundCompleteEvent(SipAudio object, Audio.AudioEvents.PlaySoundCompleteEvent event);
    public void onPlaySoundFailureEvent(SipAudio object, Audio.AudioEvents.PlaySoundFailureEvent event);

    /** Gives every callback an empty body, so a subclass overrides only the events it needs. */
    public static class SipAudioHandlerAdapter implements SipAudioHandler {
        public void onAudioCodecListUpdatedEvent(SipAudio object, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {}
        public void onAudioDeviceLevelChangeEvent(SipAudio object, Audio.AudioEvents.AudioDeviceLevelChangeEvent event) {}
        public void onAudioDeviceListUpdatedEvent(SipAudio object, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {}
        public void onAudioDeviceVolumeEvent(SipAudio object, Audio.AudioEvents.AudioDeviceVolumeEvent event) {}
        public void onPlaySoundCompleteEvent(SipAudio object, Audio.AudioEvents.PlaySoundCompleteEvent event) {}
        public void onPlaySoundFailureEvent(SipAudio object, Audio.AudioEvents.PlaySoundFailureEvent event) {}
    }
}
