/*
 * Shows the send-log dialog, whose contents follow the state held by SendLogPresenter. While
 * started, the screen subscribes to the presenter and redraws on each REFRESH event. refresh
 * resets the shared layout and then shows the buttons that suit the current state. Button clicks
 * call back into the presenter to send, cancel or finish, dismiss the holding dialog, or share the
 * reference id through a system chooser.
 */
package com.lanvino.voip.ui.v2.sendlog;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.sendlog.SendLogPresenter;
import com.lanvino.voip.R;

@Layout(R.layout.send_log)
public class SendLogScreen extends AbstractScreen<SendLogPresenter> {
	
	@Inject(fore = ESetting.ColorBrandTint, id = R.id.send_log_title, tag = 5)
	private TextView mTitle;
	@Inject(R.id.send_log_message_container)
	private LinearLayout mMessageContainer;
	
	@Inject(R.id.send_log_message)
	private TextView mMessage;
	
	/**
	 * Visible only in the Progress state, where it replaces the message container.
	 */
	@Inject(R.id.send_log_progress_container)
	private LinearLayout mProgressContainer;
	@Inject(fore = ESetting.ColorBrandTint, id = R.id.send_log_progress_bar)
	private ProgressBar mProgressBar;
	
	@Inject(R.id.send_log_progress_message)
	private TextView mProgressMessage;
	
	/**
	 * Visible only in Success, where it shows the presenter's reference id.
	 */
	@Inject(R.id.send_log_ref_id)
	private TextView mRefId;
	
	@Clickable
	@Inject(id=R.id.send_log_buttons_yes, tag=15, back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint)
	private TextView mYesBtn;
	
	@Clickable
	@Inject(id=R.id.send_log_buttons_no, tag=15, back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint)
	private TextView mNoBtn;
	
	@Clickable
	@Inject(id=R.id.send_log_buttons_ok, tag=15, back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint)
	private TextView mOkBtn;
	
	@Clickable
	@Inject(id=R.id.send_log_buttons_cancel, tag=15, back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint)
	private TextView mCancelBtn;
	
	@Clickable
	@Inject(id=R.id.send_log_buttons_share, tag=15, back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint)
	private TextView mShareBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	@Override
	public void onStart(Bundle savedInstanceState) {
		super.onStart(savedInstanceState);
		// refresh runs before subscribing, so the view matches the presenter's current state even
		// if no event arrives.
		refresh();
		getPresenter().subscribe(this);
	}
	
	
	@Override
	public void onStop(boolean isFinishing) {
		// Pairs with the subscribe in onStart, so events are handled only between onStart and
		// onStop.
		getPresenter().unsubscribe();
		super.onStop(isFinishing);
	}
	
	
	
	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		// Only REFRESH is acted on. Event types are compared with equals, and any other type is
		// ignored.
		if(SendLogPresenter.Events.REFRESH.getType().equals(event.getType())){
			refresh();
		}
	}


	/**
	 * Each call first resets the title, the containers and the reference id to their defaults. The
	 * switch then changes only what differs for the state, so no view keeps a setting left over
	 * from an earlier state.
	 */
	private void refresh(){
		mTitle.setText(R.string.tSendingLogTitle);
		mProgressContainer.setVisibility(View.GONE);
		mMessageContainer.setVisibility(View.VISIBLE);
		mMessage.setText(getPresenter().getMessage());
		mProgressMessage.setText(getPresenter().getProgressMessage());
		mRefId.setVisibility(View.GONE);
		// Every listed case sets all five buttons. The default case leaves the buttons as they
		// were, so an unlisted state keeps the previous button layout.
		switch (getPresenter().getState()) {
			case Confirmation:
				mYesBtn.setVisibility(View.VISIBLE);
				mNoBtn.setVisibility(View.VISIBLE);
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.GONE);
				mShareBtn.setVisibility(View.GONE);
				break;
			// Progress is the only state that hides the message and shows the progress area, with
			// Cancel as the sole button.
			case Progress:
				mProgressContainer.setVisibility(View.VISIBLE);
				mMessageContainer.setVisibility(View.GONE);
				mYesBtn.setVisibility(View.GONE);
				mNoBtn.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.GONE);
				mCancelBtn.setVisibility(View.VISIBLE);
				mShareBtn.setVisibility(View.GONE);
				break;
			// Canceled and Error both show only OK. Error also swaps in the failure title.
			case Canceled:
				mYesBtn.setVisibility(View.GONE);
				mNoBtn.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mShareBtn.setVisibility(View.GONE);
				break;
			case Error:
				mTitle.setText(R.string.tSendingLogFailureTitle);
				mYesBtn.setVisibility(View.GONE);
				mNoBtn.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mShareBtn.setVisibility(View.GONE);
				break;
			// Success shows the reference id, together with both OK and Share.
			case Success:
				mTitle.setText(R.string.tSendingLogSuccessTitle);
				mRefId.setVisibility(View.VISIBLE);
				mRefId.setText(getPresenter().getRefId());
				mYesBtn.setVisibility(View.GONE);
				mNoBtn.setVisibility(View.GONE);
				mOkBtn.setVisibility(View.VISIBLE);
				mCancelBtn.setVisibility(View.GONE);
				mShareBtn.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	@Override
	public @NonNull Class<? extends SendLogPresenter> getPresenterClass() {
		return SendLogPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSendingLogTitle);
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		// OK tells the presenter to finish before dismissing the dialog. No dismisses the dialog
		// without calling the presenter.
		if(v.getId() == R.id.send_log_buttons_ok){
			getPresenter().finish();
			dismissScreenHolderDialog();
		} else if(v.getId() == R.id.send_log_buttons_cancel){
			// Cancel and Yes only call the presenter and leave the dialog open. Any redraw comes
			// through a later REFRESH event.
			getPresenter().cancelSendLog();
		} else if(v.getId() == R.id.send_log_buttons_yes){
			getPresenter().sendLog();
		} else if(v.getId() == R.id.send_log_buttons_no){
			dismissScreenHolderDialog();
		} else if(v.getId() == R.id.send_log_buttons_share){
			// Builds an ACTION_SEND intent of type text/plain that carries the reference id, and
			// opens the system chooser with no title.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra( Intent.EXTRA_TEXT, getPresenter().getRefId() );
			getActivity().startActivity( Intent.createChooser( sendIntent, null) );
		}
	}
	
}
