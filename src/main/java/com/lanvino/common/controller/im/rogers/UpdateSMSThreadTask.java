/*
 * Background task that merges a page of older SMS messages for one thread into the matching
 * session and saves them to the database, then notifies its callback. doInBackground holds the IM
 * controller's update lock while messagesReceivedFromWebService finds the session whose external
 * id equals the thread id, adds the converted messages to its front and recomputes its flags.
 */
package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

public class UpdateSMSThreadTask extends AsyncTask<Void, Void, Boolean> 
{
	final static private String LOG_TAG = UpdateSMSThreadTask.class.getSimpleName();
	
	private IController          mCtrl;
	private ImDatabaseHelper     mImDbHelper;
	private ICallBack               mCallBack;
	private String mThreadId;
	private SmsMessagesParsedResult mMessagesParsedResult;
	
	private ConcurrentHashMap<String, ImSession> mSessionList;

	public interface ICallBack {
		void onUpdateSmsTaskFinished();
	}
	
	public UpdateSMSThreadTask (ICallBack cb, IController cCtrl, SmsMessagesParsedResult aMessagesParsedResult, String aThreadId, ConcurrentHashMap<String, ImSession> aSessionList, ImDatabaseHelper aImDatabaseHelper)
	{
		mCallBack = cb;
		mCtrl = cCtrl;
		mMessagesParsedResult = aMessagesParsedResult;
		mThreadId = aThreadId;
		mSessionList = aSessionList;
		mImDbHelper = aImDatabaseHelper;
	}
	
	@Override
	protected Boolean doInBackground(Void... aVoid) 
	{
     	Lock mImUpdateLock = mCtrl.getImCtrl().getEvents().getImUpdateLock();
     	Log.d(LOG_TAG, "Acquiring IM update lock.");
     	// Held for the whole merge so other holders of the same lock never see the session half
     	// updated; the finally block releases it even if the merge throws.
     	mImUpdateLock.lock();
     	Log.d(LOG_TAG, "Acquired IM update lock.");
	    try {
	    	messagesReceivedFromWebService();
        } finally {
        	Log.d(LOG_TAG, "Releasing IM update lock.");
        	mImUpdateLock.unlock();
        }
	    
		// Always true, including when there is no primary account or no matching session.
		return true;
	}
	
	private void messagesReceivedFromWebService()
	{
		Account lAccount = mCtrl.getAccountsCtrl().getEvents().getPrimaryAccount();
		if(lAccount == null)
		{
			return;
		}

		ArrayList<SmsMessage> loMessages = mMessagesParsedResult.getMessages();
		ImSession lImSession = null;
		
		// Find the session
		for (ImSession tImSession: mSessionList.values()) {
			// TextUtils.equals treats two nulls as equal, so a null thread id matches a session
			// without an external id.
			if (TextUtils.equals(tImSession.getExternalId(), mThreadId)){
				lImSession = tImSession;
				break;
			}
		}

		if (lImSession != null){
			// Reverse the message list before adding each message to the front of the session
			Collections.reverse(loMessages);
			// Add each message to the session
			ISmsSyncCtrlActions smsSyncCtrl = mCtrl.getSmsSyncCtrl().getEvents();
			for (SmsMessage smsMessage: loMessages){
				InstantMessage message = smsSyncCtrl.convertSmsMsgToInstantMsg(lImSession, smsMessage);
				// The database write skips messages already stored, but the session still gets
				// every message added to its front.
				mImDbHelper.createImSkipIfExists( message );
				lImSession.addToFront( message );
			}
			lImSession.recreateTimestamps();
			// update last message tag if required
			lImSession.updateLastMsgInfo();
			
			// With 20 requested, 19 or more returned counts as a full page and keeps older
			// messages available; 18 or fewer marks the thread fully loaded.
			if (loMessages.size() >= mMessagesParsedResult.messagesRequested - 1){
				// About as many messages as requested came back, so older ones may still exist
				lImSession.setOlderMessagesAvailable(true);
			} else {
				// Fewer messages than requested came back, so all of them have been loaded
				lImSession.setOlderMessagesAvailable(false);
			}
			// The request for messages within this thread has been finished
			lImSession.setQueryingOlderMessages(false);
		} 
	}
	
	@Override
	protected void onPostExecute(Boolean aIsSuccessful) 
	{
		// AsyncTask runs this on the main thread after doInBackground returns.
		mCallBack.onUpdateSmsTaskFinished();
	}
	
}
