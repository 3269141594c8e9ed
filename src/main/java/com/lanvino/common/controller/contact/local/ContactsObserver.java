/*
 * Registers itself on the phone's contacts URI, including the URIs below it, as soon as it is
 * built, and passes each change callback on to its listeners. Listeners sit in a copy-on-write
 * list, so one can be added while a change is being delivered, and a listener added twice is kept
 * once. Without the contacts permission registration is skipped and no change ever reaches the
 * listeners.
 */
package com.lanvino.common.controller.contact.local;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lanvino.common.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone's contacts and tells its listeners when they change.
 */
class ContactsObserver extends ContentObserver {

	private static final String LOG_TAG = "ContactsObserver";

	interface ContactsChangeListener {
		void onContactsChange();
	}

	private final CopyOnWriteArrayList<ContactsChangeListener> mListeners = new CopyOnWriteArrayList<ContactsChangeListener>();

	ContactsObserver(Context aContext) {
		// The handler sits on the main looper, so onChange and therefore every listener run on the
		// main thread.
		super(new Handler(Looper.getMainLooper()));
		try {
			aContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
		}
		catch (SecurityException e) {
			// Without the contacts permission there is nothing to watch.
			Log.w(LOG_TAG, "cannot watch contacts: " + e.getMessage());
		}
	}

	void addContactsChangeListener(ContactsChangeListener aListener) {
		if (!mListeners.contains(aListener))
			mListeners.add(aListener);
	}

	@Override
	public void onChange(boolean aSelfChange) {
		for (ContactsChangeListener listener : mListeners)
			listener.onContactsChange();
	}
}
