package com.lanvino.common.controller.phone;

import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;
import java.util.List;
import java.util.StringTokenizer;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver,
		ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver, INetworkCtrlObserver, IVideoCtrlObserver {

	private final String LOG_TAG = PhoneController.class.getSimpleName();

	private String mNumberForCallLog;
	private String mPrevNumberForCallLog;
	private String lNormalizedNumber;
	private BriaError mBriaError;
	private String lOutUri;
	private String pausesString;
	private boolean mIsAboutToTransfer;
	private boolean mIsAboutToAddCall;
	private boolean mIsAboutToCallPark;
	private IAccountsCtrlActions mAccounts;
	private IController mController;
	private ISettingsCtrlActions mSettings;

	private boolean rearrangeCallingStringForCircuitSwitch(String aContact, Account lOutboundAccount) {
		boolean rc = false;
		lNormalizedNumber = "";
		lOutUri = "";
		String aContactWithoutPauses = arrangePauses(aContact);

		if(aContactWithoutPauses.contains("@")) {
			String[] contactSplited = aContactWithoutPauses.split("@");
			// split drops trailing empty parts, so "@" gives an empty array and "@host" gives an
			// empty first part; both return false. "123@host" keeps "123".
			if(contactSplited.length <= 0 || contactSplited[0] == null || contactSplited[0].length() <= 0) {
				return rc;
			} else {
				aContactWithoutPauses = contactSplited[0];
			}
		}

		//Are we dialling with number or some alphanumeric string
		if (Validator.isNumeric(aContactWithoutPauses)) {
			String lDialledNumber = "";
			for (int i = 0; i < aContactWithoutPauses.length(); i++) {
				Character cChar = aContactWithoutPauses.charAt(i);
				if (Character.isDigit(cChar))
					lDialledNumber += aContactWithoutPauses.charAt(i);
			}
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = lDialledNumber + pausesString;
			lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
			lOutUri += lNormalizedNumber;
			rc = true;
		}
		return rc;
	}
	
	/**
	 * Produces its result in lOutUri and lNormalizedNumber, which are cleared first and read by
	 * the caller afterwards.
	 */
	private void rearrangeCallingString(String aContact, Account lOutboundAccount,  boolean isPrefixCall) {
		lNormalizedNumber = "";
		lOutUri = "";
		String mCustomPrefixNum = "";
		if (isPrefixCall)
		{
			mCustomPrefixNum = mSettings.getStr(ESetting.CustomPrefixCallingNumber);
		}
		String contactWithoutPauses = arrangePauses(aContact);
		
		// '@' must not be the first character; "@host" falls through to the plain-number branch
		// below.
		if (contactWithoutPauses.contains("@") && contactWithoutPauses.indexOf("@") > 0) {
			Log.d(LOG_TAG, "Calling URI " + contactWithoutPauses);
			if (contactWithoutPauses.startsWith("sip:")) // let's be forgiving
			{
				// The prefix goes right after "sip:", so "sip:123@h" with prefix "9" gives
				// "sip:9123@h".
				lOutUri = contactWithoutPauses.substring(0, 4) + mCustomPrefixNum + contactWithoutPauses.substring(4, contactWithoutPauses.length());
			} else {
				lOutUri = "sip:" + contactWithoutPauses;
				StringTokenizer tok = new StringTokenizer(contactWithoutPauses,"@");
				String tmpNumber = "";
				String tmpDomain = "";
				try {
					tmpNumber = tok.nextToken();
					// StringTokenizer skips empty tokens, so for "123@" the second nextToken
					// throws, tmpDomain stays "" and the URI ends in "sip:123@".
					tmpDomain = tok.nextToken();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error parsing dialed number \"" + contactWithoutPauses + "\" " + e);
				}
				
				if (!Validator.containsCharacters(tmpNumber)) {
					lNormalizedNumber = applyDialPlan(tmpNumber, lOutboundAccount);
					
					lOutUri = "sip:";
					lOutUri += mCustomPrefixNum;
					lOutUri += lNormalizedNumber;
					lOutUri += "@";
					lOutUri += tmpDomain;
					if (Boolean.valueOf(lOutboundAccount.getBool(EAccSetting.TelUri)))
						lOutUri += ";user=phone";
				} else {
					lOutUri = "sip:" + mCustomPrefixNum + contactWithoutPauses;
				}
			}
			// The call log keeps the address as entered, without the "sip:" added above.
			mPrevNumberForCallLog = mNumberForCallLog;
			mNumberForCallLog = contactWithoutPauses;
		} else {
			if (Validator.containsCharacters(contactWithoutPauses)) {
				lNormalizedNumber = contactWithoutPauses;
				// The call-log number is updated only when genbandQSfeature returns false.
				if(!genbandQSfeature(lNormalizedNumber))
				{
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lNormalizedNumber + pausesString;
				}
			} else {
				String lDialledNumber = "";
				for (int i = 0; i < contactWithoutPauses.length(); i++) {
					Character cChar = contactWithoutPauses.charAt(i);
					// Only digits and the listed symbols survive, so "(555) 12-34" becomes "(555)
					// 1234".
					if (Character.isDigit(cChar) || "_+*#.,@()pw /$:".indexOf(cChar) > -1)
						lDialledNumber += contactWithoutPauses.charAt(i);
				}
				if(!genbandQSfeature(lDialledNumber))
				{
					mPrevNumberForCallLog = mNumberForCallLog;
					mNumberForCallLog = lDialledNumber + pausesString;
				}
				lNormalizedNumber = applyDialPlan(lDialledNumber, lOutboundAccount);
			}
			String lDomain = lOutboundAccount.getStr(EAccSetting.Domain);
			Boolean lUseTelUri = lOutboundAccount.getBool(EAccSetting.TelUri);
			Log.d(LOG_TAG, "Using domain " + lDomain);
			
			if (isGenbandMeetMeConference(lNormalizedNumber)) 
			{
				lOutUri = "sip:";
				
				// The meet-me settings come from the primary account, while lDomain comes from the
				// outbound account.
				Account primaryAcc = mAccounts.getPrimaryAccount();
				if (primaryAcc != null) {
					String lMmcChairPin = primaryAcc.getStr(EAccSetting.ChairpersonPIN);
					String lMmcAccCode = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeAccessCode);
					String lMeetMeeConfSipUri = primaryAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
					// Without a conference URI lOutUri stays just "sip:".
					if (lMeetMeeConfSipUri != null && lMeetMeeConfSipUri.length() > 0) 
					{
						lOutUri += lMeetMeeConfSipUri;
						lOutUri += "@";
						lOutUri += lDomain;
						if (!TextUtils.isEmpty(lMmcAccCode))
						{
							Log.d(LOG_TAG, "Meet Me Conference, appended access code");
							// With an access code the URI is wrapped in angle brackets and
							// ";chairpin=" is always added, even with no PIN, e.g.
							// "<sip:conf@dom;accesscode=123;chairpin=>".
							lOutUri = "<" + lOutUri;
							lOutUri += ";accesscode=" + lMmcAccCode;
							lOutUri += ";chairpin=";
							if (!TextUtils.isEmpty(lMmcChairPin)) {
								Log.d(LOG_TAG, "Meet Me Conference, appended chair person PIN");
								lOutUri += lMmcChairPin;
							}
							lOutUri += ">";
						}
					}
				} else {
					Log.w(LOG_TAG, "primary account is null");
				}
			} else {
				lOutUri = "sip:";
				lOutUri += mCustomPrefixNum;
				lOutUri += lNormalizedNumber;
				lOutUri += "@";
				lOutUri += lDomain;
				if (lUseTelUri)
					lOutUri += ";user=phone";
			}
		}
	}

	private void updateGenbandCSRedialString(String redialString) {
		mSettings.set(ESetting.GenbandCSRedialString, redialString);
	}

	private boolean placeCsCall(String destinationAddress) {
		boolean rc = false;
		Account genbandAccount = mAccounts.getPrimaryAccount();
		// Only numeric input goes to the native dialer, and the redial string is stored before
		// dialing.
		if (rearrangeCallingStringForCircuitSwitch(destinationAddress, genbandAccount))
		{
			updateGenbandCSRedialString(mNumberForCallLog);
			dialNative(mNumberForCallLog, false);
			rc = true;
		}
		return rc;
	}

	private boolean placeSsdCall(final String destinationAddress) {
		boolean rc = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		// Both single-stage dialing and click-to-call need a registered primary account; otherwise
		// no request is made and false is returned.
		if(genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered))
		{
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreWamCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify);

			// Passing false means the custom prefix is never added on this path.
			rearrangeCallingString(destinationAddress, genbandAccount, false);
			// A URI built above that does not start with "sip:", such as the angle-bracketed
			// meet-me form, is sent with a "tel:" prefix.
			final String sourceAddress = lOutUri.startsWith("sip:") ? lOutUri : "tel:" + lOutUri;
			// The HTTP request runs on its own thread, and its result is passed back to the main
			// thread. Settings are read into finals beforehand, on the calling thread.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final ImrnResponseDO imrnResponseDO = new ImrnResponseDO();
					try {
						SingleStageDialingWamClient.placeCall(genbandAccount.getStr(EAccSetting.UserName)+"@"+genbandAccount.getStr(EAccSetting.Domain), 
									genbandAccount.getStr(EAccSetting.Password), 
									genbandAccount.getStr(EAccSetting.GenbandAccWamUrl), 
									genbandAccount.getStr(EAccSetting.GenbandAccImrnRealm), 
									genbandAccount.getStr(EAccSetting.GenbandMobileDn), 
									sourceAddress, 
									httpUserAgent,
									ignoreWamCertVerify,
									imrnResponseDO);
					} catch (GenbandException e) {
						// The exception is stored on the response object instead of being
						// rethrown, so the main-thread step below still runs and reports it.
						imrnResponseDO.setErrorDescription(e.getMessage());
					}
					
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							if(imrnResponseDO.getImrn() != null)
							{
								// Only an IMRN starting with "tel:" is dialled, with that prefix
								// removed; any other form dials an empty string.
								String s = imrnResponseDO.getImrn().startsWith("tel:") ? imrnResponseDO.getImrn().substring("tel:".length()) : "";
								dialNative(s, false);
							} else {
								displayMessage(Utils.getResourceString("tCannotPlaceTheCall") + " (" + imrnResponseDO.getHttpStatusCode() + ")");
							}
						}
					});
				}
			};
	        Thread thread = new Thread(runnable, "PlaceSsdCallThread");
	        thread.start();
	        rc = true;
		} else {
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
        
		return rc;
	}
	
	private boolean placeClick2Call(final String destinationAddress) {
		boolean rc = false;
		final Account genbandAccount = mAccounts.getPrimaryAccount();
		if(genbandAccount != null && genbandAccount.getAccountStatus().equals(EAccountStatus.Registered))
		{
			final String httpUserAgent = LocalString.getBrandedString(mSettings.getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
			
			String mobileDn = genbandAccount.getStr(EAccSetting.GenbandMobileDn);
			if(TextUtils.isEmpty(mobileDn))
			{
				// A missing mobile DN stops the request before any thread starts, and the method
				// returns false.
				mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tClick2CallErrorMobileDnNumberFieldIsRequred"));
			} else {			
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							Click2CallSopiClient.placeCall(genbandAccount.getStr(EAccSetting.UserName)+"@"+genbandAccount.getStr(EAccSetting.Domain), 
									genbandAccount.getStr(EAccSetting.Password), 
									genbandAccount.getStr(EAccSetting.GenbandAccSopiServer), 
									genbandAccount.getStr(EAccSetting.GenbandMobileDn), 
									destinationAddress, 
									httpUserAgent,
									ignoreSopiCertVerify);
						} catch (GenbandException e) {
							String errStr = e.getMessage();
							// An exception with an empty message is not shown at all.
							if(!TextUtils.isEmpty(errStr))
							{
								int idxAt = errStr.indexOf("@");
								if(idxAt > -1)
								{
									int nextSpaceIdx = errStr.indexOf(" ", idxAt);
									if(nextSpaceIdx > -1)
									{
										// Only the part from '@' up to the next space is cut out,
										// and the text before '@' stays: "Login user@host failed"
										// becomes "Login user failed", and "Login user@host"
										// becomes "Login user".
										errStr = errStr.substring(0, idxAt) + errStr.substring(nextSpaceIdx);
									} else {
										errStr = errStr.substring(0, idxAt);
									}
								}
								final String errorMessage = errStr;
								
								Threading.executeOnMainThread(new Runnable() {
									@Override
									public void run() {
										displayMessage(errorMessage);
									}
								});
							}
						}
					}
				};
		        Thread thread = new Thread(runnable, "PlaceCallThread");
		        thread.start();
		        // True only means the request was started; a failure is reported later through
		        // displayMessage.
		        rc = true;
			}
		} else {
			mBriaError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, -100, Utils.getResourceString("tNoActiveAccount"));
			Log.e(LOG_TAG, "No registered Genbad Account!");
		}
		
		return rc;
	}
	
	@Override
	public boolean isAboutToTransfer() {
		return mIsAboutToTransfer;
	}

	@Override
	public void setAboutToTransfer(boolean transfer) {
		mIsAboutToTransfer = transfer;
	}
	
	@Override
	public boolean isAboutToCallPark() {
		return mIsAboutToCallPark;
	}

	@Override
	public void setAboutToCallPark(boolean park) {
		mIsAboutToCallPark = park;	
	}

	@Override
	public boolean isAboutToAddCall() {
		return mIsAboutToAddCall;
	}
	
	@Override
	public void setAboutToAddCall(boolean addCall) {	
		mIsAboutToAddCall = addCall;	
	}

	@Override
	public boolean hold(int callId) {
		return hold(callId, false);
	}
	
	@Override
	public String getLastCalled() {
		String lastCalledNumber = "";
		ICallMonitorActions callMonitor = mController.getCallMonitorCtrl().getEvents();
		
		boolean featureCallMonitor = mSettings.getBool(ESetting.FeatureCallMonitor);
		boolean featureSca = mSettings.getBool(ESetting.FeatureSharedCallAppearance);
		
		// The shared-line number is used only when both features are on and a monitored line is
		// selected.
		if (featureCallMonitor  && featureSca &&
				!TextUtils.isEmpty(callMonitor.getSelectedScaMonitoredLine()) &&
				callMonitor.getLastDialedNumber() != null) {
			lastCalledNumber = callMonitor.getLastDialedNumber();
		} else {
			ICommLogCtrlEvents broadWorksLogs = mController.getBroadWorksCommLogCtrl().getEvents();
			// The BroadWorks log is tried first, and the local log only when it gives nothing.
			if(mSettings.isBroadworksEnabled() && broadWorksLogs.getListSize() > 0 && broadWorksLogs.getLastDialedItem() != null) {
				lastCalledNumber = broadWorksLogs.getLastDialedItem().getNumber();
			}
			if(lastCalledNumber.length() <= 0) {
				ICommLogCtrlEvents localLogs = mController.getLocalCommLogCtrl().getEvents();
				// An anonymous last dialed item is not offered for redial
				if (localLogs.getLastDialedItem() == null || localLogs.getLastDialedItem().isAnonymous()) {
					// An anonymous or missing last entry also clears the cached number.
					mNumberForCallLog = "";
				} else {
					// A number dialled in this session takes priority over the local log, which is
					// read only when the cached number is empty.
					if  (TextUtils.isEmpty(mNumberForCallLog) )
						mNumberForCallLog = localLogs.getLastDialedItem().getNumber();
				}
				lastCalledNumber = mNumberForCallLog;
			}
		}
		return lastCalledNumber;
	}
	
	@Override
	public String callVoiceMail(String aNickname) {
		String rc = null;
		
		Account lAccount = null;
		List <Account> lAccounts = mAccounts.getAccounts();
		for (int i = 0; i < lAccounts.size(); i++){
			if (aNickname.equalsIgnoreCase(lAccounts.get(i).getStr(EAccSetting.Nickname))){
				lAccount = lAccounts.get(i);
				break;
			}
		}

		if (lAccount == null) {
			Log.w(LOG_TAG, "Can't find account " + aNickname);
			rc = Utils.getResourceString("tNoActiveAccount");
		} 
		else {
			String aVoiceMailNumber = lAccount.getStr(EAccSetting.VMNumber);
			if (TextUtils.isEmpty(aVoiceMailNumber)) {
				rc = String.format(Utils.getResourceString("tEnterThe"), Utils.getResourceString("tVMNumber"));
			} else if (!call(aVoiceMailNumber, aNickname, "", CallData.ECallType.Generic)) {
				rc = getLastError().getDescription();
			}
		}
		return rc;
	}
	
	@Override
	public BriaError getLastError() {
		return mBriaError;
	}

}
