package com.lanvino.common.controller.phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.pb.Conversation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver,
		IVideoCtrlObserver {
	
	private final String LOG_TAG = PhoneController.class.getSimpleName();
	private IController mController;
	private ISettingsCtrlActions mSettings;
	private IAccountsCtrlActions mAccounts;
	private SoundManager mSoundManager;
	
	private List<CallData> mCalls;
	private EPhoneAudioOutput mPhoneAudioOutput;
	private int mCallQuality;
	private INetworkCtrlObserver.EConnType mLastGoodConnType;
	private Context mContext;
	private SparseBooleanArray mAutoRefreshCallStatisticsMap;
	
	@Override
	public void onAudioStreamChanged(int audioStream) {
		Log.v(LOG_TAG, "Setting volume control for stream " + audioStream);
		// The shared context may not be an Activity. In that case the volume stream is left
		// unchanged.
		Context mMainActivity = Utils.getContext();
		if (mMainActivity instanceof Activity) {
			((Activity) mMainActivity).setVolumeControlStream(audioStream);
		}		
	}
	
	@Override
	public void onMicrophoneMuteChanged() {
		fireOnMicrophoneMuteChanged();
	}
	
	@Override
	public boolean toggleSpeakerphone() {
		boolean speakerOn;
		// Leaving speaker picks the first of Bluetooth, wired headset, then earpiece. The return
		// value is the new speaker state, not the old one.
		if(EPhoneAudioOutput.eSpeakerPhone == mPhoneAudioOutput) {
			
			if(isBluetoothConnected()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);
			} else if(isWiredHeadsetOn()) {
				setPhoneAudioOutput(EPhoneAudioOutput.eWiredHeadset);
			} else {
				setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
			}
			
			speakerOn = false;
		} else {
			setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
			speakerOn = true;
		}
		return speakerOn;
	}
	
	@Override
	public boolean isSpeakerphoneOn() {
		return mSoundManager.isSpeakerphoneOn();
	}
	
	@Override
	public boolean hasEarpiece() {
		return mSoundManager.hasEarpiece();
	}
	
	@Override
	public void onNativeDialedNumber(String dialedNumber) {
		// Native dial requests are only logged and never placed.
		Log.w(LOG_TAG, "NOT dialing native "+dialedNumber+". Not working anyway...");
	}
	
	@Override
	public void fireCallStatEvent(ECallStatEvent type, boolean poor, int lossRatio, int callId, int quality) {
		switch (type) {
		case PACKET_LOSS:
			firePktLossInfo(lossRatio);
			break;
		case NETWORK_ISSUE:
			fireNetworkLowQuality(poor);
			break;
		case CALL_QUALITY:
			// Observers hear only about changes; repeated reports of the same quality are dropped.
			if (mCallQuality != quality) {
				mCallQuality = quality;
				fireOnCallQualityChanged(mCallQuality);
			}
			break;
		default:
			break;
		}
		
		
	}

	// Unused Call State callbacks
	@Override public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics statistics) {}
	@Override public void onActiveRichConversationChanged(ActiveRichConversation arc) {}
	/**
	 * Copies the element references, not the calls themselves, while holding the source list's own
	 * lock. That keeps writers who lock the same list out during iteration. The copy is itself a
	 * synchronized list, so callers can keep locking on it the same way.
	 */
	private static List<CallData> shallowCloneList(List<CallData> oriList){
		List<CallData> newList = Collections.synchronizedList(new ArrayList<CallData>());
		synchronized (oriList) {
			Iterator<CallData> iterator = oriList.iterator();
			while(iterator.hasNext()){ 
				newList.add(iterator.next());
			}
			return newList;
		}	
	}

	@Override
	public void muteRingtone() {
		stopRingtone();
	}
	
	@Override
	public void onDataConnected(EConnType connType) {
		if (!mCalls.isEmpty()){ // if we are in a call
			// && binds tighter than ||, so this reads (cell after Wi-Fi) or (Wi-Fi after cell).
			// Reconnecting on the same kind of network does not mark the calls.
			if (connType.isCell() && mLastGoodConnType.isWiFi() || connType.isWiFi() && mLastGoodConnType.isCell()) {
				// then we are switching between Wifi<->Cell connections
				for (CallData cd : mCalls) {
					cd.getAnalyticsData().setNetworkAddressChanged(true);
				}
			}
		}
		// Updated even when no call is active, so the next switch is compared against the latest
		// connection.
		mLastGoodConnType = connType;		
	}
	
	@Override public void onDataDisconnected() {}
	@Override public void onConnectionLost(String connName) {}
	
	private class PhoneAsyncTask extends AsyncTask<Object, Void, CallData> {

		@Override
		protected CallData doInBackground(Object... params) {
			// Arguments must be passed in this order and with these types: CallData, phone number,
			// contact name. A wrong type fails the cast on the background thread.
			CallData callData = (CallData)params[0];
			String phoneNumber = (String)params[1];
			String contactName = (String)params[2];
			
			updateCallDataFromContacts(phoneNumber, callData, contactName);			
			return callData;
		}
		
		@Override
		protected void onPostExecute(final CallData result) {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					handleCallDataUpdated(result);			
				}
			});
			
		}		
		
	}
	
	
	@Override
	public boolean isAutoRefreshCallStatistics(int callId) {
		// SparseBooleanArray returns false for keys it does not hold, so unknown call ids read as
		// not auto-refreshing.
		return mAutoRefreshCallStatisticsMap.get(callId);
	}
	@Override
	public void setAutoRefreshCallStatistics(int callId, boolean autoRefresh) {
		// -1 is ignored. Turning refresh off deletes the entry instead of storing false, so the
		// map only holds calls with refresh on.
		if (callId != -1) {
			if (autoRefresh) {
				mAutoRefreshCallStatisticsMap.put(callId, autoRefresh); // add elem
			} else {
				mAutoRefreshCallStatisticsMap.delete(callId); // remove elem
			}
		}
	}
	
	private class NumberPrefix {
		public String mStrAddPrefix;
		public String mStrRemovePrefix;
		public String mStrMatchNumber;
	}
	
	public void directCallToNative(String number){
		Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + number);
		
		// Disable MainActAlias here temporarily
		try{
			PackageManager pm = mContext.getPackageManager();
			String clsName = "com.lanvino.voip.ui.MainActAlias";
			
			if (Utils.isTabletApp()) {
				clsName = "com.cpc.tablet.ui.MainActAlias";
			} 
			
			ComponentName compName = new ComponentName(Utils.getPackageName(), clsName);
			// DONT_KILL_APP disables the alias without stopping the running process. Any failure
			// here is only logged, and the native dial below still goes ahead.
			pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			startTimerForPriDialer();
		}catch(Exception e){
			Log.d(LOG_TAG, "pm failed (1) - " + e);
		}
		
		directCallToNativeDialer(mContext, number);
		
		EBatterySaverMode batterySaverMode = (EBatterySaverMode) mSettings.getEnum(ESetting.BatterySaver, EBatterySaverMode.class); 
		
		// Dialing natively forces battery saver to Never, but only when it is not already Never.
		// The committed transaction is what keeps the value stored.
		if(batterySaverMode != EBatterySaverMode.Never){
			mSettings.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			
			// Remember Setting.
			SettingsCtrl.SettingsUpdateTransaction settingsUpdateTransaction = mSettings.startUpdateTransaction();
			settingsUpdateTransaction.set(ESetting.BatterySaver, EBatterySaverMode.Never);
			settingsUpdateTransaction.commitUpdates();
		}
	}
	
	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		// Wi-Fi always allows the call. Cellular needs a primary account with both 3G and VoIP
		// allowed. A missing primary account, any other connection type, or null gives false.
		boolean available = true;
		EConnType con_type = getConnectionStatus();
		
		if (con_type != null) {
			Log.d(LOG_TAG, "Connection type is " + con_type.toString());
			if (con_type.equals(EConnType.Wifi)) {
				return available;
			} else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
				boolean allow3G = false, allowVoIP = false;
				IAccountsCtrlActions accCtrl = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
				Account primAcc = accCtrl.getPrimaryAccount();
				
				if (primAcc != null) {
					allow3G = primAcc.getAllow3gCallAcc();
					allowVoIP = primAcc.getAllowVoipCallAcc();
					Log.d(LOG_TAG, "Primary account "+primAcc.getStr(EAccSetting.AccountName));
				}
				else {
					Log.w(LOG_TAG, "Primary Account is null");
				}
				
				if (allow3G && allowVoIP) {
					return available;
				} else {
					return false;
				}
			}
			
		} else {
			Log.e(LOG_TAG, "con_type is null.");
		}

		return available = false;		
	}

	@Override
	public boolean isAnyOutgoingCallPermitted() {
		boolean anyCall = true;
		return isCallModeAvailable(anyCall);
	}

	private boolean isCallModeAvailable(boolean anyCall) {
		boolean available = true;
		EConnType con_type = getConnectionStatus();
		if (con_type != null) {
			Log.d(LOG_TAG, "Connection type is " + con_type.toString());
			if (con_type.equals(EConnType.Wifi)) {
				return available;
			} else if (con_type.equals(EConnType.CellHighSpeed) || con_type.equals(EConnType.CellLowSpeed)) {
				boolean allow3G = false, allowVoIP = false;
				boolean enbCallGraber = false;
				int callingMode = -1;
				IAccountsCtrlActions accCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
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
				Log.d(LOG_TAG, "3G data  is "+(allow3G ? "allowed" : "not allowed")+"!");
				Log.d(LOG_TAG, "Cell Data VoIP calls are "+(allowVoIP ? "allowed" : "not allowed")+"!");
				Log.d(LOG_TAG, "callingMode = "+callingMode+", enbCallGraber="+(enbCallGraber ? "true":"false"));
				// callingMode stays -1 without a primary account, so that case always falls
				// through to false. With mode > 0 and 3G allowed, either VoIP or the call grabber
				// setting is enough.
				if (callingMode > 0 && allow3G) {
					return allowVoIP || enbCallGraber;
				}
			} else {
				Log.w(LOG_TAG, "No valid data connection!");
			}
		} else {
			Log.e(LOG_TAG, "con_type is null!");
		}

		return available = false;
	}

	private Account getAccount(String aNickname) {
		Account account = null;
		if (mAccounts == null) {
			Log.e(LOG_TAG, "mAccountCtrl is null.");
		} else if (aNickname == null || aNickname.length() <= 0) {
			Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");
		} else {
			account = mAccounts.getAccount(aNickname);
		}
		return account;
	}

	@Override
	public boolean pushToCell(String aNickname) {
		final Account primAcc = getAccount(aNickname);
		// Only a registered account may push to cell; any other status takes the logging branch.
		if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
			if (primAcc.getBool(EAccSetting.GenbandAccEnablePushToCell)) {
				return dialCSNumber(true);
			} else {
				Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
			}
		} else {
			Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
		}
		return false;
	}

	@Override
	public boolean pullCall(String aNickname) {
		IAccountsCtrlActions accCtrl = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
		Account primAcc = accCtrl.getPrimaryAccount();

		// Returns true whether or not a call is placed; the result of the inner call is not passed
		// back.
		if (primAcc != null) {
			final String handOffNumber = primAcc.getHandOffNumber();
			if (handOffNumber != null && (!handOffNumber.equals(""))) {
				pullCall(primAcc.getHandOffNumber(), aNickname); // place URI call
			}
		}
		return true;
	}

	private boolean pullCall(String aContact, String aNickname) {
		return call(aContact, aNickname, "", CallData.ECallType.PullCall);
	}

	@Override
	public String meetMeConference(String aNickname) {
		String errorText = null;
		boolean result = false;
		final Account primAcc = getAccount(aNickname);
		if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
			String meetmeUri = primAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
			result = call7Params(meetmeUri+"QS", aNickname, null, false, false, false, -1);
		} else {
			Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
		}
		// On success this returns errorText, which nothing here assigns, so it is null. On failure
		// it returns the last error's description, or fixed text when there is none.
		return !result ? (getLastError() != null ? getLastError().getDescription() : "can not place call!") : errorText;
	}


}
