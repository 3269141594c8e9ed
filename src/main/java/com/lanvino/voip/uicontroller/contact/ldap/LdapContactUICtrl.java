/*
 * Connects the UI layer to the LDAP directory contact controller. The constructor treats the
 * supplied controller as an IController, subscribes to its LDAP contact controller and keeps that
 * controller's events interface. Directory queries and searches pass straight through to that
 * interface. Directory-list updates from the controller are relayed to this object's own UI
 * observers. onUiCtrlShutDown removes the subscription, so callbacks keep arriving until it is
 * called.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class LdapContactUICtrl extends 
		SpecUICtrl<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState>
		 implements ILdapContactUICtrlEvents, ILdapContactCtrlObserver, IUIBaseType.LdapContact {
	
	static final String LOG_TAG = "LdapContactUICtrl";
	
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController mController;
	private ILdapContactCtrlEvents mLdapContactCtrlEvents;
	
	private boolean mSearchingStatus = false;

	public LdapContactUICtrl(UIController uicontroller, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		Log.d(LOG_TAG, "LdapContactUICtrl constructor");
		mCtrl = ctrl;
		// The same object is used both as the real-controller base and as IController, so the
		// argument must implement both or construction fails with a ClassCastException.
		mController = (IController)mCtrl;
		
		// mState is inherited from SpecUICtrl and starts at eDefault; nothing in this class
		// changes it afterwards.
		mState = ELdapContactUIState.eDefault;
		
		// From here on, onDirectoryContactListUpdated can reach this object, until
		// onUiCtrlShutDown detaches it.
		mController.getLdapContactCtrl().getObservable().attachObserver(this);
		mLdapContactCtrlEvents = mController.getLdapContactCtrl().getEvents();
	}

	@Override
	public ILdapContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getLdapContactCtrl().getObservable().detachObserver(this);
	}


	@Override
	public LdapContactDataObject getDirectoryContactItem(int position)throws LdapException  {
		return mLdapContactCtrlEvents.getDirectoryContactItem(position);
	}

	@Override
	public int getDirectoryListSize() throws LdapException  {
		return mLdapContactCtrlEvents.getDirectoryListSize();
	}

	@Override
	public void setDirectorySearchString(String searchString) {
		mSearchingStatus = true;
		mLdapContactCtrlEvents.setDirectorySearchString(searchString);
	}

	@Override
	public LdapContactDataObject getContact(String path) throws LdapException {
		return mLdapContactCtrlEvents.getContact(path);
	}
	
    /**
     * Wraps the callback in an INotificationAction, which SpecUICtrl's notifyObserver runs for
     * each registered UI observer.
     */
    private void fireOnDirectoryContactListUpdated(){
        notifyObserver(new INotificationAction<ILdapContactUICtrlObserver>() {

            @Override
            public void execute(ILdapContactUICtrlObserver a_observer) {
                	a_observer.onDirectoryContactListUpdated();
            }
        });
    }

	@Override
	public void onDirectoryContactListUpdated() {
		// Relays the controller-level update to the UI-level observers.
		fireOnDirectoryContactListUpdated();
	}

	@Override
	public void onSaveLdapContactData() {
		
	}

	@Override
	public boolean isOngoingSearch() {
		return mLdapContactCtrlEvents.isLdapSearchInProgress();
	}

	@Override
	public String getAndEraseErrorMessage() {
		return mLdapContactCtrlEvents.getAndEraseErrorMessage();
	}
}
