/*
 * Small prompt around the audio gain setup with two panels, of which setState shows one:
 * before-setting offers set and skip, after-setting offers OK. Choosing set opens AudioGainDialog
 * in wizard mode, which reopens this dialog in the after-setting state when it stops. A static
 * flag records whether an instance is currently started.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvino.voip.R;

public class AudioGainWizardDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private LinearLayout mLLBeforeSetting;
    private LinearLayout mLLAfterSEtting;
    /**
     * Shared by all instances: set true in onStart and false in onStop, so it reflects the latest
     * start or stop of any instance.
     */
    private static boolean initialized = false;

    public AudioGainWizardDialog(Context context, EAudioGainWizard state) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_gain_dialog);

        mContext = context;

        mLLBeforeSetting = (LinearLayout) findViewById(R.id.audio_gain_dialog_before_setting);
        mLLAfterSEtting = (LinearLayout) findViewById(R.id.audio_gain_dialog_after_setting);

        int[] btns =
        {
            R.id.audio_gain_dialog_set,
            R.id.audio_gain_dialog_skip,
            R.id.audio_gain_dialog_ok
        };

        // Each of the three ids must exist in the layout, since the returned view is used without
        // a null check.
        for(int i=0; i<btns.length; i++) {
            Button btn = (Button) findViewById(btns[i]);
            btn.setOnClickListener(this);
        }

        setState(state);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        initialized = true;
    }

    @Override
    protected void onStop()
    {
        initialized = false;
        super.onStop();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Only the two known states change visibility; any other value leaves both panels as the
     * layout defines them.
     */
    private void setState(EAudioGainWizard state) {
        if(state == EAudioGainWizard.BEFORE_SETTING) {
            mLLBeforeSetting.setVisibility(View.VISIBLE);
            mLLAfterSEtting.setVisibility(View.GONE);
        }
        else if(state == EAudioGainWizard.AFTER_SETTING) {
            mLLBeforeSetting.setVisibility(View.GONE);
            mLLAfterSEtting.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.audio_gain_dialog_set)
        {
            // The gain dialog is shown before this one is cancelled, and opens with
            // calledFromWizard true so it brings the wizard back afterwards.
            AudioGainDialog agDialog = new AudioGainDialog(mContext,true);
            agDialog.show();

            cancel();
        }
        else if(v.getId() == R.id.audio_gain_dialog_skip) {
            cancel();
        }
        else if(v.getId() == R.id.audio_gain_dialog_ok) {
            cancel();
        }
    }
}
