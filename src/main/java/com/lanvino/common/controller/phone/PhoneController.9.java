package com.lanvino.common.controller.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactsController_new;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Phone controller. It observes call, TAPI session, settings, network and video events, and builds
 * call log entries and caller details from the call data.
 */
public class PhoneController
		extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements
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
    private IController mController;
	private IAccountsCtrlActions mAccounts;
    private ISettingsCtrlActions mSettings;
    private boolean mPushToCell;
    private IContactsCtrlEvents mContactsCtrl;

    @Override
    public void OnPhoneReady() {
        Log.d(LOG_TAG, "OnPhoneReady()");
        // The push-to-cell flag is cleared each time the phone becomes ready again.
        if (mPushToCell) {
            mPushToCell = false;
        }

        // When the speaker phone is the current output, the internal output state is restored
        // after the call.
        if (getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone) {
            Log.i(LOG_TAG, "arrange speaker phone to audio output state after call");
            restoreInternalPhoneOutputState();
        }
    }

    @Override
    public void OnNativeCallTerminated(ITAPICallSession aCall) {
        Log.d(LOG_TAG, "OnNativeCallTerminated(" + aCall.GetRemotePartyAddress() + ")");
        fireOnNativeCallTerminated();
    }

    @Override
    public boolean isIncomingVoIPAvailable(String nickname) {
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - "+ nickname);
        boolean retValue = false;

        INetworkCtrlObserver.EConnType con_type = getConnectionStatus();

        if (con_type!=null) {
            if(con_type.equals(INetworkCtrlObserver.EConnType.Wifi)) {
                retValue = true; // WiFi is assumed to support VoIP
                Log.d(LOG_TAG,"Incoming VoIP allowed - con_type is WiFi");
                if (mSettings.genbandEnabled()){ // genband specific check
                    IAccountsCtrlActions accCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null && !TextUtils.isEmpty(nickname)) {
                        final Account account = accCtrl.getAccount(nickname);
                        // Genband Wi-Fi rule. With CCCD enabled, only calling modes 1 and 200
                        // allow the call. Without CCCD, the call is refused only when "present all
                        // incoming" is off and the mode is neither 1 nor 200.
                        if(account != null && account.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
                            int callingMode = account.getInt(EAccSetting.GenbandAccWifiCallingMode);
                            if(account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                if (callingMode == 1 || callingMode == 200){
                                    retValue = true;
                                } else {
                                    retValue = false;
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                }
                            } else {
                                boolean prsAllInCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                if(!prsAllInCall && callingMode != 1 && callingMode != 200) {
                                    retValue = false;
                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                }
                            }
                        }
                    }
                }
            } else if (con_type.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)||con_type.equals(INetworkCtrlObserver.EConnType.CellLowSpeed)) {
                boolean isVoipOverCellDataEnabledForAllAccounts = mSettings.getBool(ESetting.AllowVoipCalls);
                if (isVoipOverCellDataEnabledForAllAccounts) {
                    IAccountsCtrlActions accCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
                    if (accCtrl != null) {
                        if (!TextUtils.isEmpty(nickname)) {
                            final Account account = accCtrl.getAccount(nickname);
                            if (account!=null) {
                                boolean isCellUsageAllowedForAccount = account.getAllow3gCallAcc();
                                if (isCellUsageAllowedForAccount) {
                                    boolean isVoipOverCellDataEnabledForAccount = account.getAllowVoipCallAcc();
                                    if (isVoipOverCellDataEnabledForAccount) {
                                        // genband specific check
                                        if (mSettings.genbandEnabled()){
                                            int callingMode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
                                            if(account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                                if (callingMode == 1 || callingMode == 200) {
                                                    retValue = true;
                                                } else {
                                                    retValue = false;
                                                    Log.d(LOG_TAG,"Incoming VoIP allowed - but shouldn't present Answer button");
                                                }
                                            } else {
                                                boolean prsAllInCall = account.getBool(EAccSetting.GenbandAccPresentAllInCalls);
                                                // Without CCCD on cell data, "present all incoming",
                                                // modes 1 and 200, or the Genband call code 101
                                                // allow the call. Anything else refuses it.
                                                if (prsAllInCall || callingMode == 1 || callingMode == 200) {
                                                    retValue = true;
                                                    Log.d(LOG_TAG,"Incoming VoIP allowed - callingMode is VoIP");
                                                } else if (getGenbandSpecificCallCode() == 101) { // to allow Genband Click to Call functionality
                                                    retValue = true;
                                                    Log.i(LOG_TAG,"Incoming VoIP allowed - Genband Click to Call");
                                                } else {
                                                    retValue = false;
                                                    Log.i(LOG_TAG,"VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
                                                }

                                            }
                                        } else {
                                            retValue = true; // allow normally (non-genband)
                                        }
                                    } else {
                                        Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for this account");
                                    }
                                } else {
                                    Log.i(LOG_TAG,"VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                }
                            } else {
                                // When the account, nickname or accounts controller cannot be
                                // resolved, the call is still allowed even though the message says
                                // otherwise.
                                Log.e(LOG_TAG,"VoIP calls not allowed: Cannot find account for nickname: "+nickname);
                                retValue = true;
                            }
                        } else {
                            Log.e(LOG_TAG,"VoIP calls not allowed: Invalid parameter aNicname");
                            retValue = true;
                        }
                    } else {
                        Log.e(LOG_TAG,"VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                        retValue = true;
                    }
                } else {
                    Log.i(LOG_TAG,"VoIP calls over Cell Data network are disabled for all accounts");
                }

            } else {
                // If we cannot determine connection type, we assume  VoIP setting is enabled to allow incoming calls
                Log.i(LOG_TAG,"Incoming VoIP allowed, since connection type is not determined!");
                Log.i(LOG_TAG,"Invalid connection type: "+con_type.getName());
                retValue = true;
            }
        } else {
            Log.i(LOG_TAG,"VoIP calls not allowed: con_type is null ");
        }
        return retValue;
    }

    @Override
    public void dispositionPushToMobile(int callId) {
        // On failure, the user sees a short toast. Nothing is retried.
        final boolean isDone = disposeIncomingCall(callId, ECallDispositionMode.pushCell, true);
        if (!isDone) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            int resId = Utils.getResourceStringId("tFailedPushToMobile");
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(mContext, resId, duration);
            toast.show();
        }
    }

    @Override
    public void dispositionSendToVoicemail(int callId) {
        final boolean isDone =  disposeIncomingCall(callId, ECallDispositionMode.sendVM, true);
        if (!isDone) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
            int resId = Utils.getResourceStringId("tFailedSendToVoicemail");
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(mContext, resId, duration);
            toast.show();
        }
    }

    /**
     * Returns null when the network controller is absent. isIncomingVoIPAvailable treats null as
     * not available.
     */
    private EConnType getConnectionStatus() {
        EConnType conStatus = null;
        final IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> aNetworkCtrl = mController.getNetworkCtrl(); 
        if(aNetworkCtrl!=null) {
            conStatus = aNetworkCtrl.getEvents().getConnectionStatus();
        } else {
            Log.e(LOG_TAG, "NetworkController not available!");
        }
        return conStatus;
    }

    // if possible sets names, numbers and photo to {@link CallData} object
    private void updateCallDataFromContacts(String phoneNumber, CallData cd) {
        updateCallDataFromContacts(phoneNumber, cd, null);
    }

    /**
     * Fills the display name, photo and contact method of cd from the first matching source, in
     * this priority: XMPP buddy, local contact, Genband contact, then the voicemail number. Null
     * inputs are treated as empty strings.
     */
    private void updateCallDataFromContacts(String phoneNumber, CallData cd, String toName) {
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        if (toName == null) {
            toName = "";
        }
        Log.d(LOG_TAG, "updateCallDataFromContacts called");
        ContactFullInfo lContact = null;
        GenbandContactDataObject lgContact = null;
        String lOriginPhoneNumber = null;
        String myPhoneNumber = null;
        myPhoneNumber = phoneNumber;
        lOriginPhoneNumber = phoneNumber;
        if (phoneNumber.contains("@")) {
            int pos = phoneNumber.indexOf("@");
            myPhoneNumber = phoneNumber.substring(0, pos);
        } else {
            lOriginPhoneNumber = phoneNumber + "@"
                    + cd.getRemoteDomain();
        }
        // When the name is known, look the contact up by name and number,
        // since several contacts may share the same number
        ContactData lContactData = null;
        if(!TextUtils.isEmpty(toName)) {
            lContactData = mContactsCtrl.getContactByNumberAndName(myPhoneNumber, toName);
        }
        else {
            lContactData = mContactsCtrl.getContactByNumber(myPhoneNumber);
        }
        // Fall back to the number including the domain
        if(lContactData == null) {
            if(!TextUtils.isEmpty(toName)) {
                lContactData = mContactsCtrl.getContactByNumberAndName(lOriginPhoneNumber, toName);
            }
            else {
                lContactData = mContactsCtrl.getContactByNumber(lOriginPhoneNumber);        
            }
        }
        if (lContactData != null) {
            lContact = new ContactFullInfo(lContactData);
        } else {
            if (mSettings.genbandEnabled()) {
                IGenbandContactCtrlEvents genbandContactCtrlEvents = (IGenbandContactCtrlEvents) mController
                        .getGenbandContactCtrl().getEvents();
                List<GenbandContactDataObject> gContacts = genbandContactCtrlEvents
                        .getContactByAddressAndPhone(lOriginPhoneNumber, cd.getAccountNickname());
                // Genband contacts are tried by the full address first, then by the bare number.
                // Only the first result is used.
                if (gContacts == null || gContacts.isEmpty()) {
                    gContacts = genbandContactCtrlEvents.getContactByAddressAndPhone(myPhoneNumber,
                            cd.getAccountNickname());
                }
                if (gContacts != null && !gContacts.isEmpty()) {
                    lgContact = gContacts.get(0);
                }
            } else {
                // Without Genband, the passed name is used only when cd has no display name yet.
                if (TextUtils.isEmpty(cd.getContactDisplayName()) && !TextUtils.isEmpty(toName)) {
                    cd.setContactDisplayName(toName);
                }
            }
        }

        IBuddyCtrlEvents iBuddyCtrlEvents = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
        // The buddy lookup uses the number as passed in, before any whitespace is removed.
        XmppBuddy buddy = iBuddyCtrlEvents.getXmppBuddyByPhoneNumber(phoneNumber);
        if (lContact != null) {
            boolean methodFound = false;
            //search phones for matching number
            if (lContact.getPhones() != null && !lContact.getPhones().isEmpty()) {
                for (PhoneNumber pn : lContact.getPhones()) {
                    //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    if (phoneNumber.equals(pn.getNumber())) {
                        cd.setContactMethod(pn.getSubTypeString());
                        methodFound = true;
                        break;
                    }
                }
            }
            // search softphones for matching number when no phone matched
            if (!methodFound && lContact.getSoftphones() != null && !lContact.getSoftphones().isEmpty()) {
                for (PhoneNumber pn : lContact.getSoftphones()) {
                  //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    if (phoneNumber.equals(pn.getNumber())) {
                        cd.setContactMethod(pn.getSubTypeString());
                        break;
                    }
                }
            }
        }
        if (buddy != null) {
            cd.setContactDisplayName(buddy.getDisplayName());
            if (buddy.getPresence() != null) {
                cd.setPhoto(buddy.getPresence().getImage());
            }
            if (buddy.getVCard() != null && buddy.getVCard().getPhoneList() != null) {
                // There is no break here, so if several vCard entries match, the last one with a
                // type sets the method.
                for (VCard.PhoneNumberType pnt : buddy.getVCard().getPhoneList()) {
                    //remove spaces from the phone number format
                    phoneNumber = phoneNumber.replaceAll("\\s", "");
                    if (phoneNumber.equals(pnt.number)) {
                        if (pnt.phoneType != null) {
                            cd.setContactMethod(pnt.phoneType.toString());
                        }
                    }
                }
                // A presence image takes precedence. The vCard avatar is used only when no photo
                // was set.
                if (cd.getPhoto() == null) {
                    cd.setPhoto(buddy.getVCard().getAvatar());
                }
            }
        // search android contact
        }else if (lContactData != null) {
            cd.setContactDisplayName(lContactData.getDisplayName());
            Bitmap personPhoto = ContactsController_new.loadLargePictureForContactId(lContactData.getId());
            if (personPhoto != null) {
                cd.setPhoto(personPhoto);
                cd.setRemotePhotoId("dummy");
            }
        // use full contact info when genband is enabled
        }else if (lContact != null && mSettings.genbandEnabled()) { 
            cd.setContactDisplayName(lContact.getDisplayName());
            cd.setPhoto(lContact.getPhoto());
            cd.setRemotePhotoId("dummy");
        // search GB contact
        } else if(lgContact != null) { 
            cd.setContactDisplayName(lgContact.getDisplayName());
            Bitmap personPhoto = lgContact.getPhotoBitmap(null);
            if (personPhoto != null) {
                cd.setPhoto(personPhoto);
                cd.setRemotePhotoId("dummy");
            }
        }
        else {
        	String lsVoicemail = getVoiceMailNumber(cd.getAccountNickname());
        	// When no contact source matched and the number equals the account's voicemail number,
        	// the localized voicemail label is shown and the photo id is cleared.
        	if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals(lsVoicemail)) {
        		lsVoicemail = Utils.getResourceString("tVoiceMail");
        		cd.setContactDisplayName(lsVoicemail);
        		cd.setRemotePhotoId(null);
        	}
        }
    }

    /**
     * Returns true only when Genband is enabled, the primary account is registered and has Meet-Me
     * conferencing enabled, and remoteAddress is that account's Meet-Me URI followed by "QS". Any
     * missing piece yields false.
     */
    private boolean isGenbandMeetMeConference(String remoteAddress) {
        boolean isConf = false;
        if (remoteAddress == null) {
            Log.d(LOG_TAG, " isGenbandMeetMeConference, input parameter remoteAddress is null!");
            return isConf;
        }

        if (!mSettings.genbandEnabled()) {
            return isConf;
        }

        boolean meetMeConfEnb = false;
        String meetMeConfSipUri = null;

        Account gnbAcc = mAccounts.getPrimaryAccount();
        if (gnbAcc != null && gnbAcc.isRegistered()) {
            meetMeConfEnb = gnbAcc.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
        } else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        }
        if (!meetMeConfEnb) {
            return isConf;
        }

        if (gnbAcc != null) {
            meetMeConfSipUri = gnbAcc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
        }

        if (meetMeConfSipUri != null) {
            int lenMMC = meetMeConfSipUri.length();
            int lenRA = remoteAddress.length();
            // The tail after the configured URI must be exactly "QS". With a URI "sip:conf@host",
            // the address "sip:conf@hostQS" matches, while "sip:conf@host" (no tail) and
            // "sip:conf@hostQS1" do not.
            if (lenRA > lenMMC && remoteAddress.startsWith(meetMeConfSipUri)) {
                String tail = remoteAddress.substring(lenMMC);
                if (tail.equals("QS")) {
                    isConf = true;
                }
            }
        }

        return isConf;
    }

    private CommLog generateCallLog(CallData aCallData) {
        CommLog lCommLog = null;
        // Returns null when there is no data, logging is suppressed, the remote user is a
        // call-grabber target, or the call was a server conference. Callers must expect null.
        if (aCallData == null) {
        	Log.e(LOG_TAG, "No CallLog data");
        } else if (aCallData.isSuppressLog()) {
        	Log.d(LOG_TAG, "Call Log suppressed");
        } else if (isCallGrabberEnabled(aCallData.getRemoteUser())){
            Log.d(LOG_TAG, "Genband QuickStart menu feature won't be logged!");
        } else if (aCallData.getInServerConference()) {
            Log.d(LOG_TAG, "Conference call won't be logged");
        } else {
        	lCommLog = new CommLog();
        	long liDuration = 0;
        	// Timestamps are in milliseconds and the duration is stored in whole seconds. For
        	// example, answered at 10000 and disconnected at 75500 gives 65500 / 1000 = 65. A call
        	// never answered (0), or one whose disconnect is not later than its answer, gets 0.
        	if (aCallData.getCallAnswerTimestamp() > 0 && aCallData.getCallDisconnectTimestamp() > aCallData.getCallAnswerTimestamp()) {
        		liDuration = (aCallData.getCallDisconnectTimestamp() - aCallData.getCallAnswerTimestamp()) / 1000; 
        	}
        	lCommLog.setCallDuration(liDuration);

        	int liCallDirection = aCallData.getDirection();
        	lCommLog.setEnterpriseCall(aCallData.isEnterpriseCall());
        	int liStatusCode = aCallData.getStatusCode();
        	ECallStatus loCallStatus = ECallStatus.CALL_STATUS_ANSWERED;

            // The status starts as answered. An unanswered call in direction 1 becomes missed
            // unless it was redirected. The switch and the checks after it may still change this.
            if ( liDuration == 0 && liCallDirection == 1 && !aCallData.getCallRedirected() ) {
                loCallStatus = ECallStatus.CALL_STATUS_MISSED;
            }

	        //set call status according to status code
	        switch (liStatusCode) {
	        // 487 (request terminated) with no talk time is missed for direction 1 and cancelled
	        // for any other direction.
	        case 487: {
                if (liDuration <= 0) {
                    if (liCallDirection == 1) {
                        loCallStatus = ECallStatus.CALL_STATUS_MISSED;
                    } else {
                        loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
                    }
                }
	        	break;
	        }
	        // 302 (redirect) with no talk time counts as missed in any direction, even though the
	        // redirected flag spares the other missed checks.
	        case 302: {
	            if (liDuration <= 0) {
                    loCallStatus = ECallStatus.CALL_STATUS_MISSED;
                }
	            break;
	        }
	        // 486 (busy) only turns into cancelled for direction 1 when the call was flagged as
	        // cancelled. Otherwise the status chosen above stands.
	        case 486: {
	            if ( liCallDirection == 1 && aCallData.getCallCancelled() ) {
	              loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
	            }
	            break;
              }
	        default:
	            Log.d(LOG_TAG, "writeCallLog():statusCode = " + liStatusCode);
	            break;
	        }
            // if no answer and duration is 0 and status is not CANCELLED mark as missed
            if ( liDuration <= 0 && liCallDirection == 1
                    && (loCallStatus != ECallStatus.CALL_STATUS_CANCELLED )
                    && !aCallData.getCallRedirected() ) {
                loCallStatus = ECallStatus.CALL_STATUS_MISSED;
            }
            // if missed calls are suppressed, log them as CANCELLED
            if (ECallStatus.CALL_STATUS_MISSED == loCallStatus && aCallData.isSuppressMissedCall()) {
                loCallStatus = ECallStatus.CALL_STATUS_CANCELLED;
            }

	        lCommLog.setCallStatus(loCallStatus);
        	lCommLog.setDirection(liCallDirection);
        	if(liCallDirection == 1) {
        	    if (mSettings.genbandEnabled() && mSettings.getBool(ESetting.ShowUriDomain)) {
        	        // Domain need to add for showing in missed call UI
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserWithDomain());
        	    } else if(aCallData.getRemoteUri().contains("@") ) {
        			// Other domain number from same account need to be formatted as local_num@other_domain_name
        			StringTokenizer tok = new StringTokenizer(aCallData.getRemoteUri(),"@");				
        			// The text after the first "@" is taken as the domain, and a trailing ">" is
        			// removed. For "<sip:100@host>" this gives "host".
        			tok.nextToken();// pass user name and @
        			String lRemoteDomain = tok.nextToken();
        			
        			if(lRemoteDomain.endsWith(">")) {
        				lRemoteDomain = lRemoteDomain.substring(0 , lRemoteDomain.length()-1);
        			}
    				Account lAccount = mAccounts.getPrimaryAccount();
    				// The user is shown without a domain when there is no primary account or the
    				// domain equals the primary account's domain. Otherwise "user@domain" is used,
    				// except on Phytter builds, which always store the bare user.
    				if(lAccount == null || lAccount.getStr(EAccSetting.Domain).compareTo(lRemoteDomain) == 0) {
    					lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    				}
    				else {
    					if (!Utils.isPhytter())
    						lCommLog.setRemoteExtension(aCallData.getRemoteUser()+"@"+lRemoteDomain);
    					else
    						//Phytter, special case only user is sufficient
    						lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    				}
    			}
    			else {

    				lCommLog.setRemoteExtension(aCallData.getRemoteUser());
    			}
        	} else {
        	    if (mSettings.genbandEnabled() && mSettings.getBool(ESetting.ShowUriDomain)) {
        	        // Domain need to add for showing in missed call UI
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserWithDomain());
        	    } else {
        	        lCommLog.setRemoteExtension(aCallData.getRemoteUserNoDialPlanApplied());
        	    }
        	}

        	lCommLog.setDisplayName(aCallData.getRemoteDisplayName());
            ContactData lContactData = mContactsCtrl.getContactByNumberAndName(aCallData.getRemoteUser(), aCallData.getRemoteDisplayName());
        	if(lContactData == null) {
        	    // -1 marks a log entry that is not linked to a local contact.
        	    lCommLog.setContactID(-1L);
        	} else {
                lCommLog.setContactID(lContactData.getId());
        	}
        	lCommLog.setStatus(0);
        	lCommLog.setTime(new Date(aCallData.getCallStartTimestamp()));
        	lCommLog.setAccountNickname(aCallData.getAccountNickname());
        	lCommLog.setOrigCallId(aCallData.getCallId());
        	lCommLog.setRecordingFile("");
        	lCommLog.setRemoteName(aCallData.getRemoteSipDisplayName());
        	if(!TextUtils.isEmpty(aCallData.getForwardTo())) {
        		lCommLog.setForwardTo(aCallData.getForwardTo());
        	}
        	else {
        		lCommLog.setForwardTo("");
        	}

            final Account account = mAccounts.getAccount(aCallData.getAccountNickname());
            if (account != null) {
                lCommLog.setAccountDomain(account.getStr(EAccSetting.Domain));
                lCommLog.setAccountUsername(account.getStr(EAccSetting.UserName));
            } else {
                Log.e(LOG_TAG, "cannot find account with the nickname: " + aCallData.getAccountNickname());
                lCommLog.setAccountDomain("");
                lCommLog.setAccountUsername("");
            }

        	ICommLog  iCommLog = lCommLog;
        	// The filter type is mapped from the log object as filled in so far, so this stays
        	// after the status, direction and remote fields are set.
        	LocalCallLogController.ECallLogFilterType filterType = getMappedCallLogFilterType(iCommLog);
            lCommLog.setCallFilterType(filterType);
            lCommLog.setRemoteDomain(aCallData.getRemoteDomain());
        }
    	return lCommLog;
    }
}
