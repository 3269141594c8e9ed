/*
 * Runs the in-call DTMF keypad. Showing it flips the call-control panel to the keypad with an
 * animation and tags each key with its character. Hiding reverses the flip, unhooks the keys and
 * restores the text the name/number view had before. Each key press appends its character to that
 * view and queues it with the active call's id. One background thread drains the queue and sends
 * each tone through the phone controller, exiting when the queue is empty. mDtmfQueue is the lock
 * shared by onClick and that thread, which keeps a single sender draining it.
 */
package com.lanvino.voip.ui.call;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.helpers.DtmfFlipAnimation;

import java.util.LinkedList;
import java.util.Queue;

public class DtmfPanelHandler implements View.OnClickListener {
	private CallActivity mActivity;

	/**
	 * The call screen's name/number view, borrowed to echo typed tones while the keypad is up.
	 */
	private TextView mTypingTextView;
	private String mNoCallMessage;

	private View mCallControlPanel;
	private View mDtmfKeypadPanel;

	private boolean mIsShown;
	private String mOriginalText;
	/**
	 * Captured in the constructor and again by refresh just before clearing; hideDtmfKeypad puts
	 * it back.
	 */
	private String mOldText;

	/**
	 * Pending tones in press order; also the monitor guarding mDtmfSendThread.
	 */
	Queue<Dtmf> mDtmfQueue = new LinkedList<>();

	/**
	 * Non-null while a sender thread owns the queue; the runnable clears it under the lock when it
	 * finds the queue empty.
	 */
	private Thread mDtmfSendThread = null;

	class Dtmf {
		Dtmf(String value, int callId) {
			dtmf_value = value;
			active_call = callId;
		}

		String dtmf_value;
		/**
		 * Call id taken at press time, so a queued tone goes to the call that was active when its
		 * key was pressed.
		 */
		int active_call;
	}

	Runnable runnable = new Runnable() {
		public void run() {
			Log.d("DTMF runable", "DTMF started");
			while(true) {
				Dtmf dtmf;
				// Polling and clearing mDtmfSendThread share onClick's lock, so a tone added after
				// the final empty poll always finds no sender and starts a new one.
				synchronized (mDtmfQueue) {
					dtmf = mDtmfQueue.poll();
					if (dtmf == null) {
						mDtmfSendThread = null;
						break;
					}
				}
				Log.d("DTMF runable", "DTMF get element = " + dtmf.dtmf_value);
				// Sent outside the lock, so presses can keep queuing while a tone is being sent.
				Controllers.get().phone.sendDtmf(dtmf.active_call, dtmf.dtmf_value);
			}
			Log.d("DTMF runable", "DTMF finished");
		}
	};

	public DtmfPanelHandler(CallActivity activity) {
		mActivity = activity;
		mTypingTextView = mActivity.getCallScreen().callNameNumber;
		mCallControlPanel = mActivity.getCallScreen().callPanel.container;
		mDtmfKeypadPanel = mActivity.getCallScreen().dtmfPanel.container;
		mOldText = mTypingTextView.getText().toString();
	}

	private void assignClickListeners() {
		CallScreenWrapper.DtmfPanelWrapper wrapper = mActivity.getCallScreen().dtmfPanel;
		// The tag is the character that onClick both appends to the text view and sends.
		wrapper.b1.setTag("1");
		wrapper.b1.setOnClickListener(this);
		wrapper.b2.setTag("2");
		wrapper.b2.setOnClickListener(this);
		wrapper.b3.setTag("3");
		wrapper.b3.setOnClickListener(this);
		wrapper.b4.setTag("4");
		wrapper.b4.setOnClickListener(this);
		wrapper.b5.setTag("5");
		wrapper.b5.setOnClickListener(this);
		wrapper.b6.setTag("6");
		wrapper.b6.setOnClickListener(this);
		wrapper.b7.setTag("7");
		wrapper.b7.setOnClickListener(this);
		wrapper.b8.setTag("8");
		wrapper.b8.setOnClickListener(this);
		wrapper.b9.setTag("9");
		wrapper.b9.setOnClickListener(this);
		wrapper.b0.setTag("0");
		wrapper.b0.setOnClickListener(this);
		wrapper.astx.setTag("*");
		wrapper.astx.setOnClickListener(this);
		wrapper.hash.setTag("#");
		wrapper.hash.setOnClickListener(this);
	}

