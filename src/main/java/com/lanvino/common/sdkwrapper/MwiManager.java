/*
 * Keeps one SDK MWI handler per SIP account in a map guarded by the instance lock. Each handler
 * turns a message-waiting event into a VoiceMail carrying the account's nickname and passes it to
 * the attached observers. start must be called before anything is reported, because
 * onMessageWaiting drops every event while the started flag is false. subscribe and unsubscribe
 * only send the SDK request, so addHandler must also run for an account before its events reach
 * this class.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipMwiApi;
import com.rendator.sdk.handler.SipMwiHandler;
import com.rendator.sdk.pb.Mwi;

import java.util.HashMap;

/**
 * Message waiting indication: subscribes SIP accounts to their voicemail box through the SDK and
 * reports each account's message counts to the observers as a VoiceMail.
 */
public class MwiManager implements IObservable<IMwiObserver> {

	private static final String LOG_TAG = MwiManager.class.getSimpleName();

	private final RegistrationManager mRegistrationManager;
	private final SyncObservableDelegate<IMwiObserver> mObservers = new SyncObservableDelegate<IMwiObserver>();
	private final HashMap<SipAccount, SipMwiHandler> mHandlers = new HashMap<SipAccount, SipMwiHandler>();
	/**
	 * Set only by start and stop and read by onMessageWaiting; a manager that was never started
	 * reports nothing.
	 */
	private boolean mStarted = false;

	public MwiManager(RegistrationManager registrationManager) {
		mRegistrationManager = registrationManager;
	}

	public void start() {
		mStarted = true;
	}

	/**
	 * Drops every handler; the subscriptions end with their accounts.
	 */
	public synchronized void stop() {
		mStarted = false;
		// Removes each handler from its account's API before the map is cleared, so no SDK API
		// keeps a handler that calls back into this manager.
		for (SipAccount sipAccount : mHandlers.keySet()) {
			SipMwiApi.get(sipAccount).removeHandler(mHandlers.get(sipAccount));
		}
		mHandlers.clear();
	}

	public void subscribe(SipAccount sipAccount) {
		Log.d(LOG_TAG, "subscribe " + sipAccount.handle());
		SipMwiApi.get(sipAccount).subscribe();
	}

	public void unsubscribe(SipAccount sipAccount) {
		Log.d(LOG_TAG, "unsubscribe " + sipAccount.handle());
		SipMwiApi.get(sipAccount).unsubscribe();
	}

	public synchronized void addHandler(final SipAccount sipAccount) {
		// A second call for the same account does nothing, so no account gets two handlers and
		// observers are not told twice.
		if (mHandlers.containsKey(sipAccount)) {
			return;
		}
		SipMwiHandler handler = new SipMwiHandler() {
			@Override
			public void onMessageWaitingEvent(SipMwiApi api, Mwi.MwiEvents.MessageWaitingEvent event) {
				// The event carries only counts, so the captured SIP account is what maps it back
				// to an application account.
				onMessageWaiting(sipAccount, event);
			}
		};
		mHandlers.put(sipAccount, handler);
		SipMwiApi.get(sipAccount).addHandler(handler);
	}

	public synchronized void removeHandler(SipAccount sipAccount) {
		SipMwiHandler handler = mHandlers.remove(sipAccount);
		if (handler != null) {
			SipMwiApi.get(sipAccount).removeHandler(handler);
		}
	}

	private void onMessageWaiting(SipAccount sipAccount, Mwi.MwiEvents.MessageWaitingEvent event) {
		if (!mStarted) {
			return;
		}
		// Events for an SIP account the registration manager no longer maps to an account are
		// logged and dropped.
		Account account = mRegistrationManager.getAccount(sipAccount);
		if (account == null) {
			Log.e(LOG_TAG, "onMessageWaiting - no account for SIP account " + sipAccount.handle());
			return;
		}
		// The VoiceMail is built from the nickname, the new and old message counts, and the
		// waiting flag turned into "yes" or "no".
		final VoiceMail voiceMail = new VoiceMail(account.getStr(EAccSetting.Nickname),
				event.getNewMessageCount(), event.getOldMessageCount(), event.getMessagesWaiting() ? "yes" : "no");
		// Observers are called from inside this handler call, through the delegate, with no
		// hand-off to another thread.
		notifyObserver(new INotificationAction<IMwiObserver>() {
			@Override
			public void execute(IMwiObserver observer) {
				observer.onMwiChange(voiceMail);
			}
		});
	}

	@Override
	public void attachObserver(IMwiObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IMwiObserver observer) {
		mObservers.detachObserver(observer);
	}

	@Override
	public void notifyObserver(INotificationAction<IMwiObserver> action) {
		mObservers.notifyObserver(action);
	}
}
