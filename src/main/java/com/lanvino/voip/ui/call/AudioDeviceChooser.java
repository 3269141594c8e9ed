/*
 * Shows a popup for choosing the call's audio output among Bluetooth, speakerphone and earpiece,
 * with a link to the system Bluetooth settings. Each output choice tells the phone controller to
 * switch output, puts the matching icon on the call panel's output button and dismisses the popup.
 */
package com.lanvino.voip.ui.call;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.phone.helpers.AudioDeviceChooserWrapper;

public class AudioDeviceChooser extends PopupWindow implements OnClickListener {

    private AudioDeviceChooserWrapper mWrapper;
    private CallActivity mActivity;
    private ViewGroup mContentView;

    public AudioDeviceChooser( CallActivity activity, ViewGroup view ) {
        // The popup wraps its content and takes focus. Being outside-touchable and having a
        // background drawable set below, it lets a touch outside the popup close it.
        super( view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true );
        mActivity = activity;
        mContentView = view;
        setOutsideTouchable( true );
        setTouchable( true );
        setFocusable( true );
        setBackgroundDrawable( mActivity.getResources().getDrawable( R.drawable.dimmed_bkg ) );

        // The wrapper holds the option views, and all four are routed to onClick.
        mWrapper = new AudioDeviceChooserWrapper( view );
        mWrapper.outputBT.setOnClickListener( this );
        mWrapper.btSystemSettings.setOnClickListener( this );
        mWrapper.outputSpeakerPhone.setOnClickListener( this );
        mWrapper.outputEarpiece.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {
        case R.id.audio_output_picker_bluetooth:
            Controllers.get().phone.setPhoneAudioOutput( EPhoneAudioOutput.eBluetooth );
            mActivity.getCallScreen().callPanel.output.setImageResource( R.drawable.icon_bluetooth_spinner );
            dismiss();
            break;
        case R.id.audio_output_picker_bluetooth_chevron:
            // Opens the system Bluetooth settings screen without changing the audio output.
            mActivity.startActivity( new Intent( Settings.ACTION_BLUETOOTH_SETTINGS ) );
            dismiss();
            break;
        case R.id.audio_output_picker_speakerphone:
            Controllers.get().phone.setPhoneAudioOutput( EPhoneAudioOutput.eSpeakerPhone );
            mActivity.getCallScreen().callPanel.output.setImageResource( R.drawable.icon_speaker_spinner );
            dismiss();
            break;
        case R.id.audio_output_picker_earpiece:
            Controllers.get().phone.setPhoneAudioOutput( EPhoneAudioOutput.eHandsetEarpiece );
            mActivity.getCallScreen().callPanel.output.setImageResource( R.drawable.icon_handset_earpiece_spinner );
            dismiss();
            break;
        default:
        }

        // Recolors the option views on every click, including after the popup has been dismissed
        // and for ids that no case matched.
        mWrapper.recolor( mContentView );
    }

}
