/*
 * Stands between the IM screens and the IM controller. Most IImUICtrlEvents calls go straight to
 * the controller's events object, and the controller's and accounts UI controller's callbacks come
 * back here and are passed on to IImUICtrlObserver screens through notifyObserver. The one piece
 * of shared state is the last session: the send and start calls and setLastIMSession set it,
 * deletes clear it, and it is the target of sendTypingNotification and sendFile. The constructor
 * attaches to two observables and onUiCtrlShutDown detaches from both before telling the screens.
 */
package com.lanvino.voip.uicontroller.im;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferDataObject;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The IM screens' side of the IM controller: passes their requests on, keeps the session the user
 * last worked with and the voice input, and passes the controller's events on to the screens.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>
	implements IImUICtrlEvents, IImCtrlObserver, IAccountsUiCtrlObserver, IUIBaseType.Im
{
	private static final String LOG_TAG = "ImUICtrl";

	private final UIController mUIController;
	private final IController mCtrl;
	/**
	 * Events interface of the IM controller, fetched once in the constructor; every forwarding
	 * method and fireUnreadNumber call through it.
	 */
	private final IImCtrlEvents mImCtrl;

	/**
	 * Session the user worked with last. sendMessage, startImSession, startGroupChatSession and
	 * setLastIMSession set it, and deleting or being told of the deletion of that same object
	 * clears it. While it is null, sendTypingNotification returns false and sendFile only logs.
	 */
	private ImSession mLastIMSession;
	/**
	 * Flag only stored and handed back for the screens; nothing else in this class reads it.
	 */
	private boolean mRestoreSmsScreen;
	/**
	 * First recognition result from setVoiceInputResult, kept until it is replaced or read with
	 * clearing; null when there is none.
	 */
	private String mVoiceInputResult;

	/**
	 * Starts in eReady and registers with the IM controller's and the accounts UI controller's
	 * observables, so the callbacks below can arrive as soon as construction ends.
	 */
	public ImUICtrl(UIController aUIController, IController aCtrl) {
		mUIController = aUIController;
		mCtrl = aCtrl;
		mState = EImUIState.eReady;
		// Assigned before the observer is attached, so a callback that goes through
		// fireUnreadNumber finds it set.
		mImCtrl = mCtrl.getImCtrl().getEvents();
		mCtrl.getImCtrl().getObservable().attachObserver(this);
		mUIController.getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Both observables are detached first, so no further controller event is relayed after the
		// screens hear onImUIShutdown.
		mCtrl.getImCtrl().getObservable().detachObserver(this);
		mUIController.getAccountsUICBase().getObservable().detachObserver(this);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImUIShutdown();
			}
		});
	}

	/* ****************************** IImUICtrlEvents ****************************** */

	@Override
	public boolean resendFailedMessage(InstantMessage aInstantMessage) {
		return mImCtrl.resendFailedMessage(aInstantMessage);
	}

	@Override
	public boolean notifyMessageDisplayed(InstantMessage aInstantMessage) {
		return mImCtrl.notifyMessageDisplayed(aInstantMessage);
	}

	@Override
	public boolean sendMessage(InstantMessage aInstantMessage) {
		// A null message leaves the last session as it was. Otherwise the message's session
		// becomes the last one before sending, even if the send then fails, and even if that
		// session is null.
		if (aInstantMessage != null)
			mLastIMSession = aInstantMessage.getImSession();
		return mImCtrl.sendMessage(aInstantMessage);
	}

	@Override
	public Collection<ImSession> getAllActiveSessions() {
		return mImCtrl.getAllActiveSessions();
	}

	@Override
	public boolean createMUCRoom(ImSession aImSessionBean) {
		return mImCtrl.createMUCRoom(aImSessionBean);
	}

	@Override
	public boolean deleteImSession(ImSession aImSessionBean) {
		// Compares identity, so only the very same object clears the last session; an equal but
		// distinct session leaves it set.
		if (aImSessionBean == mLastIMSession)
			mLastIMSession = null;
		return mImCtrl.deleteImSession(aImSessionBean);
	}

	@Override
	public boolean deleteInstantMessage(InstantMessage aInstantMessage) {
		return mImCtrl.deleteMessage(aInstantMessage);
	}

	@Override
	public InstantMessage getInstantMessageByID(long anID) {
		return mImCtrl.getInstantMessageByID(anID);
	}

	@Override
	public List<InstantMessage> getMessages4Session(ImSession aImSessionBean) {
		return mImCtrl.getMessages4Session(aImSessionBean);
	}

	@Override
	public String getLastUnreadMessageBodyText(ImSession.ESessionType aImSessionType) {
		return mImCtrl.getLastUnreadMessageBodyText(aImSessionType);
	}

	@Override
	public String getLastUnreadMessageDisplayName(ImSession.ESessionType aImSessionType) {
		return mImCtrl.getLastUnreadMessageDisplayName(aImSessionType);
	}

	@Override
	public Collection<ImSession> getAllSessions() {
		return mImCtrl.getAllSessions();
	}

	@Override
	public boolean sendGcInvite(ImSession aImSessionBean, String aJid) {
		return mImCtrl.sendGcInvite(aImSessionBean, aJid);
	}

	/** For the session the user works with (the last one). */
	@Override
	public boolean sendTypingNotification(boolean anIsTyping) {
		// Only a start-typing signal is sent. Passing false, or having no last session, returns
		// false without contacting the controller. The session's own group-chat flag goes along
		// with it.
		if (!anIsTyping || mLastIMSession == null)
			return false;
		return mImCtrl.sendTypingNotification(mLastIMSession, mLastIMSession.isGroupChat());
	}

	@Override
	public int getNoOfUnreadMsgs(ImSession.ESessionType aSessionType) {
		return mImCtrl.getNoOfUnreadMsgs(aSessionType);
	}

	@Override
	public int getNoOfUnreadMsgs() {
		return mImCtrl.getNoOfUnreadMsgs();
	}

	@Override
	public void markImSessionAsRead(ImSession aImSessionBean) {
		mImCtrl.markImSessionAsRead(aImSessionBean);
	}

	@Override
	public ImSession startGroupChatSession(String aRoomJID, String aChatroomName, String aParticipants, ImSession.ESessionType aSessionType) {
		ImSession session = mImCtrl.startGroupChatSession(aRoomJID, aChatroomName, aParticipants, aSessionType);
		// Only a session that was actually started (non-null) replaces the last session; a failed
		// start keeps the previous one.
		if (session != null)
			mLastIMSession = session;
		return session;
	}

	@Override
	public ImSession startImSession(String aRemoteUri, String aRemoteName, ImSession.ESessionType aSessionType) {
		ImSession session = mImCtrl.startImSession(aRemoteUri, aRemoteName, aSessionType);
		if (session != null)
			mLastIMSession = session;
		return session;
	}

	@Override
	public boolean sessionExists(String aRemoteUri, String aUsername, ImSession.ESessionType aImSessionType, String aRemoteName) {
		return mImCtrl.sessionExists(aRemoteUri, aUsername, aImSessionType, aRemoteName);
	}

	/** Sends the file to the remote party of the last session. */
	@Override
	public void sendFile(Uri aImageToSend) {
		// Read once into a local so the null check and all later uses see the same session.
		ImSession session = mLastIMSession;
		if (session == null || aImageToSend == null) {
			Log.w(LOG_TAG, "sendFile - no session or no file");
			return;
		}
		String path = "file".equals(aImageToSend.getScheme()) || aImageToSend.getScheme() == null
				? aImageToSend.getPath() : aImageToSend.toString();
		// Target address built from the remote address plus a domain: the session's own domain,
		// or, if that is null, the domain taken from the account's full address. The result is
		// then turned into SIP form.
		String address = ImpsUtils.toSipAddress(ImpsUtils.getAddressWithDomain(session.getRemoteAddress(), session.getDomain() != null
				? session.getDomain() : ImpsUtils.getDomainFromAddress(ImpsUtils.getAddressWithDomain(session.getAccount()))));
		FileTransferDataObject transfer = new FileTransferDataObject(session.getAccountId(), address, path,
				new File(path).length(), FileTransferDataObject.FileTransferType.Outgoing, -1, 0);
		getFileTransferCtrl().sendFile(transfer, session);
	}

	@Override
	public void test(ImSession aImSessionBean) {
		mImCtrl.test(aImSessionBean);
	}

	@Override
	public int getNoOfUnreadSessions(ImSession.ESessionType aIsSms) {
		return mImCtrl.getNoOfUnreadSessions(aIsSms);
	}

	@Override
	public void acceptFileTransfer(InstantMessage aImMessage) {
		getFileTransferCtrl().accept(new FileTransferDataObject(aImMessage));
	}

	@Override
	public void cancelFileTransfer(InstantMessage aImMessage) {
		FileTransferDataObject transfer = new FileTransferDataObject(aImMessage);
		// A transfer still waiting to be accepted is rejected; in any other state it is cancelled.
		if (aImMessage.getFileTransferState() == InstantMessage.EFileTransferState.WaitingToAccept)
			getFileTransferCtrl().reject(transfer);
		else
			getFileTransferCtrl().cancelFileTransfer(transfer);
	}

	/**
	 * The file transfer controller is looked up on each call and not cached.
	 */
	private IFileTransferCtrlActions getFileTransferCtrl() {
		return mCtrl.getFileTransferCtrl().getEvents();
	}

	@Override
	public void setSessionType(ImSession.ESessionType eSessionType) {
		mImCtrl.setSessionType(eSessionType);
	}

	@Override
	public ImSession.ESessionType getSessionType() {
		return mImCtrl.getSessionType();
	}

	@Override
	public void setRestoreSmsScreen(boolean aShouldRestoreSmsScreen) {
		mRestoreSmsScreen = aShouldRestoreSmsScreen;
	}

	@Override
	public boolean isRestoreSmsScreen() {
		return mRestoreSmsScreen;
	}

	@Override
	public ImSession getLastIMSession() {
		return mLastIMSession;
	}

	@Override
	public void setLastIMSession(ImSession aImSession) {
		mLastIMSession = aImSession;
	}

	/**
	 * Plays the device's default notification sound. getRingtone may return null, in which case
	 * nothing plays, and any RuntimeException is logged and swallowed so the caller never sees it.
	 */
	@Override
	public void playNotificationSound() {
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(mCtrl.getContext(),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null)
				ringtone.play();
		}
		catch (RuntimeException e) {
			Log.w(LOG_TAG, "playNotificationSound failed: " + e.getMessage());
		}
	}

	/** Keeps the best (first) recognition result. */
	@Override
	public void setVoiceInputResult(List<String> aRecoResult) {
		// A null or empty list clears the stored result; ["hello", "hallo"] keeps "hello".
		mVoiceInputResult = aRecoResult == null || aRecoResult.isEmpty() ? null : aRecoResult.get(0);
	}

	@Override
	public String getVoiceInputResult(boolean aClearVoiceInputResults) {
		// With aClearVoiceInputResults true the result is also reset, so a second read returns
		// null.
		String result = mVoiceInputResult;
		if (aClearVoiceInputResults)
			mVoiceInputResult = null;
		return result;
	}

	@Override
	public ImSession getLastUnreadMessageSession(ImSession.ESessionType aChatRooms) {
		return mImCtrl.getLastUnreadMessageSession(aChatRooms);
	}

	/* ****************************** IImCtrlObserver ****************************** */

	@Override
	public void onMessageQueued(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageQueued(aInstantMessage);
			}
		});
	}

	/**
	 * Ignored: nothing is passed on to the screens for this event, nor for read, deleted,
	 * unread-list and cancel-unread events below.
	 */
	@Override
	public void onMessageSend(InstantMessage aInstantMessage) {
	}

	@Override
	public void onMUCRoomActivated(final ImSession aSession) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMUCRoomActivated(aSession);
			}
		});
	}

	@Override
	public void onMessageReceived(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageReceived(aMessage);
			}
		});
	}

	@Override
	public void onMessageRead(InstantMessage aMessage) {
	}

	@Override
	public void onMessageDeliveryFailed(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageDeliveryFailed(aMessage);
			}
		});
	}

	@Override
	public void onUserTyping(final ImSession aSession) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onUserTyping(aSession);
			}
		});
	}

	/**
	 * Delivery and remote-display receipts reach the screens only as a session list change, not as
	 * a per-message event.
	 */
	@Override
	public void OnMessageDelivered(InstantMessage aMessage) {
		fireSessionListChanged();
	}

	@Override
	public void OnRemoteMessageDisplayed(InstantMessage aMessage) {
		fireSessionListChanged();
	}

	@Override
	public void onMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessagesAddedToSession();
			}
		});
	}

	/**
	 * The session and count given are dropped; fireUnreadNumber asks the controller for the
	 * current total instead.
	 */
	@Override
	public void onImSessionRead(ImSession aImSession, int aNoOfMsgs) {
		fireUnreadNumber();
	}

	@Override
	public void onImSessionDeleted(ImSession aImSession) {
		// Only the stored last session is cleared; the screens are not told here.
		if (aImSession == mLastIMSession)
			mLastIMSession = null;
	}

	@Override
	public void onMessageDeleted(InstantMessage aMessage) {
	}

	@Override
	public void onImSessionListChanged() {
		fireSessionListChanged();
	}

	/**
	 * All four arguments are ignored; the screens get only the total unread count that
	 * fireUnreadNumber reads fresh.
	 */
	@Override
	public void onUnreadMessageNumberUpdated(int aTotalUnreadMessage, int aTotalUnreadSessions, ImSession.ESessionType aChatTab, boolean isIncoming) {
		fireUnreadNumber();
	}

	@Override
	public void onError(final ImpsUtils.EImErrorType aError, final BriaError aErrorDesc, final Object aErrObject) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onError(aError, aErrorDesc, aErrObject);
			}
		});
	}

	@Override
	public void onImSyncLoadingComplete() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImSyncLoadingComplete();
			}
		});
	}

	@Override
	public void onUnreadMessages(HashMap<ImSession, List<InstantMessage>> aListOfUnreadMsgs, boolean isIncoming) {
	}

	@Override
	public void onCancelUnreadMessages(List<InstantMessage> aListOfUnread) {
	}

	/* ****************************** IAccountsUiCtrlObserver ****************************** */

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges) {
		// Any accounts change and a primary account change both reach the screens as
		// onAccountChangedDeletedOrAdded; status and voicemail number changes are ignored.
		fireAccountChanged();
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
		fireAccountChanged();
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}

	private void fireAccountChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onAccountChangedDeletedOrAdded();
			}
		});
	}

	private void fireSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		});
	}

	private void fireUnreadNumber() {
		// Read once before notifying, so every observer gets the same total, say 3, rather than
		// each one asking the controller at a different moment.
		final int unread = mImCtrl.getNoOfUnreadMsgs();
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			@Override
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onUnreadMessageNumberUpdated(unread);
			}
		});
	}
}
