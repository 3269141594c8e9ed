/*
 * Lists what the UI can call on the buddy UI controller: the displayed buddy, contact and buddy
 * filter types, buddy lookup by key, address and account, or IM session, RCS capability checks,
 * adding, renaming and removing buddies, and contact lookup for an XMPP buddy. It also declares
 * the two enums the UI uses for filtering and state.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBuddyUICtrlEvents extends IUICtrlEvents
{
    /**
     * Which list the contacts screen shows. It is kept in the UI controller, unlike
     * EBuddyFilterType, which belongs to the core buddy controller.
     */
    enum EContactFilterType {
        eContacts,
        eBuddies,
        eFavourites,
        eLdap

    }

    /**
     * UI states; the controller's constructor starts in eReady.
     */
    enum EBuddyUIState implements IUIStateEnum
    {
        eReady,
        eNot
    }

    void setBuddyForDisplay(Buddy aBuddy);

    Buddy getBuddyForDisplay();

    public void setContactFilterType(EContactFilterType aFilterType);
    public EContactFilterType getContactFilterType();

    public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType();
    public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType aFilter);

    void editBuddyName(String aAccountId, String aRemoteAddress, String aDisplayName);

    public Buddy getBuddy(String buddyKey);
    public Buddy getBuddy(String aRemoteAddress, String aAccountId);
    public Buddy getBuddy(ImSession imSession);

    boolean isBuddyRcsCapable(Buddy buddy);
    boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability);

    /**
     * Both overloads return the core controller's boolean result. One takes a single display name,
     * the other takes first and last names.
     */
    boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aDisplayName, String aSubscribeMessage, EAccountType aAccountType);
    boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aFirstName, String aLastName, String aSubscribeMessage, EAccountType aAccountType);
    /**
     * Without an account id, null is passed on to the core controller in place of the account.
     */
    void removeBuddy(String aRemoteAddress);
    void removeBuddy(String aAccountId, String aRemoteAddress);
    ContactFullInfo getContactFromXmppBuddy(XmppBuddy xmppBuddy);

}
