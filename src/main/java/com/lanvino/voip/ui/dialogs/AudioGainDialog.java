/*
 * Full-screen dialog that lets the user set a transmit gain from 0 to 10 for each of three capture
 * devices (built-in mic, wired headset, Bluetooth) while an audio test runs. onStart loads the
 * saved gains into three vertical sliders, picks the active device from what is connected, routes
 * audio output to match and starts the call manager's audio test; onStop stops the test and
 * detaches. Only the active device's slider feeds setTxLevel, so switching devices re-applies that
 * device's level. The dialog also observes phone UI events to follow headset and Bluetooth changes
 * and to close on an incoming call, and when opened from the wizard it reopens the wizard after
 * closing.
 */
package com.lanvino.voip.ui.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManager;
import com.lanvino.common.sdkwrapper.ICallManager.AudioCaptureDevice;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.VerticalSeekBar;
import com.lanvino.voip.ui.custom.VerticalSeekBar.OnSeekBarChangeListener;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.HashMap;

public class AudioGainDialog extends Dialog implements View.OnClickListener, OnSeekBarChangeListener, IPhoneUIObserver, IPermissionCallback {

    private static final short UPDATE_INTERVAL = 50;
    private static final String LOG_TAG = "AudioGainDialog";

    private Context mContext;
    private IUIController mUIController;
    private CallManager mCallManager;
    private ISettingsUiCtrlActions mSettingsUiCtrl;

    private VerticalSeekBar mVSBMain = null;
    private VerticalSeekBar mVSBHeadphones = null;
    private VerticalSeekBar mVSBBluetooth = null;
    /**
     * Maps each capture device to its slider; the three slider fields point at the same objects
     * and are compared by identity in onProgressChanged. Cleared and nulled in onStop.
     */
    private HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar> mAllSeekBars;

    private ImageView mivMain;
    private ImageView mivHeadphones;
    private ImageView mivBluetooth;

    /**
     * Device whose slider drives the transmit level and on which the audio test runs; starts as
     * MIC.
     */
    private AudioCaptureDevice mActiveAudio;
    private IPhoneUIEvents mPhoneUiCtrl;

    /**
     * When true, stopping this dialog opens the wizard's after-setting screen.
     */
    private boolean mCalledFromWizard = false;

    public AudioGainDialog(Context context, boolean calledFromWizard) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

        AndroidLog.d(LOG_TAG, "AudioGainDialog called from wizard " + calledFromWizard);

        mUIController     = BriaVoipService.get().getUiController();
        mPhoneUiCtrl      = mUIController.getPhoneUICBase().getUICtrlEvents();
        // Registered at construction and detached in onStop, so headset, Bluetooth and
        // incoming-call events reach the dialog only between those two points.
        mUIController.getPhoneUICBase().getObservable().attachObserver(this);

        // Window features must be requested before setContentView, so these calls have to stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.audio_gain);

        mContext = context;
        mCalledFromWizard = calledFromWizard;

        mCallManager = SipStackManager.getInstance().getCallManager();
        mSettingsUiCtrl = BriaVoipService.get().getUiController().getSettingsUICBase().getUICtrlEvents();

        TextView tvTitle = (TextView) findViewById(R.id.audio_gain_title);
        tvTitle.setText(tvTitle.getText().toString().toUpperCase());

