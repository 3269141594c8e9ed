/*
 * Keeps the call panel's audio-output controls in step with the phone controller's current audio
 * route, and opens a picker for choosing another output. updateButtonState reads the route and the
 * Bluetooth connection state from Controllers.get().phone. It records a VISIBLE or GONE state for
 * the speaker toggle and for the output button in the activity's button-state map, and sets the
 * output button's icon. showOutputChooser inflates the picker and shows it centered over the given
 * view, and keeps the chooser so dismissOutputChooser can close it later.
 */
package com.lanvino.voip.ui.call;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

public class AudioOutputHandler {
	private static final String TAG = AudioOutputHandler.class.getSimpleName();

	private CallActivity mActivity;
	/**
	 * Set by showOutputChooser and null until the first show, which is why dismissOutputChooser
	 * checks it; each show replaces it with a new chooser.
	 */
	private AudioDeviceChooser mOutputChooser;
	
	public AudioOutputHandler(CallActivity activity) {
		mActivity = activity;
	}
	
	public void updateButtonState() {	
		// Read once, so every branch below works from the same connection state.
		boolean isBluetoothHeadset = Controllers.get().phone.isBluetoothConnected();
		Log.d(TAG, "audio output: " +  Controllers.get().phone.getPhoneAudioOutput().name());
		// Exactly one of the two controls is marked visible. With route eBluetooth, or any route
		// while a Bluetooth headset is connected, the speaker toggle is hidden and the output
		// button shows the icon for the current route. Otherwise the output button is hidden and
		// the speaker toggle's checked state mirrors speakerphone.
		switch (Controllers.get().phone.getPhoneAudioOutput()){
			case eBluetooth:
				// This branch does not consult isBluetoothHeadset; the route alone decides.
				mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker, AbstractCallActivity.EPanelButtonState.GONE);
				mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_bluetooth_spinner);
				mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output, AbstractCallActivity.EPanelButtonState.VISIBLE);
				break;
			case eSpeakerPhone:
				if (isBluetoothHeadset) {
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker, AbstractCallActivity.EPanelButtonState.GONE);
					mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_speaker_spinner);
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output, AbstractCallActivity.EPanelButtonState.VISIBLE);
				} else {
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output, AbstractCallActivity.EPanelButtonState.GONE);
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker, AbstractCallActivity.EPanelButtonState.VISIBLE);
					Log.e("LOG_TAG", "mScreenReference.getPhoneC().isSpeakerphoneOn(): " + Controllers.get().phone.isSpeakerphoneOn());
					mActivity.getCallScreen().callPanel.speaker.setChecked(Controllers.get().phone.isSpeakerphoneOn());
				}
				break;
			// Covers every route other than eBluetooth and eSpeakerPhone; with a headset
			// connected, the output button gets the handset/earpiece icon.
			default:
				if (isBluetoothHeadset) {
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker, AbstractCallActivity.EPanelButtonState.GONE);
					mActivity.getCallScreen().callPanel.output.setImageResource(R.drawable.icon_handset_earpiece_spinner);
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output, AbstractCallActivity.EPanelButtonState.VISIBLE);
				} else {
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.output, AbstractCallActivity.EPanelButtonState.GONE);
					mActivity.getButtonStates().put(mActivity.getCallScreen().callPanel.speaker, AbstractCallActivity.EPanelButtonState.VISIBLE);
					mActivity.getCallScreen().callPanel.speaker.setChecked(Controllers.get().phone.isSpeakerphoneOn());
				}
				break;
		}
	}
	
	public void showOutputChooser(View screenLayout) {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup parentLayout = mActivity.getCallScreenLayout();
		// The call screen layout is passed only for layout params (attach is false); the chooser
		// receives the detached view.
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.audio_output_device_picker, parentLayout, false);
		mOutputChooser = new AudioDeviceChooser(mActivity, contentView);
		// Centered over screenLayout with zero x and y offsets.
		mOutputChooser.showAtLocation(screenLayout, Gravity.CENTER, 0, 0);
	}
	
	public void dismissOutputChooser() {
		if (mOutputChooser != null) {
			mOutputChooser.dismiss();
		}
	}
}
