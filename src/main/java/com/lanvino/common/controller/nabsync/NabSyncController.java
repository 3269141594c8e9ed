/*
 * Each sync runs in stages. syncContacts applies the trigger rules, picks a contact account,
 * requests an expedited sync and starts listening for sync status changes. Each status change runs
 * checkSyncState, which first records that the framework has the sync active or pending and later,
 * once it is neither, ends the sync as a success. A start timeout ends it as a failure if it was
 * never seen. onStartCtrl must run before syncContacts, because the settings, context and handler
 * are null until then.
 */
package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * Network address book sync: has Android's sync framework sync the phone's contact account with
 * the network address book, and follows that sync to its end. Automatic syncs (app to foreground
 * or background, a contact changed in the app) run only with the sync enabled in the settings,
 * and only on Wi-Fi when the settings say so; a manual sync always runs.
 */
public class NabSyncController extends RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions>
	implements INabSyncCtrlActions
{
	private static final String LOG_TAG = "NabSyncController";
	private static final String PREFS = "nab_sync";
	private static final String PREF_LAST_SYNC = "last_sync_time";
	/** A sync the framework has not taken up by then is given up. */
	private static final long START_TIMEOUT_MS = 60 * 1000;

	/** What asked for a sync. */
	public enum NabSyncTrigger {
		MANUAL,
		FOREGROUND,
		BACKGROUND,
		CONTACTCHANGEINTERNAL
	}

	private IController mCtrl;
	private Context mContext;
	private ISettingsCtrlActions mSettings;
	private Object mStatusListenerHandle;
	private Account mSyncAccount;
	/**
	 * Volatile so that isSyncInProgress on another thread sees the latest value; it also stops a
	 * second sync from starting while one runs.
	 */
	private volatile boolean mSyncInProgress;
	/**
	 * Tells "finished" from "not yet taken up": right after requestSync the sync can be neither
	 * active nor pending.
	 */
	private boolean mSyncSeenActive;
	private Handler mHandler;
	private final Runnable mStartTimeout = new Runnable() {
		@Override
		public void run() {
			// Only a sync never seen active or pending fails here; one seen running is left to
			// checkSyncState however long it takes.
			if (mSyncInProgress && !mSyncSeenActive)
				syncEnded(false, "The contact account did not start syncing");
		}
	};

	@Override
	public void onStartCtrl(IController aCtrl, Context aAppContext) {
		mCtrl = aCtrl;
		mContext = aAppContext;
		mSettings = mCtrl.getSettingsCtrl().getEvents();
		// The no-argument Handler binds to the calling thread's looper, so the start timeout runs
		// on the thread that called onStartCtrl.
		mHandler = new Handler();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		mHandler.removeCallbacks(mStartTimeout);
		stopWatching();
	}

	@Override
	public INabSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void syncContacts(NabSyncTrigger aTrigger) {
		Log.d(LOG_TAG, "syncContacts " + aTrigger);
		// The feature flag gates every trigger, MANUAL included.
		if (!mSettings.getBool(ESetting.FeatureRogersNabSync))
			return;
		// For example, a FOREGROUND trigger with NabSyncEnabled false returns without telling
		// observers anything, whereas a missing contact account below reports a failure.
		if (aTrigger != NabSyncTrigger.MANUAL) {
			if (!mSettings.getBool(ESetting.NabSyncEnabled))
				return;
			if (mSettings.getBool(ESetting.NabSyncAllowWifiOnly) && !isOnWifi())
				return;
		}
		// A request made while a sync runs is dropped, not queued.
		if (mSyncInProgress)
			return;

		// The contact account known to the app's contacts controller comes first; the device
		// account lookup is only a fallback.
		NabSyncAccountUtil.ContactAccount contactAccount = ContactsController_new.getContactAccount();
		if (contactAccount == null)
			contactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);
		if (contactAccount == null) {
			fireSyncComplete(false, "No contact account to sync");
			return;
		}
		mSyncAccount = new Account(contactAccount.name, contactAccount.type);

		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// Set before the listener and the request so that a status callback arriving at once
		// passes checkSyncState's guard.
		mSyncInProgress = true;
		mSyncSeenActive = false;
		startWatching();
		fireSyncStarted();
		try {
			ContentResolver.requestSync(mSyncAccount, ContactsContract.AUTHORITY, extras);
			mHandler.postDelayed(mStartTimeout, START_TIMEOUT_MS);
			// Checks once right away, so a sync that became pending before any status callback is
			// still noted as seen.
			checkSyncState();
		}
		catch (RuntimeException e) {
			Log.e(LOG_TAG, "requestSync failed", e);
			// Clears the flag, the timeout and the listener, so observers get started and then a
			// failed completion.
			syncEnded(false, e.getMessage());
		}
	}

	@Override
	public boolean isSyncInProgress() {
		return mSyncInProgress;
	}

	@Override
	public long getLastSyncTime() {
		// Returns 0 until a sync has succeeded.
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREF_LAST_SYNC, 0);
	}

	private boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// False when no network is active or the active network is not Wi-Fi, which skips
		// automatic syncs when the settings allow only Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void startWatching() {
		// Prevents a second registration; only stopWatching clears the handle.
		if (mStatusListenerHandle != null)
			return;
		mStatusListenerHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
				new android.content.SyncStatusObserver() {
					@Override
					public void onStatusChanged(int aWhich) {
						Post(new Runnable() {
							@Override
							public void run() {
								checkSyncState();
							}
						});
					}
				});
	}

	private void stopWatching() {
		if (mStatusListenerHandle != null) {
			ContentResolver.removeStatusChangeListener(mStatusListenerHandle);
			mStatusListenerHandle = null;
		}
	}

	/** The sync is over once it was running (or queued) and is neither any more. */
	private void checkSyncState() {
		// Ignores callbacks that arrive after the sync ended or before an account was chosen.
		if (!mSyncInProgress || mSyncAccount == null)
			return;
		boolean active = ContentResolver.isSyncActive(mSyncAccount, ContactsContract.AUTHORITY);
		boolean pending = ContentResolver.isSyncPending(mSyncAccount, ContactsContract.AUTHORITY);
		if (active || pending) {
			mSyncSeenActive = true;
			return;
		}
		// Neither active nor pending and never seen means the framework has not taken up the
		// request yet, so this waits for a later callback or the start timeout.
		if (mSyncSeenActive)
			syncEnded(true, null);
	}

	private void syncEnded(boolean aSuccess, String aError) {
		mSyncInProgress = false;
		mHandler.removeCallbacks(mStartTimeout);
		stopWatching();
		// Only a success updates the stored time, so after a failure getLastSyncTime still gives
		// the previous success.
		if (aSuccess) {
			mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putLong(PREF_LAST_SYNC, System.currentTimeMillis()).apply();
		}
		fireSyncComplete(aSuccess, aError);
	}

	private void fireSyncStarted() {
		notifyObserver(new INotificationAction<INabSyncCtrlObserver>() {
			@Override
			public void execute(INabSyncCtrlObserver aObserver) {
				aObserver.onSyncStarted();
			}
		});
	}

	private void fireSyncComplete(final boolean aSuccess, final String aError) {
		notifyObserver(new INotificationAction<INabSyncCtrlObserver>() {
			@Override
			public void execute(INabSyncCtrlObserver aObserver) {
				aObserver.onSyncComplete(aSuccess, aError);
			}
		});
	}
}
