package com.lanvino.common.controller.contact.discovery;

/**
 * What the contact discovery offers: which phone contacts were found reachable on the service.
 */
public interface IContactDiscoveryCtrlActions {

	boolean isDiscoveryContact(int aContactId);

	/** The discovered number of the contact and the address to reach it at, null when none. */
	ContactDiscoverySyncThread.Number getDiscoveryNumber(int aContactId);
}
