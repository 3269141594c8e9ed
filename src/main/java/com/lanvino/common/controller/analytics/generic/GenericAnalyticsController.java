/*
 * Collects usage analytics (call records, instant message counts, failed account registrations,
 * provisioning attempts and crashes) into a local database and sends a report built from a
 * template to a configured server over HTTP POST. Provisioning login drives the lifecycle:
 * LoggedIn stores the user name, seeds counters on a background task and schedules a fixed-rate
 * timer whose task calls onTimeout and then sendReport, while LoggedOut stops the timer and turns
 * collection off. Account observer callbacks keep per-user account rows in step and feed failed
 * registrations into collectAnalyticsData. Each send runs on an AsyncTask, is serialized by a
 * ReentrantLock, and clears the stored data only after an HTTP 200 reply.
 */
package com.lanvino.common.controller.analytics.generic;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.rendator.sdk.pb.Conversation;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as an accounts and provisioning observer and as the callback target of its own timer task,
 * so most state changes arrive through these interface methods rather than through direct calls.
 */
public class GenericAnalyticsController implements IAnalyticsCtrlActions, IAccountsCtrlObserver, ITimerTask, IProvisioningCtrlObserver {
  
  private  final static String TAG = GenericAnalyticsController.class.getSimpleName();

  /**
   * Lower bound for the reporting period, in seconds: 6 * 3600 = 21600 seconds, which is six
   * hours.
   */
  private final static int MIN_REPORTING_FREQ_IN_SEC = 6 * 3600;
  
  /**
   * Gate for most event collection; it stays false until scheduleAutoSendReport reads the
   * FeatureAnalytics setting, and it is forced back to false on logout.
   */
  private boolean mAnalyticsEnabled = false;
  /**
   * When true, each finished call is sent at once through sendReport instead of only being stored
   * for the next timed report.
   */
  private boolean mSendAfterCall = false;
  /**
   * Seconds between timed reports; 1 is the reset value after logout, and scheduleAutoSendReport
   * raises anything below 21600 to 21600 before using it.
   */
  private int mReportingFreq = 1;
  /**
   * Keys the per-user rows in the database; it is set on login or on the first accounts change,
   * and null after logout.
   */
  private String mUserName;
  
  /**
   * Serializes report sending across AsyncTasks, so two reports are never built and posted at the
   * same time.
   */
  private final ReentrantLock mSendReportLock = new ReentrantLock();

  private final IController mController;
  private final ISettingsCtrlActions mSettingsCtrl;
  private final IAccountsCtrlActions mAccountsCtrl;
  private final AnalyticsDatabaseHelper mDbHelper;
  private final AnalyticsTemplateManager mTemplateManager;
  /**
   * Replaced by initializeTimer on every schedule and nulled by stopTimer, so it must not be
   * cached elsewhere.
   */
  private Timer mAutoSendTimer;
  private TimeoutTask mAutoSendTask;
  /**
   * Must be created on a thread that has a Looper; it is used here only to clear pending callbacks
   * on destroy.
   */
  private Handler mHandler;

  /**
   * Registers with both observables at once, so callbacks may arrive before login; the timer
   * created here is not scheduled until scheduleAutoSendReport replaces it.
   */
  public GenericAnalyticsController(IController controller) {
    mController = controller;
    mSettingsCtrl = controller.getSettingsCtrl().getEvents();
    mAccountsCtrl = controller.getAccountsCtrl().getEvents();
    mController.getAccountsCtrl().getObservable().attachObserver(this);
    mController.getProvisioningCtrl().getObservable().attachObserver(this);
    mDbHelper = AnalyticsDatabaseHelper.getInstance(mController);
    mTemplateManager = AnalyticsTemplateManager.getInstance(controller, mDbHelper);
    mAutoSendTimer = new Timer();
    mAutoSendTask = new TimeoutTask(this);
    mHandler = new Handler();
  }

