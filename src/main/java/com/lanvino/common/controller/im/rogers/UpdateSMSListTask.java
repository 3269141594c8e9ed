package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.util.AndroidLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Reconciles the shared in-memory session map and the IM database with a thread list parsed from
 * the server response, then reports the sync as succeeded.
 */
public class UpdateSMSListTask extends AsyncTask<Void, Void, Boolean> {

    private final static String LOG_TAG = UpdateSMSListTask.class.getSimpleName();

    private SmsThreadsParsedResult mThreadsParsedResult = null;

    private ConcurrentHashMap<String, ImSession>  mSessionList;

    private IController mCtrl;
    private IImCtrlEvents mImCtrl;
    private ISmsSyncCtrlActions mSmsSyncCtrl;

    private ImDatabaseHelper mImDbHelper;

    private ICallBack mCallBack;

    public interface ICallBack {
        void onFinishUpdateSmsListTask();
    }

    public UpdateSMSListTask(ICallBack callback, IController ctrl, SmsThreadsParsedResult threadsParsedResult,
                             ConcurrentHashMap<String, ImSession> sessionList, ImDatabaseHelper imDbHelper) {
        mCallBack = callback;
        mCtrl = ctrl;

        mThreadsParsedResult = threadsParsedResult;
        mSessionList = sessionList;
        mImDbHelper = imDbHelper;

        mImCtrl = mCtrl.getImCtrl().getEvents();
        mSmsSyncCtrl = mCtrl.getSmsSyncCtrl().getEvents();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The lock is held for the whole reconciliation so other IM updates cannot interleave with
        // these edits. The finally block cancels the history load and unlocks even if an exception
        // is thrown.
        Lock updateLock = mImCtrl.getImUpdateLock();
        AndroidLog.d(LOG_TAG, "Acquiring IM update lock.");
        updateLock.lock();
        AndroidLog.d(LOG_TAG, "Acquired IM update lock.");
        try {
            threadListReceivedFromWebService();
        } finally {
            ImSessionHistory.getInstance(mCtrl).cancelLoadTask();
            AndroidLog.d(LOG_TAG, "Releasing IM update lock.");
            updateLock.unlock();
        }
        // True whenever no exception escapes, even when there was no primary account and nothing
        // changed.
        return true;
    }

