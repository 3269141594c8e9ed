/*
 * Connects the phone controller to the user interface. It turns events from the phone, network,
 * connectivity, settings and accounts layers into IPhoneUIObserver notifications, and passes UI
 * requests such as dialing, hangup, hold, transfer and audio routing on to the phone controller.
 * The constructor registers this object with each event source, and onUiCtrlShutDown detaches them
 * and sends a shutdown notice. The shared field mState holds the UI phone state: it is mapped from
 * controller states, adjusted around video calls and read back by the logout and availability
 * logic. Checks for whether a call is allowed combine the current connection type with global
 * settings and with the settings of the primary or named account.
 */
package com.lanvino.voip.uicontroller.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Binds the generic SpecUICtrl base to this UI's observer, events and state types. The class also
 * serves as its own events interface, since getUICtrlEvents returns this.
 */
public class PhoneUICtrl 
    extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>
    implements IPhoneUIEvents, IPhoneCtrlObserver, 
               INetworkCtrlObserver, ISettingsUiObserver,
               IAccountsUiCtrlObserver,  IUIBaseType.Phone, 
               IConnectivityCtrlObserver {
    
    private final static String LOG_TAG = PhoneUICtrl.class.getSimpleName();
    /**
     * Phone controller events, resolved once in the constructor. Call control, audio routing and
     * call queries are delegated here, and none of those delegating methods change mState.
     */
    private IPhoneCtrlEvents mPhoneController;
    /**
     * Settings UI events, subscribed to the CallSettings group only. Values are read through
     * getBool each time they are needed. The field is set to null in onUiCtrlShutDown, so anything
     * that reads settings must run before shutdown.
     */
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IController mController;
    /**
     * Accounts controller events, assigned at the very end of the constructor. getAccount and
     * dialCSNumber read this field, while several other methods look the accounts controller up
     * again through mController.
     */
    private IAccountsCtrlActions mAccountCtrl;
    private IUIController               mUiCtrl;
    private Context                     mContext;
    
    /**
     * Named keyguard lock, created once in the constructor. The keyguard callbacks in this class
     * only test whether it is non-null.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;
    
    /**
     * Set to true by OnKeyguardDisable when the device is in restricted input mode.
     * OnKeyguardEnable reads it to decide whether to update the push controller.
     */
    private boolean mManageKeyguard = false;
    /**
     * Remembers whether observers were last told to show the poor-network indicator.
     * onPoorNetworkQuality uses it to report only changes, and call start or end clears it without
     * sending a notification.
     */
    private boolean mPoorNetworkIndicatorShown = false;
    /**
     * Cleared when a call ends and at the start of callGrabber.
     */
    private boolean mPushedToVoIP = false;
    private boolean mbDestroyMainActIfUserMissesCall = false;
    
    /**
     * Call id last handed to setRequestedCallId; -1 until one is set. It is stored and returned
     * unchanged.
     */
    private int mRequestedCallId = -1;
    
    // In 'video' call if call direction changes we have to restore 'video-in-call'
    private boolean restoreIncallVideoState = false;

    /**
     * Wires this controller to its sources. mContext must be taken from the UI controller before
     * the keyguard manager is requested from it, because that request uses the context.
     */
    public PhoneUICtrl (IUIController aUIController, IController aController) {
        Log.d(LOG_TAG, "PhoneUICtrl Constructor");

        mController = aController;
        
        mUiCtrl = aUIController;
        mContext = mUiCtrl.getContext();
        mPhoneController = aController.getPhoneCtrl().getEvents();

        // Phone, network and connectivity observables are attached here. onUiCtrlShutDown detaches
        // each of them again, together with the settings and accounts subscriptions.
        mController.getPhoneCtrl().getObservable().attachObserver(this);
        mController.getNetworkCtrl().getObservable().attachObserver(this);
        mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().attachObserver(this);
        mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
        // Only call-settings changes are subscribed. onSettingsChanged does nothing, so a changed
        // setting takes effect the next time getBool reads it.
        mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings});
        // The UI starts idle. Afterwards only onPhoneStateChanged and switchToState assign mState.
        mState = EPhoneUIState.eIdle;
        Log.d(LOG_TAG, "PhoneUICtrl Constructor calling setTBC");

        // Inside the constructor this field is still null, so the keyguard manager and the named
        // lock are always created here.
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
        }
        
        Log.d(LOG_TAG, "PhoneUICtrl Constructor complete");
        mAccountCtrl = mController.getAccountsCtrl().getEvents();
        // Account status events arrive through the accounts UI observable and drive
        // onAccountStatusChanged, which can trigger the deregistration logout.
        mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
    }
    
    @Override
    public IPhoneUIEvents getUICtrlEvents() {
        return this;
    }
    
    @Override
    public Object[] getParams() {
        // Phone UI CTRL does not need parameters
        return null;
    }
    
    /**
     * Undoes every registration made in the constructor, then drops the settings reference, and
     * finally sends onPhoneUIShutdown to observers. Call, availability and state-change methods
     * read settings through mSettingsUiCtrl, so they must not run after this method.
     */
    @Override
    public void onUiCtrlShutDown() {
        Log.d(LOG_TAG, "onUiShutdown()");

        mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mController.getNetworkCtrl().getObservable().detachObserver(this);
        mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver(this);
        mSettingsUiCtrl.detachObserver(this);
        
        mSettingsUiCtrl = null;
        
        fireOnShutdown();
    }
    
    /**
     * Forwards a phone message to the status bar controller under the phone category. If the
     * status bar has no events object, the message is dropped silently.
     */
    @Override
    public void OnDisplayMessage(String aMessage) {
        INotificationsUiController mStBarUICtrl =
            mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
        if (mStBarUICtrl != null){
            mStBarUICtrl.sendNewStatusMsg(aMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }
    }

    // Maps the phone controller state to the phone UI state
    private EPhoneUIState mapStateToUiState(IPhoneCtrlEvents.EPhoneState aPhoneState) {
        EPhoneUIState uiState;
        switch (aPhoneState) {
            case eIdle:
                uiState = EPhoneUIState.eIdle;
                break;
            case eInCall:
                uiState = EPhoneUIState.eInCall;
                break;
            case eIncomingVoipCall:
                uiState = EPhoneUIState.eIncomingVoipCall;
                break;
            case eRinging:
                uiState = EPhoneUIState.eRinging;
                break;
            case eCallEnded:
                uiState = EPhoneUIState.eCallEnded;
                break;
            // Any controller state other than the five listed maps to null.
            default:
                uiState = null;
                break;
        }
        return uiState;
    }
    
    /**
     * Recomputes mState from the controller state and applies the video-call adjustments before
     * notifying observers and resetting per-call flags. The remap only happens when the current UI
     * state's phone state differs from the new one. A repeated controller state therefore leaves
     * mState, including any earlier adjustment, as it was.
     */
    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
        // The previous state is kept so the transition checks below can compare before and after.
        final EPhoneUIState oldState = mState;
        if (mState.getPhoneState() != aNewPhoneState) {
            mState = mapStateToUiState(aNewPhoneState);
        }
        Log.d(LOG_TAG, "Switched state from " + oldState + " to " + mState);

//      Restore 'video' state if detect direction change 'video-in-call' --> 'incoming init'        
        if (EPhoneUIState.eInCallVideo == oldState && EPhoneUIState.eIncomingVoipCall == mState) {            
            restoreIncallVideoState = true;
        } 
//      Restore 'video' state if detect direction change: 'incoming init' --> 'video-in-call'
        else if (EPhoneUIState.eInCall == mState && getCallCount() == 1 && restoreIncallVideoState) {
            // Example: a video call is active and an incoming call arrives, which sets the restore
            // flag. When the controller later reports in-call with getCallCount() equal to 1, the
            // UI returns to video in-call and the flag clears. With two calls the flag stays
            // pending.
            mState = EPhoneUIState.eInCallVideo;
            restoreIncallVideoState = false;
         }
        
        // With the new window manager setting on, no state notification is sent from here. mState
        // is still updated and the flags below are still reset.
        if (!mSettingsUiCtrl.getBool(ESetting.UseNewWindowManager)) { 
            fireOnPhoneStateChanged(mState);
        }
        
        // Entering or ending a call clears the poor-network flag without notifying observers, so
        // the next poor-quality report turns the indicator on again.
        if (mState == EPhoneUIState.eCallEnded 
                || mState == EPhoneUIState.eInCall
                || mState == EPhoneUIState.eInCallVideo) {
            mPoorNetworkIndicatorShown = false;
        }
        if (mState == EPhoneUIState.eCallEnded) {
            mPushedToVoIP = false;
        }
        
        // If we have 2 video calls we should handle call end from other device
        if (oldState == EPhoneUIState.eInCallVideo 
                && mState == EPhoneUIState.eCallEnded) {
            // With exactly two calls listed, the call that is not disconnected is chosen. If the
            // first call is disconnected the second is used, otherwise the first. Example:
            // [DISCONNECTED, active and not held] picks the second call, and mState becomes video
            // in-call. Observers were already sent call-ended above, so only mState changes here.
            ArrayList<CallData> calls = getCallListCopy();
            if (calls.size() == 2) {
                CallData call;
                if (calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
                    call = calls.get(1);
                } else {
                    call = calls.get(0);
                }
                if (!call.getOnHold()) {
                    mState = EPhoneUIState.eInCallVideo;
                }
            }
        }
        
        // The logout check runs only when the final state is call-ended, so the video override
        // above skips it.
        if (mState == EPhoneUIState.eCallEnded) {
            regEventLogout();
        }
    }
    
    /**
     * Returns at once, and observers get type and params unchanged later on the main thread. The
     * same params array is delivered, so the caller should not change it after this call.
     */
    @Override
    public void OnUIEventCallback(final int type, final Object[] params) {
        // Deliver the event to the observers on the main thread
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                fireOnUIEventCallback(type, params);
            }});   
    }
    
    @Override
    public EPhoneUIState getPhoneUIState() {
        return this.mState;
    }

    @Override
    public void OnPktLossInfo (int aLossRatio){
        fireOnPktLossInfo(aLossRatio);
    }
    
    /**
     * Notifies only when the value changes. A poor report while the indicator is hidden shows it,
     * and a good report while it is shown removes it. Example: true, true, false fires true once
     * and then false once.
     */
    @Override
    public void onPoorNetworkQuality(boolean poor) {
        if(!mPoorNetworkIndicatorShown && poor) {
            //Turn on poor network icon
            fireOnPoorNetworkQuality(true);
            mPoorNetworkIndicatorShown = true;
        } else if (mPoorNetworkIndicatorShown && !poor){
            //Remove the icon
            fireOnPoorNetworkQuality(false);
            mPoorNetworkIndicatorShown = false;
        }
    }
    
    @Override
    public void onCallQualityChanged(int quality) {
        fireOnCallQualityChanged(quality);
    }
    
    @Override
    public void OnNewCommLog(ICommLog aCommLog) {
        fireOnNewCommLog(aCommLog);
        
    }
    
    @Override
    public void OnMissedCall() {
        fireOnMissedCall();
    }    
    
    @Override
    public void OnGoodQualityProven() {
        fireOnGoodQualityProven();
        
    }
    
    /**
     * Brightens the screen through the main activity. If no main activity exists, this only logs a
     * warning.
     */
    @Override
    public void OnPowerManagerActivate() {
        Log.d(LOG_TAG, "OnPowerManagerActivate()");
        setScreenToBright(true);
    }

    @Override
    public void OnPowerManagerDeactivate() {
        Log.d(LOG_TAG, "OnPowerManagerDeactivate()");
    }    
    
    /**
     * Acts only after OnKeyguardDisable has set mManageKeyguard and the lock exists. In that case,
     * when the push feature is enabled, the push controller is told the app is not in the
     * background.
     */
    @Override
    public void OnKeyguardEnable() {
        Log.d(LOG_TAG, "OnKeyguardEnable()");
        
        if (mKeyguardLock != null && mManageKeyguard) {
            Log.d(LOG_TAG, "Releasing keyguard lock - disconected");
            
            if(mSettingsUiCtrl.getBool(ESetting.FeaturePush)) {
                IPushCtrlActions pushCtrl = mController.getPushCtrl().getEvents();
                pushCtrl.setIsBackground(false);
            }
        }
    }

    /**
     * mKeyguardManager is set in the constructor. The flag is raised only while the device is in
     * keyguard restricted input mode.
     */
    @Override
    public void OnKeyguardDisable() {
        Log.d(LOG_TAG, "OnKeyguardDisable()");
        if (mKeyguardManager.inKeyguardRestrictedInputMode() && mKeyguardLock != null) {
            Log.d(LOG_TAG, "Disabling keyguard lock");
            mManageKeyguard = true;
        }
    }
    
    @Override
    public void onIncomingCallUiNeeded() {
        
    }
    
    /**
     * Both handoff directions reset the UI to idle and notify observers. cellMode is only written
     * to the log.
     */
    @Override
    public void OnManualHandoff(boolean cellMode) {
        Log.d(LOG_TAG, "OnManualHandoff(" + (cellMode ? "true" : "false")  + ")");
        switchToState(EPhoneUIState.eIdle);
    }

    @Override
    public ArrayList<CallData> getCallListCopy() {
        return mPhoneController.getCallListCopy();
    }

    @Override
    public int getCallCount() {
        return mPhoneController.getCallCount();
    }

    /**
     * darkenWholeScreen takes the opposite flag: toBright true passes false, and toBright false
     * darkens the screen.
     */
    @Override
    public void setScreenToBright(boolean toBright) {
        if (mUiCtrl.getMainActivity() == null) {
            Log.w(LOG_TAG, "MainActivity is null!");
        } else {
            mUiCtrl.getMainActivity().darkenWholeScreen(!toBright);
            Log.d(LOG_TAG, "Screen Bright is " + toBright);
        }
    }

    /**
     * Stored only. The value is read back by getRequestedCallId and nothing else in this class.
     */
    @Override
    public void setRequestedCallId(int id) {
        mRequestedCallId = id;
    }

    @Override
    public int getRequestedCallId() {
        return mRequestedCallId;
    }

    @Override
    public void idle(int aCallId) {
        mPhoneController.idle(aCallId);
    }
    
    @Override
    public CallData getLastCall() {
        return mPhoneController.getLastCall();
    }
    
    /**
     * With confirm dialing on, the number is placed in the dialer through onSetPhoneNumber and
     * true is returned without placing a call. Otherwise a generic call with an empty display name
     * is placed. The other call, callVideo and private pullCall methods use the same check.
     */
    @Override
    public boolean call(String aContact, String aNickname) {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            onSetPhoneNumber(aContact);
            return true;
        }
        return mPhoneController.call(aContact, aNickname, "", CallData.ECallType.Generic);
    }
    
    /**
     * Skips the confirm-dialing check and passes every argument straight to the controller's
     * seven-parameter call.
     */
    @Override
    public boolean callWithCallingMode(String aContact, String aNickname, String aContactDisplayName,
            boolean offerVideo, boolean forGrab, boolean isPrefixCall, int callingMode){      
        return  mPhoneController.call7Params(aContact, aNickname, aContactDisplayName,
              offerVideo, forGrab, isPrefixCall, callingMode);
    }    
    
    /**
     * Same confirm-dialing check as call, but places the call with the PullCall type. The public
     * pullCall uses it with the primary account's handoff number.
     */
    private boolean pullCall(String aContact, String aNickname) {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            onSetPhoneNumber(aContact);
            return true;
        }
        return mPhoneController.call(aContact, aNickname, "", CallData.ECallType.PullCall);
    }
    
    /**
     * Confirm-dialing check as in call. When that setting is off, the video call is placed by the
     * controller.
     */
    @Override
    public boolean callVideo(String aContact, String aNickname) {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            onSetPhoneNumber(aContact);
            return true;
        }
        return mPhoneController.callVideo(aContact, aNickname);
    }

    @Override
    public boolean callVideo(String aContact, String aNickname, String aContactDisplayName) {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            onSetPhoneNumber(aContact);
            return true;
        }
        return mPhoneController.callVideo(aContact, aNickname, aContactDisplayName);
    }

    
    @Override
    public boolean call(String aContact, String aNickname, String aContactDisplayName) {
        if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
            onSetPhoneNumber(aContact);
            return true;
        }  
        return mPhoneController.call(aContact, aNickname, aContactDisplayName, CallData.ECallType.Generic);
    }
    
    @Override
    public void  startTimerForPriDialer(){
          mPhoneController.startTimerForPriDialer();
    }    
    
    /**
     * No confirm-dialing check, so a number entered in the dialer goes straight to the controller
     * as a generic call.
     */
    @Override
    public boolean callFromDialer(String aContact, String aNickname) {      
        return mPhoneController.call(aContact, aNickname, "", CallData.ECallType.Generic); 
    }    
    
    @Override
    public boolean prefixCall(String aContact, String aNickname, String aContactDisplayName){
        return mPhoneController.prefixCall(aContact, aNickname, aContactDisplayName);
    }
    
    /**
     * Any Throwable from the controller reaches the caller unchanged; the overload that also takes
     * a held call id behaves the same way.
     */
    @Override
    public void incomingVoipCallAccepted(int aCallId) throws Throwable {
        mPhoneController.incomingVoipCallAccepted(aCallId);
    }

    @Override
    public void incomingVoipCallDeclined(int aCallId) throws Throwable {
        mPhoneController.incomingVoipCallDeclined(aCallId);
    }
    
    /**
     * From here on, call control methods only forward to the phone controller. Any resulting UI
     * state change arrives later through onPhoneStateChanged.
     */
    @Override
    public boolean hangup(int aCallId) {
        return mPhoneController.hangup(aCallId);
    }

    @Override
    public boolean hangupAll() {
        return mPhoneController.hangupAll();
    }

    @Override
    public boolean hold(int aCallId) {
        return mPhoneController.hold(aCallId);
    }
    
    @Override
    public boolean resume(int aCallId) {
        return mPhoneController.resume(aCallId);
    }

    @Override
    public void swap() {
        mPhoneController.swap();
    }
    
    @Override
    public void transfer(int aCallId, String aSipUri, String aNickname, boolean pushToCell) {
        mPhoneController.transfer(aCallId, aSipUri, aNickname, pushToCell);    
    }
    
    @Override
    public void transferReplace(int aCallId1, int aCallId2) {
        mPhoneController.transferReplace(aCallId1, aCallId2);
        
    }
    
    @Override
    public void conference() {
        mPhoneController.conference();
    }
    
    @Override
    public void serverConference(int aCallId1, int aCallId2) {
        mPhoneController.serverConference(aCallId1, aCallId2);
        
    }
    
    @Override
    public void splitConference() {
        mPhoneController.splitConference();
    }
    
    @Override
    public void sendDtmf(int aCallId, String aDigits) {
        mPhoneController.sendDtmf(aCallId, aDigits); 
    }
    
    @Override
    public CallData getActiveCall() {
        return mPhoneController.getActiveCall();
    }
    
    @Override
    public CallData getIncomingCall() {
        return mPhoneController.getIncomingCall();
    }
    
    @Override
    public boolean isInConference() {
        return mPhoneController.isConferenceCall();
    }
    
    @Override
    public List<CallData> getHeldCalls() {
        return mPhoneController.getHeldCalls();
    }

    @Override
    public List<CallData> getCallsInConference() {
        return mPhoneController.getCallsInConference();
    }

    @Override
    public String callVoiceMail(String aNickname) {
        return mPhoneController.callVoiceMail(aNickname);
    }
    
    @Override
    public String getVoiceMailNumber(String aNickname) {
        return mPhoneController.getVoiceMailNumber(aNickname);
    }
    
    @Override
    public String getLastCalled() {
        return mPhoneController.getLastCalled();
    };
    
    @Override
    public boolean isNativeCallInProgress() {
        return mPhoneController.isNativeCallInProgress();
    }
    
    @Override
    public BriaError getLastError() {
        return mPhoneController.getLastError();
    }
    
    @Override
    public void setMicrophoneMute(boolean aOnOff) {
        mPhoneController.setMicrophoneMute(aOnOff);
    }
    
    @Override
    public boolean isMicrophoneMuted() {
        return mPhoneController.isMicrophoneMuted();
    }
    
    /**
     * Returns the same controller code that isIncomingVoIPAvailable compares with 101 on cell
     * data.
     */
    @Override
    public int getGenbandSpecificCallCode() {
        return mPhoneController.getGenbandSpecificCallCode();
    }
    /**
     * 
     * @param aNickname
     * @return '!=NULL' error description in case the call could not be placed, or
     *         '==NULL' otherwise - everything done
     */
    @Override
    public String meetMeConference(String aNickname){
        String description = null; 
        boolean result = false;
        
        // A call is tried only when the named account exists and is registered. "QS" is appended
        // to its meet-me SIP URI, which is dialed with no display name, no video or grab flags,
        // and calling mode -1.
        Account primAcc = getAccount(aNickname);        
        if(primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
            String meetmeUri = primAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri); 
            result = mPhoneController.call7Params(meetmeUri + "QS", aNickname, null, false, false, false, -1);          
        }else{
            Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
        }
            
        // Success returns description, which this method never assigns, so it is null. Failure
        // returns the controller's last error description, or a fixed text when there is no last
        // error.
        return (result == false)? ((mPhoneController.getLastError() != null)?  
                                   mPhoneController.getLastError().getDescription(): "can not place call!"): description;
    }    
    
    @Override
    public boolean isWiredHeadsetOn() {
        return mPhoneController.isWiredHeadsetOn();
    }

    /**
     * Reads the wired headset plug state, which is a separate controller query from
     * isWiredHeadsetOn.
     */
    @Override
    public boolean isHeadsetPlugged() {
        return mPhoneController.getWiredHeadsetIsPlugged();
    }
    
    @Override
    public void OnWiredHeadsetStateChanged(boolean newState) {
        fireOnWiredHeadsetStateChanged(newState);
    }
    
    @Override
    public void OnBluetoothStateChanged(boolean newState) {
        fireOnBlueToothStateChanged(newState);
    }
    
    @Override
    public boolean isBluetoothConnected() {
        return mPhoneController.isBluetoothConnected();
    }
    
    /**
     * Sets the UI state directly and always notifies. onPhoneStateChanged, by contrast, skips the
     * notification when the new window manager setting is on and also applies the video
     * adjustments.
     */
    @Override
    public void switchToState(EPhoneUIState state) {
        Log.d(LOG_TAG, "switch to " + state.toString() + " state.");
        mState = state;
        fireOnPhoneStateChanged(mState);
    }
    
    /**
     * Returns null when there is no network controller. An Initial status is checked again against
     * the connectivity controller: if that reports Wi-Fi the result becomes Wifi, and otherwise
     * Initial is returned.
     */
    private EConnType getConnectionStatus() {
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = 
            mController.getNetworkCtrl();
        
        EConnType con_type = null;
        
        if (networkCtrl == null) {
            Log.e(LOG_TAG, "NetworkController not available!");
            return null;
        }
        
        con_type = networkCtrl.getEvents().getConnectionStatus();
        if (con_type == EConnType.Initial) {
            Log.d(LOG_TAG, "Connection type is Initial. Double check");
            final EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
            Log.d(LOG_TAG, "eDataConType is " + eDataConType);
            if (eDataConType == EDataConType.eWiFi) {
                con_type = EConnType.Wifi;
            }
        }
        
        return con_type;
    }
    
    /**
     * True for Wifi or either cell speed, and false for a null or any other type. The bitwise |
     * evaluates all three comparisons, but the result is the same as ||.
     */
    private boolean isDataConnectionAvailable() {
        EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            return con_type.equals(EConnType.Wifi) |
                   con_type.equals(EConnType.CellHighSpeed) |
                   con_type.equals(EConnType.CellLowSpeed);
        } else {
            return false;
        }
    }
    
    /**
     * Wi-Fi allows the call. On cell data, the primary account must allow both 3G and VoIP calls,
     * and a missing primary account counts as both false. A null or any other connection type
     * returns false.
     */
    @Override
    public boolean isVoIPOutgoingCallAvailable(){    	
    	boolean result = true;
    	
        EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            Log.d(LOG_TAG, "Connection type is " + con_type.toString());
            if (con_type.equals(EConnType.Wifi)) {
                // Allow outgoing VoIP call over WiFi network
                return result;
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
                // Check settings if VoIP is allowed over Cell Data also.
                boolean allow3G = false;
                boolean allowVoIP = false;
                
                IAccountsCtrlActions accCtrl = 
                    mController.getAccountsCtrl().getEvents();
                Account primAcc = accCtrl.getPrimaryAccount();
                if (primAcc != null) {
                    allow3G = primAcc.getAllow3gCallAcc(); 
                    allowVoIP = primAcc.getAllowVoipCallAcc();
                    Log.d(LOG_TAG, "Primary account " + primAcc.getStr(EAccSetting.AccountName));
                } else {
                    Log.w(LOG_TAG, "Primary Account is null");
                }
        
                if (allow3G && allowVoIP) {
                    return result;
                }
                else return false;

            }   
        }
        else Log.e(LOG_TAG, "con_type is null.");
        
        return false;
    }
    
    /**
     * Delegates to isCallModeAvailable, which adds the calling mode and call grabber rules for
     * cell data.
     */
    @Override
    public boolean isAnyOutgoingCallPermitted(){
        return isCallModeAvailable(true);
    }

    /**
     * Decides whether an incoming VoIP call for the account named aNickname may be answered. The
     * outcome depends on connection type, the global and per-account cell settings, and the
     * Genband calling modes. A null connection type gives false, and a type other than Wi-Fi or
     * cell gives true. On cell data, a missing controller, nickname or account still gives true.
     */
    @Override
    public boolean isIncomingVoIPAvailable(String aNickname) {
        boolean result = false;
        Log.i(LOG_TAG,"isIncomingVoIPAvailable - " + aNickname);
        
        EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            // On Wi-Fi without Genband, or when the nickname is empty or the account is not found,
            // the result is true. With Genband and Wi-Fi calling mode enabled, the Wi-Fi calling
            // mode must be 1 or 200, unless CCCD is off and present-all-incoming is on.
            if (con_type.equals(EConnType.Wifi)) {
                Log.d(LOG_TAG,"Incoming VoIP allowed - con_type is WiFi");
                // Allow incoming VoIP call over WiFi network
                if (mSettingsUiCtrl.genbandEnabled()) {
                    // For Genband, check the calling modes of the corresponding account.
                    // If the account doesn't support VoIP it should not present the Answer button.
                    IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null && !TextUtils.isEmpty(aNickname)) {
                        Account account = accCtrl.getAccount(aNickname);
                        if (account != null) {
                            // Calling modes are only checked when WiFi calling mode is enabled
                            if (!account.getBool(EAccSetting.GenbandAccEnableWifiCM)) 
                                return true;
                            // Example: CCCD on with mode 5 returns false. CCCD off with mode 5 and
                            // present-all on falls through to true.
                            int callingMode = account.getInt(EAccSetting.GenbandAccWifiCallingMode);
                            if (account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                // If CCCD is enabled then the calling mode should be internet only or both.
                                if ((callingMode != 1) 
                                     && (callingMode != 200))
                                {
                                    //Internet-Only or Both mode is Not selected
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                    return result; //return false
                                }
                            }
                            else {
                                // CCCD is disabled; make sure internet mode is enabled or present all incoming calls is enabled.
                                boolean presentAllIncomingCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                if (!presentAllIncomingCall && (callingMode != 1) 
                                        && (callingMode != 200))
                                {  
                                    //Internet-Only or Both mode is Not selected
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                    return result; //return false
                                }
                            }
                        }
                    }                     
                }
                result = true;
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
                // On cell data, the global AllowVoipCalls setting off rejects every account.
                // Otherwise the named account must allow both 3G and VoIP over cell before the
                // calling mode is checked.
                boolean globalVoipOverCellData = mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
                if (!globalVoipOverCellData) {
                    Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for all accounts");
                    return result; //return false
                } else {
                    IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null) {
                        // If we have no nickname display the dialog
                        if (!TextUtils.isEmpty(aNickname)) { 
                            Account account = accCtrl.getAccount(aNickname);
                            if (account != null) {
                                boolean allow3G = account.getAllow3gCallAcc(); 
                                if (!allow3G)
                                {                                    
                                    // Allow 3G is disabled, notify no incoming call.  
                                    Log.i(LOG_TAG,"VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                    return result; //return false;
                                }
                                boolean allowVoIP = account.getAllowVoipCallAcc();
                                if (!allowVoIP){
                                    //Allow VoIP over cellular disabled, no incoming call.
                                    Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for this account");
                                    return result; //return false
                                } else {  
                                    // At this point we know the global setting for 3G/LTE 
                                    // VoIP call is enabled and "Allow 3G" and "Allow VoIP"
                                    // are enabled for the account with the given nickname                                  
                                    if (mSettingsUiCtrl.genbandEnabled()) {
                                        // If cell data calling is not specified in calling modes for this 
                                        // account return false so we will not display Answer/Decline buttons.
                                        int callingMode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);                                       
                                        // This branch uses the mobile-data calling mode, not the
                                        // Wi-Fi mode used on Wi-Fi. With CCCD off, present-all or
                                        // mode 1 or 200 allows the call; otherwise only controller
                                        // call code 101 does. Example: present-all off, mode 0 and
                                        // code 101 gives true.
                                        if (!account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                            boolean presentAllIncomingCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                            //Allow VoIP over cellular has been checked above. Now looking for presentall or VoIP calling mode. 
                                            if (presentAllIncomingCall || (callingMode == 1) 
                                                    || (callingMode == 200)) 
                                            {
                                                Log.d(LOG_TAG,"Incoming VoIP allowed - callingMode is VoIP");
                                                return true;
                                            } else {
                                                // Check if Genband Click to Call is enabled
                                                if (mPhoneController.getGenbandSpecificCallCode() == 101) {
                                                    Log.i(LOG_TAG,"Incoming VoIP allowed - Genband Click to Call");
                                                    return true;
                                                }
                                                Log.i(LOG_TAG,"VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
                                                return result; //result=false
                                            }
                                        } else {
                                            // CCCD is enabled; make sure either Internet Only or Both is enabled.
                                            if ((callingMode != 1) 
                                                    && (callingMode != 200))
                                            {  
                                                //Internet-Only or Both mode is Not selected
                                                Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                                // Reached when CCCD is on and the mode is neither 1
                                                // nor 200. Modes that pass fall through to the
                                                // return true below.
                                                return result; //return false
                                            }
                                        }
                                    }
                                    //Allow 3G and Allow VoIP over Cellular are enabled.
                                    return true;
                                }
                            } else {
                                // No account found; log error, the call is still presented.
                                Log.e(LOG_TAG,"VoIP calls not allowed: Cannot find account for nickname: " + aNickname);
                                result = true;
                            }
                        }else {
                            // Invalid aNickname parameter; log error, the call is still presented.
                            Log.e(LOG_TAG,"VoIP calls not allowed: Invalid parameter aNicname");
                            result = true;
                        } 
                    } else {
                        // Unable to get AccountsCtrl.
                       Log.e(LOG_TAG,"VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                       result = true;
                    }
                }
			} else {
                // Connection is neither Wi-Fi nor Cell Data; allow the call.
                Log.i(LOG_TAG,"Incoming VoIP allowed, since connection type is not determined!");
                Log.i(LOG_TAG,"Invalid connection type: " +  con_type.getName());
                result = true; 
            }
        } else {
            Log.i(LOG_TAG,"VoIP calls not allowed: con_type is null ");
        }
        return result;
    }

    /**
     * On Wi-Fi the call is permitted. On cell data, the primary account's allow-3G, allow-VoIP,
     * mobile-data calling mode and call-grabber flags decide. Any other or null connection type
     * gives false.
     */
    private boolean isCallModeAvailable(boolean anyCall){
        boolean result = true;
        
        EConnType con_type = getConnectionStatus();
        if (con_type != null) {
            Log.d(LOG_TAG, "Connection type is " + con_type.toString());
            
            if (con_type.equals(EConnType.Wifi)) {
                // Allow outgoing call over WiFi network
                return result;
            } else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
                // Check settings if VoIP is allowed over Cell Data also.
                boolean allow3G = false;
                boolean allowVoIP = false;
                // Starts at -1 so that a missing primary account fails the positive-mode test
                // below.
                int callingMode= -1;
                boolean enbCallGraber = false;
                
                IAccountsCtrlActions accCtrl = 
                    mController.getAccountsCtrl().getEvents();
                Account primAcc = accCtrl.getPrimaryAccount();
                
                if (primAcc != null) {
                    allow3G = primAcc.getAllow3gCallAcc(); 
                    allowVoIP = primAcc.getAllowVoipCallAcc();
                    callingMode = primAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
                    enbCallGraber = primAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
                    Log.d(LOG_TAG, "Primary account " + primAcc.getStr(EAccSetting.AccountName));
                } else {
                    Log.w(LOG_TAG, "Primary Account is null");
                }
                
                Log.d(LOG_TAG, "3G data  is " + (allow3G ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG, "Cell Data VoIP calls are " +  (allowVoIP ? "allowed" : "not allowed") + "!");
                Log.d(LOG_TAG,"callingMode = "+ callingMode +", enbCallGraber="+(enbCallGraber?"true":"false"));
                // A call is permitted if 3G is allowed, a calling mode is specified, and
                // either Allow VoIP Calling over Cell Data or Call Grabber is enabled.
                if (callingMode > 0 && allow3G) {
                    // Example: mode 200 with 3G allowed, VoIP not allowed and call grabber on
                    // gives true. Mode 0 or 3G not allowed falls through to false.
                    return allowVoIP || enbCallGraber;
                }
            } else {
                // Log an alert, return false - aka "don't show the menu item"
                Log.w(LOG_TAG, "No valid data connection!");
            }
            
        } else {
            Log.e(LOG_TAG, "con_type is null!");
        }
        return false;
    }    
        
    /**
     * False when there is no network controller; otherwise the network controller's cell-ready
     * flag.
     */
    @Override
    public boolean isCellServiceAvailable(){
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = 
            mController.getNetworkCtrl();
       
        boolean cellServiceReady = false;
        if (networkCtrl != null) {
            cellServiceReady = networkCtrl.getEvents().isCellServiceReady();
        } else {
            Log.e(LOG_TAG, "NetworkController not available!");
        }  
        return cellServiceReady; 
    }
 
    /**
     * Returns null on success, or an error text. The VoIP path needs aVoIP, a data connection and
     * a found account, and dials the account's grab-call SIP URI under the localized call-grabber
     * label. Otherwise it falls back to a native call to the primary account's circuit-switched
     * number.
     */
    @Override
    public String callGrabber(String aNickname, boolean aVoIP) {
        mPushedToVoIP = false;
        boolean result;
        
        Account account = getAccount(aNickname);
        
        if (aVoIP && isDataConnectionAvailable() && account != null) {
            // Try to place a VoIP call with Call Grabber
            if (mSettingsUiCtrl == null) {
                // mSettingsUiCtrl is null only after shutdown. The message is returned as the
                // error text without dialing.
                Log.e(LOG_TAG, "SettingsUiCtrl not available!");
                return ("SettingsUiCtrl not available!");
            }

            String displayName = mContext.getString(R.string.tCallGrabberItem); 
            String grabber_code = account.getStr(EAccSetting.GenbandAccGrabCallSipUri);
            result = mPhoneController.call7Params(grabber_code, aNickname, displayName, false, false, false, -1);
        } else {
            // The native fallback needs cell service. dialCSNumber(false) then fails while a
            // native call is running or when the primary account is not registered.
            if (isCellServiceAvailable() == false) {
                Log.e(LOG_TAG, "Failed to establish callGrabber call!");
                return ("Failed to establish callGrabber call!");
            }     
            // Try and place a cell call.
            result = dialCSNumber(false);  
        }    
        return (result == false) ? ((mPhoneController.getLastError() != null) ? 
                mPhoneController.getLastError().getDescription() : "can not place call!") : null;
    }
    
    /**
     * Null when the accounts controller is missing or the nickname is null or empty. Otherwise it
     * is whatever the controller returns for that nickname.
     */
    private Account getAccount(String aNickname) {
        Account account = null;
        if (mAccountCtrl == null) {
            Log.e(LOG_TAG, "mAccountCtrl is null.");
        } else {
            if (aNickname != null && aNickname.length() > 0) {
                account = mAccountCtrl.getAccount(aNickname);
            } else {
                Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");    
            }
        }
        return(account);
    }
    
    @Override
    public String pushToVoIP(String aNickname) {
        // Call Native Phone Ctrl and try place a Voip call with Push-To-Call
        return(mPhoneController.pushToVoIP(aNickname));
    }
    
    /**
     * Dials the circuit switched number of the registered primary account
     * as a native call.
     */

    private boolean dialCSNumber(boolean pushToCell) { 
        // True means dialNative was called, not that the native call connected. False means a
        // native call is already running or the primary account is missing or not registered.
        boolean result = false;
        
        if (mPhoneController.isNativeCallInProgress()){
            // Native call is in progress cannot complete this action. 
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
        } else {
            // Place the call if primary account settings are valid.
            Account primAcc = mAccountCtrl.getPrimaryAccount();
            if(primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) { 
                String ccsNumber = primAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
                Log.i(LOG_TAG, "Calling circuit switched cell number "+ ccsNumber);
                mPhoneController.dialNative(ccsNumber, pushToCell);
                result = true;
            }else {
                Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
            }
        }
        
        return (result);
    }
    
    /**
     * Hands off the active call to the cell network using the
     * handoff number defined in account settings.
     *
     * If "handoff method" is "0", the active call is transferred
     * to the handoff number; otherwise a native call to the
     * handoff number is placed.
     */
    @Override
    public boolean pushToCellHandOff(String aNickname) {    	
        Account account;
        String handOffMethod;
        String handOffNumber;
        boolean result = false;
        
        account = getAccount(aNickname);
        if(account != null) {
            handOffMethod = account.getHandOffMethod();
            handOffNumber = account.getHandOffNumber();
            // A null or empty handoff number returns false before the handoff method is examined.
            if((handOffNumber == null) || (handOffNumber.equals(""))) {
                return result;
            }
                
            // The transfer path uses the active call's id with pushToCell true, so it needs an
            // active call.
            if(handOffMethod.equals("0")) {
                // Method 0 is issue a transfer        
                transfer(getActiveCall().getCallId(), handOffNumber, aNickname, true);                    
            } else {
                //method 1, issue a native call
                Log.i(LOG_TAG, "Calling circuit switched cell number "+ handOffNumber);
                mPhoneController.dialNative(handOffNumber, true);
            }
            // True means a transfer or native dial was issued for a found account with a handoff
            // number.
            result = true;
        }
        return result;        
    }
        
    @Override
    public boolean pushToCell(String aNickname) {
        // The named account must be registered and have push-to-cell enabled. dialCSNumber then
        // dials the primary account's number, not the named account's.
        Account account = getAccount(aNickname);
        // Check if push to cell is enabled in the account settings
        if(account != null && account.getAccountStatus().equals(EAccountStatus.Registered)) {
            if (account.getBool(EAccSetting.GenbandAccEnablePushToCell)) {
                return dialCSNumber(true);
            }
            else { 
                Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
            }
        } else {
            Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
        }
        return false;
    }
       
    /**
     * Uses the primary account's handoff number as the contact and aNickname as the nickname. It
     * returns true even when no account or number exists or the call fails.
     */
    @Override
    public boolean pullCall (String aNickname) {    	    	
    	IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();             
        Account primAcc = accCtrl.getPrimaryAccount();
        if(primAcc != null) {
            if(primAcc.getHandOffNumber() != null && !primAcc.getHandOffNumber().equals("")) {
                pullCall(primAcc.getHandOffNumber(), aNickname);
            }
        }
        return true;
    }
    
    @Override
    public boolean isPushedToCell(){
        return mPhoneController.isPushedToCell();
    }

    /**
     * Failure is reported only through a log entry and a toast; the caller gets nothing back. Send
     * to voicemail below works the same way.
     */
    @Override
    public void dispositionPushToMobile(int callId) {
        if (!mPhoneController.disposeIncomingCall(callId, ECallDispositionMode.pushCell, 
                true)) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            CustomToast.makeCustText(mContext, R.string.tFailedPushToMobile, 0).show();                
        }              
    }
    @Override
    public void dispositionSendToVoicemail(int callId) {
        if (!mPhoneController.disposeIncomingCall(callId, ECallDispositionMode.sendVM, 
                true)) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
            CustomToast.makeCustText(mContext, R.string.tFailedSendToVoicemail, 0).show();                
        }        
    }
        
    /**
     * Empty because settings are read fresh through getBool at each use.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
    }

    // ====================================================================================================
    // OBSERVABLE
    // ----------------------------------------------------------------------------------------------------
        
    
    private void fireOnShutdown() {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPhoneUIShutdown();
            }
        });
    }
    
    /**
     * Each fire method wraps one observer callback in an INotificationAction handed to the base
     * notifyObserver, and captures its arguments as finals. Here the second callback argument is
     * always null.
     */
    private void fireOnPhoneStateChanged(final EPhoneUIState aNewPhoneState) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPhoneStatusChanged(aNewPhoneState, null);
            }
        });
    }
    
    private void fireOnUIEventCallback (final int type, final Object[] params) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onUIEventCallback(type, params);
            }
        });
    }
        
    private void fireOnNewCommLog (final ICommLog aCommLog) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNewCommLog(aCommLog);
            }
        });
    }
    
    private void fireOnGoodQualityProven() {
        this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onGoodQualityProven();
            }
        });
    }
    
    private void fireOnPktLossInfo(final int aLossRatio) {
        this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPktLossInfo(aLossRatio);
            }
        });
    }
        private void fireOnPoorNetworkQuality(final boolean poor) {
            this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPoorNetworkQuality(poor);
            }
        });
    }

    private void fireOnCallQualityChanged(final int quality) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver observer) {
                observer.onCallQualityChanged(quality);
            }
        });
    }

    private void fireOnWiredHeadsetStateChanged(final boolean newState) {
        this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onWiredHeadsetStateChanged(newState);
            }
        });
    }
    
    private void fireOnBlueToothStateChanged(final boolean newState) {
        this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onBlueToothStateChanged(newState);
            }
        });
    }

    /**
     * Used by OnCallDataUpdated to pass the updated call data straight through.
     */
    private void fireOnCallDataUpdated(final CallData callData) {
        this.notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        });
    }
    
    private void fireOnMissedCall() {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver observer) {
                observer.onMissedCall();
            }
        });
    }
    
    /**
     * Used by onForceCallUi, which passes no data.
     */
    private void fireOnForceCallUi() {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver observer) {
                observer.onForceCallUi();
            }
        });
    }  
    
    @Override
    public boolean tryToFixAudio(CallData callData, EConnType ntkType) {
        return mPhoneController.tryToFixAudio(callData, ntkType);
    }
    @Override
    public void doNotFixAudio(EConnType ntkType, String nickName) {
        mPhoneController.doNotFixAudio(ntkType, nickName);
    }
    
    @Override
    public int getCallQuality() {
        return mPhoneController.getCallQuality();
    }

    /**
     * Shows whether observers were last told to show the poor-network indicator. It resets on call
     * start or end.
     */
    @Override
    public boolean getPoorNetworkIndicatorFlag(){
        return mPoorNetworkIndicatorShown;
    }
    
    /**
     * Notifies observers directly, without a separate fire method.
     */
    @Override
    public void onNoAudioFix(final CallData callData, final EConnType ntkType) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNoAudioFix(callData, ntkType);
            }
        });
    }

    /**
     * Puts the number in the main activity's dialer instead of calling. If there is no main
     * activity, only a warning is logged.
     */
    private void onSetPhoneNumber(String phoneNumber) {
        if (mUiCtrl.getMainActivity() == null) {
            Log.w(LOG_TAG, "MainActivity is null!");
        } else {
            String number = phoneNumber;
            // The domain part is removed unless ShowUriDomain is set. Example: "1001@domain"
            // becomes "1001". StringTokenizer skips a leading '@', so "@domain" becomes "domain".
            if (mSettingsUiCtrl.getBool(ESetting.ShowUriDomain) || !phoneNumber.contains("@")){
                number = phoneNumber;
            }else{
               StringTokenizer token = new StringTokenizer(phoneNumber,"@");
               number = token.nextToken(); 
            }
            // When calls already exist, the number goes into the add-call field instead of the
            // main dialer.
            if (getCallListCopy().size() > 0) {
                mUiCtrl.getMainActivity().onSetAddCallPhoneNumber(number);
            } else {
                mUiCtrl.getMainActivity().onSetPhoneNumber(number);
            }
        }
    }
    
    @Override
    public void onDataConnected(EConnType conType) {
        fireOnDataConnectionChanged(conType);
    }

    /**
     * A disconnect reaches observers as EConnType.None, through the same notification as a new
     * connection.
     */
    @Override
    public void onDataDisconnected() {
        fireOnDataConnectionChanged(EConnType.None);
    }

    /**
     * Shows a long toast with the localized lost-connection text followed by the given connection
     * type.
     */
    @Override
    public void onConnectionLost(String connType) {
        CustomToast.makeCustText(mContext, mContext.getString(R.string.tConnectionLost) + ": " + connType, Toast.LENGTH_LONG).show();
    }    
    
    private void fireOnDataConnectionChanged(final EConnType type) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onDataConnectionStatusChanged(type);
            }
        });
    }
    
    /**
     * Called on call end and when an account becomes deregistered. It runs the steps below once
     * for each deregistered account, so two deregistered accounts repeat the sound and dialog
     * steps.
     */
    @Deprecated
    @Override
    public void regEventLogout(){
        Log.i(LOG_TAG, "regeventLogout is called.");
        // The cast requires getAccountsCtrl to return an AccountsCtrl instance.
        AccountsCtrl accCtrl = (AccountsCtrl) mController.getAccountsCtrl();
        List<Account> accList = accCtrl.getAccounts();
        for(int i = 0; i < accList.size(); i++){
            Account acc = accList.get(i);
            Log.i(LOG_TAG, "acc status - " + acc.getAccountStatus());
            if(acc.getAccountStatus() == EAccountStatus.Deregistered){
                Log.i(LOG_TAG,"c state - " + mState +"");
                ProvisioningUiCtrl provisioningUiCtrl = (ProvisioningUiCtrl)
                mUiCtrl.getProvisioningUICBase();    
                final PowerManager pm = (PowerManager) mUiCtrl.getContext().getSystemService(Context.POWER_SERVICE);
                // The notification sound plays only while the screen is off, whatever the phone
                // state.
                if(!pm.isScreenOn()) {
                    mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound(); 
                }
                // Logout and UI steps run only when no call is in progress.
                if(mState == EPhoneUIState.eIdle || mState == EPhoneUIState.eCallEnded ){
                    final ActivityManager am = (ActivityManager)  mContext.getSystemService(Context.ACTIVITY_SERVICE); 
                    // getRunningTasks(1) returns at most the top task, whose top activity's
                    // package is compared with this app's package.
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1); 
                    String packageName = (taskInfo.get(0)).topActivity.getPackageName(); 
                    String briaPackageName = mContext.getPackageName(); 
                    // If the main activity is running, created, restarted or started, the user is
                    // logged out and the regevent dialog is shown. If it is stopped or paused and
                    // this app is on top, it is only brought to the foreground.
                    if (mUiCtrl.getMainActivityState() == EActivityState.Running
                            || mUiCtrl.getMainActivityState() == EActivityState.Created
                            || mUiCtrl.getMainActivityState() == EActivityState.Restarted
                            || mUiCtrl.getMainActivityState() == EActivityState.Started) {
                        provisioningUiCtrl.logOut();
                        provisioningUiCtrl.showRegeventDialog();
                    } else  if ((mUiCtrl.getMainActivityState() == EActivityState.Stopped
                            || mUiCtrl.getMainActivityState() == EActivityState.Paused)
                            && packageName.equals(briaPackageName)){
                        mUiCtrl.bringMainActivityToForeground(null);
                    }
                }
            } 
        } 
    }
    
    /**
     * Deregistered runs the logout check. Registered shows the grab-call prompt when a main
     * activity exists. Other statuses do nothing.
     */
    @Override
    public void onAccountStatusChanged(Account account){
        if(account.getAccountStatus() == EAccountStatus.Deregistered){
            Log.i(LOG_TAG,"regeventlogout called from onAccountStatusChanged EAccountStatus = "+account.getAccountStatus());
            regEventLogout();
        }
        if(account.getAccountStatus() == EAccountStatus.Registered){
            if (mUiCtrl.getMainActivity() != null) {
                mUiCtrl.getMainActivity().displayGrabCallPrompt();                
            }
        }
        
    }
    
    @Override
    public void OnCallDataUpdated(CallData callData) {
        fireOnCallDataUpdated(callData);
    }
    
    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }


    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
    }

    @Override
    public void onDataConnected(EDataConType conType, boolean simultan) {
    }

    @Override
    public void onDataConnected(EDataConType conType, IConnectivityEvents.ECellType cellType, boolean simultan) {
    }

    @Override
    public void onDataDisconnected_() {
    }

    @Override
    public void onDataSuspended(boolean onOff) {
    }

    @Override
    public void onCellModeChanged(boolean simultan) {
    }
    
    @Override
    public void onCellTypeChanged(IConnectivityEvents.ECellType cellType) {
    }    
    
    /**
     * Passes the service status on to observers unchanged.
     */
    @Override
    public void onServiceStatusChanged(final EServiceState status) {
        fireOnServiceStatusChanged(status);
    }

    private void fireOnServiceStatusChanged(final EServiceState status) {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onServiceStatusChanged(status);
            }
        });
    }
    
    @Override
    public void OnNativeCallTerminated () {
        fireOnNativeCallTerminated();
    }
    
    private void fireOnNativeCallTerminated () {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNativeCallTerminated();
            }
        });
    }
    
    /**
     * VQMon - shows a low quality notice
     */
    @Override
    public void OnVQmonAlert(int type, int state, int value, String report) {
        // Every alert shows the same long low-quality toast, whatever its type, state, value or
        // report.
        CustomToast.makeCustText(mContext, mContext.getString(R.string.tVQmonLowQuality), Toast.LENGTH_LONG).show();
    }

    /**
     * VQMon - logs the result of the server POST
     */
    @Override
    public void OnVQmonServerPostFinished (boolean done, Exception e) {
        // The exception and done are logged separately, so one POST can log both an exception and
        // success.
        if (e == null) {
            Log.d(LOG_TAG, "VQmon POST had no exceptions");
        } else {
            Log.w(LOG_TAG, "VQmon POST had exception ", e);
        }
        
        if (done) {
            Log.d(LOG_TAG, "VQmon POST was a success");
        } else {
            Log.w(LOG_TAG, "VQmon POST failed");
        }
    }
    
    @Override
    public String getFormattedNumber(String aString, boolean force) {
        return mPhoneController.getFormattedNumber(aString, force);
        
    }

    @Override
    public void setPhoneAudioOutput(EPhoneAudioOutput phoneAudioOutput) {
        mPhoneController.setPhoneAudioOutput(phoneAudioOutput);
    }

    @Override
    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mPhoneController.getPhoneAudioOutput();
    }
    
    private void fireOnMicrophoneMuteChanged() {
        notifyObserver(new INotificationAction<IPhoneUIObserver>() {
            @Override
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onMicrophoneMuteStateChanged();
            }
        });
    }

    /**
     * The notification carries no value; the current mute state is available through
     * isMicrophoneMuted.
     */
    @Override
    public void onMicrophoneMuteChanged() {
        fireOnMicrophoneMuteChanged();
    }
    
    @Override
    public void onForceCallUi(){
        fireOnForceCallUi();
    }
    
    @Override
    public void onRecordFileDeleted() {
    }

    @Override
    public boolean toggleSpeakerphone() {
        return mPhoneController.toggleSpeakerphone();
    }
    
    @Override
    public boolean isSpeakerphoneOn() {
        return mPhoneController.isSpeakerphoneOn();
    }
    
    @Override
    public void onNativeDialedNumber(String aDialedNumber){
        mPhoneController.onNativeDialedNumber(aDialedNumber);
    }
    
    @Override
    public void callBack(String number) {
        mPhoneController.callBack(number);
    }
    
    @Override
    public void setConferenceSpeakerState(boolean on) {
        mPhoneController.setConferenceSpeakerState(on);
    }
    
    @Override
    public boolean getInConferenceSpeakerState() {
       return mPhoneController.getInConferenceSpeakerState();
    }

    @Override
    public boolean isVibrating() {
        return mPhoneController.isVibrating();
    }

    @Override
    public void muteRingtone() {
        mPhoneController.muteRingtone();
    } 
    
    @Override
    public boolean isAutoRefreshCallStatistics(int callId){
        return mPhoneController.isAutoRefreshCallStatistics(callId);
    }
    
    @Override
    public void setAutoRefreshCallStatistics(int callId, boolean autoRefresh){
        mPhoneController.setAutoRefreshCallStatistics(callId, autoRefresh);
    }

    @Override
    public void revertFixAudio() {
        mPhoneController.revertFixAudio();
        
    }
    
    /**
     * Like the single-id accept, but also passes the held call's id to the controller; any
     * Throwable reaches the caller.
     */
    @Override
    public void incomingVoipCallAccepted(int aCallId, int holdCallId) throws Throwable {
        mPhoneController.incomingVoipCallAccepted(aCallId, holdCallId);        
    }

    @Override
    public int getCurrentMicrophoneLevelDb() {
        return mPhoneController.getCurrentMicrophoneLevelDb();
    }
    
    @Override
    public int getCurrentSpeakerLevelDb() {
        return mPhoneController.getCurrentSpeakerLevelDb();  
    }
    
    /**
     * Returns the controller's value as an Object, exactly as received.
     */
    @Override
    public Object getMaxSpeakerLevelDb() {
        return mPhoneController.getMaxSpeakerLevelDb(); 
    }

    @Override
    public Object getMaxMicrophoneLevelDb() {
        return mPhoneController.getMaxMicrophoneLevelDb();
    }
}
