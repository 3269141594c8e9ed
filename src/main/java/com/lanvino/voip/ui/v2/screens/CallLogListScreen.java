/*
 * Shows the call log as a list with "All" and "Missed" filter tabs, and leaves data, option rules
 * and actions to CallLogsListPresenter. The screen subscribes to the presenter in onStart and
 * unsubscribes in onStop. While subscribed, presenter events drive the UI: attaching the adapter
 * and listeners, switching between the empty view and the list, recoloring tabs, opening dialogs
 * by integer id, and navigating through mCoordinator with a Bundle. Each filter keeps its own
 * scroll state in memory, saved on stop and on tab clicks and restored when a list loads. The item
 * context menu records the last item position, so an add, view or update contact action can run
 * again once WRITE_CONTACTS is granted.
 */
package com.lanvino.voip.ui.v2.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.ContextMenuRecyclerView;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.CallLogsListPresenter;
import com.lanvino.common.uiframework.presenters.impl.CallLogsListPresenter.Events;
import com.lanvino.common.uiframework.presenters.impl.CallLogsListPresenter.FilterType;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.CallLogsListAdapter;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

@Layout(R.layout.call_log_list_screen_p)
public class CallLogListScreen extends AbstractScreen<CallLogsListPresenter>
{
	private static final String TAG = CallLogListScreen.class.getSimpleName();

	/**
	 * Ids passed to showDialog and dismissDialog and matched in createDialog, so each value must
	 * be distinct. Ids 1 to 4 are opened by presenter events. Id 5 is opened only from the context
	 * menu.
	 */
	private static final int    CALL_ACTION_DIALOG_ID                         = 1;
	private static final int    GB_ALERT_DIALOG_ID                            = 2;
	private static final int    ACCOUNT_SELECTION_DIALOG_ID                   = 3;
	private static final int    CONTACT_SELECTION_DIALOG_ID                   = 4;
	private static final int    DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID     = 5;

	@Inject(id = R.id.call_log_list_screen_filter_bar, tag = 5, back = ESetting.ColorNavBar)
	private LinearLayout            mFilterBar;
	@Inject(id = R.id.call_log_list_screen_filter_all, col = false)
	private TextView				mFilterAll;
	@Inject(id = R.id.call_log_list_screen_filter_missed, col = false)
	private TextView				mFilterMissed;
	@Inject(id = R.id.call_log_list_screen_list_view, col = false)
	private RecyclerView            mListView;
	@Inject(id = R.id.call_log_list_screen_empty_view, col = false)
	private TextView                mEmptyView;

	/**
	 * Holds both tab views. recolorFilterTabs removes the active tab and appends it again, so the
	 * order changes but the list holds the same two views once that method returns.
	 */
	private List<TextView>                      mAllTabs;
	/**
	 * Maps each filter to its tab. Only ALL and MISSED are put here, so getActiveFilterTab returns
	 * null for any other filter value.
	 */
	private EnumMap<FilterType, TextView>       mTabsFilterMap;

	/**
	 * Saved LinearLayoutManager state, one per filter, because both filters share one RecyclerView
	 * and one layout manager. Each is null until first saved, and it lives only as long as this
	 * screen instance.
	 */
	private Parcelable                          mAllTabState;
	private Parcelable                          mMissedTabState;

	/**
	 * Created in onCreate and used by both saveLayoutState and restoreLayoutState.
	 */
	private LinearLayoutManager                 mLinearLayoutManager;

	// List item listeners
	private OnItemClickListener                 mItemClickListener = new OnItemClickListener();
	/**
	 * Listeners are created once and attached again to whatever adapter arrives with each
	 * LIST_LOADED. mContextMenuListener also carries lastClickedItemPosition for the permission
	 * result handler.
	 */
	private OnItemLongClickListener				mItemLongClickListener = new OnItemLongClickListener();
	private OnItemButtonsClickListener			mItemButtonsClickListener = new OnItemButtonsClickListener();
	private OnContextMenuListener               mContextMenuListener = new OnContextMenuListener();

