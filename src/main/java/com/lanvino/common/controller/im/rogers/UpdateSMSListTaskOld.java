/*
 * Rebuilds the shared map of SMS sessions from a list of threads fetched from the web service.
 * threadListReceivedFromWebService stores the map and strips every message that carries an
 * external id. It then removes sessions whose external id matches no returned thread, drops
 * unsynced messages older than the sync request date, and removes empty sessions that have no
 * external id. Finally it creates sessions for unmatched threads and adds each thread's first
 * message. The private helpers all work on mSessionList, so they only run after the entry method
 * has assigned it, and success is reported to the sync controller at the end.
 */
package com.lanvino.common.controller.im.rogers;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateSMSListTaskOld
{
	private IController          mCtrl;
	private IImCtrlEvents        mImCtrl;
	
	/**
	 * Shared with the caller and replaced on each threadListReceivedFromWebService call; entries
	 * are removed and added in place, so the caller sees every change.
	 */
	private ConcurrentHashMap<String, ImSession> mSessionList;
	
	public UpdateSMSListTaskOld (IController cCtrl)
	{
		mCtrl = cCtrl;
		
		mImCtrl = mCtrl.getImCtrl().getEvents();
	}
	
	public void threadListReceivedFromWebService(ArrayList<SmsThread> aThreads, ConcurrentHashMap<String, ImSession> aSessionList)
	{
		mSessionList = aSessionList;

		// Runs first so every synced message is discarded; the thread list then supplies synced
		// content again, and the later date filter only ever sees unsynced messages.
		deleteExternalMessages();

        HashMap<String, SmsThread> lmThreads = new HashMap<String, SmsThread>( aThreads.size() );
        // Indexed by thread id for the lookups below; if two threads share an id, the later one
        // wins.
        for(SmsThread tSmsThread : aThreads)  lmThreads.put( tSmsThread.threadId , tSmsThread );

        Iterator<ImSession> it = mSessionList.values().iterator();
        while(it.hasNext()) {
            ImSession tImSession = it.next();

            String lsSessionId = tImSession.getExternalId();
            // Sessions with an empty or null external id are never removed here; only those whose
            // id is absent from the fetched threads are dropped from the shared map.
            if( ! TextUtils.isEmpty( lsSessionId ) ) {
                SmsThread loSmsThread = lmThreads.get( lsSessionId );
                if( loSmsThread == null ) {
                    it.remove();
                }
            }
        }

        // Unsynced messages created before the sync request date are discarded, so only recent
        // local messages survive.
        deleteNonExternalMessagesOlderThan( mCtrl.getSmsSyncCtrl().getEvents().getSmsSyncRequestDate() );

		// remove sessions without an external id that have no messages left
		Iterator<ImSession> it3 = mSessionList.values().iterator();
		while(it3.hasNext())
		{
			ImSession tImSession = it3.next();
			if(tImSession.getExternalId() == null && tImSession.getNumberOfTotalMessages() == 0)
			{
				it3.remove();
			}
		}
		
		// Built after the removals above so only surviving sessions can be reused for a fetched
		// thread.
		HashMap<String,ImSession> localImSessionsWithSessionId = new HashMap<String,ImSession>();
		for(ImSession tImSession: mSessionList.values())
		{
			if(tImSession.getExternalId() != null)
			{
				localImSessionsWithSessionId.put(tImSession.getExternalId(), tImSession);
			}
		}
		
		// Go through all threads in the result set
		for(SmsThread tSmsThread : aThreads)
		{
			// see if there exists an imSession for that thread
			ImSession loImSession = localImSessionsWithSessionId.get( tSmsThread.threadId );
			if ( null == loImSession)
			{
				// there doesn't, so add one
				if(mCtrl.getAccountsCtrl().getEvents().getPrimaryAccount() == null)
				return;
								
				String accountId = mCtrl.getAccountsCtrl().getEvents().getPrimaryAccount().getStr(EAccSetting.Nickname);
				String remotePartyNumber = tSmsThread.otherPartysNumber();
				ImSession.ESessionType sessionType = ImSession.ESessionType.eSMS;
				boolean isActive = true;
				boolean canQueryOlderMessages = true;

				loImSession = mImCtrl.getOrCreateImSesion(
						accountId, 
						remotePartyNumber, 
						null, 
						null, 
						null, 
						sessionType, 
						isActive, 
						canQueryOlderMessages,
						null);
				
				// Tags the new session with the thread id so the next sync matches it to the same
				// thread instead of creating another.
				loImSession.setExternalId(tSmsThread.threadId);
				
				mImCtrl.markImSessionAsRead(loImSession, false);
			}
			loImSession.setOlderMessagesAvailable(true);
			
			// add the last message to the imSession
			if( tSmsThread.messages.size() > 0 )
			{
				// Only the first element of the thread's message list is converted; it keeps the
				// server message id as its external id.
				loImSession.addImToSession(convertSmsMessageToInstantMessage( loImSession, tSmsThread.messages.get(0) ));
			}
		}

		// Reached only when every thread was handled; the current time is recorded as the sync
		// time.
		mCtrl.getSmsSyncCtrl().getEvents().smsSyncSucceeded(new Date());
	}
	
	private void deleteExternalMessages()
	{
		for (ImSession tImSession : mSessionList.values())
		{
			ArrayList<InstantMessage> loNewMessageList = new ArrayList<InstantMessage>(); 
			Iterator<InstantMessage> itMessage = tImSession.getInstantMessageIterator();
			while(itMessage.hasNext())
			{
				InstantMessage tInstantMessage = itMessage.next();
				if (TextUtils.isEmpty(tInstantMessage.getExternalId()))
				{
					loNewMessageList.add(tInstantMessage);
				}
			}
			tImSession.setAllSessionMessages(loNewMessageList);
		}
	}
	
	/**
	 * Removes messages that have no external id and a creation date strictly before aDate.
	 * Messages with a non-empty external id, and messages dated aDate or later, are kept.
	 */
	private void deleteNonExternalMessagesOlderThan( Date aDate )
	{
		for (ImSession tImSession : mSessionList.values())
		{
			ArrayList<InstantMessage> loNewMessageList = new ArrayList<InstantMessage>(); 
			Iterator<InstantMessage> itMessage = tImSession.getInstantMessageIterator();
			while(itMessage.hasNext())
			{
				InstantMessage tInstantMessage = itMessage.next();
				// Keep synced messages, and unsynced messages created on or after the given date
				if (!TextUtils.isEmpty(tInstantMessage.getExternalId())
						|| tInstantMessage.getDateCreated().compareTo(aDate) >= 0) {
					loNewMessageList.add(tInstantMessage);
				}
			}
			tImSession.setAllSessionMessages(loNewMessageList);
		}
	}
	
	private InstantMessage convertSmsMessageToInstantMessage( ImSession aImSession, SmsMessage aSmsMessage )
	{
		InstantMessage.EInstantMessageType instantMessageType = getInstantMessageTypeFromSmsMessageDirection(aSmsMessage.direction);
		Date messageDate = aSmsMessage.date;
		// The SMS date is passed for both date arguments.
		InstantMessage localMessage = new InstantMessage(aImSession, instantMessageType, aSmsMessage.body, messageDate, messageDate);
		localMessage.setExternalId(aSmsMessage.messageId);
		return localMessage;
	}
	
	private InstantMessage.EInstantMessageType getInstantMessageTypeFromSmsMessageDirection(SmsSyncController.ESmsMessageDirection aSmsMessageDirection)
	{
	  // Only the received direction maps to Incoming; sent, any other value and null all map to
	  // Outgoing.
	  InstantMessage.EInstantMessageType loInstantMessageType = aSmsMessageDirection == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived? 
		  InstantMessage.EInstantMessageType.Incoming: InstantMessage.EInstantMessageType.Outgoing;
	  return loInstantMessageType;
	}
	
}
