package com.lanvino.common.controller.phone;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import java.util.List;

public class PhoneController extends
        RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements
        IPhoneCtrlEvents,
        IPhoneCtrlCallStat,
        ICallStateObserver,
        ITAPISessionObserver,
        ILogObserver,
        ICallManagerObserver,
        ISettingsObserver,
        INetworkCtrlObserver,
        IVideoCtrlObserver {

	private final String LOG_TAG = PhoneController.class.getSimpleName();

	private Context mContext;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private Thread mVibratorThread;
	private Thread mRingerThread;

	private static int mCurVol = -1;
	private ToneGenerator mToneGeneratorCallWaiting;
	private ToneGenerator mToneGeneratorDtmf;

	private int mBluetoothRingtoneHandle;
	private List<CallData> mCalls;
	private boolean mIsVibrating;

	private ISettingsCtrlActions mSettings;
	private IContactsCtrlEvents mContactsCtrl;
	private SoundManager mSoundManager;
	private IPhoneCtrlEvents.EPhoneState mPhoneState;
	private boolean mLowNetworkQualityFired;
	private boolean mPushedToVoIP;
	private boolean mIsAboutToTransfer;
	private boolean mIsAboutToCallPark;

	@Override
	public boolean isIncomingCallInProgress() {
		return mPhoneState.ordinal() == EPhoneState.eInCall.ordinal() ||
			   mPhoneState.ordinal() == EPhoneState.eIncomingVoipCall.ordinal() ||
			   mPhoneState.ordinal() == EPhoneState.eRinging.ordinal();
	}

    private int getRelativeToneVolume() {
        AudioManager am =
            mSoundManager.getAudioManager();

        int cur_volume =
        	am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max_vol =
        	am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps the music stream volume onto 0..50 with integer division, e.g. 10 of 15 gives 500 /
        // 15 = 33.
        return (cur_volume * 50) / max_vol;
    }

    private synchronized void playToneRelativeVolume(int aTone) {
    	boolean incall = false;

		// The generator is reused only while the relative volume is unchanged. A volume change
		// forces a new one, because the volume is fixed when it is created.
		if(mToneGeneratorDtmf != null && mCurVol == getRelativeToneVolume())
		{
	      	try {
	    		// Stops the previous tone, so a new key press cuts it off instead of overlapping
	    		// it.
	    		if(mToneGeneratorDtmf != null)
	    			mToneGeneratorDtmf.stopTone();
			} catch (Exception e) {
				Log.e(LOG_TAG, "playToneRelativeVolume: Unable to stop tone generator " + e.toString());
			}
		}
		else
		{
			try {
				// The old generator is released before the replacement is created.
				releaseDtmdGenerator();
				System.gc();
				Thread.sleep(100);
				// mCurVol is static, so every instance compares against the volume of the last
				// generator created.
				mCurVol = getRelativeToneVolume();

				// The stream is chosen only at creation. A reused generator keeps its stream even
				// if the call count has changed since.
				incall = (getCallCount() > 0 ? true : false);
				Log.i(LOG_TAG, "playToneRelativeVolume: create tone generator for call = " + incall);
				mToneGeneratorDtmf =
						new ToneGenerator(incall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING,
								mCurVol);
			} catch (Exception e) {
				Log.e(LOG_TAG, "playToneRelativeVolume: Unable to release tone generator " + e.toString());
			}
		}

	    //Play tone for specified duration
      	try {
    		if(mToneGeneratorDtmf != null)
    			mToneGeneratorDtmf.startTone(aTone, 200);
      	} catch (Exception e) {
      		Log.e(LOG_TAG, "playToneRelativeVolume: Unable to start tone generator " + e.toString());
      	}
    }

    private void playRingtone(String aExtension) {
        // Vibrates only if the setting is on, there are fewer than two calls, no vibration thread
        // is running and the ringer is not silent.
        boolean vibrate = mSettings.getBool(ESetting.Vibrate)&&
                (mCalls.size() < 2)&&
                !mIsVibrating && (mSoundManager.getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT);

        if (Utils.getDeviceModel().equals("MC40N0")) {
            // On MC40N0 also honour the system "vibrate when ringing" setting
            int systemSetting = Settings.System.getInt(mContext.getContentResolver(), "vibrate_when_ringing", 0);
            // On this model the app setting and the system setting must both allow vibration.
            vibrate &= (systemSetting == 1);
        }
        Log.d(LOG_TAG, "playRingtone, vibrateEnabled: " + vibrate);

    	if(vibrate)
    		vibrate();

		// Disconnected calls still in the list are not counted, so they don't turn a single
		// incoming call into call waiting.
		int callActiveCount = 0;
		synchronized(mCalls) {
			for(CallData tCallData : mCalls) {
				if(ECallStates.STATE_DISCONNECTED != tCallData.getCallState()) {
					callActiveCount++;
				}
			}
		}

		// With a second live call, only the call-waiting tone plays and no ringtone is started.
		if(callActiveCount > 1) {
			try {
				if(mToneGeneratorCallWaiting == null)
					mToneGeneratorCallWaiting =
						new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
				mToneGeneratorCallWaiting.startTone(
						ToneGenerator.TONE_SUP_CALL_WAITING);
				Log.d(LOG_TAG, "playRingtone: Call waiting tone started");
			} catch (Exception e) {
				Log.e(LOG_TAG, "playRingtone: Unable to start tone generator " + e.toString());
			}
		}
		else
		{
			stopCallWaitingTone();

			if (mSettings.getBool(ESetting.PlayRingtone)) {
				// The old thread is joined, not just interrupted. Its exit path stops and nulls
				// mRingtone, and it must finish before a new ringtone is assigned, or it would
				// clear the new one.
				if (mRingerThread != null) {
					try {
						mRingerThread.interrupt();
						mRingerThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mRingerThread = null;
				}
				if (mRingtone != null) {
					if (mRingtone.isPlaying())
						mRingtone.stop();
					mRingtone = null;
				}


				// A ringtone set for the caller's contact takes precedence over the ringtone from
				// the settings.
				String lRingtoneUri = mContactsCtrl.getRingTone(aExtension);

				if (lRingtoneUri != null) {
					mRingtone = RingtoneManager.getRingtone(mContext,
							Uri.parse(lRingtoneUri));
				} else {
					Log.d(LOG_TAG,
							"showUI() called, using default ringtone no ringtone found for user = "
									+ aExtension);
				}

				String lRingtoneUriStr = mSettings.getStr(ESetting.Ringtone);
				Log.d(LOG_TAG, "playRingtone: lRingtoneUriStr = " + lRingtoneUriStr);
				// With neither a contact ringtone nor a non-empty setting, mRingtone stays null.
				// The method then returns below without a ringer thread, though vibration may
				// already be running.
				if (mRingtone == null
						&& !TextUtils.isEmpty(lRingtoneUriStr))
					mRingtone = RingtoneManager.getRingtone(mContext,
							Uri.parse(lRingtoneUriStr));

				try
				{					
					if (mRingtone != null) {
						if (!mRingtone.isPlaying()) {
							Log.d(LOG_TAG, "Ringtone not playing yet, will be started for streamtype " +
									mRingtone.getStreamType() + ", current audiomanager device mode = " +
									mSoundManager.getAudioManager().getMode());

							// On the Bluetooth path the ringtone is not started here. Only the
							// tone played through SoundManager starts now, and the ringer thread
							// starts the ringtone later.
							if(mSettings.getBool(ESetting.UseBluetooth) &&
									isBluetoothConnected() &&
									getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth &&
									!(Utils.getDeviceModel().equals("MC40N0") || Utils.getDeviceModel().equals("A450TL"))) {
								// Put the ringtone on stream type 6 (Bluetooth SCO) and play the ring tone over Bluetooth
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									AudioAttributes audioAttributes = new AudioAttributes.Builder()
											.setLegacyStreamType(6)
											.build();

									mRingtone.setAudioAttributes(audioAttributes);
								} else {
									mRingtone.setStreamType(6);
								}

								// A value of -1 means no Bluetooth tone is active. Any earlier one
								// is stopped so that only one plays.
								if(mBluetoothRingtoneHandle != -1)
									mSoundManager.stopSound(mBluetoothRingtoneHandle);

								mBluetoothRingtoneHandle = mSoundManager.playSound(EPhoneAudioOutput.eBluetooth, "tone:23", true);
							} else if (Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE) {
								Log.d(LOG_TAG, "Special case: ZTE" + mRingtone.getStreamType());
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									AudioAttributes audioAttributes = new AudioAttributes.Builder()
											.setLegacyStreamType(AudioManager.STREAM_SYSTEM)
											.build();

									mRingtone.setAudioAttributes(audioAttributes);
								} else {
									mRingtone.setStreamType(AudioManager.STREAM_SYSTEM);
								}
							} else {
								Log.d(LOG_TAG, "Ringtone is already playing, current audiomanager device mode = " +
												mSoundManager.getAudioManager().getMode());
								mRingtone.play();
							}
						}
					} else {
						Log.d(LOG_TAG, "Default ringtone is null !");
						return;
					}
				} catch(Exception e) {
					Log.e(LOG_TAG, "ringer error " + e);
				}

				// Polls every 500 ms and restarts the ringtone whenever it has stopped, so it
				// keeps ringing until the thread is interrupted.
				mRingerThread = new Thread("RingerThread") {
					public void run() {
						try {
							int bti = 0;
							synchronized (this) {
								boolean modeReset = false;
								while (!isInterrupted()) {
									wait(500);
									// Forces MODE_NORMAL once per ringing, on the first pass where
									// the mode differs.
									if (!modeReset && mSoundManager.getAudioManager().getMode() != AudioManager.MODE_NORMAL) {
										mSoundManager.getAudioManager().setMode(AudioManager.MODE_NORMAL);
										modeReset = true;
										Log.d(LOG_TAG, "Reset AudioManager mode = " + mSoundManager.getAudioManager().getMode());
									}

									// While Bluetooth is the output, the first five passes (about
									// 2.5 s) don't start the ringtone.
									if (bti < 5)
										if ((isBluetoothConnected()) && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) {
											bti++;
											continue;
										}

									if (!mRingtone.isPlaying()) {
										mRingtone.play();
									}
								}
							}
						} catch (InterruptedException e) {
							Log.d(LOG_TAG, "ringer thread interrupted");
						}
						catch(Exception e) {
							Log.e(LOG_TAG, "ringer error " + e);
						}
						finally {
							// The ringtone is stopped on every exit path, including interruption
							// from stopRingtone.
							if(mRingtone != null)
								mRingtone.stop();
						}

						mRingtone = null;
					}
				};
				mRingerThread.start();
			}
		}
	}

    private void vibrate() {
    	
    	// The vibrator is fetched again on each call, and the thread clears the field when it
    	// ends.
    	mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    	
    	if (mVibrator != null) {
    		mVibratorThread = new Thread("VibrateThread") {
	    		public void run() {
	    			synchronized (this) {
	    				try {
		    				while (!isInterrupted()) {
		    					// Vibrate in patterns of 500 ms (on) and 500 ms (off)
		    					wait(500);
		    					mVibrator.vibrate(500);
		    					wait(500);
		    				}
	    				} catch (InterruptedException e) {
	    					Log.d(LOG_TAG, "vibrate() thread interruped, stop vibrating");
	    				} catch(Exception e) {
	    					Log.e(LOG_TAG, "vibrate() called, error: unable to vibrate !");
	    				}
	    				
	    				// Cancel cuts off a pulse still running when the thread is interrupted.
	    				if (mVibrator != null) { 
	    					mVibrator.cancel();
	    					mVibrator = null;
	    				}

	    				// The flag is cleared only by the thread itself. It is set before start(),
	    				// so playRingtone sees it at once.
	    				mIsVibrating = false;
	    			}
	    		}
    		};
        	// Set before start() so a second playRingtone cannot start a second vibration thread.
        	mIsVibrating = true;
    		mVibratorThread.start();
    	} else {
    		Log.e(LOG_TAG, "vibrate() called, error: Unable to obtain vibrator !");
    	}
    }

    @Override
    public boolean isVibrating()
    {
    	return mIsVibrating;
    }
    
    /**
     * The threads are interrupted but not joined. The ringtone and vibrator are stopped on their
     * own threads shortly afterwards.
     */
    private void stopRingtone() {
    	Log.d(LOG_TAG, "stopRingtone()");
		if (mRingerThread != null) {
			mRingerThread.interrupt();
			mRingerThread = null;
		}
    	if (mVibratorThread != null) {
    		mVibratorThread.interrupt();
    		mVibratorThread = null;
    	}
    	
        if(mBluetoothRingtoneHandle != -1) {
        	mSoundManager.stopSound(mBluetoothRingtoneHandle);
        	mBluetoothRingtoneHandle = -1;
        }
		
    	try {
			// The call-waiting generator is only stopped, not released, and playRingtone reuses it
			// next time.
			if(mToneGeneratorCallWaiting != null)
				mToneGeneratorCallWaiting.stopTone();
		} catch (Exception e) {
			Log.e(LOG_TAG, "stopRingtone: Unable to stop tone generator " + e.toString());
		}
    }

	private Presence  preCallsPresence;
	private void setPreCallPresence(Presence oldPres)
	{
		// A presence that is already "on the phone" is not kept, so it can't be restored as the
		// pre-call presence.
		if(oldPres != null && oldPres.getStatus() != Presence.EPresenceStatus.eOnThePhone)
			preCallsPresence = oldPres;
		else
			preCallsPresence = null;
	}
	
	private void fireOnDisplayMessage(final String aMessage)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnDisplayMessage(aMessage);
			}
		});
	}

	private void fireOnPhoneStateChanged(final EPhoneState state)
	{
        // Reset calls data internal flags
        if (state == EPhoneState.eIdle) {
            mIsAboutToTransfer = false;
            mIsAboutToCallPark = false;
        }
        if (state == EPhoneState.eCallEnded) {
            mPushedToVoIP = false;
        }
        Log.i(LOG_TAG, "fireOnPhoneStateChanged - New phone state: " + state.name());
		
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer)
			{
				observer.onPhoneStateChanged(state);
			}
		});
	}
	
    private void fireEventBackToUI(final int type, final Object[] params) {
        Log.i(LOG_TAG, "fireBackToUI type: " + type);

		Bundle bundle = new Bundle();
		// The params are sent twice: as a coordinated event keyed by the type number as a string,
		// and directly to each observer.
		bundle.putNonParcelable(String.valueOf(type), params);
		sendCoordinatedEvent(type, bundle);

    	notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
    		public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.OnUIEventCallback(type, params);
			}
    	});
    }
    
	private void firePktLossInfo(final int aLossRatio)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnPktLossInfo(aLossRatio);
			}
		});
	}

	/**
	 * This method is for notifying UI about low network. One special requirement, the event is fired
	 * only when state high/poor network quality changes. I.e. if 2 times in a row poor network is fired,
	 * second one won't be bradcasted.
	 *
	 * @param poor - is the network in poor state right now
	 */
	private void fireNetworkLowQuality(final boolean poor) {
		// The flag starts false, so a first "good quality" report sends nothing.
		if(!mLowNetworkQualityFired && poor) {
			reallyFireNetworkLowQuality(true);
			mLowNetworkQualityFired = true;
		} else if (mLowNetworkQualityFired && !poor) {
			reallyFireNetworkLowQuality(false);
			mLowNetworkQualityFired = false;
		}
	}
	
	private void reallyFireNetworkLowQuality(final boolean poor)  {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.onPoorNetworkQuality(poor);
			}});
	}
	
	private void fireOnCallQualityChanged(final int quality)
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver observer)
			{
				observer.onCallQualityChanged(quality);
			}
		});
	}

    private void fireOnNewCommLog(final ICommLog aCommLog){
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
            public void execute(IPhoneCtrlObserver aObserver){
                aObserver.OnNewCommLog(aCommLog);
            }});
    }

	private void fireOnMissedCall()
	{
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.OnMissedCall();
			}
		});
	}
	
    private void fireOnGoodQualityProven() {
    	Log.i(LOG_TAG, "fireOnGoodQualityProven");
    	
    	notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
    		public void execute(IPhoneCtrlObserver aObserver) {
				aObserver.OnGoodQualityProven();
			}
    	});
    }
    
    private void fireOnNoAudioFix(final CallData callData, final EConnType ntkType)
	{
    	Log.i(LOG_TAG, "fireOnoAudioFix");
		
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>()
		{
			public void execute(IPhoneCtrlObserver aObserver)
			{
				aObserver.onNoAudioFix(callData, ntkType);
			}
		});
	}

    private void fireOnPowerManagerActivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerActivate();
            }
        });
    }

    private void fireOnPowerManagerDeactivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerDeactivate();
            }
        });
    }

    private void fireOnKeyguardEnable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardEnable();
            }
        });
    }

    private void fireOnKeyguardDisable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardDisable();
            }
        });
    }

    private void fireOnIncomingCallUiNeeded() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver observer) {
                observer.onIncomingCallUiNeeded();
            }
        });
    }

    private void fireOnManualHandoff(final boolean cellMode) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnManualHandoff(cellMode);
            }
        });
    }

    private void fireOnWiredHeadsetStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnWiredHeadsetStateChanged(newState);
            }
        });
    }

    private void fireOnBluetoohStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnBluetoothStateChanged(newState);
            }
        });
    }

    private void fireOnCallDataUpdated(final CallData callData) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        });
    }

    private void fireOnNativeCallTerminated() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNativeCallTerminated();
            }
        });
    }

    private void fireOnVQmonServerPostFinished(final boolean success, final Exception exceptionIfAny) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
            public void execute(IPhoneCtrlObserver observer){
                observer.OnVQmonServerPostFinished(success, exceptionIfAny);
            }
        });
    }
    
    private void fireOnMicrophoneMuteChanged() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer){
				observer.onMicrophoneMuteChanged();
			}
		});
    }
    
    private void fireOnForceCallUi() {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>(){
			public void execute(IPhoneCtrlObserver observer){
				observer.onForceCallUi();
			}
		});
    }
}
