/*
 * Exposes a contact list held by the controller's BW contact controller to the UI. The constructor
 * casts the supplied controller to IController and caches the events interface of its BW contact
 * controller. getContactItem, getListSize and setSearchString pass straight through to that
 * interface. getUICtrlEvents returns the instance itself, so UI code reaches those calls through
 * this same object. The events reference is taken once, at construction, so the BW contact
 * controller must already exist when this class is built.
 */
package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

public class BWContactUICtrl extends SpecUICtrl<IBWContactUICtrlObserver, IBWContactUICtrlEvents,
IBWContactUICtrlEvents.EBWContactUIState>
implements IBWContactUICtrlEvents,
IUIBaseType.BWContact {

	static final String						LOG_TAG = "BWContactUICtrl";

	private IUIController					mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IController						mController;

	private IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> mBuddyCtrl;
	private IBWContactCtrlEvents mBroadWorksContactCtrlEvents;

	public BWContactUICtrl(UIController uic, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mUIController = uic;
		mCtrl = ctrl;
		// Casts the same object held in mCtrl, so the supplied IRealCtrlBase must also implement
		// IController or a ClassCastException is thrown here.
		mController = (IController)mCtrl;
		mState = EBWContactUIState.eDefault;

        mBroadWorksContactCtrlEvents = mController.getBWContactCtrl().getEvents();
	}
	
	@Override
	public IBWContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
    public BWContactDataObject getContactItem(final int position) {
        // The position is passed on unchanged, so any range checking happens in the BW contact
        // controller.
        return mBroadWorksContactCtrlEvents.getContactItem(position);
    }

    @Override
    public int getListSize() {
        return mBroadWorksContactCtrlEvents.getListSize();
    }

	@Override
	public void setSearchString(final String searchString) {
		mBroadWorksContactCtrlEvents.setSearchString(searchString);
	}
	
	/**
	 * Builds the callback handed to notifyObserver, inherited from SpecUICtrl; its execute method
	 * calls onContactListUpdated on the observer it is given.
	 */
	private void fireOnLogListUpdated() {
        notifyObserver(new INotificationAction<IBWContactUICtrlObserver>() {
            public void execute(IBWContactUICtrlObserver a_observer) {
                a_observer.onContactListUpdated();
            }
        });
	}
	
}