	private void disableClickListeners() {
		CallScreenWrapper.DtmfPanelWrapper wrapper = mActivity.getCallScreen().dtmfPanel;
		// With listeners removed, the hidden keypad's keys no longer reach onClick and send
		// nothing.
		wrapper.b1.setOnClickListener(null);
		wrapper.b2.setOnClickListener(null);
		wrapper.b3.setOnClickListener(null);
		wrapper.b4.setOnClickListener(null);
		wrapper.b5.setOnClickListener(null);
		wrapper.b6.setOnClickListener(null);
		wrapper.b7.setOnClickListener(null);
		wrapper.b8.setOnClickListener(null);
		wrapper.b9.setOnClickListener(null);
		wrapper.b0.setOnClickListener(null);
		wrapper.astx.setOnClickListener(null);
		wrapper.hash.setOnClickListener(null);
	}
	
	@SuppressLint("NewApi")
	public void refresh() {
		// Set abilities
		if (Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad)) {
			// Applies only with DisableNativeKeyboardOnDialpad: Honeycomb and later get a text
			// input class and selectable text; older releases get no input type and stay
			// focusable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTypingTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mTypingTextView.setTextIsSelectable(true);
			}
			else {
				mTypingTextView.setRawInputType(InputType.TYPE_NULL);
				mTypingTextView.setFocusable(true);
			}
		}

		if (Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad)) {
			// Returning true consumes the long click, so nothing else handles it.
			mTypingTextView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}

		mNoCallMessage = mActivity.getString(R.string.tPhoneTabCallInActiveState);

		// Without an active call the keypad still opens, but a toast says tones cannot be sent;
		// onClick repeats it on every press.
		if (mActivity.getActiveCall() == null) {
			CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
		}

		// Saved before clearing so hideDtmfKeypad can restore the name/number text.
		mOldText = mTypingTextView.getText().toString();
		mTypingTextView.setText(""); // Clear UI
		mTypingTextView.clearFocus();
	}

	@Override
	public void onClick(View v) {
		if (mActivity.getActiveCall() == null) {
			CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
		} else {
			mTypingTextView.append((String)v.getTag());
			String dtmf = (String)v.getTag();
			int acall = mActivity.getActiveCall().getCallId();
			synchronized (mDtmfQueue) {
				mDtmfQueue.add(new Dtmf(dtmf, acall));

				// The existing sender is reused while alive; otherwise a new one starts. The check
				// sits inside the lock, so it cannot race the sender's final empty poll.
				if ((mDtmfSendThread!=null) && mDtmfSendThread.isAlive()){
					Log.d("DTMFPanel", "DTMF sending, no need create thread");
				}else{
					mDtmfSendThread = new Thread(runnable, "DtmfSendThread");
					mDtmfSendThread.start();
				}
			}

			mTypingTextView.setSelected(true);
		}
	}
	
	public boolean isDtmfShown(){
		return mIsShown;
	}

	/**
	 * Hide keypad
	 * @return false if call-control panel is not shown(keypad already hidden)
	 */
	public boolean hideDtmfKeypad(){
		boolean result = false;

		// When already hidden nothing changes and false is returned.
		if (mIsShown){
			// To hide some panel you should show other panel
			DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			// The same panel pair with reverse() flips back from the keypad to the call controls.
			anim.reverse();
			mActivity.getCallScreen().panelWrapper.startAnimation(anim);

			if(mTypingTextView != null)
				mTypingTextView.setText(mOldText);

			disableClickListeners();
			mIsShown = false;
			result = true;
		}
		return result;
	}

	/**
	 * Show keypad
	 * @return false if keypad already shown
	 */
	public boolean showDtmfKeypad(){
		boolean result = true;

		// refresh runs first, so input settings are applied and the text is saved and cleared
		// before the keypad appears.
		if (!mIsShown){
			// Prepare keypad
			refresh();

			// To show some panel you should hide other panel
			DtmfFlipAnimation anim = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
			mActivity.getCallScreen().panelWrapper.startAnimation(anim);
			assignClickListeners();

			mIsShown = true;
		}  else {
			result = false;
		}

		return result;
	}
}
