/*
 * Bridges the SIP SDK's audio object and Android's AudioManager for calls. It picks the active
 * capture device from SDK device-list events, applies echo, noise, voice-activity, gain and DSCP
 * settings to that device, and publishes the resulting output, mute and headset state to the phone
 * controller's events. The constructor only obtains AudioManager and the media-button component.
 * start() must run before most other methods, because it sets the controller, settings and SDK
 * audio fields and builds the gain settings. stop() detaches from the SDK and clears cached
 * device, codec and mute state, while destroy() separately detaches the settings observer.
 */
package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.MediaButtonReceiver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipAudioHandler.SipAudioHandlerAdapter;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Audio.AudioCodecInfo;
import com.rendator.sdk.pb.Audio.AudioDeviceInfo;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioCodecListUpdatedEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceListUpdatedEvent;
import com.rendator.sdk.pb.Audio.GainSettings;
import com.rendator.sdk.pb.Media;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Receives audio-focus changes once requestAudioFocus passes it to AudioManager, and media-setting
 * changes once start() attaches it as an observer.
 */
public class SoundManager implements OnAudioFocusChangeListener, ISettingsObserver {

    public static final int STREAM_BLUETOOTH_SCO = 6;
    public static final int MODE_IN_COMMUNICATION = 3;

	private static final String LOG_TAG = "SoundManager";

	/**
	 * Tri-state caches shared by all instances: -1 means not yet probed, 0 unavailable, 1
	 * available. Each probe writes 0 before trying, so a failed probe is remembered as
	 * unavailable.
	 */
	private static int mIsAudioEffectAvailable = -1;
	private static int mIsAcousticEchoCancelerAvailable = -1;
	private static int mIsAutomaticGainControlAvailable = -1;
	private static int mIsNoiseSuppressorAvailable = -1;
	private static int mIsLowLatencyFeatureAvailable = -1;

	/**
	 * Null until the first codec list event and again after stop(); getCodecs uses null to decide
	 * whether to queue the caller.
	 */
	private List<AudioCodecInfo> codecs;
	private Audio.AudioDeviceInfo mAudioDevice;
	/**
	 * Device that was active before the latest device-list update, used to detect whether that
	 * device or another one disappeared.
	 */
	private Audio.AudioDeviceInfo mPreviousActiveAudioDevice;
	private List<Audio.AudioDeviceInfo> mAudioDevices;
	/**
	 * Callers that asked for codecs before the list arrived; drained and cleared by the codec
	 * event, and cleared by stop().
	 */
	private final List<AudioCodecCallback> onCodecsReady = new ArrayList<AudioCodecCallback>();

	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private SipAudioHandler.SipAudioHandlerAdapter mAudioHandler;
	/**
	 * Bound to the looper of the thread that constructs this object; mute notifications are posted
	 * here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Null until hasEarpiece first runs, then holds its cached answer.
	 */
	private Boolean mHasEarpiece = null;
	private GainSettings mGainSettings;
	private boolean mHeadsetOn;
	/**
	 * Device IDs from the previous device-list event; null before the first one, which makes
	 * isNewDeviceAdded report true.
	 */
	private List<Integer> mPreviousAudioDevicesList;
	private boolean mIsVideoCall;
	/**
	 * Ring-stream volume saved before muting for a wired headset; -1 means nothing is saved.
	 */
	private int mNativeRingVolume = -1;

	// android framework members
	private final AudioManager mAudioManager;
	private final ComponentName mMediaButtonReceiver;

    private boolean mMicMuted = false;
    private boolean mSpeakerOn = false;
    /**
     * Speakerphone state captured by saveSpkPhState and put back by changeSpkPhState(true, ...).
     */
    private boolean mSpeakerphoneBackgroundState = false;

	private SipAudioAndroid mAudio = null;

	public interface AudioCodecCallback {
		void onCodecsLoaded(List<Audio.AudioCodecInfo> codecInfos);
	}

