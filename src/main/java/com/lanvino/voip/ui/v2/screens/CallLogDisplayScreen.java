/*
 * Shows the details of one call-log record and passes user actions on to CallLogDisplayPresenter.
 * The screen subscribes to the presenter in onStart and unsubscribes in onStop. While subscribed,
 * presenter events arrive at onPresenterEvent, which redraws views from the presenter's
 * ScreenData, opens dialogs by numeric id, or moves to another screen. Up to seven action buttons
 * are filled in order from the ScreenData entries, and each is tagged with its Entry so that
 * onClick and onLongClick can route by the entry's action. Dialogs are built in createDialog from
 * an id and a payload, and their confirm buttons call back into the presenter.
 */
package com.lanvino.voip.ui.v2.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.CallLogDisplayPresenter;
import com.lanvino.common.uiframework.presenters.impl.CallLogDisplayPresenter.Events;
import com.lanvino.common.uiframework.presenters.impl.CallLogDisplayPresenter.ScreenData;
import com.lanvino.common.uiframework.presenters.impl.CallLogDisplayPresenter.ScreenData.Entry;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.call_log_details_screen_p) 
public class CallLogDisplayScreen extends AbstractScreen<CallLogDisplayPresenter>
{
	private static final String TAG = CallLogDisplayScreen.class.getSimpleName();
	
	/**
	 * These ids go to showDialog and come back as which in createDialog; dismissDialog takes the
	 * same id. Each id must be distinct, or the switch in createDialog would build the wrong
	 * dialog.
	 */
	private static final int CALL_IN_PROGRESS_DIALOG_ID = 1;
	private static final int CALL_ACTIONS_DIALOG_ID = 2;
	private static final int DELETE_CALL_RECORD_CONFIRM_DIALOG_ID = 3;
	private static final int ACCOUNT_SELECTION_DIALOG_ID = 4;
	private static final int DELETE_CALL_LOG_CONFIRM_DIALOG_ID = 5;
	private static final int CONTACT_SELECTION_DIALOG_ID = 6;
	
