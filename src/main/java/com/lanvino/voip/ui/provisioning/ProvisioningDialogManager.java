/*
 * Manages the dialogs the main activity shows around provisioning login, onboarding, and the
 * settings import that can follow a login. Login-state changes and errors arrive from the
 * provisioning UI controller. showDialogAccordingToLoginState turns each state into a set of shown
 * and dismissed dialogs: a covering dialog, a provisioning or onboarding dialog held in the single
 * mLoginDialog slot, and a waiting spinner. State changes that arrive while the activity is
 * stopped are only flagged, and onMainActStart replays them. After login, an eligible user goes
 * through the import dialog, an optional nag dialog, the migration observer callbacks, a
 * storage-permission check and a background call-recording task. Every branch ends in
 * postProvisioning, which clears the dialogs and shows navigation.
 */
package com.lanvino.voip.ui.provisioning;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dialogs.MigrationDialog;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to three sources: provisioning UI events, migration import progress, and the storage
 * permission result that the import flow requests.
 */
public class ProvisioningDialogManager implements IProvisioningUiCtrlObserver, IMigrateCtrlObserver, IPermissionCallback
{
    private static final String LOG_TAG = ProvisioningDialogManager.class.getSimpleName();

    /**
     * Read by postProvisioning to decide whether the emergency or web pop-up appears. It is set
     * back to true each time the logged-out branch shows the login dialog, so the next successful
     * login shows the pop-up again.
     */
    private boolean mShowEmergencyPopUp = true;

    private MainActivity mMainActivity;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IPhoneUIEvents mPhoneUiCtrl;
    private IProvisioningUiCtrlActions mProvUiCtrl;

    /**
     * Holds the last "logged on elsewhere" alert so that a new one can dismiss it first.
     */
    private Dialog mRegEventPopup;

    /**
     * The last state handled by showDialogAccordingToLoginState. It starts as LoggedOut.
     * getLoginDialog reads it to allow external onboarding and to detect a logout from LoggedIn.
     */
    private EProvisioningLoginState mPrevLoginState;

    /**
     * Created lazily and reused. It is shown under the login or progress dialog while the user is
     * not logged in.
     */
    private HideMainActDlg mHideMainActDlg;
    /**
     * A single slot for either a ProvisDialog or a CcsOnboardingProvisDialog. dismissLoginDialog
     * clears it only when the dialog is showing, so a hidden dialog stays referenced.
     */
    private ProvisDialogBase mLoginDialog;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mProgressDialogOnboarding;
    /**
     * Set when a login state change arrives while the activity is stopped. onMainActStart consumes
     * it, and while it is set showRegEventDialog postpones its alert.
     */
    private boolean mProvLoginStateChangedWhenMainActWasStopped;
    /**
     * Records that the "logged on elsewhere" alert was postponed. onMainActStart shows it later.
     */
    private boolean mShowRegEventDialog;
    private AlertDialog mProvisioningLoginOptionsDialog;
    private AsyncTask<Void, Void, Boolean> mCallRecordingTask;

    private MigrationDialog                  mMigrateDialog;
    private ProgressDialog                   mImportProgressDialog;
    /**
     * The app chosen in performImport. It is handed to CallRecordingImportTask once the import
     * succeeds, or after the storage permissions are granted.
     */
    private EMigrateApp                      mMigrateFrom;

    /**
     * Caches the settings, phone and provisioning controller handles, then registers as a
     * provisioning observer. destroy undoes the registration and must be called before the
     * activity goes away.
     */
    public ProvisioningDialogManager(final MainActivity aActivity){
        mMainActivity = aActivity;
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mPhoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        mProvUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        mPrevLoginState = EProvisioningLoginState.LoggedOut;
        attachToProvUiCtrl();
        Log.d(LOG_TAG, "ProvisioningDialogManager created");
    }

