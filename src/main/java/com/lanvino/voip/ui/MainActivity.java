/*
 * Runs the tab-based main screen of the VoIP client on top of the running background service.
 * onCreate checks that the service exists and is not being killed; if it is missing, the launch
 * intent goes to the splash activity instead. Otherwise onCreate takes the UI sub-controllers from
 * the service, inflates the tab layout, builds a ScreenManager and, in initialize, registers this
 * activity on several controller observables. Every incoming intent, at creation and through
 * onNewIntent, passes through _onIntent, which turns notification, widget, dial and URL actions
 * into a selected tab plus a details screen, a call or a provisioning login. Each lifecycle
 * callback reports the activity state and current instance to the UI controller, and the shutdown
 * paths hang up calls, wait a fixed delay, send an app-shutdown event and finish.
 */
package com.lanvino.voip.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.DialingPauseBean;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.internal.Tracer;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.mdm.AirWatchUiFlowHelper;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.call.ProximityHandler;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.ApplicationRater;
import com.lanvino.voip.ui.dialogs.BriaAlertDialog;
import com.lanvino.voip.ui.helpers.CallSelectActivity;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.im.sms.ImSmsScreen;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.core.CallEndHandler;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.provisioning.ProvisioningDialogManager;
import com.lanvino.voip.ui.settings.accounts.AccountDetailsPrefFragment;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.screens.utils.ScreenBrandingImpl;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Attached as observer in initialize (settings, status bar, phone, buddy, license, optional remote
 * debug and RCS) and detached in doOnDestroyOperation. The accounts observer is attached only
 * while a call intent waits for registration. Many callback overrides below are empty because only
 * some events of each interface matter here.
 */
