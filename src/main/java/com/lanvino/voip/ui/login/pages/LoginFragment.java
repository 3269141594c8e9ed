/*
 * Login page of a provisioning flow: it fills the username, password, server URL and remember-me
 * controls from settings and from UiStorage, then lets the user log in, skip, open a
 * forgot-password link or toggle password visibility. onCreate reads the saved settings and
 * controllers, and onStart registers this page as a provisioning observer. If already logged in,
 * onStart leaves for the main activity; otherwise it colors, fills and wires the views. onStop
 * detaches and saves the typed values to UiStorage so the next onStart restores them. Provisioning
 * callbacks clear that storage on success or show an error text; holding the login button uploads
 * logs.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateButton;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.util.BriaSendLog;

import java.util.Locale;

@Layout(R.layout.fragment_login)  
public class LoginFragment extends PageFragmentFeatureX implements IProvisioningCtrlObserver
{
	private static final String TAG = LoginFragment.class.getSimpleName();
	/**
	 * Same text as TAG; used by the network recheck code while the rest of the page logs with TAG.
	 */
	private static final String LOG_TAG = "LoginFragment";

	/**
	 * Set in onCreate only when the service instance and its UI controller exist; otherwise it
	 * stays null and is handed to the log sender as null.
	 */
	INotificationsUiController mStatusBarUICtrl;
	IUIController mUIController;
	
	@Inject(id =R.id.fragment_login_logo, fade = false) 
	@Clickable
	private ImageView mLogo;
	
	@Inject(id = R.id.fragment_login_error, col = false) //Login error message
	private TextView mErrorMessage;
	/**
	 * Current error text, where empty means no error; it survives onStop/onStart through UiStorage
	 * key "errorMessage" and refreshData shows it when non-empty.
	 */
	private String mLoginError = "";

	
	@Inject(id= R.id.fragment_login_url, col = false ) // Custom provisioning url input
    private EditText mViewUrl;
	private String mSavedProvisioningUrl;
	
	@Inject(id= R.id.fragment_login_username, col = false ) // Username input
    private EditText mViewUsername;
	/**
	 * Read from settings in onCreate; refreshData always puts it in the username field, while the
	 * saved password is only used when mSavedRememberMe is true.
	 */
	private String mSavedUsername;
	/**
	 * Shared key for saveDataFromView and restoreDataFromView, so both must use the same constant.
	 */
	public final static String USERNAME_UI_KEY="username";
	
	@Inject(id= R.id.fragment_login_password, col = false ) // Password input
	private EditText mViewPassword;
	private String mSavedPassword;
	public final static String PASS_UI_KEY="pass";
	
	@Inject(id = R.id.fragment_login_password_eye, back = ESetting.ColorBrandDefault) //Eye icon
	@Clickable
	private ImageView mEye;
	/**
	 * True while the password field shows plain text; toggled by isEyeShowPass and restored from
	 * UiStorage key "eyeImage".
	 */
	private boolean mShowEye;

	@Inject(id =R.id.fragment_login_keep_pass_check) //Remember me
    @Clickable
    private TwoStateButton mViewRememberMeCheck;
    @Inject(id =R.id.fragment_login_keep_pass_label, fore = ESetting.ColorAboutText) // Label for Remember me
    private TextView mTextViewRememberMeCheck;
    
    /**
     * Looked up by name in onCreate; its visibility decides whether the URL field is hidden,
     * read-only or editable.
     */
    private IGuiKey mServerUrlGuiKey;
    
    /**
     * Its visibility decides both whether the remember-me controls are shown and whether
     * remember-me is forced on at login.
     */
    private IGuiKey mProvisioningRememberMeGuiKey;
    
    private ISettingsCtrlActions mSettingsCtrl;

    @Inject(id =R.id.fragment_login_login, inv = true,  //Login button
            back = ESetting.ColorBrandDefault, fade = true, 
            fore = ESetting.ColorBlack, tag = 8)  
    @Clickable
    private Button mLoginButton;
    
    @Inject(id = R.id.fragment_login_skip, col = false) //Skip login
    @Clickable
    private Button mLoginSkip;
    
    @Inject(id =R.id.fragment_login_forgot_pass, fore = ESetting.ColorAboutText) //Forgot Password button
    @Clickable
    private TextView mForgotPass;
					
	private String mVersionName;
    
    @Inject(id = R.id.fragment_login_buildVersion, fore = ESetting.ColorAboutText) //Buildversion
	private TextView mBuildVersion;
    
    private String linkForgotPass;
    
    private boolean mRememberMe;
    private boolean mSavedRememberMe;
    /**
     * Set by a logo long press only after exactly three eye taps; it switches the login click to a
     * fixed-URL call.
     */
    private boolean mCpLogin;
    
    /**
     * Static, so it is shared by every instance; it keeps a second reconnect thread from starting
     * while one runs.
     */
    static boolean mNetworkErrorExist = false;
    
    public LoginFragment(){
    	
    }
    
	@SuppressLint("ValidFragment")
	public LoginFragment(@NonNull Context ctx, @NonNull ILoginFlow loginFlow) {
		super(ctx, loginFlow);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
    	Log.d(TAG, "Creating " + TAG + "...");
    	// Taken first because every following read in this method goes through the settings
    	// controller.
    	mSettingsCtrl = Controllers.get().settings;
		mServerUrlGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
        mProvisioningRememberMeGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
        mSavedUsername= mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
        mSavedPassword= mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
        mSavedProvisioningUrl= mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
        mSavedRememberMe = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
        // The service may not be running yet, so the UI controllers are fetched only when an
        // instance exists.
        BriaVoipService briaVoipServiceInstance = BriaVoipService.get();
        if(briaVoipServiceInstance != null){
        	mUIController = briaVoipServiceInstance.getUiController();
        	if(mUIController != null){
        		mStatusBarUICtrl = mUIController.getStatusBarUICBase().getUICtrlEvents();
        	}
        }
	}
	/**
	 * Finishing the host activity after the start removes the login page, so Back from the main
	 * activity does not return here.
	 */
	public void goToMainActivity() {
		if (getActivity()!=null) {
			Intent intent = propagateIntentToMainActivity();
			if (intent == null) {
				getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			}else{
				getActivity().startActivity(intent);
			}
			getActivity().finish();
		}
	}
    
    /**
     * Builds a MainActivity intent and copies the launch action only for the five widget actions;
     * a launch with "ACTION_WIDGET_SMP_IM" keeps that action, and any other action gives an intent
     * without one. It returns null only when no activity is attached.
     */
    private Intent propagateIntentToMainActivity(){
    	Intent intent = null;
    	if(getActivity()!=null){
    		String action= getActivity().getIntent().getAction();
    		intent = new Intent( getActivity() , MainActivity.class);
	    	if ( "ACTION_WIDGET_SMP_PHONE".equals( action ) || 
	    			"ACTION_WIDGET_SMP_CONTACTS".equals(action) || 
	    			"ACTION_WIDGET_SMP_CALL_LOG".equals(action) ||
	    			"ACTION_WIDGET_SMP_IM".equals(action) ||
	    			"ACTION_WIDGET_SMP_SETTINGS".equals(action) ){
	    		intent.setAction(action);
	    	} 
    	}
    	return intent;
    }
    
    @Override
    public void onStart() {
	    super.onStart();

	    // Attached before the login-state check so errors and state changes reach this page while
	    // it is visible; onStop detaches it.
	    Observables.get().provisioning.attachObserver(this);
	    // Each start begins a fresh eye-tap sequence and turns the fixed-URL login off.
	    mEyeCounter= 0;
	    mCpLogin = false;
	    mBuildVersion.setVisibility(View.VISIBLE);
	    if (Controllers.get().provisioning.getLoginState() ==  EProvisioningLoginState.LoggedIn) {
			goToMainActivity();
		} 
		else {
			recolorButtons();
			setBuildVersionTv();
			// The URL field always comes from the current setting, not from UiStorage.
			mViewUrl.setText(mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl));
			if ( mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) ) {
				textMasking();
			}
			refreshData();
			// A long press sets mCpLogin only when the eye was tapped exactly three times; any
			// other count, for example four, zeroes the counter and clears the flag. Returning
			// true consumes the press, so the logo click handler does not also run afterwards;
			// returning false lets it run.
			mLogo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if ( mEyeCounter == 3 ) {
						mBuildVersion.setVisibility(View.INVISIBLE);
						mCpLogin = true;
					}
					else {
						mEyeCounter = 0;
						mCpLogin = false;
					}
					return mCpLogin;
				}
			});
			// Measures how long the login button is held; returning false leaves the normal click
			// handling untouched.
			mLoginButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
				    final int action = ev.getAction();
				    boolean resetTime = false;

				    if (action == MotionEvent.ACTION_DOWN) {
				    	// start timer of login button touch duration 
				    	loginButtonTouchDownTime = Utils.getTimer();
				    }
				    else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
				    	// Only a press that is being timed counts. Once the hold reaches
				    	// loginButtonLongPressPeriod, the start time is zeroed so sendLog runs
				    	// once per hold. For a down at 10 and a move at 15.2, the log is sent, and
				    	// later moves do nothing until the next down.
				    	if (loginButtonTouchDownTime > 0) {
				    		resetTime = (Utils.getTimer() - loginButtonTouchDownTime >= 
				    				loginButtonLongPressPeriod);
					    	if (resetTime || action == MotionEvent.ACTION_UP) {
						    	// reset timer of login button touch duration 
						    	loginButtonTouchDownTime = 0;
					    	}
				    	}
				    }
				    if (resetTime) {
				    	Log.d(TAG, "Login onTouch - long press gesture detected");
				    	sendLog();
				    }				    
				    return false;	
				}
			});
		}
    }
    
    /**
     * Compared against the difference of two Utils.getTimer values, so it is in that method's
     * units.
     */
    private static final double loginButtonLongPressPeriod = 5;
    // save down-click time to calculate duration of holding
    private double loginButtonTouchDownTime = 0;
  
    private void refreshData(){
    	// IME Next on the username moves focus to the password, whose Done action closes input.
    	mViewUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    	mViewUsername.setSingleLine (true);
    	mViewUsername.setMaxLines(1);
    	mViewPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	mViewPassword.setMaxLines(1);
    	mViewUsername.setText(mSavedUsername.trim());
    	// The password is prefilled from settings only when remember-me was saved as on.
    	if (mSavedRememberMe) {
    		mViewPassword.setText(mSavedPassword.trim());
			mViewUsername.setText(mSavedUsername.trim());
		}
    	EGuiVisibility guiVis = mSettingsCtrl.getGuiVisibility(mServerUrlGuiKey);
    	// Reset to visible and enabled first so an earlier state does not stick. Hidden removes
    	// the field, Readonly disables it, and other values keep it editable.
    	mViewUrl.setVisibility(View.VISIBLE);
		mViewUrl.setEnabled(true);
		if (guiVis == EGuiVisibility.Hidden) {
			mViewUrl.setVisibility(View.GONE);
		}
    	else if (guiVis == EGuiVisibility.Readonly) {
    		mViewUrl.setEnabled(false);    		
    	}
    	linkForgotPass  = Controllers.get().settings.getStr(ESetting.ProvisioningPasswordUrl).trim();
    	// A link template such as ".../reset?lang=${langCode}" becomes ".../reset?lang=fr" under a
    	// French default locale; an empty result hides the link.
    	linkForgotPass  = linkForgotPass.replace("${langCode}", Locale.getDefault().getLanguage());    
    	if(linkForgotPass.trim().isEmpty()){
    		mForgotPass.setVisibility(View.GONE);
    	}
		guiVis = mSettingsCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
        // Only Enabled and Hidden change the controls; other values leave the layout's own
        // visibility.
        if (guiVis == EGuiVisibility.Enabled) {
        	mViewRememberMeCheck.setVisibility(View.VISIBLE);
        	mTextViewRememberMeCheck.setVisibility(View.VISIBLE);
        }
        else if (guiVis == EGuiVisibility.Hidden) {
        	mViewRememberMeCheck.setVisibility(View.GONE);
        	mTextViewRememberMeCheck.setVisibility(View.GONE);
        }
		// The settings-based state is applied first so that values kept in UiStorage by the last
		// onStop override it.
		rememberMeState();
		restoreDataFromView();
		if (!mLoginError.equals("")) {
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
		}
    }

  
    public void setBuildVersionTv(){
    	// Produces the localized version label, a space, then the version string.
    	mVersionName = getString(R.string.tVersion) + " " + Utils.getVersion();
    	mBuildVersion.setText(mVersionName);
    }
    
    private void restoreDataFromView(){
    	// Only non-blank stored strings replace the field text, so an empty stored value keeps
    	// what refreshData put there.
    	String username = (String) UiStorage.get().restore(USERNAME_UI_KEY);
    	String password = (String) UiStorage.get().restore(PASS_UI_KEY);
    	if ( !(username == null || username.trim().isEmpty()) ) {
			mViewUsername.setText(username);
		}
    	if ( !(password == null || password.trim().isEmpty()) ) {
			mViewPassword.setText(password);
		}
    	// The remember-me and eye states are restored only when a value was stored; otherwise the
    	// settings-based state stays.
    	if ( UiStorage.get().restore("rememberMe") != null) {
    		boolean rememberMe = (Boolean) UiStorage.get().restore("rememberMe");
    		if( rememberMe ) {
    			mViewRememberMeCheck.setActive(true);
    		}
    		else {
    			mViewRememberMeCheck.setActive(false);
    		}
    	}
    	if ( UiStorage.get().restore("eyeImage") != null ) {
    		boolean eye = (Boolean) UiStorage.get().restore("eyeImage");
    		if( eye ){
        		mEye.setImageResource(R.drawable.eye_icon_show_password);
        		mViewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        		mShowEye = true;
        	}
    		else {
    			mEye.setImageResource(R.drawable.eye_icon_hide_password);
            	mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            	mShowEye = false;
        	}
    	}
    	if ( UiStorage.get().restore("errorMessage") != null ) {
    		mLoginError = (String) UiStorage.get().restore("errorMessage");
    	}
    }
    
    public void sendLog() {
    	// Zeroes the touch timer so a hold still in progress cannot trigger a second upload.
    	loginButtonTouchDownTime = 0;
        BriaSendLog bsl = new BriaSendLog(getActivity(), mUIController, mStatusBarUICtrl, true);
        bsl.uploadFile();
    }
    
    private void recolorButtons() {
        String brandColor = mSettingsCtrl.getStr(ESetting.ColorBrandDefault);
        int normalBrandColor = Coloring.get().decodeColor(brandColor);
        // The text color is the contrast of the brand color, and the pressed color is the brand
        // color lightened three times in a row.
        int normalTextColor = Coloring.get().getContrastColor(normalBrandColor);
        int clickedLoginColor = Coloring.get().lightenColor(
                Coloring.get().lightenColor(Coloring.get().lightenColor(normalBrandColor)));
        Drawable loginBackground = Coloring.get().createBackgroundDrawable(
                normalBrandColor, clickedLoginColor, clickedLoginColor, true);
        ColorStateList textColors = Coloring.get().createContrastStateColors(
                normalTextColor, clickedLoginColor);
        mLoginButton.setTextColor(textColors);
        mLoginSkip.setTextColor(textColors);
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mLoginButton.setBackgroundDrawable(loginBackground);
        } else {
            mLoginButton.setBackground(loginBackground);
        }
        mViewPassword.setTextColor(Color.BLACK);
    }
    
    /**
     * Last trimmed username sent to login; sendSimplifiedClientLog reads it after logIn has been
     * called.
     */
    private String username;
    /**
     * Counts eye taps for the logo long-press check; it is reset in onStart, after a valid login
     * click and by a long press with the wrong count.
     */
    private int mEyeCounter = 0;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.fragment_login_logo:
		    getLoginFlow().changeState(3, true);
			break;
		// Each tap counts toward the hidden sequence, then toggles visibility and moves the cursor
		// to the end of the text.
		case R.id.fragment_login_password_eye:
			mEyeCounter++;
			isEyeShowPass();
			mViewPassword.setSelection(mViewPassword.length());
			break;
		case R.id.fragment_login_keep_pass_check:
			changeKeepPassState();
			break;
		case R.id.fragment_login_login:
			// Only the username is trimmed here, so a username of spaces fails this check while a
			// password of spaces passes.
			if ( ( mViewUsername.getText().toString().trim().isEmpty() ) || ( mViewPassword.getText().toString().isEmpty() )) {
				errorMessageBeforeLogin();
				break;
			}
			Log.d(TAG, "Login onClick");
			mEyeCounter=0;
			getLoginFlow().changeState(1, false);
			mSettingsCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
			mLoginError = "";
			username = mViewUsername.getText().toString().trim();
			CharSequence password = mViewPassword.getText();
			CharSequence provisioningUrl = mViewUrl.getText();
			
			mRememberMe = mViewRememberMeCheck.isActive();
			EGuiVisibility guiVis = mSettingsCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
			// Remember-me is forced on when its controls are hidden and auto-login is set, or when
			// the provision-once feature is on, whatever the checkbox shows.
			if (guiVis == EGuiVisibility.Hidden && mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin)) {
				mRememberMe = true;
			}
			if ( mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) ) {
				mRememberMe = true;
			}
			Log.d(TAG, "ProvisioningUrl " + provisioningUrl);
			Log.d(TAG, "RememberMe " + mRememberMe);
			
			// This path ignores the URL field, trims all values and uses the five-argument logIn
			// call.
			if (mCpLogin) {
				provisioningUrl = "https://selfcare-dev.example/login";
				Controllers.get().provisioning.logIn(username.trim(), password.toString().trim(), provisioningUrl.toString().trim(), false, true);
			}
			else {
				Controllers.get().provisioning.logIn(username, password.toString(), provisioningUrl.toString(), mRememberMe);
			}
			// Stores the username and domain as log settings after the login request has been
			// sent.
			if (mSettingsCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
			    sendSimplifiedClientLog();
			}
			break;
		case R.id.fragment_login_forgot_pass:
		    Intent intentForgotPass = new Intent(Intent.ACTION_VIEW);
		    // The link is empty only when the view was hidden in refreshData, so this click is
		    // reachable only with a non-empty link.
		    intentForgotPass.setData(Uri.parse(linkForgotPass));
		    startActivity(intentForgotPass);
		    break;
		case R.id.fragment_login_skip:
			// Opens the main activity without logging in and finishes the login host.
			if (getActivity()!=null) {
				getActivity().startActivity(new Intent(getActivity(), MainActivity.class ));
				getActivity().finish();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Flips the checkbox's activated flag to the opposite of its current isActive value.
	 */
	private void changeKeepPassState() {
    	if( mViewRememberMeCheck.isActive() ) {
    		mViewRememberMeCheck.setActivated(false);
    	}
    	else {
    		mViewRememberMeCheck.setActivated(true);
    	}
    }
	
	private boolean isEyeShowPass() {
    	// The toggle works only when login text masking is off; with masking on, the state is
    	// unchanged and its current value is returned.
    	if ( !mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) ) {
        	if( mShowEye == false ) {
        		mEye.setImageResource(R.drawable.eye_icon_show_password);
        		mViewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        		mShowEye = true;
        	}
        	else{
        		mEye.setImageResource(R.drawable.eye_icon_hide_password);
            	mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            	mShowEye = false;
        	}
    	}
    	return mShowEye;
    }
	
	private void rememberMeState() {
		// Mirrors the saved ProvisioningRememberPassword setting onto the checkbox.
		if (!mSavedRememberMe ) {
			mViewRememberMeCheck.setActive(false);
	  	}
    	else {
    		mViewRememberMeCheck.setActive(true);
    	}  	
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Stops the reconnect worker before detaching and saving, so no background update follows
		// the stop.
		CloseCheckNetwork();
		
		// Observables may already be torn down when the app shuts down, so detaching is skipped
		// then.
		if (!Observables.isDestroyed()) {
            Observables.get().provisioning.detachObserver(this);
        }
		saveDataFromView();
	}
	
	private void saveDataFromView() {
		// The username is stored trimmed and the password exactly as typed, matching how login
		// reads them.
		UiStorage.get().save( USERNAME_UI_KEY , mViewUsername.getText().toString().trim() );
		UiStorage.get().save( PASS_UI_KEY , mViewPassword.getText().toString());
		UiStorage.get().save("rememberMe", mViewRememberMeCheck.isActive());
		UiStorage.get().save("eyeImage", mShowEye);
		UiStorage.get().save("errorMessage", mLoginError);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		CloseCheckNetwork();
		// Hides the soft keyboard using the activity's root content view.
		Utils.hideKeyboardFromFragment(getContext(), getActivity().findViewById(android.R.id.content));
	}
	
	/**
	 * Masks both fields, then re-applies the mask when a non-empty field loses focus while the
	 * feature is still on; an empty field is not re-masked.
	 */
	public void textMasking() {
		mViewUsername.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	mViewUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( mViewUsername.length() > 0 ) {
					if ( mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) && !hasFocus ) {
							mViewUsername.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    			}
				}
			}
		});
    	mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	mViewPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( mViewPassword.length() > 0) {
					if ( mSettingsCtrl.getBool(ESetting.FeatureLoginTextMasking) && !hasFocus ) {
						mViewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			}
		});
	}


	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if (state == EProvisioningLoginState.LoggedIn) {
			// A successful login clears all stored UI values, so the next login page starts again
			// from settings.
			UiStorage.get().clearAll();
			mLoginError = "";
		}
	}

    @Override
    public void onProvisioningError(ProvisioningError error) {
        EProvisioningError er = error.getError();
        // Maps each known error code to a localized message; parsing and retrieval errors share
        // one text. Any unlisted code keeps the message already inside the error object.
        switch (er) {
        case ErrorContactingProvServer:
            error.setErrorMsg(getString(R.string.tErrorContactingProvServer));
            break;
        case UnableToRetreiveProvData:
            error.setErrorMsg(getString(R.string.tUnableToRetreiveData));
            break;
        case ErrorParsingProvResponse:
            error.setErrorMsg(getString(R.string.tUnableToRetreiveData));
            break;
        case Unauthorized:
            error.setErrorMsg(getString(R.string.tProvVerifyUserOrPassword));
            break;
        case RequiredFieldMissing:
            error.setErrorMsg(getString(R.string.tProvRequiredFieldMissing));
            break;
        case NoNetworkConnectivity:
            error.setErrorMsg(getString(R.string.tErrorContactingProvServerNoNetwork));
            break;
        default:
            break;
        }
        mLoginError = error.getErrorMsg();
        mErrorMessage.setVisibility(View.VISIBLE);
        mErrorMessage.setText(mLoginError);
    }

    private void sendSimplifiedClientLog() {
        String[] usernameArr = username.split("@");
        mSettingsCtrl.set(ESetting.LogCustomerUser, username);
        String domain;
        if (usernameArr.length >= 2) {
            domain = usernameArr[1];
        } else {
            domain = "";
        }
        mSettingsCtrl.set(ESetting.LogCustomerDomain, domain);

        // The same two values are written again through a transaction and committed together.
        SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
        transaction.set(ESetting.LogCustomerUser, username);
        transaction.set(ESetting.LogCustomerDomain, domain);
        transaction.commitUpdates();
    }

    public boolean isNetworkConnected() {
    	// True when the connectivity controller reports a data connection; the reconnect loop
    	// polls this.
    	return Controllers.get().network.getConnectivityCtrl().isDataConnected();
    }
    
    public void errorMessageBeforeLogin() {
    	// Username is checked first, so at most one message is shown; each message is also kept in
    	// mLoginError for saving.
    	if ( mViewUsername.length() <= 0 ) {
    		mLoginError = getString(R.string.tPleaseEnterYourName);
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
			return;
		}
    	if ( mViewPassword.length() <= 0 ) {
    		mLoginError = getString(R.string.tPleaseEnterYourPass);
			mErrorMessage.setVisibility(View.VISIBLE);
			mErrorMessage.setText(mLoginError);
			return;
		}	
    }
    
    Thread mNetworkErrorThread = null;

    /**
     * Called from the reconnect worker, so the view update is posted to the main thread; the view
     * may already be null there.
     */
    private void hideNetworkErrorMessage() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				mLoginError = "";
				if (mErrorMessage != null) {
					mErrorMessage.setText("");
					mErrorMessage.setVisibility(View.INVISIBLE);	
				}
			}
		});
	}
    
    /**
     * Starts at most one worker, which polls connectivity every second until data is connected,
     * then clears the static flag and hides the error text.
     */
    private void CheckNetworkReconnect() {	
		if (mNetworkErrorExist) {
			Log.d(LOG_TAG, "CheckNetworkReconnect is already started!");
		} 
		else {
			mNetworkErrorExist = true;
			Runnable runnable = new Runnable() {			 			
				public void run() {
					Log.d(LOG_TAG, "CheckNetworkReconnect started");
					while (!isNetworkConnected()) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							Log.d(LOG_TAG, "CheckNetworkReconnect interrupted");
						}
					}
					mNetworkErrorExist = false;
					hideNetworkErrorMessage();
				}
			};
			mNetworkErrorThread = new Thread(runnable, "NetworkErrorThread ");
			mNetworkErrorThread.start();
		}
	}
    
    /**
     * Clears the flag, waits for a live worker to finish, then drops the reference so a later
     * start creates a new thread.
     */
    private void CloseCheckNetwork() {
    	mNetworkErrorExist = false;
    	try {
			if( mNetworkErrorThread != null && mNetworkErrorThread.isAlive() ) {
				mNetworkErrorThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	mNetworkErrorThread = null;
    }

}
