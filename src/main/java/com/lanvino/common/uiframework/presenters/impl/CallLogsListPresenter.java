/*
 * Presenter for a call-log list screen. onCreate picks one of two comm-log controllers from the
 * settings and listens to that controller and to settings changes. CallLogDataProvider turns the
 * controller's entries into CallLogListItem rows, and the adapter created in onScreenStart reads
 * those rows. Item actions take a row position, map it to a controller entry through the entry id,
 * and report the outcome to the view through presenter events. CallLogUpdater runs a background
 * thread that matches contacts against the visible rows: it starts when scrolling stops and is
 * halted while dragging or when the filter changes. onCreate must run before onScreenStart, and
 * both before any item action; onDestroy detaches the listeners.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.adapters.CallLogsListAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.CallLogListItem;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactDisplayPresenter;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Receives controller callbacks as ICommLogCtrlObserver and setting changes as ISettingsObserver,
 * and rebuilds the row list in response to both.
 */
public class CallLogsListPresenter extends AbstractPresenter implements
		ICommLogCtrlObserver, ISettingsObserver {

    /**
     * Events sent to the view. Some carry a payload: an entry-id Bundle, a row position, a
     * {position, kind} int array, a number string, or a file-transfer flag.
     */
    public enum Events implements IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED, 
        LIST_LOADED, 
        LIST_UPDATED, 
        SELECTED_ITEM_DELETED, 
        SHOW_CALL_ACTION_DIALOG, 
        SHOW_GB_ALERT_DIALOG,
        SHOW_ACCOUNT_SELECTION_DIALOG,
        SHOW_CONTACT_SELECTION_DIALOG,
        GO_TO_CONTACT_DETAILS,
        GO_TO_IM_CONVERSATION,
        GO_TO_CALL_LOG_DETAILS,;
        
		@Override
		public IPresenterEventTypeEnum getType() {
			// Each constant is its own event type.
			return this;
		}
	}
	
	/**
	 * Screen-level filter. setCurrentFilterType maps it one-to-one onto the controller's
	 * ECallLogFilterType.
	 */
	public enum FilterType {
		ALL,
		MISSED
	}
	
	public static final String TAG = CallLogsListPresenter.class.getSimpleName();

	/**
	 * Stays null until onScreenStart, so every use either goes through a null check or assumes the
	 * screen has started.
	 */
	private AbstractRecyclerAdapter mAdapter;
	private IObservable<ICommLogCtrlObserver> mCallLogControllerObservable;
	/**
	 * Null until the first setCurrentFilterType call, so that first call always counts as a change
	 * and applies the filter to the controller.
	 */
	private FilterType mCurrentFilterType;
	private ICommLogCtrlEvents mController;
	/**
	 * Holds the row snapshot the adapter draws. It is replaced wholesale by updateList.
	 */
	private CallLogDataProvider mDataProvider;
	private RecyclerView mRecyclerView;
	private OnListViewScrollListener mListViewScrollListener = new OnListViewScrollListener();
	/**
	 * One updater for the presenter's lifetime. It owns at most one background name-resolution
	 * thread at a time.
	 */
	private CallLogUpdater mUpdater = new CallLogUpdater();
	/**
	 * On a tablet, the details pane sits next to the list, which changes how listItemClicked
	 * decides whether to navigate.
	 */
	private boolean mIsTabletLayout = false;

	// list life-cycle methods
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// The controller and its observable are chosen together, so change callbacks come from the
		// same controller the rows are read from.
		if (isLocalCommLog()) {
			mController = mControllers.localCommLog;
			mCallLogControllerObservable = Observables.get().localCommLog;
		} else {
			mController = mControllers.broadWorksCommLog;
			mCallLogControllerObservable = Observables.get().broadWorksCommLog;
		}
		mCallLogControllerObservable.attachObserver(this);
		// Only these two setting groups are observed. onSettingsChanged narrows further to the
		// settings that affect row content.
		mControllers.settings.attachObserver(this, ESettingGroup.OtherSettings, ESettingGroup.AppFeatures);
		
		// Must come after mController is assigned, because the provider's constructor builds its
		// list from mController straight away.
		mDataProvider = new CallLogDataProvider();
	}
	
	private boolean isLocalCommLog() {
		// The local log is used unless the server feature and its enterprise call-log setting are
		// both on. Example: feature on with the setting off gives true, so the local controller is
		// used.
		return !mControllers.settings.isBroadworksEnabled() || !mControllers.settings.getBool(ESetting.BroadWorksEnterpriseCallLog);
	}
	
	public void onScreenStart(RecyclerView recyclerView, boolean isTabletLayout) {
		mIsTabletLayout = isTabletLayout;
		mRecyclerView = recyclerView;
		
		// The adapter reads rows from the provider built in onCreate, so onCreate must already
		// have run.
		mAdapter = new CallLogsListAdapter(mRecyclerView);
		mAdapter.setDataProvider(mDataProvider);
		
		// The scroll listener starts and stops the name-resolution thread as the user scrolls.
		mRecyclerView.addOnScrollListener(mListViewScrollListener);

		// Opens on the missed-calls filter whenever any missed call exists, and on all calls
		// otherwise.
		setCurrentFilterType(mController.getMissedCallCount() > 0 ? FilterType.MISSED : FilterType.ALL);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Detaches from the same observable picked in onCreate, then stops any name-resolution
		// thread still running.
		mCallLogControllerObservable.detachObserver(this);
		mControllers.settings.detachObserver(this);

		mUpdater.stopEntriesUpdateThread();
	}

	// general methods
	
	public String getScreenTitle() {
		return getString(R.string.tCallLog);
	}
	
	public boolean isNoLogs() {
    	// Also true before onScreenStart has created the adapter.
    	return getAdapter() == null || getAdapter().getItemCount() == 0;
    }

	// data provider methods - filter type
	
	public FilterType getCurrentFilterType() {
		return mCurrentFilterType;
	}
	
	public void setCurrentFilterType(FilterType filterType){
		// The controller update, analytics and updater restart happen only on an actual change.
		// LIST_LOADED below fires on every call, even when the filter is unchanged.
		if (mCurrentFilterType != filterType) {
			mCurrentFilterType = filterType;
			
			switch (mCurrentFilterType) {
			case ALL:
				mController.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
				break;
			case MISSED:
				mController.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
				break;
			}
			
			// Visiting either filter marks the missed calls as read; the work is posted to the
			// main thread.
			updateMissedCallTabNotification();
			
			firePresenterEvent(Events.FILTER_TYPE_CHANGED);
			
			// Drops positions queued under the old filter, then queues the rows now visible, since
			// those map to different entries. updateEntryNames needs mRecyclerView, which
			// onScreenStart sets before it first calls this method.
			mUpdater.stopEntriesUpdateThread();

            mUpdater.updateEntryNames();

			// true marks the report as a tab switch.
			sendAnalyticsReport(true);
		}

        firePresenterEvent(Events.LIST_LOADED);
	}

	private void sendAnalyticsReport(boolean forTab) {
		// forTab picks between the tab-access event and the view-an-entry event for the current
		// filter. listItemClicked passes false.
		switch (getCurrentFilterType()) {
		case ALL:
			AnalyticsControllerConstants.EAnalyticsEvents event;
			if (forTab) {
				event = AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All;
			} else {
				event = AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact;
			}
			mControllers.analytics.collectAnalyticsData(event);
			break;
		case MISSED:
			event = forTab 
					? AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed
					: AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact;
			mControllers.analytics.collectAnalyticsData(event);
			break;
		}
	}

	// data provider methods - list and list items
	
	public AbstractRecyclerAdapter getAdapter() {
    	return mAdapter;
    }

    @Override
    public void onLogListUpdated() {
        updateData();

        mUpdater.updateEntryNames();
    }

	@Override
	public void onMissedCallListUpdated(int size) {
		updateData();
	}

	@Override
	public void onCallLogCursorRefreshed() {
		updateData();
	}


	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
        // These four settings change row text or the recording indicator, so only they trigger a
        // rebuild.
        if (changedSettings.contains(ESetting.ShowUriDomain)
                || changedSettings.contains(ESetting.FeaturePhoneNumberFormatting)
                || changedSettings.contains(ESetting.FeatureCallRecording)
                || changedSettings.contains(ESetting.CallRecordingEnabled)){
            updateData();
        }
	}

    /**
     * The provider list is rebuilt before the adapter is notified, because the adapter reads its
     * items from this provider. The adapter is notified only once onScreenStart has created it.
     */
    private void updateData() {
        // The provider list is rebuilt first because the adapter reads its rows from the provider.
        // The adapter is notified only if onScreenStart has created it, while LIST_UPDATED fires
        // either way.
        mDataProvider.updateList();
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
        firePresenterEvent(Events.LIST_UPDATED);
    }

	// update missed call notification
	
	private void updateMissedCallTabNotification(){
		// Runs on the main thread. It marks everything read when a controller exists, its filter
		// is ALL or MISSED (the only two values this presenter sets), and at least one missed call
		// is counted.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				if ((mController != null) 
						&& ((mController.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.ALL) || (mController.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.MISSED))
						&& (mController.getMissedCallCount() > 0)) {
					mController.markAllRead();
				}
			}
		});
	}
	
	// callLog item actions
	
	public IAccountsProvider getAccountsProvider() {
		return mControllers.accounts.getAccountsProvider();
	}
	
	public void prepareItemOptions(int position) {
		// Looks up a directory contact for the entry's number and stores the first match's name as
		// the entry's key, or an empty string if nothing matches. itemOptionViewContact and
		// isOptionViewEnabled read that key later.
		CallLogDataObject entry = getCallLogEntry(position);
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			if (mControllers.settings.genbandEnabled()) {
				String number = entry.getNumber();
				List<GenbandContactDataObject> friends = mControllers.genbandContact.getContactByAddressAndPhone(number, entry.getAccount());
				if(friends == null || friends.isEmpty()) {
					Account acc = mControllers.accounts.getAccount(entry.getAccount());
					if (acc != null) {
						// Retry with the domain toggled. Example: "1001@h" is retried as "1001",
						// and "1001" is retried as "1001@" plus the account's Domain setting.
						if(number.contains("@")) {
							number = number.substring(0, number.indexOf("@"));
						} else {
							number = String.format("%s@%s", number, acc.getStr(EAccSetting.Domain));
						}
						friends = mControllers.genbandContact.getContactByAddressAndPhone(number, entry.getAccount());
					}
				}
				
				if (friends != null && !friends.isEmpty()) {
					entry.setGenbandKey(friends.get(0).getName());
				} else {
					entry.setGenbandKey("");
				}
			}
		}
	}
	
	public String getOptionsTitle(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			return "";
		} else {
			String name = entry.getName();
			// Shows the name if there is one, otherwise the number as formatted by
			// getItemOptionNumber.
			return !TextUtils.isEmpty(name) ? name : getItemOptionNumber(position);
		}
	}
	
	private boolean isAnonymous(CallLogDataObject entry) {
		// A null entry counts as anonymous, so every option check returns disabled when the lookup
		// fails. A non-null entry that is not flagged anonymous must have a non-null number.
		return (entry == null) || entry.isAnonymous() || entry.getNumber().equalsIgnoreCase("anonymous");
	}
	
	/**
	 * position indexes the provider's rows, not the controller's list. getList skips null entries,
	 * so the two can differ. Mapping through the entry id keeps them matched. Returns null before
	 * onScreenStart, and getItemAt throws for a position outside the row list.
	 */
	public CallLogDataObject getCallLogEntry(int position) {
		CallLogDataObject commLogItem = null;

		if (getAdapter() != null) {
			CallLogListItem item = mDataProvider.getItemAt(position);
			int pos = mController.getCommLogItemPositionByID(item.getCallLogEntryId());
			commLogItem = mController.getCommLogItem(pos);
		}

		return commLogItem;
	}

	public void listItemClicked(int index) {
		
		// Unlike the other item methods, index is passed straight to the controller as its own
		// list position, not mapped through the provider.
		CallLogDataObject itemObject = mController.getCommLogItem(index);
		
		if (itemObject == null) {
			Log.e(TAG, "itemObject is null!");
			return;
		}
		
		// -1 stands for no current selection, and it never equals a real entry id here.
		int selectedId = getSelectedItem() != null ? getSelectedItem().getId() : -1;
        int newId = itemObject.getId();

        // The selection is stored on the controller before the event fires, so the details screen
        // can read it through getSelectedItem.
        mController.setCommLogDataObject(itemObject);

        // On a phone, every click opens details. On a tablet, re-clicking the entry already shown
        // only re-stores it, with no navigation and no analytics.
        if (!mIsTabletLayout || newId != selectedId) {
            final Bundle bundle = new Bundle(1);
            bundle.putInt("CALL_LOG_ENTRY_ID_KEY", newId);
            
            firePresenterEvent(Events.GO_TO_CALL_LOG_DETAILS, bundle);

			sendAnalyticsReport(false);
		}
	}

    public CallLogDataObject getSelectedItem() {
        return mController.getCommLogDataObject();
    }

    private String getNumberToDial(@NonNull CallLogDataObject entry){
        String numberToDial;

        // Appends the remote host when one is recorded. Example: number "1001" with host "h" dials
        // "1001@h", and an empty host dials "1001".
        if (TextUtils.isEmpty(entry.getRemoteHost())) {
            numberToDial = entry.getNumber();
        } else {
            numberToDial = entry.getNumber() + "@" + entry.getRemoteHost();
        }

        return numberToDial;
    }
	
	public String getItemOptionNumber(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			return "";
		} else {
			String number = entry.getNumber();
			// With ShowUriDomain on, an unqualified number gets the remote host, or the account
			// domain if there is no host. With it off, everything from the first "@" is cut, but
			// only when that "@" is past index 0. Example: "1001@h" becomes "1001".
			boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
			if (number != null) {
				if (showUriDomain) {
					if (!number.contains("@")) {
						if (!TextUtils.isEmpty(entry.getRemoteHost())) {
							number += "@" + entry.getRemoteHost();
						} else {
							number += "@" + entry.getAccountDomain();
						}
					}
				} else {
					int removeFrom = number.indexOf("@");
					if (removeFrom > 0) {
						number = (String)number.subSequence(0, removeFrom);
					}
				}
			}
			// The special formatting mode reported by Utils reformats the number after the domain
			// handling.
			if (Utils.isMetaswitch()) {
				number = Validator.getMetaswitchFormattedNumber(number);
			}
			
			return number;
		}
	}
	
	//
	// Options (item option buttons) actions
	//
	
	// on item option button clicked
	
	public void itemCallButtonClicked(int position) {

		CallLogDataObject entry = getCallLogEntry(position);
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			return;
		}

		// A single tap dials directly only when that setting is on and none of video, callback or
		// prefix calling would be offered. Otherwise the view shows a dialog to choose an action.
		boolean hasJustOneOption = mControllers.settings.getBool(ESetting.SingleTouchtoCall)
				&& !isOptionVideoEnabled(entry)
				&& !isOptionCallbackEnabled()
				&& !isOptionPrefixCallEnabled(position);
		
		if (hasJustOneOption) {
			boolean fail = !mControllers.phone.call(getNumberToDial(entry), entry.getAccount(), "", CallData.ECallType.Generic);

			if (fail) {
				// On failure the rows are rebuilt, and with them the call and transfer button
				// flags that getList computes from phone state.
				updateData();
			}
		} else {
			firePresenterEvent(Events.SHOW_CALL_ACTION_DIALOG, position);
		}
	}

	public void itemTransferButtonClicked(int position) {

		// Transfer needs exactly one active call that allows transfer. The entry is dialled with
		// its remote host attached.
		if (mControllers.phone.getCallCount() == 1) {
			CallData call = mControllers.phone.getCallListCopy().get(0);
			if (call.isTransferPossible()) {
				CallLogDataObject entry = getCallLogEntry(position);
				if (entry != null) {
					mControllers.phone.transfer(call.getCallId(), getNumberToDial(entry), entry.getAccount(), false);

					updateData();
				} else {
					Log.e(TAG, "not found entry by pos ["+position+"]");
				}
			}
		}
	}

	
	// on item option button confirmed
	
    public void itemOptionDelete(int position) {
    	CallLogDataObject item = getCallLogEntry(position);
		if (item == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			// The recording path and call status go with the id so the controller can remove the
			// recording together with the log row.
			mController.deleteLog(item.getId(), item.getRecordingFile(), item.getCallStatus());
			
			//Reset the details display if needed
			if ((getSelectedItem() != null) && (getSelectedItem().getId() == item.getId())) {
				firePresenterEvent(Events.SELECTED_ITEM_DELETED);
			}
		}
    }
    
    public void itemOptionDeleteAll() {
		// The selection is cleared unconditionally, since every entry, including the shown one, is
		// gone.
		mController.deleteAllLog();

		//Reset the details display if needed
		firePresenterEvent(Events.SELECTED_ITEM_DELETED);
    }

    public void itemOptionDeleteMissed() {
    	mController.deleteMissedCallsLog();
        	    	
    	// call status 2 is a missed call
    	if ((getSelectedItem() != null) && (getSelectedItem().getCallStatus() == 2)) {
			firePresenterEvent(Events.SELECTED_ITEM_DELETED);
    	}
    }
    
	public void itemOptionCallBack(String callActionNumber) {

		mControllers.phone.callBack(callActionNumber);
	}

	public void itemOptionPrefixCall(int position) {

		CallLogDataObject entry = getCallLogEntry(position);
		if (entry != null) {
			boolean fail = !mControllers.phone.prefixCall(getNumberToDial(entry), entry.getAccount(), null);

			if (fail) {
				updateData();
			}
		} else {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		}
	}

	public void itemOptionCall(int position) {

		CallLogDataObject entry = getCallLogEntry(position);
		if (entry != null) {
			boolean fail = !mControllers.phone.call(getNumberToDial(entry), entry.getAccount(), "", CallData.ECallType.Generic);

			if (fail) {
				updateData();
			} else {
				// Codes 100 and 101 both bring up the alert dialog after a call placed
				// successfully; any other code does nothing.
				switch (mControllers.phone.getGenbandSpecificCallCode()) {
				case 100:
				case 101:
					firePresenterEvent(Events.SHOW_GB_ALERT_DIALOG);
				default:
					break;
				}
			}
		} else {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		}
	}

	public void itemOptionCallLongPress(int position) {

		// The account-choice dialog is offered only when more than one SIP account is active. The
		// second array element is 0 for voice here and 1 for video in itemOptionVideoLongPress.
		if (mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip) > 1) {
			firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG, new int[]{position, 0});
		}
	}

	public void itemOptionVideoCall(int position) {

		CallLogDataObject entry = getCallLogEntry(position);
		if (entry != null) {
			boolean fail = !mControllers.phone.callVideo(getNumberToDial(entry), entry.getAccount());

			if (fail) {
				updateData();
			}
		} else {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		}
	}

	public void itemOptionVideoLongPress(int position) {

		if (mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip) > 1) {
			firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG, new int[]{position, 1});
		}
	}
        
	public void itemOptionCallAccountSelected(int position, Account account) {
	    
        CallLogDataObject entry = getCallLogEntry(position);
		if (entry != null) {
			String numberToDial = getNumberToDial(entry);

			// Dials only if the host-qualified number passes either the user-name check or the
			// phone-number check. The call goes out on the chosen account, named by its Nickname,
			// and a failure is ignored.
			if (!Validator.isValidUserName(numberToDial) && !Validator.isValidPhoneNumber(numberToDial)) {
				// DO NOTHING
			} else {
				boolean fail = !mControllers.phone.call(numberToDial, account.getStr(EAccSetting.Nickname), "", CallData.ECallType.Generic);

				if (fail) {
					// DO NOTHING
				}
			}
		} else {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		}
	}

	public void itemOptionVideoCallAccountSelected(int position, Account account) {
	    
        CallLogDataObject entry = getCallLogEntry(position);
		if (entry != null) {
			// Unlike the voice variant, this validates and dials the bare entry number without the
			// remote host.
			String number = entry.getNumber();

			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
				// DO NOTHING
			} else {
				boolean fail = !mControllers.phone.callVideo(number, account.getStr(EAccSetting.Nickname));

				if (fail) {
					// DO NOTHING
				}
			}
		} else {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		}
	}
	
	public void itemOptionAddContact(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			String number = entry.getNumber();
			String name = entry.getName();
			
			// Qualifies the number with the remote host, or the account domain if there is none.
			// The part before the first ":" is then kept. Example: "1001@h:5060" becomes "1001@h".
			if (!number.contains("@")) {
				if (TextUtils.isEmpty(entry.getRemoteHost())) {
					number = entry.getNumber() + "@" + entry.getAccountDomain();
				} else {
					number = entry.getNumber() + "@" + entry.getRemoteHost();
				}
			}
	
			if (number.contains(":")) {
				number = number.split(":")[0];
			}
			
			boolean removeFullyQualifiedNameFromContacts = mControllers.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
			// When the setting asks for it, the saved number keeps only the part before "@".
			if (number.contains("@") && removeFullyQualifiedNameFromContacts) {
				number = Utils.getPartBeforeAtSign(number);
			}
			
			PhoneNumber phoneNumber = new PhoneNumber();
			phoneNumber.setNumber(number);
			boolean haveSoftphone = mControllers.settings.getBool(ESetting.HaveSoftphoneType);
			// A non-numeric address is saved with subtype -999, marked Softphone, when that phone
			// type is enabled; anything else gets subtype 2.
			if (!Validator.isNumeric(number) && haveSoftphone) {
				phoneNumber.setSubType(-999);//Softphone
			} else {
				phoneNumber.setSubType(2);
			}
	
			ContactFullInfo contact = new ContactFullInfo();
			contact.getPhones().add(phoneNumber);
			
			// The entry name fills the first name; otherwise the remote name, if any, becomes the
			// display name.
			if (!TextUtils.isEmpty(name)) {
				contact.setFirstName(name);
			} else {
				String remoteName = entry.getRemoteName();
				if (!TextUtils.isEmpty(remoteName)) {
					contact.setDisplayName(remoteName);
				}
			}
			
			Bundle bundle = new Bundle(1);
			// The unsaved contact travels as a non-parcelable Bundle value for the contact details
			// screen.
			bundle.putNonParcelable(ContactDisplayPresenter.KEY_CONTACT_FULL_INFO, contact);
			firePresenterEvent(Events.GO_TO_CONTACT_DETAILS, bundle);
		}
	}
	
	public void itemOptionViewContact(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
	
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			return;
		}
		
	    ContactFullInfo contact = null;
		String number = entry.getNumber();
		String numberWithoutAt = number;
		// -1 marks an entry with no linked contact. In that case the number with any domain
		// removed is looked up, and a hit supplies the id.
		int id = entry.getContactId();
		
		int positionOfAt;
		if (number.contains("@")) { 
			positionOfAt = number.indexOf("@");
			numberWithoutAt = number.substring(0, positionOfAt);
		}
		
		ContactData cd = null;
		if (id == -1) {
			cd = mControllers.contacts.getContactByNumber(numberWithoutAt);
			if (cd != null) {
				id = cd.getId();
			}
		}
		
	    // A contact found by number is reused; otherwise the stored id is loaded. Without an id,
	    // the directory key saved by prepareItemOptions is tried. If nothing resolves, no event
	    // fires.
	    if (id > -1) {
	    	if (cd != null) {
				contact = new ContactFullInfo(cd);
	    	} else {
				cd = mControllers.contacts.getContactById(id);
				if (cd != null) {
					contact = new ContactFullInfo(cd);
				}
	    	}
		} else if (mControllers.settings.genbandEnabled()) {
			String key = entry.getGenbandKey();
			if (!TextUtils.isEmpty(key)) {
				GenbandContactDataObject friend = mControllers.genbandContact.getContactByNickname(key, entry.getAccount());
				if (friend != null) {
					contact = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
				}
			}
		}
	    
	    if (contact != null) {
	    	Bundle bundle = new Bundle(2);
	    	bundle.putLong(ContactDisplayPresenter.KEY_CONTACT_ID, contact.getId());
	    	bundle.putSerializable(ContactDisplayPresenter.KEY_CONTACT_TYPE, ContactsListPresenter.EContactsFilterType.CONTACTS);
	    	firePresenterEvent(Events.GO_TO_CONTACT_DETAILS, bundle);
	    }
	}
	
	public void itemOptionUpdateContact(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			return;
		}
	
		String number;
		// The number is qualified with the remote host and then trimmed back to the part before
		// "@" if the setting says so. The result goes to the contact-selection dialog.
		if (TextUtils.isEmpty(entry.getRemoteHost())) {
			number = entry.getNumber();
		} else {
			number = entry.getNumber() + "@" + entry.getRemoteHost();
		}
		
		boolean removeFullyQualifiedNameFromContacts = mControllers.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
		if (number.contains("@") && removeFullyQualifiedNameFromContacts) {
			number = Utils.getPartBeforeAtSign(number);
		}
		
		firePresenterEvent(Events.SHOW_CONTACT_SELECTION_DIALOG, number);
	}
	
	public void itemOptionExistingContactSelected(ContactFullInfo contactsFullInfo, String number) {
		
		// Adds the number to the caller's contact object in place. The event carries no payload,
		// so the view must keep hold of that contact itself.
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		
		if (!Validator.isNumeric(number) && mControllers.settings.getBool(ESetting.HaveSoftphoneType)) {
			phoneNumber.setSubType(-999);//Softphone
		} else {
			phoneNumber.setSubType(2);
		}
		
		phoneNumber.setNumber(number);
		contactsFullInfo.getPhones().add(phoneNumber);
		firePresenterEvent(Events.GO_TO_CONTACT_DETAILS);
	}

	public void itemOptionTransfer(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
	
			// Unlike itemTransferButtonClicked, this transfers to the bare entry number and only
			// notifies the adapter instead of rebuilding the rows.
			if (mControllers.phone.getCallCount() == 1) {
				CallData call = mControllers.phone.getCallListCopy().get(0);
				if (call.isTransferPossible()) {
					mControllers.phone.transfer(call.getCallId(), entry.getNumber(), entry.getAccount(), false);
	
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void itemOptionDeleteCallRecord(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
	
			// Deletes only the recording, not the log row. The adapter is notified, but the
			// provider rows are not rebuilt here.
			mController.deleteRecordingFile(entry.getId(), entry.getRecordingFile());

			mAdapter.notifyDataSetChanged();
		}
	}

	public void itemOptionSendSms(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			Account account;
			String nickName = entry.getName();
			
			// An entry linked to a contact uses its own account if that account can send SMS, and
			// the primary account otherwise. Unlinked entries use the primary account and show the
			// number as the nickname.
			int id = entry.getContactId();
			if (id > -1) {
				account = mControllers.accounts.getAccount(entry.getAccount());
				if (account == null || !account.getBool(EAccSetting.IsSMS)) {
					account = mControllers.accounts.getPrimaryAccount();
				}	
			} else {
				account = mControllers.accounts.getPrimaryAccount();
				nickName = entry.getNumber();
			}
			
			// Nothing happens unless the chosen account has SMS enabled and is registered. The
			// session key is passed to the conversation screen in a Bundle.
			if (account != null && account.getBool(EAccSetting.IsSMS) && account.isRegistered()) {
				ImSession lImSession = mControllers.im.startImSession(account.getStr(EAccSetting.Nickname), entry.getNumber(), ImSession.ESessionType.eSMS);
				if (lImSession != null) {
					if (id > -1) {
						lImSession.setContactId(id);
					}
					
					Presence presence = new Presence("#SMS_SESSION#", account);
					lImSession.setPresence(presence);
					
					lImSession.setNickname(nickName);
					
					Bundle bundle = new Bundle(1);
					bundle.putString("SESSION_KEY", ImpsUtils.getImSessionKey(lImSession));
					firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle);
				}
			}
		}
	}

	public void itemOptionSendIm(int position) {
		prepareImConversation(position, false);
	}

	public void itemOptionFileTransfer(int position) {
		prepareImConversation(position, true);
	}
	
	private void prepareImConversation(int position, boolean fileTransferMode) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			int id = entry.getContactId();
			// IM is offered only for entries linked to a contact. If the entry's account is
			// missing or not registered, the first active IM account for the entry's domain is
			// used.
			if (id > -1) {
				Account account = mControllers.accounts.getAccount(entry.getAccount());
				if (account == null || !account.isRegistered()) {
					List<Account> accountsForDomain = mControllers.accounts.getActiveImAccountsForDomain(entry.getAccountDomain());
					
					if (accountsForDomain.size() != 0) {
						account = accountsForDomain.get(0);
					}
				}
	
				if (account != null && account.getBool(EAccSetting.IsIMPresence) && account.isRegistered()) {
					String remoteAddress = entry.getNumber();
					// An unqualified remote address gets the chosen account's domain appended. The
					// event payload is the file-transfer flag.
					if (!remoteAddress.contains("@")) {
						remoteAddress += "@" + account.getStr(EAccSetting.Domain);
					}
	
					ImSession lImSession = mControllers.im.startImSession(account.getStr(EAccSetting.Nickname), remoteAddress, ImSession.ESessionType.eIM);
					if (lImSession != null) {
						lImSession.setContactId(id);
						
						firePresenterEvent(Events.GO_TO_IM_CONVERSATION, fileTransferMode);
					}
				}
			} else {
				Log.e(TAG, "unexpected case: no contact for selected call log");
			}
		}
	}

	// is call log item options enabled/disabled
	
	public boolean isOptionDeleteEnabled(){
		return true;
	}
	
	public boolean isOptionCallEnabled(int position) {
		CallLogDataObject entry = getCallLogEntry(position);

		return isOptionCallEnabled(entry);
	}
	
	private boolean isOptionCallEnabled(CallLogDataObject entry) {
		// Calling is disabled only when exactly two calls are active or the entry is anonymous.
		// Example: one or three active calls still allow it.
		return (mControllers.phone.getCallCount() != 2) && !isAnonymous(entry);
	}
	
	private boolean isOptionVideoEnabled(@NonNull CallLogDataObject entry){
		boolean result = false;

		if (isOptionCallEnabled(entry)) {
			String nickname = entry.getAccount();
			// Both a null account and the literal text "null" fall back to the primary account.
			if (nickname == null || nickname.equals("null")) {
				nickname = "";
			}

			Account acc;
			if (TextUtils.isEmpty(nickname)) {
				acc = mControllers.accounts.getPrimaryAccount();
			} else {
				acc = mControllers.accounts.getAccount(nickname);
			}

			// Video is offered as a separate option only when video is enabled for the account and
			// that account does not always offer video.
			if (acc != null && mControllers.accounts.isVideoEnabled(acc)) {
				boolean alwaysOfferVideo = acc.getBool(EAccSetting.AlwaysOfferVideo);
				if (!alwaysOfferVideo) {
					result = true;
				}
			}
		}

		return result;
	}
	
	public boolean isOptionVideoEnabled(int position) {
		CallLogDataObject entry = getCallLogEntry(position);

		boolean result = false;
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			result = isOptionVideoEnabled(entry);
		}

		return result;
	}
	
	public boolean isOptionCallbackEnabled() {
		return mControllers.settings.isCallbackEnabled();
	}
	
	public boolean isOptionPrefixCallEnabled(int position) {
		return mControllers.settings.isPrefixCallingEnabled() && isOptionCallEnabled(position);
	}

	private boolean isOptionTransferEnabled(CallLogDataObject entry) {
		boolean enabled = true;
		
		// Disabled when the server feature is on or the entry is anonymous. Otherwise it needs
		// exactly one call in the in-call state, and in the directory mode the primary account
		// must not disable transfer. That branch reads the primary account without a null check.
		if (mControllers.settings.isBroadworksEnabled() || isAnonymous(entry)) {
			enabled = false;
		} else {
			int callCount = mControllers.phone.getCallCount();
			
			if (callCount != 1 || mControllers.phone.getPhoneState() != IPhoneCtrlEvents.EPhoneState.eInCall) {
				enabled = false;
			} else if (mControllers.settings.genbandEnabled()) {
				enabled = !mControllers.accounts.getPrimaryAccount().getBool(EAccSetting.GenbandAccDisableCallTransfer);
			}
		}
		return enabled;
	}

	public boolean isOptionTransferEnabled(int position) {
		CallLogDataObject entry = getCallLogEntry(position);

		return isOptionTransferEnabled(entry);
	}

	private boolean isOptionDeleteRecordEnabled(CallLogDataObject entry) {
		// Requires the local log mode, recording turned on, and the entry's recording file present
		// on disk. getList uses the same check for the recording indicator on each row.
		return !mControllers.settings.isBroadworksEnabled()
				&& mControllers.settings.callRecordingEnabled()
				&& RecordingUtils.fileExists(entry.getRecordingFile());
	}
	
	public boolean isOptionDeleteRecordEnabled(int position) {
		CallLogDataObject entry = getCallLogEntry(position);
		
		boolean result = false;
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else {
			result = isOptionDeleteRecordEnabled(entry);
		}

		return result;
	}
	
	public boolean isOptionViewEnabled(int position) {
		boolean retValue = false;
		
		CallLogDataObject entry = getCallLogEntry(position);
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
		} else if (!isAnonymous(entry)) {
			// Enabled when a contact matches the number with or without its domain, or when
			// prepareItemOptions stored a non-empty directory key.
			String numberWithoutAt = mController.getNumberWithoutDomain(entry);
			String numberWithDomain = mController.getNumberWithDomain(entry);
			boolean enabled = (mControllers.contacts.getContactID(numberWithoutAt) > -1)
					|| (mControllers.contacts.getContactID(numberWithDomain) > -1);

			if (enabled || !TextUtils.isEmpty(entry.getGenbandKey())) {
				retValue = true;
			}
		}
	    
	    return retValue;
	}

	public boolean isOptionAddEnabled(int position) {
		boolean retValue = false;
		
		if ( ! mControllers.settings.isBroadworksEnabled() ) {
			CallLogDataObject entry = getCallLogEntry(position);
			
			if (entry == null) {
				Log.e(TAG, "not found entry by pos ["+position+"]");
			} else if ( ! isAnonymous(entry) ) {
				String number = getItemOptionNumber(position);
				// Adding needs a non-empty display number and no existing contact, so Add and View
				// are never enabled for the same entry.
				if ( ! TextUtils.isEmpty(number) && ! isOptionViewEnabled(position)) {
					retValue = true;
				}
			}
		}
		return retValue;
	}

	public boolean isOptionUpdateEnabled(int position) {
		// Updating needs at least one saved contact to choose from.
		return this.isOptionAddEnabled(position) && !mControllers.contacts.getContacts().isEmpty();
	}

	public boolean isOptionSendSmsEnabled(int position) {
		boolean enabled = true;
		CallLogDataObject entry = getCallLogEntry(position);
		
		if (entry == null) {
			Log.e(TAG, "not found entry by pos ["+position+"]");
			enabled = false;
		} else if (!isAnonymous(entry)) {
			Account account;
			account = mControllers.accounts.getAccount(entry.getAccount());
	
			// Needs the entry's account, the IM feature, the global SMS setting, and SMS enabled
			// on that account.
			enabled = account != null
					&& mControllers.settings.checkAppFeature(ESetting.FeatureImps)
					&& mControllers.settings.getBool(ESetting.Sms)
					&& account.getBool(EAccSetting.IsSMS);
		} else {
			enabled = false;
		}

		return enabled;
	}

	public boolean isOptionSendImEnabled(int position) {
		boolean enabled = true;
		
		if (mControllers.settings.isBroadworksEnabled()) {
			enabled = false;
		} else {
			CallLogDataObject entry = getCallLogEntry(position);
			if (entry == null) {
				Log.e(TAG, "not found entry by pos ["+position+"]");
				enabled = false;
			} else {
				if (isAnonymous(entry)) {
					enabled = false;
				} else {
					Account account;
					account = mControllers.accounts.getAccount(entry.getAccount());
		
					if (account == null){
						enabled = false;
					} else {
						// The buddy key is the display number plus "@" plus the account domain.
						// Example: with ShowUriDomain off, "1001@h" gives "1001" and so looks up
						// "1001@d" for account domain d.
						String number = getItemOptionNumber(position);
						Buddy buddy = mControllers.buddy.getBuddy(number + "@" + account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.Nickname));
						enabled = (buddy != null)
								&& mControllers.settings.checkAppFeature(ESetting.FeatureImps)
								&& mControllers.settings.getBool(ESetting.ImPresence)
								&& account.getBool(EAccSetting.IsIMPresence);
					}
				}
			}
		}

		return enabled;
	}
	
	public boolean isOptionFileTransferEnabled(int position) {
		boolean enabled = false;
		
		if (isOptionSendImEnabled(position)) {
			CallLogDataObject entry = getCallLogEntry(position);
			
			if (entry == null) {
				Log.e(TAG, "not found entry by pos ["+position+"]");
			} else {
				Account account;
				account = mControllers.accounts.getAccount(entry.getAccount());
	
				if (account != null) {
					String number = getItemOptionNumber(position);
					Buddy buddy = mControllers.buddy.getBuddy(number + "@" + account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.Nickname));
				
					// File transfer adds one requirement to IM: the buddy must advertise the
					// file-transfer capability.
					enabled = (buddy != null)
							&& mControllers.buddy.checkBuddyRcsCapability(buddy, ERcsCapability.FileTransfer);
				}
			}
		}
		
		return enabled;
	}
	
	/**
	 * Holds the rows the adapter draws. updateData rebuilds them and assigns a new list, so a
	 * reader never sees a half-built one.
	 */
	class CallLogDataProvider implements ISimpleDataProvider<CallLogListItem> {
		
		/**
		 * Evaluated once when the provider is created, so a change in that mode is not seen until
		 * the presenter is created again.
		 */
		private final boolean mIsMetaswitch = Utils.isMetaswitch();
		List<CallLogListItem> mCallLogList;
		
		public CallLogDataProvider() {
			updateList();
		}
		
		@Override
		public int getItemsCount() {
			// Returns 0 while the list is still null.
			return mCallLogList != null ? mCallLogList.size() : 0;
		}

		@Override
		public CallLogListItem getItemAt(int position) {
			return mCallLogList.get(position);
		}

		@Override
		public void clean() {
		}
		
		private void updateList(){
			mCallLogList = getList();
		}
		
		private List<CallLogListItem> getList(){
			List<CallLogListItem> result = new ArrayList<>();
			
			// The controller's size is re-read on every pass. Null entries are skipped with a
			// warning, which is why row positions can drift from controller positions.
			for (int pos = 0; pos < mController.getListSize(); pos++) {
				CallLogDataObject entry = mController.getCommLogItem(pos);
		
				if (entry == null) {
					Log.w(TAG, "CallLogDataProvider.getList: can't get entry by pos ["+pos+"]");
				} else {
					String name = entry.getName();
					String number = entry.getNumber();
					
					boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
					
					// In the special formatting mode, an entry without a name shows its formatted
					// number as the name and again on the number line. If formatting yields blank
					// text, the original number is used. An entry with a name gets an empty number
					// line.
					if (mIsMetaswitch) {
						final boolean shouldDisplayNumber;

						if (TextUtils.isEmpty(name)) {
							shouldDisplayNumber = true;
							name = Validator.getMetaswitchFormattedNumber(number);
						}
						else {
							shouldDisplayNumber = false;
						}

						// If necessary, update displayed number
						String originalRemotePartyExtension = "";
						if (shouldDisplayNumber) {
							originalRemotePartyExtension = number;
							number = Validator.getMetaswitchFormattedNumber(number);

							if (number == null) {
								Log.e(TAG, "Validator.getMetaswitchFormattedNumber(number) is null");
							} else if (number.trim().length() == 0) {
								number = originalRemotePartyExtension;
								if (number == null) {
									Log.e(TAG, "originalRemotePartyExtension is null");
								}
							}
						}
						else {
							number = "";
						}
					} else {
						// Domain hidden: the number is cut at its first "@". If the name's part
						// before "@" equals that number, the name becomes the formatted number.
						// Example: number and name both "1001@h" give number "1001" and a
						// formatted "1001" as the name.
						if (!showUriDomain) {
							int removeFrom = number.indexOf("@");
							if (removeFrom > 0){
								number = (String)number.subSequence(0, removeFrom);
							}
		
							if (!TextUtils.isEmpty(name)) {
								removeFrom = name.indexOf("@");
								if (removeFrom > 0){
									String tempName = (String)name.subSequence(0, removeFrom);
		
									if (tempName.compareTo(number) == 0){
										name = mControllers.phone.getFormattedNumber(tempName, true);
									}
								}
							}
						} else {
							// Domain shown: the number is qualified with the host or the account
							// domain and then cut at the first ";". Example: "1001@h;user=phone"
							// becomes "1001@h".
							if (!number.contains("@")) {
								if (!TextUtils.isEmpty(entry.getRemoteHost())) {
									number += "@" + entry.getRemoteHost();
								} else {
									number += "@" + entry.getAccountDomain();
								}
							}
							
		
							int removeFrom = number.indexOf(";");
							if (removeFrom > 0){
								number = (String)number.subSequence(0, removeFrom);
							}
							if (!TextUtils.isEmpty(name)) {
								removeFrom = name.indexOf(";");
								if (removeFrom > 0){
									String tempName = (String)name.subSequence(0, removeFrom);
		
									if (tempName.compareTo(number) == 0){
										name = mControllers.phone.getFormattedNumber(tempName, true);
									}
								}
							}
						}
	
						// With no name, the remote name is used, then the number if it contains
						// "@", then the formatted number. The number line is then cleared so the
						// row does not show the same text twice.
						if (TextUtils.isEmpty(name)) {
							String remoteName = entry.getRemoteName();
							if (!TextUtils.isEmpty(remoteName)) {
								name = remoteName;
							} else if (number.contains("@")) {
								name = number;
							} else {
								name = mControllers.phone.getFormattedNumber(number, true);
							}
							number = "";
						}
	
	
						// With the domain hidden, the text after the last "@" of the name is
						// dropped only if it equals the account domain. Example: "alice@d" becomes
						// "alice" for account domain d.
						if (!showUriDomain && name.contains("@") && name.length() > 1) {
							int lastIndexOfDelimiter = name.lastIndexOf("@");
							String tempDisplayName = name.substring(0, lastIndexOfDelimiter);
							String tempAcc = name.substring(lastIndexOfDelimiter + 1);
		
							if (!TextUtils.isEmpty(tempAcc) && tempAcc.equals(entry.getAccountDomain())) {
								name = tempDisplayName;
							}
						}
					}
					
					CallLogListItem item = new CallLogListItem();
					item.setCallLogEntryId(entry.getId());

					
					// A voicemail row shows the localized voicemail label as its first name, and
					// the number, or the name if the number is empty, on the number line.
					boolean isVoiceMail = TextUtils.equals(name, getString(R.string.tVoiceMail));
					if (isVoiceMail) {

						item.setLastNameVisible(false);
						item.setNumberVisible(false);
						item.setNumberTypeVisible(false);

						item.setFirstName(getString(R.string.tVoiceMail));
						
						if (!TextUtils.isEmpty(number)) {
							name = number;
						}
						item.setNumber(name);

					} else {

						changeGuiForFirstLastName(item, name);
						item.setNumber(number);

					}

					item.setNumberTypeVisible(true);
					String numberType = entry.getNumberType();
					
					// The stored number type is shown only for entries linked to a contact id
					// above 0. Two English labels are swapped for their localized strings.
					// Otherwise the directory mode shows a default Phone label, XMPP buddy rows
					// show their raw type, and all other rows hide the type.
					if (!TextUtils.isEmpty(numberType) && entry.getContactId() > 0) {
						
						if (numberType.trim().equalsIgnoreCase("Softphone")) {
							numberType = getString(R.string.tPhoneTypeSoftphone);
						} else if (numberType.trim().equalsIgnoreCase("Home")) {
							numberType = getString(R.string.tPhoneTypeHome);
						}
						
						item.setNumberType(numberType);
						
					} else if (mControllers.settings.genbandEnabled()) {
						
						if (TextUtils.isEmpty(numberType)) {
							item.setNumberType(getString(R.string.tPhoneTypePhone));
						} else {
							item.setNumberType(numberType);
						}
						
					} else if (entry.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID) {
						
						item.setNumberType(numberType);
						
					} else {
						
						item.setNumberType(getString(R.string.tPhoneTypePhone));
						item.setNumberTypeVisible(false);
						
					}
					

					item.setCallRecordIndicatorVisible(isOptionDeleteRecordEnabled(entry));
					item.setDate(Utils.makeFormattedTimeString(new Date(entry.getTime())));
					item.setCallButtonVisible(isOptionCallEnabled(entry));
					item.setTransferButtonVisible(isOptionTransferEnabled(entry));

					// Overrides the number visibility set by changeGuiForFirstLastName. The number
					// line shows whenever a name part is visible or the entry is anonymous.
					item.setNumberVisible(item.isFirstNameVisible() || item.isLastNameVisible() || isAnonymous(entry));
					item.setTypeIconVisible(true);

					int callStatus = entry.getCallStatus();
					// Codes 0, 1 and 2 are incoming, outgoing and missed. Any other code is logged
					// and shown as incoming.
					switch (callStatus) {
					
						case 0: // incoming
							item.setCallStatus(CallLogListItem.CallStatus.INCOMING);
							break;
							
						case 1: // outgoing
							item.setCallStatus(CallLogListItem.CallStatus.OUTGOING);
							break;
							
						case 2: // missed
							item.setCallStatus(CallLogListItem.CallStatus.MISSED);
							break;
							
						default:
							Log.w(TAG, "callStatus ["+callStatus+"] not handled, will be set as INCOMING!");
							item.setCallStatus(CallLogListItem.CallStatus.INCOMING);
							break;
					}					
					
					// Set for every row from the contact's RCS capability on the entry's account.
					item.setRscCapable(mControllers.contacts.isContactRcsCapable(entry.getContactId(), entry.getAccount()));
					
					result.add(item);
				}	
			}
			
			return result;
		}
		
		
		private void changeGuiForFirstLastName(CallLogListItem item, String displayName) {

			if ((item != null) && (displayName != null)) {

				// The first space-separated token is the first name, and the rest are joined with
				// a trailing space as the last name. Example: "Ann Lee Smith" gives "Ann" and "Lee
				// Smith ". The number visibility is set twice, and the last-name check decides it.
				if (displayName.contains(" ")) {

					String[] splitName = displayName.trim().split(" ");

					String firstNameString = splitName[0].trim();
					StringBuilder lastNameStringBuilder = new StringBuilder("");

					for (int i = 1; i < splitName.length; i++) {
						lastNameStringBuilder.append(splitName[i].trim());
						lastNameStringBuilder.append(" ");
					}

					String lastNameString = lastNameStringBuilder.toString();

					item.setFirstName(firstNameString);
					item.setFirstNameVisible(!TextUtils.isEmpty(firstNameString));
					item.setNumberVisible(TextUtils.isEmpty(firstNameString));

					item.setLastName(lastNameString);
					item.setLastNameVisible(!TextUtils.isEmpty(lastNameString));
					item.setNumberVisible(TextUtils.isEmpty(lastNameString));

				} else {
					item.setLastNameVisible(false);

					// A name with no space becomes just a trimmed first name.
					String displayNameString = displayName.trim();
					item.setFirstName(displayNameString);

					item.setFirstNameVisible(!TextUtils.isEmpty(displayNameString));
					item.setNumberVisible(TextUtils.isEmpty(displayNameString));
				}
			}
		}
	}
	
	class OnListViewScrollListener extends RecyclerView.OnScrollListener {
		
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			
			// Resolution runs only while the list is at rest: going idle queues the visible rows,
			// dragging stops the thread, and settling changes nothing.
			switch (newState) {
				case RecyclerView.SCROLL_STATE_IDLE: // The RecylerView is not currently scrolling.
					mUpdater.updateEntryNames();
					break;
					
				case RecyclerView.SCROLL_STATE_DRAGGING:// The RecyclerView is currently being dragged by outside input such as user touch input.
					mUpdater.stopEntriesUpdateThread();
					break;
				
				case RecyclerView.SCROLL_STATE_SETTLING: // The RecyclerView is currently animating to a final position while not under outside control.
					break;
			}
		}
	}
	
	/**
	 * Keeps at most one UpdateThread. Queue access and the mUpdateThread reference are guarded by
	 * this object's monitor, which the thread's run loop also takes.
	 */
	class CallLogUpdater {
		
		class QueueElement {
			
			public int position;
		
			public QueueElement(int position) {
				this.position = position;
			}
		}
		
		private UpdateThread mUpdateThread = null;
		
		public void updateEntryNames() {
			
			// Skipped in the server mode or when there are no rows. A non-null adapter means
			// onScreenStart has run, so mRecyclerView and its LinearLayoutManager are set.
			if (!mControllers.settings.isBroadworksEnabled() && getAdapter() != null && getAdapter().getItemCount() > 0) {
				
				int firstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
				int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
				
				// Holds one element per visible position. Example: with rows 3 to 7 visible, five
				// elements carry positions 3 through 7.
				QueueElement[] elems = new QueueElement[lastVisiblePosition - firstVisiblePosition + 1];

                for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                    int elemIndex = i - firstVisiblePosition;

                    try {
                        elems[elemIndex] = new QueueElement(i);
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }

                updateEntryName(elems);
			}
		}
		
		public synchronized void stopEntriesUpdateThread() {
			Log.i(TAG, "stopEntriesUpdateThread()");

			// Raises the stop flag and interrupts the thread. Clearing the reference means the
			// next updateEntryName starts a fresh thread instead of reusing this one.
			if (mUpdateThread != null) {
				Log.i(TAG, "stopEntriesUpdateThread() - thread is not null.");
				mUpdateThread.setShouldStopThread(true);
				mUpdateThread.interrupt();
				mUpdateThread = null;
			}
		}
		
		private synchronized void updateEntryName(QueueElement[] elems) {

            if (!mControllers.settings.isBroadworksEnabled()) {

                // A running thread gets the new positions appended. The stop flag is cleared
                // afterwards so work already queued on that thread still runs.
                if (mUpdateThread == null) {
                    Log.i(TAG, "updateEntryName - Creating thread.");

                    mUpdateThread = new UpdateThread();
                    mUpdateThread.addToQueue(elems);
                    mUpdateThread.start();
                } else {
                    Log.i(TAG, "updateEntryName - Adding to queue of existing thread.");
                    mUpdateThread.addToQueue(elems);
                }

                mUpdateThread.setShouldStopThread(false);
            }
		}
		
		class UpdateThread extends Thread {
			
			/**
			 * Checked before each element is processed, so a requested stop skips the remaining
			 * queue even before the interrupt ends the loop.
			 */
			private boolean mShouldStopThread;
			private ArrayList<QueueElement> mQueue = new ArrayList<>();

            public void addToQueue(int position) {
                mQueue.add(new QueueElement(position));
            }

            public void addToQueue(QueueElement[] elems) {
            	Collections.addAll(mQueue, elems);
			}

			/**
			 * Takes elements first in, first out. run calls it only while holding the
			 * CallLogUpdater lock, the same lock addToQueue runs under.
			 */
			private QueueElement getFromQueue() {
                QueueElement elem = null;
                
                if (!mQueue.isEmpty()) {
                    elem = mQueue.get(0);
                    mQueue.remove(0);
                }

				return elem;
            }
            
			@Override
			public void run() {
				CallLogDataObject callLogDataObject;
                int update = 0;
            
                while (!isInterrupted()) {
                    QueueElement elem;
                    
                    synchronized (CallLogUpdater.this) {
                        elem = getFromQueue();

                        // An empty queue ends the thread. Clearing mUpdateThread under the lock
                        // makes the next updateEntryName create a new thread rather than append to
                        // one that is finishing.
                        if (elem == null) {
                            Log.i(TAG, "UpdateThread.run() - empty queue, stopping thread.");
                            interrupt();
                            mUpdateThread = null;
                        }
                    }

                    if ((elem != null) && !isShouldStopThread()) {
                    
                        callLogDataObject = mController.getCommLogItem(elem.position);

                        // Voicemail rows are skipped, as are all rows while the contacts'
                        // phone-number trie is not yet available.
                        if ((callLogDataObject != null)
                                && (!callLogDataObject.getName().equals(getString(R.string.tVoiceMail)))
                                && !(mControllers.contacts.getPhoneNumbersTrie() == null)
                                ) {
		                	
		                    // The entry is matched against plain contacts, directory contacts and
		                    // XMPP buddies. Each non-empty match list is written back, and the
		                    // controller's returned counts are summed into update.
		                    ArrayList<ContactIDPhoneNumberPair> checkGenericOnly = mController.checkGenericOnly(callLogDataObject);
		                    List<GenbandContactDataObject> checkGenbandOnly = mController.checkGenbandOnly(callLogDataObject);
		                    ArrayList<XmppBuddy> checkXmppBuddiesOnly = mController.checkXMPPBuddiesOnly(callLogDataObject);
		                    
		                    if (!checkGenericOnly.isEmpty())
		                        update += mController.updateGenericList(checkGenericOnly, callLogDataObject);
		                    
		                    if (!checkGenbandOnly.isEmpty())
		                        update += mController.updateGenband(checkGenbandOnly, callLogDataObject);
		
		                    if (!checkXmppBuddiesOnly.isEmpty())
		                        update += mController.updateXMPPBuddies(checkXmppBuddiesOnly, callLogDataObject);
		
		                    // When nothing matches and the entry is not an LDAP contact, any stale
		                    // link, name or number type is reset to the not-in-contacts values (-1
		                    // and empty).
		                    if ((callLogDataObject.getContactId() != GlobalConstants.CALL_LOG_LDAP_CONTACT)
		                            && checkGenericOnly.isEmpty()
		                            && checkGenbandOnly.isEmpty()
		                            && checkXmppBuddiesOnly.isEmpty()) {
		                        // Update contactID as "Not in Contacts"
		                        if (callLogDataObject.getContactId() > 0)
		                            update += mController.updateContactIdByPhoneNumberAndName(callLogDataObject.getName(), callLogDataObject.getNumber(), -1L);
		
		                        if (!TextUtils.isEmpty(callLogDataObject.getName()))
		                            update += mController.updateContactNameById("", -1L);
		
		                        if (!TextUtils.isEmpty(callLogDataObject.getNumberType()))
		                            update += mController.updateNumberType("", -1);
		                    }
                        }
                    }
                }
                
                // The count covers the whole run, so the controller list is refreshed and the
                // adapter notified at most once, after the loop ends.
                if (update > 0){
                	mController.refreshCallList();
                    notifyCommLogItemChanged();
                }
            }
		
			public void notifyCommLogItemChanged() {
				// Posted to the main thread because adapter notifications must not come from this
				// background thread.
				Threading.executeOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						Log.i(TAG, "UpdateThread.notifyCommLogItemNameChanged()");
						getAdapter().notifyDataSetChanged();
					}
				});
			}
			
			public boolean isShouldStopThread() {
				return mShouldStopThread;
			}

			public void setShouldStopThread(boolean shouldStopThread) {
				this.mShouldStopThread = shouldStopThread;
			}
		}
	}
}
