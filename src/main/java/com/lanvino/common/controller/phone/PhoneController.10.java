package com.lanvino.common.controller.phone;

import android.media.ToneGenerator;
import android.text.TextUtils;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneController
    extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
    implements IPhoneCtrlEvents, IPhoneCtrlCallStat, ICallStateObserver, ITAPISessionObserver, ILogObserver, ICallManagerObserver, ISettingsObserver,
    INetworkCtrlObserver, IVideoCtrlObserver
{
    private final String LOG_TAG = PhoneController.class.getSimpleName();
    
    private IController mController;
    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    
    private CallManager             mCallManager;
    private ToneGenerator           mToneGeneratorCallWaiting;
    private ActiveCallStats         mCurrentCallStats;
    private String                  mNumberForCallLog;
    private String                  mPrevNumberForCallLog;
    /**
     * Consecutive quality-proven calls; it stays between 0 and 4 outside processCallQualityAction.
     */
    private int                     mLastCallsNumberWithQualityProven;
    private int                     mCallQuality;
    private boolean                 mLowNetworkQualityFired;

    /**
     * One dial plan slot: the match rule, the prefix to strip and the prefix to prepend when the
     * rule matches.
     */
    private class NumberPrefix
    {
        public String mStrMatchNumber;
        public String mStrRemovePrefix;
        public String mStrAddPrefix;
    }
    
    /**
     * Update call log info 
     */
    private void writeCallLog(CallData aCallData)
    {
        Log.d(LOG_TAG, "writeCallLog() - " + aCallData.getToWriteLog() + " " + mPrevNumberForCallLog + " " + mNumberForCallLog);
        // When the call is not to be logged, the remembered number reverts to its previous value
        // and no event fires. A missed call fires the new-log event first and then the missed-call
        // event.
        if (!aCallData.getToWriteLog())
            mNumberForCallLog = mPrevNumberForCallLog;
        else
        {
            CommLog log = generateCallLog(aCallData);
            if(log != null)
            {
                fireOnNewCommLog(log);

                if(log.getCallStatus() == ICommLog.ECallStatus.CALL_STATUS_MISSED)
                    fireOnMissedCall();
            }
        }
    }
    
    private LocalCallLogController.ECallLogFilterType getMappedCallLogFilterType(ICommLog iCommLog)
    {
        ECallLogFilterType callLogFilter;
        
        // Only direction 1 with a missed status maps to MISSED; every other direction and status
        // maps to ALL.
        if (iCommLog.getDirection() == 0)
        {
            callLogFilter = ECallLogFilterType.ALL;
        }
        else if (iCommLog.getDirection() == 1)
        {
            switch (iCommLog.getCallStatus())
            {
                case CALL_STATUS_ANSWERED:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
                case CALL_STATUS_CANCELLED:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
                case CALL_STATUS_MISSED:
                {
                    callLogFilter = ECallLogFilterType.MISSED;
                    break;
                }
                
                default:
                {
                    callLogFilter = ECallLogFilterType.ALL;
                    break;
                }
                
            }
        }
        else
        {
            callLogFilter = ECallLogFilterType.ALL;
        }
        
        return callLogFilter;
    }
    
    /**
     * Function to put specified call on hold
     * 
     * @param callId - The call ID
     * @param aUseOldStyle - Not used
     * @return the result of the call manager's hold request
     */
    private boolean hold(int callId,                    // The call ID
                         boolean aUseOldStyle)          // Not used
    {
        Log.d(LOG_TAG, "hold(" + callId + ")");
        // The listener only logs completion and termination of the hold.
        CallFeatureListener cl = new CallFeatureListener()
        {
            @Override
            public void featureCompleted(CallFeatureEvent aEvent)
            {
                Log.d(LOG_TAG, "Hold feature completed");
            }

            @Override
            public void callTerminated(CallFeatureEvent aEvent)
            {
                Log.d(LOG_TAG, "Call being held terminated");
            }
        };

        return mCallManager.hold(callId, cl);
    }

    /**
     * Function to add dial plan settings
     */
    private void addDialPlan ( List<NumberPrefix> aPlans, Account aAccount, EAccSetting aSettingDialPlan )
    {
       Map<EDialPlanElem, String> dp = aAccount.getMapEmptyIfNull(aSettingDialPlan, EDialPlanElem.class, String.class);
       // A slot without a Match value is left out. Remove and Add may still be null, and
       // applyDialPlan checks them before use.
       if(!TextUtils.isEmpty(dp.get(EDialPlanElem.Match)))
       {
          NumberPrefix np = new NumberPrefix();
          np.mStrMatchNumber = dp.get(EDialPlanElem.Match);
          np.mStrRemovePrefix = dp.get(EDialPlanElem.Remove);
          np.mStrAddPrefix = dp.get(EDialPlanElem.Add);
          aPlans.add(np);
       }

    }

    /**
     * Function to apply the dial plan settings
     */
    private String applyDialPlan(String dialledNum, Account aAccount)
    {
       // With no account there are no rules, so the number is returned unchanged.
       if (aAccount == null)
          return dialledNum;

      String replacements = new String();
      List<NumberPrefix> rules = new ArrayList<NumberPrefix>();

      // Rules are collected in slot order 1 to 8. The first rule whose pattern matches the whole
      // number is applied, and the rest are ignored.
      addDialPlan(rules, aAccount, EAccSetting.DialPlan1);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan2);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan3);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan4);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan5);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan6);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan7);
      addDialPlan(rules, aAccount, EAccSetting.DialPlan8);

      Iterator<NumberPrefix> itr = rules.iterator();
      while(itr.hasNext())
      {
         NumberPrefix currentRule = itr.next();
         String rule = currentRule.mStrMatchNumber;
         Log.d(LOG_TAG,"dialledNum " + dialledNum + " rule " + rule );
         String regex = ruleToRegEx(rule, replacements);
         Log.d(LOG_TAG,"regex " + regex);

         // Both null (a rejected rule) and empty fail this test, so such a rule is skipped.
         if(!TextUtils.isEmpty(regex))
         {
             Pattern p;
             Matcher m;
             boolean result = false;

             // Any failure to compile or match is logged and leaves result false, so the next rule
             // is tried. For example, "1<" becomes "^(1))\z", which does not compile.
             try
             {
                 p = Pattern.compile(regex);
                 m = p.matcher(dialledNum);
                 result = m.matches();
             }
             catch(Throwable e)
             {
                 Log.e(LOG_TAG, "Regular expression error" + " " + e);
             }

             if(result)
             {
                 Log.d(LOG_TAG,"matched " + dialledNum);
                 String retString = dialledNum;
                 String remove = currentRule.mStrRemovePrefix;
                 if((remove != null) && (remove.length() > 0))
                 {
                     // A remove value containing 'x' is itself a rule: it is tested against the
                     // first remove.length() characters, and they are stripped only if they match.
                     // With remove "9x", "95551234" matches on "95" and leaves "551234". A remove
                     // value without 'x' is stripped only as a literal prefix. Either way the add
                     // prefix below is still applied when nothing was removed.
                     if(remove.contains("x"))
                     {
                         // if remove contains any x, the dialled number should firstly be matched 
                         // against this regular expression
                         if(retString.length() >= remove.length())
                         {
                           // match string with remove expression 
                           String tmp = retString;
                           tmp = tmp.substring(0, remove.length());
                           String replacements2 = new String();
                           String regex2 = ruleToRegEx(remove, replacements2);
                           Log.d(LOG_TAG, "Remove regex " + regex2);
                           p = Pattern.compile(regex2);
                           m = p.matcher(tmp);
                           if(m.matches())
                           {
                              retString = retString.substring(remove.length());
                           }
                         }
                     }
                     else
                     {
                       if(retString.startsWith(remove))
                       {
                         retString = retString.substring(remove.length());
                       }
                     }

                 }

                 // Example: match "9x.", remove "9" and add "+1" turn "95551234" into "+15551234".
                 String lPrefix = currentRule.mStrAddPrefix;
                 if(!TextUtils.isEmpty(lPrefix))
                 {
                     retString = lPrefix + retString;
                 }
                 Log.d(LOG_TAG, "Applied dialplan " + retString);
                 dialledNum = retString;
                 break;
             }
         }
      }
      return dialledNum;
    }


    /*
    * Function to compare the domain part of the remote URI with the outbound domain.
    * Return value:       the domain part of the remote URI if it differs from the outbound domain.
    *                     null if the domains are the same or the URI has no domain part.
     */
    private String compareExtension(String aRemoteUri, String aOutboundDomain)
    {
        // Without '@' there is no domain part, so the result is null.
        if ((aRemoteUri.contains("@")))
        {
            // StringTokenizer skips empty tokens, so for "user@a@b" the domain is "a". For
            // "@host", "host" is consumed as the first token, leaving no domain and returning
            // null. The comparison is exact and case-sensitive.
            StringTokenizer lToken = new StringTokenizer(aRemoteUri, "@");
            lToken.nextToken();                             /**< Skip the user part **/
            String lRemoteDomain = null;

            if (lToken.hasMoreTokens())
            {
               lRemoteDomain = lToken.nextToken();
            }
            if ((lRemoteDomain != null) &&                                  /**< May be lToken.hasMoreTokens() returned false , so lRemoteDomain contains null **/
                (lRemoteDomain.compareTo(aOutboundDomain) != 0))
            {
                return lRemoteDomain;
            }
        }

        return null;
    }    


    /**
     * Dial-plan rule converter
     * takes in a dial-plan rule and converts it into
     * a Java regular expression
     *
     * @param  aRule         String, rule to convert into regular expression
     * @param  aReplacements String, not used
     * @return               String, converted regular expression, null on conversion error
     */
    private String ruleToRegEx ( String aRule, String aReplacements )
    {
        // Converts one dial plan rule into a regular expression. Digits pass through, '*', '#' and
        // '+' are escaped, 'x' stands for one dialable character, and '.' becomes a bare "*" that
        // repeats the element before it. Any other character outside a set or replace group is
        // dropped. For example, "9x." becomes "^(9[0-9\#\*\+]*)\z". A null or empty rule gives an
        // empty string and a rejected rule gives null, and the caller skips both.
        String lRegex = new String();
        String lCharsetNumbers = new String( "0123456789" );
        String lCharsetSpecial = new String( "*#+" );

        if ( aRule == null || aRule.length() == 0 ) return lRegex;

        // Indicates current rule is valid
        boolean lbValid = true,
                lbReplaceOperator = false;  // set once '<' has been found

        // Start regular expression as sub-expression to catch '.' matches
        lRegex = "^(";

        for ( int i=0; i < aRule.length(); i++ )
        {
            char lChar = aRule.charAt( i );
            CharSequence lCharString = Character.toString( lChar );

            // Do we have a character set?
            if ( lChar == '[' )
            {
                // A '[' opens a character set that is copied through to its ']', with '*', '#' and
                // '+' escaped inside it. If no ']' follows, the rule is rejected. The inner loop
                // leaves i on the ']', so the outer increment steps past it.
                lbValid=false;

                // Look for end of character set
                for ( ; i < aRule.length(); i++ )
                {
                    char lCharNext = aRule.charAt( i );
                    CharSequence lCharSequenceNext = Character.toString( lCharNext );

                    if ( lCharsetSpecial.contains( lCharSequenceNext ) )
                    {
                        lRegex += "\\" + lCharSequenceNext;
                    }
                    else
                    {
                        lRegex += lCharSequenceNext;
                    }

                    if ( lCharSequenceNext.equals( "]" ) )
                    {
                        lbValid=true;
                        break;
                    }
                }

                if ( !lbValid ) break;
            }

            // Misc. Character found?
            else if ( lCharsetNumbers.contains( lCharString )  )
            {
                lRegex += lCharString;
            }

            else if ( lCharsetSpecial.contains( lCharString ) )
            {
                lRegex += "\\" + lCharString;
            }

            else if ( lCharString.equals("x") )
            {
                lRegex += "[0-9\\#\\*\\+]";
            }

            else if ( lCharString.equals(".") )
            {
                lRegex += "*";
            }

            else if ( lCharString.equals("<") )
            {
                // A '<' closes the leading group. A second '<' before the pairing ':' rejects the
                // rule.
                if ( lbReplaceOperator )
                {
                    lbValid = false;
                    break;
                }
                else
                {
                    lbReplaceOperator = true;

                    // Close capture group
                    lRegex += ")";
                }
            }

            else if ( lCharString.equals(":") )
            {
                // A ':' is allowed only after '<'. The characters up to '>' must be digits or '*',
                // '#' or '+'; anything else, or a missing '>', rejects the rule. Once '>' is
                // found, a new group is opened and another '<' becomes legal. The inner loop
                // leaves i on the '>', so the outer increment steps past it.
                if ( !lbReplaceOperator )
                {
                    lbValid = false;
                    break;
                }

                // Make sure we find pairing '>' symbol before valid
                lbValid = false;

                // Since lChar is on top of :, look for next pairing
                String lReplaceString = new String();

                for ( i++ ; i < aRule.length(); i++ )
                {
                    char lNextChar = aRule.charAt( i );
                    CharSequence lCharSequence = Character.toString( lNextChar );

                    // Closing '>' found
                    if ( lCharSequence.equals(">") )
                    {
                        lbValid = true;
                        break;
                    }

                    // Just a number? Add to replace list
                    else if ( lCharsetNumbers.contains( lCharSequence ) )
                    {
                        lReplaceString += lCharSequence;
                    }

                    else if ( lCharsetSpecial.contains( lCharSequence ) )
                    {
                        lReplaceString += "\\" + lCharSequence;
                    }

                    else break;
                }

                if ( !lbValid ) break;

                lRegex += "(";
                lbReplaceOperator = false;
            }
        }

        // Close out capture of .'s
        lRegex += ")\\z";

        // Together with "^" and matches(), "\z" means the whole dialled number must fit the rule.
        if( !lbValid ) lRegex = null;
        return lRegex;
    }

    private void processCallQualityAction()
    {
        // Counts consecutive calls with proven good quality. Any other call resets the count to 0,
        // and the fifth proven call in a row fires the event and restarts the count. Nothing is
        // counted once this version has been rated.
        if (isThisVersionRated())
        {
            Log.d(LOG_TAG, "Current version of the application is already rated!");
            return;
        }

        Log.d(LOG_TAG, "Current number of quality proven calls is: "+mLastCallsNumberWithQualityProven);
        if (!mCurrentCallStats.isGoodQualityProven())
        {
            mLastCallsNumberWithQualityProven = 0;
            Log.d(LOG_TAG, "Quality not proven for the latest call!");
        }
        else
        {
            ++mLastCallsNumberWithQualityProven;
            Log.d(LOG_TAG, "The last call whose ID is: "+mCurrentCallStats.getID()+" is quality proven!");
        }
        
        if (mLastCallsNumberWithQualityProven >= 5)
        {
            mLastCallsNumberWithQualityProven = 0;
            fireOnGoodQualityProven();
        }
    }

    private boolean                     audioFixFeature;
    private int                         MAX_CALLS;
    private int[]                       audioFixIgnoreCallIds;

    private boolean seemsNoAudioReceived(CallData callData)
    {
        boolean              noRtpReceived = false;

        // The duration check rounds to the nearest second. A difference of 2500 gives (2500 + 500)
        // / 1000 = 3 and passes; 2499 gives 2 and does not. A zero answer timestamp excludes calls
        // that were never answered.
        Log.i(LOG_TAG,"seemsNoAudioReceived");

        // we will only consider as potential for no-audio if it has been connected atleast 3 seconds.
        if ( callData.getCallAnswerTimestamp() > 0 && ((callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp() + 500) / 1000) >= 3)
        {
           Log.i(LOG_TAG, "mActiveCall.mRxProcessingStarted = " + mCurrentCallStats.isAudioProcessingStarted());
           if (!mCurrentCallStats.isAudioProcessingStarted())
              noRtpReceived = true;
        }
        return noRtpReceived;
    }

    private IPhoneAudioAutoFixAdapter noAudioController;
    private ArrayList<IPhoneAudioAutoFixAdapter> audioFixCtrls;
    private void processNoAudio(CallData callData)
    {
        // Handles a finished call that may have had no incoming audio. It marks the call for
        // analytics and, when the audio fix feature is on, starts or reuses a fix adapter per
        // account and network class and notifies observers. Calls listed in audioFixIgnoreCallIds
        // and calls never answered are skipped.
        Log.i(LOG_TAG, "processNoAudio");

        boolean callIsAlreadyIgnored = false;
        // Only the first MAX_CALLS entries are read, so audioFixIgnoreCallIds must hold at least
        // MAX_CALLS elements.
        for (int i=0; i < MAX_CALLS; ++i)
            if (audioFixIgnoreCallIds[i] == callData.getCallId())
            {
                callIsAlreadyIgnored = true;
                break;
            }

        if (callData.getCallAnswerTimestamp() == 0 || callIsAlreadyIgnored)
            return;

        final INetworkCtrlObserver.EConnType ntkType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
        Account account = mAccounts.getAccount(callData.getAccountNickname());
        // When audio did arrive, any adapter left from earlier attempts for this account and
        // network is dropped.
        if (!seemsNoAudioReceived(callData))
        {
            // Remove any audio fix controller for the given network and account
            if (audioFixFeature)
                removeAudioFixCtrlForAccount(account, ntkType);
            return;
        }

        if (mSettings.getBool(ESetting.FeatureAnalytics))
            callData.getAnalyticsData().setOneWayAudio(true);

        if (audioFixFeature)
        {
            // TBD - Should we check for capability of the other party from where we have not received audio
            if ((callData.getPrevCallState() == ECallStates.STATE_CONFIRMED) && (!callData.getOnHold()) && (!callData.getRemoteHold()))
            {
                // Only calls that ended from the confirmed state and were held on neither side
                // qualify. Once the user has declined the fix on Wi-Fi, or on a cellular
                // connection, no further prompt is made for that account on that kind of network.
                if (ntkType == INetworkCtrlObserver.EConnType.Wifi)
                {
                    Boolean wifiUiPresented = account.getBool(EAccSetting.AudioFixUIPresentedWifi);
                    if (wifiUiPresented != null && wifiUiPresented == true)
                    {
                        Log.i(LOG_TAG, "Audio fix UI for Wifi already presented");
                        return;
                    }
                }
                else if (ntkType != INetworkCtrlObserver.EConnType.None)
                {
                    Boolean cellUiPresented = account.getBool(EAccSetting.AudioFixUIPresentedCell);
                    if (cellUiPresented != null && cellUiPresented == true)
                    {
                        Log.i(LOG_TAG, "Audio fix UI for Cell already presented");
                        return;
                    }
                }

                // With no network connection nothing is started. Adapters are keyed by account id
                // and by either Wifi or CellHighSpeed, with every non-Wi-Fi connection type folded
                // into CellHighSpeed.
                IPhoneAudioAutoFixAdapter audioFixCtrl = null;
                if (ntkType != EConnType.None)
                {
                	// Replace connection type "Cell" with any cellular connection speed designation
                    final EConnType ntkTypeRpl = ntkType == EConnType.Wifi ? ntkType : EConnType.CellHighSpeed;
                    // See whether there is an audio fix controller for the given account and connection speed
                    for (Iterator<IPhoneAudioAutoFixAdapter> Iter = audioFixCtrls.iterator(); Iter.hasNext(); )
                    {
                        IPhoneAudioAutoFixAdapter Ctrl = Iter.next();
                        if (account.getId() == Ctrl.getAccount().getId() && ntkTypeRpl == Ctrl.getNetworkType())
                        {
                            // Found a reference
                            audioFixCtrl = Ctrl;
                            break;
                        }
                    }
                    // An existing adapter is reused rather than replaced. If it has the same
                    // nickname as the fix already in progress, observers are not notified again.
                    if (audioFixCtrl != null && audioFixCtrl.getNetworkType() == ntkTypeRpl)
                    {
                        // There is an audio fix controller already for this particular account, connection and network speed
                        if (noAudioController != null)
                        {
                            String nickName1 = audioFixCtrl.getAccount().getStr(EAccSetting.Nickname);
                            String nickName2 = noAudioController.getAccount().getStr(EAccSetting.Nickname);
                            if (TextUtils.equals(nickName1, nickName2))
                            {
                                Log.i(LOG_TAG, "No audio fix for account nickname - " + noAudioController.getAccount().getStr(EAccSetting.Nickname) + " is already in progress");
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Create an audio fix controller for the given account and connection speed
                        audioFixCtrl = createPhoneAudioFixAdapter(account, ntkTypeRpl);
                        // Put the audio fix controller to list
                        audioFixCtrls.add(audioFixCtrl);
                    }
                    // Set the pointer to current audio fix controller
                    noAudioController = audioFixCtrl;
                    if (noAudioController != null)
                    {
                        Log.i(LOG_TAG, "No audio fix for account nickname - " + noAudioController.getAccount().getStr(EAccSetting.Nickname) + " initiated");
                        fireOnNoAudioFix(callData, ntkTypeRpl);
                    }
                }
            }
        }
    }

    /**
     * Function to remove the audio fix controller for the given account and network type
     * 
     * @param account - The account object
     * @param ntkType - Enum value specifying type of network connectivity
     */
    private void removeAudioFixCtrlForAccount(Account account, final INetworkCtrlObserver.EConnType ntkType)
    {
        // See whether there is an audio fix controller for the given account and connection speed
        for (Iterator<IPhoneAudioAutoFixAdapter> Iter = audioFixCtrls.iterator(); Iter.hasNext(); )
        {
            // Removes only the first adapter whose account id and network type match exactly.
            // Stored adapters use only Wifi or CellHighSpeed.
            IPhoneAudioAutoFixAdapter cntl = Iter.next();
            if (account.getId() == cntl.getAccount().getId() && ntkType == cntl.getNetworkType())
            {
                // Found a reference
                Iter.remove();
                break;
            }
        }
    }

    /**
     * Function to create audio fix controller adapter
     * 
     * @param account - The account object
     * @param ntkType - Enum value specifying type of network connectivity
     * 
     * @return The phone audio auto fix adapter
     */
    private IPhoneAudioAutoFixAdapter createPhoneAudioFixAdapter(Account account, EConnType ntkType)
    {
        return new PhoneAudioAutoFixAdapter(account, ntkType, mAccounts, mSettings);
    }

    private void playCallWaitingTone()
    {
      try
      {
          // The generator is created once and reused. Any exception from creating it or starting
          // the tone is only logged, so a tone failure does not stop call handling.
          if (mToneGeneratorCallWaiting == null)
          {
              // stream 0 is the voice call stream
              mToneGeneratorCallWaiting = new ToneGenerator(0, ToneGenerator.MAX_VOLUME);
          }

          mToneGeneratorCallWaiting.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
          Log.d(LOG_TAG, "playCallWaitingTone: started");
      }
      catch (Exception e)
      {
          Log.e(LOG_TAG, "playCallWaitingTone: Unable to start tone generator " + e.toString());
      }
    }

    private void stopCallWaitingTone()
    {
        try
        {
            // There is nothing to stop if no tone was ever played.
            if (mToneGeneratorCallWaiting != null)
                mToneGeneratorCallWaiting.stopTone();
        }
        catch (Exception e)
        {
           Log.e(LOG_TAG, "stopCallWaitingTone: Unable to stop tone generator " + e.toString());
        }
    }

   @Override
   public void doNotFixAudio(INetworkCtrlObserver.EConnType ntkType, String nickName)
   {
       // Records the refusal per account, for Wi-Fi or for any other connected type;
       // processNoAudio checks these flags before prompting again. Any fix in progress is reverted
       // even when the account is not found.
       Account account = mAccounts.getAccount(nickName);
       if (account != null)
       {
           if (ntkType == INetworkCtrlObserver.EConnType.Wifi)
               account.set(EAccSetting.AudioFixUIPresentedWifi, Boolean.valueOf(true));
           else if (ntkType != INetworkCtrlObserver.EConnType.None)
               account.set(EAccSetting.AudioFixUIPresentedCell, Boolean.valueOf(true));
       }
       else
           Log.e(LOG_TAG, "Unable to retrieve account info for " + nickName);
       revertFixAudio();
   }

   @Override
   public boolean tryToFixAudio(CallData callData, INetworkCtrlObserver.EConnType ntkType)
   {
       Log.d(LOG_TAG, "trytofixaudio called");
       
       // Returns false when no fix is in progress or when the adapter has no combination left. An
       // exhausted adapter is also removed, so the next no-audio call starts a fresh one. In every
       // case the in-progress reference is cleared.
       boolean res = true;
       if (noAudioController == null)
           res = false;
       else
       {
           if (noAudioController.tryFixAudio() == false)
           {
               Log.d(LOG_TAG, "Tried all combinations");
               removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
               res = false;
           }
           noAudioController = null;
           return res;
       }
       return res;
   }

   @Override
   public void revertFixAudio()
   {
       // Restores the original settings and forgets the adapter, so the next no-audio call for
       // this account and network starts over.
       if (noAudioController != null)
       {
           // Revert to original settings
           noAudioController.revertToOriginal();
           // Remove the current reference and account combination from the audio fix controller list
           removeAudioFixCtrlForAccount(noAudioController.getAccount(), noAudioController.getNetworkType());
           noAudioController = null;
       }
   }

    @Override
    public void removeAudioFixForAccount(Account account)
    {
        final INetworkCtrlObserver.EConnType ntkType = ((INetworkCtrlEvents) mController.getNetworkCtrl().getEvents()).getConnectionStatus();
        // Without a connection the network class is unknown, so nothing is removed.
        if (ntkType == INetworkCtrlObserver.EConnType.None)
        {
            Log.e(LOG_TAG, "No network available currently, ignoring request to remove audio fix changes for account " + account.getStr(EAccSetting.Nickname));
            return;
        }
    	// Replace connection type "Cell" with any cellular connection speed designation
        final EConnType ntkTypeRpl = ntkType == EConnType.Wifi ? ntkType : EConnType.CellHighSpeed;
        removeAudioFixCtrlForAccount(account, ntkTypeRpl);
    }

   /**
    * Get the current calculated quality status
    *
    * @return \<int\> The call quality
    */
    @Override
    public int getCallQuality()
    {
        return mCallQuality;
    }

    /**
     * Indicator flag of the poor quality network of the current call.
     *
     * @return \<boolean\> \c true if network quality is poor
     *                     \c false otherwise
     */
    @Override
    public boolean getPoorNetworkIndicatorFlag()
    {
        return mLowNetworkQualityFired;
    }

    /**
     * Indicator flag of available cellular circuit switch service
     *
     * @return \<boolean\> \c true if cellular circuit switch service is available
     *                     \c false otherwise
     */
    @Override
    public boolean isCellServiceAvailable()
    {
        boolean isServiceReady = false;

        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
        // Reports false when the network controller is absent.
        if (networkCtrl != null) {
            isServiceReady = networkCtrl.getEvents().isCellServiceReady();
        } else
            Log.e(LOG_TAG, "NetworkController not available!");

        return isServiceReady;
    }

    /**
   * Function to complete pending call on other device on a cell number
   * @param nickname account nickname
   * @return true if a hand-off number is configured and the hand-off was started
   */
   @Override
   public boolean pushToCellHandOff(String nickname)
   {
      boolean handoff = false;
      Account primAcc = Controllers.get().accounts.getAccount(nickname);
      if(primAcc != null)
      {
         String handOffMethod = primAcc.getHandOffMethod();
         String handOffNumber = primAcc.getHandOffNumber();

         // The result is true as soon as a hand-off number is set, whatever transfer or dialNative
         // then does.
         if ((handOffNumber != null) && !handOffNumber.equals("") )
         {
            handoff = true;
            if (handOffMethod.equals("0"))      // 0 - VoIP transfer of the active call
            {
               transfer(getActiveCall().getCallId(), handOffNumber, nickname, true);
            }
            else                                // otherwise - circuit switched cellular call
            {
               Log.i(LOG_TAG,"Calling circuit switched cell number " + handOffNumber);
               dialNative(handOffNumber, true);
            }
         }
      }

      return handoff;
   }
}
