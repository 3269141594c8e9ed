/*
 * Logs a user in against a provisioning server and turns the XML reply into settings, GUI
 * visibilities and SIP accounts. A login, refresh or device-registration request is held in a
 * ProvRequest, sent by ProvAsyncTask on a worker thread (queryProvisioningServer, then
 * parseProvisioningResponse), and judged back on the main thread by handleProvisioningResponse,
 * which applies the data through one settings transaction in applyProvisioningData. Login state,
 * the current request, retry counters and the pending refresh runnable are fields shared by these
 * steps. A request that meets an active call or a refresh that finds no network is parked, and the
 * phone or network observer callback resumes it. onStartCtrl must run before anything else, and
 * initializeGuiKeyMap must build mProvMap before any reply is parsed.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.CustomSipHeader;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.DnsServer;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.Rule;
import com.lanvino.common.controller.provisioning.ProvisioningData.Codec;
import com.lanvino.common.controller.provisioning.ProvisioningData.CoreData;
import com.lanvino.common.controller.provisioning.ProvisioningData.Data;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiElement;
import com.lanvino.common.controller.provisioning.ProvisioningData.GuiView;
import com.lanvino.common.controller.provisioning.ProvisioningUtils.EProvType;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ENatTravStrategyElem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsCtrl.SettingsUpdateTransaction;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.types.SettingBoolean;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.gd.GoodProvisioningHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * One object serves as this controller's own actions interface (getEvents returns this). It is
 * attached as a phone or network observer only while a request is parked, and it detaches itself
 * when that request resumes.
 */
