/*
 * Full-screen, non-cancelable provisioning dialog that hosts a web view for onboarding and turns
 * what the page does into provisioning logins. make() picks the first page: a
 * device-registration-failed URL, a local connecting page while the onboarding URL or a needed
 * password is missing, or the onboarding page itself (the external URL or the local connecting
 * page, per ExternalOnboarding). While it waits, refreshWebView() re-checks the network and the
 * stored credentials every 2 seconds and shows error or connecting pages. Once both username and
 * password are stored, it hands off to ProvisioningDialogManager.doProvisioningLogin(). Page
 * callbacks inject a JavaScript login on truncated flows and schedule a two-minute rebuild through
 * make() while device registration is on. They also intercept a custom scheme, or with external
 * onboarding any other URL, to start a login or a REGISTER request. mOnboardingInProgress, cleared
 * on dismiss, stops the delayed retries.
 */
package com.lanvino.voip.ui.provisioning;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.helpers.JavaScriptInterface;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.lang.ref.WeakReference;
import java.util.Map;

public class CcsOnboardingProvisDialog extends ProvisDialogBase implements
		IWebViewListener,
		DialogInterface.OnDismissListener {
	private static final String LOG_TAG = CcsOnboardingProvisDialog.class.getSimpleName();
	private static final String DEBUG_TAG = LOG_TAG + "-DEBUG";

	private String mOnboardingUrl;
	private String mOnboardingPageUri;
	/**
	 * Set when onPageFinished posts the two-minute rebuild and cleared when that rebuild runs, so
	 * at most one rebuild is pending at a time.
	 */
	private boolean mRetryScheduled;//whether the onboarding retry task has been scheduled

	private TextView mLoginErrorView;
	private WebView mWebView;
	private ProgressBar mProgressBar;

	/**
	 * Counts refresh passes while waiting for credentials: it starts at 1, each 2-second retry
	 * adds one, and it goes back to 1 while there is no network; at 7 (after six retries, about 12
	 * seconds) the activation-failure page replaces the connecting page.
	 */
	private int mRetryCount = 1;

	/**
	 * Records which page the web view was last told to load, so refreshWebView() reloads only when
	 * the wanted page changes; WAIT_FOR_PASS marks the failure page shown after too many retries.
	 */
	private enum EWebviewContent {
		NONE, NO_NETWORK, IN_PROGRESS, WAIT_FOR_PASS, ONBOARDING
	}

	private EWebviewContent mWebViewState = EWebviewContent.NONE;

	private ProvisioningDialogManager mProvisioningDialogManager;
	private boolean mTruncated;
	private Map<String, String> mParameters;
	/**
	 * Limits the injected JavaScript login to one call per onboarding page load; page errors,
	 * back-key dismissal and the two-minute rebuild clear it again.
	 */
	private boolean mJSLoginCalledAlready;
	/**
	 * Cleared by onDismiss, and also by onPageFinished when device registration is off; every
	 * delayed retry checks it before doing anything.
	 */
	private boolean mOnboardingInProgress;

	/**
	 * Builds the UI at once through make(); the dialog is its own dismiss listener, so closing it
	 * by any path stops pending retries.
	 */
	CcsOnboardingProvisDialog(MainActivity mainAct,
							  ProvisioningDialogManager provisioningDialogManager,
							  boolean isTruncated,
							  Map<String, String> parameters) {
		super(mainAct, R.style.ThemeBorderLessDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProvisioningDialogManager = provisioningDialogManager;
		mTruncated = isTruncated;
		mParameters = parameters;
		mJSLoginCalledAlready = false;
		mOnboardingInProgress = true; // true when dialog is open
		setOnDismissListener(this);
		make();
	}

	/**
	 * Can run again from the two-minute rebuild, so each call re-inflates the layout, re-reads the
	 * URL settings and posts another progress-hiding task.
	 */
	@SuppressLint("AddJavascriptInterface")
	private void make() {
		final View layout = View.inflate(mMainActivity, R.layout.ccs_onboarding_provis_dlg, null);
		final int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		final int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		// Sizing the layout to the full display makes the borderless dialog cover the activity.
		layout.setMinimumHeight(screenHeight);
		layout.setMinimumWidth(screenWidth);
		setContentView(layout);
		// With cancel disabled, the back key does not close the dialog by default; onKeyDown
		// decides what back does.
		setCancelable(false);


		// A non-empty onboarding URL in the launch parameters takes precedence over the
		// UrlToOnboardingWebPage setting.
		if (mParameters != null && !TextUtils.isEmpty(mParameters.get(GlobalConstants.ONBOARDING_URL_TAG))) {
			mOnboardingUrl = mParameters.get(GlobalConstants.ONBOARDING_URL_TAG);
		} else {
			mOnboardingUrl = Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage);
		}
		mOnboardingUrl = LocalString.getBrandedString(mOnboardingUrl);

		// Exposed to page scripts under the name AndroidLink further down.
		final JavaScriptInterface androidLink = new JavaScriptInterface(
				mMainActivity.getApplicationContext(), mOnboardingUrl);

		mWebView = (WebView) findViewById(R.id.webView_ccsOnboarding);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setBackgroundResource(R.drawable.splash_bkg);
		mLoginErrorView = (TextView)findViewById(R.id.tvProvisLoginError_ccsOnboarding);
		mProgressBar = (ProgressBar) findViewById(R.id.ccs_onboarding_progress_bar);

		// Hides the progress bar after 10 seconds whatever the page state; the task holds only
		// weak references to the handler and the bar.
		Handler handler = new Handler();
		ProgressHiderTask progressHiderTask = new ProgressHiderTask(handler, mProgressBar);
		handler.postDelayed(progressHiderTask, 10000);

		//set error msg in case there was one set before
		if (TextUtils.isEmpty(mLoginError)) {
			mLoginErrorView.setVisibility(View.GONE);
		} else {
			mLoginErrorView.setText(mLoginError);
			//make the error message visible.
			mLoginErrorView.setVisibility(View.VISIBLE);
		}

		mWebView.setController(BriaVoipService.get().GetController());
		mWebView.setWebViewListener(this);
		mWebView.clearCache(true);

		mWebView.addJavascriptInterface(androidLink, "AndroidLink");

		final boolean externalOnboarding = Controllers.get().settings.getBool(ESetting.ExternalOnboarding);
		// With ExternalOnboarding off, the local connecting page is loaded instead of the
		// onboarding URL.
		mOnboardingPageUri = externalOnboarding ? mOnboardingUrl : mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);

		debug("URL to Onboarding Web Page: " + mOnboardingPageUri + ", Device registration state: " +
				ProvisioningCtrl.getDeviceRegistrationState());

		//Skip device registration for processing onboarding when device is in Registration Failed state
		if (ProvisioningCtrl.getDeviceRegistrationState() == ProvisioningCtrl.DEVICE_REG_FAILED) {
			// This URL replaces the choice above and skips the wait for credentials below.
			mOnboardingPageUri = Controllers.get().settings.getStr(ESetting.DeviceRegistrationFailedUrl);
			mOnboardingPageUri = LocalString.getBrandedString(mOnboardingPageUri);
			debug("Device registration failed. Onboarding URI: " + mOnboardingPageUri);
		} else {
			debug("Device registration passed. Onboarding URI: " + mOnboardingPageUri);

			// With device registration on, the dialog waits on the connecting page until a raw
			// onboarding URL exists and, if that URL holds a ${password} placeholder, until a
			// provisioning password is stored.
			if (Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration)) {
				String unbrandedOnboardingUrl;
				if (mParameters != null && !TextUtils.isEmpty(mParameters.get(GlobalConstants.ONBOARDING_URL_TAG))) {
					unbrandedOnboardingUrl = mParameters.get(GlobalConstants.ONBOARDING_URL_TAG);
				} else {
					unbrandedOnboardingUrl = Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage);
				}

				//onboarding URL not known yet, or it needs a password that has not arrived yet:
				//show the connecting page and wait for device registration
				if (TextUtils.isEmpty(unbrandedOnboardingUrl) ||
						(unbrandedOnboardingUrl.contains("${password}") &&
								TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.ProvisioningPassword)))) {
					Log.i(LOG_TAG, "Waiting for device registration...");
					mWebView.loadUrl(mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage));
					mWebViewState = EWebviewContent.IN_PROGRESS;
					// Starts the 2-second polling loop; the return keeps the onboarding page from
					// loading here, and refreshWebView takes over.
					refreshWebView();
					return;
				}
			}
		}

		mWebView.loadUrl(mOnboardingPageUri);
		mWebViewState = EWebviewContent.ONBOARDING;

	}

	/**
	 * Runs one polling pass: it first picks a page from the network state and mRetryCount, then
	 * checks the stored credentials. With both username and password set, it calls
	 * doProvisioningLogin(); with only the password set, it loads the onboarding page; otherwise
	 * it calls itself again after 2 seconds. Example: network up, no credentials, mRetryCount 3
	 * gives the connecting page and a new retry, and on the pass where the count reaches 7 the
	 * failure page loads once. If the service or controller is missing, it does nothing and
	 * schedules nothing.
	 */
	private void refreshWebView() {
		final BriaVoipService briaVoipService = BriaVoipService
				.get();
		if (briaVoipService != null) {
			final IController controller = briaVoipService
					.GetController();
			if (controller != null) {
				if (noNetwork(controller)) {
					// The state check keeps the error page and the toast from repeating on every
					// 2-second pass.
					if (mWebViewState != EWebviewContent.NO_NETWORK) {
						String errorUrl = (mMainActivity.getResources()
								.getString(R.string.LocalFailedToConnectHtmlPage));
						errorUrl = LocalString.getBrandedString(errorUrl);
						mWebView.loadUrl(errorUrl);
						CustomToast
								.makeCustText(
										mMainActivity,
										mMainActivity
												.getResources()
												.getString(
														R.string.tNoDataNetworkAvailable),
										Toast.LENGTH_LONG).show();

						mWebViewState = EWebviewContent.NO_NETWORK;
					}
					// Restarting at 1 gives a fresh set of retries once the network returns.
					mRetryCount = 1;
				} else {
					if (mRetryCount > 6) {
						String errorInfo = Controllers.get().settings.getStr(ESetting.provisionOnBoardActivationFailureUrl);
						// Falls back to the local failed-to-connect page when no
						// activation-failure URL is configured.
						if (TextUtils.isEmpty(errorInfo)) {
							errorInfo = (mMainActivity.getResources()
									.getString(R.string.LocalFailedToConnectHtmlPage));
						}

						errorInfo = LocalString.getBrandedString(errorInfo);

						// Loaded once; later passes with the count still above 6 leave the page as
						// it is.
						if (mWebViewState != EWebviewContent.WAIT_FOR_PASS) {
							mWebView.loadUrl(errorInfo);
							mWebViewState = EWebviewContent.WAIT_FOR_PASS;
						}
					} else {
						if (mWebViewState != EWebviewContent.IN_PROGRESS) {
							mWebView.loadUrl(mMainActivity
									.getResources()
									.getString(
											R.string.LocalConnectingHtmlPage));
							mWebViewState = EWebviewContent.IN_PROGRESS;
						}
					}
				}
				if(TextUtils.isEmpty(Controllers.get().settings
						.getStr(ESetting.ProvisioningUsername))
						|| TextUtils.isEmpty(Controllers.get().settings
						.getStr(ESetting.ProvisioningPassword))) {

					if(!TextUtils.isEmpty(Controllers.get().settings
							.getStr(ESetting.ProvisioningPassword))) {
						// only the password is set, direct the user
						// to the on-board page
						mOnboardingUrl = Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage);
						if (mParameters != null && !TextUtils.isEmpty(mParameters.get(GlobalConstants.ONBOARDING_URL_TAG))) {
							mOnboardingUrl = mParameters.get(GlobalConstants.ONBOARDING_URL_TAG);

						}
						mOnboardingUrl = LocalString.getBrandedString(mOnboardingUrl);
						if(mOnboardingUrl.contains("null")) {
							mOnboardingUrl = LocalString.getBrandedString(mMainActivity.getUIController()
									.getSettingsUICBase().getUICtrlEvents().
											getStr(ESetting.UrlToOnboardingWebPage));
						}
						final boolean externalOnboarding = Controllers.get().settings.getBool(ESetting.ExternalOnboarding);
						mOnboardingPageUri = externalOnboarding ? mOnboardingUrl : mMainActivity.getResources().getString(R.string.LocalConnectingHtmlPage);
						debug("UrlToOnboardingWebPage=" + mOnboardingPageUri);
						mWebView.loadUrl(mOnboardingPageUri);
						mWebViewState = EWebviewContent.ONBOARDING;

					} else {
						// A retry that fires after dismissal, or after a page finished with device
						// registration off, returns at once because both clear
						// mOnboardingInProgress.
						Threading.executeOnMainThreadDelayed(
								new Runnable() {

									@Override
									public void run() {
										if (!mOnboardingInProgress) {
											return;
										}
										mRetryCount++;
										refreshWebView();
									}
								}, 2000);
					}
				} else {
					// if user and password were set then call the login method
					mProvisioningDialogManager.doProvisioningLogin();
				}
			}
		}
	}

	/**
	 * Both None and Initial count as no network, so a connection status that is not yet known also
	 * shows the failed-to-connect page.
	 */
	private boolean noNetwork(IController aController) {
		return aController.getNetworkCtrl()
				.getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None
				|| aController.getNetworkCtrl()
				.getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.Initial;
	}

	/**
	 * Re-applies the shared static login error, which setError may have changed since make(), then
	 * reloads the current page.
	 */
	@Override
	ProvisDialogBase refresh() {
		Log.d(LOG_TAG, "CcsOnbardProvisDlg::refresh() called");
		if (TextUtils.isEmpty(mLoginError)) {
			mLoginErrorView.setVisibility(View.GONE);
		} else {
			mLoginErrorView.setText(mLoginError);
			mLoginErrorView.setVisibility(View.VISIBLE);
		}
		mWebView.reload();
		return this;
	}

	/**
	 * A first back press (repeats are ignored) either closes the dialog and falls back to
	 * doProvisioningLogin, or exits the app. Closing is allowed when onboarding is not forced and
	 * this dialog is still in progress, or when a brand check in Utils passes. Even then the press
	 * is ignored while external onboarding is on and marked in progress in settings. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d(LOG_TAG, "CcsOnbardProvisDlg::onKeyDown() pressed BACK key");
			final boolean forceOnboarding = Controllers.get().settings
					.getBool(ESetting.OnboardingForce);
			final boolean externalOnboarding = Controllers.get().settings.getBool(ESetting.ExternalOnboarding);
			boolean onboardingInProgress = Controllers.get().settings.getBool(ESetting.OnboardingInProgress);
			if ((!forceOnboarding && mOnboardingInProgress) || // dismiss onboarding dialog in case onboarding is not mandatory and onboarding is already in progress
					Utils.isRogersAny()) {
				if (onboardingInProgress && externalOnboarding) {
					Log.d(LOG_TAG, "onKeyDown. Ignore");
				} else {
					Controllers.get().settings.set(ESetting.OnboardingInProgress, false);
					dismiss();
					mOnboardingInProgress = false; // after dismissing dialog
					mTruncated = false;
					mJSLoginCalledAlready = false;
					// Login runs only after the dialog flags are reset.
					mProvisioningDialogManager.doProvisioningLogin();
				}
			} else {
				Log.d(LOG_TAG, "onKeyDown. exitApp");
				exitApp();
			}
			// BACK is consumed in every branch, so the default back handling never runs.
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	@Override
	public void onPageLoadProgress(int progress) {

	}

	@Override
	public void onPageStarted(String aUrl) {

	}

	/**
	 * When the finished URL equals the branded onboarding URL and the flow is truncated, injects
	 * one login call with the stored credentials. With device registration off, this ends the
	 * in-progress state. With it on and the onboarding page showing, it posts a single rebuild two
	 * minutes later that reruns make() if the dialog is still open.
	 */
	@Override
	public void onPageFinished(String aUrl, String title) {
		// Same URL choice as make(): a launch parameter overrides the setting.
		String tempUrl = Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage);
		if (mParameters != null && !TextUtils.isEmpty(mParameters.get(GlobalConstants.ONBOARDING_URL_TAG))) {
			tempUrl = mParameters.get(GlobalConstants.ONBOARDING_URL_TAG);

		}
		tempUrl = LocalString.getBrandedString(tempUrl);
		// Compared with equals, so any difference, such as a redirect target, skips the login
		// call.
		if (aUrl.equals(tempUrl)) {
			if (mTruncated && !mJSLoginCalledAlready) {
				final String userName = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
				final String password = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
				// CTN comes from the launch parameters; a missing value becomes an empty third
				// argument.
				String ctn = mParameters != null ? mParameters.get("CTN") : null;
				if (ctn == null) {
					ctn = "";
				}
				Log.i(LOG_TAG, "javascript:login was called with ctn= " + ctn);
				// Each value is escaped into a single-quoted literal, e.g. O'Neil becomes O\'Neil,
				// so it cannot end the string early.
				mWebView.loadUrl("javascript:login('" + escapeJsString(userName) + "','" + escapeJsString(password)
						+ "','" + escapeJsString(ctn) + "')");
				Log.i(LOG_TAG, "javascript:login function call limiter flag set to true");
				mJSLoginCalledAlready = true;
			}
		}
		if (!Controllers.get().settings.getBool(ESetting.FeatureDeviceRegistration)) {
			mOnboardingInProgress = false; // onboarding page is already loaded
		} else {
			Log.d(LOG_TAG, "Check state: " + mOnboardingInProgress + " " + mRetryScheduled + " mWebViewState=" + mWebViewState);
			// mRetryScheduled keeps repeated page loads from stacking several rebuild tasks.
			if (mWebViewState == EWebviewContent.ONBOARDING && mOnboardingInProgress && !mRetryScheduled) {
				Threading.executeOnMainThreadDelayed(new Runnable() {
					@Override
					public void run() {
						if (mOnboardingInProgress) {
							mJSLoginCalledAlready = false;
							mOnboardingInProgress = true;
							// The rebuild re-inflates the layout and reloads the chosen page,
							// starting the whole flow over.
							make();
							mRetryScheduled = false;
						}

					}
				}, 2 * 60000);
				mRetryScheduled = true;
			}
		}
	}

	// Escapes a value so it can be embedded in a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		if (value == null) {
			return "null";
		}
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Replaces a failed load with an error page: the activation-failure URL when the network is up
	 * and that URL is set, otherwise the local failed-to-connect page. When the controller is
	 * available, it also re-arms the JavaScript login for the next onboarding load. It reports the
	 * error as handled in every case.
	 */
	@Override
	public boolean onPageError() {
		boolean isHandled = true;
		final BriaVoipService briaVoipService = BriaVoipService
				.get();
		if (briaVoipService != null) {
			final IController controller = briaVoipService
					.GetController();
			if (controller != null) {
				String errorUrl = null;
				if (!noNetwork(controller)) {
					errorUrl = Controllers.get().settings.getStr(ESetting.provisionOnBoardActivationFailureUrl);
				}

				if (TextUtils.isEmpty(errorUrl)) {
					errorUrl = (mMainActivity.getResources()
							.getString(R.string.LocalFailedToConnectHtmlPage));
				}
				errorUrl = LocalString.getBrandedString(errorUrl);
				mWebView.loadUrl(errorUrl);
				Log.i(LOG_TAG, "javascript:login function call limiter flag set to false");
				mJSLoginCalledAlready = false;
			}

		}
		return isHandled;
	}

	@Override
	public HttpRequestParams handleHTTPAuth(String aUrl) {
		return null;
	}

	/**
	 * Returns true to stop the web view from loading a URL that this dialog handles itself. A URL
	 * is intercepted when its scheme matches UrlSchemeToIntercept, or, with external onboarding,
	 * when it differs from mOnboardingUrl ignoring case. Credentials come from its username and
	 * password query parameters, or from settings when the username is empty. With both present it
	 * logs in; otherwise only the custom scheme triggers a REGISTER request.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(String aUrl) {
		boolean ret = false;

		Uri uri = null;
		String protocol = null;
		try {
			uri = Uri.parse(aUrl);
			protocol = uri.getScheme();
		} catch (Exception e) {
			Log.w(LOG_TAG,
					"WebViewClient - not a link: "
							+ aUrl);
		}
		if (uri != null && protocol != null) {
			debug("uri: " + uri.toString() + " protocol: "
					+ protocol);
// for usual onboarding do custom schema check
			final boolean cpcprov = mMainActivity.getResources().getString(
					R.string.UrlSchemeToIntercept).equalsIgnoreCase(protocol);
			// with external onboarding, intercept any URL other than the onboarding page
			final boolean externalOnboarding = Controllers.get().settings.getBool(ESetting.ExternalOnboarding);
			// Example: with external onboarding on, a link to another page that carries username
			// and password parameters logs in; without them and without the custom scheme, it
			// still loads normally.
			if (cpcprov || (externalOnboarding && !aUrl.equalsIgnoreCase(mOnboardingUrl))) {
				debug("intercepted scheme uri is " + uri.toString());
				String tempName = uri.getQueryParameter("username");
				String tempPwd = uri.getQueryParameter("password");

				// The query password is discarded along with the empty username; both are then
				// read from settings.
				if (TextUtils.isEmpty(tempName)) {
					tempName = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
					tempPwd = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
				}

				final String usrName = tempName;
				final String pswd = tempPwd;
				final String provisioningServerUrl = Controllers.get().settings.getStr(ESetting.ProvisioningServerUrl);
				debug("username = " + usrName + " url = " + provisioningServerUrl);

				if (!TextUtils.isEmpty(usrName) && !TextUtils.isEmpty(pswd)) {
					final IProvisioningUiCtrlActions mProvisioningUICtrl = mMainActivity
							.getUIController().getProvisioningUICBase().getUICtrlEvents();
					// A positive delay shows a progress dialog first, e.g. 3 seconds gives a 3000
					// ms wait before logIn; zero or a negative value logs in at once.
					final int onboardingDelaySeconds = Controllers.get().settings.getInt(ESetting.OnboardingDelaySeconds);
					if (onboardingDelaySeconds > 0) {
						mProvisioningDialogManager.showProgressDialogForOnboarding();
						Threading.executeOnMainThreadDelayed(new Runnable() {
																 @Override
																 public void run() {
																	 mProvisioningDialogManager.dismissProgressDialogForOnboarding();
																	 mProvisioningUICtrl.logIn(usrName, pswd,
																			 provisioningServerUrl, true);
																	 mProvisioningDialogManager.doProvisioningLogin();
																 }
															 },
								onboardingDelaySeconds * 1000);
					} else {
						mProvisioningUICtrl.logIn(usrName, pswd,
								provisioningServerUrl, true);
						mProvisioningDialogManager.doProvisioningLogin();
					}

					ret = true;
				} else {
					Log.i("TAG","Do device registration - " + cpcprov);
					if (cpcprov) {
						Controllers.get().provisioning
								.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
						// Only the custom scheme starts registration; an external-onboarding link
						// without credentials returns false.
						ret = true;
					}
				}
			}
		} else {
			debug("uri is null? " + (uri == null)
					+ " protocol=" + protocol);
		}
		return ret;
	}

	@Override
	public void onRedirect(String aUrl) {

	}

	public boolean isTruncated() {
		return mTruncated;
	}

	/**
	 * Covers every dismissal path, so pending 2-second and two-minute retries stop when they next
	 * run.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		mOnboardingInProgress = false;
	}

	/**
	 * Writes only when ClientConfig reports debug mode, under a tag separate from LOG_TAG.
	 */
	private void debug(final String msg) {
		if (ClientConfig.get().isDebugMode()) {
			Log.d(DEBUG_TAG, msg);
		}
	}

	/**
	 * Holds weak references, so the delayed task keeps neither the handler nor the progress bar
	 * alive; when it runs, it posts the hide step to the same handler again.
	 */
	private static class ProgressHiderTask implements Runnable {
		private WeakReference<Handler> mHandlerWeakReference;
		private WeakReference<ProgressBar> mProgressBarWeakReference;

		ProgressHiderTask(Handler handler, ProgressBar progressBar) {
			mHandlerWeakReference = new WeakReference<>(handler);
			mProgressBarWeakReference = new WeakReference<>(progressBar);
		}

		@Override
		public void run() {
			if (mHandlerWeakReference.get() != null) {
				mHandlerWeakReference.get().post(new Runnable() {
					@Override
					public void run() {
						if (mProgressBarWeakReference.get() != null) {
							mProgressBarWeakReference.get().setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}
}