	/////////////////////////////////////////////////////////////////
	/// Presenter handling
	/////////////////////////////////////////////////////////////////

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent aEvent) {
		// Events from this presenter are expected to carry CallLogsListPresenter.Events as their
		// type. Any other type makes this cast throw ClassCastException.
		Events eventType = (Events) aEvent.getType();
		Log.i(TAG, "Presenter Event: " + eventType.name());
		switch (eventType) {
			case LIST_LOADED: {
				// The presenter's adapter is attached and the item listeners are set on it. The
				// cast below requires that adapter to be a CallLogsListAdapter.
				mListView.setAdapter(getPresenter().getAdapter());
				mListView.setOnCreateContextMenuListener(mContextMenuListener);
				getPresenter().getAdapter().setOnItemClickListener(mItemClickListener);
				getPresenter().getAdapter().setOnItemLongClickListener(mItemLongClickListener);
				((CallLogsListAdapter)getPresenter().getAdapter()).setOnItemButtonsClickListener(mItemButtonsClickListener);
				// Restoring after setAdapter applies the saved scroll state of the current filter
				// to the freshly attached list.
				restoreLayoutState();
				updateVisibilities();
				break;
			}
			case LIST_UPDATED: {
				// The adapter is already attached for these events, so only the switch between the
				// empty view and the list is refreshed.
				updateVisibilities();
				break;
			}
			case SELECTED_ITEM_DELETED: {
				updateVisibilities();
				break;
			}
			case FILTER_TYPE_CHANGED: {
				// Tab clicks only tell the presenter the new filter, so the highlight follows this
				// event.
				recolorFilterTabs();
				updateVisibilities();
				break;
			}
			case SHOW_CALL_ACTION_DIALOG: {
				// The data is the item position as a boxed int, unboxed in createDialog.
				showDialog(CALL_ACTION_DIALOG_ID, aEvent.getData());
				break;
			}
			case SHOW_GB_ALERT_DIALOG: {
				showDialog(GB_ALERT_DIALOG_ID);
				break;
			}
			case SHOW_ACCOUNT_SELECTION_DIALOG: {
				// Closes the call action dialog first so that only the account chooser stays open.
				// The data is an int[] of {position, 0 for a voice call or any other value for
				// video}.
				dismissDialog(CALL_ACTION_DIALOG_ID);
				showDialog(ACCOUNT_SELECTION_DIALOG_ID, aEvent.getData());
				break;
			}
			case SHOW_CONTACT_SELECTION_DIALOG: {
				// The data is the phone number string handed to the contact picker.
				showDialog(CONTACT_SELECTION_DIALOG_ID, aEvent.getData());
				break;
			}
			case GO_TO_CONTACT_DETAILS: {
				// The data is cast to Bundle without a check, so any other type throws here. The
				// IM case below checks with instanceof and ignores other data instead.
				mCoordinator.useBundle((Bundle) aEvent.getData()).flow().goTo(EScreenList.CONTACT_DISPLAY);
				break;
			}
			case GO_TO_IM_CONVERSATION: {
				// The SMS session started for the entry, by its key; the IM path does not open one
				// yet.
				if (aEvent.getData() instanceof Bundle) {
					mCoordinator.useBundle((Bundle) aEvent.getData()).flow().goTo(EScreenList.IM_SMS);
				}
				break;
			}
			case GO_TO_CALL_LOG_DETAILS: {
				mCoordinator.useBundle( (Bundle)aEvent.getData()).flow().goTo(EScreenList.CALL_LOG_DISPLAY);
				break;
			}
			// Unknown events are only logged and change nothing on screen.
			default: Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
		}
	}

	@Override
	@NonNull
	public Class<? extends CallLogsListPresenter> getPresenterClass() {
		return CallLogsListPresenter.class;
	}

	@Override
	public String getTitle() {
		// The title comes from the presenter, so a presenter must exist whenever the framework
		// asks for the title.
		return getPresenter().getScreenTitle();
	}

	/////////////////////////////////////////////////////////////////
	/// Life cycle
	/////////////////////////////////////////////////////////////////

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// EnumMap keys follow the FilterType declaration order. Only the two tab filters get an
		// entry.
		mTabsFilterMap = new EnumMap<>(FilterType.class);
		mTabsFilterMap.put(FilterType.ALL, mFilterAll);
		mTabsFilterMap.put(FilterType.MISSED, mFilterMissed);

		mAllTabs = new LinkedList<>();
		mAllTabs.add(mFilterAll);
		mAllTabs.add(mFilterMissed);

		// The screen is itself the click listener, and onClick tells the tabs apart by view id.
		mFilterAll.setOnClickListener(this);
		mFilterMissed.setOnClickListener(this);

		// Tells RecyclerView that item changes don't alter its own size, so it can skip a full
		// relayout on those changes.
		mListView.setHasFixedSize(true);
		mLinearLayoutManager = new LinearLayoutManager(getActivity());
		mListView.setLayoutManager(mLinearLayoutManager);
	}

	@Override
	public void onStart(Bundle bundle) {
		super.onStart(bundle);
		// Subscribing before onScreenStart means any event the presenter sends while starting,
		// such as LIST_LOADED, reaches onPresenterEvent.
		getPresenter().subscribe(this);
		getPresenter().onScreenStart(mListView, false);
		// Recoloring here also covers the case where no FILTER_TYPE_CHANGED arrives, so the
		// highlight matches the presenter's filter on every start.
		recolorFilterTabs();
	}

	@Override
	public void onStop(boolean changingConfigs) {
		super.onStop(changingConfigs);
		// Saved before unsubscribing, while the presenter's current filter is still read to choose
		// the slot.
		saveLayoutState();
		getPresenter().unsubscribe();
	}

	@Override
	public void onDestroy(boolean changingConfigs) {
		// No screen-specific teardown; the presenter was already released in onStop.
		super.onDestroy(changingConfigs);
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/// Screen methods
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * View.OnClickListener implementation
	 */
	@Override
	public void onClick( View view ) {
		// super.onClick runs for every click. The filter switch only applies to the two tab ids,
		// and any other id falls through to the save below.
		super.onClick( view );

		switch (view.getId()) {
			case R.id.call_log_list_screen_filter_all:
				getPresenter().setCurrentFilterType(FilterType.ALL);
				break;
			case R.id.call_log_list_screen_filter_missed:
				getPresenter().setCurrentFilterType(FilterType.MISSED);
				break;
		}

		// By now getCurrentFilterType returns the filter just set, so the layout manager's current
		// state is stored in that filter's slot. For example, clicking "Missed" fills
		// mMissedTabState.
		saveLayoutState();
	}

	/**
	 * Sets visibility of views based on latest data.
	 */
	private void updateVisibilities() {
		// The empty view and the list are mutually exclusive: with no logs the list is GONE, and
		// otherwise the empty view is GONE.
		setViewVisibility(mEmptyView, getPresenter().isNoLogs());
		setViewVisibility(mListView, !getPresenter().isNoLogs());
	}

	/**
	 * Null views are skipped. Hidden views use GONE so they take no layout space.
	 */
	private void setViewVisibility(View view, boolean isVisible) {
		if(view != null) {
			view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void saveLayoutState() {
		// The switch has no default, so a filter other than ALL or MISSED saves nothing.
		switch (getPresenter().getCurrentFilterType()) {
			case ALL:
				mAllTabState = mLinearLayoutManager.onSaveInstanceState();
				break;
			case MISSED:
				mMissedTabState = mLinearLayoutManager.onSaveInstanceState();
				break;
		}
	}

	private void restoreLayoutState() {
		// Stays null when nothing was saved for the current filter, and then the layout manager
		// keeps its present position.
		Parcelable state = null;
		switch (getPresenter().getCurrentFilterType()) {
			case ALL:
				state = mAllTabState;
				break;
			case MISSED:
				state = mMissedTabState;
				break;
		}
		if(state != null) {
			mLinearLayoutManager.onRestoreInstanceState(state);
		}
	}
	/**
	 * Set colors of filter tabs
	 */
	private void recolorFilterTabs() {
		// ColoringHelper gets the active tab separately from the inactive ones, so it is taken out
		// of the list for the call. With MISSED active, [All] is passed as the inactive list and
		// the list then becomes [All, Missed].
		TextView newActiveTab = getActiveFilterTab();
		mAllTabs.remove(newActiveTab);
		ColoringHelper.recolorFilters(newActiveTab, mAllTabs, R.drawable.btn_filter_normal);
		mAllTabs.add(newActiveTab);
	}

	private TextView getActiveFilterTab() {
		return mTabsFilterMap.get(getPresenter().getCurrentFilterType());
	}

	/*****************************************************************************************************
	 * DIALOG CREATION METHODS
	 ****************************************************************************************************/

	@Nullable
	@Override
	protected Dialog createDialog(int whichDialog, @Nullable Object aData) {
		// Returns null for an unknown id, or when an id that needs data got none; both cases are
		// logged. The data type per id is an Integer position, an int[] pair, or a String number.
		Dialog dialog = null;
		switch(whichDialog) {
			case CALL_ACTION_DIALOG_ID: {
				if(aData != null) {
					int itemPosition = (int) aData;
					dialog = createCallActionDialog(itemPosition);
				} else {
					Log.w(TAG, "createDialog: which [CALL_ACTION_DIALOG_ID], data is null!");
				}
				break;
			}
			case GB_ALERT_DIALOG_ID: {
				dialog = createGBAlertDialog();
				break;
			}
			case ACCOUNT_SELECTION_DIALOG_ID: {
				if(aData != null) {
					// args needs at least two elements. For example, {7, 1} opens the chooser for
					// position 7 as a video call.
					int[] args = (int[]) aData;
					int itemPosition = args[0];
					boolean isCallAction = args[1] == 0; // 0 = call, otherwise video
					dialog = createAccountSelectionDialog(itemPosition, isCallAction);
				} else {
					Log.w(TAG, "createDialog: which [ACCOUNT_SELECTION_DIALOG_ID], data is null!");
				}
				break;
			}
			case CONTACT_SELECTION_DIALOG_ID: {
				if(aData != null) {
					String phoneNumber = (String) aData;
					dialog = createContactSelectionDialog(phoneNumber);
				} else {
					Log.w(TAG, "createDialog: which [CONTACT_SELECTION_DIALOG_ID], data is null!");
				}
				break;
			}
			case DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID: {
				if(aData != null) {
					int itemPosition = (int) aData;
					dialog = createDeleteCallRecordConfirmationDialog(itemPosition);
				} else {
					Log.w(TAG, "createDialog: which [DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID], data is null!");
				}
				break;
			}
			default:
				Log.w(TAG, "createDialog: which [" + whichDialog + "] is not handled");
		}
		return dialog;
	}

	/**
	 * Lint is suppressed because the labels join a string resource and the number with a space.
	 */
	@SuppressLint("SetTextI18n")
	private Dialog createCallActionDialog(final int position) {
		// A title-less plain Dialog holds the custom action layout. All its rows act on the item
		// position captured here.
		Dialog cllActionDialog = new Dialog(getActivity());

		// include dialog layout
		cllActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cllActionDialog.setContentView(R.layout.call_log_actions_dialog);

		// get views
		TextView callButton = (TextView) cllActionDialog.findViewById(R.id.call_log_action_call_number);
		TextView videoButton = (TextView) cllActionDialog.findViewById(R.id.call_log_action_video_number);

		// get item option phone number
		final String number = getPresenter().getItemOptionNumber(position);
		// Set numbers
		callButton.setText(getString(R.string.tCallNumber) + " " + number);
		videoButton.setText(getString(R.string.tVideoNumber) + " " + number);
		// Evaluated once and reused both inside the callback branch and below.
		final boolean isOptionVideoEnabled = getPresenter().isOptionVideoEnabled(position);

		// The callback row and its lower divider become visible only when the presenter enables
		// callback. Unlike the other rows, the callback action receives the number rather than the
		// position.
		if(getPresenter().isOptionCallbackEnabled()) {
			cllActionDialog.findViewById(R.id.call_log_action_callback).setVisibility( View.VISIBLE );
			cllActionDialog.findViewById(R.id.call_log_action_divider_down).setVisibility( View.VISIBLE );

			TextView callBackButton = (TextView) cllActionDialog.findViewById(R.id.call_log_action_callback_number);
			callBackButton.setText(getString(R.string.tCallBack) + " " + number);

			callBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPresenter().itemOptionCallBack(number);
					dismissDialog(CALL_ACTION_DIALOG_ID);
				}
			});

			if(!isOptionVideoEnabled) {
				cllActionDialog.findViewById( R.id.call_log_action_video ).setVisibility( View.GONE );
				cllActionDialog.findViewById( R.id.call_log_action_divider_up ).setVisibility( View.GONE );
			}
		}

		// The prefix-call row and its last divider are shown only when the presenter allows it for
		// this position.
		if (getPresenter().isOptionPrefixCallEnabled(position)) {
			cllActionDialog.findViewById(R.id.call_log_action_prefixCall).setVisibility(View.VISIBLE);
			cllActionDialog.findViewById(R.id.call_log_action_divider_last).setVisibility(View.VISIBLE);

			TextView prefixCallButton = (TextView) cllActionDialog.findViewById(R.id.call_log_action_prefixCall_number);
			prefixCallButton.setText(getString(R.string.tPrefixCall) + " " + number);

			prefixCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPresenter().itemOptionPrefixCall(position);
					dismissDialog(CALL_ACTION_DIALOG_ID);
				}
			});
		}

		// A tap calls and closes the dialog. A long press goes to the presenter, returns true to
		// consume the event, and leaves the dialog open.
		cllActionDialog.findViewById( R.id.call_log_action_call ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPresenter().itemOptionCall( position );
				dismissDialog( CALL_ACTION_DIALOG_ID );
			}
		});
		cllActionDialog.findViewById( R.id.call_log_action_call ).setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				getPresenter().itemOptionCallLongPress( position );
				return true;
			}
		});

		// The video row is either hidden together with its upper divider or given the same tap and
		// long-press handling as the call row.
		if(!isOptionVideoEnabled) {
			cllActionDialog.findViewById( R.id.call_log_action_video ).setVisibility( View.GONE );
			cllActionDialog.findViewById( R.id.call_log_action_divider_up ).setVisibility( View.GONE );
		} else {
			cllActionDialog.findViewById( R.id.call_log_action_video ).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPresenter().itemOptionVideoCall(position);
					dismissDialog(CALL_ACTION_DIALOG_ID);
				}
			});
			cllActionDialog.findViewById( R.id.call_log_action_video ).setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					getPresenter().itemOptionVideoLongPress(position);
					return true;
				}
			});
		}

		return cllActionDialog;
	}

	/**
	 * Opened by SHOW_GB_ALERT_DIALOG. OK closes it through this screen's dismissDialog with its
	 * id, as every other dialog here is closed.
	 */
	private Dialog createGBAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.tCallInProgressWait)
				.setCancelable(true)
				.setPositiveButton(R.string.tOk, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismissDialog(GB_ALERT_DIALOG_ID);
					}
				});
		return builder.create();
	}

	/**
	 * Lists accounts through the presenter's provider with the ACTIVE_SIP filter. The chosen
	 * account goes to the voice or video handler, depending on actionCall, before the dialog is
	 * dismissed.
	 */
	private Dialog createAccountSelectionDialog(final int position, final boolean actionCall) {
		return new AccountSelectDialog(getActivity(), getPresenter().getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, null, new IAccountSelectDialogObserver()
		{
			@Override public void onAccountSelected(AccountSelectDialog dialog, Account account) {
				if(actionCall) {
					getPresenter().itemOptionCallAccountSelected(position, account);
				} else {
					getPresenter().itemOptionVideoCallAccountSelected(position, account);
				}
				dismissDialog(ACCOUNT_SELECTION_DIALOG_ID);
			}
		});
	}

	/**
	 * The picker is seeded with the phone number. Choosing an existing contact forwards the
	 * contact and the optional selected number key, and the dialog is not dismissed from here.
	 */
	private Dialog createContactSelectionDialog(String phoneNumber) {
		return new ContactPickerDialog(getActivity(), new IContactPickerCallback()
		{
			@Override public void onExistingContactSelected(@NonNull ContactFullInfo contactFullInfo, @Nullable String selectedNumberKey) {
				getPresenter().itemOptionExistingContactSelected(contactFullInfo, selectedNumberKey);
			}
		}, phoneNumber);
	}

	/**
	 * Used only for deleting a call recording. Yes deletes the recording for the position and No
	 * only closes, and both close via dismissDialog. Deleting the log entry itself from the menu
	 * needs no confirmation.
	 */
	private Dialog createDeleteCallRecordConfirmationDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
				.setCancelable(true)
				.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getPresenter().itemOptionDeleteCallRecord(position);
						dismissDialog(DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID);
					}
				})
				.setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dismissDialog(DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID);
					}
				});
		return builder.create();
	}

	/**
	 * Support class for creation of the context menu of a list item.
	 */
	class OnContextMenuListener implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
		/**
		 * Menu item ids matched in onMenuItemClick; each must be distinct within this menu.
		 */
		private static final int MENU_ITEM_DELETE                     = 1;
		private static final int MENU_ITEM_CALL                       = 2;
		private static final int MENU_ITEM_ADD                        = 3;
		private static final int MENU_ITEM_VIEW                       = 4;
		private static final int MENU_ITEM_TRANSFER                   = 6;
		private static final int MENU_ITEM_UPDATE                     = 7;
		private static final int MENU_ITEM_VIDEO_CALL                 = 8;

		private static final int MENU_ITEM_DELETE_CALL_RECORDING      = 12;

		private static final int MENU_ITEM_SEND_SMS                   = 13;
		private static final int MENU_ITEM_SEND_IM                    = 14;
		private static final int MENU_ITEM_FILE_TRANSFER              = 15;
		private static final int MENU_ITEM_PREFIX_CALL     	  		  = 16;

		/**
		 * Stays -1 until a menu is built or clicked. onRequestPermissionsResult reads it to know
		 * which item a granted contact action belongs to.
		 */
		public int lastClickedItemPosition = -1;

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo aMenuInfo) {
			ContextMenuRecyclerView.RecyclerContextMenuInfo info;
			// If the menu info is not a RecyclerContextMenuInfo, the cause is logged and no items
			// are added.
			try {
				info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) aMenuInfo;
			} catch (ClassCastException e) {
				com.lanvino.common.util.Log.e(TAG, "onCreateContextMenu: bad info", e);
				return;
			}
			lastClickedItemPosition = info.position;
			// The presenter prepares options for this position before any isOption... query below,
			// so those checks answer for this item.
			getPresenter().prepareItemOptions(info.position);
			menu.setHeaderTitle(getPresenter().getOptionsTitle(info.position));
			// Fetched once and reused in the call, prefix and video call labels.
			String number = getPresenter().getItemOptionNumber(info.position);
			if (getPresenter().isOptionCallEnabled(info.position)) {
				// Call menu option
				menu.add(Menu.NONE, MENU_ITEM_CALL, Menu.NONE, getActivity().getText(R.string.callLog) + " " + number).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionPrefixCallEnabled(info.position)) {
				// Prefix call option
				menu.add(Menu.NONE, MENU_ITEM_PREFIX_CALL, Menu.NONE, getActivity().getText(R.string.tPrefixCall) + " " + number).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionVideoEnabled(info.position)) {
				// Video call menu option
				menu.add(Menu.NONE, MENU_ITEM_VIDEO_CALL, Menu.NONE, getActivity().getText(R.string.videoCallLog) + " " + number).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionTransferEnabled(info.position)) {
				// Transfer menu option
				menu.add(Menu.NONE, MENU_ITEM_TRANSFER, Menu.NONE, getActivity().getText(R.string.callTransferLog) + " " + number).setOnMenuItemClickListener(this);
			}
			// The delete option does not depend on the position; the presenter decides for all
			// items alike.
			if (getPresenter().isOptionDeleteEnabled()) {
				// Delete menu option
				menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.deletLog).setOnMenuItemClickListener(this);
			}

			if (getPresenter().isOptionDeleteRecordEnabled(info.position)) {
				menu.add(Menu.NONE, MENU_ITEM_DELETE_CALL_RECORDING, Menu.NONE, R.string.tDeleteCallRecording).setOnMenuItemClickListener(this);
			}

			if (getPresenter().isOptionViewEnabled(info.position)) {
				// View menu option
				menu.add(Menu.NONE, MENU_ITEM_VIEW, Menu.NONE, R.string.viewLogContactDetails).setOnMenuItemClickListener(this);
			}

			if (getPresenter().isOptionAddEnabled(info.position)) {
				// Add to contact menu option
				menu.add(Menu.NONE, MENU_ITEM_ADD, Menu.NONE, R.string.addLogToContacts).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionUpdateEnabled(info.position)) {
				// Update existing contact menu option
				menu.add(Menu.NONE, MENU_ITEM_UPDATE, Menu.NONE, R.string.updateExistingLogContactDetails).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionSendSmsEnabled(info.position)) {
				// Send SMS option
				menu.add(Menu.NONE, MENU_ITEM_SEND_SMS, Menu.NONE, R.string.tSendSms).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionSendImEnabled(info.position)) {
				// Send IM option
				menu.add(Menu.NONE, MENU_ITEM_SEND_IM, Menu.NONE, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
			}
			if (getPresenter().isOptionFileTransferEnabled(info.position)) {
				// Send files option
				menu.add(Menu.NONE, MENU_ITEM_FILE_TRANSFER, Menu.NONE, R.string.tFileShare).setOnMenuItemClickListener(this);
			}
		}

		@Override
		public boolean onMenuItemClick(@NonNull MenuItem aItem) {
			// isHandled becomes false only for an unknown id. A bad menu info returns false before
			// the switch.
			boolean isHandled = true;
			// Get info from menu item
			ContextMenuRecyclerView.RecyclerContextMenuInfo info;
			try {
				info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) aItem.getMenuInfo();
			} catch (ClassCastException e) {
				com.lanvino.common.util.Log.e(TAG, "onMenuItemClick: bad info", e);
				return false;
			}
			// Records the position again so that a permission request started from this click can
			// resume on the same item.
			lastClickedItemPosition = info.position;
			switch (aItem.getItemId()) {
				case MENU_ITEM_DELETE:
					getPresenter().itemOptionDelete(info.position);
					break;
				case MENU_ITEM_CALL:
					getPresenter().itemOptionCall(info.position);
					break;
				case MENU_ITEM_TRANSFER:
					getPresenter().itemOptionTransfer(info.position);
					break;
				case MENU_ITEM_ADD:
					// Each contact action runs at once only if WRITE_CONTACTS is already granted.
					// Otherwise a request is made with that action's own code, and
					// onRequestPermissionsResult runs the action after a grant.
					if (checkContactsPermission(RC_CREATE_CONTACT)) {
						getPresenter().itemOptionAddContact(info.position);
					}
					break;
				case MENU_ITEM_VIEW:
					if (checkContactsPermission(RC_VIEW_CONTACT)) {
						getPresenter().itemOptionViewContact(info.position);
					}
					break;
				case MENU_ITEM_UPDATE:
					if (checkContactsPermission(RC_UPDATE_CONTACT)) {
						getPresenter().itemOptionUpdateContact(info.position);
					}
					break;
				case MENU_ITEM_VIDEO_CALL:
					getPresenter().itemOptionVideoCall(info.position);
					break;
				case MENU_ITEM_DELETE_CALL_RECORDING:
					// The position is boxed as the dialog data and unboxed in createDialog.
					showDialog(DELETE_CALL_RECORD_CONFIRMATION_DIALOG_ID, info.position);
					break;
				case MENU_ITEM_SEND_SMS:
					getPresenter().itemOptionSendSms(info.position);
					break;
				case MENU_ITEM_SEND_IM:
					getPresenter().itemOptionSendIm(info.position);
					break;
				case MENU_ITEM_FILE_TRANSFER:
					getPresenter().itemOptionFileTransfer(info.position);
					break;
				case MENU_ITEM_PREFIX_CALL:
					getPresenter().itemOptionPrefixCall(info.position);
					break;
				default:
					isHandled = false;
					Log.w(TAG, "onMenuItemClick: Menu item ID [" + aItem.getItemId() + "] is not handled!");
			}
			return isHandled;
		}
	}

	/**
	 * Support class for handling of RecyclerView OnItemClickListener for list items.
	 */
	class OnItemClickListener implements OnRecyclerItemClickListener {
		@Override
		public void onItemClick( View aView, int aIndex ) {
			// A plain tap is handled by the presenter. The screen reacts only to the events it
			// sends back.
			getPresenter().listItemClicked(aIndex);
		}
	}

	/**
	 * Support class for handling of RecyclerView OnItemLongClickListener for list items.
	 */
	class OnItemLongClickListener implements OnRecyclerItemLongClickListener {
		/**
		 * A long press opens the same context menu as onCreateContextMenu builds. This requires
		 * mListView to be a ContextMenuRecyclerView, or the cast fails.
		 */
		@Override
		public void onItemLongClick( View aView, int aIndex ) {
			((ContextMenuRecyclerView)mListView).openContextMenu(aIndex);
		}
	}

	/**
	 * Support class for handling of item button click.
	 */
	class OnItemButtonsClickListener implements CallLogsListAdapter.OnItemButtonsClickListener {
		/**
		 * In-row buttons go straight to the presenter with the item index and bypass the context
		 * menu.
		 */
		@Override
		public void onCallButtonClicked( View aView, int aIndex ) {
			getPresenter().itemCallButtonClicked(aIndex);
		}

		@Override
		public void onTransferButtonClicked( View aView, int aIndex ) {
			getPresenter().itemTransferButtonClicked(aIndex);
		}
	}

	/**********************************************************************************************
	 * PERMISSION HANDLING
	 *********************************************************************************************/
	static private final int RC_CREATE_CONTACT = 114;
	static private final int RC_UPDATE_CONTACT = 115;
	static private final int RC_VIEW_CONTACT = 116;

	/**
	 * Returns true only when WRITE_CONTACTS is already held. Otherwise it starts a request with
	 * the given code and returns false, so the caller skips the action for now. The three RC_
	 * codes are distinct so the result can be mapped back to add, update or view.
	 */
	private boolean checkContactsPermission(int requestCode) {
		boolean access = false;
		if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
			access = true;
		} else {
			requestPermission( Manifest.permission.WRITE_CONTACTS, requestCode, getString(R.string.tPermissionContacts) );
		}
		return access;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since each request asks for one permission. With no
		// recorded position (-1) or an unknown code, nothing runs. For example, choosing "Add to
		// contacts" on item 3 without the permission, then granting it, calls
		// itemOptionAddContact(3).
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (mContextMenuListener.lastClickedItemPosition == -1) return;
			switch (requestCode) {
				case RC_CREATE_CONTACT:
					getPresenter().itemOptionAddContact(mContextMenuListener.lastClickedItemPosition);
					break;
				case RC_UPDATE_CONTACT:
					getPresenter().itemOptionUpdateContact(mContextMenuListener.lastClickedItemPosition);
					break;
				case RC_VIEW_CONTACT:
					getPresenter().itemOptionViewContact(mContextMenuListener.lastClickedItemPosition);
					break;
			}
		}
	}
}