        mVSBMain = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_device);
        mVSBHeadphones = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_headphones);
        mVSBBluetooth = (VerticalSeekBar) findViewById(R.id.audio_gain_vsb_bluetooth);

        mAllSeekBars = new HashMap<ICallManager.AudioCaptureDevice, VerticalSeekBar>();
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.MIC, mVSBMain);
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.HEADSET, mVSBHeadphones);
        mAllSeekBars.put(ICallManager.AudioCaptureDevice.BLUETOOTH, mVSBBluetooth);

        for (VerticalSeekBar vsb : mAllSeekBars.values()) {
            // Every slider ranges 0..10 and starts at 0; the listener is attached after
            // setProgress(0), so this initial zero is not reported to onProgressChanged.
            vsb.setMax(10);
            vsb.setProgress(0);
            vsb.setOnSeekBarChangeListener(this);
        }

        Button btnSetValues = (Button) findViewById(R.id.audio_gain_btn_set);
        Button btnResetAll = (Button) findViewById(R.id.audio_gain_btn_resetall);

        btnSetValues.setOnClickListener(this);
        btnResetAll.setOnClickListener(this);

        mivMain = (ImageView) findViewById(R.id.audio_gain_image_device);
        mivHeadphones = (ImageView) findViewById(R.id.audio_gain_image_headphones);
        mivBluetooth = (ImageView) findViewById(R.id.audio_gain_image_bluetooth);

        // Starting as MIC makes a later setActiveAudio(MIC) a no-op, e.g. onStart with nothing
        // plugged in only routes output to the earpiece and keeps the loaded level.
        mActiveAudio = AudioCaptureDevice.MIC;
    }

    public AudioGainDialog(Context context) {
        this(context,false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Saved gains are loaded before the active device is chosen, so when setActiveAudio
        // switches device the new slider already holds its saved value and sends it on.
        resetValues();

        // ask for the microphone permission if it is not granted yet
        if(!PermissionHandler.checkPermission(mContext, Manifest.permission.RECORD_AUDIO)) {
            // Casts the context to Activity, so the dialog must be created from an Activity when
            // the permission is missing; the outcome comes back through this dialog's
            // IPermissionCallback methods.
            PermissionHandler.requestPermission((Activity) mContext, Manifest.permission.RECORD_AUDIO,
                    GlobalConstants.CP_PERMISSION_REQ_MIC, mContext.getString(R.string.tPermissionMicrophone), this);
        }

        // A wired headset takes precedence over Bluetooth; with neither present output goes to the
        // earpiece directly, since MIC is already active and setActiveAudio would do nothing.
        if(mPhoneUiCtrl.isWiredHeadsetOn()) {
            setActiveAudio(AudioCaptureDevice.HEADSET);
        }
        else if (mPhoneUiCtrl.isBluetoothConnected()) {
            setActiveAudio(AudioCaptureDevice.BLUETOOTH);
        }
        else {
            SipStackManager.getInstance().getSoundManager().setAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
        }

        checkConnectedDevices();
        // The test starts on the device chosen above; onStop stops it on mActiveAudio, which plug
        // events may have changed in between.
        mCallManager.startAudioTest(mActiveAudio);
    }

    @Override
    protected void onStop()
    {
        // Detaching first keeps plug callbacks from reaching setActiveAudio after the slider map
        // is cleared and nulled below.
        mUIController.getPhoneUICBase().getObservable().detachObserver(this);
        mCallManager.stopAudioTest(mActiveAudio);

        mAllSeekBars.clear();
        mAllSeekBars = null;

        mVSBMain = null;
        mVSBHeadphones = null;
        mVSBBluetooth = null;

        if(mCalledFromWizard){
            // Returns the user to the wizard, which now shows its after-setting panel.
            AudioGainWizardDialog agwDialog = new AudioGainWizardDialog(mContext, EAudioGainWizard.AFTER_SETTING);
            agwDialog.show();
        }

        super.onStop();
    }

    //region METHODS
    private void setActiveAudio(AudioCaptureDevice activeAudio) {

        // Asking for the device that is already active does nothing, so repeated plug events cause
        // no rerouting.
        if(activeAudio != mActiveAudio) {
            VerticalSeekBar lvsbExMain = mAllSeekBars.get(mActiveAudio);
            // The outgoing device's slider is set to 0 and back while mActiveAudio still names
            // that device, so its level passes through onProgressChanged before the switch.
            int progressExMain = lvsbExMain.getProgress();

            lvsbExMain.setProgress(0);
            lvsbExMain.setMax(10);
            lvsbExMain.setProgress(progressExMain);

            // mActiveAudio names the new device before its slider is reset below, so that reset
            // sends its level.
            mActiveAudio = activeAudio;
            VerticalSeekBar lvsbNewActive = mAllSeekBars.get(activeAudio);
            int progressNewMain = lvsbNewActive.getProgress();

            lvsbNewActive.setProgress(0);
            lvsbNewActive.setMax(10);
            lvsbNewActive.setProgress(progressNewMain);

            // Output routing follows the capture device; MIC, and any value not listed, maps to
            // the earpiece.
            switch (activeAudio) {
                case HEADSET:
                    SipStackManager.getInstance().getSoundManager().setAudioOutput(EPhoneAudioOutput.eWiredHeadset);
                    break;
                case BLUETOOTH:
                    SipStackManager.getInstance().getSoundManager().setAudioOutput(EPhoneAudioOutput.eBluetooth);
                    break;
                default:
                    SipStackManager.getInstance().getSoundManager().setAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                    break;
            }
        }
    }

    private void saveValues() {
        // Persists all three slider positions regardless of which device is active, then marks the
        // gain as configured through AudioGainSet.
        mSettingsUiCtrl.set(ESetting.AudioGainMain, mAllSeekBars.get(AudioCaptureDevice.MIC).getProgress());
        mSettingsUiCtrl.set(ESetting.AudioGainHeadphone,mAllSeekBars.get(AudioCaptureDevice.HEADSET).getProgress());
        mSettingsUiCtrl.set(ESetting.AudioGainBluetooth, mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).getProgress());
        mSettingsUiCtrl.set(ESetting.AudioGainSet, true);
    }

    private void resetValues() {
        // Reloads the stored values, discarding unsaved slider moves; setting the active slider
        // re-sends its level through onProgressChanged.
        int agMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainMain);
        int agHeadphonesVal = mSettingsUiCtrl.getInt(ESetting.AudioGainHeadphone);
        int agBluetoothMainVal = mSettingsUiCtrl.getInt(ESetting.AudioGainBluetooth);

        mAllSeekBars.get(AudioCaptureDevice.MIC).setProgress(agMainVal);
        mAllSeekBars.get(AudioCaptureDevice.HEADSET).setProgress(agHeadphonesVal);
        mAllSeekBars.get(AudioCaptureDevice.BLUETOOTH).setProgress(agBluetoothMainVal);
    }
    //endregion METHODS

    //region LISTENERS
    @Override
    public void onClick(View v) {

        // Icon ids select the device and the two buttons reload or save; saving does not close the
        // dialog.
        int id = v.getId();
        switch (id) {
            case R.id.audio_gain_image_device:
                setActiveAudio(AudioCaptureDevice.MIC);
                break;
            case R.id.audio_gain_image_headphones:
                setActiveAudio(AudioCaptureDevice.HEADSET);
                break;
            case R.id.audio_gain_image_bluetooth:
                setActiveAudio(AudioCaptureDevice.BLUETOOTH);
                break;
            case R.id.audio_gain_btn_resetall:
                resetValues();
                break;
            case R.id.audio_gain_btn_set:
                saveValues();
                break;
            default:
                break;
        }
    }
    //endregion LISTENERS

    //region LISTENERS
    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {

        // Only the slider matching the active device changes the transmit level, e.g. dragging the
        // Bluetooth slider to 7 while MIC is active only moves that slider until Bluetooth becomes
        // active.
        if ( (seekBar == mVSBMain && mActiveAudio == AudioCaptureDevice.MIC) ||
             (seekBar == mVSBHeadphones && mActiveAudio == AudioCaptureDevice.HEADSET) ||
             (seekBar == mVSBBluetooth && mActiveAudio == AudioCaptureDevice.BLUETOOTH) ) {

        mCallManager.setTxLevel(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean newState) {

        AndroidLog.d(LOG_TAG, "onWiredHeadsetStateChanged: " + newState);

        // Enabled states are refreshed before switching so the controls match the new set of
        // connected devices.
        checkConnectedDevices();

        // Unplugging the headset falls back to MIC even if Bluetooth is still connected.
        if(newState)
            setActiveAudio(AudioCaptureDevice.HEADSET);
        else
            setActiveAudio(AudioCaptureDevice.MIC);
    }

    @Override
    public void onBlueToothStateChanged(boolean newState) {

        AndroidLog.d(LOG_TAG, "onBluetoothStateChanged: " + newState);

        checkConnectedDevices();

        // Only a connect switches to Bluetooth; a disconnect leaves the active device as it is.
        if(newState)
            setActiveAudio(AudioCaptureDevice.BLUETOOTH);
    }
    //endregion LISTENERS

    //region PRIVATE
    private void checkConnectedDevices() {

        // A device's slider and icon are enabled only while it is present, and the main mic's only
        // when neither other device is, e.g. headset plugged gives headset on, Bluetooth off, main
        // off.
        boolean headsetPlugged = mPhoneUiCtrl.isHeadsetPlugged();
        mVSBHeadphones.setEnabled(headsetPlugged);
        mivHeadphones.setEnabled(headsetPlugged);

        boolean bluetoothOn = mPhoneUiCtrl.isBluetoothConnected();
        mVSBBluetooth.setEnabled(bluetoothOn);
        mivBluetooth.setEnabled(bluetoothOn);

        if(!headsetPlugged && !bluetoothOn) {
            mVSBMain.setEnabled(true);
            mivMain.setEnabled(true);
        }
        else {
            mVSBMain.setEnabled(false);
            mivMain.setEnabled(false);
        }
    }
    //endregion PRIVATE

    //region UNUSED_METHODS
    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onMissedCall() {
    }
    //endregion UNUSED_METHODS

    @Override
    public void onPhoneStatusChanged(EPhoneUIState uiState, Object[] params) {

        // Only an incoming VoIP call closes the dialog; dismiss() is posted to the main thread
        // whatever thread delivers the event.
        if(uiState == EPhoneUIState.eIncomingVoipCall) {

            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

    }

    @Override
    public void onUIEventCallback(int event, Object[] params) {
    }

    @Override
    public void onPhoneUIShutdown() {
    }

    @Override
    public void onNewCommLog(ICommLog callLog) {
    }

    @Override
    public void onGoodQualityProven() {
    }

    @Override
    public void onPktLossInfo(int lossRatio) {
    }

    @Override
    public void onNoAudioFix(CallData callInfo, EConnType connType) {
    }

    @Override
    public void onPoorNetworkQuality(boolean poor) {
    }

    @Override
    public void onDataConnectionStatusChanged(EConnType connType) {
    }

    @Override
    public void OnCallDataUpdated(CallData callInfo) {
    }

    @Override
    public void onServiceStatusChanged(EServiceState status) {
    }

    @Override
    public void onNativeCallTerminated() {
    }

    @Override
    public void onForceCallUi() {
    }

    @Override
    public void onCallQualityChanged(int newQuality) {
    }

    @Override
    public void onExplanationDialogResult(int requestID, boolean userChoice)
    {
        // Declining the explanation is only logged; the dialog stays open either way.
        switch (requestID) {
            case GlobalConstants.CP_PERMISSION_REQ_MIC:
                if (!userChoice) {
                    AndroidLog.d(LOG_TAG, "onExplanationDialogResult none accepted");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result is forwarded to PhoneHolder first; this dialog only logs it, and an empty
        // grantResults logs nothing.
        PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_REQ_MIC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AndroidLog.d(LOG_TAG, "Audio Gian dialog: microphone permission granded");
                }
                else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AndroidLog.d(LOG_TAG, "Audio Gian dialog: microphone permission denied");
                }
                break;
        }
    }
}
