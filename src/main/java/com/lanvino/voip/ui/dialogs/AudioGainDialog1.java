/*
 * Shows a full-screen dialog where the user tunes microphone (input) and speaker (output) gain
 * separately for earpiece, speakerphone, wired headset and Bluetooth while a microphone audio test
 * runs. The constructor binds the views and starts in input mode on the earpiece. onStart selects
 * any connected headset or Bluetooth device, derives the timer period, starts the fixed-rate timer
 * that drives onTimeout and starts the mic test; onStop undoes all of this. Slider moves go
 * straight to the call manager as Tx or Rx levels, while device or direction switches park the
 * slider value in eight pending fields. The back key compares those fields with the stored
 * settings and offers to save them.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;

import java.util.Timer;

public class AudioGainDialog1 extends Dialog implements View.OnClickListener, ITimerTask, IPhoneUIObserver, 
	SeekBar.OnSeekBarChangeListener {

	private static final String LOG_TAG = "AudioGainDialog";
	
    /**
     * Longest tick period in ms; onStart caps the VU meter period at this value, and onTimeout
     * counts ticks against it.
     */
    private final static int sTickingTimerDefaultPeriod = 500 ;
  
    /**
     * unknown_device is only the starting value of mActiveAudioDevice; setAudioDevice treats it
     * like the earpiece through its default branch.
     */
    enum AudioDevice {earpiece_device, speakerphone_device, wired_headset,  bluetooth, unknown_device} ;
	
    /**
     * Stored once at construction; this class never reads it afterwards.
     */
    private boolean mCalledFromWizard = false;
	private AlertDialog mSaveAudioGainValuesDialog;
    /**
     * Set by onStart; 0 means not started or already stopped, and onTimeout then returns early.
     */
    protected int mTickingTimerPeriod = 0;
    protected int mTickingCounter = 0;
    /**
     * Ticks since start, used to derive the elapsed time before closing on a non-valid license.
     */
    protected int mTickLisenceCounter = 0;
    /**
     * true selects output (Rx, speaker gain) mode and false selects input (Tx, mic gain) mode;
     * setAudioDirection keeps the two buttons' activated state matching it.
     */
    private boolean mAudioInputOutputState = false;
    private LinearLayout mllAudiogain_lisence = null;
    private SeekBar mSeekBar = null;
    AudioDevice mActiveAudioDevice = AudioDevice.unknown_device;
    /**
     * Incremented on every tick and read nowhere in this class.
     */
    int mTimeoutCounter = 0;
    /**
     * Held peak of the mic meter index in 0..11; it decays by one step per tick unless a higher
     * level arrives.
     */
    int currentMicLevelDb = 0;
    //USed to determine if something change and prompt to save the change at exit
    private int mCurAudioGainMain = -1;
    private int mCurAudioGainSpeakerphone = -1;
    private int mCurAudioGainHeadphone = -1;
    private int mCurAudioGainBluetooth= -1;
    private int mCurAudioGainMainOutput = -1;
    private int mCurAudioGainSpeakerphoneOutput = -1;
    private int mCurAudioGainHeadphoneOutput = -1;
    private int mCurAudioGainBluetoothOutput= -1;
    
    
	private IUIController mUIController;
	private IPhoneUIEvents mPhoneUiCtrl;
	private ISettings<ESetting> mSettings;
	private Context mContext;
	private CallManager		mCallManager ;
	private Button mBtnOutput;
	private Button mBtnInput;
    private ImageButton mImageBtnEarpiece;
    private ImageButton mImageBtnSpeakerphone;
    private ImageButton mImageBtnWired;
    private ImageButton mImageBtnBluetooth;
    protected TypedArray mMicVuMeterDrawables;
    protected TypedArray mSpeakVuMeterDrawables;
    protected ImageView mCurrIvMicVuMeter;
	/**
	 * Used to perform a periodical update to the UI from the MicGain value
	 */
    protected Timer mTickingTimer;
    protected TimeoutTask mTickingTask;

	/**
	 * Registers as a phone UI observer before the views exist, so onStop must run to detach it.
	 * The direction is set before the device because setAudioDevice reads mAudioInputOutputState
	 * to pick which stored gain to load. The false flag stops it from saving the slider, which has
	 * no value of its own yet.
	 */
	public AudioGainDialog1(Context context, ISettings<ESetting> settings, boolean calledFromWizard){
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        Log.d(LOG_TAG, "AudioGainDialog1 called from wizard " + calledFromWizard);
		mUIController = BriaVoipService.get().getUiController();
		mPhoneUiCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
		mUIController.getPhoneUICBase().getObservable().attachObserver(this);
		mSettings = settings;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  WindowManager.LayoutParams.FLAG_FULLSCREEN);	    
	    setContentView(R.layout.audio_gain1);
	    mContext = context;
	    mCallManager = SipStackManager.getInstance().getCallManager();
	    mBtnOutput = (Button)findViewById(R.id.audiogain_dialog_output);
		mBtnInput = (Button)findViewById(R.id.audiogain_dialog_input);
		mImageBtnEarpiece = (ImageButton)findViewById(R.id.audio_gain_earpiece_device);
		mImageBtnSpeakerphone = (ImageButton)findViewById(R.id.audio_gain_speakerphone_device);
		mImageBtnWired = (ImageButton)findViewById(R.id.audio_gain_wired_headset);
		mImageBtnBluetooth = (ImageButton)findViewById(R.id.audio_gain_bluetooth);
		mllAudiogain_lisence 	= (LinearLayout)findViewById(R.id.audiogain_lisence);
		mSeekBar = (SeekBar)findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnOutput.setOnClickListener(this);
		mBtnInput.setOnClickListener(this);
		mImageBtnEarpiece.setOnClickListener(this);
		mImageBtnSpeakerphone.setOnClickListener(this);
		mImageBtnWired.setOnClickListener(this);
		mImageBtnBluetooth.setOnClickListener(this);

		// Meter images are indexed by the 0..11 value from the scaling helpers, so each array
		// needs at least 12 entries.
		mMicVuMeterDrawables = mContext.getResources().obtainTypedArray(R.array.arrayMicVuMeterDrawables);
		mSpeakVuMeterDrawables = mContext.getResources().obtainTypedArray(R.array.arraySpeakVuMeterDrawables);

		mCurrIvMicVuMeter = (ImageView)findViewById(R.id.ivMicVuMeter_Incall);

		mCurAudioGainMain = -1;
		mCurAudioGainSpeakerphone = -1;
		mCurAudioGainHeadphone = -1;
		mCurAudioGainBluetooth = -1;
		mCurAudioGainMainOutput= -1;;
		mCurAudioGainSpeakerphoneOutput = -1;
		mCurAudioGainHeadphoneOutput = -1;;
		mCurAudioGainBluetoothOutput = -1;

		mllAudiogain_lisence.setVisibility(LinearLayout.INVISIBLE);
		
		setAudioDirection(false);

		setAudioDevice(AudioDevice.earpiece_device,false);

		// Only created here; onStop cancels and clears it, so the timer belongs to a single
		// start/stop cycle of the dialog.
		mTickingTimer = new Timer();
		mTickingTask = new TimeoutTask(this);
	}
	
	/**
	 * Delegates first, so a null settings object only gets logged after the full constructor has
	 * run, which includes reading the earpiece gain from the settings.
	 */
	public AudioGainDialog1(Context context, ISettings<ESetting> settings){
		this(context, settings,false);

		if(settings == null)
			 Log.e(LOG_TAG, "AudioGainDialog1 got null settings ");
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs before the timer starts, so a plugged headset or Bluetooth device is already
		// selected and its stored gain is on the slider.
		checkConnectedDevices();
		
		boolean audioMetersVisible = true;
        if (audioMetersVisible) {
            // The setting is an update rate per second and must be non-zero, because it is used as
            // a divisor.
            int audioMetersUpdateRate = mSettings.getInt(ESetting.AudioMetersUpdateRate);

            // The period is rounded down to a multiple of 20 ms, floored at 20 and capped at 500.
            // At 10 updates per second: 1000/10=100, which stays 100, so the period is 100 ms. At
            // 60: 1000/60=16, which rounds down to 0 and is raised to 20.
            int audioMetersUpdatePeriod = (1000 / audioMetersUpdateRate);
            audioMetersUpdatePeriod = (audioMetersUpdatePeriod / 20) * 20;  
            audioMetersUpdatePeriod = (audioMetersUpdatePeriod <= 0) ? 20 : audioMetersUpdatePeriod;
            mTickingTimerPeriod = Math.min(sTickingTimerDefaultPeriod, audioMetersUpdatePeriod);
        }
        else {
            mTickingTimerPeriod = sTickingTimerDefaultPeriod;   
        }

        mTickingCounter = 0;
        mTickLisenceCounter = 0;
		AndroidLog.d(LOG_TAG, "Scheduling timer at fixed rate: " + mTickingTimerPeriod + " ms");
		// Zero initial delay makes the first tick run at once.
		mTickingTimer.scheduleAtFixedRate(mTickingTask, 0, mTickingTimerPeriod);	
		mCallManager.startAudioTest(ICallManager.AudioCaptureDevice.MIC);
	}

	@Override
	protected void onStop() {
		// Puts the audio route back to the default, because setAudioDevice changes it on every
		// device selection.
		mPhoneUiCtrl.setPhoneAudioOutput(EPhoneAudioOutput.eDefault);
		mUIController.getPhoneUICBase().getObservable().detachObserver(this);
		mCallManager.stopAudioTest(ICallManager.AudioCaptureDevice.MIC);
		super.onStop();
	
        // A cancelled Timer cannot be scheduled again, so the reference and task are dropped and
        // the period is reset to 0, which makes any late onTimeout return early.
        mTickingTimer.cancel();
        mTickingTimer = null;
        mTickingTask = null;
        mTickingTimerPeriod = 0;
        mTickingCounter = 0;	
	}

	/**
	 * Only changes the mode flag and button highlights; callers must reload the slider afterwards
	 * through setAudioDevice.
	 */
	private void setAudioDirection(boolean output){
		if(output){
			mAudioInputOutputState = true;
			mBtnOutput.setActivated(true);
	        mBtnInput.setActivated(false);
		}
		else{
			mAudioInputOutputState = false;
	        mBtnOutput.setActivated(false);
			mBtnInput.setActivated(true);			
		}
		
	}
	@Override
	public void onTimeout() {
		boolean updateVuMeters = false;

		mTimeoutCounter++;
		if (mTickingTimerPeriod == 0) {
			Log.e(LOG_TAG, "onTimeout() timer period = 0, exiting");
			return;
		}

		// Update VuMeters every mTickingTimerPeriod ms.
		if (mTickingTimerPeriod < sTickingTimerDefaultPeriod) {
			updateVuMeters = true;

			// With a 100 ms period this is 5, so mTickingCounter cycles 1..4 and then 0; nothing
			// else in the class reads the counter.
			int ticksInDefaultPeriod = (sTickingTimerDefaultPeriod / mTickingTimerPeriod);
			mTickingCounter++;

			// Check if we reached our tick count in the 500ms period
			if (mTickingCounter >= ticksInDefaultPeriod) {		
				// Reached, now reset it to count a new default period
				mTickingCounter = 0;		
			}
		}
		if (updateVuMeters == true) {
			int scaledMicSignal = _getScaledMicSignalValue();

			Drawable micVuMeterDrawable = mMicVuMeterDrawables.getDrawable(scaledMicSignal);
			mCurrIvMicVuMeter.setImageDrawable(micVuMeterDrawable);
		}
		mTickLisenceCounter++;
		// While the license check is still in progress, nothing changes; any other non-valid state
		// shows the license banner.
		if (mCallManager.getLoopbackAccountSdkLicenseState() != CallManager.LicenseState.ELicenseChecking) {
			switch(mCallManager.getLoopbackAccountSdkLicenseState())
			{                   
				case ELicenseValid:
					mllAudiogain_lisence.setVisibility(LinearLayout.INVISIBLE);
					break;
				default:
					mllAudiogain_lisence.setVisibility(LinearLayout.VISIBLE);
					// Close the dialog once the timeout is reached without a valid license
					if (mTickLisenceCounter >=  72000 / mTickingTimerPeriod)
					{
						Threading.executeOnMainThread(new Runnable() {
							public void run() {
								AudioGainDialog1.this.dismiss();
							}
						});
					}
					break;
			}
		}
		// A null connection type is treated the same as no connection.
		IConnectivityCtrlObserver.EDataConType contype = BriaVoipService.get().GetController().getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
		if (contype == null || contype == IConnectivityCtrlObserver.EDataConType.eNone) {
			mllAudiogain_lisence.setVisibility(LinearLayout.VISIBLE);
			// No network available, close the dialog after a short delay
			Threading.executeOnMainThreadDelayed(new Runnable() {
				public void run() {
					AudioGainDialog1.this.dismiss();
				}
			}, 5000);
		}

		
	}

	/**
	 * Return an image index in the conversion table for the current mic level 
	 */
	private int _getScaledMicSignalValue() {
		
		// Peak-hold with linear decay: with a held value of 8 and readings of 3, the results are
		// 7, 6, 5 and so on until a reading above the held value resets it. The result is then
		// clamped to the 0..11 image index range.
		int level = mPhoneUiCtrl.getCurrentMicrophoneLevelDb();
		if (level > currentMicLevelDb) {
			currentMicLevelDb = level;
		} else {
			currentMicLevelDb = currentMicLevelDb - 1;
		}
		
		if (currentMicLevelDb > 11) { 
			currentMicLevelDb = 11;
		}
		if (currentMicLevelDb < 0) {
			currentMicLevelDb = 0;
		}

		return currentMicLevelDb;
	}


	/**
	 * Return an image index in the conversion table for the current speaker level 
	 */
	private int _getScaledSpeakerSignalValue() {
		// Unlike the mic meter, there is no held peak; each reading is only clamped to 0..11.
		int currentSpeakerLevelDb = mPhoneUiCtrl.getCurrentSpeakerLevelDb();

		if (currentSpeakerLevelDb > 11) { 
			currentSpeakerLevelDb = 11;
		}
		if (currentSpeakerLevelDb < 0) {
			currentSpeakerLevelDb = 0;
		}

		return currentSpeakerLevelDb;
	}
	
	/**
	 * Maps the 0..4 slider position to the level passed to the call manager: 0, 2, 4, 7 and 10.
	 * Any other input gives 0.
	 */
	private int MicrophoneLeveleConversion(int in){
		int result = 0;
		switch(in){
		case 0: result = 0;break;
		case 1 : result = 2;break;
		case 2: result = 4;break;
		case 3: result = 7;break;
		case 4: result = 10;break;
		default:result = 0;
		}
		return result;
	}
															   
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(mAudioInputOutputState)
			mCallManager.setRxLevel(MicrophoneLeveleConversion(progress));
		else
			mCallManager.setTxLevel(MicrophoneLeveleConversion(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Turns a stored gain into a 0..4 slider position by pairs: 0-1 gives 0, 2-3 gives 1, 4-5
	 * gives 2, 6-7 gives 3, and 8 or more gives 4. A value saved by saveProgress (position times
	 * 2) comes back as the same position, for example 3 to 6 to 3.
	 */
	private int ConvertGainValue(int oldValue){
		int result = 0;
		if (oldValue < 2)
			result = 0;
		else if (oldValue <4)
			result = 1;
		else if (oldValue <6)
			result = 2;
		else if (oldValue <8)
			result = 3;
		else
			result =4;
		return result;
	}
		
	/**
	 * True as soon as any edited field differs from its stored setting; untouched fields (-1) are
	 * never compared.
	 */
	private boolean IsGainSettingsChanged(){
		return (mCurAudioGainMain != -1 && mSettings.getInt(ESetting.AudioGainMain) != mCurAudioGainMain )||
				(mCurAudioGainSpeakerphone != -1 && mSettings.getInt(ESetting.AudioGainSpeakerphone) != mCurAudioGainSpeakerphone) ||
				(mCurAudioGainHeadphone != -1 && mSettings.getInt(ESetting.AudioGainHeadphone) != mCurAudioGainHeadphone) ||
				(mCurAudioGainBluetooth != -1 && mSettings.getInt(ESetting.AudioGainBluetooth) != mCurAudioGainBluetooth) ||
				(mCurAudioGainMainOutput != -1 && mSettings.getInt(ESetting.AudioGainMainOutput) != mCurAudioGainMainOutput )||
				(mCurAudioGainSpeakerphoneOutput != -1 && mSettings.getInt(ESetting.AudioGainSpeakerphoneOutput) != mCurAudioGainSpeakerphoneOutput) ||
				(mCurAudioGainHeadphoneOutput != -1 && mSettings.getInt(ESetting.AudioGainHeadphoneOutput) != mCurAudioGainHeadphoneOutput) ||
				(mCurAudioGainBluetoothOutput != -1 && mSettings.getInt(ESetting.AudioGainBluetoothOutput) != mCurAudioGainBluetoothOutput);
		
	}

	/**
	 * Writes only the fields the user edited and leaves the others as they are in the settings.
	 */
	private void SaveGainValues(){
		if(mCurAudioGainMain != -1)
			mSettings.set(ESetting.AudioGainMain,mCurAudioGainMain);
		if(mCurAudioGainMainOutput != -1)
			mSettings.set(ESetting.AudioGainMainOutput,mCurAudioGainMainOutput);
		if(mCurAudioGainSpeakerphone != -1)
			mSettings.set(ESetting.AudioGainSpeakerphone,mCurAudioGainSpeakerphone);
		if(mCurAudioGainSpeakerphoneOutput != -1)
		    mSettings.set(ESetting.AudioGainSpeakerphoneOutput,mCurAudioGainSpeakerphoneOutput);
		if(mCurAudioGainHeadphone != -1)
			mSettings.set(ESetting.AudioGainHeadphone,mCurAudioGainHeadphone);
	    if(mCurAudioGainHeadphoneOutput != -1)
		    mSettings.set(ESetting.AudioGainHeadphoneOutput,mCurAudioGainHeadphoneOutput);
	    if(mCurAudioGainBluetooth != -1)
	    	mSettings.set(ESetting.AudioGainBluetooth,mCurAudioGainBluetooth);
	    if(mCurAudioGainBluetoothOutput != -1)
		    mSettings.set(ESetting.AudioGainBluetoothOutput,mCurAudioGainBluetoothOutput);
	}

	/**
	 * Files the slider position, doubled, under the given device and the current direction. It
	 * must be called before the direction or active device changes, or the value lands in the
	 * wrong field. unknown_device stores nothing.
	 */
	private void saveProgress(AudioDevice device){
		int progress = mSeekBar.getProgress();
		progress *= 2;
		switch(device){

		case earpiece_device:
			if(mAudioInputOutputState){
				mCurAudioGainMainOutput = progress;
			}
			else{
				mCurAudioGainMain = progress;
			}
			break;
		case speakerphone_device:
			if(mAudioInputOutputState){
				mCurAudioGainSpeakerphoneOutput = progress;
			}
			else{
				mCurAudioGainSpeakerphone = progress;
			}
			break;
		case wired_headset:
			if(mAudioInputOutputState){
				mCurAudioGainHeadphoneOutput = progress;
			}
			else{
				mCurAudioGainHeadphone = progress;
			}
			break;
		case bluetooth:
			if(mAudioInputOutputState){
				mCurAudioGainBluetoothOutput = progress;
			}
			else{
				mCurAudioGainBluetooth = progress;
			}
			break;
		}
	}
	/**
	 * Optionally saves the slider for the device that was active, then highlights the new one, and
	 * loads its gain for the current direction. That gain is the pending edit if there is one,
	 * otherwise the stored setting. The method then routes audio to the device.
	 */
	private void setAudioDevice(AudioDevice device, boolean saveProgressReq){		
	int agValue = 0;
		if(saveProgressReq)
			saveProgress(mActiveAudioDevice);
		switch(device){

		case earpiece_device:
		default:
				mImageBtnEarpiece.setActivated(true);
				mImageBtnSpeakerphone.setActivated(false);
				mImageBtnWired.setActivated(false);
				mImageBtnBluetooth.setActivated(false);

				mActiveAudioDevice = AudioDevice.earpiece_device;
				if(mAudioInputOutputState){//Current is Output Mode
					if(mCurAudioGainMainOutput == -1)
						agValue = mSettings.getInt(ESetting.AudioGainMainOutput);
					else
						agValue = mCurAudioGainMainOutput;	
				}//mAudioInputOutputState - Output mode 
				else{//Current is Input Mode
					if(mCurAudioGainMain == -1)
						agValue = mSettings.getInt(ESetting.AudioGainMain);
					else
						agValue = mCurAudioGainMain;	
				}//mAudioInputOutputState - Input mode 
				agValue = ConvertGainValue(agValue);
				mSeekBar.setProgress(agValue);
				mPhoneUiCtrl.setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
				
			break;
		case speakerphone_device:
				mImageBtnSpeakerphone.setActivated(true);
				mImageBtnEarpiece.setActivated(false);
				mImageBtnWired.setActivated(false);
				mImageBtnBluetooth.setActivated(false);
				mActiveAudioDevice = AudioDevice.speakerphone_device;
				if(mAudioInputOutputState){//Current is Output Mode
					if(mCurAudioGainSpeakerphoneOutput == -1)
						agValue = mSettings.getInt(ESetting.AudioGainSpeakerphoneOutput);
					else
						agValue = mCurAudioGainSpeakerphoneOutput;	
				}//mAudioInputOutputState - Output mode 
				else{//Current is Input Mode
					if(mCurAudioGainSpeakerphone == -1)
						agValue = mSettings.getInt(ESetting.AudioGainSpeakerphone);
					else
						agValue = mCurAudioGainSpeakerphone;	
				}//mAudioInputOutputState - Input mode 						
				agValue = ConvertGainValue(agValue);
				mSeekBar.setProgress(agValue);				
				mPhoneUiCtrl.setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);

			
			break;
		case wired_headset:
				mImageBtnWired.setActivated(true);
				mImageBtnSpeakerphone.setActivated(false);
				mImageBtnEarpiece.setActivated(false);
				mImageBtnBluetooth.setActivated(false);
				mActiveAudioDevice = AudioDevice.wired_headset;
				if(mAudioInputOutputState){//Current is Output Mode
					if(mCurAudioGainHeadphoneOutput == -1)
						agValue = mSettings.getInt(ESetting.AudioGainHeadphoneOutput);
					else
						agValue = mCurAudioGainHeadphoneOutput;	
				}//mAudioInputOutputState - Output mode 
				else{//Current is Input Mode
					if(mCurAudioGainHeadphone == -1)
						agValue = mSettings.getInt(ESetting.AudioGainHeadphone);
					else
						agValue = mCurAudioGainHeadphone;	
				}//mAudioInputOutputState - Input mode 
				agValue = ConvertGainValue(agValue);
				mSeekBar.setProgress(agValue);
				// The wired headset uses the same handset earpiece route as the earpiece.
				mPhoneUiCtrl.setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);

			break;
		case bluetooth:
				mImageBtnBluetooth.setActivated(true);
				mImageBtnSpeakerphone.setActivated(false);
				mImageBtnEarpiece.setActivated(false);
				mImageBtnWired.setActivated(false);

				mActiveAudioDevice = AudioDevice.bluetooth;
				if(mAudioInputOutputState){//Current is Output Mode
					if(mCurAudioGainBluetoothOutput == -1)
						agValue = mSettings.getInt(ESetting.AudioGainBluetoothOutput);
					else
						agValue = mCurAudioGainBluetoothOutput;	
				}//mAudioInputOutputState - Output mode 
				else{//Current is Input Mode
					if(mCurAudioGainBluetooth == -1)
						agValue = mSettings.getInt(ESetting.AudioGainBluetooth);
					else
						agValue = mCurAudioGainBluetooth;	
				}//mAudioInputOutputState - Input mode 						
				agValue = ConvertGainValue(agValue);
				mSeekBar.setProgress(agValue);
				mPhoneUiCtrl.setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			break;
		}	
	}
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id){
		case R.id.audio_gain_earpiece_device:
			setAudioDevice(AudioDevice.earpiece_device,true);
        	
			break;
		case R.id.audio_gain_speakerphone_device:
			setAudioDevice(AudioDevice.speakerphone_device,true);
			break;
		case R.id.audio_gain_wired_headset: 
			setAudioDevice(AudioDevice.wired_headset,true);
			break;
		case R.id.audio_gain_bluetooth:
			setAudioDevice(AudioDevice.bluetooth,true);
			break;
		case R.id.audiogain_dialog_output:	
			// Saves under the old direction first, then flips the direction and reloads without
			// saving, so the slider shows the new direction's value. Saving after the flip would
			// overwrite the other direction's value.
			setAudioDevice(mActiveAudioDevice,true);
			setAudioDirection(true);
			setAudioDevice(mActiveAudioDevice,false);
			break;
			
		case R.id.audiogain_dialog_input:
			setAudioDevice(mActiveAudioDevice,true);
			setAudioDirection(false);
			setAudioDevice(mActiveAudioDevice,false);			
			break;
		}
		
	}
	

	/**
	 * Bluetooth is checked after the wired headset, so when both are connected Bluetooth ends up
	 * selected. Both selections skip saving, so the slider position for the previous device is not
	 * stored.
	 */
	private void checkConnectedDevices() {
	    // Enable/disable the device buttons according to the connected devices
	    boolean headsetPlugged = mPhoneUiCtrl.isHeadsetPlugged();
	    mImageBtnWired.setAlpha(headsetPlugged ? 1f : .5f);
	    mImageBtnWired.setEnabled(headsetPlugged);
        if(headsetPlugged)
        	setAudioDevice(AudioDevice.wired_headset,false);
	    boolean bluetoothOn = mPhoneUiCtrl.isBluetoothConnected();
	    mImageBtnBluetooth.setAlpha(bluetoothOn ? 1f : .5f);
	    mImageBtnBluetooth.setEnabled(bluetoothOn);
	    if(bluetoothOn)
	        	setAudioDevice(AudioDevice.bluetooth,false);
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {
		// Close the Audio Gain Window on an incoming call
		if (uiState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) { 
			Threading.executeOnMainThread(new Runnable() {
				public void run() {
					try {
						AudioGainDialog1.this.dismiss();
					} catch (Exception e) {
						AndroidLog.w(LOG_TAG,"Catched exception for dismiss audio gain dialog");
					} 
				}
			});
				
		}
	}

	/**
	 * This and the callbacks that follow, up to onDataConnectionStatusChanged, do nothing in this
	 * dialog, as do the mute and call data callbacks further down.
	 */
	@Override
	public void onUIEventCallback(int type, Object[] params) {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onNewCommLog(ICommLog log) {
	}

	@Override
	public void onPktLossInfo(int lossRatio) {
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onPoorNetworkQuality(boolean poor) {
	}
	@Override
	public void onNativeCallTerminated() {
	}
	
	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onCallQualityChanged(int qualityLevel) {
	}
	
	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType) {
	}
	
	@Override
	public void onWiredHeadsetStateChanged(boolean plugged) {
		AndroidLog.d(LOG_TAG, "onWiredHeadsetStateChanged: " + plugged);
		// Re-evaluates both device buttons, so a headset change can also re-select Bluetooth if it
		// is connected.
		checkConnectedDevices();
	}

	@Override
	public void onBlueToothStateChanged(boolean connected) {
		AndroidLog.d(LOG_TAG, "onBluetoothStateChanged: " + connected);
		checkConnectedDevices();
	}
		
	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			saveProgress(mActiveAudioDevice);
			Threading.executeOnMainThread(new Runnable() {
				public void run() {
					AudioGainDialog1.this.dismiss();
				}
			});
			if(IsGainSettingsChanged())
				ShowSaveValueDialog();
			result = true;			
		}
		else
			result = super.onKeyDown(keyCode,event);
		return result;
	}
	
    /**
     * The prompt cannot be cancelled: Yes writes the edited gains to the settings, and No throws
     * away the pending values.
     */
    private void ShowSaveValueDialog(){
    	mSaveAudioGainValuesDialog = new AlertDialog.Builder(mContext).
    	setTitle(mContext.getString(R.string.app_name)).
    	setMessage(R.string.tAudio_save_msg_dialog).setCancelable(false).
    	setPositiveButton(mContext.getString(R.string.tYes), 
    	new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton){ 
    			SaveGainValues();
    			dialog.dismiss();
            	}//onClick
            }).
    	 setNegativeButton(mContext.getString(R.string.tNo),  
     	new DialogInterface.OnClickListener() {  
             public void onClick(DialogInterface dialog, int whichButton) {  
            	 dialog.dismiss();  
             }//onClick
         }).
		 setIcon(R.drawable.icon).
		 create();

    	mSaveAudioGainValuesDialog.show();
    }
}
