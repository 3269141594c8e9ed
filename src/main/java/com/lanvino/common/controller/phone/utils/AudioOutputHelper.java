/*
 * Builds a snapshot of the phone's selectable audio outputs and marks which one is playing, then
 * answers lookups against that snapshot. getAvailableDevices queries the passed controller once
 * for wired headset, Bluetooth, earpiece, speakerphone and current output, and returns a set of
 * AudioOutputInfo entries. getActiveDevice, isActive and isAvailable only read such a set and
 * never call the controller, so a fresh getAvailableDevices call is needed to see later state
 * changes. Entries compare by device alone, so a set holds at most one entry per output.
 */
package com.lanvino.common.controller.phone.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.HashSet;
import java.util.Set;

public class AudioOutputHelper
{
    /**
     * Pairs an output with an active flag; equality and hashing use only mDevice, so a probe built
     * from the device alone can find the stored entry, as isActive and isAvailable do.
     */
    public static final class AudioOutputInfo
    {
        public EPhoneAudioOutput mDevice;
        public boolean mIsActive;

        public AudioOutputInfo(@NonNull EPhoneAudioOutput aDevice, boolean aIsActive)
        {
            mDevice = aDevice;
            mIsActive = aIsActive;
        }

        public AudioOutputInfo(@NonNull EPhoneAudioOutput aDevice)
        {
            this(aDevice, false);
        }

        /**
         * Hashes the enum name so it agrees with equals, which compares the device and ignores
         * mIsActive; adding a second entry for the same device to a HashSet keeps the first one.
         */
        @Override
        public int hashCode()
        {
            return mDevice.name().hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if(o instanceof AudioOutputInfo)
            {
                return ((AudioOutputInfo)o).mDevice == mDevice;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return mDevice.name() + (mIsActive ? ": ACTIVE" : ": INACTIVE");
        }
    }

    @NonNull
    public static Set<AudioOutputInfo> getAvailableDevices(@NonNull IPhoneCtrlEvents aPhoneCtrl)
    {
        // Sized to the number of enum values, the most entries the set can hold since each device
        // appears at most once.
        Set<AudioOutputInfo> loAodiOutputs = new HashSet<>(EPhoneAudioOutput.values().length);

        Device.EModel loModel = Utils.getDevice().getModel();
        // True only when telephony is present and the model is one of the two listed; on those
        // models a missing wired headset does not force the speaker flag on.
        boolean lbIs3GTablet = Utils.hasTelephony()
                && (loModel == Device.EModel.SamsungP5110
                || loModel == Device.EModel.SamsungP3100);

        boolean lbHasWiredHeadset = aPhoneCtrl.isWiredHeadsetOn();
        boolean lbHasBluetoothHeadset = aPhoneCtrl.isBluetoothConnected();
        boolean lbHasEarpiece = aPhoneCtrl.hasEarpiece();
        boolean lbIsSpeakerActive = aPhoneCtrl.isSpeakerphoneOn();

        //without a wired headset (and not on a 3G tablet) the speaker is treated as active
        if(!lbHasWiredHeadset && !lbIs3GTablet)
        {
            lbIsSpeakerActive = true;
        }

        // Every active flag below is derived from this single output value, so at most one entry
        // in the result is active. Example: no wired headset on another model with output eDefault
        // marks the speaker active and the earpiece inactive, because the earpiece's eDefault case
        // needs the speaker flag false; with a wired headset, speakerphone off and eDefault, the
        // earpiece is active instead.
        EPhoneAudioOutput loActiveOutput = aPhoneCtrl.getPhoneAudioOutput();
        //-> Check for speaker
        boolean lbSpeakerActive = lbIsSpeakerActive &&
                (loActiveOutput == EPhoneAudioOutput.eSpeakerPhone ||
                        loActiveOutput == EPhoneAudioOutput.eDefault);

        //-> Check for earphone
        boolean lbEarphoneActive = lbHasEarpiece &&
                (loActiveOutput == EPhoneAudioOutput.eHandsetEarpiece ||
                        (!lbIsSpeakerActive && loActiveOutput == EPhoneAudioOutput.eDefault));

        //always add speaker
        loAodiOutputs.add(new AudioOutputInfo(EPhoneAudioOutput.eSpeakerPhone, lbSpeakerActive));

        // The earpiece is listed only when the controller reports one; otherwise isAvailable
        // returns false for it.
        if(lbHasEarpiece)
        {
            loAodiOutputs.add(new AudioOutputInfo(EPhoneAudioOutput.eHandsetEarpiece, lbEarphoneActive));
        }

        if(lbHasWiredHeadset)
        {
            // Active only when the current output is exactly eWiredHeadset; eDefault never selects
            // the headset, and the same holds for Bluetooth below.
            boolean lbIsActive = (loActiveOutput == EPhoneAudioOutput.eWiredHeadset);
            loAodiOutputs.add(new AudioOutputInfo(EPhoneAudioOutput.eWiredHeadset, lbIsActive));
        }

        if(lbHasBluetoothHeadset)
        {
            boolean lbIsActive = (loActiveOutput == EPhoneAudioOutput.eBluetooth);
            loAodiOutputs.add(new AudioOutputInfo(EPhoneAudioOutput.eBluetooth, lbIsActive));
        }

        return loAodiOutputs;
    }

    /**
     * Returns the first entry flagged active, or null when none is; HashSet order is unspecified,
     * but sets from getAvailableDevices carry at most one active entry.
     */
    @Nullable
    public static EPhoneAudioOutput getActiveDevice(@NonNull Set<AudioOutputInfo> aDevices)
    {
        for(AudioOutputInfo audioOutputInfo : aDevices)
        {
            if(audioOutputInfo.mIsActive)
            {
                return audioOutputInfo.mDevice;
            }
        }
        return null;
    }

    /**
     * Locates the stored entry equal to an inactive probe and returns that entry's flag, not the
     * probe's; a device absent from the set gives false.
     */
    public static boolean isActive(@NonNull EPhoneAudioOutput aDevice, @NonNull Set<AudioOutputInfo> aDevices)
    {
        AudioOutputInfo loInfo = new AudioOutputInfo(aDevice);
        if(aDevices.contains(loInfo))
        {
            for(AudioOutputInfo loDeviceInfo : aDevices)
            {
                if(loDeviceInfo.equals(loInfo))
                {
                    return loDeviceInfo.mIsActive;
                }
            }
        }
        return false;
    }

    /**
     * True whenever the set holds an entry for the device, whether or not it is active.
     */
    public static boolean isAvailable(@NonNull EPhoneAudioOutput aDevice, @NonNull Set<AudioOutputInfo> aDevices)
    {
        AudioOutputInfo loInfo = new AudioOutputInfo(aDevice);
        return aDevices.contains(loInfo);
    }
}
