/*
 * Screen for composing an SMS: the user picks recipients in a chip editor, types or dictates a
 * body, and sends it through the presenter. The presenter also supplies the title, length filters,
 * canned texts and voice-input setup. A text watcher keeps the send button state and the
 * remaining-characters counter in step with each edit, and onResume refreshes the counter once.
 * Canned messages open in a dialog whose rows call back into onCannedIMChosen, which splices the
 * chosen text over the current selection. Listeners are wired in onStart, after onCreate has
 * cleared the body and configured the recipient field.
 */
package com.lanvino.voip.ui.v2.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;
import com.lanvino.voip.ui.v2.presenters.ImSmsPresenter;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.im_sms_screen)
public class ImSmsScreen
		extends AbstractScreen<ImSmsPresenter>
		implements View.OnKeyListener, ICannedIMChooseCallback
{ 
	/**
	 * Shows the characters left in the current message part and, from the second part on, the
	 * number of parts; hidden unless the presenter limits SMS length.
	 */
	@Inject(R.id.im_sms_screen_tvCounter)             
	private TextView mLetterCounter;         										
	
	@Inject(R.id.im_sms_screen_etMessageText)	      
	private EditText mMessageText;
	
	@Inject(R.id.im_sms_screen_etMessageTo)			    	                      
	private RecipientsEditor mMessageTo;
	
	@Inject(back = ESetting.ColorBrandDefault, fade = true,
					id = R.id.im_sms_screen_ibSend)			       
	private ImageView mSendButton;
	
	@Inject(R.id.im_sms_screen_ivMessageTextVoice)	         
	private ImageView mVoiceInput;
	
	/**
	 * Both are rebuilt each time the canned-message menu item opens the dialog; onClick and
	 * onCannedIMChosen read the dialog reference.
	 */
	private ImCannedMessageListAdapter mCannedAdapter;
	private Dialog mCannedMsgsDialog;
	
	/**
	 * Package-visible watcher registered in onStart; each edit re-evaluates the send button and
	 * redraws the counter.
	 */
	TextWatcher mMessageTextWatcher = new TextWatcher() 
	{
		// Full text after the latest change, captured in onTextChanged because afterTextChanged
		// runs next and measures it for the counter.
		private String mNewText;

		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			mNewText = s.toString();
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}
		
		public void afterTextChanged(Editable s) 
		{
			updateMessageTextState();
			
			setSMSCounters(mNewText.length());
		}
	};

	
