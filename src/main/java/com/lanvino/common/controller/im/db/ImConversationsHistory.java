/*
 * Fills a caller-supplied concurrent map with IM sessions, migrating older file-based history into
 * the database once. When the "Migration" metadata is set, or the SMS sync feature setting forces
 * it, sessions load straight from the DB through LoadFromDBTask. Otherwise ImSessionHistory loads
 * from file and calls back here. The DB load then merges DB sessions without overwriting file
 * ones, and SaveToDBTask writes messages that have no DB id and marks the migration done. Progress
 * is reported through ICallBack.
 */
package com.lanvino.common.controller.im.db;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.im.ImSessionHistoryCallback;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class ImConversationsHistory implements ImSessionHistoryCallback {
    private static final String LOG_TAG = "ImConversationsHistory";
    /**
     * Owned by the caller and set in loadConversations, which must run before either task reads
     * it.
     */
    private ConcurrentHashMap<String, ImSession> mSessionList;
    /**
     * True only when the file-history path is taken; it decides whether SaveToDBTask runs after
     * the DB load.
     */
    private boolean mMigration =false;
    private ImDatabaseHelper mImDbHelper;
    private IController mController;
    // Receives the loading events
    private ICallBack mCallBack;

    /**
     * onAllSessionsReallyLoadedFromDB is invoked from doInBackground on a background thread, while
     * onAllSessionsLoadedFromDB comes from onPostExecute on the main thread.
     */
    public interface ICallBack {
        // Called when some sessions have been loaded
        void onLoadedSomeSessionsFromDB();

        // Called when the load task from DB has finished
        void onAllSessionsLoadedFromDB();

        // Called when at least one session has been loaded from DB
        void onAllSessionsReallyLoadedFromDB();
    }

    public ImConversationsHistory(IController iController, String userIdentity, ICallBack callBack) {
        mController = iController;
        mImDbHelper = ImDatabaseHelper.getInstance(mController,userIdentity);
        mCallBack = callBack;
    }

    public void loadConversations(ConcurrentHashMap<String, ImSession> sessionList) {
        mSessionList = sessionList;
        // Any non-empty value skips migration; only a missing or empty value starts it.
        String migration = mImDbHelper.getMetaData("Migration");

        // Do not migrate IM if Rogers SMS Sync is active
        if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRogersSmsSync)) {
            // Forcing a non-empty value makes the SMS sync setting bypass migration entirely.
            migration = "done";
        }

        if(!TextUtils.isEmpty(migration)) {
            LoadFromDBTask task = new LoadFromDBTask();
            task.execute();
        }
        else {
            mMigration = true;
            Log.d(LOG_TAG, "Migration starting");
            ImSessionHistory imSessionHistory = ImSessionHistory.getInstance(mController);
            // Passing this makes the file loader report back through loadedSomeSessionsFromFile
            // and finishedLoadSessionsFromFileTask.
            imSessionHistory.loadImSessionList(mSessionList, this);
        }
    }

    @Override
    public void loadedSomeSessionsFromFile() {
        mCallBack.onLoadedSomeSessionsFromDB();
    }

    @Override
    public void finishedLoadSessionsFromFileTask() {
        // The DB load starts only after the file load, so file sessions are already in the map and
        // win on key clashes because of putIfAbsent.
        mCallBack.onLoadedSomeSessionsFromDB();
        LoadFromDBTask task = new LoadFromDBTask();
        task.execute();
    }

    @Override
    public void finishedLoadSessionsFromFileTask(int numberOfUnreadIM, int numberOfUnreadSMS) {
        // The unread counts are ignored; both overloads behave the same.
        finishedLoadSessionsFromFileTask();
    }

    class LoadFromDBTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            IImCtrlEvents imCtrlEvents = mController.getImCtrl().getEvents();
            Log.d(LOG_TAG, "Acquiring IM update lock.");
            // Holding this lock while merging serialises the merge with any other code that takes
            // the IM update lock.
            Lock imCtrlLock = imCtrlEvents.getImUpdateLock();

            try {
                imCtrlLock.lockInterruptibly();
            }
            catch (InterruptedException e) {
                // On interruption nothing is loaded and onAllSessionsReallyLoadedFromDB is not
                // called.
                return null;
            }

            Log.d(LOG_TAG, "Acquired IM update lock.");
            // Stays true when the DB returns no conversations or when the query throws before the
            // loop starts.
            boolean empty = true;
            try {
                Log.d(LOG_TAG, "Starting load IM conversation task from DB.");
                List<ImSession> allConversations = mImDbHelper.getAllImConversations();

                for (int ii = 0; ii<allConversations.size(); ii++) {
                    empty =false;
                    ImSession imSession = allConversations.get(ii);
                    populateImSession(imSession);

                    String key = ImpsUtils.getImSessionKey(imSession);
                    // Add only if the list has no session with the same key yet
                    mSessionList.putIfAbsent(key, imSession);
                }
            }
            catch (Exception e) {
                // An exception mid-loop keeps sessions already added, and empty is already false
                // in that case.
                Log.e(LOG_TAG, "error: ", e);
            }
            finally {
                Log.d(LOG_TAG, "Releasing IM update lock. "+empty);
                // Unlocking in finally releases the lock even when loading throws.
                imCtrlLock.unlock();
            }
            // The callback runs after the lock is released, still on the background thread.
            if (!empty) {
                Log.d(LOG_TAG, "Call onAllSessionsReallyLoadedFromDB");

                mCallBack.onAllSessionsReallyLoadedFromDB();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(LOG_TAG, "Finished loading IM conversation task from DB.");
            // Called whether or not anything was loaded, including after an interrupted lock wait.
            mCallBack.onAllSessionsLoadedFromDB();
            // Start task to save sessions to DB and mark the migration as done in the metadata table
            // (if saving fails, the metadata is not updated and the migration starts from scratch next time)
            if (mMigration) {
                SaveToDBTask task = new SaveToDBTask();
                task.execute();
            }
        }

        /**
         * For XMPP accounts, only an XmppBuddy supplies the nickname and vCard avatar, so a
         * missing buddy leaves both unset. For other accounts, a SipBuddy supplies the contact id,
         * and anything else, including a null buddy, falls back to the remote name as nickname.
         */
        private void populateImSession(ImSession imSession) {
            IBuddyCtrlEvents buddyCtrlEvts = mController.getBuddyCtrl().getEvents();

            Account acct = imSession.getAccount();
            Buddy buddy = buddyCtrlEvts.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
            if (buddy != null) {
                Presence presence = buddy.getPresence();
                imSession.setPresence(presence);
            }

            if (acct.getType() == EAccountType.Xmpp) {
                if (buddy instanceof XmppBuddy) {
                    imSession.setNickname(buddy.getDisplayName());
                    VCard vcard = ((XmppBuddy) buddy).getVCard();
                    if (vcard != null) {
                        imSession.setContactPhoto(vcard.getAvatar());
                    }
                }
            }
            else {
                if (buddy instanceof SipBuddy) {
                    imSession.setContactId(((SipBuddy) buddy).getContactId());
                }
                else {
                    imSession.setNickname(imSession.getRemoteName());
                }
            }
        }
    }

    /*
    Task to save instant messages to DB
     */
    class SaveToDBTask extends AsyncTask<Void, Void, Void> {
        public SaveToDBTask() {
        }

        @Override
        protected Void doInBackground(Void... args) {
            Log.d(LOG_TAG, "SaveToDBTask start. Save sessions to DB");
            // Walks every session in the map, including those just loaded from the DB.
            for(ImSession imSession : mSessionList.values())
            {
                Iterator<InstantMessage> itMessage = imSession.getInstantMessageIterator();
                while (itMessage.hasNext())
                {
                    InstantMessage instantMessage = itMessage.next();
                    // An id of zero or less marks a message not yet stored, so stored messages are
                    // skipped and are not duplicated.
                    if(instantMessage.getId()<=0)
                    {
                        mImDbHelper.createImMessage(instantMessage);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(LOG_TAG, "SaveToDBTask end. Sassions saved to DB");
            // Runs on the main thread after the save completes.
            mImDbHelper.updateImMetadata("Migration","done");
        }
    }
}
