package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.CancelFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.OutgoingCallFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Conversation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class CallManager implements IObservable<ICallManagerObserver>, IRegistrationManagerObserver, SipAudioHandler, ISettingsObserver{


	private static final String LOG_TAG = CallManager.class.getSimpleName();
	private ArrayList<CallData> mCalls;
	private TelephonyFeature featureInProgress;
	Timer featureMonitorTimer;
	FeatureMonitorTimerTask featureMonitorTimerTask;

	/**
	 * Static and starts true; when false, setMusicOnHoldResource copies nothing.
	 */
	private static boolean gFeatureMusicOnHold = true;

	/**
	 * Static, so every CallManager shares one controller. It must be assigned before any
	 * settings-based method runs.
	 */
	private static IController mController = null;


	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private final ManagerHandler managerHandler;
	private SipConference mConference;
	private boolean mInConference = false;

	/**
	 * Maps the payload name and clock rate to a display name. A null codec or an empty payload
	 * name gives "No codec". Pairs that are not listed fall back to the name followed by the rate,
	 * so PCMU at 16000 becomes "PCMU16000". Only opus and speex are matched case-insensitively,
	 * which is why both "iLBC" and "ILBC" are listed.
	 */
	private String getAudioCodecName(Conversation.AudioCodec auCodec) {
		String codecName = "No codec";
		if (auCodec != null && !auCodec.getPlname().isEmpty()) {
			String payloadName = auCodec.getPlname();
			int payloadFreq = auCodec.getPlfreq();
			if (payloadName.equals("PCMU") && payloadFreq == 8000) {
				codecName = "G711u";
			}
			else if (payloadName.equals("PCMA") && payloadFreq == 8000){
				codecName = "G711a";
			}
			else if (payloadName.equals("SILK")){
				if (payloadFreq == 8000){
					codecName = "SILK-NB";
				}
				else if (payloadFreq == 16000) {
					codecName = "SILK-WB";
				}
				else if (payloadFreq == 24000) {
					codecName = "SILK-SWB";
				}
				else{
					codecName = payloadName + payloadFreq;
				}
			}
			else if (payloadName.equals("G722") && payloadFreq == 16000) {
				codecName = "G722";
			}
			else if (payloadName.equals("iLBC") && payloadFreq == 8000) {
				codecName = "iLBC";
			}
			else if (payloadName.equals("G729") && payloadFreq == 8000) {
				codecName = "G729";
			}
			else if (payloadName.equals("GSM") && payloadFreq == 8000) {
				codecName = "GSM";
			}
			else if (payloadName.equals("AMR-WB") && payloadFreq == 16000) {
				codecName = "AMR-WB";
			}
			else if (payloadName.equalsIgnoreCase("opus") && payloadFreq == 48000) {
				codecName = "Opus";
			}
			else if (payloadName.equals("ILBC") && payloadFreq == 8000) {
				codecName = "iLBC";
			}
			else if (payloadName.equalsIgnoreCase("speex")) {
				if (payloadFreq == 8000){
					codecName = "Speex-NB";
				}
				else if (payloadFreq == 16000){
					codecName = "Speex-WB";
				}
				else{
					codecName = payloadName + payloadFreq;
				}
			}
			else{
				codecName = payloadName + payloadFreq;
			}
		}
		return codecName;
	}
	

	/**
	 * An outgoing call, transfer or server conference that is still being set up for this call id
	 * is cancelled in place, and no CancelFeature is queued. For an outgoing call this returns
	 * true even when a cancel was already running. Otherwise the result is that of queueing a
	 * CancelFeature, and it is false when the call is unknown or the feature cannot execute.
	 */
	public boolean hangupCall(int aCallId) {

		Log.d(LOG_TAG, "hangupCall callid " + aCallId);
		if (featureInProgress != null) {
			Log.d(LOG_TAG, "Currently executing feature " + featureInProgress + " with callid = " + featureInProgress.getCallId());
			if (featureInProgress instanceof OutgoingCallFeature) {
				OutgoingCallFeature outgoingFeatureInProgress = (OutgoingCallFeature)featureInProgress;
				if (outgoingFeatureInProgress.getCallId() == aCallId) {

					if (!outgoingFeatureInProgress.isCancelInProgress()){
						try { 
							// Restart the monitor if it has already finished
							if (featureMonitorTimerTask != null && featureMonitorTimerTask.isTaskCompleted() == true) {
								featureMonitorTimer = new Timer();
								// A fresh task is needed because java.util.Timer rejects a
								// TimerTask that has already been scheduled. The new monitor fires
								// after 6000 ms, so a cancel that never completes is still
								// watched.
								featureMonitorTimerTask = createFeatureMonitorTask();
								featureMonitorTimer.schedule(featureMonitorTimerTask, 6000L);
								Log.d(LOG_TAG, "Restarting the monitor task");
							}					
							// The monitor is rearmed before the cancel is issued. This way it
							// already covers a cancel that fails or hangs.
							outgoingFeatureInProgress.cancel();
						}
						catch (Exception e) {
							Log.e(LOG_TAG, e.toString());
							return false;
						}
					}

					// The cancel has been requested for the running outgoing call
					return true;
				}
			} else if (featureInProgress instanceof TransferFeature) {
				TransferFeature transferFeatureInProgress = (TransferFeature)featureInProgress;
				if (transferFeatureInProgress.getCallId() == aCallId) {
					try {
						transferFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}
			} else if (featureInProgress instanceof IncomingTransferRequestFeature) {
				IncomingTransferRequestFeature incomingTransferRequestFeatureInProgress = (IncomingTransferRequestFeature)featureInProgress;
				// A hangup on either leg cancels the incoming transfer request: the new call or
				// the call it replaces.
				if ((incomingTransferRequestFeatureInProgress.getCallId() == aCallId) || (incomingTransferRequestFeatureInProgress.getCallBeingReplacedId() == aCallId)) {
					try {
						incomingTransferRequestFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}				
			} else if (featureInProgress instanceof ServerConferenceFeature) {
				ServerConferenceFeature transferFeatureInProgress = (ServerConferenceFeature)featureInProgress;
				if (transferFeatureInProgress.getCallId() == aCallId) {
					try {
						transferFeatureInProgress.cancel();
						return true;
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						return false;
					}
				}				
			}
		}
		
		// If the call is the conference then reset mInConference
		if (mConference != null && aCallId == mConference.handle())  {
			mInConference = false;
		}
		SipConversation conv = getConversation(aCallId);
		TelephonyFeature aFeature = null;

		if (conv == null) {
			Log.d(LOG_TAG, "Unable to find the call to hangup");
		}
		else {
			aFeature = new CancelFeature(this, conv);
			if (aFeature.canExecute()){
				aFeature.addListener(new CancelFeatureListenerImpl(observers));
				return addToQueue(aFeature);
			}
		}
		
		return false;

	}


	/**
	 * Returns whether the transfer was queued. The final status reaches observers through
	 * OnTransferStatus, and the listener through a 200 or 400 CallFeatureEvent.
	 */
	public boolean transferCall(final int aCallId, String lOutUri, final CallFeatureListener listener) {

		Log.d(LOG_TAG, "Transfer callid " + aCallId + " to uri " + lOutUri);

		SipConversation conv = getConversation(aCallId);
		TelephonyFeature aFeature = null;

		if (conv == null) {
			Log.d(LOG_TAG, "Unable to find call to transfer");
		}
		else {
			aFeature = new TransferFeature(this, conv, lOutUri);
			if (aFeature.canExecute()){
				aFeature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(final TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Transferred Successfully");
						
						signalFeatureComplete();

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});


						// The event source here is this anonymous listener, not the CallManager.
						// The listener always gets 200 on success and 400 on failure, whatever SIP
						// status the feature reported.
						CallFeatureEvent evt = new CallFeatureEvent(this);
						evt.setStatusCode(200); // Indicate success
						listener.featureCompleted(evt);


						// If the call is the conference then reset mInConference
						if (mConference != null && event.getCall().getCallId() == mConference.handle())  {
							mInConference = false;
						}
						
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallSuccess");
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						// Every transfer outcome is posted as message 101, with the user text
						// under the "message" key.
						Message msg = managerHandler.obtainMessage(101, 0, 0);
						msg.setData(bdl);
						managerHandler.sendMessage(msg);
					}

					@Override
					public void executionFailure(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer failed");
						
						signalFeatureComplete();

						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallFailed");
						message += " "+event.getStatusCode();
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(101, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});


						// If the call is the conference then reset mInConference
						if (mConference != null && event.getCall().getCallId() == mConference.handle())  {
							mInConference = false;
						}
						
						CallFeatureEvent evt = new CallFeatureEvent(this);
						evt.setStatusCode(400); // Indicate failure
						listener.featureCompleted(evt);
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
							}
						});

					}
				});
				return addToQueue(aFeature);
			}
		}
		
		return false;

	}


	/**
	 * Nothing is returned, so a transfer that is never queued gives no signal. The listener gets
	 * featureCompleted(null) on both outcomes, so only observers can tell success from failure.
	 */
	public void transferWithReplaces(final int aCallId1, final int aCallId2, final CallFeatureListener listener) {

		Log.d(LOG_TAG, "Transfer callid " + aCallId1 + " to callid " + aCallId2);

		SipConversation conv1 = getConversation(aCallId1);
		SipConversation conv2 = getConversation(aCallId2);
		TelephonyFeature aFeature = null;

		if (conv1 == null || conv2 == null) {
			Log.d(LOG_TAG, "Unable to find two calls to transfer");
		}
		else {
			aFeature = new TransferFeature(this, conv1, conv2);
			if (aFeature.canExecute()){

				aFeature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Transferred Successfully");

						signalFeatureComplete();
						

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(aCallId2);
								obs.OnCallStateChange(aCallId1);
							}
						});


						listener.featureCompleted(null);

						
						
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						message += Utils.getResourceString("tPhoneTabCallSuccess");
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(101, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);
					}

					@Override
					public void executionFailure(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer failed");
						
						signalFeatureComplete();

						
						String message = Utils.getResourceString("tPhoneTabTransferComplete");
						message += "\n";
						
						// Tablet and phone builds use different resource strings for the same
						// failure text.
						if(Utils.isTabletApp()) {
						message += Utils.getResourceString("tPhoneTransferNotPossible");
						}else {
						message += Utils.getResourceString("tPhoneTabTransferNotPossible");
						}
						
						message += " "+event.getStatusCode();
						Bundle bdl = new Bundle();
						bdl.putString("message", message);
						
						Message msg = managerHandler.obtainMessage(101, 0, 0);
						msg.setData(bdl);	
						managerHandler.sendMessage(msg);

						listener.featureCompleted(null);
						
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
								obs.OnCallStateChange(aCallId1);
								obs.OnCallStateChange(aCallId2);

							}
						});
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						Log.i(LOG_TAG, "Transfer in progress " + event.getStatusCode());
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnTransferStatus(event.getCall().getCallId(), event.getStatusCode());
							}
						});
					}

				});
				addToQueue(aFeature);
			}
		}
	}


	/**
	 * Needs at least two tracked calls. The listener is told only on success; a failure just
	 * releases the feature slot.
	 */
	public void splitConference(final CallFeatureListener listener) {

		if (mCalls.size() < 2) {
			Log.d(LOG_TAG, "Need atleast two calls to split");
		}
		else {
			final SplitFeature aFeature = new SplitFeature(this);
			if (aFeature.canExecute()){
				aFeature.addListener(new TelephonyFeatureListener() {
					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {

						Log.i(LOG_TAG, "Calls split successfully");
						
						signalFeatureComplete();

						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								// This walks mCalls at the time the observer runs, not as it was
								// when the split finished.
								for (CallData call: mCalls ) {
									obs.OnCallStateChange(call.getCallId());
								}
							}
						});


						listener.featureCompleted(null);

					}

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {
						signalFeatureComplete();
					}

					@Override
					public void executionProgress(final TelephonyFeatureEvent event) {
						observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
							@Override
							public void execute(ICallStateObserver obs) {
								obs.OnCallStateChange(event.getCall().getCallId());
							}
						});
					}

				});
				addToQueue(aFeature);
			}
		}
	}


	/**
	 * Plays the given digits as DTMF tones on the call; other characters are skipped.
	 */

	public void sendDtmf(int aCallId, String aDigits, EDtmfType dtmfType) {

		// dtmfType and aDigits must be non-null, or this throws before the call is looked up. An
		// unknown call id sends nothing. dtmfType is only logged.
		Log.d(LOG_TAG, "SendDtmf for callid " + aCallId + " DTMF string = " + aDigits + " DTMF type = " + dtmfType.toString());

		SipConversation conv = getConversation(aCallId);

		if (conv != null) {
			for (char digit : aDigits.toCharArray()) {
				int toneId = -1;

				if ('0' <= digit && digit <= '9') {
					// Tone ids are 0-9 for the digits, 10 for '*' and 11 for '#'. For example,
					// "1*#" plays tones 1, 10, 11.
					toneId = digit - '0';
				}
				else if (digit == '*') {
					toneId = 10;
				}
				else if (digit == '#') {
					toneId = 11;
				}
				else {
					continue;
				}

				Log.d(LOG_TAG, "sendDtmf digit = " + toneId);
				conv.startDtmfTone(toneId, false);
			}
		}

	}
	
	/**
	 * Does nothing when the static flag is off. With a German locale it tries interrupt_de.wav
	 * first and falls back to interrupt_en.wav; either way the copy is named interrupt.wav. A
	 * failed hold.wav copy does not stop the interrupt copy.
	 */
	private void setMusicOnHoldResource() {
		if (!gFeatureMusicOnHold) {
			Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
			return;
		}
		Stopwatch sw = new Stopwatch();
		
		CopyMoHFile("hold.wav", "hold.wav");
		String lang_code = Locale.getDefault().getLanguage(); // these codes like en,de,ar,ru
		if (!CopyMoHFile("interrupt_" + lang_code + ".wav", "interrupt.wav")) {
			if (CopyMoHFile("interrupt_en.wav", "interrupt.wav"))
				Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang_code + ", en will be used as default");
			
		}
		
		sw.stop("setMusicOnHoldResource");
	}

	/**
	 * Overwrites dest_filename in the app files directory. Returns false on any IOException,
	 * including an asset that does not exist, and the caller uses that to pick the fallback
	 * language.
	 */
	boolean CopyMoHFile(String src_filename, String dest_filename) {
		Log.i(LOG_TAG, "setMusicOnHoldResource " + src_filename);
		AssetManager assets = Utils.getResources().getAssets();

		try {
			InputStream in = assets.open(src_filename);
			final File outFile;
			boolean unlocked = UserManagerCompat.isUserUnlocked(Controllers.get().base.getContext());
			// Before the user unlocks, only device protected storage is available
			if( BuildCompat.isAtLeastN() && !unlocked ) {
				Context deviceContext = Controllers.get().base.getContext().createDeviceProtectedStorageContext();
				outFile = Factories.getIOFactory().newFile(deviceContext.getFilesDir().getAbsolutePath()+File.separator+ dest_filename);
				} else {
					outFile = Factories.getIOFactory().newFile(Controllers.get().base.getContext().getFilesDir().getAbsolutePath()+File.separator+ dest_filename);
				}
			OutputStream out = Factories.getIOFactory().newFileOutputStream(outFile);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			return true;
		} catch(IOException e) {
			Log.e("tag", "Failed to copy asset file: " + e);
			return false;
		}       

	}
	/**
	 * Copies in 1024-byte chunks until end of stream. Neither stream is closed here; the caller
	 * closes both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}




	/**
	 * Asks the phone controller whether a native call is in progress.
	 */
	private boolean isNativeInterruption() {
		return ((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents()).isNativeCallInProgress();
	}

	
	/**
	 * Music on hold is enabled when the user wants it, or when a native call interruption should
	 * play something other than silence. mController must already be set.
	 */
	public void advisePlayerOnHoldPrepStart() {
		
		boolean useMoH = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool( ESetting.PlayMusicOnHold);
		boolean nativeCallInterruption = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class) != ENativeCallInterruption.Silence;
		
		
		if (useMoH || nativeCallInterruption) {		
			MediaManager.get(PhoneHolder.get()).setMoHEnabled(true);
		} else {
			MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
		}
	}


	/**
	 * Only the PlayMusicOnHold setting is read here; the native interruption setting is ignored.
	 */
	private void restoreStateOfPlayerOnHold() {
		
		boolean useMoH = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool( ESetting.PlayMusicOnHold);
		if (useMoH) {
			 MediaManager.get(PhoneHolder.get()).setMoHEnabled(false);
		}					
	}
}