//**********************************************************************************************************************
// LIFECYCLE CALLBACKS
//**********************************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Cleared once, before the watcher is attached in onStart, so this reset does not trigger it.
		mMessageText.setText("");
		
		// Counter visibility is set once per creation from the presenter's length-limit setting.
		mLetterCounter.setVisibility(
				getPresenter().limitSmsLength() ? View.VISIBLE : View.GONE);
		
		mMessageTo.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Focus moves from the recipient field to the body only when the IME's Next or
				// Done action fires and the recipient field holds a non-blank character; otherwise
				// false lets default handling run.
				boolean isEnterPressed = (actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_DONE);
				// A null event is accepted because IME actions from a soft keyboard may arrive
				// without a KeyEvent.
				boolean isKeyDown = event == null || event.getAction() == KeyEvent.ACTION_DOWN;
				boolean isMsgToNotEmpty = !TextUtils.isEmpty(mMessageTo.getText().toString().trim());

				if (isEnterPressed && isKeyDown && isMsgToNotEmpty)
				{
					mMessageText.requestFocus();
					return true;
				}

				return false;
			}
		});
	}
	
	@Override
	public void onStart(Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);

		getPresenter().subscribe(this);
		getPresenter().onScreenStart(savedInstanceState);
		// super.onStart titled the window before the session was set
		updateTitle();

		// Hides the toolbar and the buttons for choosing recipients and sender, so recipients are
		// entered only through the chip field.
		getLayout().findViewById(R.id.screen_toolbar).setVisibility(View.GONE);

		getLayout().findViewById(R.id.im_sms_screen_btnMessageTo).setVisibility(View.GONE);
		
		getLayout().findViewById(R.id.im_sms_screen_btnSendFrom).setVisibility(View.GONE);

		// All three views route clicks to onClick; only the send button's id is handled there, and
		// other ids fall through to super.onClick.
		mSendButton.setOnClickListener(this);
		mMessageText.setOnKeyListener(this);
		mMessageTo.setOnClickListener(this);

		mMessageTo.setAdapter(new ChipsRecipientAdapter(getActivity(), mMessageTo));

		// The body is cleared once in onCreate, so a draft survives a restart. State is set
		// by the explicit call below, and the counter is set in onResume.
		mMessageText.addTextChangedListener(mMessageTextWatcher);
		// The filters come from the presenter and also apply to setText calls, such as canned-text
		// insertion and voice results.
		mMessageText.setFilters(getPresenter().getMessageLimitFilters());
		
		updateMessageTextState();

		// Also called from updateMessageTextState, so the voice button is set up again after every
		// edit.
		getPresenter().setupVoiceInputButton(mVoiceInput, mMessageText, true);
	}	

	@Override
	public void onNewConfig(@Nullable Bundle config)
	{
		super.onNewConfig(config);
		// opened again for another session (e.g. another call log entry) while it shows
		getPresenter().onScreenStart(config);
		updateTitle();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The watcher does not run when the screen merely resumes, so the counter is recomputed
		// here from the current body, such as a kept draft.
		int charCounter = mMessageText.getText().toString().length();	
		setSMSCounters(charCounter);
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(activity, requestCode, resultCode, data);
		// The recogniser's best match for the SMS screen's request code goes after the typed text.
		List<String> matches = resultCode == Activity.RESULT_OK && requestCode == GlobalConstants.INTENT_CODE_VOICE_INPUT_SMS ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
		if (matches != null && !matches.isEmpty())
		{
			// The match is appended after a space and trimmed, so an empty body plus "hello"
			// becomes "hello", not " hello"; setText also runs the watcher and the length filters.
			mMessageText.setText((mMessageText.getText() + " " + matches.get(0)).trim());
			mMessageText.requestFocus();
		}
	}

	@Override
	public void onStop(boolean isFinishing)
	{
		super.onStop(isFinishing);
	}
	
	@Override
	public void onDestroy(boolean isFinishing)
	{
		super.onDestroy(isFinishing);
	}

//**********************************************************************************************************************
// ABSTRACTSCREEN
//**********************************************************************************************************************
	@Override
	@NonNull
	public Class<? extends ImSmsPresenter> getPresenterClass() 
	{
		return ImSmsPresenter.class;
	}

	@Override
	public String getTitle()
	{
		// The title comes from the presenter, so it depends on the session set by onScreenStart.
		return getPresenter().getScreenTitle(); 
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) 
	{

	}
	
	@Override
	public void updateMenuItems(@NonNull Menu menu, @Nullable String menuScope) 
	{
		super.updateMenuItems(menu, menuScope);

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		boolean bRetVal = true;
		
		switch (item.getItemId()) 
		{
		// Canned messages are offered only while the body field is enabled; otherwise a long toast
		// about missing recipients is shown.
		case R.id.miCannedMessages:
			if(mMessageText.isEnabled())
				displayCannedIM();
			else
				CustomToast.makeCustText(getActivity(), 
										 R.string.tNoRecipientsMessage, 
										 Toast.LENGTH_LONG).show();
			break;
		default:
			bRetVal = super.onMenuItemClick(item);
			break;
		}
		
		return bRetVal;
	}
	
//**********************************************************************************************************************
// ONCLICKLISTENER
//**********************************************************************************************************************
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
			case R.id.im_sms_screen_ibSend:
				// The body and recipients are cleared and a short confirmation shown only when the
				// presenter reports success; on false the draft stays for another attempt.
				if (getPresenter().sendSms(mMessageTo.getNumbers(), mMessageText.getText().toString())) {
					// Clearing fires the watcher, which disables the send button again for the
					// empty body.
					mMessageText.setText("");
					mMessageTo.clear();
					CustomToast.makeCustText(getActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.canned_im_actions_llCannedIM_newLine:
				// the new-line row's text view carries the text to insert as its tag
				onCannedIMChosen(mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine).getTag().toString());
				break;
			default:
				break;
		}
		
		// super.onClick runs after the local handling for every click, including the ids handled
		// above.
		super.onClick(v);
	}

