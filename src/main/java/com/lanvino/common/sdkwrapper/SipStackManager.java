/*
 * Holds a single process-wide manager that brings up the SDK phone through PhoneHolder, routes its
 * log, licensing and error events into the app log, and owns the registration, call, video, sound
 * and MWI managers. The calls must come in order. init creates the phone and the managers.
 * setControllers supplies the settings that initMediaStack, reInitialize and updateLoggingLevels
 * read. start starts the managers. stop shuts them down, waits briefly, disables background and
 * network-change support, and ends the phone. Every SDK call goes through the phone that
 * PhoneHolder.get() returns.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipPhone;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.WebRtcAudioUtils;
import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Media;
import com.rendator.sdk.pb.Phone;

public class SipStackManager  {

	// BEGIN FIELD

	private static final String LOG_TAG = SipStackManager.class.getSimpleName();
	/**
	 * Created eagerly when the class loads, so getInstance never builds one; destroyInstance sets
	 * it to null.
	 */
	private static 	SipStackManager instance = new SipStackManager(); 
	
	/**
	 * Created in init; callManager and mwiManager are built with this registration manager, so it
	 * has to exist first.
	 */
	private RegistrationManager registrationManager;
	private CallManager callManager;
	private VideoManager videoManager;
	private SoundManager soundManager;
	private MwiManager mwiManager;

	/**
	 * Filled by setControllers; the settings reads in initMediaStack, reInitialize and
	 * updateLoggingLevels fail with a null pointer if it has not run.
	 */
	private IController			mController;
	private ISettingsCtrlActions	mSettingsCtrl;
	private IAccountsCtrlActions	mAccountsCtrl;
	
	// END FIELD
	
	// BEGIN GETTERS

	public static SipStackManager getInstance() {
		
		return instance;
	}

	
	/**
	 * Destroys the sound manager and then clears the shared reference, so getInstance returns null
	 * after this call.
	 */
	public static void destroyInstance(){
		instance.soundManager.destroy();
		instance = null;
		
	}


	// BEGIN METHODS
	
	public void init() throws StackInitException{
		// Initializes a new Sip phone
        Log.d(LOG_TAG, "Initializing the Sip Stack");
        // The handler is registered with the phone at creation, so SDK log, licensing and error
        // events reach the app log from the start.
        PhoneHolder.init(Utils.getContext(), new SipPhoneHandler() {
			
			@Override
			public void onLogEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLogEvent logEvent) {

				// skip the most verbose messages of the noisy resip subsystems
				if (logEvent.getSubsystem() != null && logEvent.getLevel() > 4) {
					// A subsystem is dropped only when its level is above 4 and its trimmed name
					// is one of the four listed. For example, level 5 from RESIP:DNS is skipped,
					// level 4 from it is logged, and a null subsystem is always logged.
					String subsystem = logEvent.getSubsystem().trim();
					if ("RESIP:DUM".equals(subsystem) || "RESIP:DNS".equals(subsystem) || "RESIP:TRANSACTION".equals(subsystem)
							|| "RESIP".equals(subsystem))
						return;
				}
				// Passes the SDK level and text through unchanged.
				Log.logNative(logEvent.getLevel(), logEvent.getLogMessage());
			}

			@Override
			public void onLicensingErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneLicensingErrorEvent phoneLicensingErrorEvent) {
				Log.w(LOG_TAG, phoneLicensingErrorEvent.getErrorText());
			}

			@Override
			public void onErrorEvent(SipPhone sipPhone, Phone.PhoneEvents.PhoneErrorEvent phoneErrorEvent) {
				Log.w(LOG_TAG, "" + phoneErrorEvent.getSourceModule() + ": " +  phoneErrorEvent.getErrorText());
			}
		});
        // SDK logging is switched on unconditionally here; setControllers later replaces it with
        // the user's setting.
        Utils.loadCPLibraries();
        setLoggingEnabled(true);
        Log.d(LOG_TAG, "SDK version = "+PhoneHolder.get().getVersion());
        
        // Enables support to exchange events when the phone goes into or out of background.
        Log.d(LOG_TAG, "Enabling Background Support");
        // Both the enable and the matching disable calls in stop pass the phone's own handle.
        PhoneHolder.get().enableBackgroundingSupport(PhoneHolder.get().handle());
        
        // Enables support to monitor network changes
        Log.d(LOG_TAG, "Enabling the Network Manager");
        PhoneHolder.get().enableNetworkChangeManager(PhoneHolder.get().handle());
        
        Log.d(LOG_TAG, "Initializing the Managers");
        // The null checks let a repeated init keep the existing managers. Creation order matters
        // because CallManager and MwiManager take the registration manager.
        if(soundManager==null)soundManager = new SoundManager();
        if(registrationManager==null) registrationManager = new RegistrationManager();
    	if(callManager==null) callManager = new CallManager(	registrationManager);
        if(videoManager==null) videoManager = new VideoManager();
        if(mwiManager==null) mwiManager= new MwiManager(registrationManager);
    }
    
    
    public void setControllers(IController controller) {
    	mController = controller;
    	mSettingsCtrl = mController.getSettingsCtrl().getEvents();
    	mAccountsCtrl = mController.getAccountsCtrl().getEvents();
    	
    	// When Utils.canDisableLogs is false, logging is forced on; otherwise it follows
    	// VerboseLogging. The Android log and the SDK get the same flag before the level is
    	// chosen.
    	boolean logEnabled = Utils.canDisableLogs() ? mSettingsCtrl.getBool(ESetting.VerboseLogging) : true;
	    	AndroidLog.setEnabled(logEnabled);
	    	setLoggingEnabled(logEnabled);
	    	updateLoggingLevels();
    }
    
    public void setLoggingEnabled(boolean loggingEnabled){
    	Log.d(LOG_TAG, "setLoggingEnabled() value = "+loggingEnabled);
    	PhoneHolder.get().setLoggingEnabled(loggingEnabled);
    }
    
    /**
     * Needs init first, otherwise the managers are null; registration starts before the others.
     */
    public void start(){
    	Log.d(LOG_TAG, "Starting the Managers");
        registrationManager.start();
        mwiManager.start();
        videoManager.start();
        callManager.start();
        soundManager.start();
    }
    
	public void initMediaStack() throws StackInitException {
		Log.d(LOG_TAG, "Initializing the Media Stack");

		// The media stack is initialized only once, and the stream type is applied only on that
		// first call. Later stream changes go through reInitialize.
		if (MediaManager.get(PhoneHolder.get()).getSettings() == null) {
			Media.MediaStackSettings settings = new Media.MediaStackSettings();
			int streamType = mSettingsCtrl.getInt(ESetting.PlaybackStream);	
			settings.setStreamType(streamType);
			MediaManager.get(PhoneHolder.get()).initializeMediaStack(settings);
		}

		// enable audio optimizations for SDK if hardware supports them and force audio track API is not enabled
		boolean forceAudioTrackApi = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi);
		// AudioTrack is used when forced or when low-latency audio is unavailable. For example,
		// force false with the feature present gives false, so low-latency playout is enabled and
		// OpenSL ES is logged.
		boolean audioTrackApiUsed = forceAudioTrackApi || !SoundManager.isLowLatencyFeatureAvailable();
		
        // On a blacklisted device the low-latency flag is not touched at all.
        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
        	SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(!audioTrackApiUsed);
        	String apiUsed = audioTrackApiUsed ? "Audio Track" : "OpenSL ES";
        	Log.d(LOG_TAG, "SipStackManager audio api used is " + apiUsed);
        } else Log.d(LOG_TAG, "Device is blacklisted for OpenSL usage, defaulting to AudioTrack");
        
		// set AnnexB mode off by default If G729a is not available, being the
		// case this setting is useless
		SipAudioAndroid.get(PhoneHolder.get()).setG729AnnexBMode(false);
		// The payload type is read from settings here and read again for the log line.
		SipAudioAndroid.get(PhoneHolder.get()).setTelephoneEventPayloadType(
				mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "SipStackManager Telephony Event type is being set to"
						+ mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));

		Log.d(LOG_TAG, "SipStackManager initialized");
	}


	public ISettingsCtrlActions getSettingsCtrl() {
		return mSettingsCtrl;
	}


	public IAccountsCtrlActions getAccountsCtrl() {
		return mAccountsCtrl;
	}


	public IController getController() {
		return mController;
	}

	/**
	 * The stop order differs from start: registration is stopped last, after the call, sound and
	 * MWI managers.
	 */
	public void stop() {
		 
		Log.d(LOG_TAG, "Stopping the managers");
		mwiManager.stop();
		videoManager.stop();
		callManager.stop();
		soundManager.stop();
		registrationManager.stop();
		
        // Waits half a second before tearing down the phone. An interrupt cuts the wait short, is
        // logged, and shutdown continues.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        	Log.w(LOG_TAG,"Exception",e);
        }
		
		// Disables support to exchange events when the phone goes into or out of background.
		Log.d(LOG_TAG, "Disabling Background Support");
		PhoneHolder.get().disableBackgroundingSupport(PhoneHolder.get().handle());
		
		// Disables support to monitor network changes
		Log.d(LOG_TAG, "Disabling the Network Manager");
		PhoneHolder.get().disableNetworkChangeManager(PhoneHolder.get().handle());
		
		// SDK logging is turned off before the phone is ended.
		setLoggingEnabled(false);

		Log.d(LOG_TAG, "Stopping the Sip Stack");
		PhoneHolder.get().end();

	}
	
	/**
	 * Registration is stopped first and restarted after the media settings update. The audio API,
	 * AnnexB and payload-type settings are then applied to the running stack. Unlike
	 * initMediaStack, the stream type is pushed every time.
	 */
	public void reInitialize() throws StackInitException{
		
		Log.d(LOG_TAG, "Re-initializing the SipStackManager");
		
    	registrationManager.stop();
    	updateLoggingLevels();
 	
    	boolean forceAudioTrackApi = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi);
		boolean audioTrackApiUsed = forceAudioTrackApi || !SoundManager.isLowLatencyFeatureAvailable();
		
	    int streamType = mSettingsCtrl.getInt(ESetting.PlaybackStream);	
	   
	    Media.MediaStackSettings settings = new Media.MediaStackSettings();
	    settings.setStreamType(streamType);

	    Log.d(LOG_TAG, "Updating the Media Stack settings");
	    MediaManager.get(PhoneHolder.get()).updateMediaSettings(settings);
	    
		registrationManager.start();

		// The audio API line is logged even on blacklisted devices, where the flag was not
		// actually applied.
		if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage())
			SipAudioAndroid.get(PhoneHolder.get()).setLowLatencyPlayoutEnabled(!audioTrackApiUsed);

	    String apiUsed = audioTrackApiUsed ? "Audio Track" : "OpenSL ES";
	    Log.d(LOG_TAG, "SipStackManager audio api used is " + apiUsed);
		//set AnnexB mode off by default. If G729a is not available, being the case this setting is useless
		SipAudioAndroid.get(PhoneHolder.get()).setG729AnnexBMode(false);
		SipAudioAndroid.get(PhoneHolder.get()).setTelephoneEventPayloadType(mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
		Log.d(LOG_TAG, "SipStackManager Telephony Event type is being set to "+mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
	    Log.d(LOG_TAG, "Re-init done");
	}
	
	
	/**
	 * Getter for the SoundMgr instance for SIP related functions.
	 * @return the sound manager
	 */
	public SoundManager getSoundManager() {
		return soundManager;
	}
	
    public CallManager getCallManager(){
    	return callManager;
    }

    public RegistrationManager getRegistrationManager(){
    	return registrationManager;
    }

    public VideoManager getVideoManager(){
    	return videoManager;
    }

    public MwiManager getMwiManager(){
    	return mwiManager;
    }
    
    /**
     * Returns the same field as getSoundManager.
     */
    public SoundManager getSoundMgr(){
    	return soundManager;
    }
    
    /**
     * MaxLogging takes priority over VerboseLogging; for example, both set gives level 5. It needs
     * setControllers to have run.
     */
    public void updateLoggingLevels(){
		Log.d(LOG_TAG, "updateLoggingLevels");
		
		if(mSettingsCtrl.getBool(ESetting.MaxLogging)){
			PhoneHolder.get().setLogLevel(5); //Trace
			Log.d(LOG_TAG, "updateLoggingLevels MAX");
		}else if(mSettingsCtrl.getBool(ESetting.VerboseLogging)){
			PhoneHolder.get().setLogLevel(4); //Debug
			Log.d(LOG_TAG, "updateLoggingLevels DEBUG");
		}else{
			PhoneHolder.get().setLogLevel(3); //Info

			Log.d(LOG_TAG, "updateLoggingLevels INFO");
		}
	}
}
