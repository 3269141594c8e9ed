/*
 * Keeps the discovered number for each contact id from the last discovery pass, and runs passes
 * one at a time. startSync asks the contacts controller to collect contacts with phones.
 * onContactsWithPhoneCollected then starts a ContactDiscoverySyncThread with a copy of them and
 * the previous pass's results, and the thread hands new results back through syncFinished. A
 * request that arrives during a pass only sets mSyncAgain, so one extra pass follows however many
 * requests came in.
 */
package com.lanvino.common.controller.contact.discovery;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Finds which of the phone's contacts are reachable on the service (see ContactDiscoverySyncThread)
 * and answers for each contact. A new pass runs when the contacts or the buddies change.
 */
public class ContactDiscoveryController extends RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions>
	implements IContactDiscoveryCtrlActions, IContactsCtrlObserver, IBuddyCtrlObserver
{
	private static final String LOG_TAG = "ContactDiscoveryCtrl";

	/** How a number changed since the last pass. */
	public enum EDeltaType { ADDED, REMOVED }

	private IController mCtrl;
	/**
	 * Non-null only while a pass thread runs. syncFinished and onDestroyCtrl set it back to null.
	 */
	private ContactDiscoverySyncThread mSyncThread;
	/**
	 * Set when a pass is requested while another is collecting or running, and checked in
	 * syncFinished.
	 */
	private boolean mSyncAgain;
	/**
	 * True from asking for contacts until they arrive. A collected callback that comes while it is
	 * false is ignored.
	 */
	private boolean mCollecting;

	/** The numbers of the last pass. */
	private TreeSet<ContactPair> mNumbers = new TreeSet<ContactPair>();
	/** Discovered numbers. */
	private Map<String, ContactDiscoverySyncThread.Number> mFound = new HashMap<String, ContactDiscoverySyncThread.Number>();
	/** Discovered number by contact id. */
	private volatile Map<Integer, ContactDiscoverySyncThread.Number> mByContact = new HashMap<Integer, ContactDiscoverySyncThread.Number>();

	@Override
	public void onStartCtrl(IController aCtrl, Context aAppContext) {
		mCtrl = aCtrl;
		// Attaching to both controllers lets their change callbacks below start passes.
		// onDestroyCtrl detaches both.
		mCtrl.getContactsCtrl().getObservable().attachObserver(this);
		mCtrl.getBuddyCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
		// Runs the first pass once the controllers are ready.
		startSync();
	}

	@Override
	public void onDestroyCtrl() {
		mCtrl.getContactsCtrl().getObservable().detachObserver(this);
		mCtrl.getBuddyCtrl().getObservable().detachObserver(this);
		// The running pass is interrupted and the reference dropped.
		if (mSyncThread != null)
			mSyncThread.interrupt();
		mSyncThread = null;
	}

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
		return this;
	}

	@Override
	public boolean isDiscoveryContact(int aContactId) {
		// Reads mByContact without locking. The field is volatile and replaced whole by
		// syncFinished, so a reader sees either the old map or the new one.
		return mByContact.containsKey(aContactId);
	}

	@Override
	public ContactDiscoverySyncThread.Number getDiscoveryNumber(int aContactId) {
		// Null for a contact that was not discovered in the last pass.
		return mByContact.get(aContactId);
	}

	/** A pass begins by collecting the contacts' phone numbers; onContactsWithPhoneCollected runs it. */
	private synchronized void startSync() {
		// Example: a buddy list update while a thread runs only sets mSyncAgain. The pass that
		// syncFinished starts afterwards picks up the change.
		if (mSyncThread != null || mCollecting) {
			mSyncAgain = true;
			return;
		}
		// Cleared here because this pass starts after every change that asked for it.
		mSyncAgain = false;
		mCollecting = true;
		mCtrl.getContactsCtrl().getEvents().collectContactsWithPhone();
	}

	/** Called by the pass when it is done. */
	synchronized void syncFinished(TreeSet<ContactPair> aNumbers, Map<String, ContactDiscoverySyncThread.Number> aFound,
			Map<Integer, ContactDiscoverySyncThread.Number> aByContact) {
		// Results are replaced, not merged. The next pass receives mNumbers and mFound as its
		// starting point.
		mNumbers = aNumbers;
		mFound = aFound;
		mByContact = aByContact;
		mSyncThread = null;
		Log.d(LOG_TAG, "discovery pass done, " + aByContact.size() + " contacts discovered");
		// If any change came in during the pass, a new pass starts at once under the same lock.
		if (mSyncAgain)
			startSync();
	}

	@Override
	public synchronized void onContactsWithPhoneCollected(int aContactsWithPhone) {
		// Ignores collections this controller did not ask for, or callbacks repeated after the
		// thread has already started.
		if (!mCollecting)
			return;
		mCollecting = false;
		Map<Integer, List<PhoneNumber>> contacts = mCtrl.getContactsCtrl().getEvents().getCollectedContactsWithPhone();
		// The outer map is copied into a new HashMap for the thread, but the lists inside it are
		// the same objects.
		mSyncThread = new ContactDiscoverySyncThread(this, new HashMap<Integer, List<PhoneNumber>>(contacts),
				mCtrl.getBuddyCtrl().getEvents(), mNumbers, mFound);
		mSyncThread.start();
	}

	@Override
	public void onContactListChanged() {
		startSync();
	}

	@Override
	public void onPhoneNumberListUpdated() {
		startSync();
	}

	@Override
	public void onContactDeleted() {
		startSync();
	}

	/**
	 * Subscription requests, presence changes and filter changes do not start a pass.
	 */
	@Override
	public void onSubscriptionRequest() {
	}

	@Override
	public void onBuddyListUpdated() {
		startSync();
	}

	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
	}
}
