/*
 * Declares what a presence controller offers: per-account subscription to remote contacts over SIP
 * or XMPP, reading, updating and persisting the local Presence, keeping the local XMPP profile,
 * and handling incoming buddy requests with counts, bulk accept or decline, and data providers for
 * list views. Only signatures are given, so callers rely on the implementing class for ordering
 * and threading.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.List;

public interface IPresenceCtrlEvents
{
    /**
     * Each subscribe and unsubscribe call is keyed by a remote address or user id plus an account
     * id and reports its outcome as a boolean.
     */
    public boolean sipSubscribe(String aAddress, String aAccountId);
    public boolean sipUnsubscribe(String aAddress, String aAccountId);

    public boolean xmppSubscribe(final String aUserId, final String aAccId, final String aNickname, final String aGroup);
    public boolean xmppUnsubscribe(final String aUserId, final String aAccId);

    void accountIsBeingDisabled(Account aAccount);

    Presence getPresence();
    void updatePresence(Presence lPresence, boolean aIsManual);

    void savePresenceToSettings(Presence aPresence);
    Presence getPresenceFromSettings(Presence.EPresenceStatus aStatus);
    boolean isPresenceChanged();

    XmppBuddy getMyXmppData(String aUserId);
    void setMyXmppData(VCard lVCard);

    /**
     * The boolean selects which of the two response kinds, handled by the two methods below, the
     * request belongs to.
     */
    void addNewBuddyRequest(BuddyRequest lBuddyRequest, boolean isGenband);
    void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType);
    void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType responseType);

    int getBuddyRequestsCount();
    int getNewRequestsCount();
    void setAllBuddyRequestsSeen();
    void acceptAllBuddyRequests();
    void declineAllBuddyRequests();

    List<BuddyRequest> getBuddyRequestsList();
    /**
     * Overload that returns only the requests of the given request type.
     */
    List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType type);
    void removeRequestFromList(BuddyRequest buddyRequest);

    /**
     * Two providers back list views: one over buddy requests and one over the selectable presence
     * statuses.
     */
    ISimpleDataProvider<IBuddyRequest> getDataProvider();
    ISimpleDataProvider<Presence.EPresenceStatus> getPresenceDataProvider();
}
