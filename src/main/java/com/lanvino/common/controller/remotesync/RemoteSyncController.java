/*
 * Keeps local instant messages and a remote sync server in step for XMPP accounts with sync
 * enabled. Account status changes and a reconnect timer open one SDK sync session or resend its
 * account list. SDK callbacks then convert server items into InstantMessage objects and push them
 * into the IM controller. In the other direction, the action methods turn local messages and
 * conversations into sync items and send them, queuing new messages while logged out. The
 * connection callback sets the login and connection flags, which the fetch and send paths read,
 * and onStartCtrl must run first because it obtains the API, the other controllers and the Handler
 * that later calls use.
 */
package com.lanvino.common.controller.remotesync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;
import com.rendator.sdk.pb.WebSocketSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as its own actions object (getEvents returns this), as the SDK handler of every session
 * it creates, and as an observer of the accounts and provisioning controllers.
 */
public class RemoteSyncController extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> implements
	IRemoteSyncCtrlActions, SipRemoteSyncHandler, IAccountsCtrlObserver, IProvisioningCtrlObserver 
{
	private static final String TAG = RemoteSyncController.class.getSimpleName();

	/**
	 * Source of the IM, accounts, settings and provisioning controllers; set at start and read
	 * again on destroy to detach observers.
	 */
	private IController mController;
	/**
	 * SDK entry point taken from PhoneHolder; when it is null, startup stops before anything else
	 * is wired.
	 */
	private SipRemoteSyncApi mRemoteSyncApi;
	/**
	 * Current sync session; openConnection disconnects it and replaces it with a new one.
	 */
	private SipRemoteSync mRemoteSync;

	// a counter which shows the actual number of conversations that have already been fetched
	private int mConversationsOffset = 0;

	/**
	 * Set true only when the connection callback takes its logged-in branch; fetchConversations
	 * and syncNewMessage check it before sending.
	 */
	private boolean mIsLoggedIn;
	private IAccountsCtrlActions mAccountsCtrl;
	/**
	 * Collects converted items inside onFetchRangeComplete and is set back to null once they are
	 * handed to the IM controller.
	 */
	private ArrayList<InstantMessage> listOfMessages;
	private IImCtrlEvents mImCtrl;

	private ISettingsCtrlActions mSettingsCtrl;

	/**
	 * Provisioning username, used to open the per-owner message database.
	 */
	private String mOwner;
	/**
	 * Server timestamp delta, added to each outgoing message's creation time before it is sent.
	 */
	private long mClockDiff;
	/**
	 * Set when fetchConversations is called before login, so the connect path retries the fetch;
	 * cleared once a fetch is sent.
	 */
	private boolean mRetryFetch;
	/**
	 * Chooses, in accountConnected, between opening a new session and resending the account list
	 * on the open one.
	 */
	private boolean mIsConnectionOpened;

	/**
	 * Messages given to syncNewMessage while logged out; flushed one second after the next login.
	 */
	private ArrayList<InstantMessage> queueOfMessages = new ArrayList<InstantMessage>();

	/**
	 * Created in onStartCtrl on the calling thread's Looper and used for delayed retries; set to
	 * null on destroy.
	 */
	private Handler mHandler;

	/**
	 * Scheduled two seconds after the connection is lost, it reopens the sync for every active
	 * syncable account.
	 */
	private Runnable mReconnectRunnable = new Runnable() {

		@Override
		public void run() {
			// Each accountConnected call here finds the connection flag cleared, so it goes to
			// openConnection, which disconnects the previous session; the session kept is the one
			// for the last account in the list.
			List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
			if(!accounts.isEmpty()){
				Log.d(TAG, "mReconnectRunnable - attempt to reconnect with server");
				for (Account acc : accounts) {
					accountConnected(acc);
				}
			}else{
				Log.d(TAG, "mReconnectRunnable - no available syncable xmpp accounts, cannot reconnect");
			}
		}
	};

	/**
	 * Set here only when provisioning is off; otherwise it is set on provisioning login with the
	 * owner's username.
	 */
	private ImDatabaseHelper mImDbHelper;
	/**
	 * Request id of the fetch for already-known conversations, so its reply can be told apart from
	 * paged fetches; reset to -1 once that reply is handled.
	 */
	private long mFirstFetchId;

	/**
	 * Wires the controller to the SDK and to the other controllers; returns early, leaving them
	 * unset, when no sync API is available.
	 */
	@Override
	public void onStartCtrl(IController controller, Context androidCtx) {
		mController = controller;
		
		// A disabled feature is only logged here; startup still continues.
		if (!RemoteSyncUtil.checkFeature()) {
			Log.d(TAG, "feature disabled");
		}
		mRemoteSyncApi = SipRemoteSyncApi.get(PhoneHolder.get());
		if (mRemoteSyncApi == null) {
			return;
		}
		mImCtrl = mController.getImCtrl().getEvents();
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();

		// Attaching these observers routes account status and provisioning login changes into this
		// class.
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);

		if (!mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			mImDbHelper = ImDatabaseHelper.getInstance(mController);
		}
		RemoteSyncUtil.initialize();
		// Creating the Handler last means every early return above leaves it null.
		mHandler  = new Handler();
	}

	@Override
	public void onReadyCtrl() {}

	/**
	 * Removes pending runnables, then, only while the feature is on, stops the SDK callbacks,
	 * disconnects the session, detaches the observers and drops queued delayed tasks.
	 */
	@Override
	public void onDestroyCtrl() {
		Log.d(TAG, "shutDown()");
		RemoteSyncUtil.removeAllRunnables();
		if (!RemoteSyncUtil.checkFeature()) {
			Log.d(TAG, "feature disabled");
		}else{
			if (mRemoteSyncApi != null) {
				mRemoteSyncApi.removeHandler(this);
			}
			if (mRemoteSync != null) {
				mRemoteSync.Disconnect();
			}
			mController.getAccountsCtrl().getObservable().detachObserver(this);
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
			// Passing null clears every pending callback, including the reconnect runnable and the
			// delayed fetch and flush tasks.
			mHandler.removeCallbacksAndMessages(null);
			mHandler  = null;
		}
	}

	@Override
	public IRemoteSyncCtrlActions getEvents() {
		return this;
	}

	// RemoteSyncHandler implementation

	@Override
	public void onSetAccounts(SipRemoteSync sess, Remotesync.RemoteSyncEvents.SetAccountsEvent event) {
		Log.d(TAG, "onSetAccounts - reqID:" + event.getRequestID());
	}

	/**
	 * Converts each message item pushed by the server and stores it together with the event's
	 * revision number.
	 */
	@Override
	public void onNotificationUpdate(SipRemoteSync sess, Remotesync.RemoteSyncEvents.NotificationUpdateEvent event) {
		Log.d(TAG, "onNotificationUpdate noOfItems: " + event.getItemsCount());

		for (Remotesync.RemoteSyncItem item : event.getItemsList()) {
			int itemType = item.getItemType();
			// only message items are handled
			if(itemType == 0){

				InstantMessage im = convertSyncableMessageToIm(item);
				if( im != null){
					// Every message from one event gets the same revision, the event's own.
					im.setXmppSyncRevision(event.getRevision());
					mImCtrl.updateMessageData(im);
				}
			}
		}
	}

	/**
	 * Once a batch of local items is stored, records for each the server id and revision assigned
	 * against its client id.
	 */
	@Override
	public void onSyncItemsComplete(SipRemoteSync sess, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent event) {
		Log.d(TAG, "onSyncItemsComplete");
		for(Remotesync.RemoteSyncItemUpdate itemUpdate : event.getItemsList()){
			mImCtrl.updateMsgServerAndRevIds(itemUpdate.getClientID(), itemUpdate.getServerID(), event.getRevision());
		}
	}

	/**
	 * Records the server id and revision for one updated item; if the server already held that
	 * item, its read, deleted and creation-time values are also applied locally.
	 */
	@Override
	public void onUpdateItemComplete(SipRemoteSync sess, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent event) {
		Log.d(TAG, "onUpdateItemComplete");

		Remotesync.RemoteSyncItemUpdate delta = event.getDelta();

		mImCtrl.updateMsgServerAndRevIds(delta.getClientID(), delta.getServerID(), event.getRevision());

		if(delta.getPreexists()){
			mImCtrl.updateMessageData(delta.getClientID(), delta.getItemRead(), delta.getItemDeleted(), delta.getClientCreatedTime());
		}
	}

	/**
	 * Converts a page of one conversation's messages and hands them to the IM controller as a
	 * single list.
	 */
	@Override
	public void onFetchRangeComplete(SipRemoteSync sess, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event) {
		Log.d(TAG, "onFetchRangeComplete noOfItems: " + event.getItemsCount());

		InstantMessage im = null;

		if(listOfMessages == null) {
			listOfMessages = new ArrayList<InstantMessage>();
		}

		for( Remotesync.RemoteSyncItem remoteSyncItem : event.getItemsList()){
			im = convertSyncableMessageToIm(remoteSyncItem);
			if(im != null){
				listOfMessages.add(im);
			}
		}

		// im holds the result for the final item only, so the session timer and offset change only
		// when that item converted; for example a request offset of 50 with 20 items sets the
		// session offset to 70.
		if(im != null){
			RemoteSyncUtil.removeTimer(ImpsUtils.getImSessionKey(im.getImSession()));
			im.getImSession().setOffset(event.getRequestOffset() + event.getItemsCount());
		}

		// If nothing converted, the empty list is kept and reused by the next reply.
		if(!listOfMessages.isEmpty()){
			mImCtrl.updateMessagesData(listOfMessages);
			listOfMessages = null;
		}
	}

	/**
	 * Builds matching lists of latest messages and unread counts, one pair per one-to-one
	 * conversation, and passes them to the IM controller.
	 */
	@Override
	public void onFetchConversationComplete(SipRemoteSync sess, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event) {
		Log.d(TAG, "onFetchConversationComplete");
		// Clears the flag that fetchConversations checks, so another page can be requested.
		RemoteSyncUtil.setIsAlreadyStarted(false);
		ArrayList<InstantMessage> lastMsgsList = new ArrayList<InstantMessage>();
		ArrayList<Integer> noOfUnreadMsgsList = new ArrayList<Integer>();
		for(Remotesync.RemoteSyncConversationThreadItem conversationThreadItem : event.getItemsList()){
			if(conversationThreadItem.getLatestMessage() != null){
				InstantMessage im = convertSyncableMessageToIm(conversationThreadItem.getLatestMessage());
				// Unconvertible items and group chats are dropped together with their unread
				// count, so the two lists stay aligned by index.
				if(im == null || (im.getImSession() != null && im.getImSession().isGroupChat())){
					continue;
				}
				lastMsgsList.add(im);
				noOfUnreadMsgsList.add(conversationThreadItem.getUnreadMessages());
			}else{
				Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.");
			}
		}
		// update initial chats
		if(mFirstFetchId == event.getRequestID()){
			// The reply to the known-conversation fetch is passed on with true; any later reply
			// goes through the paging branch instead.
			mFirstFetchId = -1;
			mImCtrl.updateImSessionsData( lastMsgsList, noOfUnreadMsgsList, true);
		}else if(!lastMsgsList.isEmpty()){
			//update offset only if something is really being fetched
			mConversationsOffset = event.getRequestOffset() + 50;
			// The offset advances by the page size of 50 used in fetchConversations; for example a
			// request offset of 50 makes the next page start at 100.
			mImCtrl.updateImSessionsData( lastMsgsList, noOfUnreadMsgsList, false);
		}
	}

	/**
	 * Applies a server-side read, delete or creation-time change to the local session named by the
	 * conversation id.
	 */
	@Override
	public void onConversationUpdated(SipRemoteSync sess, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent event) {
		Log.d(TAG, "onConversationUpdated");
		String conversationID = event.getConversationID();
		if (conversationID.contains(":")){
			String [] itemsFromConversationID = conversationID.split(":");
			if(itemsFromConversationID.length >= 3){
				String conversationAccountID = itemsFromConversationID[0] + ":" + itemsFromConversationID[1];
				Pair<String, String> pair = parseAccountSyncString(conversationAccountID);
				String conversationTo = itemsFromConversationID[2];
				ImSession imSession = null;
				if(pair != null){
					// The session is opened under the account nickname returned by
					// parseAccountSyncString; an id whose account is not found updates nothing.
					imSession = mImCtrl.startImSession(pair.second ,conversationTo, ImSession.ESessionType.eIM);
					boolean areItemsRead = event.getSetItemsRead();
					boolean areItemsDeleted = event.getSetItemsDeleted();
					long timeCreated = event.getHighestClientCreatedTime();
					mImCtrl.updateImSessionData(imSession, areItemsRead, areItemsDeleted, timeCreated);
				}
			}
		}

		if(event.getRequestID() > 0){
		}
		Log.d(TAG, "onConversationUpdated.getRequestID(): " +event.getRequestID());

		if(event.getRequestID() > -1){

			Log.d(TAG, "onConversationUpdated:hasRequestID: true reqId: "+event.getRequestID());

		}else{

			Log.d(TAG, "onConversationUpdated:hasRequestID: false");

		}
	}

	@Override
	public void onMessageCount(SipRemoteSync sess, Remotesync.RemoteSyncEvents.MessageCountEvent event) {
		Log.d(TAG, "onMessageCount");

	}

	/**
	 * Forwards server errors to observers only while the feature is on and at least one syncable
	 * account is active.
	 */
	@Override
	public void onError(SipRemoteSync sess, Remotesync.RemoteSyncEvents.OnErrorEvent event) {
		Log.d(TAG, "onError - reqID:" + event.getRequestID() + " " + event.getErrorCode() + ": " + event.getErrorMessage());
		
		if(RemoteSyncUtil.checkFeature() && !mAccountsCtrl.getActiveSyncableXmppAccounts().isEmpty()){
			fireOnSyncError(event.getErrorCode(), event.getErrorMessage());
		}
	}

	/**
	 * Tracks connection state. One state sets both flags, sends the accounts and starts fetching
	 * and flushing; each other state handled clears both flags, and only the lost-connection state
	 * also schedules a reconnect.
	 */
	@Override
	public void onConnectionState(SipRemoteSync sess, Remotesync.RemoteSyncEvents.ConnectionStateEvent event) {
		Log.d(TAG, "onConnectionState: new state:" + event.getCurrentState() + " prev state:" + event.getPreviousState());
		// Events from a session that has since been replaced are ignored.
		if (sess != mRemoteSync) {
			return;
		}
		if (event.getCurrentState() == 2) {

			mIsLoggedIn = true;
			mIsConnectionOpened = true;
			// The account list is sent before any fetch, so the fetches run under the current
			// accounts.
			setAccounts();

			fireOnConnected();

			// Ids of conversations already held locally; if there are any, they are fetched first
			// and the reply is marked through mFirstFetchId.
			ArrayList<String> convIdsList = getCurrConvIds();

			if(!convIdsList.isEmpty()){
				mFirstFetchId = mRemoteSync.fetchConversations(convIdsList);
			}else if(!mRetryFetch){
				// A plain fetch starts here only when no retry is pending; a pending retry is
				// handled by the delayed runnable below.
				fetchConversations(0);
			}
			
			if(mRetryFetch){
				// a fetch was requested before login, try it again
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d(TAG, "onConnect - try fetching conversations again");
						fetchConversations(0);
					}
				}, 1000);
			}

			if (!queueOfMessages.isEmpty()){
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The queue is copied and cleared before resending, because syncNewMessage
						// adds to it again if the login has dropped, and adding to a list being
						// iterated would throw.
						ArrayList<InstantMessage> pending = new ArrayList<InstantMessage>(queueOfMessages);
						queueOfMessages.clear();
						for (InstantMessage im : pending){
							syncNewMessage(im);
						}
					}
				}, 1000);
			}

		} else if(event.getCurrentState() == 1){
			mIsLoggedIn = false;
			mIsConnectionOpened = false;
		}else if(event.getCurrentState() == 0){
			//connection was lost
			Log.d(TAG, "onConnectionState: connection was lost");
			mIsLoggedIn = false;
			mIsConnectionOpened = false;
			// notify gui that connection was lost
			fireOnDisconnected();
			// The reconnect runs two seconds later through mReconnectRunnable; the last state
			// branch below notifies observers but schedules no reconnect.
			mHandler.postDelayed(mReconnectRunnable, 2000);

		}else if(event.getCurrentState() == 3){
			mIsLoggedIn = false;
			mIsConnectionOpened = false;
			// notify gui that connection was lost
			fireOnDisconnected();
			
		}
	}

	/**
	 * The delta is added to each outgoing message time; for example a message created at 1000 with
	 * a delta of 250 is sent with timestamp 1250.
	 */
	@Override
	public void onTimestampDelta(SipRemoteSync sess, Remotesync.RemoteSyncEvents.TimestampDeltaEvent event) {
		mClockDiff = event.getTimestampDelta();
	}

	// end of RemoteSyncHandler implementation

	// IRemoteSyncCtrlActions implementation
	@Override
	public void fetchConversations(int offset) {
		// Nothing is sent while a conversation fetch is already started, the feature is off or no
		// enabled syncable account exists; before login the request is marked for retry instead.
		if (!RemoteSyncUtil.isAlreadyStarted()){
			List<Account> accounts = mAccountsCtrl.getEnabledSyncableXmppAccounts();
			if (!RemoteSyncUtil.checkFeature() || accounts.isEmpty()) {
				return;
			}
			if (!mIsLoggedIn) {
				Log.d(TAG, "fetchConversations - not logged in, will try again later");
				mRetryFetch = true;
				return;
			}

			mRetryFetch = false;
			// The argument is added to the stored offset rather than replacing it; with a stored
			// 100 and an argument of 0 the page requested starts at 100.
			this.mConversationsOffset += offset;
			RemoteSyncUtil.setTimer();
			mRemoteSync.fetchConversations(0l, 0l, 50, mConversationsOffset);
		}
	}

	@Override
	public void fetchRangeRevision(ImSession imSession) {
		//fetch the range Revision only for sessions which are not group chat sessions
		//also fetch the range Revision only for sessions which are not already in the Map
		if (!imSession.isGroupChat() && !RemoteSyncUtil.contains(ImpsUtils.getImSessionKey(imSession))) {

			if(imSession != null && imSession.getLastMessage() != null){

				if(!RemoteSyncUtil.remoteSyncEnabled(imSession)){
					return;
				}

				mImDbHelper.getHiAndLoRevisions(imSession);

				String account = createAccountSyncString(imSession.getAccount());
				String conversation = createConversationID(imSession);
				List<Integer> itemTypes = new ArrayList<Integer>();
				itemTypes.add(0);
				boolean includeItemsDeleted = true;
				boolean sortInverse = false;
				long loRevision = 0;
				long hiRevision = 0;
				int offset = imSession.getOffset();
				String imSessionKey = ImpsUtils.getImSessionKey(imSession);
				RemoteSyncUtil.setTimer(imSessionKey);

				// Asks for up to 50 message items of this conversation, deleted ones included,
				// starting at the session's own offset.
				mRemoteSync.fetchRangeRevision(loRevision, hiRevision, itemTypes, conversation, account, includeItemsDeleted, 50, offset, sortInverse);
			}
		}
	}

	/**
	 * Builds the settings from the account's sync server URL, password and account string, then
	 * replaces any existing session with a new connected one.
	 */
	private void openConnection(Account account) {
		Log.d(TAG, "openConnection acc: " + account.getStr(EAccSetting.Nickname));
		String server = account.getStr(EAccSetting.RemoteSyncServer);
		String userPassword = account.getStr(EAccSetting.RemoteSyncPassword);

		Remotesync.RemoteSyncSettings remoteSyncSettings = new Remotesync.RemoteSyncSettings();
		WebSocketSettings webSocketSettings = new WebSocketSettings();
		webSocketSettings.setWebSocketURL(server);

		remoteSyncSettings.setWebSocketSettings(webSocketSettings);
		remoteSyncSettings.setPassword(userPassword);

		// Only this one account goes into the initial settings; setAccounts sends the full list
		// after login.
		String accountSyncString = createAccountSyncString(account);

		remoteSyncSettings.addAccount(accountSyncString);

		// Each call creates a new SDK session with this object as its handler, after the previous
		// session is disconnected.
		if (mRemoteSync != null) {
			mRemoteSync.Disconnect();
		}
		// The new session reports to this object, and connection events from earlier sessions are
		// ignored in onConnectionState.
		mRemoteSync = mRemoteSyncApi.Create(this);

		mRemoteSync.ConfigureSettings(remoteSyncSettings);
		mRemoteSync.Connect();
	}

	/**
	 * Sends the sync strings of all active syncable accounts; it needs a created session.
	 */
	private void setAccounts() {
		List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
		Log.d(TAG, "setAccounts - sync acc size: " + accounts.size() + ", loggedIn: " + mIsLoggedIn);
		List<String> accountsList = new ArrayList<String>();
		for (Account account : accounts) {
			String accountFormatted = createAccountSyncString(account);
			accountsList.add(accountFormatted);
		}
		mRemoteSync.setAccounts(accountsList);
	}

	/**
	 * Resets conversation paging to zero, then either opens a session or, if one is open, resends
	 * the account list.
	 */
	private void accountConnected(Account account) {
		mConversationsOffset = 0;

		if (!mIsConnectionOpened) {
			openConnection(account);
		} else {
			setAccounts();
		}
	}

	/**
	 * Returns false when the active account list is null or empty, and only then, if asked, tells
	 * observers that sync accounts are disabled.
	 */
	@Override
	public boolean checkSyncAccounts(boolean notifyUI) {
		List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
		boolean ret = true;
		if ((accounts == null || accounts.isEmpty())){
			ret = false;
		}
		if(notifyUI && !ret){
			fireOnSyncAccountsDisabled();
		}
		
		return ret;
	}

	@Override
	public void onAccountStatusChanged(final Account account) {
		// Only XMPP accounts are handled, and only while the feature is on.
		if (!(account.getType() == EAccountType.Xmpp) ||  !RemoteSyncUtil.checkFeature()) {
			return;
		}
		checkSyncAccounts(true);
		Log.d(TAG, "onAccountStatusChanged " + account.getStr(EAccSetting.Nickname) + ", " + account.getAccountStatus().name() +
				", sync:" + account.getBool(EAccSetting.RemoteSyncEnabled) + ", connOpened:" + mIsConnectionOpened + ", loggedIn:" + mIsLoggedIn);

		// A registered account with sync enabled connects; any other change resends the active
		// list on an open session.
		if (account.isRegistered()) {
			if (RemoteSyncUtil.remoteSyncEnabled(account)) {
				accountConnected(account);
			}
		} else {
			if (mIsConnectionOpened && mRemoteSync != null) {
				setAccounts();
			}
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {}

	@Override
	public void onVpnConnectionFailed(int code, String reason) {}

	// end of IRemoteSyncCtrlActions implementation

	/**
	 *
	 * @param accountSync
	 * @return pair.first - account <username@domain>, pair.second - account id
	 */
	private Pair<String, String> parseAccountSyncString(String accountSync) {
		String account = "";
		String userName = "";
		String domain = "";
		if (!TextUtils.isEmpty(accountSync) && accountSync.contains(":")){
			int index = accountSync.lastIndexOf(":");
			account = accountSync.substring(index+1);
			if(!TextUtils.isEmpty(account) && account.contains("@")){
				index = account.lastIndexOf("@");
				userName = account.substring(0, index);
				domain = account.substring(index+1);
			}
		}

		Account targetAccount = mAccountsCtrl.getActiveXMPPAccountForUserAndDomain(userName, domain);
		// Null is returned when no active XMPP account matches, and callers skip the item or
		// event.
		if(targetAccount == null){
			Log.e(TAG, "account not found, user: "+userName + ", domain: " +domain +", accSync:" +accountSync);
			return null;
		}else{
			return new Pair(account, targetAccount.getStr(EAccSetting.Nickname));
		}
	}

	/**
	 * Creates init param for setAccounts command, xmpp:username@domain <br />
	 * should be created without port.
	 */
	private String createAccountSyncString(Account account) {

		String domain = account.getStr(EAccSetting.Domain);
		String username = account.getStr(EAccSetting.UserName);

		if (domain.contains(":")){
			int index = domain.lastIndexOf(":");
			domain = domain.substring(0, index);
		}

		String strAccount = "xmpp:" + username + "@" + domain;

		return strAccount;
	}

	/*
	 *  <item id="..." rev="3" type="1">
	 *   <uuid>xmpp:<user>@<domain>:<remote user>@<domain></uuid> -> conversationID
	 *   <account>xmpp:<user>@<domain></account>
	 *   <to><remote user>@<domain></to>
	 *   <from><user>@<domain></from>
	 *   <state>0</state> -> 0 = outgoing, 1 = incoming
	 *   <content type="text/utf8">...</content>
	 *  </item>
	 */
	private Remotesync.RemoteSyncItem convertImToSyncableMessage(InstantMessage msg) {
		// Builds a sync item from a local message: unique id, conversation and account strings,
		// direction, content, adjusted timestamp, read and deleted flags, and server id.
		Remotesync.RemoteSyncItem item = new Remotesync.RemoteSyncItem();

		String uid = createUniqueID(msg.getExternalId(), msg.getXmppThreadId());
		item.setUniqueID(uid);

		Account account = msg.getImSession().getAccount();
		String server = account.getStr(EAccSetting.Domain);
		String jid = account.getStr(EAccSetting.UserName);

		String accID = createAccountSyncString(msg.getImSession().getAccount());

		if(server.contains(":")){
			int index = server.lastIndexOf(":");
			server = server.substring(0, index);
		}

		String senderJid = jid + "@" + server;
		// The conversation names the MUC room for group chats and the remote address otherwise.
		if(!msg.getImSession().isGroupChat()){
			jid = msg.getImSession().getRemoteAddress();
		}else{
			jid = msg.getImSession().getMUCRoom();
		}
		String conversationID = createConversationID(accID, jid);
		item.setConversationID(conversationID);


		item.setAccount(accID);

		String to = "";
		String from = "";
		String remoteAddress = msg.getImSession().getRemoteAddress();
		// Incoming messages run from the remote address to the own address with state 1 and
		// outgoing ones the other way with state 0; any other type leaves both addresses empty and
		// the state unset.
		if(msg.getMessageType() == InstantMessage.EInstantMessageType.Incoming){
			from = remoteAddress;
			to = senderJid;
			item.setState(1);
		}else if(msg.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
			from = senderJid;
			to = remoteAddress;
			item.setState(0);
		}
		item.setTo(to);
		item.setFrom(from);

		item.setContent(msg.getMessage());
		item.setContentType("text/utf8");
		item.setClientID(msg.getExternalId());

		long tmpvalueTime = msg.getDateCreated().getTime();
		tmpvalueTime = tmpvalueTime + mClockDiff;
		item.setClientTimestamp(tmpvalueTime);


		item.setItemDeleted(msg.isDeleted());
		// Outgoing messages are always sent as read, while incoming ones carry their own read
		// flag.
		if(msg.getMessageType() == InstantMessage.EInstantMessageType.Outgoing){
			item.setItemRead(true);
		}else{
			item.setItemRead(msg.isRead());
		}
		item.setItemType(0);
		// A zero server id is not sent, the same test updateMessage uses before sending an update.
		if(msg.getXmppServerId() != 0){
			item.setServerID(msg.getXmppServerId());
		}

		if(msg.getMessageType() == InstantMessage.EInstantMessageType.Outgoing){
			item.setSource(1);
		}else{
			item.setSource(0);
		}
		return item;
	}

	/**
	 * Splits a unique id into message id and thread id; an even count of four or more colon parts
	 * is cut in half, so a:b:c:d gives a:b and c:d, while a:b:c gives a:b and c.
	 */
	private Pair<String, String> parseUid(String uid) {
		String messageID = "";
		String threadID = "";

		if(uid == null){
			Log.e(TAG, "parseUid error, uid is null");
			return new Pair<String, String>(messageID, threadID);
		}

		// An id without a colon is all message id with an empty thread id.
		if (uid.contains(":")){

			String [] uidArr = uid.split(":");
			if(uidArr.length >= 4 && uidArr.length % 2 == 0){
				for (int i = 0; i < uidArr.length/2; i++) {
					messageID+= uidArr[i] + ":";
				}
				messageID = messageID.substring(0, messageID.length() -1);
				for (int i = uidArr.length/2; i < uidArr.length ; i++) {
					threadID+= uidArr[i] + ":";
				}
				threadID = threadID.substring(0, threadID.length() -1);
			}else{

				// Trailing empty parts are dropped by split, so m1: gives one part and lands here,
				// yielding m1 and an empty thread id, the reverse of createUniqueID for a null
				// thread id.
				int index = uid.lastIndexOf(":");
				messageID = uid.substring(0, index);
				threadID = uid.substring(index+1);
			}

			if(uidArr.length > 2){
				Log.d(TAG, "parseUid - uid = " + uid + " has more than 2 ':' chars. Parse results mId = " + messageID + " tId = " + threadID);
			}
		}else{
			messageID = uid;
		}
		return new Pair<String, String>(messageID, threadID);
	}

	/**
	 * Joins message id and thread id with a colon; an empty message id gives an empty string, and
	 * a null thread id gives m1: for message id m1.
	 */
	private String createUniqueID(String messageID, String threadID){
		if (TextUtils.isEmpty(messageID)) return "";

		return messageID + ":" + (threadID == null ? "" : threadID);
	}

	private String createConversationID(ImSession imSession) {
		String accID = createAccountSyncString(imSession.getAccount());
		String jid = imSession.getRemoteAddress();
		if(!TextUtils.isEmpty(imSession.getMUCRoom())){
			jid = imSession.getMUCRoom();
		}
		return createConversationID(accID, jid);
	}

	private String createConversationID(String accID, String remoteAddress) {
		return accID + ":" + remoteAddress;
	}

	/**
	 * Builds a local message from a server item, or returns null when its account string matches
	 * no active account.
	 */
	private InstantMessage convertSyncableMessageToIm(Remotesync.RemoteSyncItem item) {
		Pair<String, String> pair = parseAccountSyncString(item.getAccount());

		if(pair == null){
			return null;
		}
		String userAndDomain = pair.first;
		String accId = pair.second;
		String to = item.getTo();
		String from = item.getFrom();
		InstantMessage im = null;

		ImSession session;
		String remoteAddress;
		InstantMessage.EInstantMessageType type;
		// Only the to field decides direction: if it equals the account's user@domain or the form
		// returned by ImpsUtils.removeDomainFromAddress, the message is incoming from the from
		// address, otherwise outgoing to the to address.
		if (to.equals(userAndDomain) || to.equals(ImpsUtils.removeDomainFromAddress(userAndDomain))){
			remoteAddress = from;
			type = InstantMessage.EInstantMessageType.Incoming;
		}else{
			remoteAddress = to;
			type = InstantMessage.EInstantMessageType.Outgoing;
		}

		// A deleted item is placed in a session from getOrCreateImSesion instead of being started
		// as a session.
		if(!item.getItemDeleted()){
			session = mImCtrl.startImSession(accId, remoteAddress, ImSession.ESessionType.eIM);
		}else{
			session = mImCtrl.getOrCreateImSesion(accId, remoteAddress, null, "",null ,ImSession.ESessionType.eIM, false, false, null);
		}

		im = new InstantMessage(session, type, item.getContent(), item.getClientTimestamp());

		Pair<String, String> uidPair = parseUid(item.getUniqueID());
		String mId = uidPair.first;
		String tId = uidPair.second;

		im.setDeleted(item.getItemDeleted());
		if (type == InstantMessage.EInstantMessageType.Outgoing){
			im.setRead(true);
		}else{
			im.setRead(item.getItemRead());
		}
		im.setExternalId(mId);
		im.setXmppThreadId(tId);
		im.setXmppServerId(item.getServerID());
		// Messages rebuilt from the server are marked not to raise an alert.
		im.setToAlert(false);

		return im;
	}

	/**
	 * Lists conversation ids for non-group IM sessions that belong to the first enabled syncable
	 * account only, matched by nickname.
	 */
	private ArrayList<String> getCurrConvIds() {
		ArrayList<String> retList = new ArrayList<String>();
		List<Account> accounts = mAccountsCtrl.getEnabledSyncableXmppAccounts();

		if(!accounts.isEmpty()){
			final Collection<ImSession> allSessions = mImCtrl.getAllSessions();
			Iterator<ImSession> iterator = allSessions.iterator();
			String accId = accounts.get(0).getStr(EAccSetting.Nickname);
			while (iterator.hasNext()) {
				ImSession imSession = iterator.next();
				if(imSession.getSessionType() == ImSession.ESessionType.eIM){
					if(!imSession.isGroupChat()){
						if(accId.equals(imSession.getAccountId())){
							retList.add(createConversationID(imSession));
						}
					}
				}
			}
		}

		return retList;
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// On provisioning login the database helper is reopened for the provisioned username.
		if(loginState == EProvisioningLoginState.LoggedIn){
			mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {}

	/**
	 * Sends a new one-to-one message with sync enabled; while logged out it is queued instead and
	 * resent after the next login.
	 */
	@Override
	public void syncNewMessage(InstantMessage im) {
		if(!im.getImSession().isGroupChat()){

			if(!RemoteSyncUtil.remoteSyncEnabled(im)){
				return;
			}


			Log.d(TAG, "syncNewMessage id:" + im.getExternalId() + " read:" + im.isRead());
			// The item is built before the login check, so conversion runs even for a message that
			// is only queued.
			Remotesync.RemoteSyncItem item = convertImToSyncableMessage(im);
			if (!mIsLoggedIn) {
				queueOfMessages.add(im);
				return;
			}
			// The session offset counts the message once, when it is sent. Queued messages are
			// counted when the queue is flushed.
			int offset = im.getImSession().getOffset()+1;
			im.getImSession().setOffset(offset);
			mRemoteSync.syncItem(item);
		}
	}

	/**
	 * Sends a read or delete change for a one-to-one message, using state 1 for incoming and 0
	 * otherwise; a message without a server id is not sent.
	 */
	@Override
	public void updateMessage(InstantMessage im) {
		if(!im.getImSession().isGroupChat()){

			if(!RemoteSyncUtil.remoteSyncEnabled(im)){
				return;
			}

			Log.d(TAG, "updateMessage id:" + im.getExternalId() + " read:" + im.isRead() + " del:" + im.isDeleted());
			int state = 0;

			if(im.getMessageType() == InstantMessage.EInstantMessageType.Incoming){
				state = 1;
			}else if(im.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
				state = 0;
			}
			if(im.getXmppServerId() != 0){
				if(im.isDeleted()){
					// A deleted message lowers the session offset by one, undoing the increase
					// made when it was sent.
					int offset = im.getImSession().getOffset()-1;
					im.getImSession().setOffset(offset);
				}
				mRemoteSync.updateItem(im.getXmppServerId(), im.getExternalId(), im.isRead(), im.isDeleted(), state);
			}
		}
	}

	/**
	 * Sends a conversation's read or delete state with its latest message time, or 0 when it has
	 * no last message.
	 */
	@Override
	public void updateImConversation(ImSession session) {
		if(!session.isGroupChat()){

			if(!RemoteSyncUtil.remoteSyncEnabled(session)){
				return;
			}

			Log.d(TAG, "updateImConversation key:" + ImpsUtils.getImSessionKey(session) + " unread:" + session.getNumberOfUnreadMessages() + " del:" + session.isSessionDeleted());

			// A deleted conversation lowers the paging offset by one, keeping it in line with a
			// server list that is one conversation shorter.
			if(session.isSessionDeleted()){
				mConversationsOffset--;
			}
			
			String account = createAccountSyncString(session.getAccount());
			String jid = session.getRemoteAddress();
			if(!TextUtils.isEmpty(session.getMUCRoom())){
				jid = session.getMUCRoom();
			}
			String conversation = createConversationID(account, jid);
			long hiClientCreatedTime = 0;
			if(session.getLastMessage() != null){
				hiClientCreatedTime = session.getLastMessage().getDateCreated().getTime();
			}
			boolean reloadItems = true;
			boolean deleteItems = session.isSessionDeleted();
			mRemoteSync.updateConversation(account, conversation, hiClientCreatedTime, reloadItems, deleteItems);
		}
	}


	@Override
	public int getConversationsOffset() {
		return mConversationsOffset;
	}

	/**
	 * The next fetchConversations adds its argument to the value set here.
	 */
	@Override
	public void setConversationsOffset(int conversationsOffset) {
		this.mConversationsOffset = conversationsOffset;
	}

	@Override
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	// observer stuff

	private void fireOnConnected() {
		// Each fire method wraps one observer callback in an INotificationAction and passes it to
		// notifyObserver of the base class.
		notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {

			@Override
			public void execute(IRemoteSyncCtrlObserver observer) {
				observer.onConnected();
			}
		});
	}
	
	private void fireOnSyncAccountsDisabled() {
		notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {
			
			@Override
			public void execute(IRemoteSyncCtrlObserver observer) {
				observer.onSyncAccountsDisabled();
			}
		});
	}
	
	private void fireOnDisconnected() {
		notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {

			@Override
			public void execute(IRemoteSyncCtrlObserver observer) {
				observer.onDisconnected();
			}
		});
	}
	
	/**
	 * The error code and message are captured as final values so the callback can read them when
	 * observers are notified.
	 */
	private void fireOnSyncError(final String errCode, final String errMsg) {
		notifyObserver(new INotificationAction<IRemoteSyncCtrlObserver>() {

			@Override
			public void execute(IRemoteSyncCtrlObserver observer) {
				observer.onSyncError(errCode, errMsg);
			}
		});
	}
}