public class MainActivity extends AbstractActivity
        implements ISettingsUiObserver, INotificationsUiControllerObserver,
        View.OnTouchListener,
        ILicenseUiCtrlObserver,
        IAccountsUiCtrlObserver, IPhoneUIObserver, IBuddyUICtrlObserver,
        IRcsProvisioningUICtrlObserver, PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, IPermissionObserver, IPermissionCallback,
        IRemoteDebugUICtrlObserver {


    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices, so a resolution
     * result comes back through onActivityResult with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();

    /**
     * Set only on the normal onCreate path. The early-finish branches leave it null, which is why
     * doOnStopOperation and doOnDestroyOperation test it before use.
     */
    private IUIController mUiController;
    private IController mController;
    /**
     * Root view inflated from one of the two tab layouts; forceHideKeyboard takes its window token
     * from here, so it is valid only after onCreate's legacy layout branch ran.
     */
    private ViewGroup mMainLayout;
    /**
     * The menu last passed to onPrepareOptionsMenu, kept so doOnStopOperation and closeOptionsMenu
     * can close it when the activity leaves the foreground.
     */
    private Menu mLastOptionsMenu = null;
    /**
     * A CALL intent parked while the primary account is not yet registered. Either
     * onAccountStatusChanged (places the call) or ClearCallIntentHandler (falls back to the
     * dialer) consumes it and sets it back to null, both under mActionCallLock.
     */
    private Intent mActionCall = null;
    /**
     * Guards mActionCall and mClearCallIntentHandler, which the account callback, the delayed
     * fallback runnable and proceedToCall all touch.
     */
    private final Object mActionCallLock = new Object();
    /**
     * Created during construction, so it posts to the main looper; the delayed fallback and
     * onboarding login runnables run on the UI thread through it.
     */
    private Handler mHandler = new Handler();
    /**
     * The pending 5-second fallback for a parked call; kept so a newer call intent can remove the
     * older callback before posting its own.
     */
    private ClearCallIntentHandler mClearCallIntentHandler = null;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    /**
     * Set by the delayed runnable in killActivityAndService just before finish(), so
     * doOnDestroyOperation kills the service as well; the push-exit path leaves it false.
     */
    private boolean mKillServiceOnDestroy = false;
    private BillingUiNotificationObserver mBillingUiNotificationObserver;
    private IAccountsUiCtrlActions mAccountsUICtrl;

    private ProvisioningDialogManager mProvisioningDialogMgr;
    /**
     * Calling-mode chooser built by showRequestDialogGenband; onClick dismisses it and clears the
     * field.
     */
    Dialog mRequestDialog;

    private IProvisioningUiCtrlActions mProvisioningUICtrl;
    IDialogUiCtrlActions mDialogUICtrl;
    /**
     * Arguments of the pending calling-mode request: indexes 0 to 2 are cast to String and 3 to 5
     * to Boolean when passed to callWithCallingMode, so the array needs at least six entries of
     * those types.
     */
    Object[] mCallingModeParams = null;
    private Context mContext;

    /**
     * Details screen to restore first when the phone goes idle; set from outside through
     * setBaseScreenInCall and cleared by setScreenInIdleState.
     */
    private BaseScreen mBaseScreenInCall;

    /**
     * The non-phone details screen captured when a call starts ringing, restored when the phone
     * returns to idle. Widget actions and turning off ImPresence (for IM screens) drop it so a
     * stale screen is not restored.
     */
    private BaseScreen mDetailsScreenBeforeCall;
    /**
     * Full-screen overlay shown while the proximity sensor darkens the screen; it is made
     * clickable in onCreate so touches land on it rather than on the views below.
     */
    private View mDarkeningView;

    private ScreenManager mScreenManager;

    private boolean mIsScreenDarkened;

    /**
     * Non-cancelable progress dialog shown while active calls are hung up before shutdown; onPause
     * and the shutdown runnables dismiss it.
     */
    private AppCompatDialog mShuttingDownDialog;

    private IImageUICtrlActions mImageUiCtrl;

    /**
     * "Call in progress, wait" prompt for the two calling modes that trigger it in onClick; the
     * next status message or a repeat of that prompt dismisses it.
     */
    private AlertDialog mGBAlertDialog = null;

    /**
     * Set when proceedToCall must first request CALL_PHONE; onRequestPermissionsResult then dials
     * natively and finishes this activity, as the direct path does.
     */
    private boolean mNativeDialCalledFromMainActivity;

    /**
     * Action of the last intent handled by _onIntent. It is saved here because _onIntent clears
     * the intent's action, and onStart falls back to it when getIntent().getAction() is null.
     */
    private String mLastAction;

    /**
     * Single slot shared by the URL-handler options dialog and status-message dialogs; each new
     * dialog dismisses the one held here first.
     */
    private Dialog mAlertDialog;

    /**
     * Log-upload helper created after a crash or to show a send-log result; the pause and stop
     * callbacks are forwarded to it.
     */
    private BriaSendLog mBSL;

    /**
     * Non-null while the grab-call prompt is up, which keeps displayGrabCallPrompt from stacking a
     * second prompt on each resume.
     */
    private Dialog mGrabCallPromptDialog;

    private Dialog mPushDialog;

    private Dialog mRcsProvisionUsrMsgDialog;

    private String mRegId;

    //AirWatch
    private IAirWatchUiController mAirWatchUiController;

    /**
     * Created only when Utils.isAirWatchBuild() is true; every use is behind the same check.
     */
    private AirWatchUiFlowHelper mAirWatchUiFlowHelper;

    /**
     * Last phone UI state seen, seeded in onCreate. onPhoneStatusChanged uses it to skip repeated
     * idle states and ScreenOffReceiver uses it to tell whether a call is ringing.
     */
    private IPhoneUIEvents.EPhoneUIState mOldPhoneState;

    /**
     * Registered in onCreate for ACTION_SCREEN_OFF only and unregistered in doOnDestroyOperation.
     */
    private BroadcastReceiver mScreenOffReceiver;

    /**
     * Kept so the status bar observer attached in initialize can be detached on destroy; stays
     * null if initialize left early on an expired trial.
     */
    private IUIBaseType.StatusBar mStatusBarUICBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when the launch intent carries the DOZE_MODE_EXIT extra; that path shuts the app
        // down instead of showing any UI.
        boolean shouldExit;
        Intent intent = getIntent();
        shouldExit = intent.getBooleanExtra("DOZE_MODE_EXIT", false);

        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate, which installs the base layout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        BriaVoipService service = BriaVoipService.get();

        // Without the service there are no controllers to bind to, so the launch intent is rebuilt
        // for the splash activity, which starts the service, and this instance closes.
        if (service == null) {
            Log.e(TAG, "MainActivity#onCreate() called when Bria service is not initialized!");

            Intent in = propagateIntentToSplashActivity(intent);
            startActivity(in);

            finish();
        } else if (service.getServiceState() == BriaVoipService.EServiceState.GETTING_KILLED) {
            // The service is being killed: schedule the app for restart instead of
            // switching to another activity.
            service.scheduleAppForRestart();
            finish();
        } else if (shouldExit) {
            // killActivityAndService hangs up calls and schedules its own finish after 2.5 s; the
            // immediate finish() ends the activity without waiting, and the delayed runnable still
            // sets the kill flag and flushes the tracer.
            killActivityAndService();
            finish();
        } else {

            // Before Lollipop, CookieSyncManager must exist before cookies can be synced; the app
            // cookie manager is set up alongside it for its HTTP client.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // sync cookie to http client
                CookieSyncManager.createInstance(getApplicationContext());
                CookieUtils.createCookieManager(getApplicationContext());
            }
            // This activity serves only the old screen manager; when the new window manager is
            // enabled the launch must target the other activity, and the exception makes a wrong
            // intent fail at once.
            if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
                throw new RuntimeException("You must target PhoneActivity with this intent: " + getIntent());
            }

            // The sub-controller handles below must be fetched before initialize, which reads
            // settings, accounts and provisioning state through them.
            mUiController = service.getUiController();
            mController = service.GetController();

            mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
            mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
            mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
            mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();
            mOldPhoneState = mUiController.getPhoneUICBase().getState();

            if (Utils.isAirWatchBuild()) {
                mAirWatchUiFlowHelper = new AirWatchUiFlowHelper(this, mUiController);
                mAirWatchUiController = mUiController.getAirWatchUICBase().getUICtrlEvents();
            }

            // State becomes Created but the activity reference is cleared; onStart and onResume
            // publish this instance once it is visible.
            mUiController.setMainActivityState(EActivityState.Created);
            mUiController.setMainActivity(null);
            mContext = getApplicationContext();

            if (mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
                // Check device for Play Services APK.
                checkPlayServices();
            }

            // Device contact ordering needs READ_CONTACTS; the true flag here differs from the
            // false passed on each resume.
            if (PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
                Controllers.get().contacts.initDeviceContactOrder(true);
            }
            // Checked again through the settings UI controller; only this branch builds the layout
            // and ScreenManager, so mScreenManager stays null otherwise.
            if (!mSettingsUICtrl.getBool(ESetting.UseNewWindowManager)) {

                int id;
                // Picks the layout variant by tab position: tabs on bottom use main_activity_new,
                // tabs on top use main_activity_new_tabs_top.
                if (mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom)) {
                    id = R.layout.main_activity_new;
                } else {
                    id = R.layout.main_activity_new_tabs_top;
                }
                mMainLayout = (ViewGroup) View.inflate(this, id, null);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getLayout().addView(mMainLayout, params);

                // The ScreenManager needs the inflated layout in place, so it is built after
                // addView and told the activity is created.
                mScreenManager = new ScreenManager(this);
                mScreenManager.onActivityCreated();

                mDarkeningView = findViewById(R.id.main_dark_overlay);
                mDarkeningView.setClickable(true);
            }

            // Runs after the ScreenManager exists because initialize may show the settings or
            // account list screen and creates mProvisioningDialogMgr, which onStart relies on.
            initialize(mUiController);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            mScreenOffReceiver = new ScreenOffReceiver();
            registerReceiver(mScreenOffReceiver, filter);

            // Registers the window with the view-inspection server; removed again in onDestroy.
            ViewServer.get(this).addWindow(this);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onStart()");
        Log.d(TAG, "Reference == " + this);

        // Publishing the instance here lets the UI controller route events to it from the Started
        // state on.
        mUiController.setMainActivityState(EActivityState.Started);
        mUiController.setMainActivity(this);

        if (mScreenManager != null) {
            mScreenManager.onActivityStarted();
            // mProvisioningDialogMgr is non-null on this branch, since initialize creates it as
            // its first step whenever the ScreenManager was built.
            mProvisioningDialogMgr.onMainActStart();

            String action;
            // _onIntent clears the action after handling it, so on a restart the real action comes
            // from mLastAction.
            if (getIntent().getAction() != null) {
                action = getIntent().getAction();
            } else {
                action = mLastAction;
            }

            Log.d(TAG, "Real intent action while creating is: " + action);

            // Records MAIN as the started activity on first entry (no previous activity, or the
            // previous one was the splash) or when coming back from another activity. Example:
            // previous activity is a call screen and the action is not
            // INTENT_ACTION_INCOMING_CALL, so MAIN is recorded; previous activity already MAIN,
            // nothing is recorded.
            boolean firstTime = (mUiController.getLastActivity() == null || mUiController.getLastActivity().first == IUIController.EBriaActivity.SPLASH);
            boolean incomingCall = "INTENT_ACTION_INCOMING_CALL".equals(action);
            boolean fromOtherActivity = (mUiController.getLastActivity() != null && mUiController.getLastActivity().first != IUIController.EBriaActivity.MAIN);
            if (firstTime) {
                mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction());
            } else if (fromOtherActivity && !incomingCall) {
                mUiController.setStartedActivity(IUIController.EBriaActivity.MAIN, getIntent().getAction());
            }

            Log.d(TAG, "onStart: incomingCall = " + incomingCall);

            // Consumed once, so a later start without a new intent does not replay the old action.
            mLastAction = null;

            // From Lollipop on, the status bar takes a darker shade of the nav-bar color and the
            // recents entry gets the brand name, the nav-bar color and the alert icon tinted with
            // that color's contrast color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int navBarColor = Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorNavBar));
                int darker = Coloring.get().darkenColor(navBarColor);
                getWindow().setStatusBarColor(darker);

                String brandName = getString(R.string.app_name);
                int headerColor = Coloring.get().decodeColor(mSettingsUICtrl.getStr(ESetting.ColorNavBar));
                int headerContrastColor = Coloring.get().getContrastColor(headerColor);
                Drawable original = getResources().getDrawable(R.drawable.icon_alert_dialog);
                Bitmap icon = ((BitmapDrawable) Coloring.get().colorDrawable(original, headerContrastColor)).getBitmap();

                ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                        brandName, icon, headerColor);
                setTaskDescription(taskDescription);
            }

            //if is About To Add or Transfer - setSelectedTab(ENavigation.Phone), as we will show the dialpad screen.
            if (Controllers.get().phone.isAboutToAddCall() || Controllers.get().phone.isAboutToTransfer()) {
                setSelectedTab(ENavigation.Phone);
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
            } else if (Controllers.get().contacts.getAboutToViewContact() != null) { //if we are about to view contact - setSelectedTab(ENavigation.Contacts), and show the details view.
                setSelectedTab(ENavigation.Contacts);
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
            }
        }

        // The helper exists only in that build type, created in onCreate under the same check.
        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onResume()");
        Log.d(TAG, "Reference == " + this);

        // Attached for the foreground period only; onPause detaches it.
        PermissionHandler.attachObserver(this);

        mUiController.setMainActivityState(EActivityState.Running);
        mUiController.setMainActivity(this);

        // With contacts permission the device contact order is refreshed on each resume, here with
        // false rather than the true used at creation.
        if (PermissionHandler.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            Controllers.get().contacts.initDeviceContactOrder(false);
        }

        // Both run on every resume: the grab-call prompt may apply to a native call made while the
        // app was away, and a showing alert is raised above dialogs opened meanwhile.
        displayGrabCallPrompt();
        alertDialogBringToFront();

        mUiController.apkGoesToForeground();
        getUIController().getPhoneUICBase().getUICtrlEvents().regEventLogout();

        // When the crash reporter is on and stored stack traces exist, they are uploaded
        // automatically only if the crash dialog feature is off and the build is not a debug
        // build; native dump files are processed with the configured public id.
        boolean isHockeyAppFeature = mSettingsUICtrl.hockeyAppEnabled();
        if (isHockeyAppFeature) {
            WeakReference<Context> weakContext = new WeakReference<Context>(getApplicationContext());
            if (CrashManager.hasStackTraces(weakContext) > 0) {
                CrashManager.execute(this, new CrashManagerListener() {
                    @Override
                    public boolean shouldAutoUploadCrashes() {
                        Log.d(TAG, "shouldAutoUploadCrashes() called");
                        boolean useCrashDialog = mSettingsUICtrl.getBool(ESetting.FeatureCrashDialog);
                        return !useCrashDialog && !Utils.isDebug();
                    }
                });
            }

            String hockeyAppId = mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId);
            NativeCrashManager.handleDumpFiles(hockeyAppId);
        }

        // The login options dialog needs both login-option settings and either an accepted EULA or
        // a trial license. Without FeatureProvisioning a provisioning login runs first, and the
        // dialog itself is skipped when FeatureX is on.
        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)
                && mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)
                && (Controllers.get().settings.getBool("", ESetting.EulaAccepted) || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)) {
            if (mProvisioningDialogMgr != null) {
                if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)) {
                    mProvisioningDialogMgr.doProvisioningLogin();
                }
                if (!Controllers.get().settings.getBool(ESetting.FeatureX)) {
                    mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
                }
            }
        }

        // A notification queued while the activity was away is shown now, with id 0.
        SimpleNotification notif = mUiController.getNotificationsToShow();
        if (notif != null) {
            mUiController.showNotification(0, notif);
        }

        if (mSettingsUICtrl.getBool(ESetting.FeaturePush)) {
            checkPlayServices();
        }

        // Waits 300 ms so the details screen has settled; if it is the IM conversation, the last
        // IM session is marked read. Any exception is logged and ignored so resume is not
        // interrupted.
        if (mScreenManager != null) {
            Threading.executeOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        EScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen();
                        if (screen == EScreen.ImConversationScreen) {
                            ImSession session = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();
                            mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead(session);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onResume error - mark im session as read error");
                    }
                }
            }, 300);
        }
        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onRestart()");
        Log.d(TAG, "Reference == " + this);

        // Restarted is reported between Stopped and Started so the controller sees the full return
        // path.
        mUiController.setMainActivityState(EActivityState.Restarted);
        mUiController.setMainActivity(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onPause()");
        Log.d(TAG, "Reference == " + this);
        // The shutting-down dialog belongs to this window and is dropped before the activity
        // leaves the foreground; the instance reference is cleared so no events are routed to a
        // paused activity.
        dismissShuttingDownDialog();
        PermissionHandler.detachObserver(this);
        mUiController.apkGoesToBackground(false);
        mUiController.setMainActivityState(EActivityState.Paused);
        mUiController.setMainActivity(null);

        if (mBSL != null) {
            mBSL.activityPaused();
        }
        super.onPause();


        // The update manager is unregistered only in trial builds with the crash reporter on,
        // which is the case in which initialize may register it.
        if (mSettingsUICtrl != null) {
            boolean isHockeyAppFeature = mSettingsUICtrl.hockeyAppEnabled();
            boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
            if (isHockeyAppFeature && isTrial) {
                UpdateManager.unregister();
            }
        }

        // The login options dialog is dismissed on pause; onResume shows it again when its
        // conditions still hold.
        if (mProvisioningDialogMgr != null && mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() != null) {
            mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
        }

        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onPause();
        }
    }

    /**
     * Called from the base activity's stop handling; the observer and menu cleanup here also
     * closes a visible permission explanation.
     */
    @Override
    public void doOnStopOperation() {
        super.doOnStopOperation();
        if (PermissionHandler.isExplanationShown()) {
            PermissionHandler.dismissExplanation(this);
        }

        if (mLastOptionsMenu != null) {
            mLastOptionsMenu.close();
        }

        // The UI controller may be null when onCreate finished early, so every controller call is
        // inside this check.
        if (mUiController != null) {
            mUiController.setMainActivityState(EActivityState.Stopped);
            mUiController.setMainActivity(null);

            if (mScreenManager != null) {
                mScreenManager.onActivityStopped();
            }
            // The SMS sync controller may be absent, hence the null test before telling it the
            // main activity stopped.
            if (mUiController.getSmsSyncUICBase() != null) {
                mUiController.getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();
            }

            // When the account template screen is marked to be skipped, the details screen is
            // removed on stop and the flag reset, so it is not shown again on return.
            if (mScreenManager != null && mUiController.getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen()) {
                mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false);
                mUiController.getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
            }
        }
        if (mBSL != null) {
            mBSL.activityStopped();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onStop()");
        Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);
        super.onStop();
        // Pending SIP stack manager operations are cancelled on stop, but only while the
        // controllers still exist; after shutdown Controllers.get() is no longer usable.
        if (!Controllers.isDestroyed()) {
            Controllers.get().ssm.cancelAllOperations();
        }
    }

    @Override
    public void doOnDestroyOperation() {
        // The detach calls below mirror the attach calls in initialize; they sit behind the same
        // feature checks so an observer that was never attached is not detached.
        super.doOnDestroyOperation();
        Log.d(TAG, "Reference == " + this + " stopInvoked == " + stopInvoked);

        // Unregister receivers, detach observers and release UICB objects

        if (Utils.isAirWatchBuild()) {
            mAirWatchUiFlowHelper.onDestroy();
        }

        if (mUiController != null) {
            mUiController.apkGoesToBackground(false);
            mUiController.setMainActivityState(EActivityState.Destroyed);
            mUiController.setMainActivity(null);

            mUiController.getPhoneUICBase().getObservable().detachObserver(this);
            mUiController.getBuddyUICBase().getObservable().detachObserver(this);
            mSettingsUICtrl.detachObserver(this);

            // The billing observer was created only when billing is available, so the same test
            // guards its detach and destroy.
            if (BillingUtils.isBillingAvailable()) {
                mUiController.getBillingUICBase().getObservable().detachObserver(mBillingUiNotificationObserver);
                mBillingUiNotificationObserver.destroy();
            }

            if (mStatusBarUICBase != null) {
                mStatusBarUICBase.getObservable().detachObserver(this);
            }

            if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
                mUiController.getRcsProvisioningUICBase().getObservable().detachObserver(this);
            }
            mUiController.getLicenseUICBase().getObservable().detachObserver(this);

            if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug)) {
                if (mUiController.getRemoteDebugUICBase() != null) {
                    mUiController.getRemoteDebugUICBase().getObservable().detachObserver(this);
                }
            }

            if (mScreenManager != null) {
                mScreenManager.onActivityDestroyed();
            }

            if (mProvisioningDialogMgr != null) {
                mProvisioningDialogMgr.destroy();
            }
        }

        // Set by killActivityAndService; the service is stopped only after the activity has been
        // torn down, and only if it still exists.
        if (mKillServiceOnDestroy) {
            Log.d(TAG, "onDestroy() - killing service!");
            if (BriaVoipService.get() != null) {
                BriaVoipService.get().killService();
            }
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is logged rather than crashing the destroy path.
        if (mScreenOffReceiver != null) {
            try {
                unregisterReceiver(mScreenOffReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Failed to unregister broadcast receiver: " + mScreenOffReceiver);
            }
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Reference " + Integer.toHexString(hashCode()) + " onDestroy()");
        Log.d(TAG, "Reference == " + this + " destroyInvoked == " + destroyInvoked);
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    /**
     * Clears each screen group's saved screen for the call log, IM and contact tabs so those tabs
     * open on their default screens.
     */
    public void setDefaultScreens() {
        mScreenManager.removeScreenPerGroup(EScreenGroup.CallLog);
        mScreenManager.removeScreenPerGroup(EScreenGroup.Im);
        mScreenManager.removeScreenPerGroup(EScreenGroup.Contact);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. For an error the user can fix, the Play
        // Services dialog is shown with PLAY_SERVICES_RESOLUTION_REQUEST, and a failure to show it
        // is logged; otherwise the device is only logged as unsupported.
        boolean isAvailable;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to show Play Services error resolution dialog: ", e);
                }
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            isAvailable = false;
        } else {
            isAvailable = true;
        }
        return isAvailable;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.logMemoryInfo();
        Log.d(TAG, "Low memory - clearing overhead");

    }

    public Menu getLastOptionsMenu() {
        return mLastOptionsMenu;
    }

    /**
     * Sets the alarm manager to restart the app
     */
    private void restartApp(int ms) {
        // Schedules a one-shot relaunch of this activity ms milliseconds from now on the wall
        // clock, then runs the exit flow. Example: restartApp(3000) fires 3 s after the call.
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // The request code is the hash of the class's simple name, so with FLAG_CANCEL_CURRENT a
        // second restart request replaces the pending one instead of adding a second alarm.
        int intentId = MainActivity.class.getSimpleName().hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + ms, pendingIntent);
        // doExitOperation may show the push dialog instead of exiting at once; the alarm is
        // already set either way.
        doExitOperation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        // Both singletons are probed first; if either accessor throws, the menu is left untouched
        // and false is returned so nothing is shown.
        try {
            Controllers.get();
            ClientConfig.get();
        } catch (Exception e) {
            Log.fail(TAG, "Strange case, Controllers or ClientConfig are null..", e);
            return handled;
        }
        mLastOptionsMenu = menu;
        // The menu is rebuilt from scratch on each preparation, so visibility follows the current
        // settings and debug state.
        menu.clear();

        boolean visibleLogout = false;

        // Logout visibility is decided in steps. Example: GUI key hidden, FeatureProvisioning on
        // and login options on gives visible; provisioning off with login options on gives hidden;
        // ShowLogOutOnSettingsAndSystemMenu then forces visible whatever came before.
        EGuiVisibility logoutVisible = ClientConfig.get().getGuiVisibility("ProvisionLogout");

        if (logoutVisible == EGuiVisibility.Enabled || logoutVisible == EGuiVisibility.Readonly) {
            visibleLogout = true;
        }

        // If provisioning and provisioning login options are both enabled, logout is displayed.
        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            visibleLogout = true;
        }
        // If provisioning is disabled, but provisioning login options are enabled, logout is not displayed.
        else if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) && mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)) {
            visibleLogout = false;
        }

        if (mSettingsUICtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
            visibleLogout = true;
        }

        if (visibleLogout) {
            menu.add(0, R.id.miSignOut, Menu.CATEGORY_SYSTEM, getString(R.string.tLogoutButton)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(R.id.miSignOut);
        }

        // Exit is always offered, ordered just after the logout entry in the system category.
        menu.add(0, R.id.miExit, Menu.CATEGORY_SYSTEM + 1, getString(R.string.tExitMenuItem)).setIcon(R.drawable.menu_close_clear_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // In debug mode the strict-mode item's label shows the action it will take, based on the
        // current strict-mode state.
        if (ClientConfig.get().isDebugMode()) {
            if (ClientConfig.get().isStrictMode()) {
                menu.add(1, R.id.miStrictMode, 9, R.string.tStrictModeOff).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.add(1, R.id.miStrictMode, 9, R.string.tStrictModeOn).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } else {
            menu.removeItem(R.id.miStrictMode);
        }
        {
            // Restart is a debug-only item and is left out when push is enabled.
            boolean hasPush = mSettingsUICtrl.getBool(ESetting.FeaturePush);
            if (ClientConfig.get().isDebugMode() && !hasPush) {
                menu.add(1, R.id.miRestartApp, 10, R.string.tRestartApp).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.removeItem(R.id.miRestartApp);
            }
        }

        {
            // Clear-and-restart appears for a logged-in user with runtime branding, or in any
            // debug build.
            boolean runtimeBranding = mSettingsUICtrl.getBool(ESetting.FeatureRuntimeBranding);
            boolean loggedIn = mProvisioningUICtrl.getLoginState() == EProvisioningLoginState.LoggedIn;
            if ((runtimeBranding && loggedIn) || ClientConfig.get().isDebugMode()) {
                menu.add(1, R.id.miClearLogin, 15, R.string.tRestartAndClear).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            } else {
                menu.removeItem(R.id.miClearLogin);
            }
        }

        if (ClientConfig.get().isDebugMode()) {
            menu.add(1, R.id.miUninstallApp, 20, R.string.tUninstallForAllUsers).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(R.id.miUninstallApp);
        }

        // The ScreenManager adds the current screen's own items after the activity's entries.
        if(mScreenManager != null) {
            mScreenManager.onPrepareOptionsMenu(menu);
        }

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menus share the options-menu handling, so both go through onOptionsItemSelected.
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The relaunch alarm is scheduled and the exit flow started before the package data is
        // wiped.
        if (item.getItemId() == R.id.miClearLogin) {
            Log.i(TAG, "Clearing login and restarting!");
            restartApp(3000);
            MdmUtils.wipeAllDataWithPackageManager();
            handled = true;
        } else if (item.getItemId() == R.id.miRestartApp) {
            Log.i(TAG, "Restarting app!");
            restartApp(3000);
            handled = true;
        } else if (item.getItemId() == R.id.miStrictMode) {
            // Strict mode is toggled only in debug mode; invalidateOptionsMenu then rebuilds the
            // menu so the item shows the opposite label.
            if (ClientConfig.get().isDebugMode()) {
                if (!ClientConfig.get().isStrictMode()) {
                    Log.i(TAG, "Strict mode turning on");
                    ClientConfig.get().enableStrictMode(
                            MainActivity.class,
                            SplashScreenActivity.class,
                            CallSelectActivity.class,
                            WebViewActivity.getIntentClass()
                    );
                } else {
                    Log.i(TAG, "Strict mode turning off");
                    ClientConfig.get().disableStrictMode();
                }
            }

            invalidateOptionsMenu();
            handled = true;
        } else if (item.getItemId() == R.id.miExit) {
            Log.i(TAG, "Exiting from #onOptionsItemSelected()");
            AlertDialog killerDialog;

            // The confirmation dialog is built up front but shown only when calls are active; with
            // no calls the exit flow starts at once.
            killerDialog = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setPositiveButton(R.string.tExitMenuItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doExitOperation();
                        }
                    }).
                    setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).
                    setMessage(R.string.tExitWarningMessage).
                    setTitle(R.string.tWarning).
                    create();

            if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() > 0) {
                getUIController().getDialogUICBase().getUICtrlEvents().show(killerDialog, true);
            } else {
                doExitOperation();
            }

            handled = true;
        } else if (item.getItemId() == R.id.miSignOut) {
            Log.i(TAG, "Signing out...");
            // Without FeatureX, one-time provisioning re-enables FeatureProvisioning so that
            // doSignOutOperation, which checks that setting, actually logs out.
            boolean hasFeatureX = Controllers.get().settings.getBool(ESetting.FeatureX);
            if (!hasFeatureX) {
                ISettingsUiCtrlActions settingsUiController = getUIController().getSettingsUICBase().getUICtrlEvents();
                if (settingsUiController.getBool(ESetting.FeatureProvisioningOnce)) {
                    settingsUiController.set(ESetting.FeatureProvisioning, true);
                }
            }

            final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();
            final Handler mainHandler = new Handler();

            // With active calls the user must confirm; confirming hangs up each call and signs out
            // 2 s later, giving the hangups time to finish. Without calls the same 2 s delay is
            // used.
            if (activeCalls.size() > 0) {
                AlertDialog logoutDialog = new AlertDialog.Builder(this).setCancelable(true).setPositiveButton(R.string.tLogoutButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        for (CallData call : activeCalls) {
                            Controllers.get().phone.hangup(call.getCallId(), true);
                        }

                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doSignOutOperation();
                            }
                        }, 2000L);
                    }
                }).setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setMessage(R.string.tLogoutWarningMessage).setTitle(R.string.tWarning).create();

                getUIController().getDialogUICBase().getUICtrlEvents().show(logoutDialog, true);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doSignOutOperation();
                    }
                }, 2000);
            }

            // Returns false even though the item was acted upon.
            handled = false;
        } else if (item.getItemId() == R.id.miUninstallApp) {
            // Asks the system installer to remove this package for all users on the device.
            Uri packageUri = Uri.parse("package:" + Utils.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            uninstallIntent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
            startActivity(uninstallIntent);
            handled = true;
        } else {
            // Any other item is offered to the ScreenManager; with no ScreenManager it is not
            // handled.
            handled = mScreenManager != null && mScreenManager.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void doSignOutOperation() {
        // Logout happens only with provisioning on. With FeatureX the login activity replaces this
        // one; otherwise the current screen stays and the provisioning flow reacts to the
        // logged-out state.
        if (Controllers.get().settings.getBool(ESetting.FeatureProvisioning)) {
            mProvisioningUICtrl.setSkippedLogin(false);
            Controllers.get().provisioning.logOut();
            if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        }
    }

    public void doExitOperation() {
        // The Push will be configured only while considering the following conditions
        // I. If network is connected during Exit operation
        // II. FeaturePush has to be true
        // III. PushServerUrl must be configured.
        // IV. If there is an enabled SIP account with push.
        INetworkCtrlEvents networkEvents = mController.getNetworkCtrl().getEvents();
        // If any push condition fails, the app and service are shut down directly; otherwise the
        // user is asked whether to exit while keeping push.
        if ((networkEvents.getConnectionStatus() == INetworkCtrlObserver.EConnType.None)
                || (!Controllers.get().settings.getBool(ESetting.FeaturePush))
                || (TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.PushServerUrl)))
                || (Controllers.get().accounts.getEnabledPushAccounts(EAccountType.Sip).size() <= 0)) {
            killActivityAndService();
        } else {
            showPushDialog();
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();

        // Also closes the menu last prepared here, which may not be the one the base class closes.
        if (mLastOptionsMenu != null) {
            mLastOptionsMenu.close();
        }
    }

    @Deprecated
    public IUIController getUIController() {
        return mUiController;
    }

    public IController getController() {
        return mController;
    }

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    @Override
    public UndoActionHandler getUndoAction() {
        // mUndoHandler is inherited from the base activity; it is brought to the front on every
        // call so the undo bar stays above other views.
        return mUndoHandler.bringToFront();
    }

    @NonNull
    @Override
    public IActivityEnum getDescriptor() {
        return EActivityList.MAIN;
    }

    @NonNull
    @Override
    public IScreenBranding getScreenBranding() {
        return new ScreenBrandingImpl();
    }

    @Override
    @NonNull
    public IScreenEnum getCoordinatorDescriptor() {
        return EScreenList.PHONE_PORTRAIT_COORDINATOR;
    }

    @Override
    @LayoutRes
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper;
    }

    public ScreenManager getScreenManager() {
        return mScreenManager;
    }

    private void initialize(IUIController controller) {
        Log.i(TAG, "entering MainAct::initialize(), this = " + this);
        // Created before any early return so onStart and the intent handlers can use it even when
        // the trial has expired.
        mProvisioningDialogMgr = new ProvisioningDialogManager(this);

        // Check for trial expiration for trial builds and pop up resp MessageBox if expired
        boolean licenseExpired = false;
        // Trial builds check expiry unless the brand is one of two names compared
        // case-insensitively.
        if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial && !Utils.getBrandName().equalsIgnoreCase("USArmy") && !Utils.getBrandName().equalsIgnoreCase("Cricket")) {
            try {
                // Build date has format yyyy-mm-dd
                String buildDateStr = Utils.getBuildDate();
                // The fixed offsets read the year from characters 0 to 3, the month from 5 to 6
                // and the day from 8 to 9; a shorter or non-numeric string throws and is caught
                // below, leaving the license not expired.
                int buildYear = Integer.parseInt(buildDateStr.substring(0, 4));
                int buildMonth = Integer.parseInt(buildDateStr.substring(5, 7));
                int buildDay = Integer.parseInt(buildDateStr.substring(8, 10));

                // get current Calendar
                Calendar calendar = new GregorianCalendar();
                Date curDate = calendar.getTime();

                // set to build time
                calendar.set(buildYear, buildMonth - 1, buildDay, 0, 0, 0);
                // TrialDays is stored as a string and parsed; with a value of 30, expiry falls 30
                // days after midnight of the build day, and any current time after that counts as
                // expired.
                int trialDays = Integer.parseInt(mSettingsUICtrl.getStr(ESetting.TrialDays));
                calendar.add(Calendar.DATE, trialDays);
                Date expDate = calendar.getTime();

                if (curDate.after(expDate)) {
                    licenseExpired = true;

                    // Show a MessageBox notifying the user about the expiration and then terminate the app
                    String title = getString(R.string.tMainActivityLicenceExpired);
                    String msg = String.format(getString(R.string.tMainActivityTrialExpired), Utils.getVendorName());
                    // A non-cancelable dialog whose only button shuts down the app and service.
                    new AlertDialog.Builder(this).
                            setTitle(title).
                            setMessage(msg).
                            setCancelable(false).
                            setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Log.i(TAG, "Exiting");
                                            killActivityAndService();
                                        }
                                    }).
                            setIcon(R.drawable.icon).show();
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        // With an expired trial nothing else is set up: no observers, no screens and no intent
        // handling.
        if (licenseExpired) {
            Log.d(TAG, "MainAct::initialize() f-on is left because license is expired");
        } else {
            mSettingsUICtrl.attachObserver(this, ESettingGroup.MessagingSettings, ESettingGroup.ColorSettings, ESettingGroup.OtherSettings);

            mStatusBarUICBase = getUIController().getStatusBarUICBase();
            mStatusBarUICBase.getObservable().attachObserver(this);
            getUIController().getPhoneUICBase().getObservable().attachObserver(this);
            getUIController().getBuddyUICBase().getObservable().attachObserver(this);
            getUIController().getLicenseUICBase().getObservable().attachObserver(this);
            if (mSettingsUICtrl.getBool(ESetting.FeatureRemoteDebug)) {
                if (getUIController().getRemoteDebugUICBase() != null) {
                    getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
                }
            }

            // The base license is checked only without provisioning. Unlicensed and not
            // provisioning opens settings; licensed but with no accounts opens the account list.
            boolean bIsBaseLicensed = false;
            boolean isFeatureProvisioning = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);
            if (!isFeatureProvisioning) {
                bIsBaseLicensed = (getUIController().getLicenseUICBase().getUICtrlEvents()).isLicensed();
            }

            if (!bIsBaseLicensed && !isFeatureProvisioning) {
                if (mScreenManager != null) {
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen);
                }
            } else {
                if (!isFeatureProvisioning && mAccountsUICtrl.getAccountsSize() == 0) {
                    if (mScreenManager != null) {
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen);
                    }
                }

                // Reading the crash flag also resets it, so the upload and analytics event happen
                // once per crash. The log file is uploaded here only when the crash reporter is
                // not handling crashes.
                boolean wasCrash = CpcExceptionHandler.checkIfCrashedAndResetStatus();
                if (wasCrash && !mSettingsUICtrl.hockeyAppEnabled()) {
                    mBSL = new BriaSendLog(this, getUIController(), mStatusBarUICBase.getUICtrlEvents(), true);
                    mBSL.uploadFile();
                }
                if (wasCrash) {
                    mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
                }
            }

            // Runs after the observers are attached so status and provisioning callbacks that
            // result from it reach this activity.
            doProvisioningLogin();

            if (BillingUtils.isBillingAvailable()) {
                IBillingUiCtrlActions billingCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
                // The billing observer is kept in a field so doOnDestroyOperation can detach and
                // destroy it.
                mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingCtrl, this);
                getUIController().getBillingUICBase().getObservable().attachObserver(mBillingUiNotificationObserver);
                mBillingUiNotificationObserver.showNotification();
            }

            if (mSettingsUICtrl.getBool(ESetting.FeatureRCS)) {
                getUIController().getRcsProvisioningUICBase().getObservable().attachObserver(this);
            }

            Intent intent = getIntent();
            // The launch intent is processed once the UI and observers exist; later intents arrive
            // through onNewIntent.
            _onIntent(intent);

            boolean isHockeyAppFeature = mSettingsUICtrl.hockeyAppEnabled();
            String hockeyAppId = mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId);
            boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
            boolean isEclipse = Utils.isEclipse();
            // The update manager is registered only for trial builds with the crash reporter on,
            // and not in IDE builds.
            if (isHockeyAppFeature && isTrial && !isEclipse) {
                UpdateManager.register(this, hockeyAppId);
            }

            Log.i(TAG, "exiting MainAct::initialize(), this = " + this);
        }
    }

    private Intent propagateIntentToSplashActivity(Intent intent) {
        // Builds the intent that relaunches the flow through the splash screen while keeping what
        // the original intent asked for.
        String action = intent.getAction();

        Log.i(TAG, "propagateIntentToSplashActivity called; intent=" + intent);
        Log.i(TAG, "ACTION_VIEW action is " + action + "|" + BriaVoipService.mActivateCode);

        // An activation code in a URL of the intercepted scheme is stored on the service before
        // forwarding, so it is not lost while the service starts.
        if (Intent.ACTION_VIEW.equals(action)) {
            String scheme = intent.getScheme();
            Log.i(TAG, "Intercepted ACTION_VIEW scheme is " + scheme);

            if (getString(R.string.UrlSchemeToIntercept).equals(scheme)) {
                Log.i(TAG, "intercepted scheme [" + getString(R.string.UrlSchemeToIntercept) + "]");

                String ac = intent.getData().getQueryParameter("activationCode");
                if (!TextUtils.isEmpty(ac)) {
                    BriaVoipService.setActivationCode(ac);
                }
            }
        }

        Intent newIn = new Intent(this, SplashScreenActivity.class);

        // Call, dial and view intents keep their action and data. CALL_PRIVILEGED is turned into
        // ACTION_CALL, and a source extra naming this instance is added for logging.
        if (Intent.ACTION_CALL.equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action)
                || Intent.ACTION_DIAL.equals(action)
                || Intent.ACTION_VIEW.equals(action)) {
            newIn.setAction(action);
            newIn.setData(intent.getData());
            if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
                newIn.setAction(Intent.ACTION_CALL);
            }

            newIn.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);
        } else if ("ACTION_WIDGET_SMP_PHONE".equals(action) || "ACTION_WIDGET_SMP_CONTACTS".equals(action) || "ACTION_WIDGET_SMP_CALL_LOG".equals(action) || "ACTION_WIDGET_SMP_IM".equals(action) || "ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
            newIn.setAction(action);
        }

        Log.i(TAG, "leaving propagateIntentToSplashActivity method intent=" + newIn);

        return newIn;
    }

    /**
     * Darkens the whole screen
     */
    public void darkenWholeScreen(boolean isScreenDarkened) {
        // Window attributes should be changed on the main thread; a wrong thread is logged but the
        // change still goes ahead.
        if (!Threading.isOnMainThread()) {
            Log.e(TAG, "f-on called from wrong thread, it could cause BRIAN-4253");
        }
        // When the proximity wake lock turns the screen off, the window is not touched and the
        // darkened flag is not updated.
        if (ProximityHandler.isUSE_PROXIMITY_SCREEN_OFF_WAKE_LOCK()) {
            Log.i(TAG, "darkenWholeScreen: proximity wakelock is used, do nothing here");
        } else {
            mIsScreenDarkened = isScreenDarkened;
            Log.i(TAG, "Proximity - screen " + (isWholeScreenDarkened() ? "disabling" : "enabling"));
            WindowManager.LayoutParams params = getWindow().getAttributes();

            // Darkening keeps the screen on, hides the status bar, drops brightness and shows the
            // overlay; undarkening clears both flags and restores default brightness.
            if (isWholeScreenDarkened()) {
                params.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                params.screenBrightness = ((Utils.getApiLevel() == Build.VERSION_CODES.JELLY_BEAN) ? 0.01f : 0); // API 16 uses a minimal non-zero brightness

                mDarkeningView.setVisibility(View.VISIBLE);
            } else {
                params.flags &= ~WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                params.screenBrightness = -1; // restore screen brightness to default

                mDarkeningView.setVisibility(View.GONE);
            }

            getWindow().setAttributes(params);
        }

    }

    public boolean isWholeScreenDarkened() {
        return mIsScreenDarkened;
    }

    public void setSelectedTab(ENavigation tab) {
        // Does nothing when there is no ScreenManager or the navigation container holds no screen.
        if (mScreenManager != null) {
            BaseScreen tabScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
            if (tabScreen != null) {
                ((NavigationScreen) tabScreen).setSelectedTab(tab);
            }
        }
    }

    public ENavigation getSelectedTab() {
        // Returns null when there is no ScreenManager or no navigation screen.
        ENavigation navigation = null;
        if (mScreenManager != null) {
            BaseScreen tabScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
            if (tabScreen != null) {
                navigation = ((NavigationScreen) tabScreen).getSelectedTab();
            }
        }
        return navigation;
    }

    public boolean isActiveTab(ENavigation eTab) {
        return getSelectedTab().equals(eTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "MainActivity::onNewIntent() called; intent=" + intent);
        super.onNewIntent(intent);

        // Intents are routed only on the ScreenManager path; with the new window manager the
        // activity does not handle them.
        if (mScreenManager != null) {
            _onIntent(intent);
        }
    }


    /**
     * Handles a call-type intent in one of three ways: hand the number to the native dialer
     * (emergency number or native option chosen), place a VoIP call through the registered primary
     * account, or prefill the dialer, with a short wait when the account is not yet registered.
     */
    private void proceedToCall(Intent intent, boolean nativeOptionSelected) {

        Log.i(TAG, "MainAct::proceedToCall(): Got a native directed call");
        //check for emergency number here
        setSelectedTab(ENavigation.Phone);


        BriaCallUriBundle data;
        try {
            // The bundle parses the number, account, display name and dial and video flags from
            // the intent; a parse failure drops the intent.
            data = new BriaCallUriBundle(intent);
        } catch (Exception e) {
            // if we don't have number ignore intent (rest of method requires valid phone number)
            Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
            return;
        }
        try {
            // Everything below needs a number, so an empty cleaned number drops the intent.
            if (TextUtils.isEmpty(data.getCleanNumber())) {
                throw new Exception("Number missing!");
            }
        } catch (Exception e) {
            // if we don't have number ignore intent (rest of method requires valid phone number)
            Log.w(TAG, "Error creating BriaCallUriBundle | ", e);
            return;
        }

        final String action = intent.getAction();
        String number = data.getCleanNumber();
        String account = data.getAccount();
        String displayName = data.getDisplayName();
        boolean dial = data.getDial();
        boolean video = data.getVideo();


        Log.i(TAG, "proceedToCall() : Number is " + number);
        boolean directToNative = false;

        // With the settings controller, an emergency number goes native only if filtering is
        // enabled; without it, the list stays null and is checked directly.
        List<String> emergencyNumberList = null;
        if (mSettingsUICtrl != null) {
            emergencyNumberList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
        }
        if (mSettingsUICtrl != null) {
            if (mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(emergencyNumberList, number)) {
                directToNative = true;
            }
        } else {
            if (Validator.isEmergencyNumber(emergencyNumberList, number)) {
                directToNative = true;
            }
        }

        if (directToNative || nativeOptionSelected) {
            Log.i(TAG, "It is an emergency number: " + number);

            // Disable the dialer alias component in the package manager...
            try {
                // Disabling the alias component stops intents declared on that alias from
                // resolving to this app, so the native dialer can take the call; a timer is then
                // started through the phone UI controller.
                PackageManager pm = this.getPackageManager();
                ComponentName cn = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
            } catch (Exception e) {
                Log.i(TAG, "pm failed (10) - " + e);
            }

            // Finally make phone call...
            if (Utils.hasTelephony() && !PermissionHandler.checkPermission(MainActivity.this, Manifest.permission.CALL_PHONE)) {
                PhoneController.setNumberToBeCalledWithNativeDialer(number);
                mNativeDialCalledFromMainActivity = true;
                PermissionHandler.requestPermission(MainActivity.this, Manifest.permission.CALL_PHONE, GlobalConstants.CP_PERMISSION_CALL_PHONE_DIRECT, Utils.getResourceString("tCallPhonePermMissingExpl"), MainActivity.this);
            } else {
                PhoneController.directCallToNativeDialer(this, number);
                finish();
            }


        } else {

            Account primAccount = mAccountsUICtrl.getPrimaryAccount();
            // A call is placed only for a dial request with a registered primary account. A failed
            // call posts the last error to the status bar.
            if (dial && primAccount != null && primAccount.getAccountStatus().isRegistered()) {
                boolean callOk = false;

                // An empty string lets the phone controller choose the account when the intent
                // named none.
                if (account == null)
                    account = "";

                if (video)
                    callOk = getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, account, displayName);
                else
                    callOk = getUIController().getPhoneUICBase().getUICtrlEvents().call(number, account, displayName);

                if (!callOk) {
                    BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                    StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
                }

            } else if (dial && primAccount != null && !primAccount.getAccountStatus().isRegistered() || dial && primAccount == null) {
                // Wait for a timeout and check for the account registration.
                // If registered issue the call, otherwise fall back to the dialer.

                if (primAccount == null) {
                    Log.w(TAG, "proceedToCall,  " + action + ", primAccount is null");
                } else {
                    Log.w(TAG, "proceedToCall,  " + action + ", primAccount state: " + primAccount.getAccountStatus());
                }
                CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();

                // Any earlier fallback is removed so only the newest intent's 5 s timer runs; the
                // accounts observer is attached so onAccountStatusChanged can place the call once
                // an account registers.
                synchronized (mActionCallLock) {
                    if (mClearCallIntentHandler != null) {
                        mHandler.removeCallbacks(mClearCallIntentHandler);
                    }
                    mClearCallIntentHandler = new ClearCallIntentHandler();
                    // Wait for 5sec for account to register...
                    mHandler.postDelayed(mClearCallIntentHandler, 5000);
                    mActionCall = intent;

                    Log.d(TAG, "Subscribing to listen the account status change");

                    // Register to find-out when the primary account succesfully registers...
                    mUiController.getAccountsUICBase().getObservable().attachObserver(this);
                }
            } else {
                // When dial is not requested, the number is placed in the dialer for the user to
                // confirm, with a warning if no account is registered.
                setSelectedTab(ENavigation.Phone);
                Controllers.get().phone.setSavedDialerNumber(number);
                if (mScreenManager != null) {
                    ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
                }
                if (primAccount == null || !primAccount.getAccountStatus().isRegistered()) {
                    CustomToast.makeCustText(this, R.string.tNoActiveAccount, Toast.LENGTH_LONG).show();
                }
            }
        }

    }


    private void showUrlHandlerOptionsDialog(final Intent intent) {
        // A previous dialog in the shared slot is dismissed first so only one prompt is visible.
        if (mAlertDialog != null) {
            getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
            mAlertDialog = null;
        }

        String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
        String msg = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));
        final Intent dialIntent = intent;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // "No" passes true, sending the call to the native dialer; "Yes"
                                // passes false and keeps the VoIP path. Both clear the slot
                                // because the dialog is closed.
                                dialog.cancel();
                                proceedToCall(dialIntent, true);
                                mAlertDialog = null;
                            }
                        }
                )
                .setPositiveButton(getString(R.string.tYes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                proceedToCall(dialIntent, false);
                                mAlertDialog = null;
                            }
                        }
                );

        mAlertDialog = builder.create();

        getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
    }

    /**
     * Central intent router: selects a tab, opens a details screen or starts an action for each
     * supported action, then records the action and clears it from the intent.
     */
    private void _onIntent(final Intent intent) {

        Log.i(TAG, "MainActivity::_onIntent(): intent==" + intent + " ; intentAction==" + intent.getAction() + "; intentFlags=" + Integer.toHexString(intent.getFlags()));

        // check if we got proper intent / no-crash
        boolean useNew = false;
        if (getUIController() != null) {
            useNew = getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.UseNewWindowManager);
        }
        // Without the new window manager a missing ScreenManager means onCreate did not build the
        // UI, so the activity closes; with it, nothing is done.
        if (!useNew && mScreenManager == null) {
            Log.e(TAG, "mScreenManager is null");
            finish();
        } else if (useNew && mScreenManager == null) {
            // old screen manager code, this method should not be even called
        } else {

            // While the call-head permission screen is up, the splash activity takes over;
            // CLEAR_TOP with SINGLE_TOP reuses an existing splash instance.
            if (!Controllers.isDestroyed() && Controllers.get().callHead.isShowingPermissionScreen()) {
                Intent splashIntent = new Intent(this, SplashScreenActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(splashIntent);
                finish();
            } else {
                String action = intent.getAction();
                // The call action is built from the package name, so each branded build answers
                // its own custom call action.
                final String brandableIntentActionCall = getApplicationContext().getPackageName() + ".action.CALL";

                if ("com.lanvino.voip.action.PHONE_TAB".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if ("com.lanvino.voip.action.ACTIVE_CALL".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                    // The active call UI opens only if a call still exists; otherwise only the
                    // Phone tab is shown.
                    if ((Controllers.get()).phone.getCallCount() > 0) {
                        BriaVoipService.get().showCallUi("com.lanvino.voip.action.ACTIVE_CALL", null);
                    }
                } else if ("NOTIFICATION_VOIP_MISSED_CALL".equals(action)) {
                    // Missed-call notifications open the call log filtered to missed calls.
                    setSelectedTab(ENavigation.CallLog);
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen);
                    getUIController().getLogUICBase().getUICtrlEvents().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
                } else if ("NOTIFICATION_UNREAD_IM".equals(action) || "NOTIFICATION_UNREAD_SMS".equals(action)) {
                    String sessionKey = intent.getStringExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY");
                    // With a session key the matching session opens directly. Without one, IM
                    // notifications only select the tab and session type, while SMS picks the last
                    // unread SMS session through showCorrectSessionScreen.
                    if (!TextUtils.isEmpty(sessionKey)) {
                        ImSession imSession = Controllers.get().im.getImSessionByKey(sessionKey);
                        if (imSession != null) {
                            getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                            if (mScreenManager != null) {
                                setSelectedTab(ENavigation.Im);
                                mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
                            }
                        }
                    } else if ("NOTIFICATION_UNREAD_IM".equals(action)) {
                        setSelectedTab(ENavigation.Im);
                        Controllers.get().im.setSessionType(ImSession.ESessionType.eIM);
                    } else {
                        setSelectedTab(ENavigation.Im);
                        showCorrectSessionScreen(ImSession.ESessionType.eSMS);
                    }
                } else if ("NOTIFICATION_VOIP_VOICE_MAIL".equals(action)) {

                    // Prefers the first account with a non-blank voicemail number, falling back to
                    // the primary account, which may itself have none.
                    Account account = null;
                    for (Account acc : mAccountsUICtrl.getAccounts()) {
                        if (acc.getStr(EAccSetting.VMNumber) != null
                                && !acc.getStr(EAccSetting.VMNumber).trim().isEmpty()) {
                            account = acc;
                            break;
                        }
                    }

                    if (account == null) {
                        account = mAccountsUICtrl.getPrimaryAccount();
                    }

                    if (account != null) {
                        String voiceMailNumber = account.getStr(EAccSetting.VMNumber);

                        if (!TextUtils.isEmpty(voiceMailNumber)) {
                            // tabShown records whether the tab was just switched. In that case the
                            // dialer is not explicitly shown, while on an already visible Phone
                            // tab a non-dialer details screen is replaced by the dialer and a
                            // visible dialer gets the number directly.
                            boolean tabShown = false;
                            if (getSelectedTab() != ENavigation.Phone) {
                                setSelectedTab(ENavigation.Phone);
                                tabShown = true;
                            } else {
                                Log.d(TAG, "Phone tab is already shown");
                            }

                            Controllers.get().phone.setSavedDialerNumber(voiceMailNumber);
                            EScreen current = null;
                            if (mScreenManager != null && mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null) {
                                current = mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreen();
                            }
                            if (current != null && current != EScreen.DialerScreen) {
                                ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
                                if (!tabShown) {
                                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
                                }
                            } else if (current != null) {
                                Log.d(TAG, "DialerScreen is already shown");
                                DialerScreen dialerScreen = (DialerScreen)mScreenManager.getScreen(EScreenContainer.DetailsScreen);
                                dialerScreen.setPhoneNumber(voiceMailNumber);
                            } else {
                                Log.d(TAG, "Current screen is null");
                            }
                        }
                    }
                } else if (Intent.ACTION_CALL_BUTTON.equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if (!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_DIAL.equals(action) || brandableIntentActionCall.equals(action) || "android.intent.action.CALL_PRIVILEGED".equals(action) || "com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals(action) || Intent.ACTION_DIAL.equals(action) || Validator.isValidCallUriScheme(action, intent) || "NOTIFICATION_KEY_CALL_BACK".equals(action)) {
                    setSelectedTab(ENavigation.Phone);

                    // The native-or-VoIP prompt is shown only on devices with telephony, and with
                    // provisioning only once logged in.
                    if (mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && Utils.hasTelephony() && (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) || EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState())) {
                        showUrlHandlerOptionsDialog(intent);
                    } else {
                        proceedToCall(intent, false);
                    }

                    if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false))
                        getUIController().getLogUICBase().getUICtrlEvents().markAllRead();

                } else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(action)) {
                    // Buddy request notifications open the contacts tab filtered to requests,
                    // through the friend filter or the buddy filter depending on genbandEnabled().
                    if (mSettingsUICtrl.genbandEnabled()) {
                        getUIController().getGenbandContactUICBase().getUICtrlEvents().setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
                    } else {
                        getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);
                    }
                    setSelectedTab(ENavigation.Contacts);
                } else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(action)) {
                    boolean hasProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
                    boolean notLoggedIn = Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn;
                    // A provisioned user who is not logged in is sent to the login activity when
                    // FeatureX is on; otherwise the More tab opens unless the accounts GUI key is
                    // hidden.
                    if (hasProvisioning && notLoggedIn) {
                        if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
                            Intent loginIntent = new Intent(this, LoginActivity.class);
                            startActivity(loginIntent);
                            finish();
                        }
                    } else {
                        Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUICtrl.getGuiVisibilities();
                        IGuiKeyMap guiKeyMap = mSettingsUICtrl.getGuiKeyMap();
                        if (visibilities.get(guiKeyMap.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden) {
                            setSelectedTab(ENavigation.More);
                        }
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    String scheme = intent.getScheme();

                    Log.i(TAG, "Intercepted ACTION_VIEW scheme is " + scheme);
                    // Only the intercepted scheme triggers provisioning; other view URLs are
                    // treated as collaboration conference links.
                    if (getString(R.string.UrlSchemeToIntercept).equals(scheme)) {
                        Log.i(TAG, "intercepted scheme [" + getString(R.string.UrlSchemeToIntercept) + "]");
                        if (mUiController != null) {
                            if (mProvisioningDialogMgr != null) {
                                final String provisioningServerUrl = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);

                                Uri uri = intent.getData();
                                final String usrName = uri.getQueryParameter("username");
                                final String pswd = uri.getQueryParameter("password");

                                String ac = uri.getQueryParameter("activationCode");
                                if (!TextUtils.isEmpty(ac))
                                    BriaVoipService.setActivationCode(ac);
                                // A username in the URL starts a login with the URL credentials.
                                // With OnboardingDelaySeconds of 3, a progress dialog shows for
                                // 3000 ms before the login runs; 0 or less logs in at once.
                                if (usrName != null) {
                                    int OnboardingDelaySeconds = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
                                    if (OnboardingDelaySeconds > 0) {
                                        mProvisioningDialogMgr.showProgressDialogForOnboarding();
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
                                                mProvisioningUICtrl.logIn(usrName, pswd, provisioningServerUrl, true);
                                                mProvisioningDialogMgr.doProvisioningLogin();
                                            }
                                        }, OnboardingDelaySeconds * 1000);
                                    } else {
                                        mProvisioningUICtrl.logIn(usrName, pswd, provisioningServerUrl, true);
                                        mProvisioningDialogMgr.doProvisioningLogin();
                                    }
                                } else {
                                    // Without URL credentials, saved credentials are used only if
                                    // auto login is on and both are present; a register request is
                                    // then sent for this scheme.
                                    if (mSettingsUICtrl.getBool(ESetting.ProvisioningAutoLogin)) {
                                        String savedUsername = mSettingsUICtrl.getStr(ESetting.ProvisioningUsername);
                                        String savedPwd = mSettingsUICtrl.getStr(ESetting.ProvisioningPassword);
                                        if (!TextUtils.isEmpty(savedUsername) && !TextUtils.isEmpty(savedPwd)) {
                                            mProvisioningUICtrl.logIn(savedUsername, savedPwd, provisioningServerUrl, true);
                                        }
                                    }

                                    if (getResources().getString(R.string.UrlSchemeToIntercept).equalsIgnoreCase(scheme)) {
                                        Controllers.get().provisioning.triggerProvisioningRequest(ProvisioningUtils.EProvType.REGISTER);
                                    }
                                    mProvisioningDialogMgr.doProvisioningLogin();
                                }

                                // A brand can treat onboarding through this URL as accepting the
                                // EULA.
                                if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding)) {
                                    mSettingsUICtrl.set(ESetting.EulaAccepted, true);
                                }
                            } else {
                                Log.e(TAG, "unexpected case: mProvisioningDialogMgr==null");
                            }
                        } else {
                            Log.e(TAG, "unexpected case: mUiController is not initialized when '" + this.getString(R.string.UrlSchemeToIntercept) + "' scheme detected");
                        }
                    } else {
                        // With no conference running, the link is joined at once. Otherwise the
                        // user confirms first, and the join is posted to the handler so it runs
                        // after the dialog has closed.
                        if (Controllers.get().collaboration.getConferenceCall() == null) {
                            String intentAction = intent.getAction();
                            Uri dataUri = intent.getData();
                            tryToJoinConference(intentAction, dataUri);
                        } else {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                            builder.setTitle(R.string.tCollab_AnotherConferenceTitle).setMessage(R.string.tCollab_AnotherConferenceText);
                            builder.setPositiveButton(R.string.tCollab_AnotherConferencePositive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String intentAction = intent.getAction();
                                                Uri dataUri = intent.getData();
                                                tryToJoinConference(intentAction, dataUri);
                                            }
                                        });
                                    }
                                }
                            }).setNegativeButton(R.string.tCollab_AnotherConferenceNegative, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(true);
                            Controllers.get().dialog.show(builder.create());
                        }
                    }
                } else if ("ACTION_WIDGET_SMP_PHONE".equals(action)) {
                    setSelectedTab(ENavigation.Phone);
                } else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
                    setSelectedTab(ENavigation.Contacts);
                    // Opening a tab from a widget discards the screen saved before a call, so a
                    // later idle state does not jump back to it.
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) {
                    setSelectedTab(ENavigation.CallLog);
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_IM".equals(action)) {
                    setSelectedTab(ENavigation.Im);
                    mDetailsScreenBeforeCall = null;
                } else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
                    setSelectedTab(ENavigation.More);
                    mDetailsScreenBeforeCall = null;
                } else if ("INTENT_ACTION_INCOMING_CALL".equals(action)) {
                    BriaVoipService.get().showCallUi("INTENT_ACTION_INCOMING_CALL", null);
                } else if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(action)) {
                    setSelectedTab(ENavigation.More);
                } else if ("NOTIFICATION_HDA".equals(action)) {
                    // The HDA screen is shown only if it is not already visible, which avoids
                    // stacking it twice.
                    if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, EScreen.HdaScreen)) {
                        setSelectedTab(ENavigation.More);
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
                    }
                } else if ("ACTION_SEND_SMS".equals(action)) {
                    handleSendingSms(intent);
                }

                // Records this action against the last known activity, or clears the record when
                // none exists.
                if (getUIController() != null) {
                    if (getUIController().getLastActivity() == null) {
                        getUIController().setStartedActivity(null, null);
                    } else {
                        getUIController().setStartedActivity(getUIController().getLastActivity().first, action);
                    }
                }

                // The action is stored and then removed from the intent so a reused intent, as
                // returned by getIntent() in onStart, is not handled twice.
                mLastAction = action;
                intent.setAction(null);
            }
        }
    }

    private CharSequence getMessageText(Intent intent) {
        // Returns the inline reply typed into a notification under the key
        // "notification_key_text_reply", or null when the intent carries no remote input.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("notification_key_text_reply");
        }
        return null;
    }

    /**
     * Opens the conversation of the last unread session of this type, or the session list when
     * there is none; nothing is shown without a ScreenManager.
     */
    private void showCorrectSessionScreen(ImSession.ESessionType sessionType) {
        final IImUICtrlEvents imUiCtrl = getUIController().getImUICBase().getUICtrlEvents();
        imUiCtrl.setSessionType(sessionType);
        final ImSession imSession = imUiCtrl.getLastUnreadMessageSession(sessionType);
        if (imSession != null && mScreenManager != null) {
            imUiCtrl.setLastIMSession(imSession);
            mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
        } else if (mScreenManager != null) {
            mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
        }
    }

    /**
     * Switches to the message's session type and session, then opens its conversation.
     */
    private void showCorrectSessionScreen(InstantMessage im) {
        final IImUICtrlEvents imUiCtrl = getUIController().getImUICBase().getUICtrlEvents();
        imUiCtrl.setSessionType(im.getImSession().getSessionType());
        imUiCtrl.setLastIMSession(im.getImSession());
        if (mScreenManager != null) {
            mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
        }
    }

    private InstantMessage getIM(long instantMessageID) {
        final IImUICtrlEvents imUiCtrl = getUIController().getImUICBase().getUICtrlEvents();
        return imUiCtrl.getInstantMessageByID(instantMessageID);
    }


    /**
     * Builds an outgoing message for the session with this key; the text must be non-null because
     * toString() is called on it, and the message is only created here, not sent.
     */
    private InstantMessage getIM(CharSequence text, String sessionKey) {
        ImSession imSession = Controllers.get().im.getImSessionByKey(sessionKey);
        return new InstantMessage(imSession, InstantMessage.EInstantMessageType.Outgoing, text.toString());
    }

    /**
     * During UI initialization do provisioning login when provisioning is on (or when
     * one-time provisioning is on and no accounts exist); otherwise show the emergency
     * pop-up if one of the pop-up features is enabled.
     */
    private void doProvisioningLogin() {
        // Example: FeatureProvisioning off, FeatureProvisioningOnce on and zero accounts takes the
        // login branch; with one account or more the pop-up branch runs instead.
        if (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
                && (!mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce) || (mAccountsUICtrl.getAccounts().size() != 0))) {
            if (mSettingsUICtrl.getBool(ESetting.FeatureEmergencyPopUp) || mSettingsUICtrl.getBool(ESetting.FeatureWebPopUp)) {
                showEmergencyPopUp();
            }
        } else {
            // An already logged-in user has seen the pop-up flow, so it is turned off before the
            // login dialog logic runs.
            if (getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn) {
                mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
            }
            mProvisioningDialogMgr.doProvisioningLogin();
        }
    }

    private void alertDialogBringToFront() {
        // Hiding and re-showing through the dialog controller moves a showing alert above dialogs
        // opened after it.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mUiController.getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
            mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // CALL_PHONE granted through the dialer triggers a native dial; the direct variant dials
        // the stored number and finishes this activity if proceedToCall asked for it. Denials do
        // nothing here.
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Controllers.get().phone.dialNative();
                }
                break;
            case GlobalConstants.CP_PERMISSION_CALL_PHONE_DIRECT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mNativeDialCalledFromMainActivity) {
                        mNativeDialCalledFromMainActivity = false;
                        PhoneController.directCallToNativeDialer(this);
                        finish();
                    } else {
                        PhoneController.directCallToNativeDialer(this);
                    }
                }
                break;
            default:
                break;
        }
        // Every result is also passed to PermissionHandler so other registered callbacks see it.
        PermissionHandler.permissionResultCallback(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionRequest(String aPermissionString, int aCallBackCode, String aExplanation, boolean aShouldRequest) {
        super.onPermissionRequest(aPermissionString, aCallBackCode, aExplanation, aShouldRequest);
        // Requests the permission when asking is allowed; otherwise an alert explains that it is
        // missing.
        if (aShouldRequest) {
            PermissionHandler.requestPermission(this, aPermissionString, aCallBackCode, aExplanation, this);
        } else {
            PermissionHandler.showMissingPermissionAlert(this, aPermissionString, aExplanation);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {
        super.onExplanationDialogResult(requestCode, accepted);
        Log.d(TAG, "onExplanationDialogResult - requestCode: " + requestCode + " accepted:" + accepted);
    }

    @Override
    public void onConnected(String message, EHdaConnectionStatus connectionLevel) {
        // not in use
    }

    @Override
    public void onDisconnected(String message) {
        // not in use
    }

    @Override
    public void onAppExit() {
        // An exit event from the controller takes the same shutdown path as the exit menu item.
        killActivityAndService();
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // Only a registered account with a nickname can place the parked call; other status
        // changes are ignored and the observer stays attached.
        if (!TextUtils.isEmpty(account.getStr(EAccSetting.Nickname)) && (account.getAccountStatus() == EAccountStatus.Registered)
                ) {
            synchronized (mActionCallLock) {
                if (mActionCall != null) {
                    Log.i(TAG, "onAccountStatusChanged, initiating call from old intent!");
                    setSelectedTab(ENavigation.Phone);
                    Uri data = mActionCall.getData();
                    String number;
                    String displayName = mActionCall.getStringExtra("display");
                    // The number is the scheme-specific part of the parked URI, sanitized.
                    // Example: a tel: URI with "555 1234" yields the part "555 1234" before
                    // sanitizing, and the call uses the account that just registered.
                    number = data.getSchemeSpecificPart();
                    number = Validator.getSanitizedPhoneNumber(number);
                    mActionCall = null;
                    if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(number, account.getStr(EAccSetting.Nickname), displayName)) {
                        BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
                        StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
                    }
                }
                // Detached on the first qualifying registration whether or not a call was parked,
                // so later registrations do not re-enter this path.
                getUIController().getAccountsUICBase().getObservable().detachObserver(this);
            }
        }
    }

    /**
     * Called from _onIntent(), will try to handle the intent as a join request of a collaboration conference.
     *
     * @param action incoming intent action
     * @param dataUri incoming intent URI
     */
    private void tryToJoinConference(String action, Uri dataUri) {
        // The resource ids of the expected scheme, path and domain are passed so the collaboration
        // controller can match the link; an unavailable controller or an unmatched link shows an
        // error and closes the activity.
        int schemeId = R.string.collaboration_scheme;
        int pathId = R.string.collaboration_path;
        int domainId = R.string.collaboration_domain;
        if (!Controllers.get().collaboration.isAvailable()
                || !Controllers.get().collaboration.handleInterceptedUrl(action, dataUri, schemeId, pathId, domainId)) {
            Toast.makeText(this, R.string.tCollab_CannotParseLink, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(this, R.string.tCollab_PleaseWait, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user whether a native call in progress should be grabbed back to VoIP.
     */
    public void displayGrabCallPrompt() {
        final Account account = mAccountsUICtrl.getPrimaryAccount();
        if (account == null) {
            Log.e(TAG, "No valid primary account!");
        } else {
            final boolean genbandEnabled = mSettingsUICtrl.genbandEnabled();
            // The prompt needs grab-call enabled (per account when genbandEnabled() is true, else
            // globally) and the prompt setting on. It also requires no prompt already up, an
            // account able to call, an idle phone UI and a native call in progress.
            final boolean showGrabCallPrompt = (genbandEnabled ?
                    account.getBool(EAccSetting.GenbandAccGrabCallEnabled) :
                    mSettingsUICtrl.getBool(ESetting.GrabCallEnabled)) && mSettingsUICtrl.getBool(ESetting.GrabCallPrompt);

            // If the user has allowed us to grab calls, we want to prompt the user if he wants
            // to grab his call back (from native to voip)
            if (showGrabCallPrompt && (mGrabCallPromptDialog == null)
                    && mAccountsUICtrl.accountCanMakeCall(account)
                    && (getUIController().getPhoneUICBase().getState() == IPhoneUIEvents.EPhoneUIState.eIdle)
                    && getUIController().getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress()) {
                TelephonyManager telManager =
                        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

                // getNetworkOperator returns the numeric operator code of the current network; the
                // prompt appears only when it equals the configured operator, so both strings must
                // be non-empty and identical.
                String operator = telManager.getNetworkOperator();
                String operatorFromSettings = mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName);

                if (!TextUtils.isEmpty(operator) && !TextUtils.isEmpty(operatorFromSettings) && operator.equals(operatorFromSettings)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    mGrabCallPromptDialog = builder
                            .setMessage(LocalString.getBrandedString(getString(R.string.tGrabNativeCallPrompt)))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The field is cleared before pushing the call so a later
                                    // resume can prompt again.
                                    if (mGrabCallPromptDialog != null) {
                                        mGrabCallPromptDialog.dismiss();
                                    }
                                    mGrabCallPromptDialog = null;
                                    // Grab the native call back to VOIP
                                    getUIController().getPhoneUICBase().getUICtrlEvents().pushToVoIP(account.getStr(EAccSetting.Nickname));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    mGrabCallPromptDialog = null;
                                }
                            })
                            .create();
                    mGrabCallPromptDialog.show();
                }
            }
        }
    }

    /**
     * Dismisses the grab call prompt dialog.
     */
    public void dismissGrabCallPrompt() {
        if (isGrabCallPromptDisplayed()) {
            mGrabCallPromptDialog.dismiss();
            mGrabCallPromptDialog = null;
        }
    }

    public boolean isGrabCallPromptDisplayed() {
        boolean ret = false;

        if ((mGrabCallPromptDialog != null) && mGrabCallPromptDialog.isShowing()) {
            ret = true;
        }
        return ret;
    }

    public void closeSearchBox() {
        SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Stops the system search UI and keeps the soft keyboard hidden for this window.
        sm.stopSearch();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void forceHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the main layout's window token, so it needs the legacy layout from onCreate.
        imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
        // not in use
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
        // not in use
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
        // not in use
    }

    @Override
    public void onSdkLicenseValidateFailure(String title, String message) {
        // A license validation failure from the SDK is shown as an error-type status message.
        StatusMessage statMsg = new StatusMessage(message, title, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR);
        getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch - " + event.getAction());

        // Only ACTION_UP is acted upon: on the unified contacts screen the search box is cleared.
        // false is returned so the touch continues to the view's own handling.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            Log.d(TAG, "onTouch - UP");
        } else if (mScreenManager != null) {
            BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
            if (screen.getScreen() == EScreen.UnifiedContactsScreen) {
                if (((ContactBaseScreen) screen).getSearchBox() != null) {
                    ((ContactBaseScreen) screen).getSearchBox().setText("");
                }
            }
        }

        return false;
    }

    @Override
    public void onBarStatusMessageChanged(String msg) {
        // not in use
    }

    @Override
    public void onBarStatusIconChanged(int iconID) {
        // not in use
    }

    @Override
    public void onBarStatusPresenceChanged(String msg) {
        // not in use
    }

    @Override
    public void onNewStatusMessage(StatusMessage msg) {
        Log.d("onNewStatusMessage() ActState " + getUIController().getMainActivityState());
        try {
            // Any new status message first removes the calling-mode wait prompt; the dismiss is
            // wrapped because the window may be gone.
            if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
                getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                mGBAlertDialog = null;
            }
        } catch (Exception e) {
            /* MainActivity' Window may have been closed temporary, and background AlertDialog Window could not be detached.  */
        }
        // Blank messages are ignored; plain status messages become a centred long toast, and every
        // other type becomes an alert dialog.
        if ((msg.Message == null) || msg.Message.trim().isEmpty())/* null or empty messages are ignored */ {
            Log.d("onNewStatusMessage() blank");
        } else if (msg.Type == StatusMessage.EStatusMsgType.MSG_TYPE_STATUS) {
            CustomToast toast = CustomToast.makeCustText(this, msg.Message, Toast.LENGTH_LONG);
            // Status toasts are displayed in the center of the screen
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // Other status messages are shown as an alert dialog.
        else {
            // The previous alert is dismissed first so only the newest message is shown.
            if (mAlertDialog != null) {
                Log.d(TAG, "mAlertDialog dismiss!");
                try {
                    getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
                    mAlertDialog = null;
                } catch (Exception e) {
                    /* MainActivity' Window may have been closed temporary, and background AlertDialog Window could not be detached.  */
                }
            }

            Log.d(TAG, "onNewStatusMessage() - called - " + msg.Message);
            if (msg.Message == null) {
                Log.d(TAG, "onNewStatusMessage() - clear alert");
                if (mAlertDialog != null) {
                    try {
                        getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
                        mAlertDialog = null;
                    } catch (Exception e) {
                        /* MainActivity' Window may have been closed temporary, and background AlertDialog Window could not be detached.  */
                    }

                }
            } else {
                // A cancelled log upload produces no dialog.
                boolean isCancelled = msg.Message.compareTo(getString(R.string.msgSendingLogCancelled)) == 0;
                if (isCancelled) {
                } else {
                    if (mAlertDialog == null) {

                        // Login messages are not shown here when no alert is open.
                        if (msg.Category == StatusMessage.EStatusMsgCategory.LOGIN_CATEGORY) {
                            return;
                        }

                        // Send-log results: if no sender from another activity exists or this one
                        // is finishing, this activity's own sender shows success. Otherwise the
                        // sender is taken over by clearing the controller's copy and creating a
                        // new sender here to show the dialog.
                        if (msg.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY) {
                            BriaSendLog bslFromOtherActivity = getUIController().getStatusBarUICBase().getUICtrlEvents().getBriaSendLog();

                            if ((bslFromOtherActivity == null) || isFinishing()) {
                                if (mBSL != null) {
                                    mBSL.showLogSuccess();
                                }
                                return;
                            }

                            getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(null);

                            BriaSendLog bsl = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents(), true);
                            bsl.setActivityContext(this);
                            bsl.createNotificationDialog(msg.Title, msg.Message);
                            mBSL = bsl;

                            return;
                        }
                        mAlertDialog = createNotificationDialog(msg.Title, msg.Message);
                    } else {
                        (getUIController().getDialogUICBase().getUICtrlEvents()).dismiss(mAlertDialog);
                        mAlertDialog = null;
                        mAlertDialog = createNotificationDialog(msg.Title, msg.Message);
                    }
                    Log.d(TAG, "onNewStatusMessage - before show()");
                    // The dialog is shown 300 ms later, and only if the activity is not finishing,
                    // so it is not attached to a window that is going away.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!MainActivity.this.isFinishing()) {
                                    getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to show AlertDialog!", e);
                            }
                        }
                    }, 300);
                    Log.d(TAG, "onNewStatusMessage - after show()");
                }
            }
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        Log.d(TAG, "Settings Changed ");
        // Colors may have changed, so the undo bar is recolored and raised.
        getUndoAction().recolor().bringToFront();
        // A change to either contact order setting reinitializes the order with both values before
        // resorting; a phonetic sorting change only resorts.
        if (changedSettings.contains(ESetting.ContactSortOrder)
                || changedSettings.contains(ESetting.ContactDisplayOrder)) {
            Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder),
                    mSettingsUICtrl.getInt(ESetting.ContactSortOrder));

            getUIController().getContactsUICBase().getUICtrlEvents().resortList();
        }
        if (changedSettings.contains(ESetting.UsePhoneticSorting)) {
            getUIController().getContactsUICBase().getUICtrlEvents().resortList();
        }
        final Handler toastHandler = new Handler();

        // With runtime branding, the first changed setting that names a branded resource starts
        // one reload and the loop stops. The completion toast is posted through a handler created
        // here so it shows on the UI thread.
        if (getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRuntimeBranding)){
            Set<ESetting> runtimeResources = RemoteBitmapUtils.getBrandedResources();
            for(ESetting urlSetting: runtimeResources){
                if (changedSettings.contains(urlSetting)) {
                    RemoteBitmapUtils.startChoreographer(new RemoteBitmapUtils.IChoreographerListener() {
                        @Override
                        public void onChoreographyCompleted() {
                            toastHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CustomToast.makeCustText(MainActivity.this, R.string.tBrandingComplete, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    break;
                }
            }
        }

        // Turning ImPresence off drops a saved IM screen so it is not restored after a call.
        if ( (changedSettings.contains(ESetting.ImPresence)) && (!mSettingsUICtrl.getBool(ESetting.ImPresence))){
            if ( (mDetailsScreenBeforeCall != null) && (mDetailsScreenBeforeCall.getScreenGroup() == EScreenGroup.Im)){
                mDetailsScreenBeforeCall = null;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;

        // With the new window manager keys go straight to the base class.
        if (Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
            consumed = super.onKeyDown(keyCode, event);
        } else if (isWholeScreenDarkened()) {
            Log.d(TAG, "Screen disabled because of Proximity Sensor");

            // While darkened, only the first press of a volume key adjusts volume; repeats and
            // every other key are consumed without effect.
            if (event.getRepeatCount() == 0) {
                int direction = AudioManager.ADJUST_SAME;

                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        direction = AudioManager.ADJUST_RAISE;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        direction = AudioManager.ADJUST_LOWER;
                        break;
                    default:
                        return consumed;
                }

                Log.d(TAG, "Handling the volume key event when the screen is disabled");

                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                // Adjusts the stream the SIP sound manager plays on, falling back to the
                // voice-call stream; flag 0 changes the volume without showing the system volume
                // panel.
                int streamType = AudioManager.STREAM_VOICE_CALL;

                SoundManager soundMgr = SipStackManager.getInstance().getSoundManager();
                if (soundMgr != null) {
                    streamType = soundMgr.getPlaybackStream();
                }

                am.adjustStreamVolume(streamType, direction, 0);
            }
        } else {
            // The search key and a held menu key (repeat count 1 or more) are consumed without
            // action.
            boolean isSearch = (keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() >= 1);
            if (!isSearch) {
                {
                    boolean result;
                    if (mScreenManager != null) {
                        result = mScreenManager.onKeyDown(keyCode, event);
                    } else {
                        result = super.onKeyDown(keyCode, event);
                    }
                    // When the ScreenManager removed a details screen, back stays consumed. When
                    // nothing was removed, the base class handles it and may leave the activity.
                    if (mScreenManager != null && keyCode == KeyEvent.KEYCODE_BACK && !result) {
                        // Back pops the details screen; only fall through when nothing was removed
                        if (mScreenManager.removeScreen(EScreenContainer.DetailsScreen, false) == null) {
                            consumed = (result || super.onKeyDown(keyCode, event));
                        }
                    } else {
                        consumed = (result || super.onKeyDown(keyCode, event));
                    }
                }
            }
        }
        return consumed;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Billing gets the first look at every result and ends processing when it handles one.
        if (BillingUtils.isBillingAvailable()) {
            IBillingUiCtrlActions billingCtrl = getUIController().getBillingUICBase().getUICtrlEvents();
            if (billingCtrl.handleActivityResult(requestCode, resultCode, intent)) {
                return;
            }
        }

        switch (requestCode) {

            // image requests
            case ImageController.GET_CONTACT_PHOTO_GALLERY:
            case ImageController.GET_CONTACT_PHOTO_CAMERA:
            case ImageController.GET_CONTACT_PHOTO_CROP:
                mImageUiCtrl.respondToIntent(this, requestCode, resultCode, intent);
                break;
            // file chosen for sending in chat
            case FileTransferController.GET_FILE_FOR_FILETRANSFER:
                if (resultCode == RESULT_OK) {
                    // From KitKat on, read and write access to the chosen file are kept beyond
                    // this result so the upload can still open it later.
                    Uri selectedFile = intent.getData();

                    if (Utils.isCompatible(Build.VERSION_CODES.KITKAT)) {
                        getContentResolver().takePersistableUriPermission(selectedFile,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    mUiController.getImUICBase().getUICtrlEvents().sendFile(selectedFile);
                }
                break;
            // voice input for SMS (523) and IM (524) conversations
            case GlobalConstants.INTENT_CODE_VOICE_INPUT_SMS:
            case GlobalConstants.INTENT_CODE_VOICE_INPUT_IM:
                // Recognizer matches are stored first; the visible IM or SMS screen then reads
                // them through processVoiceInput.
                if (resultCode == RESULT_OK) {
                    ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    getUIController().getImUICBase().getUICtrlEvents().setVoiceInputResult(matches);
                    String result = getUIController().getImUICBase().getUICtrlEvents().getVoiceInputResult(false);
                    Log.d(TAG, "Voice Input got this: " + result);
                }

                if (mScreenManager != null) {
                    BaseScreen current = mScreenManager.getScreen(EScreenContainer.DetailsScreen);

                    if (requestCode == GlobalConstants.INTENT_CODE_VOICE_INPUT_IM) {
                        if (current instanceof ImConversationScreen) {
                            ((ImConversationScreen) current).processVoiceInput();
                        }
                    } else {
                        if (current instanceof ImSmsScreen) {
                            ((ImSmsScreen) current).processVoiceInput();
                        }
                    }
                }

                super.onActivityResult(requestCode, resultCode, intent);
                break;
            default:
                // Results not matched above go to the build-specific flow helper when present, and
                // are also logged as unexpected.
                if (Utils.isAirWatchBuild()) {
                    mAirWatchUiFlowHelper.onActivityResult(requestCode, resultCode);
                }
                Log.e(TAG, "Incorrect request code: " + requestCode + " received!");
                break;
        }
    }

    /*
    * Shows the configured text pop-up after login. The tablet variant of the message is used
    * when device type checking is enabled and the device is not a smartphone. The pop-up
    * is skipped when the message is empty.
    */
    public void showEmergencyPopUp() {
        if (!isFinishing() && mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp)) {
            //if is smart phone device we display this message
            String dialogMsg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
            if (mSettingsUICtrl.getBool(ESetting.CheckDeviceType) && !Utils.isSmartPhoneDevice()) {
                dialogMsg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
            }

            if (!TextUtils.isEmpty(dialogMsg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String dialogTitle = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
                if (!TextUtils.isEmpty(dialogTitle)) {
                    builder.setTitle(dialogTitle);
                }
                builder.setMessage(dialogMsg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.tOk), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // With the show-once setting, accepting disables the pop-up for
                                // later logins.
                                if (mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin)) {
                                    mSettingsUICtrl.set(ESetting.ShowDlgPopUp, false);
                                }
                                mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    private void setScreenInIdleState() {
        // After a call, the screen set through setBaseScreenInCall is restored first, then the
        // screen saved when the call rang; with neither the dialer is shown. The phone back stack
        // is then emptied either way.
        if (mScreenManager != null) {
            if (mBaseScreenInCall != null) {
                if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen())) {
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen(), false);
                }
                mBaseScreenInCall = null;
                mDetailsScreenBeforeCall = null;
            } else if (mDetailsScreenBeforeCall != null) {
                if (!mScreenManager.isScreenShowing(EScreenContainer.DetailsScreen, mDetailsScreenBeforeCall.getScreen())) {
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, mDetailsScreenBeforeCall.getScreen(), false);
                }
                mDetailsScreenBeforeCall = null;
            } else{
                //Guard to ensure that we always have a valid screen in the Detail portion
                ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
                mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
            }

            mScreenManager.getScreenBackStack(EScreenGroup.Phone).clear();
        }
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) {
        // Incoming or ringing: menus and keyboard are closed, and the current non-phone details
        // screen is saved for restoring when the call ends.
        if (uiState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall || uiState == IPhoneUIEvents.EPhoneUIState.eRinging) {
            closeContextMenu();
            forceHideKeyboard();
            mBaseScreenInCall = null;
            // remember the non-phone details screen to restore it when the call ends
            if (mScreenManager != null && mScreenManager.getScreen(EScreenContainer.DetailsScreen) != null) {
                if (mScreenManager.getScreen(EScreenContainer.DetailsScreen).getScreenGroup() != EScreenGroup.Phone) {
                    mDetailsScreenBeforeCall = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
                }
            }
        }

        // Call end is handed to CallEndHandler and mOldPhoneState is not updated for it.
        if (uiState == IPhoneUIEvents.EPhoneUIState.eCallEnded) {
            CallEndHandler.sHandleCallEnd(this);
        } else {
            // skip repeated idle states
            if (uiState != IPhoneUIEvents.EPhoneUIState.eIdle || mOldPhoneState != IPhoneUIEvents.EPhoneUIState.eIdle) {
                Log.i(TAG, "showPhoneScreens state: " + uiState.name());
                if (uiState == IPhoneUIEvents.EPhoneUIState.eIdle) {
                    setScreenInIdleState();
                } else if(uiState == IPhoneUIEvents.EPhoneUIState.eQuickStart) {
                    mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
                }
            }
            mOldPhoneState = uiState;
        }
    }

    @Override
    public void onUIEventCallback(int type, Object[] params) {
        // The first parameter is put in the dialer field before the calling-mode chooser opens.
        if (type == GlobalConstants.GENBAND_REQUEST_DIALOG) {
            BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
            if (params.length > 0 && screen instanceof DialerScreen) {
                ((DialerScreen) screen).setDialerField("" + params[0]);
            }
            showRequestDialogGenband(params);
        }
    }

    private void showRequestDialogGenband(Object[] params) {
        // Up to API level 10 the dialog uses a custom style; newer levels use the default.
        if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mRequestDialog = new Dialog(this, R.style.CustomDialog_v10);
        } else {
            mRequestDialog = new Dialog(this);
        }

        mCallingModeParams = params;

        mRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestDialog.setContentView(R.layout.calling_mode_chooser_genband);

        mRequestDialog.setCancelable(true);
        mRequestDialog.setCanceledOnTouchOutside(true);

        // Every row and divider starts hidden, and the account settings below turn on only the
        // modes it allows.
        mRequestDialog.findViewById(R.id.calling_mode_chooser_none).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_none).setVisibility(View.GONE);

        mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_voip).setVisibility(View.GONE);

        mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_cs).setVisibility(View.GONE);

        mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_ssd).setVisibility(View.GONE);

        mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setVisibility(View.GONE);
        mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.GONE);

        mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setVisibility(View.GONE);

        boolean valid = false;

        if ((mSettingsUICtrl != null) && mSettingsUICtrl.genbandEnabled() && mAccountsUICtrl.getPrimaryAccount() != null) {
            Account gnbAcc = mAccountsUICtrl.getPrimaryAccount();

            if (gnbAcc.getBool(EAccSetting.GenbandAccEnableCMVoIP)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_voip).setVisibility(View.VISIBLE);
                valid = true;
            }

            // The circuit-switched row appears only when the number reduces to digits, but the
            // mode still counts as valid, so the chooser opens even if that row stays hidden.
            if (gnbAcc.getBool(EAccSetting.GenbandAccEnableCMCS)) {

                if ((mCallingModeParams != null) && (mCallingModeParams.length > 0)) {

                    if (gnbAcc != null) {
                        String contactNum = (String) mCallingModeParams[0];

                        if (rearrangeCallingStringForCircuitSwitch(contactNum, gnbAcc)) {
                            mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setVisibility(View.VISIBLE);
                            mRequestDialog.findViewById(R.id.divider_below_calling_mode_cs).setVisibility(View.VISIBLE);
                        }
                    }
                }
                valid = true;
            }

            if (gnbAcc.getBool(EAccSetting.GenbandAccEnableSingleStageDialing)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_ssd).setVisibility(View.VISIBLE);
                valid = true;
            }

            if (gnbAcc.getBool(EAccSetting.GenbandAccEnableClickToCall)) {
                mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setVisibility(View.VISIBLE);
                mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);
                valid = true;
            }
        }

        // With no selectable mode the call is placed at once in VoIP mode using the six stored
        // parameters, and the dialer field is cleared.
        if (!valid) {
            // no calling mode to choose from: call directly in VoIP mode
            boolean res = getUIController().getPhoneUICBase().getUICtrlEvents().callWithCallingMode((String) mCallingModeParams[0], (String) mCallingModeParams[1], (String) mCallingModeParams[2], (Boolean) mCallingModeParams[3], (Boolean) mCallingModeParams[4], (Boolean) mCallingModeParams[5], AccountDetailsPrefFragment.CALLING_MODE_VOIP);

            if (!res) {
                IUIController uiCtrl = getUIController();
                BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }

            BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
            if (screen instanceof DialerScreen) {
                screen = (DialerScreen) screen;
                ((DialerScreen) screen).setDialerField("");
            }
        } else {
            // The chooser is shown with a cancel row. Each row's clicks go to onClick, which maps
            // the row id to a calling mode.
            mRequestDialog.findViewById(R.id.divider_below_calling_mode_c2c).setVisibility(View.VISIBLE);

            mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setVisibility(View.VISIBLE);

            mRequestDialog.findViewById(R.id.calling_mode_chooser_none).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_voip).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_cs).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_ssd).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_c2c).setOnClickListener(this);
            mRequestDialog.findViewById(R.id.calling_mode_chooser_cancel).setOnClickListener(this);

            // color pass
            ViewGroup layout = (ViewGroup) mRequestDialog.findViewById(android.R.id.content);

            // Each row gets two coloring passes: the selection color in simple mode and the brand
            // tint on its icon only.
            ArrayList<ColoringData> mapping = new ArrayList<>();

            mapping.add(new ColoringData(R.id.calling_mode_chooser_none, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_voip, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_cs, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_ssd, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_c2c, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_cancel, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));

            mapping.add(new ColoringData(R.id.calling_mode_chooser_none, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_voip, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_cs, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_ssd, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_c2c, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
            mapping.add(new ColoringData(R.id.calling_mode_chooser_cancel, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));

            ColoringHelper.colorViews(layout, mapping);

            if (mDialogUICtrl == null) {
                mDialogUICtrl = getUIController().getDialogUICBase().getUICtrlEvents();
            }
            // Shown through the dialog controller under the "buddy_req_options" tag; mDialogUICtrl
            // is fetched lazily here and used again in onClick to dismiss it.
            mDialogUICtrl.show(mRequestDialog, "buddy_req_options");
        }
    }


    /**
     * True when the number, with pause segments and any domain removed, is all digits. Example:
     * "12345@host,,6" becomes "12345@host" and then "12345", which is numeric, so true.
     */
    private boolean rearrangeCallingStringForCircuitSwitch(String aContact, Account lOutboundAccount) {
        boolean result = false;
        String aContactWithoutPauses = arrangePauses(aContact);

        // A SIP-style address keeps only the part before "@"; an empty user part returns false.
        if (aContactWithoutPauses.contains("@")) {
            String[] contactSplited = aContactWithoutPauses.split("@");
            if ((contactSplited.length <= 0) || (contactSplited[0] == null) || (contactSplited[0].length() <= 0)) {
                return result;
            }
            aContactWithoutPauses = contactSplited[0];
        }

        if (Validator.isNumeric(aContactWithoutPauses)) {
            result = true;
        }

        return result;
    }

    /**
     * Returns the text before the first comma. Example: "5551234,,99" splits into "5551234", ""
     * and "99", and "5551234" is returned.
     */
    private String arrangePauses(String callingString) {
        callingString.indexOf(",");
        int timeCounter = 1;
        String[] callingStringParts = callingString.split(",");
        if (callingStringParts.length > 1) {
            for (int i = 1; i < callingStringParts.length; i++) {
                if (TextUtils.isEmpty(callingStringParts[i])) {

                    ++timeCounter;
                } else {
                    DialingPauseBean dialingPauseBean = new DialingPauseBean();
                    dialingPauseBean.setTime(timeCounter);
                    dialingPauseBean.setDtmfDigits(callingStringParts[i]);
                    timeCounter = 1;
                }
            }
        }
        return callingStringParts[0];
    }

    public BriaAlertDialog createNotificationDialog(String title, String message) {
        return createNotificationDialog(title, message, false);
    }

    /**
     * Builds a non-cancelable alert with the app icon; the caller decides when to show it.
     */
    public BriaAlertDialog createNotificationDialog(String title, String message, boolean forBGAlert) {
        BriaAlertDialog dialog;

        dialog = new BriaAlertDialog(this, forBGAlert);

        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setIcon(R.drawable.icon);

        return dialog;
    }

    /**
     * True only when genbandEnabled() is true, the primary account is registered and has call
     * grabbing on, and the number equals the configured grabber SIP URI exactly.
     */
    public boolean isCallGrabber(String aPhoneNumber) {
        boolean isGrabber = false;

        if ((mSettingsUICtrl != null) && mSettingsUICtrl.genbandEnabled()) {
            Account gnbAcc = mAccountsUICtrl.getPrimaryAccount();

            if ((gnbAcc != null) && gnbAcc.getAccountStatus().equals(EAccountStatus.Registered)) {
                if (gnbAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
                    String grabberSipUri = gnbAcc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    if (!TextUtils.isEmpty(aPhoneNumber) && !TextUtils.isEmpty(grabberSipUri)) {
                        isGrabber = grabberSipUri.equals(aPhoneNumber);
                    }
                } else {
                    Log.d(TAG, "CallGrabber is not enabled for the account: " + gnbAcc.getStr(EAccSetting.AccountName));
                }
            } else {
                Log.d(TAG, "Genband account is not registered!");
            }
        }

        return isGrabber;
    }

    @Override
    public void onPhoneUIShutdown() {
        // not in use
    }

    @Override
    public void onNewCommLog(ICommLog log) {
        // not in use
    }

    @Override
    public void onGoodQualityProven() {
        // A proven good-quality call triggers the rate-the-app dialog.
        ApplicationRater.showRateDialog(this, true);
    }

    @Override
    public void onPktLossInfo(int lossRatio) {
        // not in use
    }

    @Override
    public void onNoAudioFix(final CallData callData, final INetworkCtrlObserver.EConnType ntkType) {
        // Offers three answers to a call without audio: try a fix, never ask again for this
        // network type and account, or revert any change for now.
        final Dialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tCallNoAudioTitle))
                .setMessage(getString(R.string.tCallNoAudioMsg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Fixing is not attempted while a call is in progress; an informative
                        // dialog is shown instead.
                        if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() != 0) {
                            Log.d(TAG, "Phone Call in Progress, Audio fix will not be attempted");
                            Dialog alert = new AlertDialog.Builder(MainActivity.this).
                                    setTitle(getString(R.string.tInCall)).
                                    setMessage(getString(R.string.tCallNoAudioInCall)).
                                    setCancelable(false).
                                    setPositiveButton(getString(R.string.tOk), null).
                                    create();
                            mUiController.getDialogUICBase().getUICtrlEvents().show(alert, true);
                        } else {
                            // tryToFixAudio returns false once every STUN and ICE combination has
                            // been tried, and the user is told so.
                            if (!getUIController().getPhoneUICBase().getUICtrlEvents().tryToFixAudio(callData, ntkType)) {
                                Log.d(TAG, "No more STUN and ICE combinations to try. Reverting to their original values");
                                Dialog alert = new AlertDialog.Builder(MainActivity.this).
                                        setTitle(getString(R.string.tCallNoAudioTriedAllTitle)).
                                        setMessage(getString(R.string.tCallNoAudioTriedAllMsg)).
                                        setCancelable(false).
                                        setPositiveButton(getString(R.string.tOk), null).
                                        create();
                                mUiController.getDialogUICBase().getUICtrlEvents().show(alert, true);
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getUIController().getPhoneUICBase().getUICtrlEvents().doNotFixAudio(ntkType, callData.getAccountNickname());
                    }
                })
                .setNeutralButton(getString(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getUIController().getPhoneUICBase().getUICtrlEvents().revertFixAudio();
                    }
                }).create();
        // From Lollipop on, three long button labels can overflow the row, so once the dialog
        // shows the button row layout is adjusted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onShow(DialogInterface dialog) {
                    applyWorkaroundForButtonWidthsTooWide(((AlertDialog) alertDialog).getButton(AlertDialog.BUTTON_POSITIVE));
                }
            });
        }
        mUiController.getDialogUICBase().getUICtrlEvents().show(alertDialog, true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyWorkaroundForButtonWidthsTooWide(Button dialogButton) {
        // Waits for the first layout pass with a positive width. If the horizontal row is wider
        // than its parent, each button gets width 0, weight 1 and up to 3 lines and spacers are
        // removed; the listener is then removed so this runs once.
        if (dialogButton != null && dialogButton.getParent() instanceof LinearLayout) {
            final LinearLayout linearLayout = (LinearLayout) dialogButton.getParent();

            linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int leftPosition, int topPosition, int rightPosition, int bottomPosition, int leftPositionOld, int topPositionOld, int rightPositionOld, int bottomPositionOld) {
                    if ((rightPosition - leftPosition) > 0) {
                        int parentWidth = linearLayout.getWidth();
                        int childrenWidth = 0;

                        for (int i = 0; i < linearLayout.getChildCount(); i++) {
                            // Example: buttons of 250, 250 and 250 plus a spacer of 20 give 770
                            // against a parent of 600, so the workaround applies.
                            childrenWidth += linearLayout.getChildAt(i).getWidth();
                        }

                        if (linearLayout.getOrientation() == LinearLayout.HORIZONTAL &&
                                childrenWidth > parentWidth) {
                            Log.d(TAG, "audioFixAlertDialog: apply workaround for button widths too wide (parentWidth = " + parentWidth + ", childrenWidth = " + childrenWidth + ")");
                            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                                if (linearLayout.getChildAt(i) instanceof Button) {
                                    Button child = (Button) linearLayout.getChildAt(i);
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                                    params.width = 0;
                                    params.weight = 1;
                                    child.setMaxLines(3);
                                    child.setLayoutParams(params);
                                } else if (linearLayout.getChildAt(i) instanceof Space) {
                                    // Decrementing i after removal keeps the next child, which
                                    // shifts into this index, from being skipped.
                                    linearLayout.removeViewAt(i--);
                                }
                            }
                        }
                        linearLayout.removeOnLayoutChangeListener(this);
                    }
                }
            });
        }
    }

    public void onSetPhoneNumber(String number) {
        setSelectedTab(ENavigation.Phone);
        Controllers.get().phone.setSavedDialerNumber(number);
    }

    public void onSetAddCallPhoneNumber(String number) {
        // The static flag tells the dialer it was opened for add-call; the dialer is shown with
        // true before the number is saved.
        DialerScreen.invokedFromAddCall = true;
        ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
        getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, true);

        Controllers.get().phone.setSavedDialerNumber(number);
    }

    @Override
    public void onPoorNetworkQuality(boolean poor) {
        // not in use
    }

    @Override
    public void onCallQualityChanged(int lQuality) {
        // not in use
    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType) {
        // not in use
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean newState) {
        // not in use
    }


    @Override
    public void onMicrophoneMuteStateChanged() {
        //Currently not useful for Main Activity.
    }

    @Override
    public void onMissedCall() {
        // not in use
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
        // not in use
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) {
        // no-op
    }

    @Override
    public void onNativeCallTerminated() {
        // no-op
    }

    @Override
    public void onForceCallUi() {
        // no-op
    }

    @Override
    public void onBlueToothStateChanged(boolean newState) {
        // no-op
    }

    @Override
    public void onBuddyListUpdated() {

    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {

    }

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aFilterType) {
        //no-op
    }

    public BaseScreen getBaseScreenInCall() {
        return mBaseScreenInCall;
    }

    public void setBaseScreenInCall(BaseScreen baseScreenInCall) {
        mBaseScreenInCall = baseScreenInCall;
    }

    /*
     * Asks whether to exit the app and keep receiving push notifications
     */
    private void showPushDialog() {
        // Exit here keeps push registration through killActivityAndServiceWithPush; Cancel leaves
        // the app running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.tUsePushNotifications)
                .setMessage(R.string.tUsePushOnExit)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tExitMenuItem),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                killActivityAndServiceWithPush();
                            }
                        }
                )
                .setNegativeButton(getString(R.string.tCancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
        mPushDialog = builder.create();

        IDialogUiCtrlActions dialogUiCtrl = (getUIController().getDialogUICBase().getUICtrlEvents());
        dialogUiCtrl.show(mPushDialog);
    }

    private void killActivityAndServiceWithPush() {

        // With no active SIP account or no call, shutdown happens at once. Otherwise calls are
        // hung up and shutdown runs after 2.5 s with the progress dialog showing.
        List<Account> activeAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();

        if (activeAccounts.isEmpty() || activeCalls.isEmpty()) {
            doShutdown();
        } else {
            showShuttingDownDialog();
            for (CallData call : activeCalls) {
                Controllers.get().phone.hangup(call.getCallId(), true);
            }

            Handler mainHandler = new Handler();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissShuttingDownDialog();
                    doShutdown();
                }
            }, 2500);
        }
    }

    private void doShutdown() {
        // Sends the shutdown event, flushes the tracer and prepares push for shutdown, then
        // finishes without setting mKillServiceOnDestroy.
        Observables.get().appShutdown.sendShutdownEvent();
        Tracer.flush(this);
        mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
        finish();
    }

    // Accept/Reject prompt for provisioning user messages
    @Override
    public void onUserMessageReceived(final int handle, String title, String message,
                                      boolean showAcceptBtn, boolean showRejectBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Accept and Decline appear only when showAcceptBtn is true. Accept answers the conditions
        // with the handle; Decline shuts the app down.
        if (showAcceptBtn) {
            builder.setPositiveButton(getString(R.string.tAccept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getUIController().getRcsProvisioningUICBase().getUICtrlEvents().respondToConditions(true, handle);
                            dialog.dismiss();
                        }
                    }
            ).setNegativeButton(getString(R.string.tDecline),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            killActivityAndService();
                        }
                    }
            );
        }
        mRcsProvisionUsrMsgDialog = builder.create();
        (getUIController().getDialogUICBase().getUICtrlEvents()).show(mRcsProvisionUsrMsgDialog);
    }

    public void killActivityAndService() {
        // Calls are hung up only when there are active SIP accounts and calls. The 2.5 s delay
        // applies in every case before the shutdown event, the kill flag and finish.
        List<Account> activeAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        final List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();

        Handler mainHandler = new Handler();

        if (!activeAccounts.isEmpty() && !activeCalls.isEmpty()) {
            showShuttingDownDialog();
            for (CallData call : activeCalls) {
                Controllers.get().phone.hangup(call.getCallId(), true);
            }
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The shutdown event is sent only while the observables still exist.
                if (!Observables.isDestroyed()) {
                    Observables.get().appShutdown.sendShutdownEvent();
                    dismissShuttingDownDialog();
                }

                mKillServiceOnDestroy = true;
                Tracer.flush(MainActivity.this);
                finish();
            }
        }, 2500);
    }

    private void showShuttingDownDialog() {
        // Owned by this activity and closable neither by touch nor by back, so the user waits for
        // the hangups to finish.
        mShuttingDownDialog = new AppCompatDialog(this);
        mShuttingDownDialog.setOwnerActivity(this);
        mShuttingDownDialog.setContentView(R.layout.dialog_shutting_down);
        mShuttingDownDialog.setCanceledOnTouchOutside(false);
        mShuttingDownDialog.setCancelable(false);
        mShuttingDownDialog.show();
    }

    private void dismissShuttingDownDialog() {
        if (mShuttingDownDialog != null && mShuttingDownDialog.isShowing()) {
            mShuttingDownDialog.dismiss();
            mShuttingDownDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // -1 marks "no call": Cancel, an unknown row or missing parameters leave it, and the
        // dialog is then only closed and its state cleared.
        int callMode = -1;

        if (mCallingModeParams != null) {
            if (v.getId() == R.id.calling_mode_chooser_none) {
                Log.d(TAG, "Calling mode: None. Do nothing");
                callMode = AccountDetailsPrefFragment.CALLING_MODE_NONE;
            } else if (v.getId() == R.id.calling_mode_chooser_voip) {
                Log.d(TAG, "Calling mode: VOIP.");
                callMode = AccountDetailsPrefFragment.CALLING_MODE_VOIP;
            } else if (v.getId() == R.id.calling_mode_chooser_cs) {
                Log.d(TAG, "Calling mode: CS.");
                callMode = AccountDetailsPrefFragment.CALLING_MODE_CS;
            } else if (v.getId() == R.id.calling_mode_chooser_ssd) {
                Log.d(TAG, "Calling mode: SSD.");
                callMode = AccountDetailsPrefFragment.CALLING_MODE_SSD;
            } else if (v.getId() == R.id.calling_mode_chooser_c2c) {
                Log.d(TAG, "Calling mode: C2C.");
                callMode = AccountDetailsPrefFragment.CALLING_MODE_C2C;
            } else if (v.getId() == R.id.calling_mode_chooser_cancel) {
                Log.d(TAG, "Calling mode: Cancelled. Do nothing");
            }
        }

        if (mDialogUICtrl != null && mRequestDialog != null && mRequestDialog.isShowing()) {
            mDialogUICtrl.dismiss(mRequestDialog);
        }

        if (callMode != -1) {
            // Places the call with the chosen mode, clears the dialer and releases the stored
            // request before any error is reported.
            boolean res = getUIController().getPhoneUICBase().getUICtrlEvents().callWithCallingMode(
                    (String) mCallingModeParams[0],
                    (String) mCallingModeParams[1],
                    (String) mCallingModeParams[2],
                    (Boolean) mCallingModeParams[3],
                    (Boolean) mCallingModeParams[4],
                    (Boolean) mCallingModeParams[5],
                    callMode);

            BaseScreen screen = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
            if (screen instanceof DialerScreen) {
                ((DialerScreen) screen).setDialerField("");
            }

            mCallingModeParams = null;
            mRequestDialog = null;

            if (!res) {
                IUIController uiCtrl = getUIController();
                BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            } else {
                AlertDialog.Builder builder;

                // For these two mode values a wait prompt replaces any showing one so only one
                // prompt is up.
                switch (callMode) {
                    // SSD and C2C calls
                    case 100:
                    case 101:
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.tCallInProgressWait)
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.tOk),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                mGBAlertDialog = null;
                                            }
                                        }
                                );

                        if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
                            getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
                        }

                        mGBAlertDialog = builder.create();

                        getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
                        break;
                    default:
                        break;
                }
            }
        } else {
            mCallingModeParams = null;
            mRequestDialog = null;
        }
    }

    private void handleSendingSms(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Intent sent to this method is null. This should not even be possible.");
        } else {
            // The extras name the remote number and the account that was called; an unknown
            // account shows a toast and nothing else happens.
            String remoteAddress = intent.getStringExtra("SEND_SMS_TO");
            ContactData contactData = getUIController().getContactsUICBase().getUICtrlEvents().getContactByNumber(remoteAddress);
            String accountThatWasCalled = intent.getStringExtra("SEND_SMS_FROM");
            Account account = mAccountsUICtrl.getAccount(accountThatWasCalled);

            if (account == null) {
                CustomToast.makeCustText(this, R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
            } else {
                IImUICtrlEvents imUiController = getUIController().getImUICBase().getUICtrlEvents();
                ImSession imSession = imUiController.startImSession(accountThatWasCalled, remoteAddress, ImSession.ESessionType.eSMS);

                // The SMS session opens only if it could be started and the account is registered
                // and SMS-capable; otherwise a toast says the message cannot be sent.
                if (imSession != null && account.isRegistered() && account.getBool(EAccSetting.IsSMS)) {
                    if (contactData != null) {
                        imSession.setContactId(contactData.getId());
                        imSession.setNickname(contactData.getDisplayName());
                    } else {
                        // -1 marks a session with no matching contact.
                        imSession.setContactId(-1);
                    }

                    if (mScreenManager != null) {
                        setSelectedTab(ENavigation.Im);
                        getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                } else {
                    CustomToast.makeCustText(this, R.string.tUnableToSendSms, Toast.LENGTH_SHORT).show();
                }

                // The missed-call clearing extra is honoured whenever an account was found, even
                // if the session could not open.
                boolean clearMissedNotification = intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false);
                if (clearMissedNotification) {
                    mUiController.getLogUICBase().getUICtrlEvents().markAllRead();
                }
            }
        }
    }

    /**
     * Mutes the ringtone when the screen turns off during an incoming or ringing call, judged by
     * the last phone state this activity saw.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall || mOldPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging) {
                    mUiController.getPhoneUICBase().getUICtrlEvents().muteRingtone();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //do nothing
            }
        }
    }

    /**
     * Handles a CALL intent when no account is active
     */
    class ClearCallIntentHandler implements Runnable {
        /**
         * Runs 5 s after a call intent was parked; if no account registered in time, the number
         * goes into the dialer instead of being called.
         */
        @Override
        public void run() {
            synchronized (mActionCallLock) {
                if (mActionCall != null && mActionCall.getData() != null) {
                    // The number is taken from the scheme-specific part of the parked URI and
                    // sanitized, as in onAccountStatusChanged.
                    String number = Validator.getSanitizedPhoneNumber(mActionCall.getData().getSchemeSpecificPart());

                    mActionCall = null;
                    setSelectedTab(ENavigation.Phone);
                    Controllers.get().phone.setSavedDialerNumber(number);
                    if (mScreenManager != null) {
                        ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
                        mScreenManager.showScreen(EScreenContainer.DetailsScreen, key, false);
                    }
                }
            }
        }
    }
}