	private class AudioHandlerAdapter extends SipAudioHandlerAdapter {
		@Override
		public void onAudioDeviceListUpdatedEvent(SipAudio audio, AudioDeviceListUpdatedEvent msg) {
			Log.i(LOG_TAG, "onAudioDeviceListUpdatedEvent");
			mAudioDevices = msg.getDeviceInfoList();
			if (mAudioDevices.isEmpty()) {
				Log.e(LOG_TAG, "Unable to retrieve mAudio device");
			} else {
				AudioDeviceInfo wiredDevice = null;
				AudioDeviceInfo btDevice = null;
				AudioDeviceInfo speakerDevice = null;
				// Captured before mAudioDevice is reset, because the removal checks below compare
				// IDs against it.
				mPreviousActiveAudioDevice = mAudioDevice;
				mAudioDevice = null;

                // When several devices share a kind, the last one in the list wins for that kind.
                for (AudioDeviceInfo deviceInfo : mAudioDevices) {
					if (isWiredHeadset(deviceInfo)) {
						wiredDevice = deviceInfo;
					} else if (deviceInfo.getRole() == 4) {
						btDevice = deviceInfo;
					} else if (deviceInfo.getRole() == 2) {
						speakerDevice = deviceInfo;
					}
				}

				// Also true when the list changed in other ways or not at all, as long as the
				// previous device is still listed; the earlier device is then kept.
				if ((isInactiveDeviceRemoved())) {
					// inactive device disconnected

					for (AudioDeviceInfo deviceInfo : mAudioDevices) {
						if (mPreviousActiveAudioDevice.getId() == deviceInfo.getId()){
							// restore back the previous A.D. which was active before device plugged out
							mAudioDevice = deviceInfo;
							break;
						}
					}

				} else if (((btDevice != null) && ((mPreviousAudioDevicesList == null) || (!mPreviousAudioDevicesList.contains(btDevice.getId())))) || (isActiveDeviceRemoved())) {
					// bluetooth was connected or previous active device was removed
					mAudioDevice = btDevice;
				} else if (((wiredDevice != null) && ((mPreviousAudioDevicesList == null) || (!mPreviousAudioDevicesList.contains(wiredDevice.getId())))) || (isActiveDeviceRemoved())) {
					// wired headset was connected or previous active device was removed
					mAudioDevice = wiredDevice;
				}

				// Speaker is preferred only while speaker output was active or a video call is
				// flagged; with no role-2 device the first listed device is used.
				if (mAudioDevice == null) {
					if (mSpeakerOn || mIsVideoCall) {
						mAudioDevice = (speakerDevice != null) ? speakerDevice : mAudioDevices.get(0);
					} else {
						mAudioDevice = mAudioDevices.get(0);
					}
				}

				// The SDK is told first; setAudioCaptureDevice then reapplies effects and gain and
				// publishes the output for the same device.
				audio.setCaptureDevice(mAudioDevice);
				setAudioCaptureDevice(mAudioDevice);

				mController.getPhoneCtrl().getEvents().setWiredHeadsetConnected(wiredDevice != null);
				mController.getPhoneCtrl().getEvents().setBluetoothConnected(btDevice != null ? true : false);
			}
			// Rebuilt on every event, so the next event compares against this one; an empty list
			// leaves mAudioDevice unchanged but still replaces the ID list.
			mPreviousAudioDevicesList = new ArrayList<Integer>();
			for(AudioDeviceInfo devinfo : mAudioDevices){
				mPreviousAudioDevicesList.add(devinfo.getId());
			}
		}

		@Override
		public void onAudioCodecListUpdatedEvent(SipAudio api, AudioCodecListUpdatedEvent msg) {
			// Pending callbacks run once with the new list and are then dropped; later callers get
			// the codecs directly from getCodecs.
			codecs = msg.getCodecInfoList();
			for (AudioCodecCallback cb : onCodecsReady) {
				cb.onCodecsLoaded(codecs);
			}
			onCodecsReady.clear();
		}

		@Override
		public void onAudioDeviceVolumeEvent(SipAudio api, Audio.AudioEvents.AudioDeviceVolumeEvent msg) {
			Log.i(LOG_TAG, "Old mute state is: " + mMicMuted + ", new state will be: " + msg.getMicMuted() );
            // Keeps the local mute flag in step with mute changes reported by the SDK before
            // notifying listeners.
            mMicMuted = msg.getMicMuted();
			notifyMuteOnMainThread();
		}
	}

	// maps an output to the SDK device role: 1 earpiece, 2 speakerphone, 3 ringtone, 4 bluetooth
	private int convertAudioOutputToRole(EPhoneAudioOutput value) {
		// Unmatched outputs such as eDefault give 0, and earpiece and wired headset share role 1.
		int audioOutput = 0;
		switch (value) {
			case eSpeakerPhone:
				audioOutput = 2;
				break;
			case eHandsetEarpiece:
			case eWiredHeadset:
				audioOutput = 1;
				break;
			case eRingtone:
				audioOutput = 3;
				break;
			case eBluetooth:
				audioOutput = 4;
				break;
			default:
				break;
		}

		return audioOutput;
	}

	/** Plays sound on the chosen output */
	public int playSound(EPhoneAudioOutput output, String fileName, boolean loop) {
		Log.d(LOG_TAG, "playSound output: " + output);
		return mAudio.playSound(convertAudioOutputToRole(output), fileName, loop);
	}

	/** Stops the sound with the given handle */
	public void stopSound(int soundAudioHandle) {
		Log.d(LOG_TAG, "stopSound");
		mAudio.stopPlaySound(soundAudioHandle);
	}

	/**
	 * Package-private constructor. It publishes this instance through MediaButtonReceiver's static
	 * field and logs hardware effect support, which fills the static caches.
	 */
	SoundManager() {
		// admit media button events
        // static variable
		MediaButtonReceiver.mSoundManager = this;

		mAudioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
		mMediaButtonReceiver = new ComponentName(Utils.getPackageName(), MediaButtonReceiver.class.getName());
		showHWAudioEffectsSupportedbyDevice();
	}

