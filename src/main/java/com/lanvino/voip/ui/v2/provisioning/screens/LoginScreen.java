/*
 * Shows the provisioning login form and forwards its input to LoginScreenPresenter, which answers
 * through onPresenterEvent with validation errors, progress or a provisioning failure. onCreate
 * fills the fields from presenter-saved settings. onStart then lays over them whatever this screen
 * persisted in its last onStop, so edits made in the session win. Taps are dispatched by view id
 * in onClick, while a touch listener on the login button turns a held press into the send-log
 * screen. Three eye taps followed by a long press on the logo set a flag that is passed into the
 * next login call.
 */
package com.lanvino.voip.ui.v2.provisioning.screens;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.provisioning.presenters.LoginScreenPresenter;
import com.lanvino.voip.ui.v2.provisioning.screens.utils.ELoginScreenList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.login_screen)
public class LoginScreen extends AbstractScreen<LoginScreenPresenter> implements View.OnTouchListener
{
	private static final String TAG = LoginScreen.class.getName();
	/**
	 * These keys are used by saveState to persist the form through the presenter and by
	 * loadPreviousState to read it back.
	 */
	public static final String REMEMBER_ME_UI_KEY = "rememberMe";
	public static final String USERNAME_UI_KEY = "username";
	public static final String PASSWORD_UI_KEY = "pass";
	public static final String SHOW_PASSWORD_UI_KEY = "showPassword";

	/**
	 * Threshold compared with the difference between two Utils.getTimer() readings taken on the
	 * login button; holding at least this long counts as a long press.
	 */
	private static final double LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD = 5.0;

	/**
	 * Counts taps on the password eye toggle. It is reset on each start, on each login tap, and by
	 * any logo long press that does not find it at exactly three.
	 */
	private int mEyeCounter;
	/**
	 * Passed to the presenter's login call. Only a logo long press with mEyeCounter at exactly 3
	 * sets it; it is cleared on start or by a long press at any other count.
	 */
	private boolean mBackdoorLogin;
	/**
	 * Timer value of the last ACTION_DOWN on the login button; 0 means no press is being timed,
	 * which is why onTouch tests for > 0.
	 */
	private double mLoginButtonTouchDownTime;

