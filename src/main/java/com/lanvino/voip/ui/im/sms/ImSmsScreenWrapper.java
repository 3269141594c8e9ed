/*
 * Gives typed access to the widgets of the SMS compose screen under one base view, finding each by
 * its resource ID on the first request and caching it in a field so later calls skip the search.
 * The constructor does no lookup, so the base view must hold these IDs by the time a getter is
 * first called.
 */
package com.lanvino.voip.ui.im.sms;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.im.chips.RecipientsEditor;

public class ImSmsScreenWrapper {

	/**
	 * Root view searched by every getter; each widget returned comes from beneath it.
	 */
	private View mBaseView;
	
	private EditText mMessageText;
	private RecipientsEditor mMessageTo;
	private LinearLayout mMessageToLayout;
	private Button mBtnSendFrom;
	private ImageButton mSendBtn;
	private TextView mCounter;
	private ImageButton mMessageToBtn;
	private ImageView mVoiceInput;
	
	public ImSmsScreenWrapper(View baseView){
		mBaseView = baseView;
	}
	
	public EditText getMessageText() {
		// A lookup that finds nothing leaves the field null, so the search repeats on the next
		// call; a view of another type under this ID fails the cast.
		if (mMessageText == null)
			mMessageText = (EditText) mBaseView.findViewById(R.id.im_sms_screen_etMessageText);
		return mMessageText;
	}

	
	public RecipientsEditor getMessageTo() {
		if (mMessageTo == null)
			mMessageTo = (RecipientsEditor) mBaseView.findViewById(R.id.im_sms_screen_etMessageTo);
		return mMessageTo;
	}

	public LinearLayout getMessageToLayout() {
		if (mMessageToLayout == null)
			mMessageToLayout = (LinearLayout) mBaseView.findViewById(R.id.im_sms_screen_llMessageTo);
		return mMessageToLayout;
	}


	public Button getBtnSendFrom() {
		if (mBtnSendFrom == null)
			mBtnSendFrom = (Button) mBaseView.findViewById(R.id.im_sms_screen_btnSendFrom);
		return mBtnSendFrom;
	}

	public ImageButton getSendBtn() {
		if (mSendBtn == null)
			mSendBtn = (ImageButton) mBaseView.findViewById(R.id.im_sms_screen_ibSend);
		return mSendBtn;
	}
	
	public TextView getCounter() {
		if (mCounter == null)
			mCounter = (TextView) mBaseView.findViewById(R.id.im_sms_screen_tvCounter);
		return mCounter;
	}
	
	public ImageButton getMessageToBtn(){
		if (mMessageToBtn == null)
			mMessageToBtn = (ImageButton) mBaseView.findViewById(R.id.im_sms_screen_btnMessageTo);
		return mMessageToBtn;
	}

	public ImageView getVoiceInput(){
		if (mVoiceInput == null)
			mVoiceInput = (ImageView) mBaseView.findViewById(R.id.im_sms_screen_ivMessageTextVoice);
		return mVoiceInput;
	}
}