    /**
     * Order matters: controller, settings and mAudio must be set before the handler and setters
     * use them, and the handler is added before queryCodecList and queryDeviceList so the
     * resulting list events reach it.
     */
    public void start() {
		mController = SipStackManager.getInstance().getController();
		mSettingsCtrl = SipStackManager.getInstance().getSettingsCtrl();
		mAudio = SipAudioAndroid.get(PhoneHolder.get());
		mAudioHandler = new AudioHandlerAdapter();
		mAudio.addHandler(mAudioHandler);
		mAudio.queryCodecList();
		mAudio.queryDeviceList();
		setQosMediaAudioValue();
		mSettingsCtrl.attachObserver(this, ESettingGroup.MediaSettings);

		// mGainSettings exists only after this point; setSpeakerGainLevel and setMicGainLevel
		// dereference it.
		mGainSettings = new GainSettings();
		mGainSettings.setRxConfig(new GainSettings.GainConfig());
		mGainSettings.setTxConfig(new GainSettings.GainConfig());
		mGainSettings.setSpkConfig(new GainSettings.SpeakerGainConfig());
		setGainMode();
    }

    public void destroy() {
		mSettingsCtrl.detachObserver(this);
    }

	/**
	 * Leaves the settings observer attached; destroy() removes it. mAudio becomes null, so methods
	 * that call it without a null check must not run until start() runs again.
	 */
	public void stop() {
		mAudio.removeHandler(mAudioHandler);
		mAudio = null;
		mAudioDevices = null;
		codecs = null;
		onCodecsReady.clear();
        mMicMuted = false;
        mSpeakerOn = false;
		// Drops pending mute notifications so none fire after stop.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * A role-1 device counts as a wired headset only by its friendly-name prefix; other role-1
	 * devices are treated as the earpiece.
	 */
	private boolean isWiredHeadset(AudioDeviceInfo deviceInfo) {
		return deviceInfo.getRole() == 1
				&& deviceInfo.getFriendlyName().startsWith("Wired");
	}

	/**
	 * True only when a previous active device exists, no new bluetooth or wired device appeared,
	 * and the previous device's ID is absent from the new list.
	 */
	private boolean isActiveDeviceRemoved(){
		if((mPreviousActiveAudioDevice != null) && (!isNewDeviceAdded())) {
			for(AudioDeviceInfo deviceInfo : mAudioDevices){
				if(mPreviousActiveAudioDevice.getId() == deviceInfo.getId()){
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * True when nothing new was plugged in and the previously active device is still listed,
	 * meaning whatever changed was not the active device.
	 */
	private boolean isInactiveDeviceRemoved(){

		if (!isNewDeviceAdded() && mPreviousActiveAudioDevice != null) {
			for(AudioDeviceInfo deviceInfo : mAudioDevices){
				if(mPreviousActiveAudioDevice.getId() == deviceInfo.getId()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only newly appearing bluetooth (role 4) or wired-headset IDs count; a new speaker or
	 * earpiece ID returns false.
	 */
	private boolean isNewDeviceAdded() {
		if(mPreviousAudioDevicesList != null) {
			for (AudioDeviceInfo deviceInfo : mAudioDevices) {
				if (!mPreviousAudioDevicesList.contains(deviceInfo.getId())) {
					if ((deviceInfo.getRole() == 4)
							|| (isWiredHeadset(deviceInfo))) {
						return true;
					}
				}
			}
		} else {

			// when starting app we don't have previous dev list, so return true
			return true;
		}
		return false;
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	/**
	 * Null input only logs. Otherwise it reapplies every effect and the gain, then publishes the
	 * output type. mAudioDevice must also be non-null, because the setters read its role.
	 */
	public void setAudioCaptureDevice(final AudioDeviceInfo device) {
		if (device == null) {
			Log.e(LOG_TAG, "Missing Audio device");
		} else {
			// Set before setNoiseSuppressionMode and setGainMode, which both branch on it.
			mHeadsetOn = isWiredHeadset(device);
			showHWAudioEffectsSupportedbyDevice();
			setNoiseSuppressionMode();
			setEchoCancellationMode();
			setVad();
			setAutomaticGainControlMode();
			setGainMode();

			mapAudioStates(device);
			Log.i(LOG_TAG, "output device: " + device.getFriendlyName() + ", role: " + device.getRole());
			Log.i(LOG_TAG, "Audio capture device used is " + mAudioDevice + " role = " + mAudioDevice.getRole());

		}

    }

	/**
	 * Role 3 and unknown roles publish eDefault. mSpeakerOn is cleared first and set only for role
	 * 2, so it reflects the last device mapped here.
	 */
	private void mapAudioStates(AudioDeviceInfo device) {
		EPhoneAudioOutput value = EPhoneAudioOutput.eDefault;
        mSpeakerOn = false;
		switch (device.getRole()) {
			case 1:
				value = EPhoneAudioOutput.eHandsetEarpiece;
				if (device.getFriendlyName().startsWith("Wired"))
					value = EPhoneAudioOutput.eWiredHeadset;
				break;
			case 2:
				value = EPhoneAudioOutput.eSpeakerPhone;
                mSpeakerOn = true;
                break;
			case 4:
				value = EPhoneAudioOutput.eBluetooth;
				break;
		}
		mController.getPhoneCtrl().getEvents().setPhoneAudioOutputVariable(value);
	}

	/**
	 * With cancellation on, the hardware canceller is enabled unless software is forced; with it
	 * off, the SDK mode for the device's role is set to 0.
	 */
	public void setEchoCancellationMode() {
		if(mSettingsCtrl.getBool(ESetting.EchoCancellation)) {
			if (mSettingsCtrl.getBool(ESetting.ForceSoftwareAEC)) {
				mAudio.setHardwareEchoCancellationEnabled(false);
				Log.i(LOG_TAG, "SW Echo Cancelation enabled for: " + mAudioDevice + " role = " + mAudioDevice.getRole());
			} else {
				mAudio.setHardwareEchoCancellationEnabled(true);
			}
		} else {
			mAudio.setEchoCancellationMode(mAudioDevice.getRole(), 0);
		}
	}

	/**
	 * Acts only when NoiseReduction is on. Hardware suppression is used when software is not
	 * forced and the platform reports a suppressor. Otherwise a software mode comes from the
	 * speaker setting while speaker output is on, and from the headset setting for headsets and
	 * any other device.
	 */
	public void setNoiseSuppressionMode() {
		if(mSettingsCtrl.getBool(ESetting.NoiseReduction)) {
			int mode = 0;
			if (!mSettingsCtrl.getBool(ESetting.ForceSoftwareNS) && isNoiseSuppressorAvailable()){
				mAudio.setHardwareNoiseSuppressionEnabled(true);
				Log.i(LOG_TAG, "HW Noise suppression: is enabled ");
			} else {
				if (mHeadsetOn) {
					int ns = mSettingsCtrl.getInt(ESetting.NSModeHeadset);
					mode = toNSMode(ns, ESetting.NSModeHeadset);
				} else if (mSpeakerOn) {
					int ns = mSettingsCtrl.getInt(ESetting.NSModeSpeaker);
					mode = toNSMode(ns, ESetting.NSModeSpeaker);
				} else {
					int ns = mSettingsCtrl.getInt(ESetting.NSModeHeadset);
					mode = toNSMode(ns, ESetting.NSModeHeadset);
				}
				mAudio.setNoiseSuppressionMode(mAudioDevice.getRole(), mode);
				Log.i(LOG_TAG, "SW Noise suppression enabled for : " + mAudioDevice + " role = " + mAudioDevice.getRole() + " Mode is " + mode);
			}
		}
	}

	/**
	 * Mirrors the setting into the hardware AGC flag without checking
	 * isAutomaticGainControlAvailable.
	 */
	public void setAutomaticGainControlMode() {
		if(mSettingsCtrl.getBool(ESetting.AutoGainControl)) {
			mAudio.setHardwareAutomaticGainControlEnabled(true);
		} else {
			mAudio.setHardwareAutomaticGainControlEnabled(false);
		}
	}

	/**
	 * Per device role: 1 turns voice activity detection on, 0 turns it off.
	 */
	private void setVad() {
		if (mSettingsCtrl.getBool(ESetting.Vad)) {
			mAudio.setVadMode(mAudioDevice.getRole(), 1);
		} else {
			mAudio.setVadMode(mAudioDevice.getRole(), 0);
		}
	}

	/**
	 * Values 1 to 4 pass through and anything else, e.g. 7 or -1, becomes 0; the setting argument
	 * does not affect the result.
	 */
	private int toNSMode(int ns, ESetting setting) {
		switch (ns) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			default:
				return 0;
		}
	}

	public void setDevice() {
	}

	/**
	 * Reapplies effects and gain to the current device; onSettingsChanged calls it after echo or
	 * noise settings change.
	 */
	public void setAudioDeviceParameters() {
		setAudioCaptureDevice(mAudioDevice);
	}

	public boolean isWiredHeadsetOn() {
		return mAudioManager.isWiredHeadsetOn();
	}

	/**
	 * Reads the stream type from the SDK's media stack settings; getInCallStream uses it for
	 * volume and focus calls.
	 */
	public int getPlaybackStream() {
		Media.MediaStackSettings mediaStackSettings = MediaManager.get(PhoneHolder.get()).getSettings();
		return mediaStackSettings.getNano().streamType;
	}

	/**
	 * Either answers at once with the cached list or queues the callback until the codec list
	 * event; stop() discards queued callbacks.
	 */
	public void getCodecs(AudioCodecCallback codecCallback) {
		if (codecs != null)
			codecCallback.onCodecsLoaded(codecs);
		else
			onCodecsReady.add(codecCallback);
	}

	public boolean isSpeakerphoneOn() {
		return mAudioManager.isSpeakerphoneOn();
	}

	/**
	 * Checks whether given device has earpiece or no. The result is
	 * cached after the first check.
	 */
	public boolean hasEarpiece() {
		// Cached after the first call, including the false written when reflection fails.
		if(mHasEarpiece != null) {
			return mHasEarpiece;
		}

		try {
			// The AudioManager method and field are looked up by reflection, so their absence
			// surfaces as an exception that is caught below and treated as no earpiece.
			Method m = AudioManager.class.getMethod("getDevicesForStream", new Class[] { int.class });
			Field f = AudioManager.class.getField("DEVICE_OUT_EARPIECE");
			int earPiece = f.getInt(null);
			int devices = (Integer) m.invoke(mAudioManager,
					new Object[] { AudioManager.STREAM_VOICE_CALL });

			// Bit test: with an earpiece bit of 0x1 and a device mask of 0x3 the masked value
			// equals the bit, giving true; a mask of 0x2 gives false.
			if((devices & earPiece) == earPiece) {
				mHasEarpiece = true;
			}
			else {
				mHasEarpiece = false;
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Error while checking earpiece! ", e);
			mHasEarpiece = false;
		}
		return mHasEarpiece;
	}

	/**
	 * Does nothing before start() or after stop(); otherwise the SDK, the local flag and listeners
	 * are updated together.
	 */
	public void setMicrophoneMute(boolean mute) {
		SdkLog.logArgs(mute);
		if(mAudio != null) {
			mAudio.setMicMute(mute);
            mMicMuted = mute;
			notifyMuteOnMainThread();
		}
	}

	public boolean isMicrophoneMuted() {
		return mMicMuted;
	}

	public void toggleMicMuted() {
		setMicrophoneMute(!mMicMuted);
	}

    /**
     * Posted rather than called directly so the controller is told on the handler's thread; the
     * checks cover a controller or events object that is absent when it runs.
     */
    private void notifyMuteOnMainThread() {
    	mHandler.post(new Runnable() {
			@Override public void run() {
				if(mController != null && mController.getPhoneCtrl() != null &&  mController.getPhoneCtrl().getEvents() != null)
					mController.getPhoneCtrl().getEvents().onMicrophoneMuteChanged();
			}
		});
    }

    public void showHWAudioEffectsSupportedbyDevice() {
		Log.i(LOG_TAG,"HW AEC: " + (isAcousticEchoCancelerAvailable() ? "supported" : "unsupported"));
		Log.i(LOG_TAG,"HW NS: " + (isNoiseSuppressorAvailable() ? "supported" : "unsupported"));
		Log.i(LOG_TAG,"HW AGC: " + (isAutomaticGainControlAvailable() ? "supported" : "unsupported"));
		Log.i(LOG_TAG,"HW LowLatency: " + (isLowLatencyFeatureAvailable() ? "supported" : "unsupported"));

	}


	/**
	 * Checks if system has minimal support to use audio effects.
	 */
	public static boolean isAudioEffectAvailable() {
		// A Class.forName failure leaves 0 cached, so the probe never repeats.
		if(mIsAudioEffectAvailable == -1) {
			mIsAudioEffectAvailable = 0;
			String className = "android.media.audiofx.AudioEffect";
			try {
				Class.forName(className);
				mIsAudioEffectAvailable = 1;
			} catch (Exception e) {	}
		}
		return mIsAudioEffectAvailable == 1;
	}

	/**
	 * Checks whether given device has Noise Suppressor or not.
	 * @return true if NoiseSuppressor is present and false if it is not supported
	 */
	public static boolean isNoiseSuppressorAvailable() {
		if(mIsNoiseSuppressorAvailable == -1) {
			mIsNoiseSuppressorAvailable = 0;
			try {
				String className = "android.media.audiofx.NoiseSuppressor";
				Class<?> c = Class.forName(className);
				Method method = c.getMethod("isAvailable");
				// invoke(null) works because isAvailable is static; any reflection or cast failure
				// keeps the cached 0.
				mIsNoiseSuppressorAvailable = (Boolean)method.invoke(null) ? 1 : 0;
			} catch (Exception e) {}
		}
		return mIsNoiseSuppressorAvailable == 1;
	}

	/**
	 * Checks whether given device has AutomaticGainControl implementation or not.
	 * @return true if AutomaticGainControl is present and false if it is not supported
	 */
	public static boolean isAutomaticGainControlAvailable() {
		if(mIsAutomaticGainControlAvailable == -1) {
			mIsAutomaticGainControlAvailable = 0;
			try {
				String className = "android.media.audiofx.AutomaticGainControl";
				Class<?> c = Class.forName(className);
				Method method = c.getMethod("isAvailable");
				mIsAutomaticGainControlAvailable = (Boolean)method.invoke(null) ? 1 : 0;
			} catch (Exception e) {	}
		}
		return mIsAutomaticGainControlAvailable == 1;
	}

	/**
	 * Checks whether given device has Acoustic Echo Canceler implementation or not.
	 * @return true if AcousticEchoCanceler is present and false if it is not supported
	 */
	public static boolean isAcousticEchoCancelerAvailable() {
		if(mIsAcousticEchoCancelerAvailable == -1) {
			mIsAcousticEchoCancelerAvailable = 0;
			try {
				String className = "android.media.audiofx.AcousticEchoCanceler";
				Class<?> c = Class.forName(className);
				Method method = c.getMethod("isAvailable");
				mIsAcousticEchoCancelerAvailable = (Boolean)method.invoke(null) ? 1 : 0;
			} catch (Exception e) {	}
		}
		return mIsAcousticEchoCancelerAvailable == 1;
	}
	
	/**
	 * Uses the package manager's system-feature check, cached after the first call like the
	 * reflection probes.
	 */
	public static boolean isLowLatencyFeatureAvailable() {
		if(mIsLowLatencyFeatureAvailable == -1) {
			mIsLowLatencyFeatureAvailable = 0;
			boolean hasLowLatencyFeature = Utils.getContext().getPackageManager().hasSystemFeature("android.hardware.audio.low_latency");
			if(hasLowLatencyFeature) {
				mIsLowLatencyFeatureAvailable = 1;
			}
		}
		return mIsLowLatencyFeatureAvailable == 1;
	}

	/**
	 * bRestore true restores the state saved by saveSpkPhState, except while a native call is in
	 * progress; bRestore false applies bState directly.
	 */
	public void changeSpkPhState(boolean bRestore, boolean bState)
    {
        if (bRestore)
        {
            if (! mController.getPhoneCtrl().getEvents().isNativeCallInProgress())
                mAudioManager.setSpeakerphoneOn(mSpeakerphoneBackgroundState);
        }
        else
        {
            mAudioManager.setSpeakerphoneOn(bState);
        }
    }

	public void saveSpkPhState()
    {
        mSpeakerphoneBackgroundState = mAudioManager.isSpeakerphoneOn();
    }

	/**
	 * Goes through the singleton's sound manager rather than this instance, and returns 0 when
	 * none is registered.
	 */
	public int getInCallStream() {
		int incallStream = 0;
		SoundManager soundMgr = SipStackManager.getInstance().getSoundManager();
		if(soundMgr != null) {
			incallStream = soundMgr.getPlaybackStream();
		}
		Log.i(LOG_TAG, "ICS3: " + incallStream);
		return incallStream;
	}

	/**
	 * On Android N and later the volume changes only if notification policy access is granted;
	 * otherwise nothing happens. Earlier versions adjust unconditionally.
	 */
	public void increaseVolume() {
		NotificationManager notificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (notificationManager.isNotificationPolicyAccessGranted()) {
				mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
			}
		} else {
			mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
	}

	public void decreaseVolume() {
		NotificationManager notificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (notificationManager.isNotificationPolicyAccessGranted()) {
				mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
			}
		} else {
			mAudioManager.adjustStreamVolume(getInCallStream(), AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
		}
	}

	/**
	 * On M and later, muting goes through adjustStreamVolume and does nothing without notification
	 * policy access; older versions use setStreamMute.
	 */
	public void setStreamMute(boolean state) {
		NotificationManager notificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (notificationManager.isNotificationPolicyAccessGranted()) {
				mAudioManager.adjustStreamVolume(getInCallStream(), state ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
			}
		} else {
			mAudioManager.setStreamMute(getInCallStream(), state);
		}
    }

	/**
	 * Maps the requested output to a role, with every output other than speaker and bluetooth
	 * mapping to 1, and activates the first listed device with that role. Earpiece and wired
	 * headset therefore cannot be told apart here. Does nothing before the device list arrives,
	 * after stop(), or when no device has the role.
	 */
	public void setAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
		Log.i(LOG_TAG, "setAudioOutput - " + mAudioManager.getMode() + " " + phoneAudioOutput.name());

		if (mAudioDevices != null) {
			int deviceRole = 0;
			switch (phoneAudioOutput) {
				case eSpeakerPhone:
					deviceRole = 2;
					break;
				case eWiredHeadset:
					deviceRole = 1;
					break;
				case eBluetooth:
					deviceRole = 4;
					break;
				default:
					deviceRole = 1;
					break;
			}
			for (AudioDeviceInfo audioDeviceInfo : mAudioDevices) {
				if (audioDeviceInfo.getRole() == deviceRole) {
                    mAudioDevice = audioDeviceInfo;
					mAudio.setCaptureDevice(mAudioDevice);
					setAudioCaptureDevice(audioDeviceInfo);
					break;
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	public void requestAudioFocus() {
		Log.v(LOG_TAG, "requestAudioFocus - " + getInCallStream());
		int ret;
		// Requests exclusive transient focus when Utils.isCompatible(19) holds, and plain
		// transient focus otherwise. A refused request is only logged, and the rest still runs.
		if(Utils.isCompatible(19)) {
			ret = mAudioManager.requestAudioFocus(this, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
		} else {
			ret = mAudioManager.requestAudioFocus(this, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		if (ret == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Log.w(LOG_TAG, "Was not granted mAudio focus");
		}
		try {
			mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Listeners learn the stream even if focus was not granted.
		mController.getPhoneCtrl().getEvents().onAudioStreamChanged(getInCallStream());
	}

	public void releaseAudioFocus() {
		Log.v(LOG_TAG, "Releasing Audio Focus");
		try {
			mAudioManager.abandonAudioFocus(this);
			mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Integer.MIN_VALUE is sent in place of a stream type to signal that focus was released.
		mController.getPhoneCtrl().getEvents().onAudioStreamChanged(Integer.MIN_VALUE);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.w(LOG_TAG,"onAudioFocusChange "+focusChange);
		// With no calls, any focus change releases focus. During calls, a permanent or transient
		// loss triggers a new request, and other changes are ignored.
		if(mController.getPhoneCtrl().getEvents().getCallCount() < 1) {
			releaseAudioFocus();
		} else if(focusChange == AudioManager.AUDIOFOCUS_LOSS ||
				focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			requestAudioFocus();
		}
	}

	public void setIsVideoCall(boolean isVideoCall) {
		mIsVideoCall = isVideoCall;
	}

	/**
	 * Buckets a linear gain into dB: 0.25 or less gives -31, up to 0.5 gives -15, below 1.5 gives
	 * -3, and 1.5 or more gives 0. For example, 0.5 gives -15 and 1.0 gives -3.
	 */
	public int linear2dB(float  gain)
	{
		int dB = 0;

		if(gain <= 0.25) {
			dB = -31;
		} else if(gain <= 0.5) {
			dB = -15;
		} else if(gain >0.5 && gain <1.5) {
			dB = -3;
		} else {
			dB = 0;
		}


		return dB;
	}

	/**
	 * Below 1.5 gives 1, below 2 gives 5, otherwise 10; e.g. 1.0 gives 1, 1.8 gives 5 and 2.0
	 * gives 10.
	 */
	public int linear2Compression(float  gain)
	{
		int compression = 0;

		if(gain < 1.5) {
			compression = 1;
		} else if(gain < 2) {
			compression = 5;
		} else {
			compression = 10;
		}

		return compression;
	}

	/**
	 * Sends 0 when QoS is off. When it is on, the audio DSCP wins if positive, else the RTP DSCP
	 * is used; e.g. audio 0 and RTP 34 sends 34. Skipped before start() or after stop().
	 */
	private void setQosMediaAudioValue(){
		if(mAudio != null) {
			int qosMediaAudio = 0;

			if(mSettingsCtrl.getBool(ESetting.Qos)){
				if (mSettingsCtrl.getInt(ESetting.QosAudioDscpValue) > 0) {
					qosMediaAudio = mSettingsCtrl.getInt(ESetting.QosAudioDscpValue);
				} else {
					qosMediaAudio = mSettingsCtrl.getInt(ESetting.QosRtpDscpValue);
				}
			}

			mAudio.SetAudioDscp(qosMediaAudio);
		}
	}

	// gain config modes: 0 off, 3 compression
	public void setGainMode() {
		// With AudioGainSet, the transmit level is the headphone level when the headset flag is
		// set, a fixed 10 for speakerphone, or the main level. It maps to level*3-30 dB with
		// compression equal to the level: level 10 gives 0 dB and 10, level 4 gives -18 dB and 4.
		if( mSettingsCtrl.getBool(ESetting.AudioGainSet)) {
			int mic_setting_level = 0;

			if(mHeadsetOn) {
				mic_setting_level = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
			} else {
				IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
				if(phoneCtrlEvents.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
					mic_setting_level = 10;
				} else {
					mic_setting_level = mSettingsCtrl.getInt(ESetting.AudioGainMain);
				}
			}
			int micGaindB = mic_setting_level * 3 - 30;
			int micGainComp = mic_setting_level * 1;

			mGainSettings.setTxConfig(
					new GainSettings.GainConfig()
							.setMode(3)
							.setTargetLeveldB(micGaindB)
							.setCompressionGaindB(micGainComp)
			);

		} else {
			// Without AudioGainSet the linear microphone gain is bucketed; speakerphone overrides
			// it to 0 dB and, from gain 1, compression 1.
			float micGain = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);
			int micGaindB = linear2dB(micGain);

			IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
			if(phoneCtrlEvents.getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
				micGain = 1;
				micGaindB = 0;
			}

			mGainSettings.setTxConfig(
					new GainSettings.GainConfig()
							.setMode(3)
							.setTargetLeveldB(micGaindB)
							.setCompressionGaindB(linear2Compression(micGain))
			);
		}

		float spkGain = mSettingsCtrl.getFloat(ESetting.SpeakerGain);
		int spkGaindB = linear2dB(spkGain);
		// Receive gain is switched on (mode 3) only above linear 1. For example, 2.0 gives mode 3,
		// 0 dB and compression 10, while 1.0 gives mode 0, -3 dB and 1.
		if(spkGain > 1) {
			mGainSettings.setRxConfig(
					new GainSettings.GainConfig()
							.setMode(3)
							.setTargetLeveldB(spkGaindB)
							.setCompressionGaindB(linear2Compression(spkGain))
			);
		} else {
			mGainSettings.setRxConfig(
					new GainSettings.GainConfig()
							.setMode(0)
							.setTargetLeveldB(spkGaindB)
							.setCompressionGaindB(linear2Compression(spkGain))
			);
		}

		// Pushed to the SDK only while started; mGainSettings itself must already exist.
		if (mAudio != null) {
			mAudio.setGainSettings(mGainSettings);
		}
	}

	/**
	 * Uses the same level*3-30 mapping as setGainMode, e.g. level 6 gives -12 dB and compression
	 * 6. It only updates mGainSettings and calls nothing in the SDK.
	 */
	public void setSpeakerGainLevel(int level) {
		Log.d(LOG_TAG, "setSpeakerGainLevel, level : " + level);
		int spkGainDB = level * 3 - 30;
		int spkGainComp = level * 1;

		mGainSettings.setRxConfig(
				new GainSettings.GainConfig()
						.setMode(3)
						.setTargetLeveldB(spkGainDB)
						.setCompressionGaindB(spkGainComp)
		);
	}

	/**
	 * Compression here is level*3, e.g. level 6 gives -12 dB and 18. Receive gain is set to mode 0
	 * and speaker gain disabled before the whole set is pushed while started.
	 */
	public void setMicGainLevel(int level){
		Log.d(LOG_TAG, "setMicGainLevel, level : " + level);
		int micGainDB = level * 3 - 30;
		int micGainComp = level * 3;

		mGainSettings.setTxConfig(
				new GainSettings.GainConfig()
						.setMode(3)
						.setTargetLeveldB(micGainDB)
						.setCompressionGaindB(micGainComp)
		);

		mGainSettings.setRxConfig(
				new GainSettings.GainConfig()
						.setMode(0)
		);

		mGainSettings.setSpkConfig(new GainSettings.SpeakerGainConfig().setEnabled(false));

		if (mAudio != null) {
			mAudio.setGainSettings(mGainSettings);
		}
	}

	/**
	 * The output comes from the controller's events; speakerphone reads the headphone level and
	 * eDefault the main level.
	 */
	public int getMicGainLevel(){
		IPhoneCtrlEvents phoneCtrlEvents = mController.getPhoneCtrl().getEvents();
		int gain = 0;
		switch(phoneCtrlEvents.getPhoneAudioOutput()) {

			case eHandsetEarpiece:
			case eDefault:
				gain = mSettingsCtrl.getInt(ESetting.AudioGainMain);
				break;
			case eWiredHeadset:
			case eSpeakerPhone:
				gain = mSettingsCtrl.getInt(ESetting.AudioGainHeadphone);
				break;
			case eBluetooth:
				gain = mSettingsCtrl.getInt(ESetting.AudioGainBluetooth);
				break;
			default:
				gain = mSettingsCtrl.getInt(ESetting.AudioGainMain);
		}

		return gain;

	}

	/**
	 * Acts only when the controller or AudioManager reports a wired headset, and on N and later
	 * only with notification policy access. Each call saves the current ring volume, so a second
	 * call before unmuteNativeRingtone saves 0.
	 */
	public void muteNativeRingtoneForWiredHeadset() {
		Log.d(LOG_TAG, "muteNativeRingtoneForWiredHeadset vol = " + mNativeRingVolume);
		NotificationManager notificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (notificationManager.isNotificationPolicyAccessGranted()) {
				setStreamVolume();
			}
		} else {
			setStreamVolume();
		}
	}

	/**
	 * Restores the saved ring volume and resets it to -1. On N and later without policy access
	 * both steps are skipped, so the saved value remains for a later call.
	 */
	public void unmuteNativeRingtone() {
		Log.d(LOG_TAG, "unmuteNativeRingtone vol = " + mNativeRingVolume);
		NotificationManager notificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		AudioManager audioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (notificationManager.isNotificationPolicyAccessGranted()) {
				if(mNativeRingVolume != -1) {
					audioManager.setStreamVolume(AudioManager.STREAM_RING, mNativeRingVolume, 0);
				}
				mNativeRingVolume = -1;
			}
		} else {
			if(mNativeRingVolume != -1) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, mNativeRingVolume, 0);
			}
			mNativeRingVolume = -1;
		}
	}

	/**
	 * Saves the ring volume before zeroing it so that unmuteNativeRingtone can put it back.
	 */
	private void setStreamVolume(){
		if (mController.getPhoneCtrl().getEvents().getWiredHeadsetIsPlugged() || isWiredHeadsetOn()) {
			AudioManager audioManager = (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
			mNativeRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
			Log.d(LOG_TAG, "muteNativeRingtoneForWiredHeadset ringtone volume = " + mNativeRingVolume);
		}
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Gain is rebuilt here only for MicrophoneGain or SpeakerGain changes.
		if(changedSettings.contains(ESetting.MicrophoneGain) || changedSettings.contains(ESetting.SpeakerGain)) {
			setGainMode();
		}
		if(changedSettings.contains(ESetting.Qos) ||
				changedSettings.contains(ESetting.QosAudioDscpValue) ||
				changedSettings.contains(ESetting.QosRtpDscpValue)) {
			setQosMediaAudioValue();

		}
		// While started, any echo or noise setting change reapplies every device effect and the gain.
		if (mAudio != null && (echoSettingsChanged(changedSettings) || nrSettingsChanged(changedSettings))) {
			setAudioDeviceParameters();
		}
	}

	/**
	 * Only these four settings trigger the reapply here; setEchoCancellationMode itself reads
	 * EchoCancellation and ForceSoftwareAEC.
	 */
	private boolean echoSettingsChanged(Set<ESetting> changedSettings) {
		return changedSettings.contains(ESetting.AECMode) || changedSettings.contains(ESetting.AECModeHeadset)
													 			|| changedSettings.contains(ESetting.AECModeSpeaker) || changedSettings.contains(ESetting.EchoCancellation);
	}

	private boolean nrSettingsChanged(Set<ESetting> changedSettings) {
		return changedSettings.contains(ESetting.NoiseReduction);
	}
	
}