	/**
	 * Header views that updateUi fills from ScreenData; the optional ones are hidden when their
	 * text is empty.
	 */
	@Inject(id=R.id.ivCallLogType_CallLogDetails, col=false) ImageView mCallTypeIcon;
	@Inject(id=R.id.tvCallLogDetailType_CallLogDetails, col=false) TextView mCallType;
	@Inject(id=R.id.tvTimeOfTheCall_CallLogDetails, col=false) TextView mCallTime;
	@Inject(id=R.id.tvCallDuration_CallLogDetails, col=false) TextView mCallDuration;
	@Inject(id=R.id.ivContactImage_CallLogDetails, col=false) ImageView mContactImage;
	@Inject(id=R.id.ivContactPresence_CallLogDetails, col=false) ImageView mContactPresenceImage;
	@Inject(id=R.id.ivBasicName_CallLogDetails, col=false) TextView mBasicName;
	@Inject(id=R.id.ivBasicCompany_CallLogDetails, col=false) TextView mBasicCompany;
	@Inject(id=R.id.tvCallLog_ForwardCallInfo, col=false) TextView mCallForward;
	@Inject(id=R.id.tvCallLog_AccountCallInfo, col=false) TextView mAccountInfo;
	/**
	 * Seven button and container pairs. updateActionButtons hides the container, not the button,
	 * so an unused slot leaves the layout along with everything the container holds.
	 */
	@Inject(id=R.id.llButtonAndDivider_1, col=false) View mActionButtonContainer1;
	@Inject(id=R.id.btn1_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton1;
	@Inject(id=R.id.llButtonAndDivider_2, col=false) View mActionButtonContainer2;
	@Inject(id=R.id.btn2_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton2;
	@Inject(id=R.id.llButtonAndDivider_3, col=false) View mActionButtonContainer3;
	@Inject(id=R.id.btn3_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton3;
	@Inject(id=R.id.llButtonAndDivider_4, col=false) View mActionButtonContainer4;
	@Inject(id=R.id.btn4_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton4;
	@Inject(id=R.id.llButtonAndDivider_5, col=false) View mActionButtonContainer5;
	@Inject(id=R.id.btn5_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton5;
	@Inject(id=R.id.llButtonAndDivider_6, col=false) View mActionButtonContainer6;
	@Inject(id=R.id.btn6_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton6;
	@Inject(id=R.id.llButtonAndDivider_7, col=false) View mActionButtonContainer7;
	@Inject(id=R.id.btn7_CallLogDetails, col=false) @Clickable @LongClickable Button mActionButton7;

	/**
	 * Parallel arrays filled in onCreate. Index i refers to the same slot in both, and
	 * updateActionButtons and updateActionButtonColors rely on that alignment. Their length of
	 * seven is the number of slots available.
	 */
	private Button[] mActionButtons;
	private View[] mActionButtonContainers;

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		
		// The cast assumes the event type is CallLogDisplayPresenter.Events; any other type would
		// throw ClassCastException here.
		Events eventType = (Events) event.getType();

		Log.i(TAG, "Presenter Event: " + eventType.name());
		
		switch (eventType) {
			case DATA_UPDATED:
				updateUi();
				break;
			case PRESENCE_UPDATED:
				updatePresence();
				break;
			case START_ACTIVITY:
				// The payload type depends on the event: an Intent here, a String for
				// SHOW_MESSAGE, and a Bundle for the contact and buddy navigation cases.
				getActivity().startActivity((Intent)event.getData());
				break;
			case SHOW_MESSAGE:
				CustomToast.makeCustText(getActivity(), (String)event.getData(), Toast.LENGTH_LONG).show();
				break;
			case SHOW_CALL_IN_PROGRESS_DIALOG:
				// showDialog receives the payload unchanged and hands it to createDialog, which
				// casts it per id. Call actions need a Bundle, account selection a Boolean and
				// contact selection a String.
				showDialog(CALL_IN_PROGRESS_DIALOG_ID, event.getData());
				break;
			case SHOW_CALL_ACTIONS_DIALOG:
				showDialog(CALL_ACTIONS_DIALOG_ID, event.getData());
				break;
			case SHOW_DELETE_CALL_RECORD_CONFIRM_DIALOG:
				showDialog(DELETE_CALL_RECORD_CONFIRM_DIALOG_ID, event.getData());
				break;
			case SHOW_ACCOUNT_SELECTION_DIALOG:
				showDialog(ACCOUNT_SELECTION_DIALOG_ID, event.getData());
				break;
			case SHOW_DELETE_CALL_LOG_CONFIRM_DIALOG:
				showDialog(DELETE_CALL_LOG_CONFIRM_DIALOG_ID, event.getData());
				break;
			case SHOW_CONTACT_SELECTION_DIALOG:
				showDialog(CONTACT_SELECTION_DIALOG_ID, event.getData());
				break;
			case GO_BACK:
				mCoordinator.flow().goBack();
				break;
			case GO_TO_IM_CONVERSATION:
				CustomToast.makeCustText(getActivity(), "go to IM conversation\nnot implemented yet", Toast.LENGTH_SHORT).show();
				break;
			case GO_TO_CONTACT_EDIT:
				CustomToast.makeCustText(getActivity(), "go to Contact Edit\nnot implemented yet", Toast.LENGTH_SHORT).show();
				break;
			case GO_TO_CONTACT_DISPLAY:
				// The presenter's Bundle goes to the coordinator before the flow moves on, so the
				// next screen starts with that data.
				mCoordinator.useBundle((Bundle)event.getData()).flow().goTo(EScreenList.CONTACT_DISPLAY);
				break;
			case GO_TO_BUDDY_DISPLAY:
				mCoordinator.useBundle((Bundle)event.getData()).flow().goTo(EScreenList.BUDDY_DISPLAY);
				break;
			
			default:
				Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
				break;			
		}
	}
	
	@Override
	public @NonNull Class<? extends CallLogDisplayPresenter> getPresenterClass() {
		return CallLogDisplayPresenter.class;
	}
	
	@Override
	public String getTitle() {
		// The title comes from the presenter. updateUi calls updateTitle after each data change so
		// the title follows the data.
		return getPresenter().getScreenTitle();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arrays copy the field references as they are at this point, once, and every later
		// update reuses them.
		mActionButtons = new Button[] { 
				mActionButton1, 
				mActionButton2, 
				mActionButton3, 
				mActionButton4,
				mActionButton5,
				mActionButton6,
				mActionButton7,
			};
		
		mActionButtonContainers = new View[] { 
				mActionButtonContainer1, 
				mActionButtonContainer2, 
				mActionButtonContainer3, 
				mActionButtonContainer4,
				mActionButtonContainer5,
				mActionButtonContainer6,
				mActionButtonContainer7,
			};
	}

	@Override
	public void onStart(Bundle data) {
		super.onStart(data);
		
		// Subscribing before onScreenStart means any event the presenter raises while starting
		// already reaches onPresenterEvent.
		getPresenter().subscribe(this);
		getPresenter().onScreenStart(data);
	}

	@Override
	public void onStop(boolean finishing) {
		super.onStop(finishing);
		
		// Once unsubscribed, the screen gets no events while it is stopped. The next onStart
		// subscribes again and reruns onScreenStart.
		getPresenter().unsubscribe();
	}

	@Override
	public void onDestroy(boolean finishing) {
		super.onDestroy(finishing);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// updateActionButtons sets an Entry tag on each action button. A view without a tag is
		// treated as one of the call actions dialog items, whose listeners createCallActionsDialog
		// sets to this screen.
		Entry entry = (Entry) v.getTag();
		
		if(entry != null) {
		switch(entry.action) {
			case CALL:
				getPresenter().callButtonClicked();
				break;
			
			case VIDEO_CALL:
				getPresenter().videoCallButtonClicked();
				break;
				
			case TRANSFER:
				getPresenter().transferButtonClicked();
				break;
			
			case PLAY_CALL_RECORD:
				getPresenter().playCallRecordButtonClicked();
				break;
			
			case DELETE_CALL_RECORD:
				getPresenter().deleteCallRecordButtonClicked();
				break;
				
			case SEND_SMS:
				getPresenter().sendSmsButtonClicked();
				break;
			
			case SEND_IM:
				getPresenter().sendImButtonClicked();
				break;
			
			case FILE_SHARE:
				getPresenter().fileShareButtonClicked();
				break;

			default:
				break;
			}
		}
		else {
			// The dialog is dismissed before the switch, so it closes even when the id matches no
			// case.
			dismissDialog(CALL_ACTIONS_DIALOG_ID);

			switch(v.getId()) {
				case R.id.call_log_action_call_number:
					getPresenter().actionCallButtonClicked();
					break;
				case R.id.call_log_action_video_number:
					getPresenter().actionVideoCallButtonClicked();
					break;
				case R.id.call_log_action_prefixCall_number:
					getPresenter().actionPrefixCallButtonClicked();
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onLongClick(View v) {

		boolean handled = false;

		// Only CALL and VIDEO_CALL entries have long-click handling. Any other action, a missing
		// tag or a false result from the presenter falls through to the base class.
		Entry entry = (Entry) v.getTag();
		
		if(entry != null) {

			switch(entry.action) {
				case CALL:
					handled = getPresenter().callButtonLongClicked();
					break;
				case VIDEO_CALL:
					handled = getPresenter().videoCallButtonLongClicked();
					break;
				default:
					break;
			}
		}

		return (handled || super.onLongClick(v));
	}

	private void updateUi() {

		// Text is set first and empty fields are hidden afterwards. TextUtils.isEmpty treats both
		// null and "" as empty, so a record with an empty duration hides mCallDuration. Account
		// info instead depends only on its flag, whatever its text.
		ScreenData data = getPresenter().getScreenData();

		mCallType.setText(data.callType);
		mCallTypeIcon.setImageResource(data.callTypeIconResId);
		mCallTime.setText(data.callTime);
		mCallDuration.setText(data.callDuration);
		mContactImage.setImageBitmap(data.contactImage);
		mBasicName.setText(data.basicName);
		mBasicCompany.setText(data.basicCompany);
		mCallForward.setText(data.callForward);
		mAccountInfo.setText(data.accountInfo);

		mCallDuration.setVisibility(TextUtils.isEmpty(data.callDuration) ? View.GONE : View.VISIBLE);
		mBasicName.setVisibility(TextUtils.isEmpty(data.basicName) ? View.GONE : View.VISIBLE);
		mBasicCompany.setVisibility(TextUtils.isEmpty(data.basicCompany) ? View.GONE : View.VISIBLE);
		mCallForward.setVisibility(TextUtils.isEmpty(data.callForward) ? View.GONE : View.VISIBLE);
		mAccountInfo.setVisibility(data.accountInfoVisible ? View.VISIBLE : View.GONE);

		// Presence, buttons, menu and title are refreshed after the header, so a single
		// DATA_UPDATED event redraws the whole screen.
		updatePresence();
		updateActionButtons();
		invalidateMenu();
		updateTitle();
	}

	private void updatePresence() {
		ScreenData data = getPresenter().getScreenData();
		// A resource id of 0 means there is no presence icon. The view is hidden in that case and
		// its previous image is left as it was.
		if (data.presenceIconResId != 0) {
			mContactPresenceImage.setImageResource(data.presenceIconResId);
		}
		mContactPresenceImage.setVisibility(data.presenceIconResId == 0 ? View.GONE : View.VISIBLE);
	}

	private void updateActionButtons() {

		ScreenData data = getPresenter().getScreenData();

		// Example: with 3 entries, slots 0 to 2 get the titles, icons and tags of entries 0 to 2
		// and are shown, and containers 3 to 6 are hidden.
		int buttonsCount = data.mEntries.size();

		for(int i = 0; i < mActionButtons.length; i++) {
			if(i < buttonsCount) {
				Button button = mActionButtons[i];
				Entry entry = data.mEntries.get(i);

				// The right-hand icon is set only when this Utils check is false. Otherwise the
				// button keeps whatever drawable it already had.
				if (!Utils.isMetaswitch())
					button.setCompoundDrawablesWithIntrinsicBounds(0, 0, entry.icon, 0);
				button.setText(entry.title);
				// The typeface is reset to normal each time a slot is reused.
				button.setTypeface(null, Typeface.NORMAL);
				// The tag is how onClick and onLongClick find the action. A hidden slot keeps its
				// old tag, but it is gone from the layout.
				button.setTag(entry);

				mActionButtonContainers[i].setVisibility(View.VISIBLE);
			} else {
				mActionButtonContainers[i].setVisibility(View.GONE);
			}
		}

		// Colors are applied after every button has its final id, text and icon.
		updateActionButtonColors();
	}

	private void updateActionButtonColors() {

		ScreenData data = getPresenter().getScreenData();

		int buttonsCount = data.mEntries.size();
		List<ColoringData> mapping = new ArrayList<>();

		// Only entries whose rcsCapable is false get a coloring entry, tied to the button at the
		// same index. Buttons for capable entries are not listed in the mapping.
		for(int i = 0; i < buttonsCount; i++) {
			Entry entry = data.mEntries.get(i);
			if(!entry.rcsCapable) {
				mapping.add(new ColoringData(mActionButtons[i].getId(),
						ESetting.ColorBrandTint,
						ESetting.ColorSelection,
						EColoringMode.IconOnly,
						true));
			}
		}

		// The mapping is applied to the views in the screen's layout, looked up by the button ids
		// collected above.
		ColoringHelper.colorViews(getLayout(), mapping);
	}

	@Override
	protected @Nullable Dialog createDialog(int which, @Nullable Object data) {
		
		// The method returns null when a required payload is missing or the id is unknown.
		Dialog dialog = null;

		switch (which) {
		
			case CALL_IN_PROGRESS_DIALOG_ID:
				dialog = createCallInProgressDialog();
				break;

			case CALL_ACTIONS_DIALOG_ID:
				if(data != null) {
					Bundle bundle = (Bundle)data;
					dialog = createCallActionsDialog(bundle);
				}
				break;
					
			case DELETE_CALL_RECORD_CONFIRM_DIALOG_ID:
				dialog = createDeleteCallRecordConfirmDialog();
				break;
				
			case ACCOUNT_SELECTION_DIALOG_ID:
				if(data != null) {
					// This unboxing cast requires a Boolean payload; any other type would throw.
					boolean forVideo = (boolean)data;
					dialog = createAccountSelectionDialog(forVideo);
				}
				break;
				
			case DELETE_CALL_LOG_CONFIRM_DIALOG_ID:
				dialog = createDeleteCallLogConfirmDialog();
				break;
				
			case CONTACT_SELECTION_DIALOG_ID:
				if(data != null) {
					String number = (String)data;
					dialog = createContactSelectionDialog(number);
				}
				break;
		
			default:
				Log.w(TAG, "createDialog: which [" + which + "] is not handled");
				break;
		}

		return dialog;
	}

	private Dialog createCallInProgressDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The OK button has no listener, so tapping it only closes the dialog.
		builder.setMessage(R.string.tCallInProgressWait)
		.setCancelable(true)
		.setPositiveButton(getActivity().getString(R.string.tOk), null);

		return builder.create();
	}
	
	@SuppressLint("SetTextI18n")
	private Dialog createCallActionsDialog(Bundle bundle) {
		
		Dialog dialog = new Dialog(getActivity());
		// Android requires requestWindowFeature to come before setContentView; calling it later
		// throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.call_log_actions_dialog);

		TextView callButton = (TextView)dialog.findViewById(R.id.call_log_action_call_number);
		TextView videoCallButton = (TextView)dialog.findViewById(R.id.call_log_action_video_number);
		TextView prefixCallButton = (TextView)dialog.findViewById(R.id.call_log_action_prefixCall_number);
		View callButtonContainer = dialog.findViewById(R.id.call_log_action_call);
		View videoCallButtonContainer = dialog.findViewById(R.id.call_log_action_video);
		View prefixCallButtonContainer = dialog.findViewById(R.id.call_log_action_prefixCall);
		View lastDivider = dialog.findViewById(R.id.call_log_action_divider_last);
		
		// These keys must match the ones the presenter puts in the Bundle. A missing key gives ""
		// or false, so the labels would show no number.
		String number = bundle.getString("number", "");
		boolean prefixCallEnabled = bundle.getBoolean("prefixCallEnabled", false);
		boolean isVideo = bundle.getBoolean("isVideo", false);
		
		// Each label is the localized text, a space, then the number.
		callButton.setText(getString(R.string.tCallNumber)+" "+number);
		videoCallButton.setText(getString(R.string.tVideoNumber)+" "+number);
		prefixCallButton.setText(getString(R.string.tPrefixCall)+" "+number);
		
		// Example: with isVideo false and prefixCallEnabled true, the call and prefix-call rows
		// show and the video row is hidden. With isVideo true, only the video row shows. The last
		// divider copies the prefix row's visibility.
		callButtonContainer.setVisibility(isVideo ? View.GONE : View.VISIBLE);
		videoCallButtonContainer.setVisibility(isVideo ? View.VISIBLE : View.GONE);
		prefixCallButtonContainer.setVisibility(!isVideo && prefixCallEnabled ? View.VISIBLE : View.GONE);
		lastDivider.setVisibility(prefixCallButtonContainer.getVisibility());

		// These clicks go to this screen's onClick. The items carry no Entry tag, so that method
		// routes them by view id.
		callButton.setOnClickListener(this);
		videoCallButton.setOnClickListener(this);
		prefixCallButton.setOnClickListener(this);
		
		return dialog;
	}
	
	private Dialog createDeleteCallRecordConfirmDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.tAreYouSureToDeleteCallRecording)
		.setCancelable(true)
		.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				getPresenter().deleteCallRecordConfirmed();
			}
		})
		.setNegativeButton(R.string.tNo, null);

		return builder.create();
	}
	
	private Dialog createAccountSelectionDialog(final boolean forVideo) {
		
		// Accounts come from the presenter's provider, filtered by IAccountsFilter.ACTIVE_SIP.
		return new AccountSelectDialog(
				getActivity(), 
				getPresenter().getAccountsProvider(), 
				IAccountsFilter.ACTIVE_SIP, 
				null, 
				new IAccountSelectDialogObserver() {
					@Override
					public void onAccountSelected(AccountSelectDialog dialog, Account account) {
						// forVideo is captured when the dialog is built, so the presenter learns
						// whether the chosen account is for a video or a voice call. The dialog is
						// then dismissed by its own id.
						getPresenter().chooseAccountOptionAccountSelected(account, forVideo);
						dismissDialog(ACCOUNT_SELECTION_DIALOG_ID);
					}
				}
		);
	}
	
	private Dialog createDeleteCallLogConfirmDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
		.setCancelable(true)
		.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				getPresenter().deleteCallLogConfirmed();
			}
		})
		.setNegativeButton(R.string.tNo, null);

		return builder.create();
	}
	
	private Dialog createContactSelectionDialog(String number) {
		
		// The number goes to the picker. The callback passes the picked contact and the number it
		// reports back on to the presenter.
		return new ContactPickerDialog(getActivity(), new IContactPickerCallback() {
			
			@Override
			public void onExistingContactSelected(ContactFullInfo contactsFullInfo, String number) {
				
				getPresenter().existingContactSelected(contactsFullInfo, number);
			}
		}, number);
	}
	@Override
	public void updateMenuItems(@NonNull Menu menu, String updateKey) {
		// Nothing is added beyond the base class behavior.
		super.updateMenuItems(menu, updateKey);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		boolean handled=false;
		// Each presenter method returns whether it handled the item. Unknown ids leave handled
		// false, and the item then goes to the base class.
		switch (menuItem.getItemId())
		{
			case R.id.miCallLogUpdateToExistingContact:
				handled=getPresenter().menuUpdateContact();
				break;
			case R.id.miCallLogAddContact:
				handled=getPresenter().menuAddContact();
				break;
			case R.id.miCallLogDeleteCallLog:
				handled=getPresenter().menuDeleteCallLog();
				break;
			case R.id.miCallLogViewContact:
				handled=getPresenter().menuViewContact();
				break;
		}
		
		return handled || super.onMenuItemClick(menuItem);
	}
}