//**********************************************************************************************************************
// ONKEYLISTENER 
//**********************************************************************************************************************	
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returns false for every key, so the body field keeps its default key handling.
		return false;
	}

//**********************************************************************************************************************
// ICANNEDIMCHOOSECALLBACK
//**********************************************************************************************************************	
	@Override
	public void onCannedIMChosen(final String cannedMsgText)
	{
		// Replaces the selected range of the body with the canned text, or inserts it at the
		// cursor when nothing is selected; for example, "Hi all" with the cursor at 2 and text ","
		// gives "Hi, all".
		String modifiedMessage = mMessageText.getText().toString();
		int starStartIdx = mMessageText.getSelectionStart();
		int starEndIdx = mMessageText.getSelectionEnd();
		modifiedMessage = modifiedMessage.substring(0, starStartIdx) + cannedMsgText + modifiedMessage.substring(starEndIdx);
		mMessageText.setText(modifiedMessage);
		// The caret goes just after the inserted text, clamped to the body length because the
		// length filters can shorten what setText stores.
		mMessageText.setSelection(Math.min(starStartIdx + cannedMsgText.length(), mMessageText.getText().length()));
		
		dismissDialog(mCannedMsgsDialog);
		
		mMessageText.requestFocus();
	}
	
//**********************************************************************************************************************
// INTERNAL METHODS
//**********************************************************************************************************************
	/**
     * Dismisses the dialog if it is not null and is showing
     */
    private void dismissDialog(Dialog diag) 
    {
            if (diag != null && diag.isShowing()) 
            {
                    diag.dismiss();
            }
    }
	
	private void displayCannedIM() 
	{
    	// Devices at API level 10 or lower get a dialog with a dedicated style; newer ones use the
    	// default dialog theme.
    	if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        	mCannedMsgsDialog = new Dialog(getActivity(), R.style.CustomDialog_v10);
        else
        	mCannedMsgsDialog = new Dialog(getActivity());
        
        mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);

        // The new-line row is handled by this screen's onClick, which reads the text to insert
        // from its tag; the adapter's rows call onCannedIMChosen directly.
        mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine).setOnClickListener(this);
       
        LinearLayout cannedImListView = (LinearLayout)mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
        mCannedAdapter = new ImCannedMessageListAdapter(getActivity(),
															cannedImListView,
															this);
		mCannedAdapter.assignData(getPresenter().getCannedImList());
        
        ViewGroup layout = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
        ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
        // Gives the new-line row the configured selection color inside the dialog's content view
        // before it is shown.
        mapping.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true) );
        ColoringHelper.colorViews(layout, mapping);
        
        mCannedMsgsDialog.show();
	}
	
	/**
	 * Negative input falls back to the field's current length. With L as
	 * InstantMessage.MessageMaxLength, parts = (n - 1) / L + 1, and the shown count is L minus the
	 * characters in the last part; if L were 10, 23 characters give 3 parts with 3 in the last, so
	 * "7 / 3".
	 */
	private void setSMSCounters(int charCounter) 
	{
		if(charCounter < 0)
			charCounter = mMessageText.getText().length();
		
		// For n = 0, integer division of -1 truncates to 0, which gives one part and shows the
		// full L.
		int messageCounter = (charCounter - 1) / InstantMessage.MessageMaxLength + 1;
		
		int newCharCounter = charCounter - ((messageCounter - 1) * InstantMessage.MessageMaxLength);

		newCharCounter = InstantMessage.MessageMaxLength - newCharCounter;
		
		String outputMessage = ""+newCharCounter;
		
		// The part count is appended only from the second part on, so a single part shows just the
		// remaining characters.
		if(messageCounter > 1)	
			outputMessage += " / "+messageCounter;

		mLetterCounter.setText(outputMessage);
	}
	
	/**
	 * Every call re-enables the body and voice input. The send button is enabled only when the
	 * body has at least one character, and whitespace counts as content.
	 */
	private void updateMessageTextState() 
	{
		mMessageText.setEnabled(true);
		getPresenter().setupVoiceInputButton(mVoiceInput, mMessageText, true);
		
		if(mMessageText.getText().toString().length() < 1)
			mSendButton.setEnabled(false);
		else
			mSendButton.setEnabled(true);
	}
}
