package com.lanvino.common.sdkwrapper;
import android.os.Build;
import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.CpLicensingApi;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Licensing;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps call and conversation bookkeeping for the SDK, the loopback audio test, and video and
 * media changes on calls. Call IDs are expected to equal SIP conversation handles, and lookups by
 * either rely on this.
 */
public class CallManager implements IObservable<ICallManagerObserver>,
        IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver {

    private static final String LOG_TAG = CallManager.class.getSimpleName();
    /**
     * Static, so every instance shares one controller.
     */
    private static IController mController = null;
    private TelephonyFeature featureInProgress;

    private CallData mLastCallData;
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private boolean mConferenceSettingUp;

    private boolean mLoopbackAccountSdkLicenseChecked = false;
    /**
     * Stays null until a licensing callback or the no-account case sets it.
     */
    private LicenseState mLoopbackAccountSdkLicenseState;
    private int mCurGainLevel;
    private SipAudio sipAudio;
    private ISettingsCtrlActions settings;
    private SipConversation loopbackConversation;
    private SipAccount loopback_account;
    private SipAccountHandler loopbackAccHandler;
    private SipConversationHandler loopbackConvHandler;

    public enum LicenseState {
        ELicenseChecking,
        ELicenseValid,
        ELicenseInvalid,
        ElicenseError
    }

    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Retrieve call statistics for a single call from the SDK
     */
    public boolean updateCallStatistics(int callId) {
        // Returns false when the conversation is missing or its state code is not 1040; statistics
        // are requested only in that state.
        boolean result = true;
        SipConversation conv = getConversation(callId);
        if (null != conv && conv.getState().getConversationState() == 1040) {
            conv.refreshConversationStatistics(true, true, true);
        } else {
            result = false;
        }
        return result;
    }

    public LicenseState getLoopbackAccountSdkLicenseState() {
        return mLoopbackAccountSdkLicenseState;

    }

    /**
     * Runs at most once after it completes, because the flag is set at the end of the method. The
     * result arrives later through the handler callbacks.
     */
    private void validateSdkLicenseForLoopbackAccount() {

        // The null-account branch returns before this flag is set, so a later call checks the
        // license again.
        if (mLoopbackAccountSdkLicenseChecked)
            return;
        Log.d(LOG_TAG, "validateSdkLicense");
        final CpLicensingApi mLicensingApi = CpLicensingApi.get(PhoneHolder.get());
        CpLicensing licensing = mLicensingApi.CreateLicensing();

        mLicensingApi.addHandler(new CpLicensingHandler() {

            @Override
            public void onValidateLicensesSuccess(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesSuccessEvent validateLicensesSuccessEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount succeseful!");
                // Each callback sets the flag as well, so any single outcome is enough to stop
                // further checks.
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseValid;
                mLoopbackAccountSdkLicenseChecked = true;
            }

            @Override
            public void onValidateLicensesFailure(CpLicensing cpLicensing, Licensing.LicensingEvents.ValidateLicensesFailureEvent validateLicensesFailureEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount failure!");
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseInvalid;
                mLoopbackAccountSdkLicenseChecked = true;
            }

            @Override
            public void onError(CpLicensing cpLicensing, Licensing.LicensingEvents.ErrorEvent errorEvent) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount error!");
                mLoopbackAccountSdkLicenseState = LicenseState.ElicenseError;
                mLoopbackAccountSdkLicenseChecked = true;

            }
        });

        Licensing.LicensingApi.LicensingClientSettings lcSettings = new Licensing.LicensingApi.LicensingClientSettings();
        lcSettings.setClientVersion(Utils.getFullVersion());
        lcSettings.setLicenseUrl(settings.getStr(ESetting.CpLicenseServerUrl));
        lcSettings.addLicenseKeys(settings.getStr(ESetting.LtsProductionKey));

        for (com.lanvino.common.controller.accounts.Account acc : SipStackManager.getInstance().getAccountsCtrl().getAccounts()) {
            if (acc == null) {
                Log.d(LOG_TAG, "validateSdkLicenseForLoopbackAccount: There are no active account");
                // The method gives up on the first null entry, and the licensing request is never
                // sent.
                mLoopbackAccountSdkLicenseState = LicenseState.ELicenseInvalid;
                return;
            }

            Licensing.LicensingApi.AccountInfo accInfo = new Licensing.LicensingApi.AccountInfo();
            accInfo.setDefaultAccount(SipStackManager.getInstance().getAccountsCtrl().isPrimaryAccount(acc));
            accInfo.setEnabled(acc.isEnabled());
            // A fixed locale keeps uppercasing independent of the device locale; for example,
            // under a Turkish locale "i" would not become "I".
            accInfo.setType(acc.getType().toString().toUpperCase(Locale.CANADA));
            accInfo.setUser("sip:" + acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain));

            lcSettings.addAccounts(accInfo);
        }

        // The cache directory is created on demand. If that fails, it is only logged and the path
        // is still handed to licensing.
        File file = Factories.getIOFactory().newFile(Utils.getContext().getFilesDir(), "LtsCache");
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(LOG_TAG, "Unable to create directory: " + file.getAbsolutePath());
            }
        }
        lcSettings.setLicenseDocumentLocation(file.getAbsolutePath());
        lcSettings.setBrand(settings.getStr(ESetting.BaseLicenseBrand));
        String user = settings.getStr(ESetting.ProvisioningUsername);
        // TextUtils.isEmpty is also true for null, so setUser always receives a non-null string.
        if (TextUtils.isEmpty(user)) {
            user = "";
        }
        lcSettings.setUser(user);
        lcSettings.setOsVersion("Android " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");

        licensing.ApplySettings(lcSettings);
        licensing.ValidateLicenses();
        mLoopbackAccountSdkLicenseChecked = true;
    }

    public void stopAudioTest(ICallManager.AudioCaptureDevice mActiveAudio) {
        SdkLog.logArgs(mActiveAudio);
        if (null != loopbackConversation) {
            loopbackConversation.end();
            loopbackConversation = null;
            // The account is only disabled and kept, so the next startAudioTest reuses it instead
            // of creating a new one.
            loopback_account.disable();
            // Only restore low latency mode if we're not forced to use normal one
            if (!settings.getBool(ESetting.ForceAudioTrackApi))
                SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(true);
        }
    }

    /**
     * Works inside the async codec callback: every codec is disabled, then only the first one
     * whose setting maps to G711u is enabled. If none maps, all codecs stay disabled.
     */
    private void SetCodecToTest() {
        settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
        SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
            @Override
            public void onCodecsLoaded(List<Audio.AudioCodecInfo> result) {
                // create a map of PL types for codecs
                Map<ECodecType, Integer> sdkPlTypes = new EnumMap<>(ECodecType.class);
                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    if (type != null)
                        sdkPlTypes.put(type, codec.getPayloadType());
                }

                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    int plType = codec.getPayloadType();

                    // Every codec is turned off before the loop below enables one, so no codec
                    // from normal calls remains active for the test.
                    sipAudio.setCodecEnabled(codec.getId(), false);
                    sipAudio.setCodecPriority(codec.getId(), getCodecPriority(type, false, true));
                    sipAudio.setCodecPayloadType(codec.getId(), plType);
                }

                // enable PCMU as the default codec for the test
                for (Audio.AudioCodecInfo codec : result) {
                    ECodecType type = TypeMapping.mapCodecType(codec);
                    if (type == null)
                        continue;

                    ESetting setting = type.getWifiSetting();
                    if (ECodecType.getCodecType(setting) == ECodecType.G711u) {
                        Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
                        sipAudio.setCodecEnabled(codec.getId(), true);
                        sipAudio.setCodecPriority(codec.getId(), getCodecPriority(type, false, true));
                        // Stops after the first match, so at most one codec is enabled.
                        break;
                    }
                }
            }
        });
    }

    public void startAudioTest(ICallManager.AudioCaptureDevice mActiveAudio) {
        Log.d(LOG_TAG, "startAudioTest, audio capture device : " + mActiveAudio.toString());

        // Ends any running test first, so only one loopback conversation exists at a time.
        if (loopbackConversation != null)
            stopAudioTest(mActiveAudio);

        // Check if we want to force old audio track API
        if (!settings.getBool(ESetting.ForceAudioTrackApi))
            SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(false);


        // The loopback account and its handlers are created once and reused for every later test.
        if (loopback_account == null) {
            Account.AccountSettings accountSettings = new Account.AccountSettings();

            accountSettings.setUsername("loopback");
            accountSettings.setDomain("127.0.0.1");
            accountSettings.setUseRegistrar(false);
            // The account may use ports 5060 to 5061; both participant URIs below target a port in
            // this range.
            accountSettings.setMinSipPort(5060);
            accountSettings.setMaxSipPort(5061);
            accountSettings.setIpVersion(0);
            accountSettings.setUseOutbound(false);
            accountSettings.setSipTransportType(2);
            accountSettings.setUdpKeepAliveTime(0);

            loopback_account = SipAccountApi.get(PhoneHolder.get()).newAccount(accountSettings);
            loopback_account.addHandler(loopbackAccHandler);

            SipConversationApi loopbackConvApi = SipConversationApi.get(loopback_account);

            Conversation.ConversationSettings conversationSettings = new Conversation.ConversationSettings();

            loopbackConvApi.setDefaultSettings(conversationSettings);
            loopbackConvApi.addHandler(loopbackConvHandler);
        }

        // Enabling is repeated on every start because stopAudioTest disables the account.
        loopback_account.enable();

        SetCodecToTest();

        try {
            // Conversation creation waits one second after the account is enabled and codecs are
            // requested. An interrupt is only printed, and the test still starts.
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        SipConversationApi loopbackConvApi = SipConversationApi.get(loopback_account);
        loopbackConversation = loopbackConvApi.newConversation();
        // API level 24 and above call port 5061; older versions call 5060.
        if (Build.VERSION.SDK_INT >= 24)
            loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5061");
        else
            loopbackConversation.addParticipant("sip:loopback@127.0.0.1:5060");
        loopbackConversation.setMediaEnabled(1 /* audio */, true);
        loopbackConversation.setMediaEnabled(2 /* video */, false);

        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
        mediaInfo.setMediaDirection(1 /* send rcv  */);
        mediaInfo.setMediaType(1 /* audio */);
        loopbackConversation.configureMedia(mediaInfo);
        loopbackConversation.start();

        // Reapplies the cached mic gain so a new test starts at the last level set.
        setTxLevel(getCurrentTxLevel());
    }


    public int getCurrentTxLevel() {
        // -1 marks the level as unknown. The sound manager is read once, and the cached value is
        // used afterwards.
        if ( mCurGainLevel==-1 )
            mCurGainLevel = SipStackManager.getInstance().getSoundManager().getMicGainLevel();
        return mCurGainLevel;
    }

    public void setTxLevel(int progress) {
        SipStackManager.getInstance().getSoundManager().setMicGainLevel(progress);
        // The cache is updated after the sound manager, so getCurrentTxLevel returns the last
        // level passed here.
        mCurGainLevel = progress;
    }

    public void setRxLevel(int progress) {
        SdkLog.logArgs(progress);
        SipStackManager.getInstance().getSoundManager().setSpeakerGainLevel(progress);
    }

    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceListUpdatedEvent msg)
    {
        List<Audio.AudioDeviceInfo> devicesList = msg.getDeviceInfoList();
        if (devicesList.isEmpty())
        {
            Log.i(LOG_TAG, "No audio devices available");
        } else {
            // Logs the list only when more than one device is present; a single device logs
            // nothing.
            if (devicesList.size() > 1) {
                Log.i(LOG_TAG, "Audio device info: " + devicesList);
            }
        }
    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundCompleteEvent msg)
    {

    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio sipAudio, Audio.AudioEvents.PlaySoundFailureEvent msg)
    {

    }

    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipAudio, Audio.AudioEvents.AudioCodecListUpdatedEvent msg) {
        List<Audio.AudioCodecInfo> codecList = msg.getCodecInfoList();
        if (codecList.isEmpty()) {
            Log.i(LOG_TAG, "No codec available");
        } else {
            // As with devices, codec names are logged only when there is more than one codec.
            if (codecList.size() > 1) {
                for (Audio.AudioCodecInfo codecInfo : codecList) {
                    Log.i(LOG_TAG, "Codec : " + codecInfo.getCodecName());
                }
            }
        }
    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio sipAudio, Audio.AudioEvents.AudioDeviceVolumeEvent msg)
    {

    }

    public void startCallFailedRing() {
    }

    public void stopCallFailedRing() {
        // Nothing for now
    }

    /**
     * Returns true whenever an active SIP account exists, even if no media change was sent because
     * video was already ACTIVE. Returns false only without an active account.
     */
    public boolean addMedia(int callId, int mediaType) {
        boolean result = false;
        SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getActiveSipAccount();
        if (sipAccount != null) {
            SipConversation conv = getConversation(callId);
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                com.lanvino.common.controller.accounts.Account acc = registrationManager.getAccount(conv.getApi().getAccount());
                EEncryptAudio encrType = acc.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
                switch (encrType) {
                    case Always:
                    case Optionally:
                    case BestEffort: {
                        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

                        Conversation.MediaEncryptionOptions mediaEncryptionOpts = new Conversation.MediaEncryptionOptions();
                        if (mediaType == 2 /* video*/) {
                            mediaEncryptionOpts.setMediaEncryptionMode(1);
                        } else {
                            mediaEncryptionOpts.setMediaEncryptionMode(2);
                        }
                        // Secure media is required only for the Always setting and only for
                        // non-video media. Optionally and BestEffort let the call go on without
                        // it.
                        mediaEncryptionOpts.setSecureMediaRequired(EEncryptAudio.Always.equals(encrType) && mediaType != 2 /* video*/);
                        mediaInfo.setMediaEncryptionOptions(mediaEncryptionOpts);

                        mediaInfo.setMediaDirection(1);
                        mediaInfo.setMediaType(mediaType);
                        // The best-effort flag is set only for the BestEffort setting.
                        conv.setBestEffortMediaEncryption(EEncryptAudio.BestEffort.equals(encrType));
                        conv.configureMedia(mediaInfo);
                    }
                    break;
                    default: {
                        Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

                        Conversation.MediaEncryptionOptions mediaEncryptionOpts = new Conversation.MediaEncryptionOptions();
                        // Accounts without an encryption setting in the cases above always get no
                        // required secure media and no best effort.
                        mediaEncryptionOpts.setMediaEncryptionMode(1);
                        mediaEncryptionOpts.setSecureMediaRequired(false);
                        mediaInfo.setMediaEncryptionOptions(mediaEncryptionOpts);

                        mediaInfo.setMediaDirection(1);
                        mediaInfo.setMediaType(mediaType);
                        conv.setBestEffortMediaEncryption(false);
                        conv.configureMedia(mediaInfo);
                        break;
                    }
                }

                conv.setMediaEnabled(mediaType, true);
                conv.sendMediaChangeRequest();
            }
            result = true;
        }
        return result;
    }

    public boolean removeMedia(int callId, int mediaType) {
        boolean result = false;
        SipAccount sipAccount = SipStackManager.getInstance().getRegistrationManager().getActiveSipAccount();
        if (sipAccount != null) {
            SipConversation conv = getConversation(callId);
            CallData callData = getCall(callId);
            // The change is sent only while the call's video media is ACTIVE, whatever mediaType
            // is passed. The result depends only on an active account existing.
            if (callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                conv.setMediaEnabled(mediaType, false);
                conv.sendMediaChangeRequest();
            }
            result = true;
        }
        return result;
    }

    /**
     * Configures both audio and video as send-receive with the account's encryption. The
     * best-effort flag is set once for the whole conversation.
     */
    private void SetEncryptionMode(SipConversation conv) {
        com.lanvino.common.controller.accounts.Account acc = registrationManager.getAccount(conv.getApi().getAccount());
        EEncryptAudio encrType = acc.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

        Conversation.MediaInfo audioMediaInfo = new Conversation.MediaInfo();
        audioMediaInfo.setMediaDirection(1);
        audioMediaInfo.setMediaType(1 /* audio */);
        applyEncryptionMode(acc, audioMediaInfo);
        conv.setBestEffortMediaEncryption(EEncryptAudio.BestEffort.equals(encrType));
        conv.configureMedia(audioMediaInfo);

        Conversation.MediaInfo videoMediaInfo = new Conversation.MediaInfo();
        videoMediaInfo.setMediaDirection(1 /* send rcv  */);
        videoMediaInfo.setMediaType(2 /* video */);
        applyEncryptionMode(acc, videoMediaInfo);
        conv.configureMedia(videoMediaInfo);
    }





    public String getVQmonFinalReport(int callId)
    {
        final String vqMonReport = getCall(callId).getAnalyticsData().getVQmonReport();
        Log.d(LOG_TAG, "VQmon: "+vqMonReport);
        return vqMonReport;
    }

    public String getVQmonFinalReport(CallData callData)
    {
        // Returns null for a null call instead of failing.
        String vqMonReport=null;
        if(callData!=null) {
            vqMonReport = callData.getAnalyticsData().getVQmonReport();
            Log.d(LOG_TAG, "VQmon: " + vqMonReport);
        }
        return vqMonReport;
    }

    public String getVoiceQualityMonitorReport() {
        // An empty string, not null, means no call has been recorded yet.
        if (mLastCallData == null) {
            return "";
        }
        else {
            return mLastCallData.getAnalyticsData().getVQmonReport();
        }
    }

    /**
     * Conference related videos ---------------------------------------------------------------
     */


    public void startConfVideoStream(int callId, SipConversation ofConference, SipConversation ofVideoReceiver) {
    	
        // The video state is set before the conversation lookup, so it changes even when no
        // conversation is found.
        IVideoCtrlEvents event = (IVideoCtrlEvents)mController.getVideoCtrl().getEvents();
        VideoData vdata = event.getVideoData(callId);
        vdata.setState(VideoData.EVideoState.Inited);
        vdata.setSendLocalVideo(true);
        
    	SipConversation conv = getConversation(callId);
    	if (null != conv ) {
    		CallData callData = getCall(callId);
            // No request is sent when video is already ACTIVE, so repeated calls do not send
            // duplicate media changes.
            if ( callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                SetEncryptionMode(conv);

                conv.setMediaEnabled(2 /* video*/, true);
                conv.sendMediaChangeRequest();
            }
        }
    }



    public void startVideoStream(int callId) {
        SipConversation conv = getConversation(callId);
        if (null != conv) {
            CallData callData = getCall(callId);
            if (callData.getVideoMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                // Codecs are configured before encryption, and both happen before video is enabled
                // and the change request is sent.
                configureCodecs(conv);
                SetEncryptionMode(conv);
                conv.setMediaEnabled(2 /* video*/, true);
                conv.sendMediaChangeRequest();
            }
        }
    }

    public void stopVideoStream(int callId) {
        SipConversation conv = getConversation(callId);
        if (null != conv) {
            CallData callData = getCall(callId);
            // Only an ACTIVE video stream is disabled; otherwise nothing is sent.
            if (callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                conv.setMediaEnabled(2 /* video*/, false);
                conv.sendMediaChangeRequest();
            }
        }
    }


    
    public TelephonyFeature getFeatureInProgress() {
    	return featureInProgress;
    }

    public boolean getConferenceSettingUp() {
        return mConferenceSettingUp;
    }

    /**
     * Linear scan; returns null when no call has this ID.
     */
    public CallData getCall(int callId) {
        for (CallData data : mCalls) {
            if (data.getCallId() == callId) {
                return data;
            }
        }

        return null;
    }
    
    public List<CallData> getCalls() {
        // return a shallow copy of the list
        return new ArrayList<CallData>(mCalls);
    }


    public SipConversation getConversation(int callId) {
        // Matches on the conversation handle, which addCall expects to equal the call ID.
        for (SipConversation cv : mConversations)
            if (cv.handle() == callId)
                return cv;

        Log.w(LOG_TAG, "getConversation - Could not find conversation for callId: " + callId);
        return null;
    }

    /**
     * Same handle-to-ID match as getConversation, looked up from the conversation side.
     */
    private CallData getCall(SipConversation conversation) {
        for (CallData data : mCalls) {
            if (data.getCallId() == conversation.handle()) {
                return data;
            }
        }

        Log.w(LOG_TAG, "getCall - Could not find call for conversation with handle: " + (null == conversation ? "NULL" : conversation.handle()));
        return null;
    }

    public void addCall(CallData call, SipConversation conversation) {
        mCalls.add(call);
        mConversations.add(conversation);
        // A mismatch is only logged. The call is still added, but lookups by ID will then miss
        // either the call or its conversation.
        if(call.getCallId() != conversation.handle()){
        	Log.w(LOG_TAG, "addCall - call ID is not equal to conversation HANDLE!");
        }
        // Observers are notified only after both lists hold the new entries.
        fireOnCallListChanged(call.getCallId(), ICallManagerObserver.ECallListChangeType.Add);
    }

    private ArrayList<CallData> mCalls;
    private ArrayList<SipConversation> mConversations;
    private final RegistrationManager registrationManager;
    
}