  /**
   * Detaches from both observables before destroying the database helper singleton, so no later
   * callback reaches a destroyed helper through this object, then cancels the timer.
   */
  @Override
  public void destroyCtrl() {
    mController.getAccountsCtrl().getObservable().detachObserver(this);
    mController.getProvisioningCtrl().getObservable().detachObserver(this);
    AnalyticsDatabaseHelper.destroyInstance();
    stopTimer();
    mHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Returns Unix time in whole seconds as a string, and a null date means now; for example, a date
   * at 90500 ms yields "90".
   */
  public static String getDateString(Date date) {
    if (date == null) {
      date = new Date();
    }
    return getDateString(date.getTime());
  }

  /**
   * Integer division drops the milliseconds instead of rounding, so 1999 ms becomes "1".
   */
  private static String getDateString(long miliSecs) {
    return String.valueOf(miliSecs / 1000);
  }
  
  /**
   * Crashes and failed provisioning attempts are counted even when analytics is disabled, and the
   * early returns keep them from being counted a second time by the overload below. Every other
   * event, including null, is wrapped and passed on only when analytics is enabled; the overload
   * then logs null as an error.
   */
  @Override
  public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
    // some analytics events are collected whether
    // the feature is enabled or disabled
    if (analyticsEvent != null) {
      if (analyticsEvent == EAnalyticsEvents.EAnalyticsEvent_Application_Crash) {
        mDbHelper.incMiscDataValue("numCrashes");
        return;
      }
      else if (analyticsEvent == EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed) {
        mDbHelper.incMiscDataValue("failedProvisionAttempts");
        return;
      }
    }
    if (mAnalyticsEnabled) {
      collectAnalyticsData(new AnalyticsData(analyticsEvent));
    }
  }

