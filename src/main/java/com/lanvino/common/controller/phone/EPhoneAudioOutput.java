package com.lanvino.common.controller.phone;

/**
 * Where call (or ringtone) audio is played.
 */
public enum EPhoneAudioOutput {
	eDefault,
	eHandsetEarpiece,
	eSpeakerPhone,
	eWiredHeadset,
	eBluetooth,
	eRingtone
}
