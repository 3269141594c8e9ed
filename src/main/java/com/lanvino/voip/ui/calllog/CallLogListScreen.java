/*
 * Shows the call history list with All and Missed filter tabs, and turns a long-press on an entry
 * into a context menu of call, video call, transfer, contact, recording, SMS and IM actions. The
 * constructor wires the list view to a CallLogListAdapter and caches the UI controllers. onStart
 * attaches observers, refreshes the log and posts handler tasks, and onStop removes those tasks
 * and observers again. onCreateContextMenu stores the pressed entry in mSelectedCallLogDataObject.
 * onMenuItemClick and the handleAddContact, handleUpdateContact and handleViewContact helpers all
 * read that shared field, so an item must be handled only after the menu for its entry was built.
 * A tab click only changes the filter in the call log controller, and updateFilters later recolors
 * the tabs from the type it is given.
 */
package com.lanvino.voip.ui.calllog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;

/**
 * Observes the status bar, call log, contacts, provisioning and accounts controllers. The status
 * bar observer lives from onCreate to onDestroy, the provisioning observer only when that feature
 * is on, and the call log, contacts and accounts observers are attached in each onStart.
 */
public class CallLogListScreen extends AbstractCallLogScreen implements
	ICallLogUiCtrlObserver,
	IContactsUICtrlObserver, View.OnClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,
	AdapterView.OnItemClickListener, INotificationsUiControllerObserver,
	IPermissionCallback, IProvisioningUiCtrlObserver, IContactPickerCallback {

	private static final String LOG_TAG 				= CallLogListScreen.class.getSimpleName();

	/**
	 * Item ids for the entry context menu. onMenuItemClick switches on these values, so each must
	 * stay distinct.
	 */
	private static final int MENU_ITEM_DELETE			= 1;
	private static final int MENU_ITEM_CALL				= 2;
	private static final int MENU_ITEM_ADD				= 3;
	private static final int MENU_ITEM_VIEW				= 4;
	private static final int MENU_ITEM_TRANSFER			= 6;
	private static final int MENU_ITEM_UPDATE			= 7;
	private static final int MENU_ITEM_VIDEOCALL		= 8;
	private static final int MENU_ITEM_DELETE_CALL_RECORDING = 12;
	private static final int MENU_ITEM_SEND_SMS     = 13;
	private static final int MENU_ITEM_SEND_IM			= 14;
	private static final int MENU_ITEM_FILE_TRANSFER = 15;
	private static final int MENU_ITEM_PREFIX_CALL = 16;


	/**
	 * Set by updateCallTransferAvability and pushed into the adapter. It also hides the Transfer
	 * item in the context menu.
	 */
	private boolean mCallTransferDisabled;

	/**
	 * Wait dialog shown after a successful call that reports code 100 or 101. It is kept so that a
	 * repeat call or a new status message can dismiss it.
	 */
	private AlertDialog mGBAlertDialog = null;

	private MainActivity mMainActivity;
	/**
	 * Posted ten seconds after each onStart to refresh entry names in the adapter, and removed in
	 * onStop.
	 */
	private Runnable mUpdateLogEntryNames;
	/**
	 * Posted at the end of onStart so the tabs match the filter stored in the controller, once the
	 * current looper message has finished.
	 */
	private Runnable mUpdateFilterType;
	/**
	 * Created anew in each onStart, so the tasks are only scheduled between onStart and onStop,
	 * and the same instance removes them.
	 */
	private Handler mHandler;
	private Runnable mMarkLogsReadTask;
	/**
	 * While true, onChangeCallLogFilterType skips markAllRead. initiateLogReaderTask sets it and
	 * removeLogReaderTask clears it.
	 */
	private boolean mActivatedReaderCallback;
	/**
	 * Read once in the constructor. It decides whether the provisioning observer is attached in
	 * onCreate and detached in onStop.
	 */
	private boolean mFeatureProvisioning;

	/**
	 * onDestroy sets this to null, which is why some callbacks and the delayed name task check it
	 * first.
	 */
	private CallLogListAdapter mAdapter;
	/**
	 * Entry pressed last. onCreateContextMenu sets it, and it is read when a menu item is clicked
	 * and again when a permission prompt returns.
	 */
	private CallLogDataObject mSelectedCallLogDataObject;
	/**
	 * Delays in milliseconds for Handler.postDelayed.
	 */
	private static final int TEN_SECONDS 	= 10000;
	private static final int ONE_SECOND 	= 1000;

	/**
	 * Cached once. When true, the context menu passes the displayed number through
	 * Validator.getMetaswitchFormattedNumber.
	 */
	private boolean mIsMetaswitch;

	/**
	 * These views are bound through the Inject annotation by the time the constructor body runs,
	 * since mListView is used right after super returns. The back and fade attributes choose the
	 * coloring.
	 */
	private @Inject(back = ESetting.ColorSelection, fade = true, id = R.id.call_log_list) ListView mListView;
	private @Inject(id = R.id.call_log_filter_all, col = false) TextView mFilterAll;
	private @Inject(id = R.id.call_log_filter_missed, col = false) TextView mFilterMissed;
	private @Inject(id = R.id.call_log_filter_bar, back = ESetting.ColorNavBar, tag = 5) ViewGroup mFilterBar;

	/**
	 * Controller interfaces cached in the constructor from the main activity's UI controller, and
	 * used throughout the menu handlers.
	 */
	private ICallLogUiCtrlEvents mLogUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IContactsUICtrlEvents mContactsUiCtrl;
	private IAccountsUiCtrlActions mAccountsUiCtrl;
	private IImUICtrlEvents mImUiCtrl;
	private IBuddyUICtrlEvents mBuddyUiCtrl;


	/**
	 * The adapter serves as both the list adapter and the scroll listener. This screen handles
	 * item clicks and builds the context menu for long-presses.
	 */
	public CallLogListScreen(MainActivity mainActivity) {
		super(mainActivity);
		mMainActivity = mainActivity;

		// The list shows this view whenever the adapter reports no rows.
		View emptyTxt = getScreenLayout().findViewById(R.id.call_log_empty_view);
		mListView.setEmptyView(emptyTxt);

		mAdapter = new CallLogListAdapter(getMainActivity(), mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mAdapter);

		mFilterAll.setOnClickListener(this);
		mFilterMissed.setOnClickListener(this);

		mLogUiCtrl = mainActivity.getUIController().getLogUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mContactsUiCtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mImUiCtrl = mainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();

		// Same settings controller as mSettingsUiCtrl, queried here before that field is used.
		mFeatureProvisioning = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning);
		mIsMetaswitch = Utils.isMetaswitch();
	}


	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_log_screen;
	}


	// ////////////////////////////////////////////////////////////////////////
	// BriaScreen

	@Override
	public EScreen getScreen(){
		return EScreen.CallLogMainScreen;
	}

	@Override
	public EScreenGroup getScreenGroup(){
		return EScreenGroup.CallLog;
	}


	// ////////////////////////////////////////////////////////////////////////
	// Screen Navigation

	@Override
	protected void onCreate() {
		// Unlike the contacts and log observers, which follow onStart and onStop, the status bar
		// observer is attached once per creation.
		super.onCreate();

		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tCallLog);
		mMainActivity.getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
		if (mFeatureProvisioning){
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Recomputed on every start, so account or config changes made while the screen was
		// stopped take effect.
		updateCallTransferAvability();
		// With at least one missed call, opening the screen selects the Missed filter. The
		// observers are attached only further down, and the tabs are synced by the posted
		// mUpdateFilterType.
		if (getCallLogUiCtrl().getMissedCallCount() > 0) {
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
		}

		// Handler bound to the looper of the thread calling onStart. onStop removes the callbacks
		// from this same instance.
		mHandler = new Handler();
		sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory);

		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		if (mFeatureRcs) {
			getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		}

		// the full list of call logs is only reloaded for broadworks
		if (Controllers.get().settings.isBroadworksEnabled()) {
			// The full reload runs only with that setting on, while refreshCallList runs on every
			// start.
			getCallLogUiCtrl().reloadCallLogData();
		}
		getCallLogUiCtrl().refreshCallList();

		//--- Update Call Log Entries in UI:
		// after ten seconds reload the log entry names:
		mUpdateLogEntryNames = new Runnable() { @Override public void run() {
			// The null check covers a run after onDestroy has cleared the adapter.
			if (mAdapter != null) {
				mAdapter.updateCallLogEntryNames();
			}
		}};
		mHandler.postDelayed(mUpdateLogEntryNames, TEN_SECONDS);

		//--- Reflect the selected call log filter setting in the UI:
		mUpdateFilterType = new Runnable() { @Override public void run() {
			updateFilters(getCallLogUiCtrl().getCallLogFilterType());
		}};
		// Posted rather than called directly, so updateFilters runs after onStart returns and
		// reads the filter set above.
		mHandler.post(mUpdateFilterType);
	}

	@Override
	protected void onStop() {
		// The pending tasks are removed before the observers are detached, so no posted task runs
		// on a stopped screen. removeLogReaderTask also clears mActivatedReaderCallback.
		mHandler.removeCallbacks(mUpdateFilterType);
		mHandler.removeCallbacks(mUpdateLogEntryNames);
		removeLogReaderTask(mMarkLogsReadTask);

		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		if (mFeatureRcs) {
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		}
		if (mFeatureProvisioning){
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Asks the adapter to stop its update work, then drops it. The null checks elsewhere rely
		// on this null.
		mAdapter.stopCallLogUpdateThread();
		mAdapter = null;

		super.onDestroy();

		// Detaches the status bar observer, matching the attach in onCreate.
		if (null != mMainActivity) {
			mMainActivity.getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
		}
	}


	// ////////////////////////////////////////////////////////////////////////
	// Screen State

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {}

	/**
	 * Both state hooks are empty. The filter is held by the call log controller and read back in
	 * onStart.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState inState) {}


	// ////////////////////////////////////////////////////////////////////////
	// Options Menu

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Delete items appear only when the list has entries. ALL adds delete-all, MISSED adds
		// delete-missed only while broadWorksEnabled() is false, and any other type adds nothing.
		if (mCallLogUICtrl.getListSize() > 0) {
			LocalCallLogController.ECallLogFilterType type = mCallLogUICtrl.getCallLogFilterType();
			if (type == LocalCallLogController.ECallLogFilterType.ALL) {
				menu.add(Menu.NONE, R.id.miCallLogRemoveAllEntries, Menu.NONE, R.string.tDeleteAllLog).setShowAsAction(0);
			} else if (type == LocalCallLogController.ECallLogFilterType.MISSED && !getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().broadWorksEnabled()) {
				menu.add(Menu.NONE, R.id.miCallLogRemoveMissedEntries, Menu.NONE, R.string.tDeleteMissedLog).setShowAsAction(0);
			}
		}

		// Returns true even when no item was added.
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == R.id.miCallLogRemoveAllEntries) {
			Log.i(LOG_TAG, "Remove All entries");
			mCallLogUICtrl.deleteAllLog();
		} else if (item.getItemId() == R.id.miCallLogRemoveMissedEntries) {
			Log.i(LOG_TAG, "Remove Missed entries");
			mCallLogUICtrl.deleteMissedCallsLog();
		} else {
			// Ids not handled here go to the base class, and its result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	// ////////////////////////////////////////////////////////////////////////
	// Event Handling

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_log_filter_all:
			// Switching to a different filter stops the adapter's update thread first, while a
			// click on the active filter skips the stop. The controller's filter is set either
			// way.
			if (mCallLogUICtrl.getCallLogFilterType() != LocalCallLogController.ECallLogFilterType.ALL) {
				mAdapter.stopCallLogUpdateThread();
			}

			// Only the controller's filter changes here. The tab colors change in updateFilters.
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
			break;
		case R.id.call_log_filter_missed:
			if (mCallLogUICtrl.getCallLogFilterType() != LocalCallLogController.ECallLogFilterType.MISSED) {
				mAdapter.stopCallLogUpdateThread();
			}

			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);

			break;
		}
	}

	/**
	 * Called by the posted start task and by onChangeCallLogFilterType. Each ALL or MISSED call
	 * also sends an analytics event, so the event fires once per start and once per reported
	 * change. Any other type colors All as active and sends nothing.
	 */
	private void updateFilters(LocalCallLogController.ECallLogFilterType type) {
		TextView recolorInactive;
		TextView recolorActive;

		switch (type) {
		case MISSED:
			recolorInactive = mFilterAll;
			recolorActive = mFilterMissed;
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed);
			break;
		case ALL:
			recolorInactive = mFilterMissed;
			recolorActive = mFilterAll;
			sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All);
			break;
		default:
			recolorInactive = mFilterMissed;
			recolorActive = mFilterAll;
			break;
		}

		// The first argument becomes the active tab, and the second the inactive one.
		recolorFilters(recolorActive, recolorInactive);

		// Rebinds the rows, with a null check because onDestroy may already have cleared the
		// adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The active tab is made non-clickable, so tapping it again does nothing, and the other tab
	 * becomes clickable. After recoloring, the padding on both tabs is set to zero.
	 */
	private void recolorFilters(TextView fNew, TextView fOld) {
		ColoringHelper.recolorActiveFilter(fNew, R.drawable.btn_filter_normal);
		ColoringHelper.recolorInactiveFilter(fOld, R.drawable.btn_filter_normal);
		fNew.setPadding(0, 0, 0, 0);
		fOld.setPadding(0, 0, 0, 0);
		fNew.setClickable(false);
		fOld.setClickable(true);
	}

	@Override
	public void onLogListUpdated() {
		mAdapter.updateCallLogEntryNames();
		mAdapter.notifyDataSetChanged();
		if (getMainActivity() != null) {
			getMainActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onContactListChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType type) {
		// Switching to either tab marks all entries read unless a reader task has set the flag.
		// The tabs are recolored for every type.
		if (type == LocalCallLogController.ECallLogFilterType.ALL || type == LocalCallLogController.ECallLogFilterType.MISSED) {
			if (!mActivatedReaderCallback) {
				getCallLogUiCtrl().markAllRead();
			}
		}
		updateFilters(type);
	}

	@Override
	public void onMissedCallListUpdated(int unreadMissedCallsCount) {}

	@Override
	public void onAccountStatusChanged(Account changedAccount) {
		// Rows are redrawn only when RCS is on.
		if(mFeatureRcs) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onContactDeleted() {}

	@Override
	public void onCallLogCursorRefreshed() {
		// No null check here, unlike onContactListChanged.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onExplanationDialogResult(int permissionRequestCode, boolean buttonResult) {}

	/**
	 * Schedules the task after delay milliseconds on mHandler, and sets the flag that keeps
	 * onChangeCallLogFilterType from calling markAllRead.
	 */
	private void initiateLogReaderTask(Runnable logReaderTask, int delay) {
		mHandler.postDelayed(logReaderTask, delay);
		mActivatedReaderCallback = true;
	}

	/**
	 * Removes the task from mHandler and clears the flag, so the next filter change marks entries
	 * read again.
	 */
	private void removeLogReaderTask(Runnable logReaderTask) {
		mHandler.removeCallbacks(logReaderTask);
		mActivatedReaderCallback = false;
	}

	/**
	 * When genbandEnabled() is true, the primary account's disable flag decides, and with no
	 * primary account the previous value is kept. Otherwise, transfer is disabled when the GUI key
	 * CallControlTransfer is Hidden. Either way, the result is handed to the adapter.
	 */
	private void updateCallTransferAvability(){
		if (mSettingsUiCtrl.genbandEnabled()) {
			if(mAccountsUiCtrl.getPrimaryAccount() != null) {
				mCallTransferDisabled = mAccountsUiCtrl.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
			}
		}
		else {
			mCallTransferDisabled = ClientConfig.get().getGuiVisibility(
					ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
		}

		mAdapter.setCallTransferDisabled(mCallTransferDisabled);
	}

	/**
	 * Creating context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu!");
		// Get the position of the selected element
		AdapterView.AdapterContextMenuInfo menuInfo;
		// A menu info that is not an AdapterContextMenuInfo carries no list position, so no menu
		// is built.
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
		}
		catch(ClassCastException e){
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}

		ISettingsUiCtrlActions settingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean isShowURIDomain = settingsUiCtrl.getBool(ESetting.ShowUriDomain);

		// Kept in the field because onMenuItemClick runs later, after this method has returned.
		mSelectedCallLogDataObject = mLogUiCtrl.getCallLogItem(menuInfo.position);

		String number = mSelectedCallLogDataObject.getNumber();
		final String name = mSelectedCallLogDataObject.getName();

		// Both forms are used below to test whether the number already exists in local contacts.
		String callLogNumberWithoutDomain = mLogUiCtrl.getNumberWithoutDomain(mSelectedCallLogDataObject);
		String callLogNumberWithDomain    = mLogUiCtrl.getNumberWithDomain(mSelectedCallLogDataObject);

		// Looks for a directory contact for the number. The first match's name becomes the entry's
		// key, and the key becomes empty when nothing matches, which later lets Add and Update be
		// offered.
		if (mSettingsUiCtrl.genbandEnabled())
		{
			IGenbandContactUICtrlEvents genbandUiCtrl = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> contactList = genbandUiCtrl.getContactByNumber(number, mSelectedCallLogDataObject.getAccount());

			if (contactList == null || contactList.isEmpty())
			{
				Account acc = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());
				if (acc != null) // retry with the domain added or removed
				{
					String myNumber;
					if (number.contains("@"))
					{
						myNumber = number.substring(0, number.indexOf("@"));
					}
					else
					{
						myNumber = String.format("%s@%s",number,acc.getStr(EAccSetting.Domain));
					}
					contactList = genbandUiCtrl.getContactByNumber(myNumber, mSelectedCallLogDataObject.getAccount());
				}
			}


			if(contactList != null && !contactList.isEmpty())
				mSelectedCallLogDataObject.setGenbandKey(contactList.get(0).getName());
			else
				mSelectedCallLogDataObject.setGenbandKey("");
		}


		String myNumberStr = "";
		String hostname = mSelectedCallLogDataObject.getRemoteHost();
		if(isShowURIDomain)
		{
			if(!number.contains("@"))
				if(!TextUtils.isEmpty(hostname))
					myNumberStr = number + "@" + mSelectedCallLogDataObject.getRemoteHost();
				else
					myNumberStr = number+"@"+mSelectedCallLogDataObject.getAccountDomain();
			else
				myNumberStr = number;
		}
		else
		{
			int userEnd = number.indexOf('@');
			if (userEnd > 0) {
				myNumberStr = number.substring(0, userEnd);
			} else {
				myNumberStr = number;
			}
		}

		if (mIsMetaswitch)
		{
			myNumberStr = Validator.getMetaswitchFormattedNumber(myNumberStr);
		}

		// Setting menu title
		if (!TextUtils.isEmpty(name)) {
			menu.setHeaderTitle(name);
		} else {
			menu.setHeaderTitle(myNumberStr);
		}
		// Anonymous entries, whether flagged or with the number text anonymous in any letter case,
		// get no call, video, transfer, contact, SMS or IM items. Only delete and delete-recording
		// can still appear.
		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous"))
		{
			menu.add(0, MENU_ITEM_CALL, 0,
					mMainActivity.getText(R.string.callLog) +
					" " + myNumberStr)
					.setOnMenuItemClickListener(this);

			Account acc = null;
			String nickname = mSelectedCallLogDataObject.getAccount();

			// A null, empty or literal "null" account name falls back to the primary account for
			// the video check below.
			if (nickname == null) {
				nickname = "";
			} else if (nickname.equals("null")) {
				nickname = "";
			}

			if (nickname.equals("")) {
				acc = mAccountsUiCtrl.getPrimaryAccount();
			} else {
				acc = mAccountsUiCtrl.getAccount(nickname);
			}

			if(settingsUiCtrl.prefixCallingEnabled())
			{
				menu.add(0, MENU_ITEM_PREFIX_CALL , 0, mMainActivity.getText(R.string.tPrefixCall) + " " +  myNumberStr).setOnMenuItemClickListener(this);
			}
			// The video item appears only for a video-enabled account without AlwaysOfferVideo
			// set.
			if (acc != null && mAccountsUiCtrl.isVideoEnabled(acc)) {
				if(!acc.getBool(EAccSetting.AlwaysOfferVideo)) {
					menu.add(0, MENU_ITEM_VIDEOCALL, 0, mMainActivity.getText(R.string.videoCallLog) + " " + myNumberStr).setOnMenuItemClickListener(this);
				}
			}
			IPhoneUIEvents phoneUICtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
			// Transfer requires exactly one call, broadWorksEnabled() false, transfer not
			// disabled, and a phone that is neither ringing nor showing an incoming call.
			if (phoneUICtrl.getCallCount() == 1 && !mSettingsUiCtrl.broadWorksEnabled() && !mCallTransferDisabled) {
				// Show Call Transfer only if there's only one call active.
				if(phoneUICtrl.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall &&
				   phoneUICtrl.getPhoneUIState() != IPhoneUIEvents.EPhoneUIState.eRinging)
				{
					menu.add(0, MENU_ITEM_TRANSFER, 0, mMainActivity.getText(R.string.callTransferLog) + " " + myNumberStr).setOnMenuItemClickListener(this);
				}
			}
		}
		// Delete is offered for every entry, anonymous ones included.
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.deletLog).setOnMenuItemClickListener(this);
		// Deleting a recording is offered only when its file exists and broadWorksEnabled() is
		// false.
		if (RecordingUtils.fileExists(mSelectedCallLogDataObject.getRecordingFile())) {
			if (!mSettingsUiCtrl.broadWorksEnabled()) {
				menu.add(0, MENU_ITEM_DELETE_CALL_RECORDING, 0, R.string.tDeleteCallRecording).setOnMenuItemClickListener(this);
			}
		}
		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous"))
		{
			// Add and Update are offered when neither form of the number is in local contacts and
			// no directory key was found. Otherwise View is offered.
			if (!mContactsUiCtrl.isNumberExistingInContacts(callLogNumberWithoutDomain)
				&& !mContactsUiCtrl.isNumberExistingInContacts(callLogNumberWithDomain) 
				&& TextUtils.isEmpty(mSelectedCallLogDataObject.getGenbandKey())) {
				if (!mSettingsUiCtrl.broadWorksEnabled()) {
					if(myNumberStr != null && myNumberStr.length() != 0) {
						menu.add(0, MENU_ITEM_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
						try {
							// This local shadows the field. It is a contacts adapter built only to
							// see whether any contact exists to update, and any failure is
							// rethrown as a RuntimeException.
							ContactTabScreenListAdapter mAdapter = new ContactTabScreenListAdapter(mMainActivity);
							if (mAdapter.getCount() > 0) {
								menu.add(0, MENU_ITEM_UPDATE, 0, R.string.updateExistingLogContactDetails).setOnMenuItemClickListener(this);
							}
						} catch (Exception e) {
							Log.e(LOG_TAG, "caught exception #02");
							throw new RuntimeException(e);
						}
					}
				}
			} else {
				menu.add(0, MENU_ITEM_VIEW, 0, R.string.viewLogContactDetails).setOnMenuItemClickListener(this);
			}

		}
		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {

			// SMS and IM items need FeatureImps, the matching global setting and the matching flag
			// on the entry's own account. There is no fallback to the primary account here. The
			// buddy key is the user part of myNumberStr plus "@" plus the account Domain.
			boolean doShowSMSorIMItem = settingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
			Account account = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());

			boolean showSendSMS = doShowSMSorIMItem && settingsUiCtrl.getBool(ESetting.Sms) && account != null && account.getBool(EAccSetting.IsSMS);
			if(showSendSMS) {
				menu.add(0, MENU_ITEM_SEND_SMS, 0, R.string.tSendSms).setOnMenuItemClickListener(this);
			}

			boolean showBuddyActions = doShowSMSorIMItem && settingsUiCtrl.getBool(ESetting.ImPresence) && account != null && account.getBool(EAccSetting.IsIMPresence);
			if(showBuddyActions && !mSettingsUiCtrl.broadWorksEnabled()) {
				String buddyUser = myNumberStr.contains("@") ? Utils.getPartBeforeAtSign(myNumberStr) : myNumberStr;
				Buddy buddy = mBuddyUiCtrl.getBuddy(buddyUser + "@" + account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.Nickname));
				if (buddy != null) {
					menu.add(0, MENU_ITEM_SEND_IM, 0, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
					// File sharing is added only when the buddy reports the FileTransfer
					// capability.
					if(mBuddyUiCtrl.checkBuddyRcsCapability(buddy, ERcsCapability.FileTransfer)) {
						menu.add(0, MENU_ITEM_FILE_TRANSFER, 0, R.string.tFileShare).setOnMenuItemClickListener(this);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stores the position and the entry in the log controller before opening the details
		// screen, which is keyed by the detail screen id and the position.
		CallLogDataObject cl = mLogUiCtrl.getCallLogItem(position);
		mLogUiCtrl.setPositionForScreen(position);
		mLogUiCtrl.setCallLogDataObject(cl);

		ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.CallLogDetailScreen.getScreenID(), position);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
	}

	@Override
	public void onBarStatusMessageChanged(String message) {}

	@Override
	public void onBarStatusIconChanged(int iconResId) {}

	@Override
	public void onBarStatusPresenceChanged(String presence) {}

	@Override
	public void onNewStatusMessage(StatusMessage message) {
		// Any new status message closes the wait dialog of this screen and the one kept by the
		// adapter. Exceptions during dismissal are swallowed, so both attempts always run.
		try {
			if(mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		}
		catch(Exception e) {}

		try {
			if(mAdapter.mGBAlertDialog != null && mAdapter.mGBAlertDialog.isShowing()) {
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAdapter.mGBAlertDialog);
				mAdapter.mGBAlertDialog = null;
			}
		}
		catch(Exception e) {}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Resumes the menu action that asked for contacts permission, using the entry still stored
		// in mSelectedCallLogDataObject. A denial does nothing.
		switch (requestCode) {
			case GlobalConstants.CP_PERMISSION_ADD_CONTACT:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleAddContact();
				}
				break;
			case GlobalConstants.CP_PERMISSION_UPDATE_CONTACT:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleUpdateContact();
				}
				break;
			case GlobalConstants.CP_PERMISSION_VIEW_CONTACT:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					handleViewContact();
				}
				break;
		}
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
		// Only a LoggedIn state triggers a recompute of transfer availability.
		if (newState == EProvisioningLoginState.LoggedIn){
			updateCallTransferAvability();
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {}

	@Override
	public boolean onMenuItemClick(MenuItem itemMenu) {
		Log.d(LOG_TAG, "oonContextItemSelected! Item id is: " + itemMenu.getItemId());

		// All handlers read the entry chosen in the last onCreateContextMenu.
		String number = mSelectedCallLogDataObject.getNumber();
		String name = mSelectedCallLogDataObject.getName();
		String account = mSelectedCallLogDataObject.getAccount();

		String dialNumber;
		if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
			dialNumber = mSelectedCallLogDataObject.getNumber();
		} else {
			dialNumber = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
		}

		IUIController uiController = mMainActivity.getUIController();
		switch (itemMenu.getItemId()) {
		case MENU_ITEM_DELETE:
			int logId = mSelectedCallLogDataObject.getId();
			String recFileName = mSelectedCallLogDataObject.getRecordingFile();
			ICallLogUiCtrlEvents uiCtrlEvents = uiController.getLogUICBase().getUICtrlEvents();
			uiCtrlEvents.deleteLog(logId, recFileName, mSelectedCallLogDataObject.getCallStatus());
			return true;
		case MENU_ITEM_CALL:
			boolean ret = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(dialNumber, account, name);
			if (!ret) {
				// On failure, the phone controller's last error is shown as a status bar message.
				BriaError lastError = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
				uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			else {
				// After a successful call, codes 100 and 101 show a wait dialog, and any other
				// code does nothing.
				switch(mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
				case 100:
				case 101:
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setMessage(R.string.tCallInProgressWait)
						.setCancelable(true)
						.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								mGBAlertDialog = null;
							}
						});

					// An older wait dialog that is still showing is dismissed before the field is
					// replaced.
					if(mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
					}
					mGBAlertDialog = builder.create();
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
					break;
				default:
					//NOOP
					break;
				}
			}
			return true;
		case MENU_ITEM_VIDEOCALL:
			boolean videoRet = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(dialNumber, account);
			if (!videoRet) {
				BriaError lastError = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
				uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			return true;
		case MENU_ITEM_TRANSFER:
			final IPhoneUIEvents phoneUiEvents = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
			// The call count is checked again because it may have changed since the menu was
			// built. The single call's id is the transfer source.
			if (phoneUiEvents.getCallCount() == 1) {
				CallData call = phoneUiEvents.getCallListCopy().get(0);
				if (call.isTransferPossible()) {
					phoneUiEvents.transfer(call.getCallId(), number, account, false);
					mAdapter.notifyDataSetChanged();
				} else {
					mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
							.sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
				}
			}
			return true;
		case MENU_ITEM_ADD:
			// Add, View and Update all need WRITE_CONTACTS. Without it, the request result returns
			// to onRequestPermissionsResult under the matching request code.
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleAddContact();
			}else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_ADD_CONTACT, LocalString.getStr(R.string.tPermissionContacts),this);
			}
			return true;
		case MENU_ITEM_VIEW: {
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleViewContact();
			}else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_VIEW_CONTACT, LocalString.getStr(R.string.tPermissionContacts),this);
			}
			return true;
		}
		case MENU_ITEM_UPDATE: {
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
				handleUpdateContact();
			}else {
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_UPDATE_CONTACT, LocalString.getStr(R.string.tPermissionContacts),this);
			}
			return true;
		}
		case MENU_ITEM_DELETE_CALL_RECORDING: {
			// Captured so that the Yes handler deletes the recording of this entry, even if a
			// later long-press replaces the field before the user answers.
			final CallLogDataObject callLogDataObjectCopy = mSelectedCallLogDataObject;

			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setMessage(R.string.tAreYouSureToDeleteCallRecording)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mLogUiCtrl.deleteRecordingFile(callLogDataObjectCopy.getId(), callLogDataObjectCopy.getRecordingFile());
							mAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
			return true;
		}
		case MENU_ITEM_SEND_SMS: {
			// With a linked contact (id above -1), the entry's account is used if it has SMS, and
			// the primary account otherwise. Without one, the primary account is used and the raw
			// number serves as both address and nickname. A session opens only on a registered SMS
			// account, and otherwise a toast is shown.
			int contactId = mSelectedCallLogDataObject.getContactId();
			String destAddress = mSelectedCallLogDataObject.getNumber();
			String nickName = mSelectedCallLogDataObject.getName();
			Account lAccount;
			if (contactId > -1) {
				lAccount = mAccountsUiCtrl.getAccount(account);
				if (lAccount == null || !lAccount.getBool(EAccSetting.IsSMS)) {
					lAccount = mAccountsUiCtrl.getPrimaryAccount();
				}
			} else {
				destAddress = number;
				lAccount = mAccountsUiCtrl.getPrimaryAccount();
				nickName = number;
			}

			if (lAccount != null && lAccount.getBool(EAccSetting.IsSMS) && lAccount.isRegistered()) {
				ImSession lImSession = mImUiCtrl.startImSession(lAccount.getStr(EAccSetting.Nickname),
						destAddress,
						ImSession.ESessionType.eSMS);

				if (lImSession != null) {
					if (contactId > -1) {
						lImSession.setContactId(contactId);
					}
					// The session's presence uses the marker string #SMS_SESSION# with the chosen
					// account.
					Presence presence = new Presence("#SMS_SESSION#", lAccount);
					lImSession.setPresence(presence);
					lImSession.setNickname(nickName);
					mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
			} else {
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		case MENU_ITEM_SEND_IM:
		case MENU_ITEM_FILE_TRANSFER: {
			int contactId = mSelectedCallLogDataObject.getContactId();
			// IM and file sharing need a linked contact. A missing or unregistered entry account
			// is swapped for the first active IM account of the entry's domain. An empty list
			// keeps it, and the check below then shows the toast.
			if (contactId > -1) {
				Account lAccount = mAccountsUiCtrl.getAccount(account);
				if (lAccount == null || !lAccount.isRegistered()) {
					List<Account> accountList = mAccountsUiCtrl.getActiveImAccountsForDomain(mSelectedCallLogDataObject.getAccountDomain());
					if (accountList.size() != 0) {
						lAccount = accountList.get(0);
					}
				}

				if (lAccount != null && lAccount.getBool(EAccSetting.IsIMPresence) && lAccount.isRegistered()) {
					String destAddress = mSelectedCallLogDataObject.getNumber();
					if (!destAddress.contains("@")) {
						destAddress = destAddress + "@" + lAccount.getStr(EAccSetting.Domain);
					}

					ImSession lImSession = mImUiCtrl.startImSession(lAccount.getStr(EAccSetting.Nickname),
							destAddress, ImSession.ESessionType.eIM);
					if (lImSession != null) {
						lImSession.setContactId(contactId);
						mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
						// The screen instance is created here so that shareFile can be called on
						// the same screen that is being shown.
						ImConversationScreen imConversationScreen = new ImConversationScreen(mMainActivity);
						mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, imConversationScreen);
						if (itemMenu.getItemId() == MENU_ITEM_FILE_TRANSFER) {
							imConversationScreen.shareFile();
						}
					}
				} else {
					CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
			}

			return true;
		}

		case MENU_ITEM_PREFIX_CALL:
			// Uses the raw number without the remote host, and passes a null name.
			boolean res = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().prefixCall(number, account, null);
			if (!res) {
				BriaError lastError = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
				uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lastError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			return true;

		default:
			Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
			break;
		}

		// Ids not in the switch return false, reporting the item as not handled.
		return false;
	}

	private void handleAddContact() {
		String number = mSelectedCallLogDataObject.getNumber();
		String name = mSelectedCallLogDataObject.getName();
		if (!number.contains("@")) {
			if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
				number = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getAccountDomain();
			} else {
				number = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
			}
		}

		if (number.contains(":")) {
			number = number.split(":")[0];
		}

		boolean removeDomain = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
		if (number.contains("@") && removeDomain)
			number = Utils.getPartBeforeAtSign(number);

		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setNumber(number);

		boolean haveSoftphone = mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType);

		// -999: softphone sub type, 2: mobile sub type
		if (!Validator.isNumeric(number) && haveSoftphone) {
			phoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		} else {
			phoneNumber.setSubType(Phone.TYPE_MOBILE);
		}

		ContactFullInfo contactFullInfo = new ContactFullInfo();
		contactFullInfo.getPhones().add(phoneNumber);

		// A non-empty entry name becomes the first name. Otherwise the remote name, if any,
		// becomes the display name.
		if (!TextUtils.isEmpty(name)) {
			contactFullInfo.setFirstName(name);
		} else if (!TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteName())) {
			contactFullInfo.setDisplayName(mSelectedCallLogDataObject.getRemoteName());
		}
		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactFullInfo);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}

	/**
	 * Unlike Add, a bare number gets no account domain and no colon split. The picker dialog
	 * receives this screen as its callback along with the number.
	 */
	private void handleUpdateContact() {
		String number = mSelectedCallLogDataObject.getNumber();
		try {
			if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
				number = mSelectedCallLogDataObject.getNumber();

			} else {
				number = mSelectedCallLogDataObject.getNumber() + "@" + mSelectedCallLogDataObject.getRemoteHost();
			}

			boolean removeDomain = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
			if (number.contains("@") && removeDomain)
				number = Utils.getPartBeforeAtSign(number);

			ContactPickerDialog dialog = new ContactPickerDialog(mMainActivity, this, number);
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(dialog, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #03");
			// Any failure while building or showing the picker is rethrown as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private void handleViewContact() {
		String number = mSelectedCallLogDataObject.getNumber();
		String numberWithoutDomain= number;
		ContactFullInfo cfi = null;
		int id = mSelectedCallLogDataObject.getContactId();
		if (number.contains("@")) {
			int index = number.indexOf("@");
			numberWithoutDomain = number.substring(0, index);
		}
		ContactData cd = null;
		if (id == -1) {
			cd = mContactsUiCtrl.getContactByNumber(numberWithoutDomain);
			if (cd != null) {
				id = cd.getId();
			}
		}
		if (id > -1) {
			if (cd != null) {
				// The contact was found by number, so it is wrapped directly instead of being
				// loaded again by id.
				cfi = new ContactFullInfo(cd);
			} else {
				cfi = mContactsUiCtrl.getFullContactData(id);
			}

		}
		else if (mSettingsUiCtrl.genbandEnabled()) {
			String str = mSelectedCallLogDataObject.getGenbandKey();
			if(!TextUtils.isEmpty(str)) {
				GenbandContactDataObject gfa=
						mMainActivity.getUIController().getGenbandContactUICBase()
						.getUICtrlEvents()
						.getContactByNickname(str, mSelectedCallLogDataObject.getAccount());
				if (gfa != null) {
					cfi = GenbandContactDataConversion.getFriendsContactFullInfo(gfa);
				}
			}
		}

		if (cfi != null) {
			mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(cfi);
			boolean useGenband = mSettingsUiCtrl.genbandEnabled();
			// The screen key selects the directory or the regular contact view type, following the
			// same setting.
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
					useGenband ? ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
	}

	@Override
	public void onExistingContactSelected(final ContactFullInfo contact, String number) {
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);

		// -999: softphone sub type, 2: mobile sub type
		if (!Validator.isNumeric(number) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType))
			phoneNumber.setSubType(PhoneNumber.SOFTPHONE_CODE);
		else
			phoneNumber.setSubType(Phone.TYPE_MOBILE);

		phoneNumber.setNumber(number);
		contact.getPhones().add(phoneNumber);
		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}

	@Override
	public void showRegEventDialog() {}
}
