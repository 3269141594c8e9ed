/*
 * Bridges the core presence controller to UI observers. Calls from the UI go one for one to the
 * IPresenceCtrlEvents taken from the core in the constructor. Core events arrive through the
 * IPresenceCtrlObserver callbacks and are passed on via notifyObserver. Besides forwarding, it
 * turns the buddy request counts into showing or hiding the status bar notification, and it wakes
 * the screen when a subscription request arrives. The observer attached in the constructor stays
 * registered until onUiCtrlShutDown detaches it.
 */
package com.lanvino.voip.uicontroller.presence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.List;

public class PresenceUICtrl extends SpecUICtrl<IPresenceUIObserver, IPresenceUIActions, IPresenceUIActions.EPresenceUIState> 
                            implements IPresenceUIActions, 
                            		   IPresenceCtrlObserver,
                            		   IUIBaseType.PresenceInterface {
	private static final String LOG_TAG = PresenceUICtrl.class.getSimpleName();
	
	/**
	 * Gives access to the status bar UI controller and to the Android Context used by
	 * wakeUpApplication.
	 */
	private UIController mUiController;
	/**
	 * Presence controller that every IPresenceUIActions method delegates to; it is fetched once in
	 * the constructor and is not cleared on shutdown.
	 */
	private IPresenceCtrlEvents mPresenceCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	
	public PresenceUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
		mUiController = uiController;
		mCtrl = aCtrl;
		mPresenceCtrl = mCtrl.getEvents().getPresenceCtrl().getEvents();
		// Pairs with the detach in onUiCtrlShutDown; from here on, the core's presence events
		// reach the callbacks below.
		mCtrl.getEvents().getPresenceCtrl().getObservable().attachObserver(this);
	}
   
	@Override
	public IPresenceUIActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches before mCtrl is cleared, because the detach reaches the observable through
		// mCtrl.
		mCtrl.getEvents().getPresenceCtrl().getObservable().detachObserver(this);
		mCtrl = null;
	}
	
	// UICtrl -> UICtrl Interface implementation

	@Override
	public void onRemoteEndPresenceChanged(final String accId, final String remoteAddr, final Presence.EPresenceStatus presenceStatus, final String presenceMsg) {
		// Observers are notified right away and once more after 100 ms.
		Threading.executeOnMainThreadDelayed(new Runnable() {			
			@Override
			public void run() {
				fireOnRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceMsg);
			}
		}, 100);
		this.fireOnRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceMsg);
	}
	
	@Override
	public void onPresenceUpdate(Presence aPresence) {
		fireOnPresenceUpdate(aPresence);
	}
	
	@Override
	public void onSubscriptionRequest() {
		// Observers are not notified here; the only effect is wakeUpApplication.
		wakeUpApplication();
	}
	
	@Override
	public void onBuddyRequestNumberChanged(int currentNewRequestsCount, int currentRequestsCount) {	
		fireOnBuddyRequestNumberChanged(currentNewRequestsCount, currentRequestsCount);	
		// Shows the notification while any request is new, hides it only once no request is left,
		// and otherwise leaves it alone. For example, (2, 5) shows it, (0, 0) hides it, and (0, 3)
		// makes no call because requests remain but none is new.
		if(currentNewRequestsCount > 0) {
			mUiController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
		} else {
			if(currentRequestsCount == 0) {
				mUiController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(false);
			}
		}
	}

	// IPresenceUIActions implementation

	@Override
	public Presence getPresence() {
		return mPresenceCtrl.getPresence();
	}

	@Override
	public void updatePresence(Presence aPresence) {
		mPresenceCtrl.updatePresence(aPresence, true);
	}
	
	@Override
	public void savePresenceToSettings(Presence presence) {
		mPresenceCtrl.savePresenceToSettings(presence);
	}

	@Override
	public boolean isPresenceChanged() {
		return mPresenceCtrl.isPresenceChanged();
	}

	@Override
	public List<BuddyRequest> getBuddyRequestsList() {
		return mPresenceCtrl.getBuddyRequestsList();
	}
	
	@Override
	public void addNewBuddyRequest(BuddyRequest newRequest){
		mPresenceCtrl.addNewBuddyRequest(newRequest, true);
	}
	
	@Override
    public void removeRequestFromList(BuddyRequest requestToRemove){
		mPresenceCtrl.removeRequestFromList(requestToRemove);		
	}
	
	@Override
	public int getBuddyRequestsCount() {
		return mPresenceCtrl.getBuddyRequestsCount();
	}
		
	@Override
	public int getNewRequestsCount() {
		return mPresenceCtrl.getNewRequestsCount();
	}
	
	@Override
	public void setAllBuddyRequestsSeen() {
		mPresenceCtrl.setAllBuddyRequestsSeen();
	}
	
	@Override
	public void handleGenbandResponse(BuddyRequest aReq, IBuddyRequest.EGenbandResponseType aRes) {
		mPresenceCtrl.handleGenbandResponse(aReq, aRes);
	}
	@Override
	public void handleXmppResponse(BuddyRequest aReq, IBuddyRequest.EXmppResponseType aRes) {
		mPresenceCtrl.handleXmppResponse(aReq, aRes);
	}
	
	@Override
	public void acceptAllBuddyRequests() {
		mPresenceCtrl.acceptAllBuddyRequests();
		
	}
	
	@Override
	public void declineAllBuddyRequests() {
		mPresenceCtrl.declineAllBuddyRequests();
		
	}
	
	/**
	 * Lights the screen only when it is off, through a wake lock with ACQUIRE_CAUSES_WAKEUP and
	 * SCREEN_BRIGHT_WAKE_LOCK. acquire(3000L) makes the lock release itself after 3000 ms, so no
	 * reference to it is kept. With the screen already on, nothing happens.
	 */
	@SuppressLint("Wakelock")
	private void wakeUpApplication() {
	    final PowerManager loPowerManager = (PowerManager) mUiController.getContext().getSystemService(Context.POWER_SERVICE);
	       if (!loPowerManager.isScreenOn()) {
	           loPowerManager.newWakeLock(
	               PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
	               LOG_TAG
	           ).acquire(3000L);
	       }
	}
	   
    // Notification
    private void fireOnRemoteEndPresenceChanged(final String accId, final String remoteAddr, final Presence.EPresenceStatus presenceStatus, final String presenceNote) {	
		// Each fire method wraps one observer call in an INotificationAction and hands it to
		// notifyObserver of the SpecUICtrl base. The arguments are final so the anonymous class
		// can capture them, and only the execute body differs between the three.
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			@Override
			public void execute(IPresenceUIObserver aObserver) {
				aObserver.onRemoteEndPresenceChanged(accId, remoteAddr, presenceStatus, presenceNote);
			}
		});
    }

    private void fireOnPresenceUpdate(final Presence presence) {	
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			@Override
			public void execute(IPresenceUIObserver aObserver) {
				aObserver.onPresenceUpdate(presence);
			}
		});
    }
    
    private void fireOnBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter) {	
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			@Override
			public void execute(IPresenceUIObserver aObserver) {
				aObserver.onBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
			}
		});
    }

}