    /**
     * Returns the current login dialog, or builds a new one when none exists or force is true. An
     * onboarding dialog in truncated mode is always kept as it is. Otherwise the old dialogs are
     * dismissed, and either doOnboarding runs, which fills mLoginDialog itself, or a ProvisDialog
     * is created.
     */
    private ProvisDialogBase getLoginDialog(boolean force) {
        if(mLoginDialog == null || force) {

            // Evaluated before anything is dismissed, because it needs to know whether a dialog
            // already existed. External onboarding is only considered for the first dialog built
            // after a LoggedOut state.
            boolean doExternalOnboarding = mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding) &&
                    mPrevLoginState == EProvisioningLoginState.LoggedOut &&
                    mLoginDialog == null;
            boolean truncatedOnboardingInProgress = mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog &&
                    ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated();
            
            // Returning here also skips the dismiss calls below, so a truncated onboarding dialog
            // is never closed by a rebuild.
            if (truncatedOnboardingInProgress) { 
                // keep the truncated onboarding dialog that is already there
                return mLoginDialog;
            }
            
            dismissProgressDialog();
            // This runs before OnboardingInProgress is read below. If an onboarding dialog was
            // showing, dismissing it resets that setting to false first, so onboardingInProgress
            // reflects only earlier flows.
            dismissLoginDialog(false);

            
            boolean forceOnboarding = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
            boolean onboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);
            boolean rememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
            String username = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
            String password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
            // Device registration overrides the stored flags. With no stored username and
            // password, onboarding is forced. With both current credentials filled in, forced and
            // in-progress onboarding are both cancelled.
            if (mSettingsUiCtrl.getBool(ESetting.FeatureDeviceRegistration)){
                if (mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).isEmpty() &&
                    mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).isEmpty()) {
                    forceOnboarding = true;
                } else if (!username.isEmpty() && !password.isEmpty()){
                    forceOnboarding = false;
                    onboardingInProgress = false;
                }
            }
            boolean dontShowProvLogin = ClientConfig.get().getGuiVisibility("ProvisionLogout") == EGuiVisibility.Hidden &&
                                        mSettingsUiCtrl.getBool(ESetting.FeatureDeviceRegistration);
            final String onboardingUrlAfterLogout = mSettingsUiCtrl.getStr(ESetting.OnboardingUrlAfterLogout);

            // After a logout from LoggedIn, a configured after-logout URL wins over every other
            // rule and is passed to onboarding as its only parameter.
            if (mPrevLoginState == EProvisioningLoginState.LoggedIn && !TextUtils.isEmpty(onboardingUrlAfterLogout)) {
                final HashMap<String, String> params = new HashMap<>();
                params.put(GlobalConstants.ONBOARDING_URL_TAG, onboardingUrlAfterLogout);
                doOnboarding(false, params);
            } else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
               // Example: username "", password "x", rememberMe true, external onboarding on, all
               // other flags false. Then !rememberMe is false and "both empty" is false, so this
               // is false and a ProvisDialog is built. With both fields empty it would be true,
               // and onboarding runs.
               if (dontShowProvLogin || forceOnboarding || onboardingInProgress ||
                    (doExternalOnboarding && (!rememberMe || (username.isEmpty() && password.isEmpty()))) ) {
                   doOnboarding(false, null); 
                } else {
                    String debugMessage = "Don't show prov login: %b Force onboarding: %b Onboarding in progress: %b Do external onboarding: %b Remember me: %b Username empty: %b Password empty: %b";
                    debugMessage = String.format(debugMessage, dontShowProvLogin, forceOnboarding, onboardingInProgress, doExternalOnboarding, rememberMe, username.isEmpty(), password.isEmpty());
                    Log.d("Onboarding-Debug", "Creating provisioning login dialog. " + debugMessage);
                   
                    mLoginDialog = new ProvisDialog(mMainActivity, this);
                }
            } else {
                final String onboardingUrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.UrlToOnboardingWebPage);
                if (TextUtils.isEmpty(onboardingUrl)) {
                    mLoginDialog = new ProvisDialog(mMainActivity, this);
                } else {
                    doOnboarding(false, null);
                }
            }

        }
        return mLoginDialog;
    }

    /**
     * Replaces whatever login dialog is open with a CcsOnboardingProvisDialog built from truncated
     * and parameters, then marks onboarding as in progress. An open truncated onboarding dialog is
     * left alone, and only its error text is cleared.
     */
    public void doOnboarding(boolean truncated, Map<String, String> parameters) {
        if (mLoginDialog != null) {
            // Clears the error on any existing dialog before the early return, so a truncated
            // dialog that is kept also loses its old error.
            mLoginDialog.setError("");
            if (mLoginDialog instanceof CcsOnboardingProvisDialog &&
                ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated()) {
                return;  
            }
        }
        // Null becomes an empty map, so the onboarding dialog always receives a non-null map.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        dismissProgressDialog();
        dismissLoginDialog(false);
        
        _dismissProgressDialogForOnboarding();
        // When the activity is finishing nothing new is shown. In that case mLoginDialog may be
        // null, or may still hold a dialog that was not showing.
        if (mMainActivity.isFinishing()) {
            // a try to avoid the crash due to destroying activity 
            Log.w(LOG_TAG, "a try to avoid the crash due to destroying activity");
        } else {
            mLoginDialog = new CcsOnboardingProvisDialog(mMainActivity, this, truncated, parameters);
            showDlg(mLoginDialog);
            mSettingsUiCtrl.set(ESetting.OnboardingInProgress, true);
            ((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        }
    }
    
    /**
     * Re-evaluates the dialogs from the controller's current login state rather than from any
     * remembered event. That is why a deferred replay in onMainActStart shows only the latest
     * state.
     */
    public void doProvisioningLogin(){
        Log.d(LOG_TAG, "called ProvisionigDialogMgr::doProvisioningLogin()");
        showDialogAccordingToLoginState(mProvUiCtrl.getLoginState());
    }

    public void setIsShowEmergencyPopUp(boolean val) {
        mShowEmergencyPopUp = val;
    }

    /**
     * The skipped flag stored here makes the logged-out branch close the login dialog and return,
     * instead of showing it again.
     */
    public void loginSkipped() {
        dismissHideMainActDlg();
        mProvUiCtrl.setSkippedLogin(true);
    }

    /**
     * Depending on provisioning login state, one of the following is shown:<br>
     *  a) logged in - the settings import dialog or the main screens after provisioning
     *  b) logged out - the login activity, or the provisioning login / onboarding dialog
     *  c) trying to login - progress dialog waiting on the server response
     */
    private void showDialogAccordingToLoginState(EProvisioningLoginState aLoginState) {
        Log.d(LOG_TAG, "ProvisDialogMgr::_showDialogAccordingToLoginState()" +
                " aLoginState=" + aLoginState + " mainActState=" + mMainActivity.getUIController().getMainActivityState());

        // The login dialog is not dismissed here. If the import dialog is shown, the login dialog
        // stays until postProvisioning runs after the user's choice.
        if (aLoginState == EProvisioningLoginState.LoggedIn) {
            if ( mLoginDialog != null ) {
                mLoginDialog.setError("");
            }
            if (isImportEligible()) {
                displaySettingsImportDialog();
            } else {
                postProvisioning();
            }
        } else if (aLoginState == EProvisioningLoginState.LoggedOut){
            // With FeatureX on, the separate LoginActivity replaces all of the dialog handling
            // below.
            if (mSettingsUiCtrl.getBool(ESetting.FeatureX))
            {
                Intent openLoginScreen = new Intent(mMainActivity, LoginActivity.class);
                mMainActivity.startActivity(openLoginScreen);
            } else {
                boolean skipped = mProvUiCtrl.getSkippedLogin();
                // This early return also skips the update of mPrevLoginState at the end of the
                // method.
                if (skipped) {
                    dismissLoginDialog(false);
                    return;
                }
                mShowEmergencyPopUp = true;
                // The covering dialog is shown before the login dialog, so the login dialog
                // appears on top of it.
                showDlg(getHideMainActDlg());
                dismissProgressDialog();
                // A forced rebuild means the login dialog is rebuilt each time the state is
                // LoggedOut. The only exception is a truncated onboarding dialog, which
                // getLoginDialog keeps.
                ProvisDialogBase loginDialog = getLoginDialog(true);
                if (loginDialog != null) {
                    loginDialog.refresh();
                }
                showDlg(loginDialog);
                ((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
                ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, false);

		        // The save must run before removeAllCookies empties the cookie store, and the
		        // revert must run after it. Both use the onboarding URL from the provisioning
		        // controller.
		        BriaVoipService.get().GetController().getProvisioningCtrl().getEvents().saveAllCookies(BriaVoipService.get().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
		        CookieUtils.removeAllCookies();
		        BriaVoipService.get().GetController().getProvisioningCtrl().getEvents().revertCookies(BriaVoipService.get().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(), mMainActivity.getApplicationContext());
            }
        } else if (aLoginState == EProvisioningLoginState.TryingToLogin) {
            // While waiting for the server, the login dialog is closed and the non-cancelable
            // spinner is shown over the covering dialog.
            showDlg(getHideMainActDlg());
            dismissLoginDialog(false);
            showDlg(getProgressDialog());
            ((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        }
        // Remembered for getLoginDialog, for example to detect a LoggedIn to LoggedOut transition
        // that should open the after-logout onboarding URL.
        mPrevLoginState = aLoginState;
    }

    /**
     * All five conditions must hold: import is enabled, the user is SOLO or MANAGED, no decision
     * has been recorded yet, another client is installed, and the case below does not apply.
     * Example: a SOLO user with only BriaStretto installed is not eligible, but the same user with
     * BriaStretto plus one other app (size 2) is.
     */
    private boolean isImportEligible() {
        Log.d(LOG_TAG, "Evaluating whether the user is eligible for import");
        List<EMigrateApp> clientList = Controllers.get().migrate.getInstalledApps();
        EUserType userType = Controllers.get().provisioning.getUserType();
        boolean importEnabled = Controllers.get().settings.getBool(ESetting.SettingsImportEnabled);
        boolean appropriateUser = userType == EUserType.SOLO || userType == EUserType.MANAGED;
        boolean dialogNeverRespondedTo = Controllers.get().settings.getEnum(ESetting.ImportDecision, EImportDecision.class) ==
                EImportDecision.UNDECIDED;
        boolean otherClientsExist = !clientList.isEmpty();
        boolean soloStrettoIncompatibility = userType == EUserType.SOLO && clientList.size() == 1 &&
                (clientList.get(0) == EMigrateApp.BriaStretto || clientList.get(0) == EMigrateApp.BriaStrettoTablet);
        return importEnabled && appropriateUser && dialogNeverRespondedTo &&
                otherClientsExist && !soloStrettoIncompatibility;
    }

    /**
     * The common end point after login: directly, after declining the import, after the success
     * prompt, or after a final import state other than success. It closes every dialog this class
     * owns and shows navigation.
     */
    private void postProvisioning() {
        dismissLoginDialog(false);
        dismissProgressDialog();
        dismissHideMainActDlg();
        dismissImportProgressDialog();
        dismissSettingsImportDialog();
        ((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

        // show pop up
        if ((mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp) ||
                mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureWebPopUp))
                && mShowEmergencyPopUp) {
            mMainActivity.showEmergencyPopUp();
        }

        // if don't have provisioning and account -> switch to settings
        // screen to add account (at least default one)
        if(!mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)){
            if(mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize() < 1) {
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.SettingsScreen);
            }
        }
        
        // Runs on every pass through here, so the first successful login with
        // FeatureProvisioningOnce set turns FeatureProvisioning off.
        if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
            // if only once is allowed then disable feature after login
            mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
        }
    }

    /**
     * shuttingDown is true only from destroy. In that case OnboardingInProgress is left as it is,
     * instead of being cleared as it is when the user moves away from onboarding.
     */
    private void dismissLoginDialog(boolean shuttingDown){
        if(mLoginDialog != null && mLoginDialog.isShowing()){
            if ( !shuttingDown && mLoginDialog instanceof CcsOnboardingProvisDialog ) {
                mSettingsUiCtrl.set(ESetting.OnboardingInProgress, false);
            }
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }
    }

    /**
     * The spinner instance is kept after dismissal, and getProgressDialog reuses it.
     */
    private void dismissProgressDialog(){
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
    
    /**
     * The spinner's title and message are chosen at each call by getProgressDialogForOnboarding,
     * depending on whether onboarding is truncated.
     */
    public void showProgressDialogForOnboarding() {
        Log.d(LOG_TAG, "called ProvisionigDialogMgr::showProgressDialogForOnboarding()");
        showDlg(getProgressDialogForOnboarding());
    }

    public void dismissProgressDialogForOnboarding() {
        Log.d(LOG_TAG, "called ProvisionigDialogMgr::dismissProgressDialogForOnboarding()");
        _dismissProgressDialogForOnboarding();
    }

    /**
     * Order matters: dialogs are dismissed and detachFromProvUiCtrl runs while mMainActivity is
     * still set, because the detach reaches the observable through it. The migrate observer is
     * detached only while Observables still exists.
     */
    public void destroy() {
        dismissLoginDialog(true);
        dismissProgressDialog();
        dismissHideMainActDlg();

        detachFromProvUiCtrl();
        if (!Observables.isDestroyed()) {
            Observables.get().migrate.detachObserver(this);
        }

        mMainActivity = null;
        mSettingsUiCtrl = null;
        mProvUiCtrl = null;

        mLoginDialog = null;
        mProgressDialog = null;
    }

    private Dialog getHideMainActDlg() {
        if(mHideMainActDlg == null){
            mHideMainActDlg = new HideMainActDlg(mMainActivity);
        }
        return mHideMainActDlg;
    }

    private void dismissHideMainActDlg() {
        if(mHideMainActDlg != null && mHideMainActDlg.isShowing()){
            mHideMainActDlg.dismiss();
        }
    }

    /**
     * The dialog is created once, but its title and message are reset on every call. Truncated
     * onboarding gets the seconds-wait text, and full onboarding gets the thank-you text.
     * Returning false from onSearchRequested keeps the search key from acting while it is shown.
     */
    private Dialog getProgressDialogForOnboarding() {
        if(mProgressDialogOnboarding == null){
            mProgressDialogOnboarding = new ProgressDialog(mMainActivity){
                public boolean onSearchRequested() {
                    return false;
                }
            };
        }
        if (mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog &&
            ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated()) {
            mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tTruncatedOnboardingDelayMsg));
            mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tPleaseWaitInSeconds));
        } else {
            mProgressDialogOnboarding.setMessage(LocalString.getStr(R.string.tFullOnboardingDelayMsg));
            mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tThankYou));
        }
        mProgressDialogOnboarding.setIndeterminate(true);
        mProgressDialogOnboarding.setCancelable(false);
        return mProgressDialogOnboarding;
    }

    private void _dismissProgressDialogForOnboarding() {
        if(mProgressDialogOnboarding != null && mProgressDialogOnboarding.isShowing()){
            mProgressDialogOnboarding.dismiss();
        }
    }

    /**
     * Unlike the onboarding spinner, its message and flags are set only when it is first created.
     */
    private Dialog getProgressDialog() {
        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(mMainActivity){
                public boolean onSearchRequested() {
                    return false;
                }
            };
            mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        return mProgressDialog;
    }

    /**
     * Every dialog in this class is shown through here. A null dialog or a finishing activity only
     * logs a warning, so callers never need their own checks.
     */
    private void showDlg(Dialog dialogToShow){
        if(dialogToShow == null){
            Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called with specified null argument");
        } else {
            if(mMainActivity.isFinishing()){
                //we shouldn't show dialog when mMainActivity.isFinishing()==true;
                Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true dlgToShow="+dialogToShow);
            } else {
                dialogToShow.show();
            }
        }
    }

    /**
     * Analytics and the default screens run on LoggedIn even when the activity is stopped. A
     * stopped activity only sets the deferred flag. When the activity is running and FeatureX is
     * off, the dialogs are updated at once; with FeatureX on, nothing is shown from here.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState){
        Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningLoginStateChanged() loginState==" + aLoginState +
                " MainActivityState=" + mMainActivity.getUIController().getMainActivityState());

        if (aLoginState == EProvisioningLoginState.LoggedIn) {
            mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Successful);
            mMainActivity.setDefaultScreens();
        }

        if (mMainActivity.getUIController().getMainActivityState() == EActivityState.Stopped) {
            // we are in background, mainActivity is stopped, show dialog when mainActivity is started again
            mProvLoginStateChangedWhenMainActWasStopped = true;
        } else if (!mSettingsUiCtrl.getBool(ESetting.FeatureX))
            showDialogAccordingToLoginState(aLoginState);
    }

    @Override
    public void onProvisioningError(ProvisioningError aError) {
        Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningError() error=" + aError.getError());
        // WipeData produces no UI at all.
        if(aError.getError() == EProvisioningError.WipeData) {
            // nop
        } else if(aError.getError() == EProvisioningError.DeviceRegistrationOk){
            // After a successful device registration, the current username, password and server
            // URL from settings are used to log in. doProvisioningLogin then shows whatever login
            // state the controller reports.
            dismissProgressDialogForOnboarding();
            IProvisioningUiCtrlActions mProvisioningUICtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
            String provName = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ProvisioningUsername);
            String provPwd = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ProvisioningPassword);
            String provServerUrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ProvisioningServerUrl);
            mProvisioningUICtrl.logIn(provName, provPwd, provServerUrl, true);
            doProvisioningLogin();
        } else {
            mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed);
            if( mProgressDialog != null ) {
                mProgressDialog.dismiss();
            }
            // A truncated-onboarding login error carries the CTN in its message. The pattern is
            // CTN='...' with the Java \' being a plain quote. Example: "...CTN='12345'..." gives
            // group(1) "12345", and truncated onboarding starts with {CTN=12345}. CTN='' matches
            // too, with an empty value.
            if (aError.getError() == EProvisioningError.ProvLoginError && 
                aError.getErrorMsg().startsWith(mMainActivity.getString(R.string.tTruncatedOnboardingProvisioningError))) { 
                Pattern p = Pattern.compile("CTN=\\'([^\\']*)\\'");
                Matcher m = p.matcher(aError.getErrorMsg()); 
                if (m.find()) {
                    HashMap<String, String> params = new HashMap<String, String>();  
                    params.put("CTN", m.group(1));
                    doOnboarding(true, params);
                    return;
                }
                // CTN could not be extracted, show regular error
            }
            // This branch applies only when the stored username and password both equal the
            // current ones. The user sees an alert, navigation is shown, and every account is
            // enabled again instead of showing a login dialog.
            if (aError.getError() == EProvisioningError.SikpReLoginError &&
                mSettingsUiCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername)) &&
                mSettingsUiCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword))){
                Utils.alert(mMainActivity, mMainActivity.getString(R.string.tSkipProvisionReloginFailureMsg));
                ((NavigationScreen)mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
                IAccountsUiCtrlActions mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
                List<Account> accList = mAccountsUiCtrl.getAccounts();
                for(int i = 0; i < accList.size(); i++){
                    mAccountsUiCtrl.enableAccount(accList.get(i));
                }
                return;
            }
            // The existing dialog is reused when there is one. An onboarding dialog gets a toast,
            // because the error is not written into it; a login dialog shows the error text. The
            // dialog is then refreshed and shown.
            ProvisDialogBase loginDialog = getLoginDialog(false);

            if ( loginDialog instanceof CcsOnboardingProvisDialog ) {
                CustomToast.makeCustText(this.mMainActivity, LocalString.getStr(R.string.tErrorContactingProvServer), Toast.LENGTH_LONG).show();                    
            } else { 
                loginDialog.setError(aError.getErrorMsg());
            }
            loginDialog.refresh();
            showDlg(loginDialog);
        }
    }

    private void attachToProvUiCtrl(){
        Log.d(LOG_TAG, "ProvisDlgMgr attached to listen ProvisUiCtrl events");
        mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
    }

    private void detachFromProvUiCtrl(){
        if( mMainActivity != null ) {
            Log.d(LOG_TAG, "ProvisDlgMgr detached from ProvisUiCtrl");
            mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
        } else {
            Log.e(LOG_TAG, "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached");
        }
    }

    /**
     * The alert is postponed while the activity is finishing or a state change is pending.
     * onMainActStart replays it only inside its pending-state branch, so a postponement caused
     * only by finishing is not replayed there.
     */
    @Override
    public void showRegEventDialog(){
        Log.d(LOG_TAG, "ProvisDlgMgr::showRegeventDialog() called");
        // postpone the dialog while the activity is finishing
        // or a login state change is still pending
        if(mMainActivity.isFinishing() || mProvLoginStateChangedWhenMainActWasStopped)
        {
            mShowRegEventDialog = true;
        } else {
            mShowRegEventDialog = false;
            // The previous alert is dismissed first, so at most one is on screen.
            if(mRegEventPopup != null && mRegEventPopup.isShowing()){
                mRegEventPopup.dismiss();
            }
            mRegEventPopup = new AlertDialog.Builder(mMainActivity)
            .setTitle(mMainActivity.getString(R.string.tLoggedOnElsewhere))
            .setMessage(R.string.tLoggedOnElsewhereMessage)
            .setCancelable(false)
            .setPositiveButton(mMainActivity.getString(R.string.tOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            })
            .setIcon(R.drawable.icon)
            .show();
        }
    }

    /**
     * Must be called on each activity start. It does work only if a login state change arrived
     * while the activity was stopped.
     */
    public void onMainActStart(){
        if(mProvLoginStateChangedWhenMainActWasStopped){
            // Need to handle the login changes which were received when activity was stopped,
            //   will be called only, when login state changed and when main activity is stopped
            doProvisioningLogin();
            // The flag is cleared before showRegEventDialog runs, because that method would
            // otherwise see it set and postpone the alert again.
            mProvLoginStateChangedWhenMainActWasStopped = false;
            if(mShowRegEventDialog){
                showRegEventDialog();
            }
        }
    }

    /**
     * Asks whether to use provisioning. Both buttons clear the ShowProvisioningLoginOptionsDialog
     * setting. Yes turns FeatureProvisioning on. No turns it off, closes the login and covering
     * dialogs, undarkens the screen and opens the account list.
     */
    public void showProvisioningLoginOptionsDialog(){
            if(!mMainActivity.isFinishing()){
                mProvisioningLoginOptionsDialog = new AlertDialog.Builder(mMainActivity)
                        .setTitle(mMainActivity.getString(R.string.app_name))
                        .setMessage(R.string.tPhytterLoginOptionsMsg)
                        .setCancelable(false)
                        .setPositiveButton(mMainActivity.getString(R.string.tYes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSettingsUiCtrl.set(ESetting.FeatureProvisioning, true);
                                mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(mMainActivity.getString(R.string.tNo), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
                                mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
                                dialog.dismiss();

                                dismissLoginDialog(false);
                                dismissHideMainActDlg();
                                mMainActivity.darkenWholeScreen(false);

                                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.AccountListScreen);
                            }
                        })
                        .setIcon(R.drawable.icon).create();
                mProvisioningLoginOptionsDialog.show();
            }
    }

    /**
     * Null until showProvisioningLoginOptionsDialog has built a dialog at least once.
     */
    public AlertDialog getProvisioningLoginOptionsDialog(){
        return mProvisioningLoginOptionsDialog;
    }

    /**
     * Called for each import progress state. The spinner is shown every time, and
     * showImportProgressDialog avoids stacking. On a final state, success continues into
     * call-recording migration and returns without postProvisioning. Every other final state,
     * including ones not named in the switch, falls through to postProvisioning.
     */
    @Override
    public void onImportStateChanged(MigrateImport.EMigrateImportState importState) {
        Log.d(LOG_TAG, "onImportStateChanged(). New state: " + importState.name());
        showImportProgressDialog();
        if (importState.isFinalState()) {
            switch(importState) {
                case ImportSuccess:
                    Log.d(LOG_TAG, "Import successfully accomplished.");
                    String[] storagePermissions = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    List<String> deniedPermissions = PermissionHandler.checkMultiplePermissions(mMainActivity, storagePermissions);
                    // With both storage permissions already granted, recordings are migrated in
                    // the background right away. Otherwise the spinner is closed and the user is
                    // asked, and onRequestPermissionsResult continues the flow.
                    if (deniedPermissions.isEmpty()) {
                        mCallRecordingTask = new CallRecordingImportTask(mMigrateFrom).execute();
                    } else {
                        dismissImportProgressDialog();
                        PermissionHandler.requestMultiplePermissions(mMainActivity,
                                storagePermissions,
                                GlobalConstants.CP_PERMISSION_MIGRATE_CALL_RECORDING,
                                mMainActivity.getString(R.string.tImportStoragePermissionExplanation),
                                this);
                    }
                    return;
                case RequestDenied:
                    Log.d(LOG_TAG, "Import request denied");
                    break;
                case RequestTimeout:
                    Log.d(LOG_TAG, "Import request timed out");
                    break;
            }
            postProvisioning();
        }
    }

    /**
     * Shown instead of postProvisioning when isImportEligible is true. The message depends on
     * whether the user is SOLO or MANAGED. Choosing an app starts performImport, and cancelling
     * leads to the nag dialog rather than ending the flow.
     */
    private void displaySettingsImportDialog() {
        int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
        int messageId;
        if (Controllers.get().provisioning.getUserType() == EUserType.SOLO) {
            messageId = R.string.tImportDialogMessageForSolo;
        } else {
            messageId = R.string.tImportDialogMessageForManaged;
        }

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
        builder
                .setAccentColor(accentColor)
                .setTitle(R.string.tImportDialogTitle)
                .setMessage(messageId)
                .setButtonsGravity(Gravity.END) //RTL compatible gravity
                .setCancelButtonText(LocalString.getStr(R.string.tImportDialogCancelButtonText));
        builder.setListener(new MigrationDialog.OnClickListener() {
            @Override
            public void onPerformImport(EMigrateApp migrateFrom) {
                performImport(migrateFrom);
            }

            @Override
            public void onCanceled() {
                showNagDialog();
            }
        });

        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    /**
     * A second prompt after the first import dialog is cancelled. Cancelling here records
     * NOT_IMPORTED, which makes isImportEligible false from then on, and finishes with
     * postProvisioning.
     */
    private void showNagDialog() {
        int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
        builder
                .setAccentColor(accentColor)
                .setTitle(R.string.tImportAreYouSureTitle)
                .setMessage(R.string.tImportAreYouSureMessage)
                .setButtonsGravity(Gravity.END) //RTL compatible gravity
                .setCancelButtonText(LocalString.getStr(R.string.tImportAreYouSureCancelButtonText));
        builder.setListener(new MigrationDialog.OnClickListener() {
            @Override
            public void onPerformImport(EMigrateApp migrateFrom) {
                performImport(migrateFrom);
            }

            @Override
            public void onCanceled() {
                Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
                Log.d("Import decision", "Set the user decision to \"not imported\"");
                postProvisioning();
            }
        });

        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    /**
     * IMPORTED is recorded and the observer attached before the null check, so even a null choice
     * counts as a decision. BriaStretto, BriaStrettoTablet or a MANAGED user get only CallLog,
     * Contacts and Im; everyone else gets a full import.
     */
    private void performImport(EMigrateApp migrateFrom) {
        Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.IMPORTED);
        Log.d("Import decision", "Set the user decision to \"imported\"");
        Observables.get().migrate.attachObserver(this);
        mMigrateFrom = migrateFrom;
        if (mMigrateFrom == null) {
            Log.e(LOG_TAG, "No app to import from chosen! Bad state!");
        } else {
            Log.d(LOG_TAG, "Migrating from: " + mMigrateFrom.name());
            EUserType userType = Controllers.get().provisioning.getUserType();
            if (mMigrateFrom == EMigrateApp.BriaStretto || mMigrateFrom == EMigrateApp.BriaStrettoTablet || userType == EUserType.MANAGED) {
                Log.d(LOG_TAG, "Start limited import because of Bria Stretto or MANAGED user");
                Controllers.get().migrate.migrateImport( mMigrateFrom,
                        MigrateImport.EImportBlock.CallLog,
                        MigrateImport.EImportBlock.Contacts,
                        MigrateImport.EImportBlock.Im
                );
            } else {
                Log.d(LOG_TAG, "Start full import");
                Controllers.get().migrate.migrateImport(mMigrateFrom);
            }
        }
    }

    /**
     * Dismisses the last migration dialog built, whether or not it is still showing.
     */
    private void dismissSettingsImportDialog() {
        if (mMigrateDialog != null) {
            mMigrateDialog.dismiss();
        }
    }

    /**
     * Falls back to the context from Utils when destroy has already cleared mMainActivity. A new
     * dialog is built only when none is showing, so repeated state callbacks keep a single
     * spinner.
     */
    private void showImportProgressDialog() {
        Context context = mMainActivity;
        if (context == null) {
            context = Utils.getContext();
        }

        if (mImportProgressDialog == null || !mImportProgressDialog.isShowing()) {
            mImportProgressDialog = new ProgressDialog(context);
            mImportProgressDialog.setMessage(context.getString(R.string.tImportProgressDialogMessage));
            mImportProgressDialog.setIndeterminate(true);
            mImportProgressDialog.show();
        }
    }

    private void dismissImportProgressDialog() {
        if (mImportProgressDialog != null) {
            mImportProgressDialog.dismiss();
        }
    }

    /**
     * Closes the import spinner and shows a single-button prompt, because the option buttons are
     * hidden. Only its cancel button leads to postProvisioning.
     */
    private void showImportSuccessPrompt() {
        dismissImportProgressDialog();

        MigrationDialog.Builder builder = MigrationDialog.createBuilder(mMainActivity);
        int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
        builder
                .setAccentColor(accentColor)
                .setTitle(R.string.tImportDuplicateAccountsPromptTitle)
                .setMessage(R.string.tImportDuplicateAccountsPromptMessage)
                .setButtonsGravity(Gravity.END) //RTL compatible gravity
                .setCancelButtonText(LocalString.getStr(R.string.tOk))
                .hideOptionButtons();
        builder.setListener(new MigrationDialog.OnClickListener() {
            @Override
            public void onPerformImport(EMigrateApp migrateFrom) {
                // Do nothing
            }

            @Override
            public void onCanceled() {
                postProvisioning();
            }
        });

        mMigrateDialog = builder.build();
        mMigrateDialog.show();
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean positive) {
        // Nothing to do
    }

    /**
     * Acts only on the call-recording request code with exactly two results. Both granted resumes
     * the spinner and the recording task. Otherwise the call list is refreshed and the success
     * prompt is shown without migrating recordings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == GlobalConstants.CP_PERMISSION_MIGRATE_CALL_RECORDING && grantResults.length == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                showImportProgressDialog();
                mCallRecordingTask = new CallRecordingImportTask(mMigrateFrom).execute();
            } else {
                Log.d(LOG_TAG, "Permissions not granted for the migration of call recordings. Call recordings will not be migrated.");
                Controllers.get().localCommLog.refreshCallList();
                showImportSuccessPrompt();
            }
        }
    }

    /**
     * The source app is captured when the task is built, so a later change to mMigrateFrom does
     * not affect a running task. As with any AsyncTask, doInBackground runs off the UI thread and
     * onPostExecute runs on it.
     */
    private class CallRecordingImportTask extends AsyncTask<Void, Void, Boolean> {
        private EMigrateApp mImportApp;

        public CallRecordingImportTask(EMigrateApp app) {
            mImportApp = app;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The result is passed to onPostExecute, which does not inspect it: the call list is
            // refreshed and the prompt shown either way.
            return RecordingUtils.upgradeFromBria(mImportApp.getAppName());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Controllers.get().localCommLog.refreshCallList();
            // After destroy, mMainActivity is null, so no prompt is built and postProvisioning is
            // never reached.
            if (mMainActivity != null) {
                showImportSuccessPrompt();
            }
        }
    }

}
