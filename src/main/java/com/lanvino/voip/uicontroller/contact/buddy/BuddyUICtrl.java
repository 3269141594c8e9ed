/*
 * Connects the contact and buddy screens to the core buddy controller. Adding, removing, renaming,
 * looking up and capability checks are passed straight to the core controller. Buddy-list,
 * presence and buddy-filter events from the core are sent on to UI observers through
 * notifyObserver. Two values are kept only here: the buddy shown on screen and the contact filter
 * type, which is separate from the buddy filter type held by the core controller. The observer
 * attached in the constructor is detached in onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

public class BuddyUICtrl
        extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>
        implements IBuddyCtrlObserver, IBuddyUICtrlEvents, IUIBaseType.BuddyInterface

{
    private IUIController mUIController;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;

    private IBuddyCtrlEvents mBuddyController;

    /**
     * Buddy for the detail screen. It is only stored here and never sent to the core controller.
     */
    private Buddy mBuddy;

    /**
     * Contact filter type for this screen, starting at eContacts. Changing it sends
     * onContactFilterChanged to observers.
     */
    private EContactFilterType mContactFilterType;

    public BuddyUICtrl(UIController aUIController, IRealCtrlBase<IControllerObserver, IController> aCtrl)
    {
        mUIController = aUIController;
        mCtrl = aCtrl;
        // Starts in eReady; nothing shown here sets eNot.
        mState = EBuddyUIState.eReady;
        mContactFilterType =EContactFilterType.eContacts;

        // The events object is taken once here, but shutdown detaches through getBuddyCtrl() again
        // rather than through this reference.
        mBuddyController = mCtrl.getEvents().getBuddyCtrl().getEvents();

        mCtrl.getEvents().getBuddyCtrl().getObservable().attachObserver(this);
    }

    @Override
    public IBuddyUICtrlEvents getUICtrlEvents()
    {
        return this;
    }

    @Override
    public Object[] getParams()
    {
        return null;
    }

    @Override
    public void onUiCtrlShutDown() {
        mCtrl.getEvents().getBuddyCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void setBuddyForDisplay(Buddy aBuddy)
    {
        mBuddy = aBuddy;
    }

    @Override
    public Buddy getBuddyForDisplay()
    {
        return mBuddy;
    }

    @Override
    public void onSubscriptionRequest()
    {

    }

    @Override
    public void onBuddyListUpdated()
    {
        fireOnBuddyListUpdated();
    }

    /**
     * A presence change sends the same full-list update as onBuddyListUpdated. The Presence value
     * itself is not passed on.
     */
    @Override
    public void onBuddyPresenceChanged(Presence aPresence)
    {
        fireOnBuddyListUpdated();
    }

    @Override
    public void onBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType)
    {
        fireOnBuddyFilterChanged(aBuddyFilterType);
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aDisplayName, String aSubscribeMessage, EAccountType aAccountType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aRemoteAddress, aContactId, aDisplayName, aSubscribeMessage, aAccountType);
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aFirstName, String aLastName, String aSubscribeMessage, EAccountType aAccountType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aRemoteAddress, aContactId, aFirstName, aLastName, aSubscribeMessage, aAccountType);
    }

    /**
     * Passes null for the account id. Both overloads pass true as the third argument.
     */
    @Override
    public void removeBuddy(String aRemoteAddress)
    {
        mBuddyController.removeBuddy(null, aRemoteAddress, true);
    }

    @Override
    public void removeBuddy(String aAccountId, String aRemoteAddress)
    {
        mBuddyController.removeBuddy(aAccountId, aRemoteAddress, true);
    }

    @Override
    public void editBuddyName(String aAccountId, String aRemoteAddress, String aDisplayName)
    {
        mBuddyController.editBuddyName(aAccountId, aRemoteAddress, aDisplayName);
    }

    /**
     * Observers are notified on every call, even when the value has not changed.
     */
    @Override
    public void setContactFilterType(EContactFilterType aContactFilterType) {
        this.mContactFilterType = aContactFilterType;
        fireOnContactFilterChanged();
    }

    @Override
    public EContactFilterType getContactFilterType() {
        return mContactFilterType;
    }

    @Override
    public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType()
    {
        return mBuddyController.getBuddyFilterType();
    }

    /**
     * No notification is sent from here. Observers hear about buddy-filter changes only when the
     * core controller calls onBuddyFilterChanged.
     */
    @Override
    public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType eBuddyFilterType)
    {
        mBuddyController.setBuddyFilterType(eBuddyFilterType);
    }

    @Override
    public Buddy getBuddy(String buddyKey)
    {
        return mBuddyController.getBuddy(buddyKey);
    }

    @Override
    public Buddy getBuddy(String aRemoteAddress, String aAccountId)
    {
        return mBuddyController.getBuddy(aRemoteAddress, aAccountId);
    }

    @Override
    public Buddy getBuddy(ImSession imSession)
    {
        return mBuddyController.getBuddy(imSession);
    }

    @Override
    public boolean isBuddyRcsCapable(Buddy buddy)
    {
        return mBuddyController.isBuddyRcsCapable(buddy);
    }

    @Override
    public boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability)
    {
        return mBuddyController.checkBuddyRcsCapability(buddy, capability);
    }

    private void fireOnBuddyListUpdated()
    {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>()
        {
            @Override
            public void execute(IBuddyUICtrlObserver observer)
            {
                observer.onBuddyListUpdated();
            }
        });
    }

    private void fireOnBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType)
    {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>()
        {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver)
            {
                aObserver.onBuddyFilterChanged(aBuddyFilterType);
            }
        });
    }

    /**
     * Reads mContactFilterType when each action runs instead of capturing it, so observers see the
     * field's value at that moment.
     */
    private void fireOnContactFilterChanged(){
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>()
        {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver)
            {
                aObserver.onContactFilterChanged(mContactFilterType);
            }
        });
    }

    @Override
    public ContactFullInfo getContactFromXmppBuddy(XmppBuddy xmppBuddy)
    {
        return mBuddyController.getContactFromXmppBuddy(xmppBuddy);
    }
}
