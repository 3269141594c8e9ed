// Stand-in for the Rendator SDK: the Android audio module (audio processing switches, sounds, the speakerphone).
package com.rendator.sdk.android;

import android.content.Context;
import android.media.AudioManager;

import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Audio;

public class SipAudioAndroid extends SipAudio {

    private final Context mContext;

    private SipAudioAndroid(SipPhone phone) {
        super(phone);
        mContext = phone instanceof SipPhoneAndroid ? ((SipPhoneAndroid) phone).context() : null;
    }

    public static SipAudioAndroid get(final SipPhone phone) {
        return (SipAudioAndroid) phone.getModule(SipAudioAndroid.class, new ModuleBuilder<SipAudioAndroid>() {
            @Override
            public SipAudioAndroid build() {
                return new SipAudioAndroid(phone);
            }
        });
    }

    /** The engine takes the device; on Android, audio goes to the loudspeaker (role 2) through the speakerphone switch. */
    @Override
    public void setCaptureDevice(Audio.AudioDeviceInfo device) {
        super.setCaptureDevice(device);
        if (mContext != null) {
            ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(device.getRole() == 2);
        }
    }

    public void queryCodecList() {
        call("audioCodecList");
    }

    public void queryDeviceList() {
        call("audioDeviceList");
    }

    /** Plays a sound resource ("tone:", "seq:", "silence:" or "file:") on the device of the role. */
    public int playSound(int role, String resourceUri, boolean repeat) {
        final Object handle = call("playSound", role, resourceUri, repeat);
        return handle instanceof Integer ? (Integer) handle : 0;
    }

    public void stopPlaySound(int soundHandle) {
        call("stopPlaySound", soundHandle);
    }

    public void setMicMute(boolean muted) {
        call("micMute", muted);
    }

    public void setGainSettings(Audio.GainSettings settings) {
        call("gain", settings.getNano());
    }

    public void SetAudioDscp(int dscp) {
        call("option", "audioDscp", dscp);
    }

    public void setEchoCancellationMode(int role, int mode) {
        call("option", "echoCancellation", role, mode);
    }

    public void setNoiseSuppressionMode(int role, int mode) {
        call("option", "noiseSuppression", role, mode);
    }

    public void setVadMode(int role, int mode) {
        call("option", "vad", role, mode);
    }

    public void setG729AnnexBMode(boolean enabled) {
        call("option", "g729AnnexB", enabled);
    }

    public void setHardwareAutomaticGainControlEnabled(boolean enabled) {
        call("option", "hwAgc", enabled);
    }

    public void setHardwareEchoCancellationEnabled(boolean enabled) {
        call("option", "hwAec", enabled);
    }

    public void setHardwareNoiseSuppressionEnabled(boolean enabled) {
        call("option", "hwNs", enabled);
    }

    public void setLowLatencyPlayoutEnabled(boolean enabled) {
        call("option", "lowLatencyPlayout", enabled);
    }

    public void setTelephoneEventPayloadType(int payloadType) {
        call("option", "telephoneEventPayloadType", payloadType);
    }
}
