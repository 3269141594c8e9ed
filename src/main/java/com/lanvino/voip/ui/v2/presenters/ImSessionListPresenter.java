/*
 * Presenter for the conversation list screen. It keeps a snapshot of the im controller's active
 * sessions as list rows and tells the view through presenter events. The constructor attaches it
 * as an observer to six observables, and onDestroy detaches the same six. Callbacks that can
 * change the rows (received messages, session list, buddy list, contacts, accounts, a remote
 * party's presence) call updateSessions, which rebuilds the snapshot and fires SESSIONS_UPDATED.
 * User actions check settings and accounts before firing events that open other screens. The
 * IM/SMS filter is stored in the im controller, which ImSmsPresenter also sets when a session is
 * opened.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.os.Handler;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImSessionListItemData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Most of the observer callbacks below are empty; only those that can change which sessions are
 * listed, or how they look, trigger a refresh or an event.
 */
public class ImSessionListPresenter extends AbstractPresenter implements IImCtrlObserver, IBuddyCtrlObserver, IPresenceCtrlObserver,
        
        ISmsSyncCtrlObserver, IContactsCtrlObserver,
        IAccountsCtrlObserver{
	
	/**
	 * Event types passed to firePresenterEvent for the view; getType returns the constant itself,
	 * so each constant is its own type.
	 */
	public enum Events implements IPresenterEventTypeEnum{
		OPEN_PRESENCE_CHANGE_SCR,
		SHOW_BUDDY_SELECTOR, 
		PRESENCE_UPDATE,
		REMOTE_PRESENCE_UPDATE,
		SHOW_ERROR,
		MESSAGE_RECEIVED,
		GO_TO_SESSION_DETAILS,
		SESSIONS_UPDATED;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
		
    }
	
	private static final String TAG = ImSessionListPresenter.class.getSimpleName();
	
	private ImSessionDataProvider mDataProvider;
	
	/**
	 * Observers are attached before the data provider is built, and the list stays empty until the
	 * first updateSessions call.
	 */
	public ImSessionListPresenter() {
		 // Register the objects to recieve notice of events
		Observables.get().im.attachObserver(this);
		Observables.get().buddy.attachObserver(this);
		Observables.get().presence.attachObserver(this);
		
		
		Observables.get().smsSync.attachObserver(this);
		Observables.get().contacts.attachObserver(this);
		Observables.get().accounts.attachObserver(this);
		
		mDataProvider = new ImSessionDataProvider();
	}

	/**
	 * Detaches the same observables the constructor attached, before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		// Unregister the objects
		Observables.get().im.detachObserver(this);
		Observables.get().buddy.detachObserver(this);
		Observables.get().presence.detachObserver(this);
		
		Observables.get().smsSync.detachObserver(this);
		Observables.get().contacts.detachObserver(this);
		Observables.get().accounts.detachObserver(this);
		
		super.onDestroy();
	}
	
	/**
	 * Only stores the filter in the im controller, where getSessionType and newMessage read it
	 * back; it does not rebuild the list, so callers refresh separately.
	 */
	public void setCurrentFilterType(ImSession.ESessionType aSessionType) {
		mControllers.im.setSessionType(aSessionType);
	}
	
	public void presenceIconClicked(){
		
		// The global setting is replaced, not combined, by the primary account's own flag when
		// that branding is on and a primary account exists.
		boolean disableStatusChange = mControllers.settings.getBool(ESetting.FeatureDisableStatusChange);
		if (mControllers.settings.genbandEnabled()) {
			Account genbandAccount = mControllers.accounts.getPrimaryAccount();
			if (genbandAccount != null) {
				disableStatusChange = genbandAccount.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
			}
		}
		
		IAccountsCtrlActions accCtrl = Controllers.get().accounts;
		
		boolean disableNoteChange = mControllers.settings.getBool(ESetting.FeatureDisableMyStatusNote);
		// The change screen opens only if the status or the note can still be changed and at least
		// one account is active. Otherwise it only logs, and adds a toast when no account is
		// active.
		if(disableStatusChange && disableNoteChange){
			Log.d(TAG, "Both Status and CustomNote change are disabled, so no ImStatusChangeScreen screen!");
		}else{
			if(accCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty()){
				Log.d(TAG, "There are no registered accounts, so no ImStatusChangeScreen screen!");

				CustomToast.makeCustText(getCurrentActivity(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
			} else{
				// The log counts only active IM accounts, while the check above uses all active
				// accounts.
				Log.d(TAG, "Change presence status dialog! Number of registered IMPS accs: " + accCtrl.getActiveImAccounts().size());
				firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR);
			}
		}
	}
	
	/**
	 * Shows the buddy selector if a new message can be started.
	 * @return id of the toast message to show, or 0 if none
	 */
	public int newMessage(){
		// Stays 0 when the selector is shown; otherwise it is set to a string resource id for the
		// caller to show as a toast.
		int toastMessageId = 0;
		Log.d(TAG, "menuNewMessaging - creating new IM Session!");

		// Filled only on the IM path without that branding, so the SHOW_BUDDY_SELECTOR payload is
		// null for SMS and for the branded path.
		ArrayList<Buddy> buddiesList = null;
		boolean showSelector = true;
	    
		if (mControllers.im.getSessionType() == ImSession.ESessionType.eIM) { 
        	// Example: IM filter with no active IM account gives tNoBuddiesToastAccountsIM and no
        	// event, whatever buddies exist.
        	if (mControllers.accounts.getAccounts(IAccountsFilter.ACTIVE_IM).isEmpty()) {
        		showSelector = false;
        		toastMessageId = R.string.tNoBuddiesToastAccountsIM;
        	} else {
        		boolean noBuddies = false;
        		
        		if (!mControllers.settings.genbandEnabled()) {
        		    buddiesList = Controllers.get().buddy.getListOfAllBuddies();
        		    noBuddies = buddiesList.isEmpty();
        		}
        		else {
        		    noBuddies = mControllers.genbandContact.getFriendsIgnoreSearchList().isEmpty();
        		}
        		
        		if (noBuddies) {
        			showSelector = false;
        			toastMessageId = R.string.tNoBuddiesToast;
        		}
        	}
        } else {
        	boolean useSms = mControllers.settings.getBool(ESetting.Sms);
			boolean smsAccountExists = false;
			// OR-accumulates over all active SIP accounts, so one account with IsSMS set is
			// enough; with no SIP accounts the flag stays false.
			for (Account tAccount : mControllers.accounts.getActiveAccounts(EAccountType.Sip)) {
		       	smsAccountExists |= tAccount.getBool(EAccSetting.IsSMS);
		    }
			
			// The SMS selector needs both the global Sms setting and such an account; failing
			// either gives tNoBuddiesToastAccountsSMS.
			if (useSms && smsAccountExists) {
				showSelector = true;
			} else {
				showSelector = false;
			}
			
			if(!showSelector){
				toastMessageId = R.string.tNoBuddiesToastAccountsSMS;
			}
        }									

       
		if(showSelector){
			firePresenterEvent(Events.SHOW_BUDDY_SELECTOR, buddiesList);
		}
		
		return toastMessageId;
	}
	
	
	/**
	 * The rebuild runs before the event, so the view already sees the new count and rows when it
	 * handles SESSIONS_UPDATED.
	 */
	public void updateSessions(){
		mDataProvider.updateSessions();
		firePresenterEvent(Events.SESSIONS_UPDATED);
	}
	
	public ImSession.ESessionType getSessionType(){
		return mControllers.im.getSessionType();
	}
	
	public void fetchConversations() {
        if(mControllers.settings.getBool(ESetting.FeatureRemoteSync)){    
            // Always restarts from the first page, storing the offset in the sync controller
            // before the fetch; nothing happens when remote sync is off.
            int offset = 0;
            mControllers.remoteSync.setConversationsOffset(offset);
            mControllers.remoteSync.fetchConversations(offset);
        }
	} 
	
	/**
	 * The IM/SMS filter bar is only useful when both presence (IM) and SMS are enabled.
	 */
	public boolean isFilterBarVisible(){
		return mControllers.settings.getBool(ESetting.ImPresence) && mControllers.settings.getBool(ESetting.Sms);
	}
	
	
	public String getTitle(){
		// Returns an empty string while no activity is attached, because the strings come from the
		// activity.
		String title = "";
		if(getCurrentActivity() != null){
			if (mControllers.settings.getBool(ESetting.ImPresence)){
				Presence presence = mControllers.presence.getPresence();
				title = getCurrentActivity().getString(R.string.tMyPresenceStatus) + " " + presence.getPresenceNote();
			}else {							
				title = getCurrentActivity().getString(R.string.tTextMessages);
			}
		}
		
		return title;
	}
	
	public int getPresenceIcon(){
		// 0 means no icon; the presence controller is not read at all when presence is off.
		return mControllers.settings.getBool(ESetting.ImPresence) ? mControllers.presence.getPresence().getStatus().getIconResourceId() : 0;
	}
	
	public ISimpleDataProvider<ImSessionListItemData> getDataProvider() {
	    return mDataProvider;
	}
	
	/**
	 * The position must be valid for the current snapshot. The session key is sent under
	 * "SESSION_KEY", the key ImSmsPresenter.onScreenStart looks up.
	 */
	public void listItemClicked(int position) {
	    ImSessionListItemData item = mDataProvider.getItemAt(position);
	    Bundle extras = new Bundle(1);
        extras.putString("SESSION_KEY", item.sessionKey);
        
        firePresenterEvent(Events.GO_TO_SESSION_DETAILS, extras);
	}
	
	/**
	 * Non-static inner class, so it reads the outer presenter's controllers; rows change only
	 * through updateSessions and clean.
	 */
	class ImSessionDataProvider implements ISimpleDataProvider<ImSessionListItemData>{

	    private List<ImSessionListItemData> mData = new ArrayList<ImSessionListItemData>();

	    @Override
        public int getItemsCount() {
            return mData.size();
        }

	    @Override
        public ImSessionListItemData getItemAt(int position) {
            return mData.get(position);
        }

	    @Override
        public synchronized  void clean() {
            mData.clear();
	    }
	    
        public void updateSessions(){
            // The whole list is replaced, and rows follow the iteration order of the collection
            // the im controller returns.
            mData.clear();
            mData.addAll(convertToSimpleItems());
        }
	    
	    private List<ImSessionListItemData> convertToSimpleItems(){
	        List<ImSessionListItemData> ret = new ArrayList<ImSessionListItemData>();
	        
	        Collection<ImSession> sessions = mControllers.im.getAllActiveSessions();
            for (ImSession session : sessions) {
                ret.add(new ImSessionListItemData(session));
            }
            
	        
	        return ret;
	    }
	}
	
	
	/*IM*/
    @Override
    public void onMessageReceived(InstantMessage msg) {
        // The refresh fires SESSIONS_UPDATED first, then MESSAGE_RECEIVED follows.
        updateSessions();
        firePresenterEvent(Events.MESSAGE_RECEIVED);
    }

    @Override
    public void onMessageDeliveryFailed(InstantMessage msg) {
        Log.e(TAG, "onMessageDeliveryFailed " + msg.getErrorType());
        String errorMsg;
        // Precedence: when the SIP error setting is on, the SIP error's text wins even for known
        // error types. Otherwise not-found and not-implemented get their own strings and any other
        // type gets the generic failure text.
        boolean showSipErrorMsg = mControllers.settings.getBool(ESetting.SipErrMsgOnMsgDeliveryFailure);
        if (showSipErrorMsg) {
            boolean branded = mControllers.settings.getBool(ESetting.FeatureBrandedSipErrors);
            errorMsg = msg.getSipError().getUserMsg(branded);
        } else if (msg.getErrorType() == ImpsUtils.EImErrorType.eNotFound) {
            errorMsg = getString(R.string.tMessageDeliveryNotFound);
        } else if (msg.getErrorType() == ImpsUtils.EImErrorType.eNotImplemented) {
            errorMsg = getString(R.string.tMessageDeliveryNotImplemented);
        } else {
            errorMsg = getString(R.string.tMessageDeliveryFailed);
        }            
        
        firePresenterEvent(Events.SHOW_ERROR, errorMsg);
        
    }
    
    
    @Override
    public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, int aNumberOfUnreadSessions, ImSession.ESessionType aSessionType, boolean aJustPlaySound) {
        
    }

    @Override
    public void onError(ImpsUtils.EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject) {

       
        
    }


    @Override
    public void onMessageQueued(InstantMessage msg) {}

    @Override
    public void onUserTyping(ImSession session) {}

    @Override
    public void onMUCRoomActivated(ImSession session) {}
    
    @Override
    public void onMessagesAddedToSession() {}

    @Override
    public void onMessageSend(InstantMessage msg) {}

    @Override
    public void onMessageRead(InstantMessage msg) {}

    @Override
    public void onMessageDeleted(InstantMessage msg) {}

    @Override
    public void onImSessionRead(ImSession aImSession, int aUnreadSessions) {}

    @Override
    public void onImSessionDeleted(ImSession aImSession) {}

    @Override
    public void onImSessionListChanged() {
        // Session add or remove in the controller means the snapshot is stale.
        updateSessions();
    }

    @Override
    public void onImSyncLoadingComplete() {}

    @Override
    public void onUnreadMessages(HashMap<ImSession, List<InstantMessage>> aUnreadMessages, boolean aJustPlaySound) {}
    
    @Override
    public void onCancelUnreadMessages(List<InstantMessage> aMessages) {
        
    }

    @Override
    public void OnMessageDelivered(InstantMessage msg) {}

    @Override
    public void OnRemoteMessageDisplayed(InstantMessage msg) {}
    
    /**
     * BUDDY
     */
    @Override
    public void onBuddyListUpdated() {
        // Buddy changes can change how rows show the remote party, so the list is rebuilt.
        updateSessions();
    }


    @Override
    public void onBuddyRequestNumberChanged(int aUnhandledCount, int aAllCount) {}

    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {}


    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {}
    
    /**
     * PRESENCE
     */
    
    @Override
    public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aRemotePresenceStatus,
            String aRemotePresenceNote) {
        // Rebuilds only when an IM session with that account and remote address is in the
        // controller; REMOTE_PRESENCE_UPDATE is fired either way.
        if (mControllers.im.sessionExists(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null)){
            updateSessions();
        }
        
        firePresenterEvent(Events.REMOTE_PRESENCE_UPDATE);
    }

    @Override
    public void onPresenceUpdate(Presence aPresence) {
        // Own presence is read by getTitle and getPresenceIcon, so the view only needs to be told
        // to ask again.
        firePresenterEvent(Events.PRESENCE_UPDATE);
    }

    @Override
    public void onSubscriptionRequest() {}
    @Override
    public void onSmsThreadsRetrieved(SmsThreadsParsedResult aThreads) {}
    @Override
    public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aMessages, String aThreadKey) {}
    @Override
    public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadKey) {}
    @Override
    public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aReason) {}
    @Override
    public void onSmsSyncPaused() {}
    @Override
    public void onSmsSyncResumed() {}
    @Override
    public void onSmsSyncSucceeded() {}

    
    @Override
    public void onContactListChanged() {
        // new Handler() binds to the calling thread's Looper (Android throws if it has none), so
        // the refresh runs later on that thread instead of inside the callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                updateSessions();
            }
          });
    }

    @Override
    public void onContactsWithPhoneCollected(int aResultCounter) {}
    @Override
    public void onPhoneNumberListUpdated() {}
    @Override
    public void onContactDeleted() {}
    @Override
    public void onAccountStatusChanged(Account aAccount) {
        // Account status or account list changes can change which sessions are active, so the rows
        // are rebuilt.
        updateSessions();
    }
    @Override
    public void onAccountsChanged(AccountsChangeInfo aChanges) {
        updateSessions();
    }
    @Override
    public void onPrimaryAccountChanged(Account aNewAccount) {}
    @Override
    public void onVpnConnectionFailed(int aIpAddress, String aReason) {}
    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {}
}