    private void threadListReceivedFromWebService() {
        IAccountsCtrlActions accCtrl = mCtrl.getAccountsCtrl().getEvents();

        if (accCtrl.getPrimaryAccount() != null) { // Wait until account list is ready
            ImSession tSession;
            Account lAccount;

            ArrayList<SmsThread> threads = mThreadsParsedResult.getThreads();

            // Remove all sessions which don't belong to the primary account
            Account primaryAcc = accCtrl.getPrimaryAccount();
            final String primaryAccountName = primaryAcc.getStr(EAccSetting.UserName);

            // Iterator removal works on the ConcurrentHashMap values view and takes the entry out
            // of the shared map.
            for(final Iterator<ImSession> it = mSessionList.values().iterator(); it.hasNext();) {
                tSession = it.next();

                lAccount = tSession.getAccount();

                if( !(lAccount.getStr(EAccSetting.UserName).equalsIgnoreCase(primaryAccountName)) ) {
                    mImDbHelper.deleteImConversation(tSession);
                    it.remove();
                }
            }

            // Remove sessions which no longer exist on the server

            // Store in a map
            HashMap<String, SmsThread> lmThreads = new HashMap<String, SmsThread>(threads.size());
            for (SmsThread tSmsThread : threads) {
                // If two threads share a threadId, the later one wins.
                lmThreads.put(tSmsThread.threadId, tSmsThread);
            }

            for(final Iterator<ImSession> it = mSessionList.values().iterator(); it.hasNext();) {
                tSession = it.next();

                String lsSessionId = tSession.getExternalId();

                // Sessions without an external ID exist only locally and are not dropped by this
                // step.
                if(!TextUtils.isEmpty(lsSessionId)) {
                    if (lmThreads.get(lsSessionId) == null) {
                        // Don't delete any sessions if SMS messages still need to be sent,
                        // or we risk losing the temp outgoing messages and cause the user to lose outgoing SMS messages
                        if(!tSession.containsMessagesWithSendErrors()) {
                            mImDbHelper.deleteImConversation(tSession);
                            it.remove();
                        }
                    }
                }

            }

            // Delete all sent or received SMS messages which don't have an
            // External ID and are older than the sync request date
            Date syncDate = mSmsSyncCtrl.getSmsSyncRequestDate();
            mImDbHelper.deleteNonExternalMessagesOlderThan(syncDate, true);

            // Remove all SMS messages which don't have an Ext Id and were created
            // before the date the SMS Sync request was made
            for (ImSession tImSession : mSessionList.values()) {
                List<InstantMessage> toRemove = new ArrayList<InstantMessage>();

                for (Iterator<InstantMessage> it = tImSession.getInstantMessageIterator(); it.hasNext();) {
                    InstantMessage tInstantMessage = it.next();

                    if (TextUtils.isEmpty(tInstantMessage.getExternalId())) {
                        // Messages created exactly at the sync date are included. Messages with an
                        // error are kept so failed outgoing SMS survive.
                        if (tInstantMessage.getDateCreated().compareTo(syncDate) <= 0) {
                            if (tInstantMessage.getErrorType() == null || tInstantMessage.getErrorType() == ImpsUtils.EImErrorType.eNoError) {
                                toRemove.add(tInstantMessage);
                            }
                        }
                    }
                }

                tImSession.removeInstantMessages(toRemove);
            }

            // Remove sessions with null Thread Id and 0 messages
            for (final Iterator<ImSession> it = mSessionList.values().iterator(); it.hasNext();) {
                tSession = it.next();

                long count = tSession.getNumberOfTotalMessages();
                // Only a null external ID qualifies; an empty one does not.
                if ( tSession.getExternalId() == null && count == 0) {
                    mImDbHelper.deleteImConversation(tSession);
                    it.remove();
                }
            }

            // Create HashMap from SessionIds to ImSessions
            HashMap<String, ImSession> localImSessionsWithSessionId = new HashMap<String, ImSession>();

            for(ImSession tImSession : mSessionList.values()) {
                if(tImSession.getExternalId() != null) {
                    localImSessionsWithSessionId.put(tImSession.getExternalId(), tImSession);
                }
            }

            for (SmsThread tSmsThread : threads) {
                ImSession localImSession;

                // Threads without an ID cannot be matched to a session and are skipped.
                if ( (tSmsThread.threadId == null || tSmsThread.threadId.equalsIgnoreCase("") )) {
                    continue;
                }

                localImSession = localImSessionsWithSessionId.get(tSmsThread.threadId);

                if (localImSession == null) {
                    // If the primary account is gone, the method returns and leaves the remaining
                    // threads unprocessed.
                    if (accCtrl.getPrimaryAccount() == null)
                        return;

                    // Create a new ImSession
                    localImSession = mImCtrl.getOrCreateImSesion(primaryAcc.getStr(EAccSetting.Nickname), tSmsThread.otherPartysNumber(), null, null, null, ImSession.ESessionType.eSMS, false, false, null);
                    localImSession.setExternalId(tSmsThread.threadId);
                    // Initially mark this chat as already read
                    mImCtrl.markImSessionAsRead(localImSession, false);

                    mSessionList.put(ImpsUtils.getImSessionKey(localImSession), localImSession);
                    mImDbHelper.createImConversation(localImSession);

                    // Create a new InstantMessage object
                    for (SmsMessage tSmsMessage : tSmsThread.messages) {
                        InstantMessage message = mSmsSyncCtrl.convertSmsMsgToInstantMsg(localImSession, tSmsMessage);

                        // Add it to the session
                        mImDbHelper.createImSkipIfExists(message);
                        localImSession.addImToSession(message);
                    }

                } else {
                    //A session already exists: drop the received messages up to
                    //and including the last one already synced

                    //Get the last thread id that was synced from the database
                    String lastExtId = mImDbHelper.getRogersLastExtId(localImSession);

                    if(!TextUtils.isEmpty(lastExtId))
                    {
                        // Walks from the end of the list. With messages [A, B, C, D] and lastExtId
                        // C, it removes C, B and A and leaves [D]. If lastExtId is not found,
                        // nothing is removed.
                        ListIterator<SmsMessage> itr = tSmsThread.messages.listIterator(tSmsThread.messages.size());
                        while(itr.hasPrevious())
                        {
                            if(itr.previous().messageId.equals(lastExtId))
                            {
                                //Remove this one too
                                itr.remove();

                                //Remove all earlier messages
                                while(itr.hasPrevious())
                                {
                                    itr.previous();
                                    itr.remove();
                                }
                            }
                        }
                    }

                    //Delete all messages in the conversation where the ExtId is not
                    //of the form VAS-SMS-<id> from the DB
                    mImDbHelper.deleteNonRogersExtMsgsFromConversation(localImSession);

                    //Remove the same messages from the in-memory copy of this session
                    List<InstantMessage> toRemove = new ArrayList<InstantMessage>();

                    for(Iterator<InstantMessage> itMessage = localImSession.getInstantMessageIterator(); itMessage.hasNext();)
                    {
                        InstantMessage message = itMessage.next();

                        // Messages with a null external ID are kept; only non-null IDs without the
                        // prefix are removed.
                        if(message.getExternalId() != null && !message.getExternalId().startsWith("VAS-SMS-"))
                        {
                            toRemove.add(message);
                        }
                    }

                    localImSession.removeInstantMessages(toRemove);

                    //Now add all the remaining messages of the thread
                    for (SmsMessage tSmsMessage : tSmsThread.messages) {
                        InstantMessage message = mSmsSyncCtrl.convertSmsMsgToInstantMsg(localImSession, tSmsMessage);

                        // Add it to the session
                        mImDbHelper.createImSkipIfExists(message);
                        localImSession.addImToSession(message);
                    }
                }

                // The size is counted after the already-synced messages are trimmed. With 20
                // requested, 19 or more remaining marks older messages as available. The flag is
                // only set here, never cleared.
                if (tSmsThread.messages.size() >= mThreadsParsedResult.messagesRequested - 1) {
                    localImSession.setOlderMessagesAvailable(true);
                }
                localImSession.resetUnreadMessages();
                localImSession.recreateTimestamps();
                localImSession.updateLastMsgInfo();
            }
        }

    }

    @Override
    protected void onPostExecute(Boolean completed) {
        // This runs on the main thread. The callback fires before the success time is recorded.
        mCallBack.onFinishUpdateSmsListTask();

        // Sync succeeded!
        mSmsSyncCtrl.smsSyncSucceeded(new Date());
    }
}
