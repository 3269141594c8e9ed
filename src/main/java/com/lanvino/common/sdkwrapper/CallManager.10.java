package com.lanvino.common.sdkwrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver
{
    private static final String LOG_TAG = CallManager.class.getSimpleName();

    private final ManagerHandler managerHandler;
    /**
     * Holds at most 5 pending features.
     */
    BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
    private TelephonyFeature featureInProgress;
    Timer featureMonitorTimer;
    FeatureMonitorTimerTask featureMonitorTimerTask;
    final Lock lock = new ReentrantLock();         
    /**
     * The consumer waits on this while a feature is in progress. It is signalled when the feature
     * completes or when end is called.
     */
    final Condition featureRunning = lock.newCondition();

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    private Conversation.ConversationStatistics currentConversationStats;

    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.JitterBufferStatistics jitterBufferStatistics  = new Conversation.JitterBufferStatistics();

    private static enum RingbackStatus {NONE, STARTED, STOPPED};


    static class ManagerHandler extends Handler {

        /**
         * A weak reference lets the manager be collected while messages are still pending.
         */
        private final WeakReference<CallManager> manager;

        public ManagerHandler(CallManager callManager) {
        	this.manager = new WeakReference<CallManager>(callManager); 
        }

        @Override
        public void handleMessage(Message msg)
        {
            CallManager callManager = manager.get();
            switch(msg.what)
            {
                case 101: // show message
                    Bundle bdl = msg.getData();
                    String message = null;
                    if(bdl != null)
                    {
                        message = bdl.getString("message");
                    }
                    callManager.fireDisplayMessage(message);
                    break;
                case 102: // execute feature from the queue
                    try
                    {
                        if(callManager.featureInProgress.canExecute())
                        {
                            Log.d(CallManager.LOG_TAG, "Executing feature "+callManager.featureInProgress+" from the queue");

                            callManager.featureInProgress.execute();

                            // Start new timer
                            callManager.featureMonitorTimer = new Timer();
                            callManager.featureMonitorTimerTask = callManager.createFeatureMonitorTask();
                            // Watchdog: after 16000 ms the monitor task checks responseReceived
                            // and, if it is false, posts message 103 to terminate the feature.
                            callManager.featureMonitorTimer.schedule(callManager.featureMonitorTimerTask, 16000);

                        }
                        else{
                            Log.d(CallManager.LOG_TAG, "Cannot execute feature "+ callManager.featureInProgress +" from the queue");
                            callManager.signalFeatureComplete();
                        }
                    }
                    catch (java.lang.IllegalStateException ex)
                    {
                        Log.d(CallManager.LOG_TAG, "Timer cancelled");
                    }
                    catch (Exception ex)
                    {
                        // Any other failure signals completion so the queue keeps moving.
                        Log.e(CallManager.LOG_TAG, "handleMessage Feature execute exception - "+ex.toString());
                        callManager.signalFeatureComplete();
                    }
                    break;
                case 103: // terminate feature in progress
                    try{
                        if(callManager.featureInProgress != null)
                            callManager.featureInProgress.terminate();
                    }
                    catch(Exception ex)
                    {
                        Log.e(CallManager.LOG_TAG, "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - "+ ex.toString());
                        ex.printStackTrace();
                    }
                    break;
                case 104: // start ringback
                {                   
                    callManager.startRingback(msg.arg1);
                    break;
                }   
                case 105: // stop ringback
                {                   
                     callManager.stopRingback(msg.arg1);
                     break;
                }
                default:
                    Log.e(LOG_TAG, "Unknown message type");
            }
        }
    }

    private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter
    {
        private com.lanvino.common.controller.accounts.Account account;

        @Override
        public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event)
        {
            CallData call = getCall(conversation);

            if(null == call)
                Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : "+conversation.handle());
            else {
                SipConversation transferConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());

                EEncryptAudio type = (EEncryptAudio) account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
                CallData callData = new CallData(event.getTransferTargetConversation(), event.getTransferTargetAddress(), event.getTransferTargetDisplayName());
                callData.setAccountNickname(account.getStr(EAccSetting.Nickname));
                if (event.getTransferTargetDisplayName() != null) {
                    callData.setContactDisplayName(event.getTransferTargetDisplayName());
                }

                // The call count is read before addCall adds the transfer target. Exactly one
                // existing call means a blind transfer.
                boolean blindTransfer = false;
                if(getCalls().size() == 1){
                    blindTransfer = true;
                }
                addCall(callData, transferConversation);

                Log.i(LOG_TAG, "onTransferRequestEvent: Call "+call.getCallId()+" being replaced by call "+callData.getCallId());

                IncomingTransferRequestFeature feature = new IncomingTransferRequestFeature(
                									CallManager.this,
                									call.getCallId(),
                									transferConversation,
                                                    type,
                                                    callData);
                feature.setBlindTransfer(blindTransfer);
                if(!feature.canExecute())
                {
                    Log.e(LOG_TAG, "Cannot transfer, feature in progress = "+getFeatureInProgress());
                } else {
                    // The listener receives the original call and the hold state it had before the
                    // transfer.
                    feature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, call, call.getOnHold()));
                    try {
                        // A failure to queue is only logged. The transfer target added above stays
                        // in the call list.
                        addToQueue(feature);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "Unable to transfer, " + ex.toString());
                    }
                }
            }
        }

		@Override
        public void onTransferProgressEvent(SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt) {
        	CallData callData = getCall(conversation.handle());
        	// SCA calls get no transfer status, hangup or message.
        	if (callData.getCallType() != CallData.ECallType.Sca){
                observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                    public void execute(ICallStateObserver a_observer) {
                		a_observer.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
                    }
                });
                // Progress type 1320 hangs up the transferred call. Types 1340 and 1330 show a
                // failure message with the SIP response code.
                if(evt.getProgressEventType() == 1320 ){
                    hangupCall(conversation.handle());
                }
                else if(evt.getProgressEventType() == 1340 ||
                        evt.getProgressEventType() == 1330 ) {
                    String message = Utils.getResourceString("tPhoneTabTransferComplete");
                    message += "\n";
                    message += Utils.getResourceString("tPhoneTabCallFailed");
                    message += " " + evt.getSipResponseCode();

                    Bundle bdl = new Bundle();
                    bdl.putString("message", message);
                    // The text goes through message 101 so fireDisplayMessage runs on the handler
                    // thread.
                    Message msg = managerHandler.obtainMessage(101, 0, 0);
                    msg.setData(bdl);
                    managerHandler.sendMessage(msg);
                }
        	}

       }

        @Override
        public void onConversationStatisticsUpdatedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent evt) {
            // The incoming statistics are changed in place before being stored. Video channels are
            // copied from the previous update when the new one has none.
            if(currentConversationStats != null) {
                // keep the previous video statistics when the update lacks them or their decoder size
                if(currentConversationStats.getVideoChannelsCount() > 0) {
                    if (evt.getConversationStatistics().getVideoChannelsCount() == 0) {
                        for (Conversation.ConversationStatistics.VideoStatistics videoStats : currentConversationStats.getVideoChannelsList()) {
                            evt.getConversationStatistics().addVideoChannels(videoStats);
                        }
                    } else {
                        Conversation.ConversationStatistics.VideoStatistics videoCh0 = evt.getConversationStatistics().getVideoChannels(0);
                        // If either decoder dimension is 0, both are taken from the previous
                        // channel 0. For example, a previous 640x480 and a new 0x480 give 640x480.
                        if (videoCh0.getDecoder().getWidth() == 0 || videoCh0.getDecoder().getHeight() == 0) {
                            videoCh0.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
                            videoCh0.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
                        }
                    }
                }
            }
            // Both fields refer to the same statistics object afterwards.
            currentConversationStats = conversationStatistics = evt.getConversationStatistics();
            jitterBufferStatistics = evt.getJitterBufferStatistics();
            fireOnCallStatisticsUpdated(conversation.handle(), evt.getConversationStatistics());
        }
    }

    class FeatureMonitorTimerTask extends TimerTask
    {
        private boolean completed;
        boolean isTaskCompleted()
        {
            return completed;
        }

        @Override
        public void run()
        {
            Log.d(LOG_TAG, " FeatureMonitorTask triggered");
            
            if(featureInProgress != null)
            {
                boolean response = featureInProgress.responseReceived();
                if(response)
                {
                    Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");
                }
                else
                {
                    Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature "+featureInProgress);

                    // The task runs on the Timer thread, so termination is posted to the handler
                    // rather than called directly.
                    Message msg = managerHandler.obtainMessage(103, 0, 0);
                    managerHandler.sendMessage(msg);
                }

            }
            Log.d(LOG_TAG, " FeatureMonitorTask exiting");
            // Set on every run, whether or not a response arrived.
            completed = true;

        }
    }


	/**
	 * Takes features from featureQueue one at a time and hands each to the handler thread for
	 * execution.
	 */
	class FeatureConsumer extends Thread
	{
        boolean             stop        = false;

        FeatureConsumer()
        {
             super("FeatureConsumer");
        }
		
        public void end()
        {
            Log.i(LOG_TAG, "end");
            stop = true;

            try
            {
                // Wakes the consumer only when no feature is in progress; a running feature is
                // left to signal its own completion.
                lock.lock();
                if(featureInProgress == null)
                    featureRunning.signal();
            }
            finally{
                lock.unlock();
            }
            // Add a dummy feature so the queue isnt empty
            // and take can return
            if(featureQueue.isEmpty())
            {
                TelephonyFeature feature = new DummyFeature(CallManager.this);
				feature.addListener(new TelephonyFeatureListener(){
				    
                    @Override
                    public void executionSuccess(TelephonyFeatureEvent event)
                    {
                        signalFeatureComplete();
                    }
                            
                    @Override
                    public void executionFailure(TelephonyFeatureEvent event)
                    {
                                
                    }
                            
                    @Override
                    public void executionProgress(TelephonyFeatureEvent event)
                    {
                                
                    }
                });
				addToQueue(feature);
            }
            // The interrupt also wakes a consumer blocked in await or take; run catches the
            // InterruptedException and the loop then ends because stop is set.
            interrupt();
        }

        @Override
        public void run()
		{
            Log.i(LOG_TAG, "FeatureConsumer thread started");
            while(!stop)
            {
                // await reacquires the lock before it returns or throws InterruptedException, so
                // the lock is held on every path up to the explicit unlock below. This flag makes
                // the finally block release it only when that unlock has not yet run, so it is
                // never released twice or left held.
                boolean unlocked = false; // protect against case when interrupt
                                        // happens before waiting
                try
                {
                    lock.lock();
                    if(featureInProgress != null)
                    {
                        // block until we have been signalled
                        featureRunning.await();
                    }
                    unlocked = true; // the most important part to protect ;-)
                    lock.unlock();

                    // stop is checked again after waking, so a thread released by end leaves
                    // without taking another feature.
                    if(stop)
                        break;

                    // take blocks while the queue is empty. Once featureInProgress is set, the
                    // next pass waits on featureRunning, so at most one feature runs at a time
                    // until completion is signalled.
                    featureInProgress = featureQueue.take();

                    // The feature is only claimed on this thread; message 102 makes the handler
                    // thread execute it.
                    Message msg = managerHandler.obtainMessage(102, 0, 0);
                    managerHandler.sendMessage(msg);                    
                }
                catch (InterruptedException ex)
                {
                    Log.e(LOG_TAG, ex.toString());
                }
                finally
                {
                    if (!unlocked)
                    {
                        lock.unlock();
                    }
                }
            }
            Log.i(LOG_TAG, "FeatureConsumer thread stopped");
		}
	}

}
