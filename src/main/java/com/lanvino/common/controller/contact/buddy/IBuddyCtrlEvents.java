/*
 * Declares the buddy controller's operations: adding, removing, renaming and answering buddies,
 * and looking them up by key, address, IM session or phone number. It also reads buddy lists
 * through the nested presence and team filters. The controller keeps one current filter of each
 * kind, read and set here. The data provider gives screens a searchable view of the list.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.Buddy.EBuddyType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the buddy controller offers: the SIP and XMPP buddy lists, their filters, and buddy
 * changes.
 */
public interface IBuddyCtrlEvents {

	/** Which buddies a list shows by presence. REQUESTS lists the buddy requests, so no buddy passes it. */
	enum EBuddyFilterType {
		ALL, ONLINE, REQUESTS;

		public boolean applyFilter(Buddy aBuddy) {
			switch (this) {
				case ALL:
					return true;
				case ONLINE:
					// A buddy with no presence fails. With a presence, its status must be neither
					// offline nor unknown.
					return aBuddy.getPresence() != null && !Presence.isOfflineOrUnknown(aBuddy.getPresence().getStatus());
				default:
					// Reached only by REQUESTS.
					return false;
			}
		}
	}

	/** Which buddies a list shows by team membership. */
	enum EBuddyGroupType {
		ALL, TEAM, NON_TEAM;

		/**
		 * TEAM and NON_TEAM split on isTeamBuddy. ALL falls to the default and passes every buddy.
		 */
		public boolean applyFilter(Buddy aBuddy) {
			switch (this) {
				case TEAM:
					return aBuddy.isTeamBuddy();
				case NON_TEAM:
					return !aBuddy.isTeamBuddy();
				default:
					return true;
			}
		}
	}

	boolean acknowledgeSubscriptionRequest(BuddyRequest aBuddyRequest, IBuddyRequest.EXmppResponseType aResponseType);

	/**
	 * Two overloads: one takes a single display name, the other a first and a last name.
	 */
	boolean addNewBuddyWithName(String accId, String remoteAddress, int contactId, String displayName, String subscribeMsg, EAccountType accType);

	boolean addNewBuddyWithName(String accId, String remoteAddress, int contactId, String firstName, String lastName, String subscribeMsg, EAccountType accType);

	void removeBuddy(String aAccountId, String aRemoteAddress, boolean aToUnsubscribe);

	void editBuddyName(String accountId, String remoteAddress, String displayName);

	ArrayList<Buddy> getListOfAllBuddies();

	ArrayList<Buddy> getListOfBuddies(EBuddyType buddyType);

	/**
	 * Takes one filter of each kind: buddy type, team group and presence.
	 */
	List<Buddy> getListOfBuddies(EBuddyType buddyType, EBuddyGroupType group, EBuddyFilterType status);

	/** By the key ImpsUtils.getBuddyKey gives. */
	Buddy getBuddy(String buddyKey);

	Buddy getBuddy(String remoteAddress, String accountId);

	Buddy getBuddy(ImSession aSession);

	XmppBuddy getXmppBuddyByPhoneNumber(String aPhoneNumber);

	ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aPhoneNumber);

	ContactFullInfo getContactFromXmppBuddy(XmppBuddy aXmppBuddy);

	boolean isBuddyLoadingInProgress();

	/**
	 * The provider screens narrow by search text.
	 */
	IFilterableSimpleDataProvider<IBuddyListItem> getDataProvider();

	EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(EBuddyFilterType aBuddyFilterType);

	EBuddyGroupType getBuddyGroupType();

	void setBuddyGroupType(EBuddyGroupType aBuddyGroupType);

	void updateBuddy(ContactFullInfo aContactFullInfo);

	int getNumberOfContactsWithPresence();

	boolean isBuddyRcsCapable(Buddy aBuddy);

	boolean checkBuddyRcsCapability(Buddy aBuddy, ERcsCapability aCapability);
}
