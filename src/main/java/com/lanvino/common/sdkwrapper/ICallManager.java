package com.lanvino.common.sdkwrapper;

/**
 * Names shared by CallManager and the audio screens.
 */
public interface ICallManager {

	/**
	 * The capture device an audio gain / audio test applies to.
	 */
	enum AudioCaptureDevice {
		MIC,
		HEADSET,
		BLUETOOTH
	}
}
