/*
 * Connects the UI to the Genband contact controller. Most query, search and address-book calls are
 * forwarded to the cached IGenbandContactCtrlEvents. The constructor registers this object as that
 * controller's observer, and its list-updated callbacks become notifications for UI observers.
 * Directory searches are tracked locally: setDirectorySearchString raises mSearchingStatus and
 * onDirectoryContactListUpdated clears it. Community finding runs in steps: startCommunityFind
 * attaches to the contacts controller and starts collecting contacts with phones, then
 * onContactsWithPhoneCollected detaches and subscribes the collected numbers. findCommunities
 * separately builds the extension map that isCommunityContact reads.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver.ECommunityFindStatus;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenbandContactUICtrl extends SpecUICtrl<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents,
											        IGenbandContactUICtrlEvents.EGenbandContactUIState>
								implements IGenbandContactUICtrlEvents,
                    							   IGenbandContactCtrlObserver,
                    							   IUIBaseType.GenbandContact,
                    							   IContactsCtrlObserver
                    							   {

	static final String LOG_TAG = "GenbandContactUICtrl";

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController						mController;
	private IUIController					mUIController;
	
	/**
	 * True from setDirectorySearchString until the next onDirectoryContactListUpdated callback;
	 * isOngoingSearch reports it.
	 */
	private boolean mSearchingStatus = false;
    
	/**
	 * Community-find progress. It starts at eNotStarted and becomes eCollecting after
	 * startCommunityFind. onContactsWithPhoneCollected then sets it to eCollected, or back to
	 * eNotStarted for error code 1.
	 */
	private ECommunityFindStatus mCommFindStaus;
	/**
	 * Maps a contact id to its softphone numbers, each with a flag. It stays null until
	 * findCommunities runs with at least one contact id, and an empty id list leaves the previous
	 * map in place. This class only ever stores false flags, and isCommunityContact needs a true
	 * one.
	 */
	Map<Integer, Map<String,Boolean>> mUsExt = null;
	
	private IGenbandContactCtrlEvents mGenbandContactCtrlEvents;
	
	public GenbandContactUICtrl(UIController uic, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mController = (IController)mCtrl;
		mUIController = uic;
		mState = EGenbandContactUIState.eDefault;
		mCommFindStaus = ECommunityFindStatus.eNotStarted;

		// Attached here and detached in onUiCtrlShutDown, so friend and directory list callbacks
		// reach this object for its whole lifetime.
		mController.getGenbandContactCtrl().getObservable().attachObserver(this);
		mGenbandContactCtrlEvents = mController.getGenbandContactCtrl().getEvents();
	}

	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getGenbandContactCtrl().getObservable().detachObserver(this);
	}
	
    @Override
    public GenbandContactDataObject getContactByNickname(String key, String value) {
    	return mGenbandContactCtrlEvents.getContactByNickname(key, value);
    }

	@Override
    public List<GenbandContactDataObject> getContactByAddress(final String name, final String type) {
	    return mGenbandContactCtrlEvents.getContactByAddress(name, type);
    }
	
	@Override
	public List<GenbandContactDataObject> getContactByNumber(final String number, final String type) {
	    // Uses the address-and-phone lookup, the same one isFriendContact relies on.
	    return mGenbandContactCtrlEvents.getContactByAddressAndPhone(number, type);
    }
	
	@Override
	public List<GenbandContactDataObject> getFriendsList() {
	    return mGenbandContactCtrlEvents.getFriendsList();
	}
	
    @Override
    public List<GenbandContactDataObject> getFriendsOnlineList() {
        return mGenbandContactCtrlEvents.getFriendsOnlineList();
    }

	@Override
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList(){
	    return mGenbandContactCtrlEvents.getFriendsIgnoreSearchList();
	}

    @Override
    public List<GenbandContactDataObject> getDirectorySearchList() {
    	return mGenbandContactCtrlEvents.getDirectorySearchList();
    }

	@Override
	public String getFriendsSearchString() {
	    return mGenbandContactCtrlEvents.getFriendsSearchString();
	}

    @Override
	public void setFriendsSearchString(String str) {
    	mGenbandContactCtrlEvents.setFriendsSearchString(str);
	}

    @Override
    public void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType) {
        mGenbandContactCtrlEvents.setFriendFilterType(filterType);
    }

	@Override
    public void subscribeAll() {
        // empty
    }

	@Override
	public void reloadBuddyList() {
		mGenbandContactCtrlEvents.reloadBuddyList();
	}
   
	@Override
    public void setDirectorySearchString(String str) {
		// Set before forwarding, so a directory-updated callback delivered during the call leaves
		// the flag false.
		mSearchingStatus = true;
    	mGenbandContactCtrlEvents.setDirectorySearchString(str);
	}

    @Override
    public void addAddressBookEntry(GenbandContactDataObject ctc) throws GenbandException {
    	mGenbandContactCtrlEvents.addAddressBookEntry(ctc);
    }
    
    @Override
    public void modifyAddressBookEntryService(String cid, GenbandContactDataObject ctc) throws GenbandException {
    	mGenbandContactCtrlEvents.modifyAddressBookEntryService(cid, ctc);
    }
    
    @Override
    public void deleteAddressBookEntryService(GenbandContactDataObject contact) throws GenbandException {
    	mGenbandContactCtrlEvents.deleteAddressBookEntryService(contact);
    }
    
    @Override
    public void deleteNonPabContact(final int contactId, String accId) throws GenbandException {
    }    
    
    /*
     * IGenbandContactCtrlObserver
     */
    
    @Override
    public void onFriendsContactListUpdated() {
    	fireOnFriendsContactListUpdated();
    }
    
    @Override
    public void onFriendsContactListPresenceChanged() {
    }
    
    @Override
    public void onDirectoryContactListUpdated() {
    	// Cleared before observers are notified, so an observer that checks isOngoingSearch sees
    	// false.
    	mSearchingStatus = false;
    	fireOnDirectoryContactListUpdated();
    }
    
    @Override
	public boolean isOngoingSearch() {
		return mSearchingStatus;
	}
    
    @Override
  	public String getAndEraseErrorMessage() {
  		return mGenbandContactCtrlEvents.getAndEraseErrorMessage();
  	}

	@Override
	public boolean isFirstLoadingFriends() {
	    return mGenbandContactCtrlEvents.isFirstLoadingFriends();
	}

	@Override
	public boolean areFriendsLoaded() {
	    return mGenbandContactCtrlEvents.areFriendsLoaded();
	}

    @Override
    public boolean isFriendContact(String number, String accId) {
        List<GenbandContactDataObject> lst = mGenbandContactCtrlEvents.getContactByAddressAndPhone(number, accId);
        // A null result and an empty result both count as not a friend.
        return !(lst == null || lst.isEmpty());
    }
    
    @Override
	public void findCommunities() {		
	
		// For example, contact 7 with softphones 100 and 101 yields the entry 7 -> {100=false,
		// 101=false}, while a contact with no softphones gets no entry.
		List<Integer> usersCID = ContactsDB.get().getAllContactsWithExtensions();
		if (usersCID == null || usersCID.isEmpty()) {
			Log.i(LOG_TAG, "No users with extension!");
		} else {	
			// A fresh map replaces the previous one, so entries from an earlier run are dropped.
			mUsExt = new HashMap<Integer, Map<String,Boolean>>();
			Iterator<Integer> iterCids = usersCID.iterator();
			while (iterCids.hasNext()) {
				Integer cid = iterCids.next();
				List<ContactDataPhoneNumberPair> softPhones = ContactsDB.get().getAllSoftphonesForUser(cid);
				if(softPhones !=null && !softPhones.isEmpty()){
					Map<String,Boolean> extMap = new HashMap<String, Boolean>();
					Iterator<ContactDataPhoneNumberPair> itePhones = softPhones.iterator();
					while (itePhones.hasNext()) {
						// A number listed twice for one contact collapses into a single key.
						extMap.put(itePhones.next().phoneNumber.getNumber(),false);
					}
					mUsExt.put(cid, extMap);
				}
			}
			if(mUsExt.isEmpty()) Log.d(LOG_TAG, "No contacts with extension!");
 		}
		
	}

	@Override
	public boolean isCommunityContact(int userId) {
		if (mUsExt == null) {
			return false;
		}
		Map<String,Boolean> extMap = mUsExt.get(userId);
		// An unknown contact and a contact whose flags are all false both give false.
		return extMap != null && extMap.containsValue(true);
	}	   
	
	@Override
	public void onCommunityFind(List<Integer> commUsers) {
		
	}
    
    @Override
    public boolean startCommunityFind() {
    	Log.i(LOG_TAG, "CommunityFind starting!");
		// If the contacts controller's events are null, the method returns without attaching or
		// changing the status.
		final IContactsCtrlEvents lContactsCtrl = mCtrl.getEvents().getContactsCtrl().getEvents();
		if (lContactsCtrl == null) {
			Log.e(LOG_TAG, "lContactsCtrl is null");
			return false;
		}
		// Attached before collection starts so that onContactsWithPhoneCollected is received; that
		// callback detaches again.
		mController.getContactsCtrl().getObservable().attachObserver(this);
    	lContactsCtrl.collectContactsWithPhone();
    	mCommFindStaus = ECommunityFindStatus.eCollecting; 
    	return true;
    }
    
    @Override
    public boolean stopCommunityFind() {
    	Log.i(LOG_TAG, "CommunityFind stopping!");
	    // eNotStarted counts as already stopped, and eCollected falls through to true. Only
	    // eCollecting asks the contacts controller to stop its thread. The status is left as it
	    // is; onContactsWithPhoneCollected with error code 1 resets it.
	    if (mCommFindStaus.equals(ECommunityFindStatus.eNotStarted)){
	    	Log.w(LOG_TAG, "CommunityFind not started!");
	    	return true;
	    } else if (mCommFindStaus.equals(ECommunityFindStatus.eCollecting)){
			final IContactsCtrlEvents lContactsCtrl = mCtrl.getEvents().getContactsCtrl().getEvents();
			if (lContactsCtrl == null){
				Log.e(LOG_TAG, "lContactsCtrl is null");
				return false;
			}
			lContactsCtrl.stopCollectingContactsThread();
	    }
	    return true;
    }
    
	@Override
	public ECommunityFindStatus getCommunityFindStatus() {
		return mCommFindStaus;
	}

    
  	/*
    * IContactsCtrlObserver
    */
    
   @Override
   public void onContactListChanged() {
   }
    
	@Override
	public void onContactsWithPhoneCollected(int errorCode) {
		// Detached first, since the collection this observer was waiting for has ended either way.
		mController.getContactsCtrl().getObservable().detachObserver(this);
		// 1 means the collection was stopped before completing
		if (errorCode == 1) {
			mCommFindStaus = ECommunityFindStatus.eNotStarted;
			Log.d(LOG_TAG, "CommunityFind: Contacts with phone collection is stopped succesfully!");
		} else {
			mCommFindStaus = ECommunityFindStatus.eCollected;
			final IContactsCtrlEvents contactsCtrl = mCtrl.getEvents().getContactsCtrl().getEvents();
			// The count is only logged; the map fetched next is what gets subscribed.
			int count = contactsCtrl.getContactsWithPhoneCount();
			Log.d(LOG_TAG, "Found " + count + " contacts with phone");
			
			Map<Integer, List<PhoneNumber>> contactsWithPhone = contactsCtrl.getCollectedContactsWithPhone();
			
			try {
				// A false result only skips the success log. A GenbandException is printed and not
				// rethrown, and the status stays eCollected.
				if(mGenbandContactCtrlEvents.subscribeNativeNumbers(contactsWithPhone))
					Log.d(LOG_TAG, "Successfully subscribed for all native numbers!");			
			} catch (GenbandException e) {
					e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onPhoneNumberListUpdated() {
		// empty
	}

	@Override
	public void onContactDeleted() {
		// empty	
    }
	
	
		
	@Override
	public String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject ctc) {
		return mGenbandContactCtrlEvents.getPhoneTypeForGenbandFriend(number, ctc);
	}

	@Override
	public void acceptFriend(String watcheruri, String uri) {
		mGenbandContactCtrlEvents.acceptFriend(watcheruri, uri);
		
	}

	@Override
	public void rejectFriend(String uri) {
		mGenbandContactCtrlEvents.rejectFriend(uri);
		
	}

	@Override
	public void onDisplayMessage(String errorString, String dateTime) {
		// Sends the error text to the status bar controller under OTHER_CATEGORY, with the given
		// time.
		mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(errorString, dateTime,
				StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
	}

	/**
	 * Called from onFriendsContactListUpdated; the anonymous action lets notifyObserver call the
	 * friends callback on the observer it is given.
	 */
	private void fireOnFriendsContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
            public void execute(IGenbandContactUICtrlObserver a_observer) {
                a_observer.onFriendsContactListUpdated();
            }
        });
    }
    
    private void fireOnDirectoryContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
            public void execute(IGenbandContactUICtrlObserver a_observer) {
                a_observer.onDirectoryContactListUpdated();
            }
        });
    }
    
}
