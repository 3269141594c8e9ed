package com.lanvino.common.sdkwrapper;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.HoldFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingIntercomCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ResumeFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps SDK call operations (dial, hold, resume and codec setup). It also keeps handles for BLF,
 * SCA and active rich conversations.
 */
public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver
{
	private static final String LOG_TAG = CallManager.class.getSimpleName();

	// for SDK calls
	private final RegistrationManager registrationManager;
	private SipVideo sipVideo;
	private SipAudio sipAudio;
	private ISettingsCtrlActions settings;

	private int mBlfCallHandle;
	private String mBlfDialogId;
	private int mScaCallHandle;
	private int mScaJoinHandle;
	private String mScaCallMonitorLine;
	private int mScaBridgeInHandle;
    private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();

    private TelephonyFeature featureInProgress;
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	public int dial(final String lOutUri, String username, boolean doOfferVideo, CallData.ECallType callType, CallData.ECallType macroCallType) {
		Log.d(LOG_TAG, "dial " + lOutUri + " using acc : " + username + " video : " + doOfferVideo);
		// Returns -1 without dialing while any other feature is in progress, for an unknown
		// account, when the feature cannot execute, or when queueing fails or throws.
		if(featureInProgress != null) {
			Log.e(LOG_TAG, "There is a feature in progress "+featureInProgress);
			return -1;
		}
		
		SipAccount account = registrationManager.getSipAccount(username);
		if(account == null) {
			return -1;
		}

		// Codecs are reconfigured for the current network and account before every outgoing call.
		configureCodecs(Utils.isWifiConnected(), registrationManager.getAccount(account));
		// encryption setting of the account for the outgoing call
		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(account);
        final EEncryptAudio type = (EEncryptAudio) userAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

		OutgoingCallFeature call = null;
		// Intercom macro types skip the number check. Any other type is replaced by what
		// isIntercomNumber reports for the dialed URI.
		if(macroCallType == CallData.ECallType.INTERCOM_1TO1 || macroCallType == CallData.ECallType.INTERCOM_1TOMANY) {
			// We know absolutely that current call is intercom call: just make an instance
            call = new OutgoingIntercomCallFeature(this, username, lOutUri, type, false, macroCallType);
		} else { // It's undefined whether current call is intercom or regular: ask special checker
			macroCallType = OutgoingIntercomCallFeature.isIntercomNumber(settings, lOutUri);
            if (macroCallType == CallData.ECallType.INTERCOM_1TO1 || macroCallType == CallData.ECallType.INTERCOM_1TOMANY) {
                call = new OutgoingIntercomCallFeature(this, username, lOutUri, type, false, macroCallType);
            } else {
                call = new OutgoingCallFeature(this, username, lOutUri, type, doOfferVideo);
            }
        }

		if(call.canExecute()) {
            Log.i(LOG_TAG, "Outgoing call feature is " + call);
			call.addListener(new OutgoingCallFeatureListenerImpl(observers));
			call.setSipAccount(account, callType);
            // The new call id is read before queueing so it can be returned to the caller. It is
            // returned only if the feature was queued.
            int newHandle = call.getNewCallId();

			try {
				if(addToQueue(call)) {
                    return newHandle;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Unable to dial, "+e.toString());
			}
		}  else {
            Log.e(LOG_TAG, "Cannot make a call, feature in progress = "+featureInProgress );
        }
		return -1;
	}

	public boolean hold(final int callId, final CallFeatureListener listener) {
		Log.i(LOG_TAG, "Holding call "+callId);
		boolean added = false;
		SipConversation conv = getConversation(callId);
		if(conv != null) {
			advisePlayerOnHoldPrepStart();

	        HoldFeature holdFeature = new HoldFeature(this, conv);
			if(!holdFeature.canExecute()) {
				Log.e(LOG_TAG, "Cannot execute hold on callid "+callId);
			} else {
				holdFeature.addListener(new TelephonyFeatureListener() {
					final int holdCallId = callId;
					
					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {
						// Both the success path and the failure path signal completion before
						// notifying anyone.
						signalFeatureComplete();
						// The caller's listener hears of success only for the requested call.
						// Media status and state-change events are still fired for whatever call
						// the event names.
						if(event.getCall().getCallId() == holdCallId) {
							Log.i(LOG_TAG, "Callid "+holdCallId+ " held successfully");
							// On success the listener gets null. On failure it gets an event with
							// status 400.
							listener.featureCompleted(null);
						}
						fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
						fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});
					}
					
					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
						
					}
					
					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
						CallFeatureEvent callEvent = new CallFeatureEvent(this);
						callEvent.setStatusCode(400);
						listener.featureCompleted(callEvent);
					}
				});
				added = addToQueue(holdFeature);
			}
		}
		return added;
	}
	
	public boolean resume(final int callId, final CallFeatureListener listener) {
		Log.i(LOG_TAG, "Resuming call "+callId);
		boolean added = false;
		SipConversation conv = getConversation(callId);
		if(conv != null) {
			CallData call = getCall(callId);
			// Player state is restored only when the far end is not holding the call.
			if (!call.getRemoteHold()) {
				restoreStateOfPlayerOnHold();
			}

			final ResumeFeature resumeFeature = new ResumeFeature(this, conv);
			if(!resumeFeature.canExecute()) {
				Log.e(LOG_TAG, "Cannot resume the call");
			} else {
				resumeFeature.addListener(new TelephonyFeatureListener() {
					
					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Callid "+callId+ " resumed successfully");
						signalFeatureComplete();
						CallFeatureEvent callEvent = new CallFeatureEvent(this);
						// Resume success reports status 200, whereas hold success reports null.
						callEvent.setStatusCode(200);
						listener.featureCompleted(callEvent);
						if (event.getCall() != null) {
							observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver obs) {
									obs.OnCallStateChange(event.getCall().getCallId());
								}
							});
						}
						fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Audio);
						fireOnMediaStatusUpdated(callId, ICallManagerObserver.EMediaType.Video);
					}
					
					@Override
					public void executionProgress(TelephonyFeatureEvent event) {
						
					}
					
					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
						Log.d(LOG_TAG, "Resume failed");
						// A 599 failure does not reach the caller's listener. The call named in
						// the event is held first, and this same resume feature is run again once
						// that hold reports back. Hold reports a failure through featureCompleted
						// with status 400, so the retry also runs when the hold fails.
						if(event != null && event.getStatusCode() == 599) {
							// hold the call of the event first, then retry the resume
							final CallData call = event.getCall();
							if(call != null) {
								Log.d(LOG_TAG, "Resume failed for call "+callId);
								// This local listener hides the caller's listener of the same
								// name. Only the hold-then-retry path uses it.
								CallFeatureListener listener = new CallFeatureListener()
								{
									@Override
									public void featureCompleted(CallFeatureEvent evt) {
										Log.d(LOG_TAG, "Hold feature completed, resume call now");
										try {
											resumeFeature.execute();
										} catch (Exception e) {
											Log.e(LOG_TAG, e.toString());
										}
									}

									@Override
									public void callTerminated(CallFeatureEvent evt) {
										Log.d(LOG_TAG, "Call being held terminated, resume call now");
										try {
											resumeFeature.execute();
										} catch (Exception e) {
											Log.e(LOG_TAG, e.toString());
										}
									}
								};
								hold(call.getCallId(), listener);		
							}
						} else {
							Log.d(LOG_TAG, "Resume failed, fire failure");
							CallFeatureEvent callEvent = new CallFeatureEvent(this);
							callEvent.setStatusCode(400);
							listener.featureCompleted(callEvent);
						}
					}
				});
				added = addToQueue(resumeFeature);
			}
		}
		return added;
	}
	
	/* 
	 * Get the priority for a specified codec 
	 * Returns a default of 100 (normal priority)
	 */
	int getCodecPriority(ECodecType ecodeCodec, boolean cell, boolean isAudio)
	{
		ESetting eSetting = null;
		if(cell) {
			// Video uses one priority map for both cell and Wi-Fi; only audio has separate maps.
			eSetting = isAudio?ESetting.CodecPrioritiesCell:ESetting.VideoCodecPriorities;
		} else {
			eSetting = isAudio?ESetting.CodecPrioritiesWifi:ESetting.VideoCodecPriorities;
		}
		Map<ECodecType, Integer> codecPriorities = settings.getMap(eSetting, ECodecType.class, Integer.class);
		// Falls back to 100 when the map is absent or has no entry for this codec, including a
		// null codec.
		int priority=100;
		if (null != codecPriorities) {
			Integer iPri=codecPriorities.get(ecodeCodec);
			if (null!= iPri) {
				priority = iPri;
			}
		}
		return priority;
	}
	
	private void configureCodecs(boolean wifi, final com.lanvino.common.controller.accounts.Account brandAccount) {
		// video disabled at app level or explicitly disabled at account level
		configureCodecs(wifi, 
				settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && brandAccount.getBool(EAccSetting.VideoEnabled));
	}

	private void configureCodecs(boolean wifi, final boolean videoEnabled) 
	{
		final Map<ECodecType, Integer> plTypes = settings.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);

		SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {

			@Override
			public void onCodecsLoaded(List<Audio.AudioCodecInfo> audioCodecInfo) {
				boolean atleastOneAudioCodecSelected = false;
				// Every SDK payload number is collected before any override is applied, so the
				// clash check in allowPayloadTypeOverride sees all codecs.
				Map<ECodecType, Integer> sdkPlTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);

				for (Audio.AudioCodecInfo codec : audioCodecInfo) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					if (codecType != null)
						sdkPlTypes.put(codecType, codec.getPayloadType());
				}

				for(Audio.AudioCodecInfo audioCodec : audioCodecInfo)
				{
					boolean enabled = false;
					ECodecType codecType = TypeMapping.mapCodecType(audioCodec);
					// On CPUs that are not very fast, OPUSFB, SILKHD and SILKWB stay off whatever
					// the settings say.
					final boolean disableForSlowCpu = !Utils.isVeryFastCPU() && (codecType == ECodecType.OPUSFB || codecType == ECodecType.SILKHD 
							|| codecType == ECodecType.SILKWB);	
					int plType = audioCodec.getPayloadType();
					// Codecs with no ECodecType mapping are still pushed to the SDK. They are
					// disabled, keep the SDK payload number and get the default priority of 100.
					if(codecType != null) {
						ESetting eSetting = null;
						if(wifi) {
							eSetting = codecType.getWifiSetting();
						} else {
							eSetting = codecType.getCellSetting();
						}
						enabled = !disableForSlowCpu && settings.getBool(eSetting);
						if(!atleastOneAudioCodecSelected && enabled) {
							atleastOneAudioCodecSelected = true;
						}
						if (allowPayloadTypeOverride(codecType, plTypes, sdkPlTypes)) {
							plType = plTypes.get(codecType);
						}
					}
					sipAudio.setCodecEnabled(audioCodec.getId(), enabled);
					sipAudio.setCodecPriority(audioCodec.getId(), getCodecPriority(codecType, !wifi, true));
					sipAudio.setCodecPayloadType(audioCodec.getId(), plType);
				}
		// If not a single audio codec is selected, atleast the default (G711u) must be enabled
				if(!atleastOneAudioCodecSelected) {
					for(Audio.AudioCodecInfo audioCodec : audioCodecInfo) {
                        ECodecType codecType = TypeMapping.mapCodecType(audioCodec);
						if(codecType != null) {
                            ESetting eSetting = null;
                            if (wifi) {
                                eSetting = codecType.getWifiSetting();
                            } else {
                                eSetting = codecType.getCellSetting();
                            }
                            ECodecType defaultCodecType = ECodecType.getCodecType(eSetting);
							if(defaultCodecType == ECodecType.G711u) {
								Log.d(LOG_TAG, "Adding PCMU as the default codec, since no other codec is selected");
								sipAudio.setCodecEnabled(audioCodec.getId(), true);
								sipAudio.setCodecPriority(audioCodec.getId(), getCodecPriority(codecType, !wifi, true));
								return;
							}
						}
					}
				}
			}
		});

		SipStackManager.getInstance().getVideoManager().getCodecs(new VideoManager.VideoCodecCallback() {
			@Override
			public void onCodecsLoaded(List<Video.VideoCodecInfo> videoCodecInfo) {
				Map<ECodecType, Integer> sdkPlTypes = new EnumMap<ECodecType, Integer>(ECodecType.class);
				for (Video.VideoCodecInfo codec : videoCodecInfo) {
					ECodecType codecType = TypeMapping.mapCodecType(codec);
					if (codecType != null)
						sdkPlTypes.put(codecType, codec.getPayloadType());
				}
				EVideoQualityLevel videoQualityLevel = ( EVideoQualityLevel) settings.getEnum( ESetting.VideoQualityLevel, EVideoQualityLevel.class);
				// An unset quality level falls back to Automatic. This keeps getIntValue below
				// from running on null.
				if (videoQualityLevel == null) {
					videoQualityLevel = EVideoQualityLevel.Automatic;
				}

				for(Video.VideoCodecInfo videoCodec : videoCodecInfo)
				{
					boolean enabled = false;
					ECodecType codecType = TypeMapping.mapCodecType(videoCodec);
					int plType = videoCodec.getPayloadType();
					if(codecType != null) {
						ESetting eSetting = null;
						if(wifi) {
							eSetting = codecType.getWifiSetting();
						} else {
							eSetting = codecType.getCellSetting();
						}
						enabled = settings.getBool(eSetting);
						if (allowPayloadTypeOverride(codecType, plTypes, sdkPlTypes)) {
							plType = plTypes.get(codecType);
						}
					}
					// VP8 is disabled on the Samsung Galaxy Tab 4 8.0
					if (codecType == ECodecType.VP8) {
						// This device model overrides the VP8 setting.
						if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80) {
							enabled = false;
						}
					}
					// A video codec is offered only if its per-network setting is on and video is
					// allowed at app and account level.
					sipVideo.setCodecEnabled(videoCodec.getId(), enabled && videoEnabled);
					sipVideo.setCodecPriority(videoCodec.getId(), getCodecPriority(codecType, !wifi, false));
					sipVideo.setCodecPayloadType(videoCodec.getId(), plType);
					sipVideo.setPreferredResolution(videoCodec.getId(), videoQualityLevel.getIntValue());
					sipVideo.SetCodecDecodingHardwareAccelerationEnabled(videoCodec.getId(), settings.getBool(ESetting.UseHardwareDecoding));
					sipVideo.SetCodecEncodingHardwareAccelerationEnabled(videoCodec.getId(), settings.getBool(ESetting.UseHardwareEncoding));
				}
			}
		});
	}

	/**
	 * Wi-Fi state is read at call time, so a network change is picked up the next time this runs.
	 */
	public void configureCodecs(SipConversation conv) {
		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conv.getApi().getAccount());
		configureCodecs(Utils.isWifiConnected(), userAccount);
	}

	/**
	 * Get payload type of required codec and check if we can apply this override at SDK
	 * @param codec - ECodecType of required coded
	 * @param plTypes - payload types for all codecs that are wanted (from settings menu)
	 * @param sdkPlTypes - payload types used by SDK for all codecs by default
	 * @return true if can                                  			
	 */
	private static boolean allowPayloadTypeOverride(ECodecType codec, Map<ECodecType, Integer> plTypes, Map<ECodecType, Integer> sdkPlTypes) {
		Integer plType = plTypes.get(codec);
		// Only the dynamic RTP payload range 96 to 127 may be overridden. A missing setting, or a
		// value outside that range, keeps the SDK's own number.
		if (plType == null || plType < 96 || plType > 127) {
			return false;
		}

		for (Map.Entry<ECodecType, Integer> item : sdkPlTypes.entrySet()) {
			// Both used for different codecs
			if (codec != item.getKey() && item.getValue() == plType) {
				return false;
			}
		}

		return true;
	}

	public boolean isVideoEnabled(SipConversation conversation)
	{
		if (conversation == null) {
			Log.e(LOG_TAG, "isVideoEnabled: no conversation");
			return false;
		}

		CallData call = getCall(conversation);
		if (call == null) {
			Log.e(LOG_TAG, "isVideoEnabled: absent call data at this conversation");
			return false;
		}

		// video disabled at app level or explicitly disabled at account level or not applicable in a conference
		boolean videoAllowed = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled) && !call.getInConference();
		// The app-level checks come first. When they fail, the account setting is not read and
		// SetEncryptionMode is not called.
		if(!videoAllowed)
			return false;

		com.lanvino.common.controller.accounts.Account userAccount = registrationManager.getAccount(conversation.getApi().getAccount());
		// SetEncryptionMode runs as a side effect of this query, before the account's video flag
		// is read.
		SetEncryptionMode(conversation);
		// After the app-level checks pass, the result is exactly the account's VideoEnabled
		// setting.
		videoAllowed = userAccount.getBool( EAccSetting.VideoEnabled);

		return videoAllowed;
	}

	/** update the audio (type 1) / video (type 2) media status on a media direction change: direction 1 is active, 0, 2, 3 and 4 are inactive */
	private void updateMediaStatus(final CallData call, int mediaType, int mediaDirection) {
		// Any direction outside 0 to 4, and any media type other than 1 or 2, leaves the call
		// unchanged.
		switch (mediaDirection) {
			case 0:
			case 2:
			case 3:
			case 4:
				if (mediaType == 1)
					call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				else if (mediaType == 2)
					call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				break;
			case 1:
				if (mediaType == 1) {
					call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
					// Active audio also clears remote hold and marks the call confirmed.
					call.setRemoteHold(false);
          call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                }
				else if (mediaType == 2)
					call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
				break;
		}
	}
	// Setters and getters for the non-Bria call variables
	public void setBlfCallHandle(int callHandle) {
		mBlfCallHandle = callHandle;
	}
	public void setBlfDialogId(String callDialogId) {
		mBlfDialogId = callDialogId;
	}
	public void setScaCallHandle(int handle) {
		mScaCallHandle = handle;
	}
	public void setScaJoinHandle(int handle) {
		mScaJoinHandle = handle;
	}
	public void setScaCallMonitorLine(String scaHandle) {
		mScaCallMonitorLine = scaHandle;
	}
	public void setScaBridgeInHandle(int handle) {
		mScaBridgeInHandle = handle;
	}
    
    // Methods to access the active rich conversations map
    public HashMap<Integer, ActiveRichConversation> getARCMap() {
        return mARCMap;
    }

    public ActiveRichConversation getActiveRichConversation(int callhandle) {
        return mARCMap.get(callhandle);
    }

    public void removeActiveRichConversation(int callhandle) {
        mARCMap.remove(callhandle);
    }

    public void updateCodecInfo(final CallData cdata, List<Conversation.MediaInfo> activeMedia) {
        boolean audioTypeFound = false;
        boolean videoTypeFound = false;
        StringBuilder builder = new StringBuilder();
        boolean invalidCodec = false;
        // Only the first matching video entry and the first matching audio entry are used. They
        // are joined in the order they arrive, for example "H264 + OPUS".
        for (Conversation.MediaInfo tuple : activeMedia) {
            // skip media that is not active, unless the call is on hold; in a conference, such video is always skipped
            if (tuple.getMediaDirection() != 1
                    && (cdata.getInConference() && tuple.getMediaType() == 2
                    || !cdata.getRemoteHold() && !cdata.getOnHold())) {
                continue;
            }

            // video codec
            if (!videoTypeFound && tuple.getMediaType() == 2
                    && !cdata.getInConference()) {
                if (builder.length() > 0) builder.append(" + ");
                builder.append(tuple.getVideoCodec().getPlname());
                cdata.getAnalyticsData().setVideoCodec(tuple.getVideoCodec().getPlname() + "/" + tuple.getVideoCodec().getMaxFramerate());
                videoTypeFound = true;
                // audio codec
            } else if (!audioTypeFound && tuple.getMediaType() == 1) {
                if (builder.length() > 0) builder.append(" + ");
                builder.append(getAudioCodecName(tuple.getAudioCodec()));
                cdata.getAnalyticsData().setAudioCodec(tuple.getAudioCodec().getPlname() + "/" + tuple.getAudioCodec().getPlfreq());
                audioTypeFound = true;
                // An audio entry with an empty codec name stops the scan, and the call's media
                // codec string is left as it was.
                if (tuple.getAudioCodec() == null || tuple.getAudioCodec().getPlname().isEmpty()) {
                    invalidCodec = true;
                    break;
                }
            }
        }

        if (!invalidCodec) {
            cdata.setMediaCodec(builder.toString());
        }
    }

}