  /**
   * Method collects analytics data, saves it to database
   * and initiate method for parsing template and send data to server
   */
  @Override
  public synchronized void collectAnalyticsData(AnalyticsData analyticsData) {
    if (mAnalyticsEnabled) {
      if (analyticsData != null && analyticsData.getAnalyticsEvent() != null) {
        EAnalyticsEvents analyticsEvent = analyticsData.getAnalyticsEvent();
        AndroidLog.d(TAG, "collectAnalyticsData Analytics event: " + analyticsEvent.name());
        switch (analyticsEvent) {
        case EAnalyticsEvent_NewIM:
          // Any failure here, such as a missing or wrongly typed instantMessage param, is logged
          // and swallowed so one bad message does not stop collection; messages that are neither
          // incoming nor outgoing are not counted.
          try {
            InstantMessage im = (InstantMessage) analyticsData.getParam("instantMessage");
            String accountId = im.getImSession().getAccountId();
            if (im.getMessageType() == EInstantMessageType.Incoming) {
              mDbHelper.incAccountIncomingIMs(accountId, mUserName);
            }
            else if (im.getMessageType() == EInstantMessageType.Outgoing) {
              mDbHelper.incAccountOutgoingIMs(accountId, mUserName);
            }
          } catch (Exception e) {
            AndroidLog.e(TAG, "collectAnalyticsData error: " + e.getMessage());
          }
          break;
        case EAnalyticsEvent_AccountRegistation_Failed:
          // The accountId param must be present and a String, otherwise nothing is counted and an
          // error is logged.
          if (analyticsData.containsParam("accountId") && analyticsData.getParam("accountId") instanceof String) {
            String accountId = (String) analyticsData.getParam("accountId");
            mDbHelper.incAccountFailedRegs(accountId, mUserName);
          } else {
            AndroidLog.e(TAG, "collectAnalyticsData error invalid accountId set for analytics event: " + analyticsEvent.name());
          }
          break;
        case EAnalyticsEvent_CallEnd:
          // Builds one call row from CallData plus the optional video and conversation statistics
          // params, then either sends it, stores it, or drops it as a dummy call.
          if (analyticsData.containsParam("callData") && analyticsData.getParam("callData") instanceof CallData) {
            CallData callData = (CallData) analyticsData.getParam("callData");

            AnalyticsDO callDO = new AnalyticsDO();
            callDO.setValue("userName", mUserName);
            callDO.setValue("accountId", callData.getAccountNickname());
            callDO.setValue("callStart", getDateString(callData.getCallStartTimestamp()));
            long callDuration = 0;
            // Unanswered calls have answer timestamp 0 and keep duration 0; for example, answer at
            // 10000 ms and disconnect at 75500 ms gives 65500 / 1000 = 65 seconds, truncated.
            if (callData.getCallAnswerTimestamp() > 0) {
              callDuration = (callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()) / 1000L;
            }
            callDO.setValue("callDuration", String.valueOf(callDuration));
            // direction 1 is incoming
            callDO.setValue("incoming", callData.getDirection() == 1);
            // we treat 200 code and 0 code with > 0 duration as successful
            callDO.setValue("callSuccessful", (callData.getStatusCode() == 200 || (callData.getStatusCode() == 0 && callDuration > 0)));
            // Only status codes of 300 and above are recorded as a failure reason, so 486 is
            // stored while 200 or 0 leaves an empty string, which the dummy-call check below
            // depends on.
            callDO.setValue("failedDialedCallReason", callData.getStatusCode() >= 300 ? callData.getStatusCode() : "");
            // we calculate only for outgoing calls (direction 0)
            String remoteUser = callData.getRemoteUser();
            // The remote user is read only for outgoing calls; for example, "12ab34" counts 4
            // digits, and incoming calls always report 0.
            int count = 0;
            if(callData.getDirection() == 0) {
              int len = remoteUser.length();
              for (int i = 0; i < len; i++) {
                if (Character.isDigit(remoteUser.charAt(i))) count++;
              }
            }
            String audioCodec = callData.getAnalyticsData().getAudioCodec();
            String videoCodec = callData.getAnalyticsData().getVideoCodec();
            callDO.setValue("numDigitsDialed", count);
            callDO.setValue("callTransfer", callData.getTransferStatus() != 0);
            callDO.setValue("localConference", callData.getAnalyticsData().wasInConference());
            callDO.setValue("maxConferenceParticipants", callData.getAnalyticsData().wasInConference() ? "3" : "0");
            callDO.setValue("videoConference", "false");
            callDO.setValue("audioInCodec", audioCodec);
            callDO.setValue("audioOutCodec", audioCodec);
            callDO.setValue("mediaEncryption", callData.getIsAudioEncrypted() ? "SRTP" : "None");
            callDO.setValue("recordedCall", callData.isCallRecorded());
            // set bluetooth device in use
            switch(mController.getPhoneCtrl().getEvents().getPhoneAudioOutput()) {
            case eBluetooth:
              callDO.setValue("bluetoothDevice", "headset");
              break;
            default:
              break;
            }
            // get video data
            VideoData videoData = (VideoData) analyticsData.getParam("videoData");
            Conversation.ConversationStatistics convStats = 
                (Conversation.ConversationStatistics) analyticsData.getParam("conversationStatistics");
            if (convStats  != null) {
              if (videoData != null && convStats.getVideoChannelsCount() > 0) {
                callDO.setValue("videoOutDevice", 
                    videoData.getCameraFacing() == VideoData.ECameraFacing.Front ? "front camera" : "rear camera");
                // we think we have same codec for In/Out streams, so we use same variable for it
                callDO.setValue("videoOutCodec", videoCodec);
                callDO.setValue("videoInCodec", videoCodec);
                // video data is taken only from the first channel, 0 index
                Conversation.ConversationStatistics.VideoStatistics video = convStats.getVideoChannels(0);
                int width = video.getEncoder().getWidth();
                int height = video.getEncoder().getHeight();
                callDO.setValue("videoOutWidth", width);
                callDO.setValue("videoOutHeight", height);
                // A square frame counts as portrait; for example, 640x480 gives landscape and
                // 480x480 gives portrait.
                callDO.setValue("videoOutLayout", width > height ? "landscape" : "portrait");
                width = video.getDecoder().getWidth();
                height = video.getDecoder().getHeight();
                callDO.setValue("videoInWidth", width);
                callDO.setValue("videoInHeight", height);
                callDO.setValue("videoInLayout", width > height ? "landscape" : "portrait");
              }
              callDO.setValue("poorNetworkQualityIndicated", convStats.getNano().callQuality == 3);
            }
            callDO.setValue("oneWayAudio", callData.getAnalyticsData().isOneWayAudio());
            // get network connection type, first from connectivity ctrl than from callData
            IConnectivityCtrlObserver.EDataConType conType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType(); 
            if (conType == null) {
              conType = callData.getAnalyticsData().getDataConnType();
              if (conType == null) {
                conType = IConnectivityCtrlObserver.EDataConType.eNone;
              }
            }
            // types without their own case are reported as NONE
            switch (conType) {
            case eCell:
              // check cell network type
              IConnectivityEvents.ECellType type =
                  mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getCellModeType();
              AndroidLog.i(TAG, "collectAnalyticsData cell network type: " + type);
              // Cell calls start as 3G, so every cell type other than e4G, including unlisted
              // ones, ends up reported as 3G.
              callDO.setValue("dataNetworkType", "3G");
              switch (type) {
              // all 3G variants are reported as 3G
              case eEvDoA: 
              case eEvDo0:
              case e3G:
              case e3_5G:
              case e3_75G:
                callDO.setValue("dataNetworkType", "3G");
                break;
                case e4G:
                  callDO.setValue("dataNetworkType", "4G");
                  break;
              default:
                callDO.setValue("dataNetworkType", "3G");
                break;
              }
              break;
            case eWiFi:
              AndroidLog.i(TAG, "collectAnalyticsData cell network type: wifi ");
              callDO.setValue("dataNetworkType", "WIFI");
              break;
            case eVPN:
              AndroidLog.i(TAG, "collectAnalyticsData cell network type: wifi ");
              callDO.setValue("dataNetworkType", "VPN");
              break;
            default:
              AndroidLog.e(TAG, "collectAnalyticsData cell unknown network type");
              callDO.setValue("dataNetworkType", "NONE");
              break;
            }
            callDO.setValue("networkIpChange", callData.getAnalyticsData().isNetworkAddressChanged());
            // set vqm report
            String vqm = callData.getAnalyticsData().getVQmonReport();
            // Only a report with non-blank content is stored; a blank one leaves vqmReport unset.
            if (!TextUtils.isEmpty(vqm.trim())) {
              callDO.setValue("vqmReport", vqm);
            }
            // we don't want to save 'dummy' cases
            if (TextUtils.isEmpty(callDO.getValue("audioInCodec")) && 
                TextUtils.equals(callDO.getValue("callDuration"), "0") &&
                TextUtils.isEmpty(callDO.getValue("failedDialedCallReason"))) {
              AndroidLog.d(TAG, "collectAnalyticsData - no audioCodec data, callDuration is 0 and no failedDialedCallReason, skip save/send report");
            }
            else {
              // The send path inserts the row itself on its background task before building the
              // report, so the row is not inserted here as well.
              if (mSendAfterCall) {
                sendReport(callDO);
              }
              else {
                mDbHelper.insertCall(callDO);
              }
            }
          } else {
            AndroidLog.e(TAG, "collectAnalyticsData error invalid callData set for analytics event: " + analyticsEvent.name());
          }
          break;

        // These cases are reached only when this overload is called directly with such an event;
        // the event overload counts crashes and failed attempts itself and returns early.
        case EAnalyticsEvent_ProvisionAttempt_Successful:
          mDbHelper.incMiscDataValue("successfulProvisionAttempts");
          break;
        case EAnalyticsEvent_ProvisionAttempt_Failed:
          mDbHelper.incMiscDataValue("failedProvisionAttempts");
          break;
        case EAnalyticsEvent_Application_Crash:
          mDbHelper.incMiscDataValue("numCrashes");
          break;
        default:
          break;
        }
      }
      else {
        AndroidLog.e(TAG, "collectAnalyticsData error, analytics data or event is null");
      }
    }
  }

