/*
 * Merges SMS from a network message store into the IM sessions over HTTP, with the provisioning
 * username and password on each request. onStartCtrl must run before any request and onReadyCtrl
 * before older-message requests, as they set the context, settings and database helper used here.
 * A thread-list sync goes startSmsSync, buildUrl, sendRequest, threadsReceived, then
 * UpdateSMSListTask; it stays in progress until smsSyncSucceeded or syncFailed. A start requested
 * mid-run, or a result dropped while paused, sets mIsSmsSyncScheduled so the sync runs again
 * later. Older messages of one session take a parallel path through UpdateSMSThreadTask, counted
 * in mOlderRequestsInProgress.
 */
package com.lanvino.common.controller.im.rogers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsXmlHandler;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/**
 * Keeps the SMS sessions in step with the operator's network message store: fetches the thread
 * list (each thread with its newest messages) and, on demand, older messages of a thread, over the
 * operator portal's HTTP API with the provisioning credentials. The responses are merged into the
 * IM sessions by UpdateSMSListTask and UpdateSMSThreadTask.
 */
public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions>
	implements ISmsSyncCtrlActions, UpdateSMSListTask.ICallBack, UpdateSMSThreadTask.ICallBack
{
	private static final String LOG_TAG = "SmsSyncController";

	/** Paths below the portal base URL. */
	private static final String PATH_THREADS = "sms/threads";
	/**
	 * The %s is filled with the session's external thread id, URL-encoded, in
	 * requestSmsMessagesOlderOrEqual.
	 */
	private static final String PATH_THREAD_MESSAGES = "sms/threads/%s/messages";
	/**
	 * Page size of the thread-list request; also passed to SmsXmlHandler when its response is
	 * parsed.
	 */
	private static final int THREADS_PER_REQUEST = 50;
	/**
	 * Messages asked for per thread in the thread list, and the fallback count for an
	 * older-message request when both requested amounts are zero or negative.
	 */
	private static final int MESSAGES_PER_THREAD = 20;
	/**
	 * Shared preferences file holding the last successful sync time in epoch milliseconds; an
	 * absent or 0 value is read as "never".
	 */
	private static final String PREFS = "sms_sync";
	private static final String PREF_LAST_SYNC = "last_successful_sync";

	public enum ESmsMessageDirection {
		eSMSMessageDirectionSent,
		eSMSMessageDirectionReceived
	}

	public enum ESmsSyncFailureReason {
		eSmsSyncFailureReason_NoInternet,
		eSmsSyncFailureReason_NotLoggedIn,
		eSmsSyncFailureReason_ServerError,
		eSmsSyncFailureReason_InvalidResponse
	}

	private IController mCtrl;
	private Context mContext;
	private ISettingsCtrlActions mSettings;
	private ImDatabaseHelper mImDb;

	/**
	 * Set when another thread-list run is wanted after the current one ends or on resume; cleared
	 * when a run actually starts and on destroy.
	 */
	private boolean mIsSmsSyncScheduled;
	private boolean mSyncInProgress;
	private boolean mPaused;
	/**
	 * Incremented before an older-message request is sent and decremented in either listener, so
	 * canRequestMoreMessages stays false until every such request has answered.
	 */
	private int mOlderRequestsInProgress;
	/**
	 * Epoch 0 until the first thread-list request is sent.
	 */
	private Date mSmsSyncRequestDate = new Date(0);

	@Override
	public void onStartCtrl(IController aCtrl, Context aAppContext) {
		mCtrl = aCtrl;
		mContext = aAppContext;
		mSettings = mCtrl.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
		mImDb = ImDatabaseHelper.getInstance(mCtrl);
	}

	@Override
	public void onDestroyCtrl() {
		mIsSmsSyncScheduled = false;
	}

	@Override
	public ISmsSyncCtrlActions getEvents() {
		return this;
	}

	/* ************************** sync of the thread list ************************** */

	@Override
	public void startSmsSync() {
		// With the feature setting off the call does nothing at all, and observers are not
		// notified.
		if (!mSettings.getBool(ESetting.FeatureRogersSmsSync))
			return;
		// Starting clears a pause, without sending onSmsSyncResumed.
		mPaused = false;
		if (mSyncInProgress) {
			// Runs again once the current sync ends.
			mIsSmsSyncScheduled = true;
			return;
		}
		// Cleared before buildUrl, so if the URL cannot be built the pending run is dropped and
		// observers get only onSmsSyncFailed.
		mIsSmsSyncScheduled = false;
		String url = buildUrl(PATH_THREADS, "offset", "0", "count", String.valueOf(THREADS_PER_REQUEST),
				"messagesPerThread", String.valueOf(MESSAGES_PER_THREAD));
		if (url == null)
			return;
		// Set only once a URL exists, so a failed build never leaves a run marked in progress.
		mSyncInProgress = true;
		mSmsSyncRequestDate = new Date();
		Log.d(LOG_TAG, "startSmsSync " + url);
		sendRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String aResponse) {
				threadsReceived(aResponse);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError aError) {
				Log.w(LOG_TAG, "thread list request failed: " + aError);
				syncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_ServerError);
			}
		});
	}

	private void threadsReceived(String aResponse) {
		// The handler gets the same messages-per-thread count, offset 0 and thread count that the
		// request used.
		SmsXmlHandler handler = new SmsXmlHandler(MESSAGES_PER_THREAD, 0, THREADS_PER_REQUEST);
		// An empty body or any parse exception gives a null result, reported as InvalidResponse.
		final SmsThreadsParsedResult result = parse(aResponse, handler) ? handler.getParsedThreadsResults() : null;
		if (result == null) {
			syncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_InvalidResponse);
			return;
		}
		// Observers get the parsed threads before the merge, even when the sync has been paused
		// meanwhile.
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsThreadsRetrieved(result);
			}
		});
		if (mPaused) {
			// Dropped while paused; the sync runs again on resume.
			mSyncInProgress = false;
			mIsSmsSyncScheduled = true;
			return;
		}
		ImController im = ImController.getInstance();
		// With no ImController there is nothing to merge into; the run ends with neither a success
		// nor a failure notification.
		if (im == null) {
			mSyncInProgress = false;
			return;
		}
		// The task is given the live session map; mSyncInProgress stays true until
		// smsSyncSucceeded or syncFailed clears it.
		new UpdateSMSListTask(this, mCtrl, result, im.getSessionMap(), mImDb).execute();
	}

	@Override
	public void onFinishUpdateSmsListTask() {
		ImController im = ImController.getInstance();
		if (im != null)
			im.sessionsChanged();
	}

	@Override
	public void smsSyncSucceeded(Date aSyncTime) {
		mSyncInProgress = false;
		// Stores aSyncTime as passed in, not the current time; getLastSuccessfulSyncTime reads it
		// back, and apply writes the value asynchronously.
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong(PREF_LAST_SYNC, aSyncTime.getTime()).apply();
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncSucceeded();
			}
		});
		// Runs a start that was requested during this run; while paused it waits for resumeSmsSync
		// instead.
		if (mIsSmsSyncScheduled && !mPaused)
			startSmsSync();
	}

	/**
	 * Unlike success, leaves mIsSmsSyncScheduled untouched and starts nothing. buildUrl also calls
	 * this, so an older-message request that cannot build its URL clears mSyncInProgress and
	 * reports onSmsSyncFailed as well.
	 */
	private void syncFailed(final ESmsSyncFailureReason aReason) {
		mSyncInProgress = false;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncFailed(aReason);
			}
		});
	}

	@Override
	public boolean getIsSmsSyncScheduled() {
		return mIsSmsSyncScheduled;
	}

	@Override
	public void setIsSmsSyncScheduled(boolean aIsSmsSyncScheduled) {
		mIsSmsSyncScheduled = aIsSmsSyncScheduled;
	}

	@Override
	public boolean canRequestMoreMessages() {
		// True only when not paused, no thread-list run is active, and no older-message request is
		// pending.
		return !mPaused && !mSyncInProgress && mOlderRequestsInProgress == 0;
	}

	@Override
	public void pauseSmsSync() {
		// A second pause sends no second notification.
		if (mPaused)
			return;
		mPaused = true;
		// A request in flight is not cancelled; threadsReceived sees mPaused and drops its merge,
		// and this flag makes resumeSmsSync start again.
		if (mSyncInProgress)
			mIsSmsSyncScheduled = true;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncPaused();
			}
		});
	}

	@Override
	public void resumeSmsSync() {
		if (!mPaused)
			return;
		mPaused = false;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsSyncResumed();
			}
		});
		// Restarts only when something was scheduled; startSmsSync still checks the feature
		// setting first.
		if (mIsSmsSyncScheduled)
			startSmsSync();
	}

	@Override
	public Date getLastSuccessfulSyncTime() {
		long time = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(PREF_LAST_SYNC, 0);
		return time == 0 ? null : new Date(time);
	}

	@Override
	public Date getSmsSyncRequestDate() {
		return mSmsSyncRequestDate;
	}

	/* ************************** older messages of a thread ************************** */

	@Override
	public void requestSmsMessagesOlderOrEqual(ImSession aSession, int aAmountToLoad, int aMinNumberOfMessagesToShow) {
		// A session without an external thread id cannot be addressed, so the call returns without
		// notifying observers or marking the session.
		if (aSession == null || TextUtils.isEmpty(aSession.getExternalId()))
			return;
		final String threadId = aSession.getExternalId();
		// The larger of the two amounts is used: amounts 10 and 25 give 25, while 0 and 0 give
		// MESSAGES_PER_THREAD, 20.
		final int count = Math.max(aAmountToLoad, aMinNumberOfMessagesToShow) > 0
				? Math.max(aAmountToLoad, aMinNumberOfMessagesToShow) : MESSAGES_PER_THREAD;
		// When the database holds an external id for this session it goes out as olderOrEqualTo;
		// without one the request asks only for a count.
		String oldest = mImDb.getRogersLastExtId(aSession);
		String url = TextUtils.isEmpty(oldest)
				? buildUrl(String.format(PATH_THREAD_MESSAGES, Uri.encode(threadId)), "count", String.valueOf(count))
				: buildUrl(String.format(PATH_THREAD_MESSAGES, Uri.encode(threadId)), "olderOrEqualTo", oldest, "count", String.valueOf(count));
		if (url == null) {
			olderMessagesFailed(threadId);
			return;
		}
		// Set before sending; olderMessagesFailed clears it on failure for every session with this
		// thread id.
		aSession.setQueryingOlderMessages(true);
		mOlderRequestsInProgress++;
		sendRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String aResponse) {
				// The counter drops before parsing, so a response that fails to parse still
				// releases it.
				mOlderRequestsInProgress--;
				olderMessagesReceived(aResponse, threadId, count);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError aError) {
				mOlderRequestsInProgress--;
				Log.w(LOG_TAG, "older messages request failed: " + aError);
				olderMessagesFailed(threadId);
			}
		});
	}

	private void olderMessagesReceived(String aResponse, final String aThreadId, int aCount) {
		// The handler is limited to the same count that was requested.
		SmsXmlHandler handler = new SmsXmlHandler(aCount, 0, aCount);
		final SmsMessagesParsedResult result = parse(aResponse, handler) ? handler.getParsedMessagesResults() : null;
		ImController im = ImController.getInstance();
		// Also counted as a failure when no ImController exists to take the messages.
		if (result == null || im == null) {
			olderMessagesFailed(aThreadId);
			return;
		}
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onSmsMessagesOlderOrEqualRetrieved(result, aThreadId);
			}
		});
		// The thread task gets the live session map; its completion arrives through
		// onUpdateSmsTaskFinished.
		new UpdateSMSThreadTask(this, mCtrl, result, aThreadId, im.getSessionMap(), mImDb).execute();
	}

	@Override
	public void onUpdateSmsTaskFinished() {
		ImController im = ImController.getInstance();
		if (im != null)
			im.sessionsChanged();
	}

	private void olderMessagesFailed(final String aThreadId) {
		ImController im = ImController.getInstance();
		if (im != null) {
			// Every session sharing the thread id is cleared, not only the one that made the
			// request.
			for (ImSession session : im.getSessionMap().values()) {
				if (TextUtils.equals(aThreadId, session.getExternalId()))
					session.setQueryingOlderMessages(false);
			}
		}
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver aObserver) {
				aObserver.onFailedToRetrieveSmsMessagesOlderOrEqual(aThreadId);
			}
		});
	}

	/* ************************** helpers ************************** */

	@Override
	public InstantMessage convertSmsMsgToInstantMsg(ImSession aSession, SmsMessage aMessage) {
		// Any direction other than received, null included, becomes Outgoing.
		InstantMessage.EInstantMessageType type = aMessage.direction == ESmsMessageDirection.eSMSMessageDirectionReceived
				? InstantMessage.EInstantMessageType.Incoming : InstantMessage.EInstantMessageType.Outgoing;
		// The store's date serves as both time arguments of the message.
		InstantMessage im = new InstantMessage(aSession, type, aMessage.body, aMessage.date, aMessage.date);
		im.setExternalId(aMessage.messageId);
		// Synced messages arrive already read and raise no alert; outgoing ones are also marked
		// sent and delivered.
		im.setRead(true);
		im.setToAlert(false);
		if (type == InstantMessage.EInstantMessageType.Outgoing) {
			im.setSent(true);
			im.setDelivered(true);
		}
		return im;
	}

	/**
	 * Reads an ISO 8601 time ("2016-03-01T10:15:30Z", "2016-03-01T10:15:30.123-05:00", ...).
	 * Null for text in none of these forms.
	 */
	public static Date convertDateFromISO8601String(String aText) {
		if (aText == null)
			return null;
		String text = aText.trim();
		// The zone is rewritten into the form the Z pattern letter reads: "…30Z" becomes
		// "…30+0000", and "…30.123-05:00" drops its colon to become "…30.123-0500".
		if (text.endsWith("Z") || text.endsWith("z"))
			text = text.substring(0, text.length() - 1) + "+0000";
		else if (text.length() > 6 && (text.charAt(text.length() - 6) == '+' || text.charAt(text.length() - 6) == '-')
				&& text.charAt(text.length() - 3) == ':')
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
		// Patterns are tried in order and the first that parses wins, so fractional seconds with a
		// zone are tried before the shorter forms.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss" };
		for (String pattern : patterns) {
			// A new format per attempt, so concurrent callers of this static method share no
			// SimpleDateFormat state.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over.
			format.setLenient(false);
			// Text without a zone is read as UTC; patterns with Z take the zone from the text.
			if (!pattern.endsWith("Z"))
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(text);
			}
			catch (ParseException ignored) {
				// next form
			}
		}
		Log.w(LOG_TAG, "convertDateFromISO8601String - cannot read " + aText);
		return null;
	}

	/** The portal URL for the path and query, or null (after telling the observers) when the sync cannot run. */
	private String buildUrl(String aPath, String... aQuery) {
		// Network is checked before login, and each failure is reported once through syncFailed.
		if (!isNetworkAvailable()) {
			syncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet);
			return null;
		}
		EProvisioningLoginState state = mCtrl.getProvisioningCtrl().getEvents().getLoginState();
		String base = mSettings.getStr(ESetting.RogersPortalApiBaseURL);
		// Needs the LoggedIn state, a non-empty portal base URL and a non-empty stored password.
		if (state != EProvisioningLoginState.LoggedIn || TextUtils.isEmpty(base)
				|| TextUtils.isEmpty(mSettings.getStr(ESetting.ProvisioningPassword))) {
			syncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_NotLoggedIn);
			return null;
		}
		// Exactly one slash joins base and path: a base ending in "/api" plus "sms/threads" gives
		// "/api/sms/threads".
		Uri.Builder builder = Uri.parse(base.endsWith("/") ? base + aPath : base + "/" + aPath).buildUpon();
		// Query arguments come in name/value pairs; a trailing name without a value is skipped,
		// and appendQueryParameter encodes each pair.
		for (int i = 0; i + 1 < aQuery.length; i += 2)
			builder.appendQueryParameter(aQuery[i], aQuery[i + 1]);
		return builder.build().toString();
	}

	private void sendRequest(String aUrl, Response.Listener<String> aListener, Response.ErrorListener aErrorListener) {
		// The credentials are read from settings on every request, so changes to them apply to the
		// next request.
		HttpRequestParams params = HttpAuthUtil.getRogersHTTPAuthParams(aUrl,
				mSettings.getStr(ESetting.ProvisioningUsername), mSettings.getStr(ESetting.ProvisioningPassword));
		params.setRequestPriority(ERequestPriority.Normal);
		HttpRequestManager.getInstance(mCtrl).newRequest(params, aListener, aErrorListener, null);
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated as no network.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	private static boolean parse(String aXml, SmsXmlHandler aHandler) {
		// An empty body is rejected without creating a parser.
		if (TextUtils.isEmpty(aXml))
			return false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace-aware parsing makes SAX pass local names and namespace URIs to the
			// handler.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(aHandler);
			reader.parse(new InputSource(new StringReader(aXml)));
			return true;
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "cannot parse SMS sync response", e);
			return false;
		}
	}
}