	@Inject(col = false, id = R.id.login_screen_error)
	private TextView			mErrorMessage;
	@Inject(R.id.login_screen_login_layout)
	private View				mLoginLayout;
	@Inject(R.id.login_screen_progress_layout)
	private View				mProgressLayout;
	@Inject(col = false, id = R.id.login_screen_username)
	private EditText			mUsernameField;
	@Inject(col = false, id = R.id.login_screen_password)
	private EditText			mPasswordField;
	@Clickable
	@Inject(id = R.id.login_screen_keep_pass_check)
	private TwoStateButton		mRememberMeToggle;
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_keep_pass_label)
	private TextView			mRememberMeLabel;
	@Clickable
	@Inject(R.id.login_screen_password_eye)
	private TwoStateButton		mShowPasswordToggle;
	@Clickable
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_forgot_pass)
	private TextView			mForgottenPasswordLink;
	@Clickable
	@Inject(id = R.id.login_screen_login, tag = 16)
	private Button				mLoginButton;
	@Clickable
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_skip, tag = 8)
	private TextView			mLoginSkipButton;
	@Clickable
	@LongClickable
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_logo, tag = 0)
	private ImageView			mLogo;
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_build_version)
	private TextView			mBuildVersion;
	@Inject(col = false, id = R.id.login_screen_url)
	private EditText			mUrlField;
	@Inject(fore = ESetting.ColorAboutText, id = R.id.login_screen_progress_text)
	private TextView			mWaitingMessage;
	@Inject(fore = ESetting.ColorBrandTint, id = R.id.login_screen_progress_bar)
	private ProgressBar			mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		updateViews();
		// Added on top of the click handling, so a tap on the button logs in and holding it opens
		// the send-log screen.
		mLoginButton.setOnTouchListener(this);
	}

	@Override
	public void onStart(Bundle params)
	{
		super.onStart(params);
		getPresenter().subscribe(this);

		// Runs after updateViews from onCreate, so non-blank values this screen persisted in
		// onStop replace the presenter's saved username and password.
		loadPreviousState();
		// Resetting here means the eye-tap sequence must be repeated each time the screen starts
		// again.
		mEyeCounter = 0;
		mBackdoorLogin = false;
		mBuildVersion.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop(boolean finishing)
	{
		super.onStop(finishing);
		getPresenter().unsubscribe();
		// State is saved on every stop, finishing or not, for loadPreviousState to read at the
		// next start.
		saveState();
		Utils.hideKeyboardFromActivity(getActivity());
	}

	@Override
	@NonNull
	public Class<? extends LoginScreenPresenter> getPresenterClass()
	{
		return LoginScreenPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent aEvent)
	{
		// The event type is cast to LoginScreenEvents, so an event of another type would throw
		// ClassCastException; constants without a case leave the UI unchanged.
		switch ((LoginScreenPresenter.LoginScreenEvents) aEvent.getType())
		{
			case ERROR_NO_USERNAME:
				mErrorMessage.setText(getString(R.string.tPleaseEnterYourName));
				mErrorMessage.setVisibility(View.VISIBLE);
				break;
			case ERROR_NO_PASSWORD:
				mErrorMessage.setText(getString(R.string.tPleaseEnterYourPass));
				mErrorMessage.setVisibility(View.VISIBLE);
				break;
			case ERROR_NO_URL:
				mErrorMessage.setText("The provisioning URL cannot be left empty");
				mErrorMessage.setVisibility(View.VISIBLE);
				break;
			case ERROR_NO_NETWORK:
				mErrorMessage.setText(getString(R.string.tNoInternetConnection));
				mErrorMessage.setVisibility(View.VISIBLE);
				break;
			case LOGIN_IN_PROGRESS:
				// Swaps the form for the progress layout; of the cases here, only
				// ERROR_PROVISIONING_FAILED swaps it back, and the other error cases only set
				// text.
				mLoginLayout.setVisibility(View.GONE);
				mProgressLayout.setVisibility(View.VISIBLE);
				mProgressBar.setIndeterminate(true);
				break;
			case ERROR_PROVISIONING_FAILED:
				// For this type the event data is cast to ProvisioningError; its message is shown
				// and the form replaces the progress layout again.
				ProvisioningError error = (ProvisioningError) aEvent.getData();
				mErrorMessage.setText(error.getErrorMsg());
				mErrorMessage.setVisibility(View.VISIBLE);
				mLoginLayout.setVisibility(View.VISIBLE);
				mProgressLayout.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public String getTitle()
	{
		return "LoginScreen - Report this bug";
	}

	private void updateViews()
	{
		mBuildVersion.setText(getPresenter().getVersionName());

		mUrlField.setText(getPresenter().getSavedProvisioningUrl());
		// The URL field, the remember-me toggle and the forgotten-password link are each shown or
		// hidden from presenter settings looked up by name.
		EGuiVisibility.assignVisibility(mUrlField, getPresenter().getVisibility("ProvServerUrl"));

		boolean rememberedUser = getPresenter().isRememberMeOn();
		mRememberMeToggle.setActive(rememberedUser);
		EGuiVisibility.assignVisibility(mRememberMeToggle, getPresenter().getVisibility("ProvRememberMe"));

		mUsernameField.setText(getPresenter().getSavedUsername());

		// The saved password is filled in only when remember me is on; the username is filled in
		// either way.
		if (rememberedUser)
		{
			mPasswordField.setText(getPresenter().getSavedPassword());
		}

		if (getPresenter().isFeatureTextMasking())
		{
			textMasking();
		}

		EGuiVisibility.assignVisibility(mForgottenPasswordLink, getPresenter().getVisibility("ForgotPassword"));
	}

	public void textMasking()
	{
		// Both fields get the mask at once; the focus listeners then put it back whenever a
		// non-empty field loses focus while the feature is still on.
		mUsernameField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mUsernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// When a non-empty field loses focus, its text is shown masked, while getText()
				// still returns the typed text.
				if (mUsernameField.length() > 0 && getPresenter().isFeatureTextMasking())
				{
					if (!hasFocus)
					{
						mUsernameField.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			}
		});

		mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (mPasswordField.length() > 0 && getPresenter().isFeatureTextMasking())
				{
					if (!hasFocus)
					{
						mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			}
		});
	}

	private void updatePasswordVisibility()
	{
		// with text masking on, the password always stays hidden
		if (!getPresenter().isFeatureTextMasking())
		{
			// HideReturnsTransformationMethod draws the characters as plain text; with the toggle
			// off the password mask is set back.
			if (mShowPasswordToggle.isActive())
				mPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			else
				mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}

	private void saveState()
	{
		// The username is trimmed before it is stored, but the password is stored as typed.
		getPresenter().persist(USERNAME_UI_KEY, mUsernameField.getText().toString().trim());
		getPresenter().persist(PASSWORD_UI_KEY, mPasswordField.getText().toString());
		// Booleans are stored boxed, and loadPreviousState casts them back from Object.
		getPresenter().persist(REMEMBER_ME_UI_KEY, Boolean.valueOf(mRememberMeToggle.isActive()));
		getPresenter().persist(SHOW_PASSWORD_UI_KEY, Boolean.valueOf(mShowPasswordToggle.isActive()));
	}

	private void loadPreviousState()
	{
		String username = (String) getPresenter().restore(USERNAME_UI_KEY);
		String password = (String) getPresenter().restore(PASSWORD_UI_KEY);

		// Blank or missing values are skipped, so an empty persisted field does not wipe what
		// updateViews filled in. Example: a stored username of "  " leaves the presenter's saved
		// username showing.
		if (username != null && !username.trim().isEmpty())
		{
			mUsernameField.setText(username);
		}
		if (password != null && !password.trim().isEmpty())
		{
			mPasswordField.setText(password);
		}

		// restore is called once to test for null and again to read the value; without the check,
		// unboxing a null would throw.
		if (getPresenter().restore(REMEMBER_ME_UI_KEY) != null)
		{
			boolean rememberMe = (Boolean) getPresenter().restore(REMEMBER_ME_UI_KEY);
			mRememberMeToggle.setActive(rememberMe);
		}
		if (getPresenter().restore(SHOW_PASSWORD_UI_KEY) != null)
		{
			boolean showPassword = (Boolean) getPresenter().restore(SHOW_PASSWORD_UI_KEY);
			mShowPasswordToggle.setActive(showPassword);
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.login_screen_logo:
				Bundle bundleHideToolbar = new Bundle();
				bundleHideToolbar.putBoolean("hideToolbar", true);
				// The about screen is opened with a bundle flag asking it to hide its toolbar.
				getCoordinator().useBundle(bundleHideToolbar).flow().goTo(ELoginScreenList.LOGIN_ABOUT_SCREEN);
				break;
			case R.id.login_screen_password_eye:
				// Each eye tap also counts toward the three taps that onLongClick on the logo
				// checks for.
				updatePasswordVisibility();
				// after pressing eye key, move cursor to the end of the string
				mEyeCounter++;
				mPasswordField.setSelection(mPasswordField.length());
				break;
			case R.id.login_screen_login:
				// A login tap breaks any eye-tap sequence, but a mBackdoorLogin set earlier is
				// still passed along.
				mEyeCounter = 0;
				getPresenter().login(mUrlField.getText().toString(),
						mUsernameField.getText().toString(),
						mPasswordField.getText().toString(),
						mRememberMeToggle.isActive(),
						mBackdoorLogin);
				// The previous error is hidden once the request is handed off; new errors come
				// back through onPresenterEvent.
				mErrorMessage.setVisibility(View.GONE);
				break;
			case R.id.login_screen_forgot_pass:
				Intent intentForgotPass = new Intent(Intent.ACTION_VIEW);
				// Opens the presenter-supplied address with whatever app handles ACTION_VIEW.
				intentForgotPass.setData(Uri.parse(getPresenter().getForgottenPasswordUrl()));
				getActivity().startActivity(intentForgotPass);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (v.getId() == R.id.login_screen_login)
		{
			boolean isLongPress = false;

			final int action = event.getAction();

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					mLoginButtonTouchDownTime = Utils.getTimer();
					break;

				case MotionEvent.ACTION_UP:
				// MOVE is checked as well, so a long press is detected while the finger is still
				// held, without waiting for release.
				case MotionEvent.ACTION_MOVE:
					// Example: DOWN at 10.0 and MOVE at 15.2 give 5.2 >= 5.0, a long press. A MOVE
					// at 12.0 keeps the press being timed, and an UP at 12.0 ends it as a normal
					// tap.
					if (mLoginButtonTouchDownTime > 0)
					{
						isLongPress = Utils.getTimer() - mLoginButtonTouchDownTime >= LOGIN_BUTTON_ACTION_LONG_PRESS_PERIOD;

						// A short hold that is still in progress keeps its start time, so later
						// MOVE events measure it again.
						if (!isLongPress && action != MotionEvent.ACTION_UP)
						{
							break;
						}
						// Long press detected or touch released. Resetting touch down time value.
						mLoginButtonTouchDownTime = 0;
					}
					break;

				default:
					break;
			}

			// Timing was reset above, so one hold opens the send-log screen once rather than on
			// every later MOVE.
			if (isLongPress)
			{
				Log.d(TAG, "onTouch(): Long press gesture detected. Sending log.");

				// When sending is not possible a failure toast is shown first, and the send-log
				// screen is still opened after it.
				if (!getPresenter().canSendLog())
				{
					CustomToast.makeCustText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
				}
				ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.MinSize, false).showScreen(EScreenList.SEND_LOG, null);
				// Returning true consumes this touch event; every other event returns false, so
				// the button's own click handling still runs.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v)
	{
		boolean ret = true;
		// Only the logo is handled here, and its long click is always reported as consumed; other
		// views defer to the base class.
		if (v.getId() == R.id.login_screen_logo)
		{
			// Exactly three eye taps set the flag, and hiding the build version is its only
			// visible sign; any other count clears both the counter and the flag.
			if (mEyeCounter == 3)
			{
				mBuildVersion.setVisibility(View.INVISIBLE);
				mBackdoorLogin = true;
			}
			else
			{
				mEyeCounter = 0;
				mBackdoorLogin = false;
			}
		}
		else
			ret = super.onLongClick(v);
		return ret;
	}
}