  /**
   * Method sets/refresh auto send timer with specific frequency
   */
  private void scheduleAutoSendReport() {

    // turn on/off reporting scheme
    mAnalyticsEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics);

    if (mAnalyticsEnabled) {
      mSendAfterCall = mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled);
      mReportingFreq = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);
      // minimum frequency can be 6 hours, if user configure shorter period
      // we treat it the same as 6 hours
      if (mReportingFreq < MIN_REPORTING_FREQ_IN_SEC) {
        mReportingFreq = MIN_REPORTING_FREQ_IN_SEC;
      }
      // check if timer is 'fresh'
      initializeTimer();
      // set reporting frequency in ms
      long period = mReportingFreq * 1000L;
      long delay = period;
      // at first check if first scheduled delay exceeds current date
      String start = mDbHelper.getMiscDataValue("startTime");
      if (!TextUtils.isEmpty(start) && TextUtils.isDigitsOnly(start)) {
        long startInMiliSec = Long.parseLong(start) * 1000;
        long nowInMiliSec = new Date().getTime();
        if (nowInMiliSec - startInMiliSec > period) {
          // user wait too long, we send report in half a minute time
          delay = 30000;
        }
      }
      // At a fixed rate, runs that were delayed are caught up in quick succession rather than
      // skipped.
      mAutoSendTimer.scheduleAtFixedRate(mAutoSendTask, delay, period);
    }
  }

  /**
   * Leaves both fields null; a later scheduleAutoSendReport recreates them through
   * initializeTimer.
   */
  private void stopTimer() {
    if (mAutoSendTimer != null) {
      mAutoSendTimer.cancel();
    }
    mAutoSendTimer = null;
    mAutoSendTask = null;
  }

  /**
   * A cancelled Timer accepts no new tasks and a TimerTask cannot be scheduled twice, so both are
   * created anew each time.
   */
  private void initializeTimer() {
    if (mAutoSendTimer != null) {
      mAutoSendTimer.cancel();
    }
    mAutoSendTimer = new Timer();
    mAutoSendTask = new TimeoutTask(this);
  }

  /**
   * Runs on an AsyncTask and only when FeatureAnalytics is on. It records this launch time, sets
   * installationDate and startTime only if they are missing, and seeds the three counters with "0"
   * when they are empty. It also deletes stored accounts of the current user that the accounts
   * controller no longer knows.
   */
  private void checkForInitialMiscData() {
    AsyncTask<Void, Void, Boolean> initCheckTask = new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected Boolean doInBackground(Void... voids) {
        final String now = getDateString(new Date());
        mDbHelper.setMiscDataValue("clientLaunchTime", now);
        // check for initial installation and start time
        String installDate = mDbHelper.getMiscDataValue("installationDate");
        if (TextUtils.isEmpty(installDate)) {
          mDbHelper.setMiscDataValue("installationDate", now);
        }
        String startTime = mDbHelper.getMiscDataValue("startTime");
        if (TextUtils.isEmpty(startTime)) {
          mDbHelper.setMiscDataValue("startTime", now);
        }
        // check for successful attempt to provision
        String successfulAttempts = mDbHelper.getMiscDataValue("successfulProvisionAttempts");
        if (TextUtils.isEmpty(successfulAttempts)) {
          mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        }
        // check for failed attempt to provision
        String failedAttempts = mDbHelper.getMiscDataValue("failedProvisionAttempts");
        if (TextUtils.isEmpty(failedAttempts)) {
          mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        }
        String numCrashes = mDbHelper.getMiscDataValue("numCrashes");
        if (TextUtils.isEmpty(numCrashes)) {
          mDbHelper.setMiscDataValue("numCrashes", "0");
        }
        // remove stored accounts of this user which no longer exist
        ArrayList<String> userAccounts = mDbHelper.getAllAccountsNicks4User(mUserName);
        for (String accNick : userAccounts) {
          if (mAccountsCtrl.getAccount(accNick) == null) {
            mDbHelper.deleteUserAccount(accNick, mUserName);
          }
        }
        return null;
      }
    };
    if(mSettingsCtrl.getBool(ESetting.FeatureAnalytics)) {
      initCheckTask.execute();
    }
  }

  /**
   * Overloaded method with no params, we use this on timer send only
   */
  private void sendReport() {
    sendReport(null);
  }

  /**
   * This method initiates background task for sending report 
   * more details in doInBackground header
   * 
   * @param callDO call data to be stored before sending, may be null
   */
  private void sendReport(final AnalyticsDO callDO) {

    AsyncTask<AnalyticsDO, Void, Boolean> sendTask = new AsyncTask<AnalyticsDO, Void, Boolean>() {
      
      /**
       * At first we check if we have call data to be added to database (callDO != null),
       * then we create the report and send it to server.
       * If callDO is null then we have request on timer send and we do not have any input parameters
       * If post to server was successful, all analytics data is resetted
       * If post to server fails, we proceed depending on fail reason:
       * - incorrect credentials or service not available we send 3 times to server
       *   if every time fails, we just hold and discard this report
       * - bad request, too large request or server error, we discard call data
       */
      @Override
      protected Boolean doInBackground(AnalyticsDO... inputData) {
        boolean isSuccessful = false;

        try {
          AndroidLog.d(TAG, "sendReport - acquiring sendReport lock");
          // The first tryLock takes a free lock at once; otherwise the task waits up to 30
          // seconds. If both fail, nothing is inserted or sent and the task returns false.
          if (mSendReportLock.tryLock() || mSendReportLock.tryLock(30, TimeUnit.SECONDS)) {
            AndroidLog.d(TAG, "sendReport - sendReport lock acquired");
            if (inputData != null && inputData.length > 0 && inputData[0] != null) {
              // The row is inserted before the template is parsed so that the report includes this
              // call.
              mDbHelper.insertCall(inputData[0]);
            }
            // create template hash map
            AndroidLog.d(TAG, "sendReport - parse template");
            final String report = mTemplateManager.parseTemplate(Integer.valueOf(100));
            if(TextUtils.isEmpty(report)) {
              AndroidLog.e(TAG, 
                  "sendReport error - unexpected case: analytics report is null/empty");
            }
            else {
              // we check max 3 times server availability (connection, authorization)
              final int MAX_TRYING = 3;
              int noOfTrying = 1;
              boolean tryAgain = false;
              final String attemptCount = ", attempt No ";
              do {
                String logMsg = " - send report to server";
                if(noOfTrying > 1) {
                  logMsg += attemptCount + noOfTrying;
                }
                AndroidLog.d(TAG, "sendReport" + logMsg);
                tryAgain = false;
                int retCode = postToServer(report);
                switch (retCode) {
                case HttpURLConnection.HTTP_OK:
                  // reset analytics data in database
                  isSuccessful = true;
                  AndroidLog.d(TAG, "sendReport - success, reset all analytics data");
                  // Stored data is cleared only on 200; every other outcome keeps the counters for
                  // the next report.
                  resetAnalyticsData();
                  break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                  String tryAgainText = noOfTrying < MAX_TRYING ? " trying again" : "";
                  AndroidLog.w(TAG, "sendReport error - code: " + retCode + tryAgainText);
                  tryAgain = true;
                  break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                  // discard report, server error
                  // purge call data, next time we collect new
                  AndroidLog.w(TAG, "sendReport error - code: " + retCode + " flushing all call data");
                  // These codes drop the user's stored calls but keep the account and misc
                  // counters.
                  mDbHelper.deleteAllUserCalls(mUserName);
                  break;
                // This includes -1 from postToServer, which means an empty report or an exception;
                // there is no retry, and all data stays for the next send.
                default:
                  AndroidLog.w(TAG, "sendReport error - code: " + retCode + 
                      " unexpected case, unknown error code");
                }
              } while(tryAgain && noOfTrying++ < MAX_TRYING);
            }
          }
        } catch (InterruptedException e) {
          AndroidLog.d(TAG, "sendReport - InterruptedException", e);
        }
        finally {
          // Runs on every exit path, including interruption, so a failed send does not block later
          // sends.
          if (mSendReportLock.isLocked()) {
            AndroidLog.d(TAG, "sendReport - releasing sendReport lock");
            mSendReportLock.unlock();
            AndroidLog.d(TAG, "sendReport - sendReport lock released");
          }
        }
        return isSuccessful;
      }

      // Does nothing beyond the default; the success result is not used by any caller.
      @Override
      protected void onPostExecute(Boolean isSuccessful) {
        super.onPostExecute(isSuccessful);
      }
    };
    sendTask.execute(callDO);
  }

  /**
   * Sending analytics report to server, it is
   * only called from AsyncTask
   * 
   * @return http status code
   */
  private int postToServer(String report) {
    // init vars
    int respCode = -1;
    CpcHttpConnection connection = null;
    
    if (TextUtils.isEmpty(report)) {
      AndroidLog.e(TAG, "postToServer error - unexpected case, analytics report is null/empty");
    }
    else {
      try {
        // try send report
        final String FEEDBACK_BASE_URL = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
        final String FEEDBACK_USERNAME = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
        final String FEEDBACK_PASSWORD = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);
        String userAgent = mSettingsCtrl.getStr(ESetting.HttpUserAgent);
        userAgent = LocalString.getBrandedString(userAgent);
        
        // Builds the query from the app name, provisioning user, a random upper-case hex token and
        // a hashed device id, and appends it to the base URL.
        HashMap<String, String> paramsMap = new HashMap<String, String>(4);
        paramsMap.put("app", Utils.getApplicationName());
        paramsMap.put("user", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
        paramsMap.put("token", Utils.makeRandomHex(8).toUpperCase(Locale.getDefault()));
        paramsMap.put("device", Utils.getHashedDeviceId());
        String query = HttpBasicUtility.getQuery(paramsMap);
        URL url = new URL(FEEDBACK_BASE_URL + "?" + query);
        // start sending report
        String authorizationRequest = "";
        // Runs in two passes: the first posts without credentials and asks HttpBasicUtility for an
        // authorization header based on that connection, and if one comes back, continue starts a
        // second post carrying it. The second pass has authorization false, so it reads the
        // response and breaks, which makes at most two posts per call.
        boolean authorization = true;
        do {
          AndroidLog.d(TAG, "postToServer - authorization: " + (authorization ? "start" : "complete"));
          // create connection and set necessary values
          if(connection != null) {
            connection.disconnect();
          }
          connection = Factories.getHttpClientFactory().newHttpConnection(url);
          connection.setRequestMethod("POST");
          connection.setConnectTimeout(5000);
          connection.setRequestProperty("User-Agent", userAgent);
          connection.setRequestProperty("Accept", "text/plain");
          connection.setRequestProperty("Cache-Control", "no-cache"); // we do not want local caching
          connection.setRequestProperty("Content-Type", "application/xml");
          connection.setRequestProperty("Expect", "100-continue");
          // The length counts bytes in the default charset, not characters, so multi-byte
          // characters add more than one each.
          String length = String.valueOf(report.getBytes(Charset.defaultCharset()).length);
          connection.setRequestProperty("Content-Length", length);
          // set authorization request if any set
          if(!TextUtils.isEmpty(authorizationRequest)) {
            connection.setRequestProperty("authorization", authorizationRequest);
          }
          // set in/out streams to produce POST data
          connection.setDoInput(true);
          connection.setDoOutput(true);
          OutputStream out = new BufferedOutputStream(connection.getOutputStream());
          HttpBasicUtility.writeToOutputStream(out, report);
          connection.connect();
          // ones below are relevant after connection open
          // try to create server authorization string
          if(authorization) {
            authorization = false;
            authorizationRequest = HttpBasicUtility.getAuthorizationRequest(connection, FEEDBACK_USERNAME, FEEDBACK_PASSWORD);
            // With no header the first pass's own response is read and returned, so the report is
            // posted only once.
            if(TextUtils.isEmpty(authorizationRequest)) {
              AndroidLog.e(TAG, "postToServer - authorization: " + 
                  "authorizationRequest is null or empty! Seems something went wrong on server side...");
            }
            else {
              // we have valid authorization string, try to post report once again...
              continue;
            }
          }
          // respCode is set before the body is read, so if reading the body throws, the catch
          // still leaves the real status code to be returned.
          respCode = connection.getResponseCode();
          InputStream is = connection.getInputStream();
          String response = HttpBasicUtility.readFromInputStream(is);
          AndroidLog.d(TAG, "postToServer - response code is " + respCode + "; " + response);
          // send report only once
          break;
        } while (true);
      } catch (Exception e) {
        AndroidLog.e(TAG, "postToServer error: " + e.getMessage(), e);
      }
      finally {
        // Runs on every path, including exceptions, so no connection is left open.
        if(connection != null) {
          connection.disconnect();
        }
      }
    }
    return respCode;
  }

  /**
   * Method resets all analytics data in database
   * we reset analytics after successful sending to server
   */
  private void resetAnalyticsData() {
    // Reset account data.
    mDbHelper.resetUserAccData(mUserName);

    // Reset calls data.
    mDbHelper.deleteAllUserCalls(mUserName);

    // Reset misc data.
    mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
    mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
    mDbHelper.setMiscDataValue("numCrashes", "0");
    // reset start time
    mDbHelper.setMiscDataValue("startTime", getDateString(new Date()));
  }

  /* ------------------------------------------------ */
  /* ------ IAccountsCtrlObserver methods ----------- */
  /* ------------------------------------------------ */
  
  @Override
  public void onAccountStatusChanged(Account account) {
    // Only a positive error code together with RegistrationFailed or Deregistered counts as a
    // failure; the account nickname is used as its id, and the event is ignored when analytics is
    // disabled.
    int status = account.getRegistrationErrorCode();
    if (status > 0) {
      // check if it is failed registration or deregistration
      if (account.getAccountStatus() == EAccountStatus.RegistrationFailed || 
          account.getAccountStatus() == EAccountStatus.Deregistered) {
        AnalyticsData failedRegAccData = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_AccountRegistation_Failed);
        String accountId = account.getStr(EAccSetting.Nickname); 
        failedRegAccData.setParam("accountId", accountId);
        collectAnalyticsData(failedRegAccData);
      }
    }
  }

  @Override
  public void onPrimaryAccountChanged(Account primaryAccount) {
    // nothing to do here
  }

  @Override
  public void onAccountsChanged(AccountsChangeInfo accountsChanges) {
    if (TextUtils.isEmpty(mUserName)) {
      mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    }
    for(Account acc : accountsChanges.getRemovedAccounts()) {
      mDbHelper.deleteUserAccount(acc.getStr(EAccSetting.Nickname), mUserName);
    }
    for(Account acc : accountsChanges.getAddedAccounts()) {
      mDbHelper.insertUserAccountIfNotExist(acc.getStr(EAccSetting.Nickname), mUserName);
    }
    for(Account acc : accountsChanges.getChangedAccounts()) {
      // check if account is already in database, if not, insert record
      mDbHelper.insertUserAccountIfNotExist(acc.getStr(EAccSetting.Nickname), mUserName);
    }
  }

  @Override
  public void onAccountVMNumberChanged(VoiceMail vm) {
    // nothing to do here
  }

  @Override
  public void onVpnConnectionFailed(int errorId, String errorMsg) {
    // nothing to do here
  }

  @Override
  public void onTimeout() {
    AndroidLog.d(TAG, "onTimeout - timer task ends, send analytics report.");
    sendReport();
  }

  @Override
  public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
    if (state == EProvisioningLoginState.LoggedIn) {
      mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
      mTemplateManager.setUserName(mUserName);
      checkForInitialMiscData();
      scheduleAutoSendReport();
    }
    else if (state == EProvisioningLoginState.LoggedOut) {
      mUserName = null;
      mTemplateManager.setUserName(null);
      stopTimer();
      mAnalyticsEnabled = false;
      mSendAfterCall = false;
      mReportingFreq = 1;
    }
  }

  @Override
  public void onProvisioningError(ProvisioningError error) {
    // nothing to do here
  }
}
