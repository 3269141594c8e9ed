/*
 * Keeps each IM and SMS conversation as an ImSession keyed by ImpsUtils.getImSessionKey, with the
 * XMPP chat and room objects in maps under the same key. Outgoing messages are added and stored
 * first; dispatch then hands them to the SDK and parks them in mPendingMessages under a prefixed
 * handle, until a success or failure event marks them sent or failed. Incoming events find their
 * session by the chat or room object they came on, and messageArrived stores the message as
 * unread. Observers are told only through fire. onStartCtrl must run before everything else, and
 * onReadyCtrl then loads the stored sessions.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImConversationsHistory;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferDataObject;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.SipInstantMessageApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppApiChat;
import com.rendator.sdk.XmppApiMultiUserChat;
import com.rendator.sdk.XmppChat;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.handler.SipInstantMessageHandler;
import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.pb.Sipinstantmessage;
import com.rendator.sdk.pb.Xmppchat;
import com.rendator.sdk.pb.Xmppmultiuserchat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the IM and SMS sessions and their messages (in memory and in the IM database), sends
 * messages through the SDK (XMPP chat and MUC, SIP pager mode for SIP IM and SMS), takes the
 * incoming messages and typing notices from the SDK events, counts unread messages and tells its
 * observers.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents>
	implements IImCtrlEvents, XmppChatHandler, XmppMultiUserChatHandler, SipInstantMessageHandler,
	IAccountsCtrlObserver, IFileTransferCtrlObserver, ImConversationsHistory.ICallBack
{
	private static final String LOG_TAG = "ImController";
	private static final String SIP_IM_MIME = "text/plain";

	/**
	 * Set by the constructor. onDestroyCtrl clears it only while it still points to that
	 * controller, so destroying an older controller leaves a newer one registered.
	 */
	private static ImController sInstance;

	/**
	 * Set in onStartCtrl; the methods below use these collaborators without null checks, so none
	 * of them may run before that.
	 */
	private IController mCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private ImDatabaseHelper mImDb;
	private IRemoteSyncCtrlActions mRemoteSync;
	/**
	 * The IM/SMS filter that getAllActiveSessions applies; setSessionType changes it and refreshes
	 * the lists.
	 */
	private ESessionType mSessionType = ESessionType.eIM;
	/**
	 * The single collaboration room session, or null; createCollabConference replaces it and
	 * leaveCollabConference clears it.
	 */
	private ImSession mCollabConference;

	/** All sessions, keyed by ImpsUtils.getImSessionKey. */
	private final ConcurrentHashMap<String, ImSession> mSessions = new ConcurrentHashMap<String, ImSession>();
	/**
	 * messageArrived holds this lock while it revives, adds, counts and stores a message. It is
	 * handed out through getImUpdateLock so that the SMS sync can change the session map without
	 * cutting into that work.
	 */
	private final ReentrantLock mImUpdateLock = new ReentrantLock();
	/** Outgoing messages waiting for the SDK's result, keyed by the SDK message handle. */
	private final ConcurrentHashMap<String, InstantMessage> mPendingMessages = new ConcurrentHashMap<String, InstantMessage>();
	/** XMPP one-to-one chats, keyed by session key. */
	private final ConcurrentHashMap<String, XmppChat> mXmppChats = new ConcurrentHashMap<String, XmppChat>();
	/** XMPP group chats, keyed by session key. */
	private final ConcurrentHashMap<String, XmppMultiUserChat> mMucs = new ConcurrentHashMap<String, XmppMultiUserChat>();

	public ImController() {
		// The instance becomes visible through getInstance as soon as it is built, before
		// onStartCtrl has set its collaborators.
		sInstance = this;
	}

	public static ImController getInstance() {
		return sInstance;
	}

	@Override
	public void onStartCtrl(IController aCtrl, Context aAppContext) {
		mCtrl = aCtrl;
		mAccountsCtrl = mCtrl.getAccountsCtrl().getEvents();
		mImDb = ImDatabaseHelper.getInstance(mCtrl);
		mRemoteSync = mCtrl.getRemoteSyncCtrl().getEvents();
		// Account status and file transfer events are observed from now on; onDestroyCtrl detaches
		// both.
		mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
		mCtrl.getFileTransferCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
		loadAllSessions();
	}

	@Override
	public void onDestroyCtrl() {
		Log.d(LOG_TAG, "onDestroyCtrl");
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getFileTransferCtrl().getObservable().detachObserver(this);
		// Chats are ended and rooms left before the maps are cleared, because once cleared nothing
		// here refers to those SDK objects any more.
		for (XmppChat chat : mXmppChats.values())
			chat.end();
		for (XmppMultiUserChat muc : mMucs.values())
			muc.leave("");
		mXmppChats.clear();
		mMucs.clear();
		mPendingMessages.clear();
		mSessions.clear();
		mCollabConference = null;
		if (sInstance == this)
			sInstance = null;
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void switchStorage(boolean unlocked) {
		mImDb.switchStorage(unlocked);
	}

	/* ****************************** sessions ****************************** */

	@Override
	public void setSessionType(ESessionType aSessionType) {
		// Compared before assigning, so setting the same type again fires nothing.
		boolean changed = mSessionType != aSessionType;
		mSessionType = aSessionType;
		// The lists show the sessions of this type (the IM/SMS filter).
		if (changed)
			fireSessionListChanged();
	}

	@Override
	public ESessionType getSessionType() {
		return mSessionType;
	}

	@Override
	public void loadAllSessions() {
		// The loader fills mSessions directly and reports back through onLoadedSomeSessionsFromDB,
		// onAllSessionsReallyLoadedFromDB and onAllSessionsLoadedFromDB.
		new ImConversationsHistory(mCtrl, null, this).loadConversations(mSessions);
	}

	@Override
	public void onLoadedSomeSessionsFromDB() {
		fireSessionListChanged();
	}

	@Override
	public void onAllSessionsReallyLoadedFromDB() {
		// On the load thread: bring the counts and last message of every session up to date.
		for (ImSession session : mSessions.values()) {
			// Sessions without a positive database id have no stored row to read from, so they are
			// skipped.
			if (session.getId() > 0)
				mImDb.populateSessionData(session, true, true);
		}
	}

	@Override
	public void onAllSessionsLoadedFromDB() {
		fireSessionListChanged();
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSyncLoadingComplete();
			}
		});
		// Both counters are sent because the load covers IM and SMS sessions alike.
		fireUnreadUpdated(ESessionType.eIM, false);
		fireUnreadUpdated(ESessionType.eSMS, false);
	}

	/**
	 * A non-deleted session can match in two ways. A non-empty subscription key equal to its room
	 * matches at once. Otherwise a one-to-one session of the same type must have the address's
	 * user part as its user, and the domains must be equal ignoring case, or either one empty. For
	 * example, aDomain "Example.com" matches a session domain of "example.com", and an empty
	 * domain on either side matches any.
	 */
	@Override
	public boolean sessionExists(String aAddress, String aDomain, ESessionType aSessionType, String aSubscriptionKey) {
		for (ImSession session : mSessions.values()) {
			if (session.isSessionDeleted())
				continue;
			if (!TextUtils.isEmpty(aSubscriptionKey) && TextUtils.equals(aSubscriptionKey, session.getMUCRoom()))
				return true;
			// Rooms are matched only by the subscription key above, never by address.
			if (TextUtils.isEmpty(aAddress) || session.getSessionType() != aSessionType || session.getMUCRoom() != null)
				continue;
			if (!TextUtils.equals(ImpsUtils.removeDomainFromAddress(aAddress), session.getUser()))
				continue;
			if (TextUtils.isEmpty(aDomain) || TextUtils.isEmpty(session.getDomain()) || aDomain.equalsIgnoreCase(session.getDomain()))
				return true;
		}
		return false;
	}

	@Override
	public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType) {
		// An unknown account or an empty address gives null, and no session is made.
		Account account = mAccountsCtrl.getAccount(aAccountId);
		if (account == null || TextUtils.isEmpty(aRemoteAddress)) {
			Log.e(LOG_TAG, "startImSession - no account " + aAccountId + " or no address");
			return null;
		}
		// The key is built from the address after the same cleanup that onIncomingInstantMessage
		// applies to senders.
		String address = ImpsUtils.removeExtraStrFromAddress(ImpsUtils.cleanupUri(aRemoteAddress));
		String key = ImpsUtils.getImSessionKey(aAccountId, address, aSessionType, null);
		ImSession session = mSessions.get(key);
		if (session == null) {
			// newSession writes the database row before the session enters the map.
			session = newSession(account, address, aSessionType);
			mSessions.put(key, session);
		}
		else if (session.isSessionDeleted()) {
			session.setDeleted(false);
			mImDb.createImConversation(session);
		}
		// Fired for new, revived and already-live sessions alike.
		fireSessionListChanged();
		return session;
	}

	/**
	 * Unlike startImSession, this uses the address as given, and for rooms the subscription key is
	 * part of the key. Only a new session gets the room, the sender name, buddy data and a
	 * database row; an existing session is returned as it is, apart from the participant step.
	 */
	@Override
	public ImSession getOrCreateImSesion(String aAccountId, String aContactAddress, String aParticipant, String aSubsKey,
			String aFrom, ESessionType aSessionType, boolean aIsGroupChat, boolean aIsSessionPersistent, String aTxtMsg) {
		Account account = mAccountsCtrl.getAccount(aAccountId);
		if (account == null) {
			Log.e(LOG_TAG, "getOrCreateImSesion - no account " + aAccountId);
			return null;
		}
		// An empty subscription key becomes null, so "" and null give the same key.
		String room = TextUtils.isEmpty(aSubsKey) ? null : aSubsKey;
		String key = ImpsUtils.getImSessionKey(aAccountId, aContactAddress, aSessionType, room);
		ImSession session = mSessions.get(key);
		if (session == null) {
			session = new ImSession(account, aContactAddress, aSessionType);
			if (room != null) {
				session.setMUCRoom(room);
				// A persistent room starts active; a non-persistent one, as for an invitation,
				// stays inactive until onMultiUserChatReady.
				session.setMUCRoomActive(aIsSessionPersistent);
			}
			if (!TextUtils.isEmpty(aFrom))
				session.setRemoteName(aFrom);
			fillFromBuddy(session);
			mImDb.createImConversation(session);
			mSessions.put(key, session);
			Log.d(LOG_TAG, "getOrCreateImSesion - new session " + key);
		}
		// Runs for existing sessions too, and a participant who is already listed is not added
		// twice.
		if (!TextUtils.isEmpty(aParticipant) && !session.isInParticipants(aParticipant))
			session.addRemoveParticipant(aParticipant, null, true, true, false);
		return session;
	}

	private ImSession newSession(Account aAccount, String aAddress, ESessionType aType) {
		ImSession session = new ImSession(aAccount, aAddress, aType);
		fillFromBuddy(session);
		mImDb.createImConversation(session);
		return session;
	}

	private void fillFromBuddy(ImSession aSession) {
		// Without a buddy controller the session gets no presence or nickname from a buddy.
		if (mCtrl.getBuddyCtrl() == null)
			return;
		IBuddyCtrlEvents buddies = mCtrl.getBuddyCtrl().getEvents();
		Buddy buddy = buddies.getBuddy(aSession.getRemoteAddress(), aSession.getAccountId());
		if (buddy != null) {
			aSession.setPresence(buddy.getPresence());
			aSession.setNickname(buddy.getDisplayName());
		}
	}

	/**
	 * Tries an exact key lookup first. When that fails, it scans linearly for a session whose
	 * external id or room equals the key, so a room JID or an external id also finds its session.
	 * A null key gives null.
	 */
	@Override
	public ImSession getImSessionByKey(String aKey) {
		if (aKey == null)
			return null;
		ImSession session = mSessions.get(aKey);
		if (session != null)
			return session;
		for (ImSession s : mSessions.values()) {
			if (aKey.equals(s.getExternalId()) || aKey.equals(s.getMUCRoom()))
				return s;
		}
		return null;
	}

	@Override
	public boolean deleteImSession(ImSession aImSession) {
		if (aImSession == null)
			return false;
		final ImSession session = aImSession;
		// The key is taken before removal; the chat and room objects of the session are stored
		// under that same key.
		String key = ImpsUtils.getImSessionKey(session);
		mSessions.remove(key);
		XmppChat chat = mXmppChats.remove(key);
		if (chat != null)
			chat.end();
		XmppMultiUserChat muc = mMucs.remove(key);
		if (muc != null)
			muc.leave("");
		if (session == mCollabConference)
			mCollabConference = null;
		// The row is deleted before the deleted flag is set, and the count of deleted rows decides
		// the result.
		int rows = mImDb.deleteImConversation(session);
		session.setDeleted(true);
		// The flag is set first so that the remote sync receives the session already marked
		// deleted.
		mRemoteSync.updateImConversation(session);
		// Messages are dropped and the loaded flag reset, so a revived session has
		// getMessages4Session read them from the database again.
		session.removeAllInstantMessages();
		session.setMessagesLoaded(false);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionDeleted(session);
			}
		});
		fireSessionListChanged();
		fireUnreadUpdated(session.getSessionType(), false);
		// Succeeds when a row was deleted, or when the session is never stored and so has no row.
		return rows > 0 || !session.shouldSaveInDb();
	}

	@Override
	public Collection<ImSession> getAllActiveSessions() {
		List<ImSession> active = new ArrayList<ImSession>();
		// Builds a new list on each call, so callers may change it without touching the map.
		for (ImSession session : mSessions.values()) {
			// a session to the SMS marker is a compose draft (the SMS screen), not a conversation
			if (!session.isSessionDeleted() && session.getSessionType() == mSessionType
					&& !ImSession.TemporarryPresence.equals(session.getRemoteAddress()))
				active.add(session);
		}
		return active;
	}

	@Override
	public Collection<ImSession> getAllSessions() {
		// Returns the live view of the map, not a copy, so sessions added or removed later show
		// through.
		return mSessions.values();
	}

	@Override
	public int getNoOfGroupChatSessions() {
		int count = 0;
		for (ImSession session : mSessions.values()) {
			if (session.isGroupChat() && !session.isSessionDeleted())
				count++;
		}
		return count;
	}

	@Override
	public void setGroupChatSessionsInactive(String aAccountId) {
		for (ImSession session : mSessions.values()) {
			// With its room object dropped, dispatch keeps new messages for the room as pending
			// room text until the room is joined again.
			if (session.isGroupChat() && TextUtils.equals(aAccountId, session.getAccountId())) {
				session.setMUCRoomActive(false);
				mMucs.remove(ImpsUtils.getImSessionKey(session));
			}
		}
		fireSessionListChanged();
	}

	@Override
	public void disconnectedFromAccount(Account aAccount) {
		if (aAccount == null)
			return;
		// Sessions name their account by its Nickname setting, the same value that accountIdOf
		// returns.
		String accId = aAccount.getStr(EAccSetting.Nickname);
		for (ImSession session : mSessions.values()) {
			if (!TextUtils.equals(accId, session.getAccountId()))
				continue;
			String key = ImpsUtils.getImSessionKey(session);
			// The one-to-one chat is dropped too, so the next send through getOrStartChat starts a
			// new chat.
			mXmppChats.remove(key);
			if (session.isGroupChat()) {
				session.setMUCRoomActive(false);
				mMucs.remove(key);
			}
			session.setUserTyping(false);
		}
		// Iterates over a copy because it removes as it goes; each pending message of the account
		// fails with eGlobalFailure, so none stays pending after the account went down.
		for (InstantMessage im : new ArrayList<InstantMessage>(mPendingMessages.values())) {
			if (TextUtils.equals(accId, im.getImSession().getAccountId())) {
				mPendingMessages.remove(im.getMsgHandle());
				messageFailed(im, EImErrorType.eGlobalFailure);
			}
		}
		fireSessionListChanged();
	}

	/** The buddy and Genband contact controllers pass the removed buddies second and the changed ones third. */
	@Override
	public void buddiesUpdated(List<Buddy> aToAdd, List<Buddy> aToDelete, List<Buddy> aToModify) {
		// Added and changed buddies are treated alike: their presence and display name are copied
		// into the session under the buddy's key.
		boolean changed = false;
		List<Buddy> present = new ArrayList<Buddy>();
		if (aToAdd != null)
			present.addAll(aToAdd);
		if (aToModify != null)
			present.addAll(aToModify);
		for (Buddy buddy : present) {
			ImSession session = mSessions.get(ImpsUtils.getImSessionKey(buddy));
			if (session != null) {
				session.setPresence(buddy.getPresence());
				session.setNickname(buddy.getDisplayName());
				changed = true;
			}
		}
		if (aToDelete != null) {
			for (Buddy buddy : aToDelete) {
				ImSession session = mSessions.get(ImpsUtils.getImSessionKey(buddy));
				if (session != null) {
					// A removed buddy's session gets a fresh Presence for its remote address and
					// falls back to its remote name.
					session.setPresence(new Presence(session.getRemoteAddress(), session.getAccount()));
					session.setNickname(session.getRemoteName());
					changed = true;
				}
			}
		}
		// The lists are refreshed only when some session was touched.
		if (changed)
			fireSessionListChanged();
	}

	@Override
	public void vCardUpdated(VCard aVCard) {
		if (aVCard == null)
			return;
		boolean changed = false;
		for (ImSession session : mSessions.values()) {
			// Only XMPP one-to-one sessions whose user equals the vCard JID without its domain are
			// updated; the avatar and the name overwrite the old values only when the vCard has
			// them.
			if (session.getAccountType() == EAccountType.Xmpp && !session.isGroupChat()
					&& TextUtils.equals(ImpsUtils.removeDomainFromAddress(aVCard.getJid()), session.getUser())) {
				if (aVCard.getAvatar() != null)
					session.setContactPhoto(aVCard.getAvatar());
				if (!TextUtils.isEmpty(aVCard.getFormattedName()))
					session.setNickname(aVCard.getFormattedName());
				changed = true;
			}
		}
		if (changed)
			fireSessionListChanged();
	}

	/* ****************************** remote sync updates ****************************** */

	@Override
	public boolean updateImSessionData(ImSession aSession, boolean aIsRead, boolean aIsDeleted, long aRevisionId) {
		// The database is updated first, and its return value is the result.
		if (aSession == null)
			return false;
		boolean rc = mImDb.updateImSessionDetails(aSession, aIsRead, aIsDeleted, aRevisionId);
		if (aIsDeleted) {
			mSessions.remove(ImpsUtils.getImSessionKey(aSession));
			aSession.setDeleted(true);
		}
		else if (aIsRead) {
			// Marked read: the loaded unread messages are flagged read and the session counter is
			// reset.
			for (InstantMessage im : aSession.getUnreadMessages())
				im.setRead(true);
			aSession.resetUnreadMessages();
		}
		fireSessionListChanged();
		fireUnreadUpdated(aSession.getSessionType(), false);
		return rc;
	}

	@Override
	public int updateMessageData(String aMessageUri, boolean aIsRead, boolean aIsDelivered, long aRevisionId) {
		// Looks the message up by external id in the database; an unknown id returns 0 and changes
		// nothing.
		InstantMessage im = mImDb.getImByExtId(aMessageUri);
		if (im == null)
			return 0;
		im.setRead(aIsRead);
		im.setDelivered(aIsDelivered);
		im.setXmppSyncRevision(aRevisionId);
		// The row count from this write is what the method returns.
		int rows = mImDb.updateIm(im);
		ImSession session = findSessionOf(im);
		if (session != null) {
			// The session's own copy of the message, when loaded, gets the same values.
			InstantMessage known = session.getInstantMessageById(aMessageUri);
			if (known != null) {
				known.setRead(aIsRead);
				known.setDelivered(aIsDelivered);
				known.setXmppSyncRevision(aRevisionId);
			}
			// Asks the database for the session's unread count after the change.
			mImDb.getNoOfUnreadMsgs(session);
			fireSessionListChanged();
		}
		return rows;
	}

	@Override
	public int updateMsgServerAndRevIds(String aMessageUri, long aServerId, long aRevisionId) {
		// Looks the message up the same way as updateMessageData, but writes to the database last
		// and tells no observer.
		InstantMessage im = mImDb.getImByExtId(aMessageUri);
		if (im == null)
			return 0;
		im.setXmppServerId(aServerId);
		im.setXmppSyncRevision(aRevisionId);
		ImSession session = findSessionOf(im);
		if (session != null) {
			InstantMessage known = session.getInstantMessageById(aMessageUri);
			if (known != null) {
				known.setXmppServerId(aServerId);
				known.setXmppSyncRevision(aRevisionId);
			}
		}
		return mImDb.updateIm(im);
	}

	/**
	 * Returns the session in the map under the message's key when there is one, else the message's
	 * own session, and null when the message has none.
	 */
	private ImSession findSessionOf(InstantMessage aIm) {
		ImSession s = aIm.getImSession();
		if (s == null)
			return null;
		ImSession known = mSessions.get(ImpsUtils.getImSessionKey(s));
		return known != null ? known : s;
	}

	@Override
	public ReentrantLock getImUpdateLock() {
		return mImUpdateLock;
	}

	@Override
	public void updateImSessionsData(ArrayList<InstantMessage> aIms, ArrayList<Integer> aImSesions, boolean aIsMarkedAsRead) {
		if (aIms == null)
			return;
		// aImSesions holds unread counts that line up with aIms by index. If it is shorter, the
		// sessions of the later messages keep their counts: three messages with two counts leave
		// the third message's session counter unchanged.
		for (int i = 0; i < aIms.size(); i++) {
			InstantMessage im = aIms.get(i);
			ImSession session = im.getImSession();
			if (session == null)
				continue;
			mImDb.createOrUpdateIm(im);
			session.updateImInSession(im);
			if (aImSesions != null && i < aImSesions.size())
				session.setNumberOfUnreadMessages(aImSesions.get(i));
			// putIfAbsent keeps any session object that is already in the map under that key.
			mSessions.putIfAbsent(ImpsUtils.getImSessionKey(session), session);
		}
		Log.d(LOG_TAG, "updateImSessionsData " + aIms.size() + " initial: " + aIsMarkedAsRead);
		fireSessionListChanged();
		fireUnreadUpdated(ESessionType.eIM, false);
	}

	@Override
	public void updateMessagesData(ArrayList<InstantMessage> aUri) {
		if (aUri == null)
			return;
		// Each session is collected once, however many messages of the page it received.
		Set<ImSession> fetchedInto = new HashSet<>();
		for (InstantMessage im : aUri) {
			storeUpdatedMessage(im, false);
			if (im.getImSession() != null)
				fetchedInto.add(im.getImSession());
		}
		for (ImSession session : fetchedInto)
			session.sortMessageList(); // once for the page, which came unsorted (newest first)
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessagesAddedToSession();
			}
		});
		fireSessionListChanged();
		fireUnreadUpdated(ESessionType.eIM, false);
	}

	@Override
	public void updateMessageData(InstantMessage aInstantMessage) {
		if (aInstantMessage == null)
			return;
		storeUpdatedMessage(aInstantMessage, true);
		fireSessionListChanged();
		// The message must carry a session here, since its type picks which counter is sent.
		fireUnreadUpdated(aInstantMessage.getImSession().getSessionType(), false);
	}

	/**
	 * Writes to the database before updating the session, so the count read back from the database
	 * includes this message.
	 */
	private void storeUpdatedMessage(InstantMessage aIm, boolean aShouldResort) {
		ImSession session = aIm.getImSession();
		mImDb.createOrUpdateIm(aIm);
		if (session != null) {
			session.updateImInSession(aIm, aShouldResort);
			mImDb.getNoOfUnreadMsgs(session);
		}
	}

	/* ****************************** read state and counters ****************************** */

	@Override
	public void markImSessionAsRead(ImSession aImSession) {
		markImSessionAsRead(aImSession, false);
	}

	@Override
	public void markImSessionAsRead(ImSession aSession, boolean aMarkEveryThing) {
		if (aSession == null)
			return;
		final ImSession session = aSession;
		List<InstantMessage> unread = session.getUnreadMessages();
		// Reports the larger of the loaded unread messages and the session counter, since not
		// every unread message has to be loaded: two loaded unread messages and a counter of five
		// report five.
		final int count = Math.max(unread.size(), session.getNumberOfUnreadMessages());
		for (InstantMessage im : unread)
			im.setRead(true);
		mImDb.markConversationAsRead(session);
		// With aMarkEveryThing the outgoing messages are marked read in the database as well.
		if (aMarkEveryThing)
			mImDb.markOutgoingMessagesAsRead(session);
		session.resetUnreadMessages();
		// The remote sync is told after the counter has been reset.
		mRemoteSync.updateImConversation(session);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionRead(session, count);
			}
		});
		if (!unread.isEmpty()) {
			// Copied because fire may run the action later on the main thread, after the session's
			// list has changed.
			final List<InstantMessage> cancelled = new ArrayList<InstantMessage>(unread);
			fire(new INotificationAction<IImCtrlObserver>() {
				@Override
				public void execute(IImCtrlObserver aObserver) {
					aObserver.onCancelUnreadMessages(cancelled);
				}
			});
		}
		fireUnreadUpdated(session.getSessionType(), false);
	}

	@Override
	public void markInstantMessageAsRead(InstantMessage aIm) {
		setReadState(aIm, true);
	}

	@Override
	public void markInstantMessageAsUnread(InstantMessage aIm) {
		setReadState(aIm, false);
	}

	private void setReadState(final InstantMessage aIm, boolean aRead) {
		// Nothing happens when the message already has that state, so a single change never moves
		// a counter twice.
		if (aIm == null || aIm.isRead() == aRead)
			return;
		aIm.setRead(aRead);
		mImDb.updateImReadState(aIm);
		mRemoteSync.updateMessage(aIm);
		ImSession session = aIm.getImSession();
		if (session != null) {
			// Reading lowers the counter but never below zero; unreading adds one.
			if (aRead)
				session.setNumberOfUnreadMessages(Math.max(0, session.getNumberOfUnreadMessages() - 1));
			else
				session.addUnreadMessage();
		}
		// Only reading is reported for each message; unreading only updates the counters.
		if (aRead) {
			fire(new INotificationAction<IImCtrlObserver>() {
				@Override
				public void execute(IImCtrlObserver aObserver) {
					aObserver.onMessageRead(aIm);
				}
			});
		}
		// Without a session, the current filter type picks the counter.
		fireUnreadUpdated(session != null ? session.getSessionType() : mSessionType, false);
	}

	@Override
	public HashMap<ImSession, List<InstantMessage>> getUnreadMessagesPerSession() {
		// Passes on to the database query whether IM and SMS are enabled.
		return mImDb.getUnreadMessagesPerSession(ImpsUtils.isImpsEnabled(), ImpsUtils.isSmsEnabled());
	}

	@Override
	public int getNoOfUnreadMsgs() {
		// The sum of the two per-type counts, each read from the database.
		return getNoOfUnreadMsgs(ESessionType.eIM) + getNoOfUnreadMsgs(ESessionType.eSMS);
	}

	@Override
	public int getNoOfUnreadMsgs(ESessionType aType) {
		return mImDb.getNoOfUnreadMessages(aType);
	}

	@Override
	public int getNoOfUnreadSessions(ESessionType aType) {
		return mImDb.getNoOfUnreadSessions(aType);
	}

	@Override
	public ImSession getLastUnreadMessageSession(ESessionType aChatsTab) {
		// Picks the session with the newest last message date among the non-deleted sessions of
		// that type with a positive counter, and null when there is none. On equal dates the first
		// one found is kept.
		ImSession last = null;
		for (ImSession session : mSessions.values()) {
			if (session.getSessionType() != aChatsTab || session.isSessionDeleted() || session.getNumberOfUnreadMessages() <= 0)
				continue;
			if (last == null || session.getLastMessageDate().after(last.getLastMessageDate()))
				last = session;
		}
		return last;
	}

	private InstantMessage getLastUnreadMessage(ESessionType aChatsTab) {
		ImSession session = getLastUnreadMessageSession(aChatsTab);
		if (session == null)
			return null;
		List<InstantMessage> unread = session.getUnreadMessages();
		// Returns the last of the loaded unread messages; when none are loaded but the counter is
		// positive, the session's last message stands in.
		if (!unread.isEmpty())
			return unread.get(unread.size() - 1);
		return session.getLastMessage();
	}

	@Override
	public String getLastUnreadMessageBodyText(ESessionType aChatsTab) {
		InstantMessage im = getLastUnreadMessage(aChatsTab);
		return im != null ? im.getMessage() : "";
	}

	@Override
	public String getLastUnreadMessageDisplayName(ESessionType aChatsTab) {
		InstantMessage im = getLastUnreadMessage(aChatsTab);
		if (im == null)
			return "";
		// Names are tried in order: the sender's display name, then the session's nickname, then
		// its remote address; with no message at all the result is "".
		if (!TextUtils.isEmpty(im.getSenderDisplayName()))
			return im.getSenderDisplayName();
		ImSession session = im.getImSession();
		String name = session.getNickname();
		return TextUtils.isEmpty(name) ? session.getRemoteAddress() : name;
	}

	/* ****************************** messages ****************************** */

	@Override
	public List<InstantMessage> getMessages4Session(ImSession aSession) {
		if (aSession == null)
			return new ArrayList<InstantMessage>();
		// Loads the history from the database once, and only for sessions that are stored and have
		// a positive id; other sessions return only what is in memory.
		if (!aSession.areMessagesLoaded() && aSession.getId() > 0 && aSession.shouldSaveInDb()) {
			mImDb.getAllConversationMessages(aSession);
			aSession.setMessagesLoaded(true);
		}
		// A read-only view of the session's messages.
		return aSession.getReadOnlyList();
	}

	@Override
	public InstantMessage getInstantMessageByID(long aInstantMessageId) {
		return mImDb.getImById(aInstantMessageId);
	}

	@Override
	public boolean deleteMessage(long aImId) {
		// The session's loaded copy replaces the database copy, so the object removed from the
		// session is the one the session actually holds.
		InstantMessage im = mImDb.getImById(aImId);
		if (im == null)
			return false;
		ImSession session = findSessionOf(im);
		if (session != null) {
			InstantMessage known = session.getInstantMessageById(im.getExternalId());
			if (known != null)
				im = known;
		}
		return deleteMessage(im);
	}

	@Override
	public boolean deleteMessage(final InstantMessage aInstantMessage) {
		if (aInstantMessage == null)
			return false;
		// The database delete, the remote sync and the session removal all run; the result is true
		// when either the database delete or the session removal succeeded.
		boolean rc = mImDb.deleteIm(aInstantMessage);
		mRemoteSync.updateMessage(aInstantMessage);
		ImSession session = aInstantMessage.getImSession();
		if (session != null)
			rc = session.deleteImFromSession(aInstantMessage) || rc;
		// Once its handle is gone, a late SDK event for this message finds nothing and is ignored.
		if (!TextUtils.isEmpty(aInstantMessage.getMsgHandle()))
			mPendingMessages.remove(aInstantMessage.getMsgHandle());
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageDeleted(aInstantMessage);
			}
		});
		fireSessionListChanged();
		return rc;
	}

	@Override
	public boolean sendMessage(final InstantMessage aInstantMessage) {
		if (aInstantMessage == null || aInstantMessage.getImSession() == null)
			return false;
		ImSession session = aInstantMessage.getImSession();
		String key = ImpsUtils.getImSessionKey(session);
		// Sending into a deleted session revives it with a new database row.
		if (session.isSessionDeleted()) {
			session.setDeleted(false);
			mImDb.createImConversation(session);
		}
		// Registers a session that the caller built but that the map does not hold yet.
		mSessions.putIfAbsent(key, session);
		// An empty or "0" external id is replaced: group chats get a broadcast unique id built
		// from the account id, other sessions a random UUID.
		if (TextUtils.isEmpty(aInstantMessage.getExternalId()) || "0".equals(aInstantMessage.getExternalId()))
			aInstantMessage.setExternalId(session.isGroupChat()
					? ImpsUtils.getBroadcastUniqueId(session.getAccountId(), null) : UUID.randomUUID().toString());
		// A Local message is a notice shown in this conversation only: it is kept, never sent.
		boolean local = aInstantMessage.getMessageType() == EInstantMessageType.Local;
		// The user's own message counts as read, and every message except a Local one starts out
		// pending.
		aInstantMessage.setRead(true);
		aInstantMessage.setPending(!local);
		// The history is loaded first: loaded later, it would replace this message with its stored copy.
		getMessages4Session(session);
		session.addImToSession(aInstantMessage);
		// Sessions that are not saved, such as the collaboration room, keep the message in memory
		// only.
		if (session.shouldSaveInDb())
			mImDb.createImMessage(aInstantMessage);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageQueued(aInstantMessage);
			}
		});
		fireSessionListChanged();
		// A Local message counts as sent without going through dispatch; for every other message
		// the result is dispatch's.
		return local || dispatch(aInstantMessage);
	}

	@Override
	public boolean resendFailedMessage(InstantMessage aInstantMessage) {
		if (aInstantMessage == null || aInstantMessage.getImSession() == null)
			return false;
		// The error state is cleared and the database written before dispatch, which writes again
		// if it fails.
		aInstantMessage.setErrorType(EImErrorType.eNoError);
		aInstantMessage.setSipError(null);
		aInstantMessage.setPending(true);
		aInstantMessage.setSent(false);
		mImDb.updateIm(aInstantMessage);
		return dispatch(aInstantMessage);
	}

	/** Hands the message to the SDK. A message the SDK can't take fails at once. */
	private boolean dispatch(final InstantMessage aIm) {
		// Handles get a prefix by API ("xmpp:", "muc:", "sip:") so that handles from different
		// APIs never share a key in mPendingMessages; the event handlers rebuild the key with the
		// same prefix. A null handle, including when the account has no SDK account, fails the
		// message as eClientError.
		ImSession session = aIm.getImSession();
		Account account = session.getAccount();
		RegistrationManager regMngr = SipStackManager.getInstance().getRegistrationManager();
		String handle = null;
		try {
			if (account.getType() == EAccountType.Xmpp) {
				XmppAccount xmppAccount = regMngr.getXmppAccount(account);
				if (xmppAccount != null) {
					if (session.isGroupChat()) {
						XmppMultiUserChat muc = mMucs.get(ImpsUtils.getImSessionKey(session));
						// Without a joined, active room the text is parked and true is returned;
						// the message stays pending with no handle until onMultiUserChatReady
						// dispatches it.
						if (muc == null || !session.getMUCRoomActive()) {
							// Sent once the room is ready.
							session.setPendingMUCMsg(aIm.getMessage());
							return true;
						}
						handle = "muc:" + muc.sendMessage(aIm.getMessage());
					}
					else {
						handle = "xmpp:" + getOrStartChat(session, xmppAccount).sendMessage(aIm.getMessage());
					}
				}
			}
			else {
				SipAccount sipAccount = regMngr.getSipAccount(account);
				if (sipAccount != null) {
					SipInstantMessageApi api = getSipImApi(sipAccount);
					if (session.isGroupChat()) {
						// SIP has no rooms: the message goes to each participant.
						SipInstantMessage last = null;
						// Each participant is sent a separate message, and only the handle of the
						// last send is kept, so only that send's result reaches this message.
						for (String party : session.getFullyQualifiedParticipants())
							last = api.sendMessage(ImpsUtils.toSipAddress(party), aIm.getMessage(), SIP_IM_MIME);
						if (last != null)
							handle = "sip:" + last.handle();
					}
					else {
						// The remote address loses its SIP form and gets the account's domain,
						// then becomes a SIP address again.
						String to = ImpsUtils.getAddressWithDomain(ImpsUtils.unSipAddress(session.getRemoteAddress()), account.getStr(EAccSetting.Domain));
						SipInstantMessage msg = api.sendMessage(ImpsUtils.toSipAddress(to), aIm.getMessage(), SIP_IM_MIME);
						if (msg != null)
							handle = "sip:" + msg.handle();
					}
				}
			}
		}
		catch (Exception e) {
			// Any SDK exception is handled as a failure, just as if no handle had come back.
			Log.e(LOG_TAG, "dispatch - SDK error", e);
			handle = null;
		}
		if (handle == null) {
			messageFailed(aIm, EImErrorType.eClientError);
			return false;
		}
		aIm.setMsgHandle(handle);
		// The message stays here until the success or failure event for this handle arrives.
		mPendingMessages.put(handle, aIm);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageSend(aIm);
			}
		});
		return true;
	}

	private SipInstantMessageApi getSipImApi(SipAccount aSipAccount) {
		SipInstantMessageApi api = SipInstantMessageApi.get(aSipAccount);
		// Adds this controller only when it is not yet a handler, so the API's handler list holds
		// it once.
		if (!api.getHandlers().contains(this))
			api.addHandler(this);
		return api;
	}

	private XmppChat getOrStartChat(ImSession aSession, XmppAccount aXmppAccount) {
		// Keeps one chat per session key: on first use the chat is created, given the remote
		// address with the account's domain, started and stored.
		String key = ImpsUtils.getImSessionKey(aSession);
		XmppChat chat = mXmppChats.get(key);
		if (chat == null) {
			chat = XmppApiChat.get(aXmppAccount).createChat();
			chat.addParticipant(ImpsUtils.getAddressWithDomain(aSession.getRemoteAddress(), aSession.getAccount().getStr(EAccSetting.Domain)));
			chat.start();
			mXmppChats.put(key, chat);
		}
		return chat;
	}

	private void messageSent(final InstantMessage aIm, String aServerId) {
		aIm.setPending(false);
		aIm.setSent(true);
		aIm.setDelivered(true);
		aIm.deliverMessage();
		// When the SDK gives a different server id, the database row gets it while the message
		// still carries the old id; the message then takes the new id and the session's id map is
		// rebuilt.
		if (!TextUtils.isEmpty(aServerId) && !aServerId.equals(aIm.getExternalId())) {
			mImDb.updateExternalId(aServerId, aIm);
			aIm.setExternalId(aServerId);
			// the session finds its messages by external id: map them again, this one under the SDK's
			aIm.getImSession().setAllSessionMessages(new ArrayList<InstantMessage>(aIm.getImSession().getReadOnlyList()));
		}
		mImDb.updateIm(aIm);
		// The remote sync receives the message after its final id is stored.
		mRemoteSync.syncNewMessage(aIm);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.OnMessageDelivered(aIm);
			}
		});
	}

	private void messageFailed(final InstantMessage aIm, EImErrorType aError) {
		aIm.setPending(false);
		aIm.setSent(false);
		aIm.setErrorType(aError);
		// Only stored sessions have a row to update; observers are told either way.
		if (aIm.getImSession() != null && aIm.getImSession().shouldSaveInDb())
			mImDb.updateIm(aIm);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageDeliveryFailed(aIm);
			}
		});
	}

	@Override
	public boolean sendTypingNotification(ImSession aReceivingSession, boolean aIsGroupChat) {
		// Typing notices go only over XMPP. A room needs its existing room object, while a
		// one-to-one session may start a chat here. Returns false when nothing was sent.
		if (aReceivingSession == null || aReceivingSession.getAccountType() != EAccountType.Xmpp)
			return false;
		String key = ImpsUtils.getImSessionKey(aReceivingSession);
		if (aIsGroupChat) {
			XmppMultiUserChat muc = mMucs.get(key);
			if (muc == null)
				return false;
			muc.setIsComposingMessage(true);
			return true;
		}
		XmppAccount xmppAccount = SipStackManager.getInstance().getRegistrationManager().getXmppAccount(aReceivingSession.getAccount());
		if (xmppAccount == null)
			return false;
		getOrStartChat(aReceivingSession, xmppAccount).setIsComposingMessage(true);
		return true;
	}

	@Override
	public boolean notifyMessageDisplayed(InstantMessage aIm) {
		if (aIm == null || aIm.getImSession() == null)
			return false;
		// The message is marked read even when no receipt can go out; false is then returned for a
		// missing chat, a non-XMPP account or an empty external id.
		markInstantMessageAsRead(aIm);
		ImSession session = aIm.getImSession();
		XmppChat chat = mXmppChats.get(ImpsUtils.getImSessionKey(session));
		if (chat == null || session.getAccountType() != EAccountType.Xmpp || TextUtils.isEmpty(aIm.getExternalId()))
			return false;
		chat.notifyMessageDisplayed(aIm.getExternalId());
		return true;
	}

	@Override
	public void test(ImSession aImSession) {
		// Diagnostics only: logs the session's key, id, counters, the database unread count and
		// the room state.
		if (aImSession == null)
			return;
		Log.d(LOG_TAG, "test - session " + ImpsUtils.getImSessionKey(aImSession)
				+ " id: " + aImSession.getId()
				+ " messages: " + aImSession.getNumberOfTotalMessages()
				+ " unread: " + aImSession.getNumberOfUnreadMessages()
				+ " unread in db: " + mImDb.getNoOfUnreadMsgs(aImSession)
				+ " group: " + aImSession.isGroupChat()
				+ " room active: " + aImSession.getMUCRoomActive());
	}

	/* ****************************** group chat ****************************** */

	@Override
	public ImSession startGroupChatSession(String aAccountNameOfTheUser, String aAccountName, String aGcAndSubsKey, ESessionType aSessionType) {
		Account account = mAccountsCtrl.getAccount(aAccountNameOfTheUser);
		if (account == null) {
			Log.e(LOG_TAG, "startGroupChatSession - no account " + aAccountNameOfTheUser);
			return null;
		}
		// The room id is a broadcast unique id built from the user name, with each ':' turned into
		// '-'.
		String id = ImpsUtils.getBroadcastUniqueId(account.getStr(EAccSetting.UserName), null).replace(':', '-');
		// When no room server is known for the XMPP domain, learning is started before the server
		// is asked for again.
		if (account.getType() == EAccountType.Xmpp && ImpsUtils.getGroupChatServer(account.getStr(EAccSetting.Domain)) == null)
			ImpsUtils.onLearnGroupChatSupport(account.getStr(EAccSetting.Domain), null, false);
		// XMPP rooms are named "id@server"; SIP rooms are the bare id.
		String room = account.getType() == EAccountType.Xmpp
				? id + "@" + ImpsUtils.getGroupChatServer(account.getStr(EAccSetting.Domain))
				: id;
		ImSession session = new ImSession(account, room, aSessionType);
		session.setMUCRoom(room);
		session.setRemoteName(aAccountName);
		mImDb.createImConversation(session);
		// The room session is stored and listed before it exists on any server; createMUCRoom
		// makes it live.
		mSessions.put(ImpsUtils.getImSessionKey(session), session);
		fireSessionListChanged();
		return session;
	}

	@Override
	public boolean createMUCRoom(ImSession aSession) {
		if (aSession == null || aSession.getMUCRoom() == null)
			return false;
		Account account = aSession.getAccount();
		if (account.getType() != EAccountType.Xmpp) {
			// SIP group chats are broadcast: the room exists as soon as it is made here.
			aSession.setMUCRoomCreatedOnServer(true);
			aSession.setMUCRoomActive(true);
			// Invitees gathered before creation become participants, and the list is then cleared.
			if (aSession.getInviteesBeforeCreation() != null) {
				for (String invitee : new ArrayList<String>(aSession.getInviteesBeforeCreation()))
					aSession.addRemoveParticipant(invitee, null, true, false, false);
			}
			aSession.addRemoveInviteesBeforeCreation(null, false);
			fireRoomActivated(aSession);
			return true;
		}
		// For XMPP the join is only requested here; onMultiUserChatReady later marks the room
		// created and active.
		return joinRoom(aSession, "");
	}

	private boolean joinRoom(ImSession aSession, String aPassword) {
		XmppAccount xmppAccount = SipStackManager.getInstance().getRegistrationManager().getXmppAccount(aSession.getAccount());
		if (xmppAccount == null)
			return false;
		String key = ImpsUtils.getImSessionKey(aSession);
		// An existing room object under the key is reused for the join.
		XmppMultiUserChat muc = mMucs.get(key);
		if (muc == null) {
			muc = XmppApiMultiUserChat.get(xmppAccount).create();
			mMucs.put(key, muc);
		}
		// The account's user name serves as the nickname in the room.
		muc.join(aSession.getMUCRoom(), aSession.getAccount().getStr(EAccSetting.UserName), aPassword);
		return true;
	}

	@Override
	public boolean sendGcInvite(ImSession aSession, String aMemberId) {
		if (aSession == null || TextUtils.isEmpty(aMemberId))
			return false;
		// The member is listed as a participant at once. On XMPP, until the room exists on the
		// server, the member is queued as an invitee for onMultiUserChatReady and false is
		// returned.
		aSession.addRemoveParticipant(aMemberId, null, true, false, false);
		if (aSession.getAccountType() != EAccountType.Xmpp)
			return true;
		XmppMultiUserChat muc = mMucs.get(ImpsUtils.getImSessionKey(aSession));
		if (muc == null || !aSession.getMUCRoomCreatedOnServer()) {
			aSession.addRemoveInviteesBeforeCreation(aMemberId, true);
			return false;
		}
		// The member id gets the account's domain before the invitation is sent.
		muc.invite(ImpsUtils.getAddressWithDomain(aMemberId, aSession.getAccount().getStr(EAccSetting.Domain)), "");
		return true;
	}

	@Override
	public String learningRoomStatus(String aRoomId, int aCount) {
		// Gives null when no session has this key, external id or room. Counts 1 and 2 join the
		// room again, any other count only marks it active, and the session's key is returned.
		ImSession session = getImSessionByKey(aRoomId);
		if (session == null)
			return null;
		if (aCount == 1 || aCount == 2)
			joinRoom(session, "");
		else
			session.setMUCRoomActive(true);
		return ImpsUtils.getImSessionKey(session);
	}

	/** The live session map; the SMS sync tasks change it while holding the IM update lock. */
	public ConcurrentHashMap<String, ImSession> getSessionMap() {
		return mSessions;
	}

	/** Tells the observers that sessions were changed outside this controller (by the SMS sync). */
	public void sessionsChanged() {
		fireSessionListChanged();
		fireUnreadUpdated(ESessionType.eSMS, false);
		fireUnreadUpdated(ESessionType.eIM, false);
	}

	public void updateGroupChatConversationParticipants(ImSession aSession) {
		// Only stored sessions that have a database row are written.
		if (aSession != null && aSession.shouldSaveInDb() && aSession.getId() > 0)
			mImDb.updateGroupChatConversationParticipants(aSession);
	}

	@Override
	public ImSession getCollabConference() {
		return mCollabConference;
	}

	@Override
	public void createCollabConference(Account aAccount, String aPerm, String aConfPassword) {
		// aPerm is the user's name in the room, aConfPassword the room's JID.
		if (aAccount == null || TextUtils.isEmpty(aConfPassword))
			return;
		// At most one collaboration room exists, so the previous one is left first.
		leaveCollabConference();
		ImSession session = new ImSession(aAccount, aConfPassword, ESessionType.eIM);
		session.setMUCRoom(aConfPassword);
		session.setCollabSession(true);
		// The session is kept in memory only and joined at once with an empty password.
		session.setSaveInDb(false);
		session.setRemoteName(aPerm);
		mImDb.createImConversation(session);
		mSessions.put(ImpsUtils.getImSessionKey(session), session);
		mCollabConference = session;
		joinRoom(session, "");
		fireSessionListChanged();
	}

	@Override
	public void leaveCollabConference() {
		ImSession session = mCollabConference;
		if (session == null)
			return;
		// Cleared first, so a second call returns at once.
		mCollabConference = null;
		String key = ImpsUtils.getImSessionKey(session);
		XmppMultiUserChat muc = mMucs.remove(key);
		if (muc != null)
			muc.leave("");
		// The session leaves the map and its room is marked inactive.
		mSessions.remove(key);
		session.setMUCRoomActive(false);
		fireSessionListChanged();
	}

	private void fireRoomActivated(final ImSession aSession) {
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMUCRoomActivated(aSession);
			}
		});
	}

	/* ****************************** incoming ****************************** */

	private void messageArrived(ImSession aSession, String aFrom, String aSenderName, String aText, String aExternalId) {
		// A message arriving without an SDK id gets a random UUID as its external id.
		if (aSession == null)
			return;
		final InstantMessage im = new InstantMessage(aSession, EInstantMessageType.Incoming, aText);
		im.setExternalId(TextUtils.isEmpty(aExternalId) ? UUID.randomUUID().toString() : aExternalId);
		if (!TextUtils.isEmpty(aFrom))
			im.setRemoteAddress(aFrom);
		if (!TextUtils.isEmpty(aSenderName))
			im.setSenderDisplayName(aSenderName);
		im.setRead(false);
		// The lock covers reviving, adding, counting and storing, so the SMS sync, which takes the
		// same lock, cannot change the map midway.
		mImUpdateLock.lock();
		try {
			if (aSession.isSessionDeleted()) {
				aSession.setDeleted(false);
				mImDb.createImConversation(aSession);
				mSessions.put(ImpsUtils.getImSessionKey(aSession), aSession);
			}
			if (!aSession.addImToSession(im))
				return; // already known
			// Typing stops once a message from the remote side arrives.
			aSession.setUserTyping(false);
			aSession.addUnreadMessage();
			if (aSession.shouldSaveInDb())
				mImDb.createImSkipIfExists(im);
		}
		finally {
			mImUpdateLock.unlock();
		}
		// The sync and the observers run after the lock is released.
		mRemoteSync.syncNewMessage(im);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageReceived(im);
			}
		});
		fireSessionListChanged();
		// true marks the change as caused by an incoming message.
		fireUnreadUpdated(aSession.getSessionType(), true);
		// Read from the database here, before the action may be posted to the main thread.
		final HashMap<ImSession, List<InstantMessage>> unread = getUnreadMessagesPerSession();
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onUnreadMessages(unread, true);
			}
		});
	}

	private void typingChanged(final ImSession aSession, boolean aTyping) {
		if (aSession == null)
			return;
		aSession.setUserTyping(aTyping);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onUserTyping(aSession);
			}
		});
	}

	private String accountIdOf(XmppAccount aXmppAccount) {
		// Maps the SDK account back to the app's account; null when it is unknown, and callers
		// then drop the event.
		Account account = SipStackManager.getInstance().getRegistrationManager().getAccount(aXmppAccount);
		return account != null ? account.getStr(EAccSetting.Nickname) : null;
	}

	/**
	 * A linear search by identity over the chat map; null when the chat was never registered or
	 * has since been removed.
	 */
	private ImSession sessionOfChat(XmppChat aChat) {
		for (java.util.Map.Entry<String, XmppChat> entry : mXmppChats.entrySet()) {
			if (entry.getValue() == aChat)
				return mSessions.get(entry.getKey());
		}
		return null;
	}

	private ImSession sessionOfMuc(XmppMultiUserChat aMuc) {
		for (java.util.Map.Entry<String, XmppMultiUserChat> entry : mMucs.entrySet()) {
			if (entry.getValue() == aMuc)
				return mSessions.get(entry.getKey());
		}
		return null;
	}

	/* XmppChatHandler */

	public void onNewChat(XmppChat aChat, Xmppchat.XmppChatEvents.NewChatEvent aEvent) {
		// A chat opened by the remote side gets its session and is registered under that session's
		// key, so later events on the chat map back to it.
		String accId = accountIdOf(aChat.getApi().getAccount());
		if (accId == null)
			return;
		String remote = ImpsUtils.removeDomainFromAddress(ImpsUtils.getRemoteAddress(aEvent.getRemoteAddress()));
		ImSession session = getOrCreateImSesion(accId, remote, null, null, null, ESessionType.eIM, false, true, null);
		if (session != null)
			mXmppChats.put(ImpsUtils.getImSessionKey(session), aChat);
	}

	public void onNewMessage(XmppChat aChat, Xmppchat.XmppChatEvents.NewMessageEvent aEvent) {
		ImSession session = sessionOfChat(aChat);
		String from = ImpsUtils.removeDomainFromAddress(ImpsUtils.getRemoteAddress(aEvent.getFrom()));
		// A message on a chat not yet registered registers it, as onNewChat does.
		if (session == null) {
			String accId = accountIdOf(aChat.getApi().getAccount());
			if (accId == null)
				return;
			session = getOrCreateImSesion(accId, from, null, null, null, ESessionType.eIM, false, true, null);
			if (session == null)
				return;
			mXmppChats.put(ImpsUtils.getImSessionKey(session), aChat);
		}
		// The session is keyed by the sender's user part, but the message keeps the full sender
		// address.
		messageArrived(session, ImpsUtils.getRemoteAddress(aEvent.getFrom()), null, aEvent.getText(), aEvent.getMessageId());
	}

	public void onIsComposingMessage(XmppChat aChat, Xmppchat.XmppChatEvents.IsComposingMessageEvent aEvent) {
		typingChanged(sessionOfChat(aChat), aEvent.isComposing());
	}

	public void onSendMessageSuccess(XmppChat aChat, Xmppchat.XmppChatEvents.SendMessageSuccessEvent aEvent) {
		// Uses the same "xmpp:" prefix that dispatch gave the handle.
		InstantMessage im = mPendingMessages.remove("xmpp:" + aEvent.getMessage());
		if (im != null)
			messageSent(im, aEvent.getMessageId());
	}

	public void onSendMessageFailure(XmppChat aChat, Xmppchat.XmppChatEvents.SendMessageFailureEvent aEvent) {
		InstantMessage im = mPendingMessages.remove("xmpp:" + aEvent.getMessage());
		if (im != null)
			messageFailed(im, EImErrorType.eServerError);
	}

	public void onMessageDisplayed(XmppChat aChat, Xmppchat.XmppChatEvents.MessageDisplayedEvent aEvent) {
		ImSession session = sessionOfChat(aChat);
		if (session == null)
			return;
		// The receipt names a message by its external id; unknown ids are ignored.
		final InstantMessage im = session.getInstantMessageById(aEvent.getMessageId());
		if (im == null)
			return;
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.OnRemoteMessageDisplayed(im);
			}
		});
	}

	public void onChatEnded(XmppChat aChat, Xmppchat.XmppChatEvents.ChatEndedEvent aEvent) {
		ImSession session = sessionOfChat(aChat);
		if (session != null) {
			// The chat is dropped so that the next send starts a new one, and typing is cleared.
			mXmppChats.remove(ImpsUtils.getImSessionKey(session));
			typingChanged(session, false);
		}
	}

	/* XmppMultiUserChatHandler */

	public void onMultiUserChatReady(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent aEvent) {
		// The room now exists and is active: queued invitees are invited with the account's
		// domain, and the queue is cleared.
		ImSession session = sessionOfMuc(aMuc);
		if (session == null)
			return;
		session.setMUCRoomCreatedOnServer(true);
		session.setMUCRoomActive(true);
		String domain = session.getAccount().getStr(EAccSetting.Domain);
		if (session.getInviteesBeforeCreation() != null) {
			for (String invitee : new ArrayList<String>(session.getInviteesBeforeCreation()))
				aMuc.invite(ImpsUtils.getAddressWithDomain(invitee, domain), "");
		}
		session.addRemoveInviteesBeforeCreation(null, false);
		String pending = session.getPendingMUCMsg();
		if (!TextUtils.isEmpty(pending)) {
			session.setPendingMUCMsg(null);
			boolean queued = false;
			// Pending outgoing messages of the room go out now; only when there are none is the
			// parked text sent as a new message.
			for (InstantMessage im : new ArrayList<InstantMessage>(session.getReadOnlyList())) {
				if (im.isPending() && im.getMessageType() == EInstantMessageType.Outgoing) {
					dispatch(im);
					queued = true;
				}
			}
			// The conversation screen leaves the text that made the room as the pending message.
			if (!queued)
				sendMessage(new InstantMessage(session, EInstantMessageType.Outgoing, pending));
		}
		fireRoomActivated(session);
		fireSessionListChanged();
	}

	public void onMultiUserChatInvitationReceived(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent aEvent) {
		String accId = accountIdOf(aMuc.getApi().getAccount());
		if (accId == null)
			return;
		// The room serves as both the address and the subscription key; the inviter is added as a
		// participant, and a new session's room starts inactive.
		ImSession session = getOrCreateImSesion(accId, aEvent.getRoom(), ImpsUtils.removeDomainFromAddress(aEvent.getFrom()),
				aEvent.getRoom(), null, ESessionType.eIM, true, false, null);
		if (session == null)
			return;
		// The room object is registered before joining, so its ready event finds the session.
		mMucs.put(ImpsUtils.getImSessionKey(session), aMuc);
		// The join uses the password from the invitation.
		aMuc.join(aEvent.getRoom(), session.getAccount().getStr(EAccSetting.UserName), aEvent.getPassword());
		fireSessionListChanged();
	}

	public void onMultiUserChatNewMessage(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent aEvent) {
		ImSession session = sessionOfMuc(aMuc);
		if (session == null)
			return;
		String own = session.getAccount().getStr(EAccSetting.UserName);
		// The room echoes our own messages under our nickname. The first pending outgoing message
		// with the same text whose handle is still parked is marked sent.
		if (TextUtils.equals(own, aEvent.getNickname())) {
			// Our own message reflected by the room: it has been delivered.
			for (InstantMessage im : session.getReadOnlyList()) {
				if (im.isPending() && im.getMessageType() == EInstantMessageType.Outgoing
						&& TextUtils.equals(im.getMessage(), aEvent.getText())
						&& im.getMsgHandle() != null && mPendingMessages.remove(im.getMsgHandle()) != null) {
					messageSent(im, null);
					break;
				}
			}
			return;
		}
		// Messages from other members are stored as incoming, named by their nickname.
		messageArrived(session, ImpsUtils.removeDomainFromAddress(aEvent.getJid()), aEvent.getNickname(), aEvent.getText(), aEvent.getMessageId());
	}

	public void onParticipantAdded(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent aEvent) {
		ImSession session = sessionOfMuc(aMuc);
		if (session == null)
			return;
		// Participants are keyed by their JID without the domain, together with their room
		// nickname.
		session.addRemoveParticipant(ImpsUtils.removeDomainFromAddress(aEvent.getJid()), aEvent.getNickname(), true, true, false);
		fireSessionListChanged();
	}

	public void onParticipantRemoved(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent aEvent) {
		ImSession session = sessionOfMuc(aMuc);
		if (session == null)
			return;
		session.addRemoveParticipant(ImpsUtils.removeDomainFromAddress(aEvent.getJid()), aEvent.getNickname(), false, true, false);
		fireSessionListChanged();
	}

	public void onParticipantChatStateReceived(XmppMultiUserChat aMuc, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent aEvent) {
		typingChanged(sessionOfMuc(aMuc), aEvent.isComposing());
	}

	/**
	 * The room is marked inactive, and observers get a generic error with code 0 and the SDK's
	 * text; the session they get may be null.
	 */
	public void onMultiUserChatError(XmppMultiUserChat aMuc, final Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent aEvent) {
		final ImSession session = sessionOfMuc(aMuc);
		if (session != null)
			session.setMUCRoomActive(false);
		final BriaError error = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, aEvent.getErrorText());
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onError(EImErrorType.eServerError, error, session);
			}
		});
	}

	/* SipInstantMessageHandler */

	public void onIncomingInstantMessage(SipInstantMessage aMsg, Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent aEvent) {
		// Events for an unknown account are dropped.
		Account account = SipStackManager.getInstance().getRegistrationManager().getAccount(aMsg.getApi().getAccount());
		if (account == null)
			return;
		String from = ImpsUtils.removeExtraStrFromAddress(ImpsUtils.cleanupUri(aEvent.getFrom()));
		String remote = ImpsUtils.removeDomainFromAddress(from);
		// A sender that is a phone number is an SMS when the account does SMS.
		String user = remote.startsWith("+") ? remote.substring(1) : remote;
		// A sender that is numeric after dropping one leading "+" gets an SMS session when the
		// account has SMS enabled: "+15551234" becomes "15551234", which is numeric, so eSMS,
		// while "bob" stays eIM.
		ESessionType type = ImpsUtils.isSmsEnabled(account) && Validator.isNumeric(user) ? ESessionType.eSMS : ESessionType.eIM;
		// The account id is its Nickname setting, and the session is keyed by the sender without
		// the domain.
		ImSession session = getOrCreateImSesion(account.getStr(EAccSetting.Nickname), remote, null, null, null, type, false, true, null);
		messageArrived(session, from, null, aEvent.getContent(), ImpsUtils.getSipMsgUniqueId(aMsg));
	}

	public void onOutgoingInstantMessageSuccess(SipInstantMessage aMsg, Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageSuccessEvent aEvent) {
		// Uses the same "sip:" prefix that dispatch gave the handle.
		InstantMessage im = mPendingMessages.remove("sip:" + aMsg.handle());
		if (im != null)
			messageSent(im, null);
	}

	public void onOutgoingInstantMessageFailure(SipInstantMessage aMsg, Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent aEvent) {
		InstantMessage im = mPendingMessages.remove("sip:" + aMsg.handle());
		if (im != null)
			messageFailed(im, ImpsUtils.getSipImErrorType(aEvent.getSipResponseCode()));
	}

	/* ****************************** accounts ****************************** */

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// On registration, an XMPP account learns its domain's room service and a SIP account gets
		// this controller attached to its IM API, so incoming SIP messages arrive. The listed down
		// statuses drop chats and fail pending messages; other statuses do nothing.
		EAccountStatus status = aAccount.getAccountStatus();
		if (status == EAccountStatus.Registered || status == EAccountStatus.RegisteredOutboundOnly) {
			if (aAccount.getType() == EAccountType.Xmpp) {
				// Rooms are made on the domain's conference service.
				ImpsUtils.onLearnGroupChatSupport(aAccount.getStr(EAccSetting.Domain), null, false);
			}
			else if (aAccount.getType() == EAccountType.Sip) {
				SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getSipAccount(aAccount);
				if (sipAccount != null)
					getSipImApi(sipAccount);
			}
		}
		else if (status == EAccountStatus.Unregistered || status == EAccountStatus.Deregistered
				|| status == EAccountStatus.Disabled || status == EAccountStatus.RegistrationFailed) {
			disconnectedFromAccount(aAccount);
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeObject) {
		// Sessions of removed accounts go.
		boolean changed = false;
		// ConcurrentHashMap allows removing entries while its values are being iterated.
		for (ImSession session : mSessions.values()) {
			if (mAccountsCtrl.getAccount(session.getAccountId()) == null) {
				mSessions.remove(ImpsUtils.getImSessionKey(session));
				changed = true;
			}
		}
		if (changed)
			fireSessionListChanged();
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {}

	@Override
	public void onVpnConnectionFailed(int aErrorCode, String aMessage) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVM) {}

	/* ****************************** file transfers ****************************** */

	@Override
	public void onFileTransferPending(FileTransferDataObject aFileTransfer, ImSession aImSession) {
		// A null session adds nothing. Otherwise the transfer becomes a message with a random
		// external id in a registered session, and it is stored when the session is saved.
		if (aImSession == null)
			return;
		final InstantMessage im = new InstantMessage(aImSession, aFileTransfer);
		im.setExternalId(UUID.randomUUID().toString());
		mSessions.putIfAbsent(ImpsUtils.getImSessionKey(aImSession), aImSession);
		aImSession.addImToSession(im);
		if (aImSession.shouldSaveInDb())
			mImDb.createImMessage(im);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageQueued(im);
			}
		});
		fireSessionListChanged();
	}

	@Override
	public void onFileTransferWaitingToAccept(FileTransferDataObject aFileTransfer) {
		// An incoming transfer gets an eIM session for the sender's address without the domain,
		// counts as unread and is announced as received.
		ImSession session = getOrCreateImSesion(aFileTransfer.accountId, ImpsUtils.removeDomainFromAddress(aFileTransfer.getCleanAddress()),
				null, null, null, ESessionType.eIM, false, true, null);
		if (session == null)
			return;
		final InstantMessage im = new InstantMessage(session, aFileTransfer);
		im.setExternalId(UUID.randomUUID().toString());
		im.setFileTransferState(InstantMessage.EFileTransferState.WaitingToAccept);
		session.addImToSession(im);
		session.addUnreadMessage();
		if (session.shouldSaveInDb())
			mImDb.createImMessage(im);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onMessageReceived(im);
			}
		});
		fireSessionListChanged();
		fireUnreadUpdated(ESessionType.eIM, true);
	}

	@Override
	public void onFileTransferStarted(FileTransferDataObject aFileTransfer) {
		updateFileTransfer(aFileTransfer, InstantMessage.EFileTransferState.InProgress);
	}

	@Override
	public void onFileTransferProgress(FileTransferDataObject aFileTransfer) {
		updateFileTransfer(aFileTransfer, InstantMessage.EFileTransferState.InProgress);
	}

	@Override
	public void onFileTransferCompleted(FileTransferDataObject aFileTransfer) {
		updateFileTransfer(aFileTransfer, InstantMessage.EFileTransferState.Completed);
	}

	@Override
	public void onFileTransferCanceled(FileTransferDataObject aFileTransfer) {
		updateFileTransfer(aFileTransfer, InstantMessage.EFileTransferState.Canceled);
	}

	private void updateFileTransfer(FileTransferDataObject aFileTransfer, InstantMessage.EFileTransferState aState) {
		for (ImSession session : mSessions.values()) {
			// The first session holding a message for the transfer's handle is updated and the
			// search stops; an unknown handle changes nothing.
			InstantMessage im = session.getLastFtMessage(aFileTransfer.handle);
			if (im == null)
				continue;
			im.setFileTransferState(aState);
			// Completion sets progress to 100 and records the file path when one is given.
			im.setFileProgress(aState == InstantMessage.EFileTransferState.Completed ? 100 : aFileTransfer.progress);
			if (aState == InstantMessage.EFileTransferState.Completed && aFileTransfer.filePath != null)
				im.setFilePath(aFileTransfer.filePath);
			mImDb.updateImMessageFtState(im);
			fireSessionListChanged();
			return;
		}
	}

	/* ****************************** notifications ****************************** */

	/** Observers are told on the main thread: at once when already on it, else posted there. */
	private void fire(final INotificationAction<IImCtrlObserver> aAction) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyObserver(aAction);
			return;
		}
		Post(new Runnable() {
			@Override
			public void run() {
				notifyObserver(aAction);
			}
		});
	}

	private void fireSessionListChanged() {
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		});
	}

	private void fireUnreadUpdated(final ESessionType aType, final boolean aIncoming) {
		// The counts are read from the database now, on the calling thread, so observers get the
		// values as they were at this call.
		final int messages = getNoOfUnreadMsgs(aType);
		final int sessions = getNoOfUnreadSessions(aType);
		fire(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onUnreadMessageNumberUpdated(messages, sessions, aType, aIncoming);
			}
		});
	}
}
