/*
 * Presents a communication-log controller to the UI. Settings choose either the local or the
 * BroadWorks comm-log controller, and nearly every ICallLogUiCtrlEvents call is forwarded to that
 * choice through mCallLogCtrl. Callbacks from the log source, the phone and contacts layers and
 * settings become observer notifications such as onLogListUpdated, onMissedCallListUpdated,
 * onCallLogCursorRefreshed and onChangeCallLogFilterType. The constructor reads settings before
 * picking the source, because getCallLogBase consults them. onSettingsChanged later moves both
 * mCallLogCtrl and the observer registration when a source setting changes.
 */
package com.lanvino.voip.uicontroller.calllog;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class CallLogUiCtrl extends SpecUICtrl<ICallLogUiCtrlObserver, ICallLogUiCtrlEvents, ICallLogUiCtrlEvents.ECallLogUIState> implements 
ICommLogCtrlObserver, ICallLogUiCtrlEvents, IUIBaseType.CommLog, IContactsUICtrlObserver, IPhoneUIObserver, ISettingsObserver {
    private static final String LOG_TAG = "CommLogUICtrl";
    private IUIController mUic;
    /**
     * mCtrl and mController refer to the same object; mController is its IController view, used
     * for all lookups.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Starts as the stored TimeStamp setting, then checkUser replaces it with the current time in
     * milliseconds since the epoch.
     */
    private long 				mTimeStamp;
    private String 				mLastUser;
    /**
     * Reassigned by onSettingsChanged, so every forwarding method below acts on whichever source
     * was chosen last.
     */
    private ICommLogCtrlEvents mCallLogCtrl;
    private IContactsCtrlEvents mContactsCtrl;
    private  int mPosition;

    public CallLogUiCtrl(IUIController a_uic, IRealCtrlBase<IControllerObserver, IController> a_ctrl) {
        // The UI starts on the list screen, not DEFAULT.
        mState = ECallLogUIState.LIST_SCREEN;
        mUic = a_uic;
        mCtrl = a_ctrl;
        // The cast throws ClassCastException if the real controller passed in does not also
        // implement IController.
        mController = (IController) mCtrl;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        // Both settings are read before checkUser, which logs the old stamp and writes mLastUser
        // back.
        mTimeStamp = mSettingsCtrl.getLong(ESetting.TimeStamp); 
        mLastUser  = mSettingsCtrl.getStr(ESetting.LastUser);
        mDependentUics = new Class[]{ PhoneUICtrl.class, ContactsUICtrl.class };
        // Must come after mSettingsCtrl and mLastUser are assigned, since checkUser uses both.
        checkUser();
        // Taken from the same getCallLogBase choice that the next line attaches to, so actions and
        // callbacks share one source.
        mCallLogCtrl = getCallLogBase().getEvents();
        // This attaches to the source chosen by the current settings. onSettingsChanged moves the
        // registration if BroadWorksEnabled or BroadWorksEnterpriseCallLog changes later.
        getCallLogBase().getObservable().attachObserver(this);
        
        mContactsCtrl = mController.getContactsCtrl().getEvents();

        // ISettingsObserver
        mController.getSettingsCtrl().getObservable().attachObserver(this);
    }

    /**
     * Message code handled by mHandler; any other what value is ignored there.
     */
    public static final int SYNC_FINISHED 	= 100;

    /**
     * The no-argument Handler binds to the Looper of the thread constructing this object, since
     * field initializers run during construction; on Android it throws if that thread has no
     * Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            switch( msg.what ) {
            case SYNC_FINISHED:
                Log.i(LOG_TAG, "Contacts synchronization finished!");
                fireOnLogListUpdated();
                break;
            }
        }
    };
    
    /**
     * Shared by mHandler, onNewCommLog, onLogListUpdated, onPhoneStatusChanged and
     * onSettingsChanged to tell UI observers to reload the list.
     */
    void fireOnLogListUpdated(){
    	notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
			public void execute(ICallLogUiCtrlObserver a_observer) {
				a_observer.onLogListUpdated();
			}
    	});
    }

    /**
     * Stamps the settings with the current time and stores mLastUser again, both in one update
     * transaction.
     */
    private void checkUser() {
        // Init with the current time
        Log.i(LOG_TAG, "OnRCCreated. CommLogRequest, Timestamp is " + mTimeStamp);
        Date date = new Date();

        // Date.getTime gives milliseconds since the epoch, so a later run stores a larger value
        // than this one.
        mTimeStamp = date.getTime();
        SettingsCtrl.SettingsUpdateTransaction setter = mSettingsCtrl.startUpdateTransaction();
        setter.set(ESetting.TimeStamp, mTimeStamp);
        setter.set(ESetting.LastUser, mLastUser);

        Log.i(LOG_TAG, "OnRCCreated. Saving new CommLogs, User:  " + mSettingsCtrl.getStr(ESetting.LastUser)  + " and time " + mSettingsCtrl.getLong(ESetting.TimeStamp));
        // Both set calls belong to the transaction opened above, which is finished here.
        setter.commitUpdates();
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public ICallLogUiCtrlEvents getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Detaches the settings observer attached at the end of the constructor.
        mController.getSettingsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void deleteAllLog() {
        // Like the other delete and mark calls, this acts on whichever source mCallLogCtrl holds
        // at the moment.
        mCallLogCtrl.deleteAllLog();
    }

    @Override
    public void deleteIncomingCallsLog() {
        mCallLogCtrl.deleteIncomingCallsLog();
    }

    @Override
    public void deleteOutgoingCallsLog() {
        mCallLogCtrl.deleteOutgoingCallsLog();
    }

    @Override
    public void deleteMissedCallsLog() {
        mCallLogCtrl.deleteMissedCallsLog();
    }

    @Override
    public void deleteLog(int id, String recordingFileName, int callStatus) {
        mCallLogCtrl.deleteLog(id, recordingFileName, callStatus);
    }

    @Override
    public int markRead(int id) {
        // The count or status returned by the source reaches the caller unchanged.
        return mCallLogCtrl.markRead(id);
    }

    @Override
    public int markAllRead() {
        return mCallLogCtrl.markAllRead();
    }

    @Override
    public void onMissedCallListUpdated(int missedCallCount) {
        // The count from the source goes to UI observers unchanged.
        fireOnMissedCallCountChanged(missedCallCount);
    }

	@Override
	public CallLogDataObject getCallLogItem(int id) {
		// The UI-side name getCallLogItem maps onto the source's getCommLogItem.
		return mCallLogCtrl.getCommLogItem(id);
	}

	@Override
	public int getListSize() {
		return mCallLogCtrl.getListSize();
	}

	@Override
	public int updateContactIdByPhoneNumber(String phoneNumber, long contactID) {
		return mCallLogCtrl.updateContactIdByPhoneNumber(phoneNumber, contactID);
	}
	
	@Override
	public int updateContactNameById(String name, long contactID) {
		return mCallLogCtrl.updateContactNameById(name, contactID);
	}

	@Override
	public int updateContactIdByPhoneNumberAndName(String phoneNumber, String name, long contactID) {
		return mCallLogCtrl.updateContactIdByPhoneNumberAndName(phoneNumber, name, contactID);
	}
	
	@Override
	public int updateCallLogNameByPhoneNumber(String phoneNumber, String name) {
		return mCallLogCtrl.updateCallLogNameByPhoneNumber(phoneNumber, name);
	}

	@Override
	public int getMissedCallCount() {
		return mCallLogCtrl.getMissedCallCount();
	}

	@Override
	public void refreshCallList() {
		mCallLogCtrl.refreshCallList();
		
	}

	@Override
	public void reloadCallLogData() {
		// The UI-side name reloadCallLogData maps onto the source's reloadCommLogData.
		mCallLogCtrl.reloadCommLogData();
		
	}
	
    @Override
    public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) {
    	mCallLogCtrl.setCallLogFilterType(callLogFilterType); 
    	// The filter is read back from the source after setting, so observers get the value the
    	// source holds rather than simply the argument.
    	fireOnChangeFilterType(getCallLogFilterType());
    }
     
	@Override
	public LocalCallLogController.ECallLogFilterType getCallLogFilterType() {
		return mCallLogCtrl.getCallLogFilterType(); 
	}
	
	@Override
	public void setPositionForScreen(int askedNumber) {
		mCallLogCtrl.setPositionForScreen(askedNumber);	
	}

	@Override
	public int getPositionForScreen() {
		return mCallLogCtrl.getPositionForScreen();
	}

	@Override
	public CallLogDataObject getCallLogDataObject() {
		return mCallLogCtrl.getCommLogDataObject();
	}
	
	@Override
	public void setCallLogDataObject(CallLogDataObject callLogDataObj) {
		mCallLogCtrl.setCommLogDataObject(callLogDataObj);	
	}

	/**
	 * Not part of ICallLogUiCtrlEvents; it forwards to the current source and returns its result.
	 */
	public int updateCommLog(String newNumber, ContactData contactData) {
		return mCallLogCtrl.updateCommLog(newNumber, contactData);
	}
	
	/**
	 * Used by onNewCommLog to store an incoming entry in the current source.
	 */
	public void createNewLog(ICommLog callLogItem) {
		mCallLogCtrl.createNewLog(callLogItem);
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] params) {
		// Every phone state change refreshes the list, whatever the new state is.
		fireOnLogListUpdated();
		if (state.equals(IPhoneUIEvents.EPhoneUIState.eIdle)) {
		}
	}

	@Override
	public void onUIEventCallback(int event, Object[] params) {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onNewCommLog(ICommLog callLogItem) {
		// Store first, then notify, so observers that reload the list already see the new entry.
		createNewLog(callLogItem);
		fireOnLogListUpdated();
	}

	@Override
	public void onContactListChanged() {
		// A new Handler on the calling thread's Looper; posting defers the cursor refresh to a
		// later pass of that loop instead of running it inside the contacts callback.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
		      @Override
		      public void run() {
		    	  fireOnCursorRefreshed();
		      }
		    });
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onPktLossInfo(int packetLost) {
	}

	@Override
	public void onPoorNetworkQuality(boolean noAudioRecvdFor5Secs) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
	}	
	
    /**
     * Called when the log list has changed and has to be shown in UI.
     */
    @Override
	public void onLogListUpdated() {
        // Same notification as the SYNC_FINISHED path of mHandler.
        fireOnLogListUpdated();
    }
    
    /**
     * true if Broadworks call log
     */
    @Override
    public boolean isBroadworksCallLogEnabled () {
        // Exact negation of isLocalCommLog; for example enabled true with the enterprise flag
        // false gives false here, and the local source is used.
        return mSettingsCtrl.isBroadworksEnabled() && 
               mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
    }
    
    /**
     * The filter value is captured as final, so every observer receives the same value.
     */
    private void fireOnChangeFilterType(final LocalCallLogController.ECallLogFilterType callLogFilterType){
        notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
	        public void execute(ICallLogUiCtrlObserver observer) {
	            observer.onChangeCallLogFilterType(callLogFilterType);
	        }
	    });
	}

	@Override
	public void onNoAudioFix(CallData data, INetworkCtrlObserver.EConnType connType) {		
	}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {		
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean isPlugged) {		
	}

	@Override
	public void onMicrophoneMuteStateChanged() {		
	}

	@Override
	public void onMissedCall() {		
	}

    @Override
    public void OnCallDataUpdated(CallData data) {
    }

	/**
	 * missedCallCount is captured as final and passed unchanged to each observer.
	 */
	private void fireOnMissedCallCountChanged(final int missedCallCount) {
	    notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
	        public void execute(ICallLogUiCtrlObserver a_observer) {
	            a_observer.onMissedCallListUpdated(missedCallCount);
	        }
	    });
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState type) {	
	}

	@Override
	public void onNativeCallTerminated() {	
	}
	
	@Override
	public void onForceCallUi() {		
	}

	@Override
	public void onBlueToothStateChanged(boolean isConnected) {	
		
	}

	@Override
	public int updateNumberType(String numberType, int id) {
		// The source's result is returned unchanged, as with the other update calls.
		return mCallLogCtrl.updateNumberType(numberType, id);
	}

	@Override
	public void onContactDeleted() {
		
	}

	@Override
	public int updateNumberTypeByNumberAndName(String phoneNumberType, String number, String name) {
		return mCallLogCtrl.updateNumberTypeByNumberAndName(phoneNumberType, number, name);
	}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogItem) {
		return mCallLogCtrl.checkGenericOnly(callLogItem);
	}

	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> friends, CallLogDataObject callLogItem) {
		return mCallLogCtrl.updateGenericList(friends, callLogItem);
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject cli) {
		return mCallLogCtrl.checkGenbandOnly(cli);
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> friends, CallLogDataObject cli) {
		return mCallLogCtrl.updateGenband(friends, cli);
	}

	@Override
	public void onCallLogCursorRefreshed() {
		// A cursor refresh from the comm-log source reaches UI observers through the same path as
		// a contact-list change.
		fireOnCursorRefreshed();
		
	}
	
	void fireOnCursorRefreshed(){
    	notifyObserver(new INotificationAction<ICallLogUiCtrlObserver>() {
			public void execute(ICallLogUiCtrlObserver a_observer) {
				a_observer.onCallLogCursorRefreshed();
			}
    	});
    }

	@Override
	public String getNumberWithDomain(CallLogDataObject cdo) {
		// These four number formatters all delegate, so the text depends on the active source.
		return mCallLogCtrl.getNumberWithDomain(cdo);
	}	
	
	@Override
	public String getNumberWithoutDomain(CallLogDataObject cdo) {
		return mCallLogCtrl.getNumberWithoutDomain(cdo);
	}	
	
	@Override
	public String getSanitizedNumberWithoutDomain(CallLogDataObject cdo) {
		return mCallLogCtrl.getSanitizedNumberWithoutDomain(cdo);
	}	
	
	@Override
	public String getSanitizedNumberWithDomain(CallLogDataObject cdo) {
		return mCallLogCtrl.getSanitizedNumberWithDomain(cdo);
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogItem) {
		return mCallLogCtrl.checkXMPPBuddiesOnly(callLogItem);
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> xmppBuddies,	CallLogDataObject callLogItem) {
		return mCallLogCtrl.updateXMPPBuddies(xmppBuddies, callLogItem);
	}

	@Override
	public CallLogDataObject getLastMissedCall() {
		return mCallLogCtrl.getLastMissedCall();
	}	

	@Override
	public boolean deleteRecordingFile(int id, String recFileName) {
		// The boolean comes from the source unchanged.
		return mCallLogCtrl.deleteRecordingFile(id, recFileName);
	}
	
	@Override
	public void addContactTypeForNumber(String number, ContactFullInfo.ContactFullInfoType contactFullInfoType) {
		mCallLogCtrl.addContactTypeForNumber(number, contactFullInfoType);
	}
	
	@Override
	public void removeContactTypeForNumber(String number) {
		mCallLogCtrl.removeContactTypeForNumber(number);
	}

    private boolean isLocalCommLog() {
        // The local log is used unless BroadWorks is enabled and BroadWorksEnterpriseCallLog is
        // true as well.
        return ! mSettingsCtrl.isBroadworksEnabled() || ! mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
    }
    
    private IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getCallLogBase() {
        // Evaluated on every call, so it follows the current settings; the constructor and
        // onSettingsChanged both rely on that.
        return isLocalCommLog() ? mController.getLocalCommLogCtrl() : mController.getBroadWorksCommLogCtrl();
    }
    
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // A change to BroadWorksEnabled or BroadWorksEnterpriseCallLog switches the source.
        if (changedSettings.contains(ESetting.BroadWorksEnabled)
                || changedSettings.contains(ESetting.BroadWorksEnterpriseCallLog)) {
            // Other changed settings leave the source alone; here the action interface is rebound
            // first, to the newly chosen source.
            mCallLogCtrl = getCallLogBase().getEvents();
            // Detaching from both sources drops the old registration whichever one held it.
            mController.getLocalCommLogCtrl().getObservable().detachObserver(this);
            mController.getBroadWorksCommLogCtrl().getObservable().detachObserver(this);
            getCallLogBase().getObservable().detachObserver(this);
            // After this, this object is attached to the newly chosen source, matching
            // mCallLogCtrl.
            getCallLogBase().getObservable().attachObserver(this);
            // Observers reload, so the screen shows entries from the new source.
            fireOnLogListUpdated();
        }
    }
}