public class ProvisioningCtrl 
	extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> 
	implements IProvisioningCtrlActions, ILicenseCtrlObserver, IPhoneCtrlObserver, INetworkCtrlObserver 
{
	private static final String 			LOG_TAG = "ProvisioningCtrl";
	/**
	 * Used twice. It caps how many times the HTTP loop runs per query, counting redirects and
	 * retries together. It is also the device-registration retry limit, where retries continue
	 * while mRetryTimes is 5 or less.
	 */
	private static final int				MAX_ATTEMPTS = 5;
	/**
	 * Compared with ESetting.ProvisioningServerType. A value of 1 sends a GET whose authentication
	 * is handled by HttpBasicUtility. Any other value POSTs a generated XML body.
	 */
	public static final int					PROVISIONING_TYPE_GET = 1;
	/**
	 * Values held in the static mDeviceRegistrationState. STARTED blocks a second REGISTER
	 * trigger, and FAILED marks a missing activation code.
	 */
	public static int						DEVICE_REG_INITIAL = 0;
	public static int						DEVICE_REG_STARTED = 1;
	public static int						DEVICE_REG_FAILED  = 2;
	
	/**
	 * Set in onStartCtrl and used to reach the other controllers (phone, network, push, billing)
	 * on demand.
	 */
	private IController 		mController;
	private IPhoneCtrlEvents 	mPhoneCtrl;
	private ISettingsCtrlActions 	mSettingsCtrl;
	private ICallHeadCtrlActions 	mCallHeadCtrl;
	private IAccountsCtrlActions 	mAccountsCtrl;
	/**
	 * Maps response element names to ESetting, EAccSetting or GUI keys. It stays null until
	 * initializeGuiKeyMap runs, and parsing and applying both depend on it.
	 */
	private ProvisioningMap		mProvMap;
	/**
	 * The currently posted refresh runnable. scheduleRefresh removes the previous one before
	 * posting a new one, and logOut removes it, so replacing a schedule never leaves two refresh
	 * tasks queued from this field.
	 */
	private Runnable 			mProvRefreshTask;
	/**
	 * A Handler built without a Looper binds to the thread that constructs this controller.
	 * Refresh and device-registration retry runnables run on that thread.
	 */
	private Handler				mHandler = new Handler();
	/**
	 * logIn proceeds only from LoggedOut. Success of a non-refresh request moves the state to
	 * LoggedIn, and logOut moves it back.
	 */
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	/**
	 * True once initializeGuiKeyMap has started an automatic login; logOut clears it.
	 */
	private boolean				mAutologinStarted = false;
	/**
	 * Set at the end of logOut so a later initializeGuiKeyMap does not log in again by itself. A
	 * successful call into the three-argument logIn clears it.
	 */
	private boolean				mAutologinDisabled = false;
	/**
	 * Cleared at the start of each handleProvisioningResponse and set by every
	 * fireOnProvisioningError, including the DeviceRegistrationOk notice.
	 */
	private ProvisioningError	mLastProvisioningError;
	private boolean				mSkippedLogin = false; // whether user skipped login.
	/** reports if this class is running it's processing of xml response. */
	public boolean 				mIsProcessingResponse;
	/** indicates whether ProvisioningCtrl.reInit() has been called while we're
	 *  performing response processing */
	public boolean 				mCalledReinitDuringProcessing;
	/**
	 * Device-registration retry state. The delay doubles after each retry, from 2000 to 4000 to
	 * 8000 ms and so on, and both fields return to 0 and 2000 on success, after the limit, or on a
	 * new trigger.
	 */
	private int					mRetryTimes = 0;
	private long				mRetryBackoff = 2000; // 2 Seconds
	/**
	 * Static, so the registration state is shared by every instance and read by
	 * getDeviceRegistrationState without an instance.
	 */
	private static int mDeviceRegistrationState = DEVICE_REG_INITIAL;

	/**
	 * Caches the event interfaces of the phone, settings, call-head and accounts controllers;
	 * every other method assumes this ran first.
	 */
	@Override
	public void onStartCtrl(IController aController, Context a_context) 
	{
		mController = aController;
		mPhoneCtrl = mController.getPhoneCtrl().getEvents();
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mCallHeadCtrl = mController.getCallHeadCtrl().getEvents();
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() 
	{
	}

	@Override
	public void onDestroyCtrl() 
	{
	}

	/**
	 * Builds the response-name map and then, when auto login is enabled and not disabled by a
	 * previous logOut, tries a silent login with the stored credentials.
	 */
	@Override
	public void initializeGuiKeyMap(Map<String, IGuiKey> aProvGuiKeysMap) {
    	mProvMap = new ProvisioningCcsMap(aProvGuiKeysMap);
    	
		// Auto login needs all of the following: the setting on, not disabled, a non-empty
		// username, password and URL, and remember-password set. If any one is missing, nothing
		// happens and no event fires.
		if(mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin) && !mAutologinDisabled) {
    		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
    		// The server URL and refresh URL are read with the two-argument getStr, passing the
    		// stored username, while the credentials come from the plain getStr.
    		String provServerUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningServerUrl);

			String refreshUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningRefreshUrl);
			// A refresh URL that is non-null and not blank after trimming replaces the server URL
			// as the login target. A URL of spaces only is ignored.
			if(refreshUrl != null && !refreshUrl.trim().isEmpty()) {
				Log.d(LOG_TAG, "Using RefreshUrl for login: " + refreshUrl);
				provServerUrl = refreshUrl;
			} else {
				Log.d(LOG_TAG, "RefreshURL is empty!");
			}

    		boolean rememberPass = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
    		if(username != null && username.length() > 0 && password != null && password.length() > 0 
    				&& provServerUrl != null && provServerUrl.length() > 0 && rememberPass) 
    		{
        		// Set before logIn so observers reacting to the TryingToLogin event already see
        		// getAutologinStarted() as true.
        		mAutologinStarted = true;
                this.logIn(username, password, provServerUrl);
    		}
		}
	}
    	
	@Override
	public void initializeUserProfileVisibilities(Map<String, Map<IGuiKey, EGuiVisibility>> userProfileVisibilities) {
		this.mUserProfileVisibilities = userProfileVisibilities;
	}
	
	/**
	 * Entry point that every login path reaches. An empty password returns at once with no state
	 * change and no event. From LoggedOut it fires TryingToLogin before the request starts, so
	 * observers see that state before any result. isRefresh is false, so a successful reply later
	 * sets LoggedIn and reinitialises accounts.
	 */
	@Override
	public void logIn(String aUsername, String aPassword, String aProvServerUrl)
	{
	    if (!TextUtils.isEmpty(aPassword)) {
	    	if (mLoginState == EProvisioningLoginState.LoggedOut) {
	    		mLoginState = EProvisioningLoginState.TryingToLogin;
	    		fireOnLoginStateChanged(mLoginState);
	    		ProvRequest provRequest = new ProvRequest();
	    		provRequest.isRefresh = false;
	    		provRequest.username = aUsername;
	    		provRequest.password = aPassword;
	    		provRequest.serverUrl = aProvServerUrl;
	    		this.startProvisioningRequest(provRequest);
	    		mAutologinDisabled = false;
	    	} else {
	    		// A second call while a login is in flight or done is ignored. Callers must log
	    		// out first to switch users.
	    		Log.d(LOG_TAG, "logIn called, but login state is already in logged in/trying");
	    	}
    	}
	}

	/**
	 * Delegates with a_backdoor false, so the given server URL is also stored.
	 */
	@Override
	public void logIn(String aUsername, String aPassword, String aProvServerUrl, boolean aRememberCreds)
	{
		logIn(aUsername, aPassword, aProvServerUrl, aRememberCreds, false);
	}

	/**
	 * Trims all three inputs and stores them before starting the request. applyProvisioningData
	 * later rereads the username, password and server URL from settings rather than from the
	 * request, so this write must come first.
	 */
	@Override
	public void logIn(String aUsername, String aPassword, String aProvServerUrl, boolean aRememberCreds, boolean a_backdoor)
	{
		SettingsUpdateTransaction updateStorage = mSettingsCtrl.startUpdateTransaction();
		aUsername = Utils.trimString(aUsername);
		aPassword = Utils.trimString(aPassword);
		aProvServerUrl = Utils.trimString(aProvServerUrl);

		// Read before the transaction starts. With a_backdoor the stored server URL is written
		// back unchanged, while the request below still goes to aProvServerUrl.
		String url = Controllers.get().settings.getStr(ESetting.ProvisioningServerUrl);

		updateStorage.set(ESetting.ProvisioningUsername, aUsername);
		updateStorage.set(ESetting.ProvisioningPassword, aPassword);
		updateStorage.set(ESetting.ProvisioningRememberPassword, aRememberCreds);

		if(!a_backdoor)
			updateStorage.set(ESetting.ProvisioningServerUrl, aProvServerUrl);
		else
			updateStorage.set(ESetting.ProvisioningServerUrl, url);

		// Committed before logIn so the stored credentials exist when the reply is applied, even
		// though the request itself carries its own copies.
		updateStorage.commitUpdates();
		
		logIn(aUsername, aPassword, aProvServerUrl);
	}

	/**
	 * Starts a login from stored credentials without checking remember-password. Like every login
	 * path it does nothing unless the state is LoggedOut and all three values are non-empty.
	 */
	@Override
	public void logInPush()
	{
		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		String provServerUrl = mSettingsCtrl.getStr(username, ESetting.ProvisioningServerUrl);
		if(username != null && username.length() > 0 && password != null && password.length() > 0 && provServerUrl != null && provServerUrl.length() > 0) 
		{
            this.logIn(username, password, provServerUrl);
		}
	}

	/**
	 * Tears a session down in a fixed order: it unregisters from push, hangs up every call, stops
	 * the refresh, unregisters accounts, drops cookies and the cache, resets the settings user,
	 * then notifies observers. Observers therefore see LoggedOut only after calls and accounts are
	 * already gone.
	 */
	@Override
	public void logOut() {
		// Push unregistration happens only when the push feature is on and at least one enabled
		// SIP push account exists.
		if(mSettingsCtrl.getBool(ESetting.FeaturePush)&& !mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).isEmpty())
			mController.getPushCtrl().getEvents().registerToPushServer(false);

		// In provisioning-once mode the provisioning feature is switched back on so the next start
		// offers login again.
		if(Controllers.get().settings.getBool(ESetting.FeatureProvisioningOnce))
		{
			Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
		}


		// Each call in the returned list is hung up with the second argument true.
		List<CallData> activeCalls = mPhoneCtrl.getCallListCopy();
		for(CallData call : activeCalls) {
			mPhoneCtrl.hangup(call.getCallId(), true);
		}
		mCallHeadCtrl.hideCallHeads();
		
		mAutologinStarted = false;
		
		// Cancels the queued refresh so it cannot log the user back in after logout.
		// Device-registration retry runnables are separate and not removed here.
		if(mProvRefreshTask != null) {
			mHandler.removeCallbacks(mProvRefreshTask);
		}
			
		mAccountsCtrl.unregisterAllAccounts();
		// Cookies and the HTTP cache are cleared only when the state was LoggedIn. A logout during
		// TryingToLogin leaves them.
		if(EProvisioningLoginState.LoggedIn == mLoginState)
		{
			CookieUtils.removeAllCookies();
			Factories.getHttpClientFactory().clearCookies();
			HttpRequestManager.getInstance(mController).clearCache();
		}
		// The state is set before setUser and the event, so observers notified below read
		// LoggedOut from getLoginState.
		mLoginState = EProvisioningLoginState.LoggedOut;
		mSettingsCtrl.setUser("");
		
		Log.d(LOG_TAG, "User has been reset. \"Global\" settings are being used.");
		
		// Only the password is blanked. Username and server URL stay for the next login form.
		if (mSettingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
			SettingsUpdateTransaction updateTrans = mSettingsCtrl.startUpdateTransaction();
			updateTrans.set(ESetting.ProvisioningPassword, "");
			updateTrans.commitUpdates();
		}
		
		fireOnLoginStateChanged(mLoginState);
		
		// Set last, so initializeGuiKeyMap will not auto-login again until a manual logIn clears
		// it.
		mAutologinDisabled = true;
	}
	
	@Override
	public EProvisioningLoginState getLoginState() {
		return mLoginState;
	}
	
	@Override
	public boolean getAutologinStarted() {
		return mAutologinStarted;
	}

	/**
	 * Records the request as mCurrentProvRequest, which the phone and network callbacks resume.
	 * Only refreshes are held back when the connectivity controller reports no connection type.
	 * First logins and registrations are sent regardless and fail in the HTTP loop if offline.
	 */
	private void startProvisioningRequest(ProvRequest aReq)
	{
		mCurrentProvRequest = aReq;
		// check if we are expecting new refresh request but network is down. Delay request until we have network
		if(mCurrentProvRequest.isRefresh && mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType() == null)
		{
			// The park time is saved so onDataConnected can push the login expiration forward by
			// the outage length.
			mCurrentProvRequest.state = EProvRequestState.WaitingNetworkConnection;
			mCurrentProvRequest.refreshDelayedTime = System.currentTimeMillis();
			mController.getNetworkCtrl().getObservable().attachObserver(this);
		}
		else
		{
			// THREAD_POOL_EXECUTOR lets the request run in parallel with other AsyncTasks instead
			// of queuing behind them on the default serial executor.
			new ProvAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aReq);
		}
	}

	/**
	 * Runs on the worker thread. It fills aReq with the HTTP code, raw reply, log chunks and
	 * failure flags, and parses the reply only on a 200. handleProvisioningResponse later decides
	 * what the outcome means.
	 */
	private void queryProvisioningServer(ProvRequest aReq)
	{
		Log.d(LOG_TAG, "queryProvisioningServer() called - " + aReq.serverUrl + " " + aReq.reqType);
		aReq.state = EProvRequestState.ContactingProvServer;
		aReq.responseData = ""; // just in case there was something left from previous requests
		
		// The loop ends when done is set or after MAX_ATTEMPTS passes. Each redirect and each
		// retried error uses one pass.
		boolean done = false;
		int num_attempts = 0; // to decide if multiple redirection should be aborted
		String serverUrl = aReq.serverUrl;
		String activationCode = mSettingsCtrl.getStr(ESetting.ActivationCode);
		Log.d(LOG_TAG, "AC. For debug only. Should be removed: " + mSettingsCtrl.getBool(ESetting.DeviceRegNeedsActivationCode) 
				+ "|" + (TextUtils.isEmpty(activationCode) ? "" : "****"));
		// A REGISTER that needs an activation code but has none never touches the network. The
		// code -9999 is what handleProvisioningResponse maps to DeviceRegistrationError.
		if (aReq.reqType == EProvType.REGISTER && mSettingsCtrl.getBool(ESetting.DeviceRegNeedsActivationCode) && TextUtils.isEmpty(activationCode)) {
			Log.e(LOG_TAG, "Activation code is empty.");
			// simulate upstream error
			aReq.httpResponseCode = -9999;
		} else {
			// In the build variant tested by this Utils check, a separate handler performs the
			// whole query and returns a request to parse. A null result skips parsing, leaving the
			// HTTP code and flags as that handler set them.
			if (Utils.isGoodDynamicsBuild()){
				GoodProvisioningHandler goodHandler = new GoodProvisioningHandler(mController, aReq);
				ProvRequest goodResponse = goodHandler.queryProvisioningServer();
				if (goodResponse != null){
					parseProvisioningResponse(goodResponse);
				}
			}
			else //legacy workflow for the rest of bria builds:
			{
				// A pass ends the loop on a 200, on an https-to-plain redirect, or on any code of
				// 400 or more except 404, 408 and 503. Those three, other 3xx redirects, and
				// unrecognised codes loop again at once with no delay.
				while (!done && num_attempts < MAX_ATTEMPTS)
				{
					num_attempts++; 
					CpcHttpConnection urlConnection = null;		
					try
					{   
						Log.d(LOG_TAG, "queryProvisioningServer - Sending provisioning request to: " + serverUrl);
						URL url = new URL(serverUrl);
						urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
						// ignoreCerts comes from the ProvisioningIgnoreTlsCertVerify setting, and
						// the connection's certificate handling follows it.
						boolean ignoreCerts = mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify);
						urlConnection.setCustomCpcCertValidation(ignoreCerts);
						// The setting is in seconds, so 30 becomes 30000 ms. The GET path passes
						// it to HttpBasicUtility, and the POST path uses it for both connect and
						// read timeouts.
						int timeout = mSettingsCtrl.getInt(ESetting.ProvisioningTimeoutSeconds)*1000;
						// Redirects are followed by this loop rather than the connection, so each
						// hop counts toward MAX_ATTEMPTS and the protocol check below can run.
						urlConnection.setInstanceFollowRedirects(false); // false is important for multiple redirection attempts
						urlConnection.setRequestProperty("User-Agent",LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
						Log.d(LOG_TAG, "follow redirects " + urlConnection.getInstanceFollowRedirects());
						if(mSettingsCtrl.getInt(ESetting.ProvisioningServerType) == PROVISIONING_TYPE_GET) 
						{
							// handleHttpAuthentication may return a different connection, so the
							// variable is replaced and the finally block disconnects whichever one
							// is current.
							urlConnection = HttpBasicUtility.handleHttpAuthentication( urlConnection,
									aReq.username,
									aReq.password,
									"GET",
									timeout,
									LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)),
									true,
									false,
									null );
						}
						else 
						{
							urlConnection.setRequestMethod("POST");
							urlConnection.setConnectTimeout(timeout);
							urlConnection.setReadTimeout(timeout);
	
							if(mSettingsCtrl.getBool(ESetting.ProvisioningServHttpAuth)) 
							{
								// Basic credentials are sent up front with this cookie instead of
								// waiting for a 401 challenge. NO_WRAP keeps the Base64 text on
								// one line, because a header value cannot contain a line break.
								urlConnection.setRequestProperty ("Cookie", "SMCHALLENGE=YES");
								urlConnection.setRequestProperty("Authorization", 
										"Basic " + Base64.encodeToString((aReq.username + ":" + aReq.password).getBytes(), Base64.NO_WRAP));
							}
							
							urlConnection.setDoOutput(true);
							urlConnection.setRequestProperty("Content-Type", "text/xml");
						
							// The body is built from the request's credentials, push token and
							// type, and is kept on aReq.requestXml after sending.
							aReq.requestXml = ProvisioningUtils.generateProvRequestXml(mController, aReq.username, aReq.password, aReq.pushToken, aReq.reqType, mSettingsCtrl.getBool(ESetting.DeviceRegNeedsPush));
						
							// The non-greedy regex masks each password attribute for the log only,
							// so password="abc" is logged as password="**********".
							Log.d(LOG_TAG, "Provisioning Request:\n" + aReq.requestXml.replaceAll("password=\"(.*?)\"", "password=\"**********\"") );
							// The fixed length is the byte count of the default-charset encoding.
							// The write below encodes the same way, so the declared length and the
							// body match.
							urlConnection.setFixedLengthStreamingMode(aReq.requestXml.getBytes().length);                        
							
							OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
							out.write(aReq.requestXml.getBytes());
							out.flush();
							out.close();
						}
						
						// getResponseCode sends the request if it is not yet sent and blocks for
						// the status. The time stamp marks when any status arrived, not only a
						// 200.
						aReq.httpResponseCode = urlConnection.getResponseCode();
						aReq.provisioningResponseTime = System.currentTimeMillis();
						if (aReq.httpResponseCode == HttpsURLConnection.HTTP_OK) 
						{
							done = true;
							// Read and log the response:
							BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream() ) );
							String line;
							StringBuilder sbResponseXml = new StringBuilder(4000);
							StringBuilder sbLogBuf = new StringBuilder(4000);
							Log.d(LOG_TAG, "[Provisioning Response]: " + aReq.serverUrl);
							// Each line is stored with four-space runs turned into tabs and a
							// newline appended back, since readLine drops terminators. Only the
							// copy sent to the log is password-masked. Log text is flushed in
							// chunks kept under 4000 characters: with 3900 buffered and a
							// 200-character line, the 3900 are flushed first and the line starts a
							// new chunk. Each chunk is also kept in responseDataLog for
							// logLastProvisioningResponse.
							while( (line = in.readLine()) != null)
							{
								line = line.replaceAll("    ", "\t");
								sbResponseXml.append(line);
								sbResponseXml.append("\n");
								
								line = ProvisioningUtils.hidePasswordsForLogs(line);
								
								// Logcat has a maximum buffer of 4K for each print statement.  To avoid truncating our provisioning data,
								// chunk it up into buffers <4K and print each individually.
								if(sbLogBuf.length() + line.length() > 4000)
								{
									String logStr = sbLogBuf.toString();
									aReq.responseDataLog.add(logStr);
									Log.d(LOG_TAG, logStr);
									sbLogBuf = new StringBuilder(4000);
								}
								sbLogBuf.append(line);
								sbLogBuf.append("\n");
							}
							in.close();
							// Flushes the last partial chunk. A reply of zero lines adds no log
							// entries.
							if(sbLogBuf.length() > 0)
							{
								String logStr = sbLogBuf.toString();
								aReq.responseDataLog.add(logStr);
								Log.d(LOG_TAG, logStr);
							}
							// responseData is set only here, so on any non-200 outcome it keeps
							// the value reset at the top of the method.
							aReq.responseData = sbResponseXml.toString();
						}
						else if(aReq.httpResponseCode >=  HttpsURLConnection.HTTP_MULT_CHOICE && aReq.httpResponseCode < HttpsURLConnection.HTTP_BAD_REQUEST) { 
							// 300 series response.  Get the redirection URL and preserve credentials:
							done = false;
							// The Location header is resolved against the current URL, so a
							// relative value such as "/prov" keeps the current host.
							String newLocation = urlConnection.getHeaderField("Location");
							Log.d(LOG_TAG, "Got redirection to " + newLocation);
							// A hop from https to any other protocol is not followed. done is set,
							// the 3xx code stays in httpResponseCode, and the request is treated
							// as a failure.
							if (newLocation != null && "https".equalsIgnoreCase(url.getProtocol())
									&& !"https".equalsIgnoreCase(new URL(url, newLocation).getProtocol())) {
								// credentials are only resent over a secure connection
								Log.e(LOG_TAG, "queryProvisioningServer - Redirection from https to a non-https location is not followed.");
								done = true;
							} else {
								serverUrl = new URL(url, newLocation).toString();
							}
						}
						else if(aReq.httpResponseCode >= HttpsURLConnection.HTTP_BAD_REQUEST && aReq.httpResponseCode != HttpsURLConnection.HTTP_NOT_FOUND && aReq.httpResponseCode != HttpsURLConnection.HTTP_CLIENT_TIMEOUT && aReq.httpResponseCode != HttpsURLConnection.HTTP_UNAVAILABLE) {
							// Codes 400 and above end the loop without a retry, except 404, 408
							// and 503, which retry until attempts run out.
							done = true;
						}
					}
					catch(Exception ex)
					{
						// The exception text decides the outcome. Text containing EOFException or
						// SSLException leads to another pass. Anything else sets httpException and
						// returns without parsing, after the finally block disconnects.
						Log.d(LOG_TAG, ex.getClass().toString());
						// EOF and SSL exceptions are retried
						if(!ex.toString().contains("EOFException") && !ex.toString().contains("SSLException"))
						{
							// network error
							Log.e(LOG_TAG, "queryProvisioningServer - Error performing HTTP post request: " + ex);
							aReq.httpException = true;
							return;
						}
					}
					finally {
						if( urlConnection != null ) {
							Log.d(LOG_TAG, "queryProvisioningServer - Closing connection.");
							urlConnection.disconnect();
						}
					}
				}
	        
				// Only a final 200 is parsed. If retries ran out, the last code received stays in
				// httpResponseCode for handleProvisioningResponse to classify.
				if(aReq.httpResponseCode != HttpsURLConnection.HTTP_OK) 
				{
					Log.e(LOG_TAG, "queryProvisioningServer - Unable to retrieve provisioning data, server status code = " + aReq.httpResponseCode);
				}
				else
				{
					parseProvisioningResponse(aReq);
				}
			}
		}
	}

	/**
	 * Optionally decrypts the reply using the username, then SAX-parses it into a fresh
	 * ProvisioningData. provisioningData is assigned before parsing, so it is non-null even when
	 * parsing fails, and callers must check xmlParsingException rather than null.
	 */
	private void parseProvisioningResponse(ProvRequest aReq) {
		String responseData = aReq.responseData;
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningDecryption))
			responseData = ProvisioningDecrypter.decrypt(responseData, aReq.username);
		
		try {
			aReq.state = EProvRequestState.ParsingProvResponse;
			aReq.provisioningData = new ProvisioningData();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches local names, which a parser fills only with namespaces on (Android's default).
			spf.setNamespaceAware(true);
			// Feature-setting failures are caught on their own, so a parser that rejects these
			// flags still parses the reply and only logs a warning.
			SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    // do not resolve external entities from the response
		    try {
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (Exception e) {
		    	Log.w(LOG_TAG, "parseProvisioningResponse - external entities could not be disabled.");
		    }
		    // The handler writes straight into aReq.provisioningData, resolving names through
		    // mProvMap and reading settings through mSettingsCtrl.
		    ProvisioningCcsXmlHandler provHandler = new ProvisioningCcsXmlHandler(mProvMap, aReq.provisioningData, mSettingsCtrl);
		    xr.setContentHandler(provHandler);
		    // The string is re-encoded as UTF-8 bytes for the parser, and the handler is passed to
		    // parse as well as set on the reader.
		    sp.parse(new ByteArrayInputStream(responseData.getBytes("UTF-8")), provHandler);
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "parseProvisioningResponse - XML Parsing Exception.", ex);
			// Any parsing exception only sets the flag. handleProvisioningResponse turns it into
			// ErrorParsingProvResponse unless a grace period or the refresh rules keep the
			// session.
			aReq.xmlParsingException = true;
		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute, or again from onPhoneStateChanged after a call
	 * ends. A wipe request is reported and nothing else happens. Otherwise the method takes one of
	 * two paths: device registration, which stores issued credentials or schedules a backoff
	 * retry, or login/refresh, which is deferred during calls, applied on success, or classified
	 * into errors and a logout.
	 */
	private void handleProvisioningResponse(ProvRequest aReq) 
	{
		Log.d(LOG_TAG, "handleProvisioningResponse called");
		mLastProvisioningError = null;
		
		// Checked before any success test, so a reply that asks for a wipe is reported even if it
		// also carries settings, and none of them is applied.
		if(aReq != null && aReq.provisioningData != null && aReq.provisioningData.getLoginResponse() != null &&  aReq.provisioningData.getLoginResponse().wipeData)
		{
			Log.d(LOG_TAG, "handleProvisioningResponse request to clear data");					
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.WipeData));
		}
		else
		{
			// Reset for every non-wipe reply, so after any registration outcome other than -9999 a
			// new REGISTER trigger is no longer blocked as already started.
			mDeviceRegistrationState = DEVICE_REG_INITIAL;
			// This branch applies only with the device-registration feature on. A REGISTER without
			// it falls into the login path below.
			if(mSettingsCtrl.getBool(ESetting.FeatureDeviceRegistration) && (aReq.reqType == EProvType.REGISTER)) {
				
				if(aReq.httpResponseCode == -9999) {
					mDeviceRegistrationState = DEVICE_REG_FAILED;
					fireOnProvisioningError(new ProvisioningError(EProvisioningError.DeviceRegistrationError));
				} else if (aReq.httpResponseCode == HttpsURLConnection.HTTP_OK  && !aReq.httpException && !aReq.xmlParsingException && 
						aReq.provisioningData != null && aReq.provisioningData.getLoginResponse() != null && !TextUtils.isEmpty(aReq.provisioningData.getLoginResponse().provisioningPassword)) {
					// Device registration done.
					String pwdFromDeviceReg = aReq.provisioningData.getLoginResponse().provisioningPassword;
					Log.d(LOG_TAG, "Device registration succeeded pwd - **********");
					SettingsCtrl.SettingsUpdateTransaction updateTrans = mSettingsCtrl.startUpdateTransaction();
					updateTrans.set(ESetting.ProvisioningPassword, pwdFromDeviceReg);
					// Set username for case some fields are empty
					if (!TextUtils.isEmpty(aReq.provisioningData.getLoginResponse().provisioningUsername)) {
						Log.d(LOG_TAG, "Device registration succeeded username - " + aReq.provisioningData.getLoginResponse().provisioningUsername);
						updateTrans.set(ESetting.ProvisioningUsername, aReq.provisioningData.getLoginResponse().provisioningUsername);						
					}
					updateTrans.commitUpdates();

					// Success is announced through the error channel, so it also becomes
					// getLastProvisioningError().
					fireOnProvisioningError(new ProvisioningError(EProvisioningError.DeviceRegistrationOk));
					mRetryTimes = 0; 	//reset values
					mRetryBackoff = 2000;
				} else {					
					// Past the limit, the counters reset and the failure ends silently with no
					// event. Otherwise the same request is reposted after the current backoff.
					// Tracing from zero gives delays of 2000, 4000, 8000, 16000, 32000 and 64000
					// ms for mRetryTimes 0 through 5. When mRetryTimes reaches 6, the counters
					// reset.
					if(mRetryTimes > MAX_ATTEMPTS) {
						mRetryTimes = 0;		//reset values
						mRetryBackoff = 2000;
					} else {
						// Create runnable and handler to manage backoff time 
						Runnable runnable = new Runnable() {
						    public void run() {
						    	Log.d(LOG_TAG, "Retry device reg");
						    	startProvisioningRequest(aReq);
						    	// The counter goes up only when the retry actually runs, so a
						    	// failure that arrives before the posted retry runs sees the old
						    	// count.
						    	mRetryTimes++;
						    }
						};
						mHandler.postDelayed(runnable, mRetryBackoff);
						mRetryBackoff *= 2;				//step up back off time
					}
				}
			}
			else {
				// if we are still in call or dialing then we need to try again later (or will result in dropping the call)
				IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
				
				// Any call in progress parks the request. onPhoneStateChanged resumes it through
				// mCurrentProvRequest, which startProvisioningRequest set to this request.
				if(phoneCtrl.getEvents().getCallCount() > 0)
				{
					phoneCtrl.getObservable().attachObserver(this);
					aReq.state = EProvRequestState.WaitingCallEnd;
				}
				else
				{
					// Success needs a 200 with no transport or parse error. A reply whose login
					// response says success is false is reported with the server's error text and
					// ends in logOut.
					if(aReq.httpResponseCode == HttpsURLConnection.HTTP_OK && !aReq.httpException && !aReq.xmlParsingException) {
						if(!aReq.provisioningData.getLoginResponse().success) {
							ProvisioningError loginError = new ProvisioningError(EProvisioningError.ProvLoginError);
							loginError.setErrorMsg(aReq.provisioningData.getLoginResponse().errorText);
							fireOnProvisioningError(loginError);
							logOut();
						} else {
	
							// On success in provisioning-once mode, the credentials that just
							// worked are stored as the fallback pair compared on later failures.
							if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) //store the input so it can be reused as fallback
							{
								SettingsUpdateTransaction updateTrans = mSettingsCtrl.startUpdateTransaction();
								updateTrans.set(ESetting.StoredProvisioningUsername, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
								updateTrans.set(ESetting.StoredProvisioningPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
								updateTrans.commitUpdates();
							}
							
							applyProvisioningData(aReq);
						}
					} else if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsCtrl.getAccounts().size() > 0 && mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsCtrl.getStr(ESetting.ProvisioningUsername)) && 
							mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))) {
						fireOnProvisioningError(new ProvisioningError(EProvisioningError.SikpReLoginError));
	
					} else {
						// FAILURE!!!
						long nowMill = (new Date()).getTime();
						long loginExpiration = this.mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
						// If grace period is not expired we should use the last provisioned settings.
						if (loginExpiration > 0 && loginExpiration > nowMill) {
							if (this.mLoginState != EProvisioningLoginState.LoggedIn) {
								this.mLoginState = EProvisioningLoginState.LoggedIn;
								fireOnLoginStateChanged(this.mLoginState);
								this.mAccountsCtrl.reInit();
							}
							scheduleRefresh(this.mSettingsCtrl, null);
						} else if (aReq.isRefresh && !this.mSettingsCtrl.getBool(ESetting.ProvisioningLogoutOnRefreshFailure)) {
							// Reschedule refresh and no logout.
							scheduleRefresh(this.mSettingsCtrl, null);
	
						} else {
							// Errors are classified in this order: parse error first, then
							// transport errors and negative codes (split by whether any connection
							// type exists), then 401, then everything else. A logOut always
							// follows.
							if (aReq.xmlParsingException) {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorParsingProvResponse));
							} else if (aReq.httpException || aReq.httpResponseCode < 0) {
	
								if (mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType() == null)
									fireOnProvisioningError(new ProvisioningError(EProvisioningError.NoNetworkConnectivity));
								else {
									fireOnProvisioningError(new ProvisioningError(EProvisioningError.ErrorContactingProvServer));
								}
							} else if (aReq.httpResponseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.Unauthorized));
							}else {
								fireOnProvisioningError(new ProvisioningError(EProvisioningError.UnableToRetreiveProvData));
							}
							logOut();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the whole reply into one settings transaction, builds the accounts, and commits once
	 * near the end, so nothing is persisted if it stops early. While it runs,
	 * mIsProcessingResponse is true so that reInit requests from elsewhere can be recorded and
	 * replayed at the end.
	 */
	private void applyProvisioningData(ProvRequest aReq)
	{
		Log.d(LOG_TAG, "applyProvisioningData called.");

		mIsProcessingResponse = true;
		
		aReq.state = EProvRequestState.ApplyingProvData;
		ProvisioningData provData = aReq.provisioningData;
		
		// Credentials and the fallback pair are read before setUser switches the settings user,
		// then written through the transaction after the switch.
		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
		String provServerUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
		String storedUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
		String storedPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);		
		
		mSettingsCtrl.setUser(username);
		Log.d(LOG_TAG, "Setting up settings for user: " + username);
		
		// save login info to settings:
		SettingsUpdateTransaction updateStorage = mSettingsCtrl.startUpdateTransaction();
		updateStorage.set(ESetting.ProvisioningUsername, username);
		updateStorage.set(ESetting.ProvisioningPassword, password);
		// A successful login always forces remember-password on, regardless of what the user
		// chose.
		updateStorage.set(ESetting.ProvisioningRememberPassword, true);
		updateStorage.set(ESetting.ProvisioningServerUrl, provServerUrl);
		//restore credentials to settings:
		updateStorage.set(ESetting.StoredProvisioningUsername, storedUsername);
		updateStorage.set(ESetting.StoredProvisioningPassword, storedPassword);
		
		// Each of these login-response values is written only when present, so an absent one
		// leaves the previous setting in place.
		if(null != provData.getLoginResponse().logoutOnRefreshFailure) {
			updateStorage.set(ESetting.ProvisioningLogoutOnRefreshFailure, provData.getLoginResponse().logoutOnRefreshFailure);
		}

		// save refresh timer:
		if(null != provData.getLoginResponse().refreshTimeValue) {
			updateStorage.set(ESetting.ProvisioningRefreshTimeValue, provData.getLoginResponse().refreshTimeValue);	
		}
	
		if(null != provData.getLoginResponse().refreshUrl) {	
			updateStorage.set(ESetting.ProvisioningRefreshUrl, provData.getLoginResponse().refreshUrl);	
		}

		if(null != provData.getLoginResponse().loginExpirationGracePeriod) {
			try {
				// A non-integer value is logged and skipped, and the previously stored grace
				// period is used in the calculation below.
				int gracePreiod = Integer.parseInt(provData.getLoginResponse().loginExpirationGracePeriod);
				updateStorage.set(ESetting.ProvisioningLoginExpireGracePeriod, gracePreiod);
			}
			catch(Exception e) {
				Log.e(LOG_TAG, "Invalid loginExpiratonGracePeriod: " + provData.getLoginResponse().loginExpirationGracePeriod);
			}
		}

		// calculate expiration time of login token:
		int gracePeriod = updateStorage.getInt(ESetting.ProvisioningLoginExpireGracePeriod);
		if (gracePeriod > 0) {
			Date now = new Date();
			Date gracePeriodExpire = new Date(now.getTime() + gracePeriod * 1000);
			updateStorage.set(ESetting.ProvisioningLoginExpiration,	gracePeriodExpire.getTime());

		} else {
			updateStorage.set(ESetting.ProvisioningLoginExpiration,	0);
		} 

		// Expects name=value and stores the two tokens separately, so x-tag=abc becomes x-tag and
		// abc.
		if(provData.getLoginResponse().additionalFromParam.length() != 0) {
			StringTokenizer tok = new StringTokenizer(provData.getLoginResponse().additionalFromParam, "=");
			updateStorage.set(ESetting.SipAditionalFromName,  tok.nextToken());
			updateStorage.set(ESetting.SipAditionalFromValue,  tok.nextToken());
		}

		// Runs before the GUI loops below, which read GuiVisibilities again from the same
		// transaction, so per-view provisioning can still override the profile's choices.
		applyUserProfileSettings(provData, updateStorage);
		
		// store the custom SIP headers in ESetting		
		for(AccountData accData : provData.getAccounts()) {
			List<Map<ESipHeaderElem, String>> customSipHeaderList = new ArrayList<Map<ESipHeaderElem, String>>();
			for(CustomSipHeader header : accData.customSipHeaderList){
				customSipHeaderList.add(header.getMap());
			}
			updateStorage.set(ESetting.SipCustomHeaders, customSipHeaderList);
		}

		CoreData coreData = provData.getCoreData();
		
		//applying global NTS:
		Set<ESetting> travStrategySettings = ETravStrategyElem.getAllSettingsSet();
		Set<ESetting> deprecatedTravStrategySettings = EnumSet.noneOf(ESetting.class);
		deprecatedTravStrategySettings.addAll(travStrategySettings);
		deprecatedTravStrategySettings.add(ESetting.UseRport);
		deprecatedTravStrategySettings.add(ESetting.StunSrv);
		deprecatedTravStrategySettings.add(ESetting.NetworkTravStrategy);
		boolean globalTravStrategyElemInResponse = false;
		EnumMap<ESetting, SimpleSettingValue> deprecatedGlobalTravStrategySettingsValues = new EnumMap<ESetting, SimpleSettingValue>(ESetting.class);

		// Names that mProvMap does not know are skipped. The three settings checked below are
		// stored as received and then read back and negated, so a provisioned true ends up stored
		// as false.
		for(Data data : coreData.data) {
			ESetting setting = mProvMap.getSetting(data.name);
			if (setting == null) continue;
			
			updateStorage.set(setting, data.value);

			if(travStrategySettings.contains(setting)){
				globalTravStrategyElemInResponse = true;
			}
			if(deprecatedTravStrategySettings.contains(setting))
			{
				deprecatedGlobalTravStrategySettingsValues.put(setting, data.value);
			}
			
			if(setting.getName().equals(ESetting.VerifyTlsCert.getName())){	//invert boolean values
				updateStorage.set(ESetting.VerifyTlsCert, !updateStorage.getBool(ESetting.VerifyTlsCert));
			}

			if(setting.getName().equals(ESetting.VerifyHttpsCert.getName())){	//invert boolean values
				updateStorage.set(ESetting.VerifyHttpsCert, !updateStorage.getBool(ESetting.VerifyHttpsCert));
			}
			
            if(setting.getName().equals(ESetting.CallRecordingEnabled.getName())){	//invert boolean values
                updateStorage.set(ESetting.CallRecordingEnabled, !updateStorage.getBool(ESetting.CallRecordingEnabled));
            }
            
		}
		
		// Runs only if a traversal element came in. NetworkTravStrategy becomes the first entry of
		// the set that determineStrategy returns, or Custom when none matches.
		if(globalTravStrategyElemInResponse){
			Set<ETravStrategy> strategies = ETravStrategy.determineStrategy(updateStorage);
			if(strategies.size() > 0){
				updateStorage.set(ESetting.NetworkTravStrategy, strategies.iterator().next());
			}
			else{
				updateStorage.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}

		// The four maps are read from the transaction, extended in the loop below, and written
		// back after it, so entries for codecs absent from the reply survive.
		Map<ECodecType, Integer> cellCodecPriorities = updateStorage.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiCodecPriorities 	= updateStorage.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> videoCodecPriorities 	= updateStorage.getMap(ESetting.VideoCodecPriorities, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> codecPayloadType = updateStorage.getMap(ESetting.CodecPayloadType, ECodecType.class, Integer.class);
		
		// Codecs are sorted by priority, largest number first.
		// Provisioned priorities are offset by 'base'.
		// Codecs with priority 0 (unset) get descending priorities starting at 'interventionDecrement'.
		int base = 300;
		// Codecs are sorted with the reverse of Codec's own ordering before priorities are
		// assigned. Worked example: a provisioned priority of 5 becomes 305. Two codecs with
		// priority 0 get 300 and then 299 in sorted order, and that counter is shared by the
		// Wi-Fi, cell and video maps. Any positive provisioned priority therefore ranks above
		// every unset codec.
		int interventionDecrement = 300;
		Collections.sort(coreData.codecs, Collections.reverseOrder());
		for(Codec codec : coreData.codecs) {		
			// Grab the setting:
			ESetting setting = mProvMap.getSetting(codec.name);
			if (setting == null) continue;
			ECodecType codecType = ECodecType.getCodecType(setting);
			
			IBillingCtrlActions billingEvents = mController.getBillingCtrl().getEvents();
			//Don't enable license-only codecs if there's no matching IAP!
			if(ECodecType.G729 == codecType && !billingEvents.isPurchased(EBillingItem.G729Codec) )
			{
				updateStorage .set(setting, false);
				Log.d(LOG_TAG, "applyProvisioningData - codec " + setting.getName() + " - licence failed, forcing disable.");
			}
			else
			{
				updateStorage .set(setting, codec.enabled);
				Log.d(LOG_TAG, "applyProvisioningData - codec " + setting.getName() + " = " + codec.enabled);
			}

			int newPrio = 0;
			if (codec.priority == 0)
				newPrio = 0;
			else 
				newPrio = base + codec.priority;
			
			// Audio codecs go to the Wi-Fi or cell map according to the setting's network. Video
			// has its own map. Other media types get no priority entry.
			if(codecType.getMediaType() == EMediaType.Audio){
				if (ECodecType.isWifi(setting))
				{
					if(newPrio == 0) {
						wifiCodecPriorities.put(codecType, interventionDecrement);
						interventionDecrement--;
					}
					else {
						wifiCodecPriorities.put(codecType, newPrio);
					}
				}

				else 
				{
					if(newPrio == 0) {
						cellCodecPriorities.put(codecType, interventionDecrement);
						interventionDecrement--;
					}
					else {
						cellCodecPriorities.put(codecType, newPrio);
					}
				}					
			}
			else if(codecType.getMediaType() == EMediaType.Video){
				if(newPrio == 0) {
					videoCodecPriorities.put(codecType, interventionDecrement);
					interventionDecrement--;
				}
				else {
					videoCodecPriorities.put(codecType, newPrio);
				}					
			}
			// A payload type is recorded only when provisioned; otherwise the existing entry is
			// kept.
			if (codec.plType != null)
				codecPayloadType.put(codecType, (codec.plType));
		}

		updateStorage.set(ESetting.CodecPrioritiesCell, cellCodecPriorities);
		updateStorage.set(ESetting.CodecPrioritiesWifi, wifiCodecPriorities);
		updateStorage.set(ESetting.VideoCodecPriorities, videoCodecPriorities);
		updateStorage.set(ESetting.CodecPayloadType, codecPayloadType);
		//modify existing BLF lines
		List<String> blfLinesList = updateStorage.getList(ESetting.BlfMonitoredLines, String.class);
		if (blfLinesList == null){
			blfLinesList = new ArrayList<String>();
		}
		//remove the lines not provisioned
		List<String> tempList = new ArrayList<String>();
		tempList.addAll(blfLinesList);
		for (String remoteLine : tempList){
			if (!coreData.blfLines.contains(remoteLine)){
				blfLinesList.remove(remoteLine);
			}
		}
		//add the lines provisioned but not in the list
		for (String remoteLine : coreData.blfLines){
			if (!blfLinesList.contains(remoteLine)){
				blfLinesList.add(remoteLine);
			}
		}
		updateStorage.set(ESetting.BlfMonitoredLines, blfLinesList);

		//Modify existing SCA lines
		List<String> scaLinesList = updateStorage.getList(ESetting.ScaMonitoredLines, String.class);
		if (scaLinesList == null){
			scaLinesList = new ArrayList<String>();
		}
		//remove the lines not provisioned
		tempList.clear();
		tempList.addAll(scaLinesList);
		for (String remoteLine : tempList){
			if (!coreData.scaLines.contains(remoteLine)){
				scaLinesList.remove(remoteLine);
			}
		}
		//add the lines provisioned but not in the list
		for (String remoteLine : coreData.scaLines){
			if (!scaLinesList.contains(remoteLine)){
				scaLinesList.add(remoteLine);
			}
		}
		updateStorage.set(ESetting.ScaMonitoredLines, scaLinesList);
		
		// store computed settings globally but store account specific settings separately        				
		for (Entry<String, Data> entry : provData.getAppData().entrySet()){
			Data data = entry.getValue();
			ESetting setting = mProvMap.getSetting(data.name);
			if (setting == null) continue;
			updateStorage.set(setting, data.value);
		}
			
		for (Data data : provData.getGuiBehaviours()) {
			ESetting setting = mProvMap.getSetting(data.name);
			if (setting == null) continue;
			if (setting != ESetting.FeatureHideAddAccountButton)
				updateStorage.set(setting, data.value);
		}
		
		for (Data data : provData.getGuiData()) {
			ESetting setting = mProvMap.getSetting(data.name);
			if (setting == null) continue;
			updateStorage.set(setting, data.value);
		}
		
		for (Data data : provData.getLdapData()) {
			ESetting setting = mProvMap.getSetting(data.name);
			if (setting == null) continue;
			updateStorage.set(setting, data.value);
		}

		// Apply GUI provisioning: 
		Map<String, EGuiVisibility> guiVisibilities = updateStorage.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		
		ArrayList<GuiElement> guiElements = new ArrayList<GuiElement>();

		GuiView gvPreferences = provData.getGuiView("GuiViewPreferences");
		GuiView gvAdvanced = provData.getGuiView("GuiViewAdvanced");
		GuiView gvLdap = provData.getGuiView("GuiViewLdapSettings");
		GuiView gvVoiceMail = provData.getGuiView("GuiViewVoiceMail");

		if(gvPreferences != null)
			guiElements.addAll(gvPreferences.elements);
		if(gvAdvanced != null)
			guiElements.addAll(gvAdvanced.elements); 
		if(gvLdap != null)
			guiElements.addAll(gvLdap.elements);
		if(gvVoiceMail != null)
			guiElements.addAll(gvVoiceMail.elements);
		
		for(GuiElement elem : guiElements) {
			IGuiKey guiKey = mProvMap.getGuiKey(elem.name);
			if (guiKey == null) continue;
			
			// Get the old visibility configured by the branding and apply overrides from the response:
			EGuiVisibility vis = determineVisibility(guiVisibilities.get(guiKey.getName()), mSettingsCtrl.getBranding().getGuiVisibility(guiKey), elem.hidden, elem.readonly);
			if (vis != null){
				guiVisibilities.put(guiKey.getName(), vis);
			}
		}
		
		// Only views mapped to non-account keys are handled here. Hidden true gives Hidden, false
		// gives Enabled, and an absent flag restores the branding value, or Enabled if branding
		// has none.
		for(GuiView gv : provData.getGuiViews()) {
			IGuiKey guiKey = mProvMap.getGuiKey(gv.mapName);
			if (guiKey == null) continue;
			
			if(false == (guiKey.getType() == EGuiKeyType.AccountRelatedGroupKey || guiKey.getType() == EGuiKeyType.AccountRelatedPrefKey)) {
				if(gv.hidden != null)
				{
					if(true == gv.hidden) {
						guiVisibilities.put(guiKey.getName(), EGuiVisibility.Hidden);
					}
					else
					{
						guiVisibilities.put(guiKey.getName(), EGuiVisibility.Enabled);
					}
				}
				else
				{
					EGuiVisibility vis = mSettingsCtrl.getBranding().getGuiVisibilities().get(guiKey.getName());
					if(vis == null) vis = EGuiVisibility.Enabled;
					guiVisibilities.put(guiKey.getName(), vis);
				}
			}
		}

		updateStorage.set(ESetting.GuiVisibilities, guiVisibilities);
		
		// Account related GUI elements:
		GuiView gvAccTemplate = provData.getGuiView("GuiViewAccount");
		AccTemplate accTemplate = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);

		gvAccTemplate = provData.getGuiView("GuiViewAccountAdvanced");
		accTemplate = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);

		gvAccTemplate = provData.getGuiView("GuiViewAccountFeatures");
		accTemplate = mSettingsCtrl.getGenericTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);		
		
		gvAccTemplate = provData.getGuiView("GuiViewAccountProvisioned");
		accTemplate = mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);

		gvAccTemplate = provData.getGuiView("GuiViewAccountAdvancedProvisioned");
		accTemplate = mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);
		
		gvAccTemplate = provData.getGuiView("GuiViewAccountFeaturesProvisioned");
		accTemplate = mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip);
		applyGuiViewToAccTemplate(gvAccTemplate, accTemplate, false);
		
		// Apply provider views to branded templates:
		for(AccTemplate template : mSettingsCtrl.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Branded)) 
		{
			gvAccTemplate = provData.getGuiView("GuiViewAccountProvider");
			applyGuiViewToAccTemplate(gvAccTemplate, template, false);
			gvAccTemplate = provData.getGuiView("GuiViewAccountProviderEdit");
			applyGuiViewToAccTemplate(gvAccTemplate, template, true);
			
			gvAccTemplate = provData.getGuiView("GuiViewAccountAdvancedPrviderEdit");
			applyGuiViewToAccTemplate(gvAccTemplate, template, true);

			gvAccTemplate = provData.getGuiView("GuiViewAccountFeaturesPrviderEdit");
			applyGuiViewToAccTemplate(gvAccTemplate, template, true);
		}
		
		updateStorage.set(ESetting.BroadWorksEnabled, provData.isBroadworksEnabled());
		
		// Zero SIP timers are replaced with defaults after all data is written, so a provisioned 0
		// never reaches the stack.
		checkSipTimers(updateStorage);
		
		// Scheduling reads the refresh time and URL from the uncommitted transaction, so newly
		// provisioned values apply to this schedule.
		scheduleRefresh(updateStorage, null);
			
		// Marked finished and recorded before accounts are built, so getLastFinishedProvRequest
		// and getUserType see this reply even if account provisioning reports an error.
		aReq.state = EProvRequestState.Finished;
		mLastFinishedProvRequest = aReq;
		
		// Provision accounts:
		EAccountResult result = provisionAccounts(provData, updateStorage, deprecatedGlobalTravStrategySettingsValues);
				
		// On a result other than Success the transaction is never committed, and the processing
		// flags are cleared without replaying any reInit.
		if (result != EAccountResult.Success){
			Log.e(LOG_TAG, "Error while creating provisioned accounts: " + result.toString());
			fireOnProvisioningError(new ProvisioningError(EProvisioningError.RequiredFieldMissing));
			mIsProcessingResponse = false;
			mCalledReinitDuringProcessing = false;
		} else {
			// retain the latest login URL
			if(!TextUtils.isEmpty(provData.getLoginResponse().loginUrl)){
				updateStorage.set(ESetting.ProvisioningServerUrl, provData.getLoginResponse().loginUrl);
			}

			if(mSettingsCtrl.getBool(ESetting.FeatureSimplifiedClientLog))
			{
				// The part after the first "@" becomes the domain, so user@domain gives domain,
				// and a name without "@" gives an empty domain.
				String provUsername = mSettingsCtrl.getStr("",ESetting.ProvisioningUsername);
				String[] usernameArr = provUsername.split("@");
				String domain = (usernameArr.length >= 2)? usernameArr[1] : "";
				updateStorage.set(ESetting.LogCustomerUser, provUsername);
				updateStorage.set(ESetting.LogCustomerDomain, domain);
			}

			updateStorage.commitUpdates();
			
			// Only a first login changes state and reinitialises accounts. Refreshes, including
			// LOGIN requests from triggerProvisioningRequest, which are built as refreshes, apply
			// settings silently.
			if(!aReq.isRefresh)
			{
				setLastLoginProvRequest(aReq);
				
				mLoginState = EProvisioningLoginState.LoggedIn;
				fireOnLoginStateChanged(mLoginState);
				
				mAccountsCtrl.reInit();
			}
			Log.d(LOG_TAG, "called: " + mCalledReinitDuringProcessing);
			mIsProcessingResponse = false;
			// if reInit has already been called, we must again notify the AccountsCtrl
			// because when reInit() was called the first time we were ignoring it's triggers.
			if(mCalledReinitDuringProcessing)
			{
				mAccountsCtrl.reInit();
				mCalledReinitDuringProcessing = false;
			}
		}
	}

	/**
	 * Maps a user-profile name from the login response to GUI key visibilities; set by
	 * initializeUserProfileVisibilities and null until then.
	 */
	private Map<String, Map<IGuiKey, EGuiVisibility>> mUserProfileVisibilities;

	/**
	 * Applies settings which are specific to certain user-profiles  (like solo/managed users).
	 * 
	 * @param provData
	 * @param updateStorage
	 */
	private void applyUserProfileSettings(ProvisioningData provData, SettingsUpdateTransaction updateStorage) {
		// An empty profile skips both steps. A profile with no visibility entry still gets the IM
		// and presence step.
		final String userProfile = provData.getLoginResponse().userProfile;
		
		if(TextUtils.isEmpty(userProfile)) {
			Log.d(LOG_TAG, "No user profile provisioned. Not applying profile-specific settings.");
		} else {
			// Apply GUI visibilities per profile:
			if(this.mUserProfileVisibilities != null) {
				Log.d(LOG_TAG, "Applying GUI visibilities per user profile.");
				
				Map<IGuiKey, EGuiVisibility> upVisibilities = this.mUserProfileVisibilities.get(provData.getLoginResponse().userProfile);
				if(upVisibilities != null) {
					Map<String, EGuiVisibility> guiVisibilities = updateStorage.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
					for(Entry<IGuiKey, EGuiVisibility> entry : upVisibilities.entrySet()) {
						guiVisibilities.put(entry.getKey().getName(), entry.getValue());
					}
					
					updateStorage.set(ESetting.GuiVisibilities, guiVisibilities);
				}
			}
			
			// Hide IM & Presence of the provisioned account for the 'managed' profile
			try {
				EGuiVisibility guiVisibility = EGuiVisibility.Enabled;
				// Only the managed profile hides the IM and presence category when editing the
				// provisioned account; every other profile sets it to Enabled. Any exception here
				// is logged and skipped, so it never stops the rest of applyProvisioningData.
				if (userProfile.equals(EUserType.MANAGED.getXmlValue())) {
					guiVisibility = EGuiVisibility.Hidden;
				}

				AccTemplate accTemplate = mSettingsCtrl.getProvisionedTemplate(EAccountType.Sip);
				IGuiKey guiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ImAndPresenceCateg");
				accTemplate.setVisibilityForEdit(guiKey, guiVisibility);
			} catch (Exception e) {
				Log.e(LOG_TAG, "IM and Presence visibilities per account could not have been applied because of an error. Skipping.", e);
			}
		}
	}
	
	/**
	 * Does nothing for a null view. Otherwise it collects visibilities for the view's own group
	 * key and for each element, then merges them into the template: only the edit map when
	 * onlyEditVisibility is set, or both maps otherwise.
	 */
	private void applyGuiViewToAccTemplate(GuiView gv, AccTemplate template, boolean onlyEditVisibility) {
		if(gv != null) {
			Map<IGuiKey, EGuiVisibility> visibilitiesAdd = template.getVisibilitiesForAdd(); 
			Map<IGuiKey, EGuiVisibility> visibilitiesEdit = new HashMap<IGuiKey, EGuiVisibility>();
		
			IGuiKey guiKey = mProvMap.getGuiKey(gv.mapName);
			// The view's own key counts only when it is account-related and the view states
			// hidden. A view without a hidden flag keeps its current group visibility.
			if(guiKey != null && (guiKey.getType() == EGuiKeyType.AccountRelatedGroupKey ||
					guiKey.getType() == EGuiKeyType.AccountRelatedPrefKey) 
					&& gv.hidden != null) {
				EGuiVisibility vis;
				if(gv.hidden) {
					vis = EGuiVisibility.Hidden;
				}
				else
				{
					vis = EGuiVisibility.Enabled;
				}
				visibilitiesAdd.put(guiKey, vis);
				visibilitiesEdit.put(guiKey, vis);
			}
			
			for(GuiElement ge : gv.elements) {
				guiKey = mProvMap.getGuiKey(ge.name);
				if (guiKey == null) continue;
				
				Log.d(LOG_TAG, "guiKey.getName(): " + guiKey.getName());
				
				EAccSetting setting = (EAccSetting)guiKey.getTag();				
				
				// Elements whose tagged account setting does not apply to this template's account
				// type are skipped. A null tag applies to every type.
				if(guiKey != null && (setting == null || setting.getAccountTypes().contains(template.getAccountType()))) {
					EGuiVisibility vis;
					if(onlyEditVisibility) {
						// The starting point is the template's current edit or add visibility, so
						// flags absent from the response keep what the template already had.
						vis = determineVisibility(null, template.getVisibilityForEdit(guiKey.getName()), ge.hidden, ge.readonly);
					}
					else
					{
						vis = determineVisibility(null, template.getVisibilityForAdd(guiKey.getName()), ge.hidden, ge.readonly);
					}
					
					if (vis != null) {
						visibilitiesAdd.put(guiKey, vis);
						visibilitiesEdit.put(guiKey, vis);
					}
				}
			}
					
			if(onlyEditVisibility) {
				template.addVisibilitiesForEdit(visibilitiesEdit);
			}
			else 
			{
				template.addVisibilitiesForAdd(visibilitiesAdd);
				template.addVisibilitiesForEdit(visibilitiesEdit);
			}
		}
	}
	
	/**
	 * Starts from visible and writable, takes the default's flags, then lets any non-null
	 * provisioned flag win. For example, a default of readonly-but-visible with hide true and ro
	 * null gives get(true, true).
	 */
	private EGuiVisibility determineVisibility(EGuiVisibility oldVis, EGuiVisibility defaultVis, Boolean hide, Boolean ro) {
		boolean resultHidden = false;
		boolean resultReadonly = false;
		
		if(defaultVis != null) {
			resultHidden = defaultVis.getHidden();
			resultReadonly = defaultVis.getReadonly();
		}
		
		if(hide != null) resultHidden = hide;
		if(ro != null) resultReadonly = ro;
				
		return EGuiVisibility.get(resultHidden, resultReadonly);
	}
	
	/**
	 * Copies the first branded Provisioned template, or the generic template if none exists, so
	 * the branding's own templates are not changed. It then forces the type to Provisioned and
	 * attaches the branding's GUI key map.
	 */
	private AccTemplate createProvAccTemplate(EAccountType accType) {
		AccTemplate provAccTemplate;
		List<AccTemplate> provTemps = mSettingsCtrl.getBranding().getAccountTemplates(accType, EAccTemplateType.Provisioned);
		if(provTemps.size() > 0) {
			provAccTemplate = new AccTemplate(provTemps.get(0));
		}
		else
		{
			provAccTemplate = new AccTemplate(mSettingsCtrl.getBranding().getGenericTemplate(accType));
		}
		provAccTemplate.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());
		provAccTemplate.setTemplateType(EAccTemplateType.Provisioned);
	
		return provAccTemplate;
	}
	
	/**
	 * Fills one account template from the response. A first pass collects older per-account
	 * traversal values, and mapDeprecatedGlobalNtsToAccount may append new-style entries to
	 * provAccount.data. A second pass then applies every entry, so those appended entries take
	 * effect. Traversal strategy, certificate checks, selected app-data values, rules, DNS
	 * servers, certificate lists and the provisioned GUI views follow in that order.
	 */
	private void applyProvDataToAccTemplate(AccTemplate template, AccountData provAccount, ProvisioningData provData, ISettings<ESetting> settings, EnumMap<ESetting, SimpleSettingValue> deprecatedGlobalTravStrategySettingsValues) {
		//filter out deprecated settings:
		EnumSet<EAccSetting> deprecatedAccTravStrategySettings = EnumSet.noneOf(EAccSetting.class);
		deprecatedAccTravStrategySettings.add(EAccSetting.MediaIce);
		deprecatedAccTravStrategySettings.add(EAccSetting.MediaIce3G);
		deprecatedAccTravStrategySettings.add(EAccSetting.MediaPrivateIP);
		deprecatedAccTravStrategySettings.add(EAccSetting.MediaPrivateIP3G);
		deprecatedAccTravStrategySettings.add(EAccSetting.SingleReg);		
		deprecatedAccTravStrategySettings.add(EAccSetting.ConnReuse);		

		
		EnumMap<EAccSetting, SimpleSettingValue> deprecatedAccTravStrategySettingsValues = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
		for(Data data : provAccount.data) {			
			Object setting = mProvMap.get(data.name);
			if (setting == null) continue;

			//extract the values of deprecated NTS settings:
			if(setting instanceof EAccSetting && deprecatedAccTravStrategySettings.contains((EAccSetting)setting)){
				deprecatedAccTravStrategySettingsValues.put((EAccSetting)setting, data.value);
			}
		}
		// The mapping is called only when some older value exists, globally or in this account. It
		// changes provAccount.data inside the shared ProvisioningData.
		if(deprecatedGlobalTravStrategySettingsValues.size() > 0
				|| deprecatedAccTravStrategySettingsValues.size() > 0) {
			mapDeprecatedGlobalNtsToAccount(provData, provAccount, deprecatedGlobalTravStrategySettingsValues, deprecatedAccTravStrategySettingsValues);
		}
		
		ENatTravStrategy natTravStrategy = null;
		boolean ignoreCertVerifyPresent = false;
		for(Data data : provAccount.data) {
			Object setting = mProvMap.get(data.name);
			if (setting == null) continue;

			// Account settings go into the template itself, and global ESetting names found under
			// an account go to the template's global values.
			if(setting instanceof EAccSetting) {
				EAccSetting accSetting = (EAccSetting)setting;
				template.set(accSetting, data.value);
				
				if(accSetting == EAccSetting.NatTraversalStrategy)
				{
					// Only a value that converts to ENatTravStrategy is kept. The last such entry
					// wins and is applied after the loop.
					Object natTravEnumValue = data.value.convert(null, ENatTravStrategy.class);
					if(natTravEnumValue != null) 
					{
						natTravStrategy = (ENatTravStrategy)natTravEnumValue;
					}
				}
				
				// The account-level value is inverted once after being stored, so a provisioned
				// true ends as VerifyTlsCert false, and the fallback below is skipped.
				if(accSetting == EAccSetting.VerifyTlsCert){	//invert boolean values  (IgnoreTlsCertVerify->VerifyTlsCert)
					template.set(accSetting, !template.getBool(EAccSetting.VerifyTlsCert));
					ignoreCertVerifyPresent = true;
				}
			} else if(setting instanceof ESetting) {
				template.setGlobal((ESetting)setting, data.value);
			}
		}
		
		if(!ignoreCertVerifyPresent)
		{
			//take the deprecated global setting if not explicitly provisioned. invert boolean values  (IgnoreTlsCertVerify->VerifyTlsCert)
			Data deprecatedCertVerify = provData.getCoreData().getData("CoreData/ignoreTlsCertVerify"); 
			if(null != deprecatedCertVerify)
			{
				template.set(EAccSetting.VerifyTlsCert, !((SettingBoolean)deprecatedCertVerify.value).getValue());
			}
		}

		//fix up the dependent NAT traversal settings
		if(natTravStrategy != null)
		{
			template.setNatTraversalStrategy(natTravStrategy, settings);
		}
		else
		{
			template.ensureNatTraversalStrategyIsConsistent(settings);
		}
		
        // Six app-data entries, when present, are copied into matching account settings, so one
        // global value applies to every provisioned account.
        Data mobileDnSettingData = provData.getAppData().get("AppData/SopiClient_mobileDN");
        if (mobileDnSettingData != null) template.set(EAccSetting.GenbandMobileDn, mobileDnSettingData.value);
        
        Data mobileDataCallingModeData = provData.getAppData().get("AppData/SopiClient_mobileDataCallingMode");
        if (mobileDataCallingModeData != null) template.set(EAccSetting.GenbandMobileDataCallingMode, mobileDataCallingModeData.value);
        
        Data presenceModeData = provData.getAppData().get("AppData/SopiClient_presenceMode");
        if (presenceModeData != null) template.set(EAccSetting.GenbandPresenceMode, presenceModeData.value);
        
        Data presenceListUriData = provData.getAppData().get("AppData/SopiClient_presenceListUri");
        if (presenceListUriData != null) template.set(EAccSetting.GenbandPresenceListUri, presenceListUriData.value);
        
        Data imMessageModeData = provData.getAppData().get("AppData/SopiClient_imMessageMode");
        if (imMessageModeData != null) template.set(EAccSetting.GenbandIMMessageMode, imMessageModeData.value);
        
        Data imMessageKeyData = provData.getAppData().get("AppData/SopiClient_imMessageKey");
        if (imMessageKeyData != null) template.set(EAccSetting.GenbandImMessageKey, imMessageKeyData.value);
		
        for(Rule rule : provAccount.rules) {
			EAccSetting setting = mProvMap.getAccSetting(rule.name);
			if (setting == null) continue;
			
			template.set(setting, rule.value);
		}
		
		for(DnsServer dnsEntry : provAccount.dnsServers) {
			EAccSetting setting = mProvMap.getAccSetting(dnsEntry.name);
			if (setting == null) continue;
			
			template.set(setting, dnsEntry.value);
		}
		
		// Both certificate lists are always set, so an account with none clears any lists copied
		// from an existing account.
		List<String> requiredCertList = new ArrayList<String>();
		for(String aCert : provAccount.certPublicKeysRequired) {
			requiredCertList.add(aCert);
		}
		template.set(EAccSetting.CertPublicKeysRequired, requiredCertList);
		
		List<String> acceptedCertList = new ArrayList<String>();
		for(String aCert : provAccount.certPublicKeysAccepted) {
			acceptedCertList.add(aCert);
		}
		template.set(EAccSetting.CertPublicKeysAccepted, acceptedCertList);
		
		template.set(EAccSetting.GenbandMobileDnProvisioned, provAccount.mobileDnProvisioned);
		// Apply GUI provisioning: 
		GuiView gvAccTemplate = provData.getGuiView("GuiViewAccountProvisioned");
		applyGuiViewToAccTemplate(gvAccTemplate, template, false);
		
		gvAccTemplate = provData.getGuiView("GuiViewAccountAdvancedProvisioned");
		applyGuiViewToAccTemplate(gvAccTemplate, template, false);

		gvAccTemplate = provData.getGuiView("GuiViewAccountFeaturesProvisioned");
		applyGuiViewToAccTemplate(gvAccTemplate, template, false);
	}
	
	/**
	 * Merges the reply's accounts into the fixed account slots and writes every slot back into the
	 * transaction. Existing provisioned slots that match a reply account by type, domain and
	 * username are rebuilt, with their old values copied first so the reply's values win.
	 * Unmatched provisioned slots are cleared, and other slots are cleared only when the reply
	 * asks for it. The only return is Success.
	 */
	private EAccountResult provisionAccounts(ProvisioningData provData, SettingsUpdateTransaction updateStorage, EnumMap<ESetting, SimpleSettingValue> deprecatedGlobalTravStrategySettingsValues) {
		Log.d(LOG_TAG, "provisionAccounts called.");
		
		Account[] accounts = readAccounts(updateStorage);
		int maxAccounts = updateStorage.getInt(ESetting.MaxAccounts);		
		// A working copy, so matched entries can be removed and are not added a second time below.
		ArrayList<AccountData> provAccounts = new ArrayList<AccountData>(provData.getAccounts());
		
		boolean removeNonProvisioned = provData.getRemoveNonProvisionedAccounts();
		
		for(int i = 0; i < maxAccounts; i++) {
			// Update template if matching.
			if (accounts[i] == null) continue;
			
			// Only slots whose TemplateType is Provisioned are matched. The first reply account
			// that matches is used.
			if(accounts[i].getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned) {
				AccountData matchingAccData = null;				
				for(AccountData accData : provAccounts) {
					if (accounts[i].isMatching(accData.getAccountType(), accData.getDomain(), accData.getUsername())) {
						matchingAccData = accData;
						break;
					}
				}
				
				if(matchingAccData != null) {
					provAccounts.remove(matchingAccData);
					AccTemplate template = createProvAccTemplate(matchingAccData.getAccountType());
					accounts[i].copyValuesToTemplate(template);
					applyProvDataToAccTemplate(template, matchingAccData, provData, updateStorage, deprecatedGlobalTravStrategySettingsValues);
					accounts[i] = new Account(template);
				} else {
					accounts[i] = null;		
				}
			} else if(removeNonProvisioned) {
				accounts[i] = null;
			}			
		}

		// The slot index is not reset between new accounts, so each search continues after the
		// last filled slot. For example, with 3 slots holding [matched, empty, user account] and
		// two new accounts, the first goes to slot 1 and the second finds no room, logs, and
		// stops.
		int i = 0;
		for(AccountData accData : provAccounts) {
			// Reply accounts with an empty name are skipped and take no slot.
			if(TextUtils.isEmpty(accData.getAccountName())) {
				Log.d(LOG_TAG, "provisionAccounts - skipping account with empty name");
				continue;
			}
			
			for(; i < maxAccounts && accounts[i] != null; i++);
			
			if(i >= maxAccounts) {
				Log.e(LOG_TAG, "provisionAccounts - max accounts reached.");
				break;
			}

			AccTemplate template = createProvAccTemplate(accData.getAccountType());
			applyProvDataToAccTemplate(template, accData, provData, updateStorage, deprecatedGlobalTravStrategySettingsValues);
			accounts[i] = new Account(template);
		}
			
		writeAccounts(accounts, updateStorage);
		
		return EAccountResult.Success;
	}
	
	/**
	 * Reads slots named Account0 up to Account(MaxAccounts−1). ESetting.valueOf throws if
	 * MaxAccounts is larger than the defined slot constants. A slot is treated as empty when
	 * conversion yields null.
	 */
	@SuppressWarnings("unchecked")
	private Account[] readAccounts(ISettings<ESetting> accountStorage) {
		int maxAccounts = accountStorage.getInt(ESetting.MaxAccounts);
		Account[] result = new Account[maxAccounts];
		
		for(int i = 0; i < maxAccounts; i++) {
			ESetting setting = ESetting.valueOf("Account" + i);
			result[i] = (Account)accountStorage.getSettingValue(setting).convert(null, Account.class);
		}
		
		return result;
	}
	
	/**
	 * Every slot up to MaxAccounts is written, and empty ones are set to a null map so cleared
	 * accounts are removed on commit.
	 */
	private void writeAccounts(Account[] accounts, ISettings<ESetting> accountStorage) {
		int maxAccounts = accountStorage.getInt(ESetting.MaxAccounts);

		for(int i = 0; i < maxAccounts; i++) {
			String accSettingName = "Account" + i;
			ESetting accSetting = ESetting.valueOf(accSettingName);
			
			if(accounts[i] != null) {
				accountStorage.set(accSetting, accounts[i].getAccountSettings());
			} else {
				accountStorage.set(accSetting, (Map<String, Object>) null);
			}
		}
	}
	/**
	 * Gives one account new-style traversal entries taken from older global or per-account values,
	 * only where the account's own reply lacks the new name. Entries are appended to
	 * provAccount.data so the second loop of applyProvDataToAccTemplate applies them.
	 */
	private void mapDeprecatedGlobalNtsToAccount(ProvisioningData provData, AccountData provAccount, Map<ESetting, SimpleSettingValue> deprecatedGlobalValues, Map<EAccSetting, SimpleSettingValue> deprecatedAccValues){
		// The set returned by getAllSettingsSet is extended with two more names before the
		// account's reply is checked against it.
		Set<EAccSetting> travSettings = ENatTravStrategyElem.getAllSettingsSet();
		travSettings.add(EAccSetting.StunTurnSrv);
		travSettings.add(EAccSetting.NatTraversalStrategy);
		Set<EAccSetting> travSettingsInResponse = EnumSet.noneOf(EAccSetting.class);
		for(Data data : provAccount.data) {			
			Object setting = mProvMap.get(data.name);
			if (setting == null) continue;
			if(setting instanceof EAccSetting && travSettings.contains((EAccSetting)setting)){
				travSettingsInResponse.add((EAccSetting)setting);
			}
		}
		
		// The older global strategy maps Application to Application and Server to Server, and any
		// other value to Custom.
		if(!travSettingsInResponse.contains(EAccSetting.NatTraversalStrategy) && deprecatedGlobalValues.containsKey(ESetting.NetworkTravStrategy)) {
			ETravStrategy deprecatedTravStrategy = (ETravStrategy)deprecatedGlobalValues.get(ESetting.NetworkTravStrategy).convert(null, ETravStrategy.class);
			ENatTravStrategy strategy = ENatTravStrategy.Custom;
			if(deprecatedTravStrategy == ETravStrategy.Application){
				strategy = ENatTravStrategy.Application;
			}
			else if(deprecatedTravStrategy == ETravStrategy.Server){
				strategy = ENatTravStrategy.Server;
			}
								
			SimpleSettingValue value = (SimpleSettingValue) EAccSetting.NatTraversalStrategy.getType().getInstance();
			value.assign(strategy);
			//add value of deprecated strategy to root:
			provAccount.data.add(provData.new Data("Account/natTraversalStrategy", value));	
		}
		
		if(!travSettingsInResponse.contains(EAccSetting.StunTurnSrv) && deprecatedGlobalValues.containsKey(ESetting.StunSrv)) {
			provAccount.data.add(provData.new Data("Account/stunTurnSrv", deprecatedGlobalValues.get(ESetting.StunSrv)));	
		}
		if(!travSettingsInResponse.contains(EAccSetting.UseStunMobile) && deprecatedGlobalValues.containsKey(ESetting.UseStun3G)) {
			provAccount.data.add(provData.new Data("Account/useStunMobile", deprecatedGlobalValues.get(ESetting.UseStun3G)));	
		}
		if(!travSettingsInResponse.contains(EAccSetting.UseStunWifi) && deprecatedGlobalValues.containsKey(ESetting.UseStun)) {
			provAccount.data.add(provData.new Data("Account/useStunWifi", deprecatedGlobalValues.get(ESetting.UseStun)));	
		}
				
		if(!travSettingsInResponse.contains(EAccSetting.UseIceMobile) && deprecatedAccValues.containsKey(EAccSetting.MediaIce3G)) {
			provAccount.data.add(provData.new Data("Account/useIceMobile", deprecatedAccValues.get(EAccSetting.MediaIce3G)));	
		}
		if(!travSettingsInResponse.contains(EAccSetting.UseIceWifi) && deprecatedAccValues.containsKey(EAccSetting.MediaIce)) {
			provAccount.data.add(provData.new Data("Account/useIceWifi", deprecatedAccValues.get(EAccSetting.MediaIce)));	
		}
		// Connection reuse is copied to both mobile and Wi-Fi only when neither new name is
		// present; rport is handled the same way below.
		if(!travSettingsInResponse.contains(EAccSetting.ConnectionReuseMobile) && !travSettingsInResponse.contains(EAccSetting.ConnectionReuseWifi) && deprecatedAccValues.containsKey(EAccSetting.ConnReuse)) {
			provAccount.data.add(provData.new Data("Account/connectionReuseMobile", deprecatedAccValues.get(EAccSetting.ConnReuse)));				
			provAccount.data.add(provData.new Data("Account/connectionReuseWiFi", deprecatedAccValues.get(EAccSetting.ConnReuse)));				
		}
		
		if(!travSettingsInResponse.contains(EAccSetting.RPortMobile) && !travSettingsInResponse.contains(EAccSetting.RPortWifi) && deprecatedGlobalValues.containsKey(ESetting.UseRport)) {
			provAccount.data.add(provData.new Data("Account/rportMobile", deprecatedGlobalValues.get(ESetting.UseRport)));				
			provAccount.data.add(provData.new Data("Account/rportWifi", deprecatedGlobalValues.get(ESetting.UseRport)));				
		}
	}
	/**
	 * Schedules the next refresh from a delay in seconds or a time of day in HH:mm:ss, taken from
	 * forceDelaySeconds or else from the stored refresh time. A null settings argument means the
	 * live settings controller. An empty or absent value schedules nothing and logs nothing.
	 */
	@Override
	public void scheduleRefresh(ISettings<ESetting> aFromSettings, String forceDelaySeconds)
	{
		if(null == aFromSettings) aFromSettings = mSettingsCtrl;
		long delayMillis = -1;
		String refreshTimeStr = "";
		if( forceDelaySeconds != null )
		{
			refreshTimeStr = forceDelaySeconds;
		}
		else
		{
			refreshTimeStr = aFromSettings.getStr(ESetting.ProvisioningRefreshTimeValue);
		}
		if(refreshTimeStr != null && refreshTimeStr.length() != 0 ) {
			// A value with a colon is a local time of day. The delay is computed field by field
			// with borrowing. Worked example: now 10:30:20 and target 12:15:10. Seconds give
			// 60−20+10 = 50 with a borrow. Minutes give (60−30+15−1)×60 = 2640 with a borrow.
			// Hours give (12−10−1)×3600 = 3600. The total is 6290 s, which is 1 h 44 min 50 s.
			if(refreshTimeStr.contains(":")) {
				// refresh time is given as the time of day (HH:mm:ss)
				Date now = new Date();
				Log.d(LOG_TAG, "now " + now);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	        
					String currentTimeString = sdf.format(now);
					Log.d(LOG_TAG, "currentTimeString " + currentTimeString);
					String s[] = currentTimeString.split(":");
					Integer currentHour = Integer.parseInt(s[0]);
					Integer currentMinute = Integer.parseInt(s[1]);
					Integer currentSecond = Integer.parseInt(s[2]);
					String r[] = refreshTimeStr.split(":");
					Integer refreshHour = Integer.parseInt(r[0]);
					Integer refreshMinute = Integer.parseInt(r[1]);
					Integer refreshSecond = Integer.parseInt(r[2]);
					
					long delaySeconds = 0;
					boolean borrow = false;
					// Equal seconds take the borrow branch, so a target equal to the current time
					// gives 60 + 3540 + 82800 = 86400 s, a full day ahead, never zero.
					if(currentSecond < refreshSecond) {
						delaySeconds = refreshSecond - currentSecond;
					}
					else
					{
						delaySeconds = 60 - currentSecond + refreshSecond;
						borrow = true;
					}
					
					if(currentMinute.equals(refreshMinute)) {
						if(borrow) {
							delaySeconds += (60 - currentMinute + refreshMinute - 1) * 60;
						}
					}
					else if(currentMinute < refreshMinute) {
						delaySeconds += (refreshMinute - currentMinute - (borrow ? 1 : 0)) * 60;
						borrow = false;
					}
					else
					{
						delaySeconds += (60 - currentMinute + refreshMinute - (borrow ? 1 : 0)) * 60;
						borrow = true;
					}
					if(currentHour.equals(refreshHour)) {
						if(borrow) {
							delaySeconds += (24 - currentHour + refreshHour - 1) * 60 * 60;
						}
					}
					else if(currentHour < refreshHour) {
						delaySeconds += (refreshHour - currentHour - (borrow ? 1 : 0)) * 60 * 60;
					}
					else
					{
						delaySeconds += (24 - currentHour + refreshHour - (borrow ? 1 : 0)) * 60 * 60;
					}
					delayMillis = delaySeconds * 1000;
				}
				catch(Exception ex)
				{
					// Any failure, such as "12:30" with only two fields or non-numeric parts,
					// yields -1 and lands in the invalid-time log below.
					delayMillis = -1;
				}
			}
			else
			{
				try
				{
					// A plain value is whole seconds, so "3600" becomes 3,600,000 ms. A
					// non-numeric value gives -1.
					delayMillis = Integer.parseInt(refreshTimeStr)*1000;
				}
				catch (NumberFormatException e) {
					delayMillis = -1;
				}
			}
			// Zero, negative or invalid delays schedule nothing and also leave any previously
			// posted refresh in place.
			if(delayMillis > 0) {
				
				// Set up refresh request:
				final ProvRequest refreshRequest = new ProvRequest();
				refreshRequest.isRefresh = true;
				// Credentials and URL are captured now from the given settings, so the refresh
				// sends these values even if settings change before it runs.
				refreshRequest.username = aFromSettings.getStr(ESetting.ProvisioningUsername);
				refreshRequest.password = aFromSettings.getStr(ESetting.ProvisioningPassword);
				refreshRequest.serverUrl = aFromSettings.getStr(ESetting.ProvisioningRefreshUrl);
				if(refreshRequest.serverUrl == null || refreshRequest.serverUrl.equals(""))
				{
					refreshRequest.serverUrl = aFromSettings.getStr(ESetting.ProvisioningServerUrl);
				}
				//Kick off the refresh task:
				if(mProvRefreshTask != null) {
					mHandler.removeCallbacks(mProvRefreshTask);
				}
				mProvRefreshTask = new Runnable() {
            		public void run() {
            			startProvisioningRequest(refreshRequest);
            		}
            	};
            	
        		mHandler.postDelayed(mProvRefreshTask, delayMillis);
				Log.d(LOG_TAG, "Next provisioning refresh in " + delayMillis/1000 + " seconds");
			}
			else
			{
				Log.e(LOG_TAG, "Invalid refresh time: " + refreshTimeStr);
			}
		}
	}


	/**
	 * Starts an on-demand request and resets the registration backoff. LOGIN is built as a
	 * refresh, so success applies settings without changing login state. REGISTER is sent only
	 * once per cycle, only when no credentials are stored, and only once a push token exists if
	 * one is required.
	 */
	@Override
	public void triggerProvisioningRequest(EProvType aProvisioningRequestType){
		// set retry vars to default
		mRetryBackoff = 2000; // 2 Seconds
		mRetryTimes = 0;
		
		final ProvRequest refreshRequest = new ProvRequest();
		refreshRequest.reqType = aProvisioningRequestType;
		
		if(aProvisioningRequestType == EProvType.LOGIN) {
			Log.d(LOG_TAG, "Provisioning LOGIN");
			refreshRequest.isRefresh = true;
			refreshRequest.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			refreshRequest.password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			refreshRequest.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);
			if(refreshRequest.serverUrl == null || refreshRequest.serverUrl.equals(""))
			{
				refreshRequest.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
			}
		} else if(aProvisioningRequestType == EProvType.REGISTER) {
			Log.d(LOG_TAG, "Device Registration (DR) - "  + ProvisioningCtrl.mDeviceRegistrationState);
			
			// The STARTED state blocks repeat triggers until handleProvisioningResponse resets it
			// on the reply.
			if(ProvisioningCtrl.mDeviceRegistrationState == ProvisioningCtrl.DEVICE_REG_STARTED) {
				Log.d(LOG_TAG, "DR already started. Ignore");
				return;
			}
			
			// Username & password already set. This should not happen. 
			if(!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningUsername)) &&
					!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ProvisioningPassword))) {
				Log.d(LOG_TAG, "Username and password already available. Ignore");
				return;
			}

			String pushToken = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
			if(mSettingsCtrl.getBool(ESetting.DeviceRegNeedsPush) && TextUtils.isEmpty(pushToken)) {
				Log.d(LOG_TAG, "DR requires PUSH. Not ready yet. Ignore for now");
				return;
			}
			
			ProvisioningCtrl.mDeviceRegistrationState = ProvisioningCtrl.DEVICE_REG_STARTED;
			refreshRequest.pushToken = pushToken;

			// Registration goes to its own URL, carries the push token, and sends no password.
			refreshRequest.serverUrl = mSettingsCtrl.getStr(ESetting.DeviceRegistrationUrl);
			refreshRequest.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		}
		
		//Kick off the refresh task:
		this.startProvisioningRequest(refreshRequest);		
	}

	/**
	 * Reprints the masked log chunks of the last finished request, and only when the provisioning
	 * feature is on.
	 */
	@Override
	public void logLastProvisioningResponse()
	{
		if(mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
		{
			if(mLastFinishedProvRequest != null && mLastFinishedProvRequest.responseDataLog != null) {
				Log.d(LOG_TAG, "[Last Acknowledged Provisioning Response]:\n" );
				for(String logStr : mLastFinishedProvRequest.responseDataLog) {
					Log.d(LOG_TAG, logStr);
				}
			}
		}
	}
	
	/**
	 * Requests move through ContactingProvServer, ParsingProvResponse and ApplyingProvData to
	 * Finished. WaitingCallEnd and WaitingNetworkConnection mark parked requests that
	 * onPhoneStateChanged and onDataConnected look for.
	 */
	public enum EProvRequestState {
		Pending,
		ContactingProvServer,
		ParsingProvResponse,
		WaitingLiceseVerification,
		WaitingCallEnd,
		WaitingNetworkConnection,
		ApplyingProvData,
		Finished
	}
	
	/**
	 * One request's inputs and results. It is written on the worker thread by
	 * queryProvisioningServer and read on the main thread after onPostExecute. AsyncTask makes the
	 * background writes visible in onPostExecute.
	 */
	public class ProvRequest {
		public EProvRequestState state = EProvRequestState.Pending;
		public EProvType reqType = EProvType.LOGIN;
		public boolean isRefresh = false;
		public String serverUrl = "";
		public String username = "";
		public String password = "";
		public String pushToken = "";
		public String requestXml = "";
		public String responseData = "";
		public ArrayList<String> responseDataLog = new ArrayList<String>();
		/**
		 * 0 means no status was received, either because the loop ended on an exception or never
		 * ran. -9999 marks a missing activation code.
		 */
		public int httpResponseCode = 0;
		public long provisioningResponseTime = 0;
		public long refreshDelayedTime = 0;
		public boolean httpException = false;
		public boolean xmlParsingException = false;
		public boolean licenseVerificationError = false;
		public boolean refreshScheduled = false;
		public ProvisioningData provisioningData = null;
		
	}
	
	/**
	 * Does the network work and parsing off the main thread and hands the same request object to
	 * handleProvisioningResponse on the main thread.
	 */
	private class ProvAsyncTask extends AsyncTask<ProvRequest, Void, ProvRequest> {
	    @Override
	    protected ProvRequest doInBackground(ProvRequest... params) {
	    	queryProvisioningServer(params[0]);
	        return params[0];
	    }

	    @Override
	    protected void onPostExecute(ProvRequest result) {
	    	handleProvisioningResponse(result);
	    }
	}
	
	/**
	 * Each SIP timer that is 0 after provisioning is replaced with the settings' default value.
	 * Non-zero values, including negative ones, are kept as provisioned.
	 */
	private void checkSipTimers(SettingsUpdateTransaction updateStorage)
	{
		
		if(updateStorage.getInt(ESetting.SipT1Timeout) == 0) {
			updateStorage.set(ESetting.SipT1Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT1Timeout));
		}

		if(updateStorage.getInt(ESetting.SipT2Timeout) == 0) {
			updateStorage.set(ESetting.SipT2Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT2Timeout));
		}

		if(updateStorage.getInt(ESetting.SipT4Timeout) == 0) {
			updateStorage.set(ESetting.SipT4Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT4Timeout));
		}

		if(updateStorage.getInt(ESetting.SipTDTimeout) == 0) {
			updateStorage.set(ESetting.SipTDTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTDTimeout));
		}

		if(updateStorage.getInt(ESetting.SipTCPConnectTimeout) == 0) {
			updateStorage.set(ESetting.SipTCPConnectTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTCPConnectTimeout));
		}

		if(updateStorage.getInt(ESetting.SipTransactionTimeout) == 0) {
			updateStorage.set(ESetting.SipTransactionTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTransactionTimeout));
		}

		if(updateStorage.getInt(ESetting.SipFailoverMinDelay) == 0) {
			updateStorage.set(ESetting.SipFailoverMinDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverMinDelay));
		}
		
		if(updateStorage.getInt(ESetting.SipFailoverAdditionalRandomDelay) == 0) {
			updateStorage.set(ESetting.SipFailoverAdditionalRandomDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverAdditionalRandomDelay));
		}
	}
	
	/**
	 * The state is passed in, not read at delivery time, so each observer gets the value current
	 * when the event was fired.
	 */
	private void fireOnLoginStateChanged(final EProvisioningLoginState aLoginState) {
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver a_observer) {
				a_observer.onProvisioningLoginStateChanged(aLoginState);
			}			
		});
	}
	
	/**
	 * Every event, including success notices such as DeviceRegistrationOk, is stored as the last
	 * error before observers are notified.
	 */
	private void fireOnProvisioningError(final ProvisioningError aError) {
		mLastProvisioningError = aError;
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver a_observer) {
				a_observer.onProvisioningError(aError);
			}			
		});
	}

	/**
	 * Static, so it can be read without a controller instance.
	 */
	public static int getDeviceRegistrationState() {
		return ProvisioningCtrl.mDeviceRegistrationState;
	}
	
	//////////////////////////////////////
	// ILicenseCtrlObserver

	@Override
	public void onLicenseNotAllowed() {
	}

	@Override
	public void onSdkLicenseValidateFailure(String title, String message) {
	}

	//////////////////////////////////////////////
	// IPhoneCtrlObserver
	
	private ProvRequest mCurrentProvRequest;
	
	/**
	 * Detaches on the first phone state change of any kind and retries a parked request. If calls
	 * are still active, handleProvisioningResponse parks it again and reattaches.
	 */
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		phoneCtrl.getObservable().detachObserver(this);
		if(mCurrentProvRequest.state == EProvRequestState.WaitingCallEnd) {
			handleProvisioningResponse(mCurrentProvRequest);
		}
	}

	@Override
	public void OnUIEventCallback(int category, Object[] parameters) {
	}
	@Override
	public void OnDisplayMessage(String aKey) {
	}
	@Override
	public void OnPktLossInfo(int aValue) {
	}
	
	@Override
	public void onPoorNetworkQuality(boolean poor) {
	}
	
	@Override
	public void onCallQualityChanged(int a_quality) {
	}
	
	@Override
	public void OnNewCommLog(ICommLog aCommLog) {
	}
	@Override
	public void OnMissedCall() {
	}
	@Override
	public void OnGoodQualityProven() {
	}
	@Override
	public void OnPowerManagerActivate() {	
	}
	@Override
	public void OnPowerManagerDeactivate() {
	}
	@Override
	public void OnKeyguardEnable() {
	}
	@Override
	public void OnKeyguardDisable() {
	}
	@Override
	public void onIncomingCallUiNeeded() {
	}

	@Override
	public void OnManualHandoff(boolean aToCellular) {
	}
	
	/**
	 * The controller serves as its own actions interface.
	 */
	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean aConnected) {
	}
	
	@Override
	public void OnBluetoothStateChanged(boolean aConnected) {
	}

	@Override
	public void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType atType) {}

	
	/**
	 * Kept only in memory and created on the first save; getCcsOnboardingData returns null for
	 * every key until then.
	 */
	private Map<String, String> mCcsOnboardingData;

	@Override
	public void saveCcsOnboardingData(String key, String value) {
		if( mCcsOnboardingData == null) {
			mCcsOnboardingData = new HashMap<String, String>();
		}
		mCcsOnboardingData.put(key, value);
	}

	@Override
	public String getCcsOnboardingData(String key) {
		return ( mCcsOnboardingData == null ? null : mCcsOnboardingData.get( key ) );
	}

	@Override
	public String getCcsOnboardingURL() {
		// The stored onboarding URL is passed through branded-string lookup before it is returned.
		final String url = mSettingsCtrl.getStr(ESetting.UrlToOnboardingWebPage);
		return LocalString.getBrandedString(url);
	}
	
	@Override
	public String getLocalConnectingPageName() {
		return Utils.getResourceString("LocalConnectingHtmlPage");
	}
	@Override
	public String getLocalFailedToConnectPageName() {
		return Utils.getResourceString("LocalFailedToConnectHtmlPage");
	}
	@Override
	public String getSavedCookies() {
		return mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies);
	}
	/**
	 * A null or blank URL is ignored. If no cookie is found, a cookie manager is created and the
	 * lookup is tried once more, and only a non-null result is stored.
	 */
	@Override
	public void saveAllCookies( String URL, Context c) {
		
		if ( ( URL == null ) || ( URL.trim().length() == 0 ) ) {
			Log.d(LOG_TAG, "saveAllCookies - empty URL");
			return;
		}
		
		String cookie = CookieUtils.getCookies( URL );
		if ( cookie == null ) {
			CookieUtils.createCookieManager( c );
			cookie = CookieUtils.getCookies( URL );
		}
		if( cookie != null ) mSettingsCtrl.set( ESetting.CcsOnboardingCookies, cookie );
	}
	
	@Override
	public void removeAllCookies() {
		CookieUtils.removeAllCookies();
	}
	
	/**
	 * reInit runs only when the flag is set to true; setting it false just records it.
	 */
	@Override
	public void setSkippedLogin( boolean aNewValue ) {
		if ( aNewValue ) {
			mAccountsCtrl.reInit();
		}
		mSkippedLogin = aNewValue;
	}
	
	@Override
	public boolean getSkippedLogin() {
		return mSkippedLogin;
	}
	
	
	/**
	 * Any failure on the way, such as no finished request yet or missing login data, yields NONE,
	 * as does a profile that is neither solo nor managed.
	 */
	@Override
	public EUserType getUserType() {
		EUserType returnUserType;
		String userProfile;
		try {
			userProfile = getLastFinishedProvRequest().provisioningData.getLoginResponse().userProfile;
			if(EUserType.SOLO.getXmlValue().equals(userProfile)){
				returnUserType = EUserType.SOLO;
			} else if (EUserType.MANAGED.getXmlValue().equals(userProfile)){
				returnUserType = EUserType.MANAGED;
			} else {
				returnUserType = EUserType.NONE;
			}
		} catch (Exception e){
			returnUserType = EUserType.NONE;
			Log.w(LOG_TAG, "User profile could not be obtained because of an error.");
		}
		return returnUserType;
	}
	

	/**
	 * Returns false when no cookie is stored. Otherwise it tries to set the cookie, creates a
	 * cookie manager and tries once more if the first attempt fails, and returns that second
	 * result.
	 */
	@Override
	public boolean revertCookies ( String URL, Context c ) {
		
		final String cookie = mSettingsCtrl.getStr( ESetting.CcsOnboardingCookies ).trim();
		if ( cookie.length() > 0 ) {
			if ( !CookieUtils.setCookie(URL, cookie) ) { 
				CookieUtils.createCookieManager( c );
				return CookieUtils.setCookie(URL, cookie);
			}
			return true;
		}
		return false;
	}

	@Override
	public void OnCallDataUpdated(CallData a_callData) {
		
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void OnVQmonAlert(int a_callId, int a_severity, int a_callVQ, String a_info) { }

	@Override
	public ProvRequest getLastLoginProvRequest() {
		return mLastLoginProvRequest;
	}
	
	/**
	 * Set only for first logins in applyProvisioningData, never for refreshes.
	 */
	public void setLastLoginProvRequest(ProvRequest aLastLoginProvRequest) {
		mLastLoginProvRequest = aLastLoginProvRequest;
	}

	@Override
	public ProvRequest getLastFinishedProvRequest() {
		return mLastFinishedProvRequest;
	}
	
	@Override
	public ProvisioningMap getProvMap()
	{
		return mProvMap;
	}
	
	private ProvRequest mLastLoginProvRequest;
	private ProvRequest mLastFinishedProvRequest;

	@Override
	public void OnVQmonServerPostFinished(boolean a_success, Exception e) { }

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onRecordFileDeleted() {}

	/**
	 * Resumes only a parked refresh, and only on a real connection type. The login expiration is
	 * pushed forward by the outage, so parking at T and reconnecting at T+10 min adds 600,000 ms.
	 * With no grace period the expiration is set to 0. The request is then sent directly, without
	 * the connectivity check in startProvisioningRequest.
	 */
	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType aConnType) {

		// check if we were waiting for connection to get provision request. if yes then trigger it
		if( mCurrentProvRequest != null && mCurrentProvRequest.state == EProvRequestState.WaitingNetworkConnection
				&& aConnType != INetworkCtrlObserver.EConnType.None )
		{
			mController.getNetworkCtrl().getObservable().detachObserver(this);

            // add delayed time to login expiration. network down time won't affect login expiration
			int gracePeriod = this.mSettingsCtrl.getInt(ESetting.ProvisioningLoginExpireGracePeriod);
			if (gracePeriod > 0) {
				long refreshDelayedMillis = System.currentTimeMillis() - mCurrentProvRequest.refreshDelayedTime;
				long gracePeriodExpire = this.mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
				mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, gracePeriodExpire+refreshDelayedMillis);
			}
			else {
				mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
			}

			new ProvAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrentProvRequest);
		}
	}

	@Override
	public void onDataDisconnected() {}

	@Override
	public void onConnectionLost(String connType) {}

    /**
     * True only while applyProvisioningData runs. Callers use it together with
     * setCalledReinitDuringProcessing so a reInit requested meanwhile is replayed after the
     * commit.
     */
    public boolean isProcessingResponse() {
	    return mIsProcessingResponse;
    }

	/**
	 * Setting this while processing makes applyProvisioningData call reInit once more after its
	 * commit and then clear the flag.
	 */
	public void setCalledReinitDuringProcessing(boolean calledReinitDuringProcessing) {
		mCalledReinitDuringProcessing = calledReinitDuringProcessing;
	}

	@Override
	public ProvisioningError getLastProvisioningError()
	{
		return mLastProvisioningError;
	}
}
