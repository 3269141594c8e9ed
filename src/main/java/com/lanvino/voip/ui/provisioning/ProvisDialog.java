/*
 * Shows the full-screen provisioning login dialog: it collects a username, password, server URL
 * and remember-me choice, then hands them to the provisioning controller. The constructor reads
 * settings and GUI visibility keys, and create() wires every view listener once. refresh() is
 * called afterwards to reload saved credentials and apply the per-key visibility rules. When login
 * text masking is on, the username and password fields show placeholder characters, and the real
 * values live in mUsername and mPassword, which EditTextMasker observers keep up to date through
 * update(). A long press on the login button uploads the log file instead of logging in, and two
 * label-tap counters arm a hidden login path with a fixed server URL.
 */
package com.lanvino.voip.ui.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.EditTextMasker;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public class ProvisDialog extends ProvisDialogBase implements Observer {
	private static final String LOG_TAG = "ProvisDialog";
	private static final String USERNAME_OBSERVABLE_TAG = "username";
	private static final String PASSWORD_OBSERVABLE_TAG = "password";
	/**
	 * Compared with the difference of two Utils.getTimer() readings in onTouch, so it must be in
	 * the same unit that timer returns.
	 */
	private static final double loginButtonLongPressPeriod = 5.0; // PRESS
																	// HOLD /
																	// LONG
																	// PRESS
																	// BUTTON
																	// FOR
																	// THIS
																	// MUCH
																	// SECONDS

	private double loginButtonTouchDownTime = 0.0;
	/**
	 * Set by the touch listener and read by the click listener that fires after it; it is cleared
	 * only inside onClick, so a detected long press turns the next login click into a log upload.
	 */
	private boolean loginButtonLongPress = false;

	/**
	 * Taps on the password label and the username label; three password taps followed by exactly
	 * three username taps leave both at 3, which arms the hidden login in onClick.
	 */
	private int mUserNameClickCounter = 0, mPasswordClickCounter = 0;
	private EditText mViewUsername, mViewPassword, mViewProvisioningUrl;
	private Spinner mLoginSpinner;
	private CheckBox mViewRememberMeCheck;
	private ViewGroup mViewGrpProvUrl;
	private Button mBtnLogin, mBtnCreateNewAccount, mBtnSkip;
	private TextView mForgotTv, mForgotUsernameTv, mForgotSlashTv,
					 mForgotPasswordTv, mUserNameTv, mPasswordTv;
	private LinearLayout mRegisterAccount;
	private TextView mRegisterAcctLink, mBuildVersion;
	private View mLoginBtnSeparator;
	private ImageView mLogoImage;
	private TextView mErrorMessage;
	private String mVersionName, mBuildVersionText;
	/**
	 * Read once in the constructor from FeatureLoginTextMasking; when true, the EditTexts show
	 * placeholders and mUsername and mPassword hold the values that are actually sent or saved.
	 */
	private boolean mPasswordMasking;
	/**
	 * Real credentials while masking is on; filled from saved settings in refresh() and from
	 * masker notifications in update(), and read back by the login click and by Back.
	 */
	private String mUsername, mPassword;

	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IProvisioningUiCtrlActions mProvUiCtrl;
	private IGuiKey mServerUrlGuiKey, mSkipButtonGuiKey, mForgotUsernameGuiKey,
					mForgotPasswordGuiKey, mProvisioningRememberMeGuiKey,
					mRegisterAcctGuiKey;
	/**
	 * Receives the skip and onboarding requests and is told when login is skipped.
	 */
	private ProvisioningDialogManager mProvDlgMgr;

	public ProvisDialog(final MainActivity mainAct, ProvisioningDialogManager provDlgMgr) {
		super(mainAct, R.style.ThemeBorderLessDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl = mainAct.getUIController().getProvisioningUICBase().getUICtrlEvents();

		// GUI keys are looked up by name once here, and refresh() and the login click then query
		// their current EGuiVisibility; a null visibility leaves the related views as the layout
		// defines them.
		mServerUrlGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
		mSkipButtonGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
		mForgotUsernameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
		mForgotPasswordGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
		mProvisioningRememberMeGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
		mRegisterAcctGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");

		mProvDlgMgr = provDlgMgr;

		// mBuildVersionText extends the version with the build revision; the skip, forgot and
		// register handlers put it into the version label while hiding that label.
		mVersionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
		mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
		mPasswordMasking = mSettingsUiCtrl.getBool(ESetting.FeatureLoginTextMasking);

		// Must run last, because create() uses the controllers, GUI keys and version strings set
		// above.
		create(mainAct);
	}

	private void create(final MainActivity mainAct) {
		View view = View.inflate(mMainActivity, R.layout.provisioning_login, null);

		int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
		int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
		// The minimum size is set to the screen size so the borderless dialog covers the whole
		// display.
		view.setMinimumHeight(screenHeight);
		view.setMinimumWidth(screenWidth);

		setContentView(view);
		// Not cancelable, so the default Back-key cancel never closes the dialog; Back is handled
		// in onKeyDown instead.
		setCancelable(false);

		String versionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
		mBuildVersion = (TextView) findViewById(R.id.version_buildVersion);
		mBuildVersion.setText(versionName);
		// When login was skipped earlier, the dialog closes at once and the navigation screen is
		// shown; the views below are not looked up in that case.
		boolean skipped = mProvUiCtrl.getSkippedLogin();
		if (skipped) {
			Log.d(LOG_TAG, "Skipped login");
			dismiss();
			mProvDlgMgr.loginSkipped();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
			mPasswordClickCounter = 0;
			mBuildVersion.setText(mBuildVersionText);
			mBuildVersion.setVisibility(View.GONE);
		} else {
			// The server-choice spinner is wired only when a second provisioning URL is
			// configured; refresh() fills it under the same condition.
			if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))) {
				mLoginSpinner = (Spinner)findViewById(R.id.provisioning_loginSpinner);
				mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
						// Position 0 stores the default first URL and position 1 the default
						// second URL into ProvisioningServerUrl, and the URL field is then
						// refreshed from that setting, so the spinner overrides whatever was typed
						// there.
						if (position == 0) {
							mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
						} else if (position == 1) {
							mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond));
						}
						mViewProvisioningUrl.setText(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl));
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
			}

			mViewRememberMeCheck = (CheckBox) findViewById(R.id.provisioning_login_remember_me);

			mViewUsername = (EditText) findViewById(R.id.provisioning_login_username);
			mViewPassword = (EditText) findViewById(R.id.provisioning_login_password);
			mViewProvisioningUrl = (EditText) findViewById(R.id.provisioning_login_url);
			mViewGrpProvUrl = (ViewGroup) findViewById(R.id.provisioning_login_url_vg);
			mErrorMessage = (TextView) findViewById(R.id.provisioning_loginError);

			// Under an MDM copy/paste restriction, all three input fields are blocked from copying
			// and pasting.
			if (MdmUtils.isCopyPasteRestricted()){
				MdmUtils.blockCopyPasteOnEditText(mViewPassword);
				MdmUtils.blockCopyPasteOnEditText(mViewUsername);
				MdmUtils.blockCopyPasteOnEditText(mViewProvisioningUrl);
			}

			// This button has extra functionality
			// --> PRESS HOLD / LONG PRESS BUTTON (in onTouch method) TRIGERRS LOG FILE UPLOAD
			mBtnLogin = (Button) findViewById(R.id.provisioning_login_login_btn);
			mBtnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "Login onClick");
					// Clearing the expiration and the previous error before each attempt keeps a
					// stale message from surviving a new try.
					mSettingsUiCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
					mLoginError = "";
					// Resetting the touch timestamp makes any later MOVE or UP events of this
					// gesture stop measuring, so one press cannot be counted twice.
					loginButtonTouchDownTime = 0.0; // reset that
					// onClick comes after the onTouch method
					if (loginButtonLongPress) {
						// The flag is cleared first so the next normal click logs in again; with
						// it set, the click only uploads the log file and sends no credentials.
						loginButtonLongPress = false;
						IUIController uic = mMainActivity.getUIController();
						INotificationsUiController stb = uic.getStatusBarUICBase().getUICtrlEvents();
						BriaSendLog bsl = new BriaSendLog(mMainActivity, uic, stb, true);
						bsl.uploadFile();
					} else {
						// Fallback for masking mode: if no masker notification or saved value
						// filled a field, the visible text is used; the username is trimmed here,
						// and the password is trimmed later at the logIn call.
						if (mPasswordMasking) {
							if (mUsername == null || mUsername.isEmpty())
								mUsername = mViewUsername.getText().toString().trim();
							if (mPassword == null || mPassword.isEmpty())
								mPassword = mViewPassword.getText().toString();
						}

						CharSequence username = mPasswordMasking ? mUsername : mViewUsername.getText();
						CharSequence password = mPasswordMasking ? mPassword : mViewPassword.getText();
						CharSequence provisioningUrl = mViewProvisioningUrl.getText();
						boolean rememberMe = mViewRememberMeCheck.isChecked();

						// Remember-me is forced on when its checkbox is hidden and auto-login is
						// configured, or whenever FeatureProvisioningOnce is set, regardless of
						// the checkbox state.
						EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
						if (guiVis != null) {
							if (guiVis == EGuiVisibility.Hidden) {
								if (mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin)) {
									rememberMe = true;
								}
							}
						}

						if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
							rememberMe = true;
						}

						Log.d(LOG_TAG, "ProvisioningUrl " + provisioningUrl);
						Log.d(LOG_TAG, "RememberMe " + rememberMe);
						// The username is checked before the password, so with both empty only the
						// name prompt is shown; in either error case no login call is made.
						if (username.length() <= 0) {
							mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
							mErrorMessage.setVisibility(View.VISIBLE);
							mErrorMessage.setText(mLoginError);
						} else if (password.length() <= 0) {
							mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
							mErrorMessage.setVisibility(View.VISIBLE);
							mErrorMessage.setText(mLoginError);
						} else {
							/** Hidden option to log in against the staging URL **/
							if ((mPasswordClickCounter == 3) && (mUserNameClickCounter == 3)) {
								// Armed by the label-tap sequence: e.g. three password-label taps
								// and then three username-label taps leave both counters at 3.
								// This path goes straight to the provisioning controller with a
								// fixed URL, always passes false for the fourth argument instead
								// of the remember-me value, and passes an extra true.
								provisioningUrl = "https://staging.example/login";
								Controllers.get().provisioning.logIn(username.toString().trim(),
										password.toString().trim(),
										provisioningUrl.toString().trim(),
										false, true);
							} else {
								// Normal path: every value is trimmed before being passed to the
								// UI controller, including the URL chosen by the spinner or typed
								// by hand.
								mProvUiCtrl.logIn(
										username.toString().trim(),
										password.toString().trim(),
										provisioningUrl.toString().trim(),
										rememberMe);
							}
						}
						// Both counters are reset after any login attempt, including a failed
						// validation, so the hidden path has to be armed again each time.
						mPasswordClickCounter = 0;
						mUserNameClickCounter = 0;
						mBuildVersion.setVisibility(View.VISIBLE);
					}
				}
			});

			mBtnLogin.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false at the end lets the button keep its normal click handling,
					// so onClick still runs after ACTION_UP and sees the flag set here.
					final int action = event.getAction();
					boolean longPress = false;

					// PRESS HOLD / LONG PRESS BUTTON FOR #loginButtonLongPressPeriod# MUCH SECONDS
					if (action == MotionEvent.ACTION_DOWN) {
						// Marks the start of a press; a positive value means a measurement is
						// running.
						loginButtonTouchDownTime = Utils.getTimer();
					}
					else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE)
								&& loginButtonTouchDownTime > 0.0) {
						// ACTION_UP shall follow ACTION_DOWN,
						// -> But some device may generate also ACTION_MOVE between these two.
						longPress = Utils.getTimer() - loginButtonTouchDownTime >= loginButtonLongPressPeriod;
						// The measurement ends once a long press is detected or the finger lifts;
						// e.g. with the down time at 10.0 and a MOVE at 15.2, 5.2 >= 5.0 flags a
						// long press, and the later UP measures nothing because the timestamp is
						// 0.
						if (longPress || action == MotionEvent.ACTION_UP)
							loginButtonTouchDownTime = 0.0; // the measurement ends here
					}
					if (longPress) {
						loginButtonLongPress = true;
						Log.d(LOG_TAG, "Login onTouch - long press gesture detected");
					}
					// The long press is only recorded here; the log upload itself happens in
					// onClick.
					return false; // let onClick to handle stuff
				};
			});

			mLoginBtnSeparator = findViewById(R.id.provisioning_login_btn_separator);
			// Skipping dismisses the dialog, notifies the manager and shows the navigation screen,
			// the same steps create() and refresh() take when login was already skipped.
			mBtnSkip = (Button) findViewById(R.id.provisioning_login_skip_btn);
			mBtnSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG_TAG, "Skip onClick");
					dismiss();
					mProvDlgMgr.loginSkipped();
					((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
					mPasswordClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
				}
			});

			mBtnCreateNewAccount = (Button) findViewById(R.id.btnCreateNewAccount_provisioningLogin);
			mBtnCreateNewAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The create-account button always starts onboarding, whatever
					// FeatureOnboarding is set to.
					mProvDlgMgr.doOnboarding(false, null);
				}
			});
			// When this flag is set, the forgot texts keep their layout text and the learn-more
			// text is not turned into a link; clicks are still handled by the listeners below.
			boolean unlinkifyHyperTextOnProvisDlg = mSettingsUiCtrl.getBool(ESetting.UnlinkifyHypertextOnProvisDlg);
			mForgotTv = (TextView) findViewById(R.id.htmlText1_tv1_provisioningLogin);
			// A trailing space separates the leading prompt from the forgot-username text that
			// follows it.
			mForgotTv.setText(mForgotTv.getText() + " ");
			mForgotSlashTv = (TextView) findViewById(R.id.htmlText1_tv3_provisioningLogin);
			mForgotUsernameTv = (TextView) findViewById(R.id.htmlText1_tv2_provisioningLogin);
			if (!unlinkifyHyperTextOnProvisDlg ){
				// The anchor has an empty href only so the text is styled as a link; the click
				// listener opens the real URL.
				mForgotUsernameTv.setText(Html.fromHtml("<a href=\"\">"+ mMainActivity.getString(R.string.tHtmlText1_tv2Content)+"</a>"));
			}

			// ${langCode} is replaced with the device language code, e.g. "de" on a
			// German-language device; the URL is read once here, so later changes to the setting
			// are not picked up until the dialog is created again.
			final String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());

			mForgotUsernameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPasswordClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
					Uri uri = Uri.parse(usernameUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mMainActivity.startActivity(intent);
				}
			});

			mForgotPasswordTv = (TextView) findViewById(R.id.htmlText1_tv4_provisioningLogin);
			if (!unlinkifyHyperTextOnProvisDlg ){
				mForgotPasswordTv.setText(Html.fromHtml("<a href=\"\">"+ mMainActivity.getString(R.string.tHtmlText1_tv4Content)+"</a>"));
			}

			// Built the same way as the forgot-username URL, with the same language substitution.
			final String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
			mForgotPasswordTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPasswordClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
					Uri uri = Uri.parse(passwordUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mMainActivity.startActivity(intent);
				}
			});

			mRegisterAccount = (LinearLayout) findViewById(R.id.provisioning_login_ll_register);

			mRegisterAcctLink = (TextView) findViewById(R.id.provisioning_login_register_link);
			// The register link is always shown in link style, whatever the unlinkify flag says.
			mRegisterAcctLink.setText(Html.fromHtml("<a href=\"\">"+ mMainActivity.getString(R.string.tHtmlText2_tv2Content)+"</a>"));

			// Read once; unlike the forgot URLs it gets no ${langCode} substitution.
			final String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
			final boolean bFeatureOnboarding = mSettingsUiCtrl.getBool(ESetting.FeatureOnboarding);
			mRegisterAcctLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Onboarding takes priority over the register URL; when onboarding is off and
					// the URL is empty, a click only resets the tap counter and the version label.
					if (bFeatureOnboarding) {
						mProvDlgMgr.doOnboarding(false, null);
					} else if (registerUrl != null && !registerUrl.equals("")){
						Uri uri = Uri.parse(registerUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						mMainActivity.startActivity(intent);
					}
					mPasswordClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
				}
			});

			// Learn more url
			TextView tvLearnMore = (TextView)findViewById(R.id.tvLearnMore_provisioningLogin);
			// With external onboarding the learn-more text is hidden; otherwise it links to the
			// register URL with the language code substituted, though this copy is not trimmed.
			if (mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)) {
				tvLearnMore.setVisibility(View.GONE);
			} else {
				final String learnMoreUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).replace("${langCode}",
						Locale.getDefault().getLanguage());
				if (!unlinkifyHyperTextOnProvisDlg ){
					tvLearnMore.setText(Html.fromHtml(
						new StringBuilder().append("<a href='").append(learnMoreUrl)
						.append("'>").append(mMainActivity.getString(R.string.tLearnMore))
						.append("</a>").toString()));
				}
				// Link handling and the click listener are attached only if the layout left the
				// view visible; LinkMovementMethod makes the anchor tappable, and the listener
				// also opens the URL.
				if (tvLearnMore.getVisibility() == View.VISIBLE) {
					tvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
					tvLearnMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse(learnMoreUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mMainActivity.startActivity(intent);
						}
					});
				}
			}

			new StringBuilder().append(versionName).append(' ').append(mMainActivity.getString(R.string.tBuild)).append(' ').append(Utils.getRevision()).toString();

			mLogoImage = (ImageView) view.findViewById(R.id.provisioning_login_logo);
			// Tapping the logo opens the About dialog.
			mLogoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AboutDialog aboutDialog = new AboutDialog(mMainActivity);
					aboutDialog.showAboutDialog();
				}
			});

			mPasswordTv = (TextView) findViewById(R.id.provisioning_login_password_tv);
			mPasswordTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A completed sequence is discarded on the next password tap, and any password
					// tap clears the username count, so the sequence must restart with password
					// taps.
					if ((mPasswordClickCounter == 3) && (mUserNameClickCounter == 3))
						mPasswordClickCounter = 0;

					mPasswordClickCounter++;
					mUserNameClickCounter = 0;
				}
			});

			mUserNameTv = (TextView) findViewById(R.id.provisioning_login_username_tv);
			mUserNameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the username label after the sequence is complete resets the
					// password counter, so a fourth username tap disarms the hidden path.
					if ((mPasswordClickCounter == 3) && (mUserNameClickCounter == 3))
						mPasswordClickCounter = 0;

					mUserNameClickCounter++;

					// Once armed, the label gets the short version text but is made invisible;
					// otherwise username taps that did not follow exactly three password taps
					// clear the password count.
					if ((mPasswordClickCounter == 3) && (mUserNameClickCounter == 3)) {
						mBuildVersion.setText(versionName);
						mBuildVersion.setVisibility(View.INVISIBLE);
					} else {
						if (mPasswordClickCounter != 3)
							mPasswordClickCounter = 0;
					}
				}
			});


			TextView tvHtmlText2tv1Content = (TextView) findViewById(R.id.provisioning_login_register_prompt);
			// The prompt is filled with rendered HTML only when the layout shows it; tapping it
			// just resets the tap counter and the version label.
			if (tvHtmlText2tv1Content.getVisibility() == View.VISIBLE) {
				tvHtmlText2tv1Content.setText(Html.fromHtml(mMainActivity.getString(R.string.tHtmlText2_tv1Content)));
			}
			tvHtmlText2tv1Content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPasswordClickCounter = 0;
					mBuildVersion.setText(mBuildVersionText);
					mBuildVersion.setVisibility(View.GONE);
				}
			});

			// Error exists, show it
			ProvisioningError provError = Controllers.get().provisioning.getLastProvisioningError();
			// The controller's last provisioning error gets a localized message for each known
			// error kind before it is shown; other kinds keep the message they already carry.
			if (provError != null) {
				switch(provError.getError()) {
					case ErrorContactingProvServer:
						provError.setErrorMsg(mMainActivity.getString(R.string.tErrorContactingProvServer));
						break;
					case UnableToRetreiveProvData:
						provError.setErrorMsg(mMainActivity.getString(R.string.tUnableToRetreiveData));
						break;
					case ErrorParsingProvResponse:
						provError.setErrorMsg(mMainActivity.getString(R.string.tUnableToRetreiveData));
						break;
					case Unauthorized:
						provError.setErrorMsg(mMainActivity.getString(R.string.tProvVerifyUserOrPassword));
						break;
					case RequiredFieldMissing:
						provError.setErrorMsg(mMainActivity.getString(R.string.tProvRequiredFieldMissing));
						break;
					case NoNetworkConnectivity:
						provError.setErrorMsg(mMainActivity.getString(R.string.tErrorContactingProvServerNoNetwork));
						break;
					default:
						break;
				}

				setError(provError.getErrorMsg());
			}

			// Runtime colors are applied once, at creation.
			recolor();
		}
	}
	
	/**
	 * Reloads saved values and applies every visibility rule; it returns this so callers can chain
	 * it. When login was skipped, it closes the dialog instead and touches no input fields.
	 */
	@Override
	public ProvisDialogBase refresh() {
		boolean skipped = mProvUiCtrl.getSkippedLogin();
		
		if (skipped) {
			Log.d(LOG_TAG, "Skipped login");
			dismiss();
			mProvDlgMgr.loginSkipped();
			((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
			mPasswordClickCounter = 0;
			mBuildVersion.setText(mBuildVersionText);
			mBuildVersion.setVisibility(View.GONE);
			return this;
		}
		
		String savedUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
		String savedPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
		String savedProvisioningUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);

		// Saved values are read fresh each time, so a refresh shows what settings hold now, not
		// what was last typed.
		Boolean savedRememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);

		// If we have multiple provisioning server url taken from settings
		if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))) {
			mLoginSpinner.setVisibility(View.VISIBLE);
			mLoginSpinner.setPromptId(R.string.tProvisioningServerUrlPrompt);

			// The spinner entries come from a comma-separated string resource; each token is
			// trimmed, e.g. "Main , Backup" gives "Main" and "Backup".
			String provisioningServerUrlMappingListStr = mMainActivity.getString(R.string.tProvisioningServerUrlMappingList);
			List<String> loginSpinnerList = null;
			if (!TextUtils.isEmpty(provisioningServerUrlMappingListStr)) {
				loginSpinnerList = new ArrayList<String>();
				StringTokenizer token = new StringTokenizer(provisioningServerUrlMappingListStr, ",");
				while(token.hasMoreTokens()) {
					loginSpinnerList.add(token.nextToken().trim());
				}
			}
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mMainActivity,android.R.layout.simple_spinner_item,loginSpinnerList);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mLoginSpinner.setAdapter(spinnerAdapter);
			// Set first position as initial selection
			mLoginSpinner.setSelection(0);
			// Position 1 is chosen when the saved URL equals the second default, so the selection
			// listener from create() writes back the second URL instead of the first.
			if (savedProvisioningUrl.equals(mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond))) {
				mLoginSpinner.setSelection(1);
			}
		}

		// New maskers are created on every refresh when masking is on; each reports the real text
		// to update() under its own tag.
		if (mPasswordMasking) {
			EditTextMasker usernameTextMasker = new EditTextMasker(USERNAME_OBSERVABLE_TAG, mViewUsername);
			usernameTextMasker.attachObserver(this);

			EditTextMasker passwordTextMasker = new EditTextMasker(PASSWORD_OBSERVABLE_TAG, mViewPassword);
			passwordTextMasker.attachObserver(this);
		}

		// With remember-me off, only the username is shown, unmasked, and the password field is
		// cleared below.
		if (savedRememberMe) {
			mViewRememberMeCheck.setChecked(true);

			// LoginTextMasking feature - hide user's credentials
			if (mPasswordMasking) {
				// In masking mode the field shows five placeholders only when a saved username
				// exists; an empty saved username leaves the field as it is.
				mUsername = savedUsername;
				if (!mUsername.isEmpty())
					mViewUsername.setText("\u2022\u2022\u2022\u2022\u2022");
			} else
				mViewUsername.setText(savedUsername);
		} else {
			mViewRememberMeCheck.setChecked(false);
			mViewUsername.setText(savedUsername);
		}

		// A password is restored only when remember-me is on and a non-empty password was saved;
		// in every other case the field is emptied.
		if (savedRememberMe && savedPassword.equals("") == false) {
			// LoginTextMasking feature - hide user's credentials
			if (mPasswordMasking) {
				mPassword = savedPassword;
				mViewPassword.setText("\u2022\u2022\u2022\u2022\u2022");
			} else
				mViewPassword.setText(savedPassword);
		} else
			mViewPassword.setText("");

		if (savedProvisioningUrl.length() > 0) {
			mViewProvisioningUrl.setText(savedProvisioningUrl);
		} else {
			mViewProvisioningUrl.setText("");;
		}

		// Any non-null visibility first makes the URL field visible and editable, then Hidden
		// removes the whole group and Readonly disables the field; resetting first keeps an
		// earlier refresh from leaving it hidden or disabled.
		EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility( mServerUrlGuiKey);
		if (guiVis != null) {
			mViewGrpProvUrl.setVisibility(View.VISIBLE);
			mViewProvisioningUrl.setVisibility(View.VISIBLE);
			mViewProvisioningUrl.setEnabled(true);
			if (guiVis == EGuiVisibility.Hidden) {
				mViewGrpProvUrl.setVisibility(View.GONE);
			} else if (guiVis == EGuiVisibility.Readonly) {
				mViewProvisioningUrl.setEnabled(false);
			}
		}

		// mLoginError is set by the login click and by setError, so an error from the last attempt
		// survives a refresh.
		if (mLoginError.length() > 0) {
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
		} else
			mErrorMessage.setVisibility(View.GONE);
		// The skip button and its separator start hidden, and only an Enabled visibility shows
		// them.
		mLoginBtnSeparator.setVisibility(View.GONE);
		mBtnSkip.setVisibility(View.GONE);

		guiVis = mSettingsUiCtrl.getGuiVisibility(mSkipButtonGuiKey);
		if (guiVis != null) {
			if (guiVis == EGuiVisibility.Enabled) {
				mBtnSkip.setVisibility(View.VISIBLE);
				mLoginBtnSeparator.setVisibility(View.VISIBLE);
			}
		}

		// The four visibility combinations of the forgot-username and forgot-password keys: the
		// slash appears only when both are enabled, the leading text whenever either is. Any other
		// pairing, such as Readonly, leaves the views unchanged.
		guiVis = mSettingsUiCtrl.getGuiVisibility(mForgotUsernameGuiKey);
		EGuiVisibility forgotPasswordGuiVis = mSettingsUiCtrl.getGuiVisibility(mForgotPasswordGuiKey);
		if (guiVis != null && forgotPasswordGuiVis != null) {
			if (guiVis == EGuiVisibility.Enabled && forgotPasswordGuiVis == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.VISIBLE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			}
			else if (guiVis == EGuiVisibility.Enabled && forgotPasswordGuiVis == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.VISIBLE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			}
			else if (guiVis == EGuiVisibility.Hidden && forgotPasswordGuiVis == EGuiVisibility.Enabled) {
				mForgotTv.setVisibility(View.VISIBLE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.VISIBLE);
			}
			else if (guiVis == EGuiVisibility.Hidden && forgotPasswordGuiVis == EGuiVisibility.Hidden) {
				mForgotTv.setVisibility(View.GONE);
				mForgotUsernameTv.setVisibility(View.GONE);
				mForgotSlashTv.setVisibility(View.GONE);
				mForgotPasswordTv.setVisibility(View.GONE);
			}
		}

		// Only Enabled and Hidden change the checkbox; the login click separately forces
		// remember-me on when this key is Hidden and auto-login is set.
		guiVis = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
		if (guiVis != null) {
			if (guiVis == EGuiVisibility.Enabled) {
				mViewRememberMeCheck.setVisibility(View.VISIBLE);
			} else if (guiVis == EGuiVisibility.Hidden) {
				mViewRememberMeCheck.setVisibility(View.GONE);
			}
		}

		// The register row is shown for every non-null visibility except Hidden.
		guiVis = mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
		if (guiVis != null) {
			if (guiVis == EGuiVisibility.Hidden) {
				mRegisterAccount.setVisibility(View.GONE);
			} else {
				mRegisterAccount.setVisibility(View.VISIBLE);
			}
		}

		((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();

		// Fonts are reapplied on each refresh; the title layout gets the second variant through
		// the true flag.
		Utils.applyFontsToAllChildViews((ViewGroup) this.findViewById(R.id.provisioningDialogLayout), false);
		Utils.applyFontsToAllChildViews((ViewGroup) this.findViewById(R.id.provisioning_titleLayout), true);
		Utils.applyFontToTextView(mErrorMessage, true);
		// Focus goes to the username field each time the dialog is refreshed.
		mViewUsername.requestFocus();
		return this;
	}
	/**
	 * Runs only when runtime recoloring is enabled; it maps view ids to a color setting and a
	 * coloring mode and colors them under the content root.
	 */
	private void recolor() {
		if (!mSettingsUiCtrl.getBool(ESetting.FeatureDoRecoloringInRuntime))
			return;

		Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.provisioning_login_topActionBar, null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Simple));
		mapping.add(new ColoringData(R.id.provisioning_login_appTitle, null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Inverse));
		mapping.add(new ColoringData(R.id.provisioning_login_loginTitle, null, ESetting.ColorNavBar,
				ColoringHelper.EColoringMode.Inverse));
		mapping.add(new ColoringData(R.id.provisioning_login_login_btn, null, null,
				ColoringHelper.EColoringMode.LoginButton));
		mapping.add(new ColoringData(R.id.provisioning_login_skip_btn, null, null,
				ColoringHelper.EColoringMode.LoginButton));
		// The logo is recolored only when raw logo images are not in use, so a raw logo keeps its
		// own colors.
		if (!mSettingsUiCtrl.getBool(ESetting.UseRawLogoImages))
			mapping.add(new ColoringData(R.id.provisioning_login_logo, null, ESetting.ColorNavBar,
					ColoringHelper.EColoringMode.Inverse, true));

		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
	}

	/**
	 * Back, on its first press only, leaves the app instead of closing the dialog; Menu is
	 * consumed and does nothing; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			boolean rememberMe = mViewRememberMeCheck.isChecked();
			
			// With remember-me checked, the credentials are saved first, the real values in
			// masking mode, so they can be restored by the next refresh; this username is not
			// trimmed, unlike the one the login click sends.
			if (rememberMe) {
				if (mPasswordMasking) {
					if (mUsername == null || mUsername.isEmpty())
						mUsername = mViewUsername.getText().toString();
					if (mPassword == null || mPassword.isEmpty())
						mPassword = mViewPassword.getText().toString();
				}
				
				CharSequence username = mPasswordMasking ? mUsername : mViewUsername.getText();
				CharSequence password = mPasswordMasking ? mPassword : mViewPassword.getText();
				
				// A single transaction commits username and password together.
				SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
				transaction.set(ESetting.ProvisioningUsername, username.toString());
				transaction.set(ESetting.ProvisioningPassword, password.toString());
				transaction.commitUpdates();
			}

			// Ending the activity and the service is the only way out of this dialog by key, since
			// it is not cancelable.
			if (mMainActivity != null) {
				mMainActivity.killActivityAndService();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {			
		} 
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Returning false keeps the search key from opening a search over the login screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Observer callback from the EditTextMaskers created in refresh(); the tag picks which real
	 * credential field receives the reported text, and other observables are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof EditTextMasker.MaskerObservable) {
			EditTextMasker.MaskerObservable maskerObservable = (EditTextMasker.MaskerObservable) observable;
			if (USERNAME_OBSERVABLE_TAG.equals(maskerObservable.getTag()))
				mUsername = (String) data;
			else if (PASSWORD_OBSERVABLE_TAG.equals(maskerObservable.getTag()))
				mPassword = (String) data;
		}
	}
}
