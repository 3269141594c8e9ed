/*
 * Gives IM screens shared setup. The constructor pulls the IM, notification, settings, accounts,
 * buddy and dialog UI controllers from the main activity once and keeps them in protected fields
 * for subclasses, and also reads the RCS and voice input feature flags. Subclasses get no-op
 * account observer callbacks to override as needed and a helper to dismiss a dialog through the
 * dialog controller. They also get setupVoiceInputButton, which shows or hides a voice button,
 * sizes the text field's right padding around it and wires it to start speech recognition.
 */
package com.lanvino.voip.ui.im.misc;

import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

/**
 * 
 * -- Responsibilities:
 * 
 * Parent to IM screens for common layout pieces.
 * 
 */
public abstract class IMBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver
{
    /**
     * Right padding of the message field in dp: 32 leaves room for a visible voice button, 8 is
     * used when it is hidden.
     */
    private static final int BIGGER_EDIT_MARGIN = 32, NORMAL_EDIT_MARGIN = 8;
    protected IImUICtrlEvents          mImUICtrl;
    protected INotificationsUiController mAlertsUiCtrl;
    protected ISettingsUiCtrlActions   mSettingsUICtrl;
    protected IAccountsUiCtrlActions   mAccountsUICtrl;
    protected IBuddyUICtrlEvents       mBuddyUICtrl;
    protected IDialogUiCtrlActions     mDialogUICtrl;
    protected IGenbandContactUICtrlEvents mGenbandUiCtrl;
    protected boolean                  mFeatureRcs;
    private boolean mFeatureVoiceInput;

    public IMBaseScreen( MainActivity mainActivity )
    {
        super( mainActivity );
        mImUICtrl = getMainActivity().getUIController().getImUICBase().getUICtrlEvents();
        mAlertsUiCtrl = getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
        mSettingsUICtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        mAccountsUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
        mBuddyUICtrl = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();
        mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
        // The Genband controller is fetched only when Genband is enabled, so mGenbandUiCtrl stays
        // null otherwise and subclasses must check it.
        if( mSettingsUICtrl.genbandEnabled() )
        {
            mGenbandUiCtrl = getMainActivity().getUIController().getGenbandContactUICBase()
                .getUICtrlEvents();
        }
        // Both feature flags are read once here and are not re-read by this class.
        mFeatureRcs = mSettingsUICtrl.getBool( ESetting.FeatureRCS );
        mFeatureVoiceInput = mSettingsUICtrl.getBool( ESetting.FeatureVoiceInput );
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    protected void dismissDialog( Dialog dialog )
    {
        // Only a non-null dialog that is still showing is passed to the dialog controller, so a
        // second call or a null dialog does nothing.
        if( dialog != null && dialog.isShowing() )
        {
            mDialogUICtrl.dismiss( dialog );
        }
    }

    /**
     * Empty account observer callbacks let subclasses override just the events they need.
     */
    @Override
    public void onAccountStatusChanged( Account aAccount )
    {
    }

    @Override
    public void onPrimaryAccountChanged( Account aPrimaryAccount )
    {
    }

    @Override
    public void onAccountsChanged( AccountsChangeInfo aInfo )
    {
    }

    @Override
    public void onAccountVMNumberChanged( VoiceMail aVoiceMail )
    {
    }
    
    protected void setupVoiceInputButton( ImageView voiceInput, EditText normalInput, final boolean isSmsScreen )
    {
    	DisplayMetrics metrics = getMainActivity().getResources().getDisplayMetrics();
    	int padding;
    	// The button shows only when the device supports voice input and the feature flag is on.
    	// Example: at density 2.0 the right padding is 64 px with the button and 16 px without it.
    	if(Utils.isVoiceInputEnabled( getMainActivity() ) && mFeatureVoiceInput)
    	{
    		voiceInput.setVisibility( View.VISIBLE );
    		padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, BIGGER_EDIT_MARGIN, metrics );
    	}
    	else
    	{
    		voiceInput.setVisibility( View.GONE );
    		padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, NORMAL_EDIT_MARGIN, metrics );
    	}
    	
    	// Keeps the left padding but zeroes top and bottom, reserving the right side for the
    	// button.
    	normalInput.setPadding( normalInput.getPaddingLeft(), 0, padding, 0 );
    	
    	// The listener is set even when the button is hidden; a view set to GONE cannot be tapped,
    	// so it fires only when visible.
    	voiceInput.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
				intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
				intent.putExtra( RecognizerIntent.EXTRA_PROMPT,
						getMainActivity().getString( R.string.tWaitingForVoice ) );

				// request codes: 523 for voice to SMS, 524 for voice to text
				int requestCode;
				if(isSmsScreen)
					requestCode=GlobalConstants.INTENT_CODE_VOICE_INPUT_SMS;
				else
					requestCode=GlobalConstants.INTENT_CODE_VOICE_INPUT_IM;
				// The result returns to the main activity's activity result handling with this
				// request code, which tells SMS input from IM input.
				getMainActivity().startActivityForResult( intent, requestCode );
			}
		} );
    }
}
