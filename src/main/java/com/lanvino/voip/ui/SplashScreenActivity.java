package com.lanvino.voip.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.debug.hv.ViewServer;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.notifications.NotificationService;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.uicontroller.IUIController;

import java.util.List;
import java.util.Map;

/**
 * The first activity that runs during app startup. When this activity finishes, it hands off to the appropriate activity according to the login state.
 * 
 */
public class SplashScreenActivity extends AbstractLifecycleActivity implements IGoodStateListenerWrapper, IPermissionCallback {
	private static final String TAG = SplashScreenActivity.class.getSimpleName();
	
	private static final int SHUTDOWN_DELAY_MILLIS = 2500;
	
	private static final int REQ_CODE_DOZE_PERMISSION = 1;
	//Default request code for asking for CallHeads permission.
	private static final int REQ_CODE_DRAW_OVERLAYS = 2;
	
	private Handler mHandler = new Handler();
	
	private LateBind mLateBind;
	private boolean mUnbind, mKillServiceOnDestroy;
	private AlertDialog mEulaDialog;
	
	private AppCompatDialog mShuttingDownDialog;
	private boolean mAlreadyAuthorized;
	
	/**
	 * Stays 0 unless the splash is shown, so binding is immediate when the service already exists.
	 */
	private int mBindTimeInMilSec;
	private IUIController mUIController;
	private AlertDialog mCallHeadsDialog;
	
	/**
	 * Starts true, so a hand-off requested before the first onPause proceeds at once.
	 */
	boolean mIsForeground = true;
	boolean mContinueToMainActivityPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AndroidLog.d(TAG, "onCreate(), this=" + this);
		// Remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize UtilsController
		UtilsController.init(this, false);

		// Initialize LocalString
		LocalString.setContext(this);

		super.onCreate(savedInstanceState);

		// Remove the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Remove the Navigation Bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// In Good Dynamics builds the service start is deferred until onAuthorized, and the log
		// destination is re-added there.
		if (Utils.isGoodDynamicsBuild()) {
			Drawable logo = Utils.getResources().getDrawable(R.drawable.brand_logo);
			MdmUtils.applyGoodBranding(this, logo);

			mAlreadyAuthorized = false;
			GoodLibraryWrapper.startGdFragment(this);

			if (BriaVoipService.get() == null) {
				// The log line calls this destination the LOGFILE. It is removed only while no
				// service instance exists.
				Log.removeDestination(2);
				Log.d(TAG, "Removed the LOGFILE from the write destinations set.");
			}
		} else {
			initializeRemoteDownloadUtils();
			Log.addDestination(2);
			startService();
			startNotificationService();
		}
		ViewServer.get(this).addWindow(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onResume() {
		super.onResume();
		mIsForeground = true;
		// A pending hand-off takes precedence, and the EULA is not shown again.
		if( mContinueToMainActivityPending ) {
			mContinueToMainActivityPending = false;
			continueToMainActivity();
		} else {
			// Show the EULA if appropriate
			if (!Controllers.isDestroyed() && !Controllers.get().dialog.isEulaShowing() && mEulaDialog != null && !mEulaDialog.isShowing()) {
				mEulaDialog.show();
			}
			
			ViewServer.get(this).setFocusedWindow(this);
		}
	}
	
	@Override
	protected void onPause() {
		// Clearing the flag lets onResume show the dialog again.
		mIsForeground = false;
		// Notify controllers than EULA is no longer in view.
		if( !Controllers.isDestroyed() )
			Controllers.get().dialog.setIsEulaShowing(false);
		
		if (mEulaDialog != null) {
			mEulaDialog.dismiss();
		}
		super.onPause();
	}

	private void initializeRemoteDownloadUtils() {
		RemoteBitmapUtils.setContext(getApplicationContext());
		RemoteBitmapUtils.allowDownload();
	}
	
	private void startService() {
		String intentSource = getIntent().getStringExtra("EXTRA_INTENT_SOURCE");
		Log.d(TAG, "startService(), intent=" + getIntent() + " intentSource=" + intentSource);
		
		mLateBind = new LateBind(this);
		// Stays false until onConnected, and only then does doOnDestroyOperation unbind.
		mUnbind = false;

		// Show the splash screen
		if (BriaVoipService.get() == null) {
			FrameLayout fl = new FrameLayout(this);
			fl.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			ImageView splash = new ImageView(this);
			RemoteBitmapUtils.insertRuntimeBranded(splash, ESetting.RuntimeBrandingSplashBackground, R.drawable.splash);
			splash.setAdjustViewBounds(false);
			splash.setScaleType(ImageView.ScaleType.FIT_XY);

			fl.addView(splash);
			setContentView(fl);
			// The splash stays up for 1000 ms before the bind runs.
			mBindTimeInMilSec = 1000;
		} else {
			// TODO: remove need for explicit startedActivity() call?
			BriaVoipService.get().getUiController().setStartedActivity(IUIController.EBriaActivity.SPLASH, getIntent().getAction());
		}

		// Bind to service
		mHandler.postDelayed(mLateBind, mBindTimeInMilSec);
	}

	/**
	 * Binds to the service.
	 * 
	 */
	private class LateBind implements Runnable {
		private Context mContext;

		LateBind(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			Intent serviceIntent = new Intent(mContext, BriaVoipService.class);
			// The source extra is informational and only ends up in logs.
			serviceIntent.putExtra("EXTRA_INTENT_SOURCE", TAG + " intSrcThis=" + this);
			// The service is started explicitly before binding, so it keeps running after this
			// activity unbinds.
			if (BriaVoipService.get() == null) {
				startService(serviceIntent);
			}
			boolean bindResult = bindService(serviceIntent, mConn, BIND_AUTO_CREATE);
			if (!bindResult) {
				Log.e(TAG, "Unable to bind to service BriaVoipService");
			}
		}
	}

	/**
	 * Notification service
	 */
	private void startNotificationService() {
		Intent serviceIntent = new Intent(this, NotificationService.class);
		NotificationService notificationService = NotificationService.getInstance();
		// Started only when no instance exists yet.
		if (notificationService == null) {
			startService(serviceIntent);
		}
	}

	@Override
	public void doOnStopOperation() {
		if (mEulaDialog != null && mEulaDialog.isShowing()) {
			mEulaDialog.dismiss();
		}
	}

	@Override
	public void doOnDestroyOperation() {
		Log.d(TAG, "doOnDestroyOperation(), this=" + this);
		// Dismissed here so the dialog window does not outlive the activity.
		if ((mCallHeadsDialog != null) && (mCallHeadsDialog.isShowing())) {
			mCallHeadsDialog.dismiss();
			mCallHeadsDialog = null;
		}

		if (mHandler != null) {
			// Stops a pending LateBind from binding after this activity is destroyed.
			mHandler.removeCallbacks(mLateBind);
		}
		if (mConn != null && mUnbind) {
			unbindService(mConn);
		}
		// Cleared so a second call cannot unbind again.
		mConn = null;
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy(), this=" + this);
		// Set only by killActivityAndService.
		if (mKillServiceOnDestroy) {
			Log.d(TAG, "onDestroy() - killing service!");
			if (BriaVoipService.get() != null) {
				BriaVoipService.get().killService();
			}
		}
		super.onDestroy();

		ViewServer.get(this).removeWindow(this);
	}

	private void onConnected() {
		// Make sure activity isn't finishing
		if (isFinishing()) {
			Log.d(TAG, "onConnected() - finishing activity");
			return;
		}
		Log.d(TAG, "onConnected()");
		Log.i(TAG, "intent == " + this.getIntent());
		
		mUnbind = true;

		if (Controllers.get().settings.getBool(ESetting.EulaDontShow) || Controllers.get().settings.getBool("", ESetting.EulaAccepted)) {
			Log.d(TAG, "Not showing EULA because of settings configuration");
			doAfterEula();
		} else {
			// Show the EULA
			if (!Controllers.get().dialog.isEulaShowing()) {
				showEulaDialog();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is ignored, so startup moves on whether or not the app was whitelisted.
		if (requestCode == REQ_CODE_DOZE_PERMISSION) {
			Log.i(TAG, "Returned from DozeMode prompt, data is " + data + ", result code is " + resultCode);
			askForCallHeadsPermission();
		} else if (requestCode == REQ_CODE_DRAW_OVERLAYS) {
			Log.i(TAG, "Returned from CallHeads prompt, data is " + data + ", result code is " + resultCode);
			//req code == ACTION_MANAGE_OVERLAY_PERMISSION, no data, just return to app.
			if(!Controllers.isDestroyed())
				Controllers.get().callHead.setShowingPermissionScreen(false);
			// The setting comes from the actual overlay check, not from the result code.
			updateCallHeadsSetting(true);
			continueToMainActivity();
		}
	}

	/**
	 * Updates CallHeads settings with the value corresponding to the CallHeads capability detected by this app.
	 * 
	 * @param showMessage <code>true</code> if a message reporting the resulting value to the user shall be displayed. 
	 */
	private void updateCallHeadsSetting(boolean showMessage) {
		boolean hasCallHeadsSupport = checkCallHeadsPermission();
		// Overwrites the stored setting with the detected capability.
		Controllers.get().settings.set(ESetting.UseCallHeads, hasCallHeadsSupport);
		if (showMessage) {
			CustomToast.makeCustText(this, hasCallHeadsSupport ? R.string.tCallHeadsTurnedOn : R.string.tCallHeadsTurnedOff, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Checks if the app is white-listed or prompts the user to white-list it.
	 */
	private void askForDozeModePermission() {
		// Below M checkDozeModeWhitelist returns true, so the M-only branch is never reached on
		// older versions.
		if(checkDozeModeWhitelist()) {
			Log.i(TAG, "Already white-listed, i.e. ignored");
			askForCallHeadsPermission();
		}
		// For Android 6.0 and higher
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent requestIntent = new Intent();
			requestIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			requestIntent.setData(Uri.parse("package:" + Utils.getPackageName()));
			requestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PackageManager pm = getPackageManager();
			List<ResolveInfo> availableActivities = pm.queryIntentActivities(requestIntent, PackageManager.MATCH_ALL);
			if (availableActivities.isEmpty()) {
				Log.i(TAG, "Not white-listed, but can't request");
				askForCallHeadsPermission();
			}
			// If there is intent filter for just one activity, start it directly.
			else if (availableActivities.size() == 1 && ! isFinishing()) {
				Log.i(TAG, "Not white-listed, requesting activity directly");
				startActivityForResult(requestIntent, REQ_CODE_DOZE_PERMISSION);
			}
			// else, bring the app selection chooser / intent resolver screen.
			else if (! isFinishing()) {
				Log.i(TAG, "Not white-listed, requesting using chooser");
				startActivityForResult(Intent.createChooser(requestIntent, getString(R.string.tIntentAppChooserTitle)), REQ_CODE_DOZE_PERMISSION);
			}
			
		}
	}
	
	/**
	 * Starts the main activity and finishes this one, or defers that until this activity is back in the foreground.
	 */
	private void continueToMainActivity() {
		// Starting the next activity is deferred while in the background. onResume picks it up
		// again through mContinueToMainActivityPending.
		if( mIsForeground ) {
			propagateIntentToMainActivity();
			finish();
		} else {
			mContinueToMainActivityPending = true;
		}
	}
	
	
	/**
	 * Check if CallHeads is supported by device. "CallHeads" refers to the draw-over-other-applications permission.
	 * If possible, it acquires the permission. After the permission is acquired, execution then continues to continueToMainActivity.
	 */
	private void askForCallHeadsPermission() {
		// Any call in progress skips the dialog and goes straight on.
		boolean isTalking = Controllers.get().phone.getCallCount() > 0;
		// If the app does not have permission to draw-over-other-apps
		// and has no call in progress that may be disturbed by showing the
		// CallHeads dialog, ask for the permission and don't start the main activity.
		if(! checkCallHeadsPermission() && !isTalking) {
			String callHeadsDetails = getString(R.string.tCallHeadsDetails);
			String callHeadsPermissionInfo = getString(R.string.tCallHeadsPermissionInfo);
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name) + " " + getString(R.string.tCallHeadsTitle));
			builder.setMessage(callHeadsDetails + " " + callHeadsPermissionInfo);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// checkCallHeadsPermission returns true below M, so this dialog only appears
					// on M or later. The check guards the M-only settings action.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// Android 6.0+
						Intent requestIntent = new Intent();
						requestIntent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						requestIntent.setData(Uri.parse("package:" + Utils.getPackageName()));
						startActivityForResult(requestIntent, REQ_CODE_DRAW_OVERLAYS);
						// Marks the settings screen as open so that another prompt is not shown
						// meanwhile. onActivityResult clears the mark.
						if(!Controllers.isDestroyed())
							Controllers.get().callHead.setShowingPermissionScreen(true);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					continueToMainActivity();
					//Set capability to no automatic calls.
					updateCallHeadsSetting(true);
				}
			});
		
			// If this fails, no dialog is shown and the chain does not continue from here.
			if ((!Controllers.isDestroyed() && !Controllers.get().callHead.isShowingPermissionScreen()) && ! isFinishing()) {
				mCallHeadsDialog = builder.create();
				mCallHeadsDialog.show();
			}
		} else {
			continueToMainActivity();
		}
	}
	
	/**
	 * Returns if CallHeads will be supported on this device. Requires M to be able to test canDrawOverlays.
	 */
	private boolean checkCallHeadsPermission() {
		// Below M there is no runtime check, so support is assumed.
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.canDrawOverlays(this);
		}
		
		// On Android 7+ canDrawOverlays alone is insufficient,
		if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// so try adding a window of TYPE_SYSTEM_ALERT to check if that will be allowed.
			try {
				// The window is added and removed at once. Success means overlays are allowed, and
				// any Throwable counts as not allowed.
				View testView = new View(this);
				testView.setLayoutParams(getTestWindowParamsParams());
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.addView(testView, testView.getLayoutParams());
				wm.removeView(testView);
				result = true;
			} catch (Throwable tw) {
				Log.e(TAG, "checkCallHeadsPermission: Failed to add window!", tw);
				result = false;
			}
		}
		return result;
	}
	
	private WindowManager.LayoutParams getTestWindowParamsParams() {
		WindowManager.LayoutParams viewLayoutParams = new WindowManager.LayoutParams(
				   WindowManager.LayoutParams.WRAP_CONTENT,
				   WindowManager.LayoutParams.WRAP_CONTENT,
				   WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				   PixelFormat.TRANSLUCENT);
		
		viewLayoutParams.gravity = Gravity.TOP | Gravity.START;
		// A 1x1, non-focusable window at the top-left corner keeps the probe out of sight and
		// input.
		viewLayoutParams.width = 1;
		viewLayoutParams.height = 1;
		viewLayoutParams.x = 0;
		viewLayoutParams.y = 0;
		
		return viewLayoutParams;
	}
	
	/**
	 * Checks if app package is white-listed for Doze Mode (M+) / Doze Mode+Idle-Mode (N+) or any other Battery Optim.
	 * 
	 * @return
	 *         true: no restriction (application is white-listed or below M)
	 *         false: application is not white-listed
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkDozeModeWhitelist() {
		boolean isIgnoringBatteryOptimizations = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(Utils.getPackageName());
		}
		return isIgnoringBatteryOptimizations;
	}
	
	/**
	 * Main Activity is shown only after Splash activity finish itself and intent is passed to main activity,
	 * if intent is not send to main activity then it will create empty default phone view.
	 */
	private void propagateIntentToMainActivity() {
		String action = getIntent().getAction();
		Intent intent = null;
		
		Class<?> mainClass = null;
		// UseNewWindowManager selects PhoneActivity as the main class.
		if(Controllers.get().settings.getBool(ESetting.UseNewWindowManager)) {
			mainClass = PhoneActivity.class;
		}else{
			mainClass = MainActivity.class;
		}
		
		// FeatureX sends the user to LoginActivity while provisioning is not LoggedIn or migration
		// import is not complete. Otherwise the main class is the target.
		if(Controllers.get().settings.getBool(ESetting.FeatureX) && (Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn || !Controllers.get().migrate.isImportCompleted())) {
			intent = new Intent(this, LoginActivity.class);
		} else {
			intent = new Intent(this, mainClass);
		}
		
		// Overwritten further down for call, dial and view actions.
		intent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#1 intSrcThis=" + this);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// For call, dial and view actions the intent built above is replaced completely, so these
		// go to the main class even when the login screen was chosen.
		if (Intent.ACTION_CALL.equals(action) || "android.intent.action.CALL_PRIVILEGED".equals(action) || Intent.ACTION_DIAL.equals(action)
				|| Intent.ACTION_VIEW.equals(action)) {
			Log.i(TAG, "SplashScreenAct started with Intent." + action);
			//copy intent action intent data - contact/ call log
            intent = new Intent(getIntent());
			//set class to pull activity to the foreground
			intent.setClass(this, mainClass);

			//send splash flag to do not display default phone view in background
			intent.putExtra("splash", true);
			intent.putExtra("EXTRA_INTENT_SOURCE", TAG + "#2 intSrcThis=" + this);
		}
		//handle widgets 
		else if("ACTION_WIDGET_SMP_PHONE".equals(action) || "ACTION_WIDGET_SMP_CONTACTS".equals(action) 
				|| "ACTION_WIDGET_SMP_CALL_LOG".equals(action) || "ACTION_WIDGET_SMP_IM".equals(action) 
				|| "ACTION_WIDGET_SMP_SETTINGS".equals(action) ) {
			
			// just pass action to new activity
			intent.setAction(action);			
		}
		
		startActivity(intent);
	}

	// --- IGoodStateListenerWrapper Methods ---
	@Override
	public void onAuthorized() {
		// onAuthorized may arrive more than once, but only the first call starts the service.
		if (!mAlreadyAuthorized) {
			mAlreadyAuthorized = true;
			Log.addDestination(2);
			initializeRemoteDownloadUtils();
			
			Log.d(TAG, "GD: SplashScreenActivity.onAuthorized() called. Starting service.");
			startService();
		}
	}

	@Override
	public void onLocked() {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}

	@Override
	public void onUpdateConfig(Map<String, Object> config) {
		Log.d(TAG, "GD: SplashScreenActivity.onUpdateConfig() called. Parameter: " + config);
	}

	@Override
	public void onUpdateDataPlan() {
	}

	@Override
	public void onUpdateEntitlements() {
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policy) {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called. Parameter: " + policy);
	}

	@Override
	public void onUpdateServices() {
		Log.d(TAG, "GD: SplashScreenActivity.onLocked() called.");
	}
	
	@Override
	public void onWiped() {
		Log.d(TAG, "GD: SplashScreenActivity.onWiped() called.");
		MdmUtils.wipeAllData();
		Log.d(TAG, "GD: SplashScreenActivity.onWiped() finished.");
	}

	/**
	 * Permission request results
	 */
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// Must match the code passed in doAfterEula. Logging and the chain continue whether or
			// not the permissions were granted.
			case GlobalConstants.CP_PERMISSION_ASK_MULTIPLE:
				LogUtils.logGeneralInfo();
				LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
				askForDozeModePermission();
			break;
		}
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean okPressed) {
		// Startup continues from here only when the explanation is refused.
		if (!okPressed) {
			LogUtils.logGeneralInfo();
			LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
			askForDozeModePermission();
		}
	}


	/**
	 * Displays the EULA eulaText to end user. User may agree or disagree to the EULA. This allows
	 * customisers to change the EULA to their own version. If the eulaText is empty, the EULA will automatically be accepted. If the
	 * user chooses disagree, the app must be closed.
	 */
	private void showEulaDialog() {
		if (mEulaDialog != null && mEulaDialog.isShowing()) {
			mEulaDialog.dismiss();
			mEulaDialog = null;
		}
		// Checked again here so an EULA that is already accepted or disabled is never shown.
		if (Controllers.get().settings.getBool(ESetting.EulaDontShow) || Controllers.get().settings.getBool("", ESetting.EulaAccepted)) {
			Log.d(TAG, "Not showing EULA because of settings configuration");
			doAfterEula();
			return;
		}
		// Trimming means a whitespace-only file also counts as empty and silently accepts the
		// EULA.
		final String eulaText = Utils.readRawTextFile(this, R.raw.eula).trim();
		if (eulaText.isEmpty()) {
			Log.i(TAG, "Silently accepted EULA Dialog");
			Controllers.get().settings.set(ESetting.EulaAccepted, true);
			doAfterEula();
			return;
		}

		final String title = getString(R.string.tEulaHeader);
		// The parent supplies layout parameters, but the view is not attached to it.
		View view = getLayoutInflater().inflate(R.layout.eula, (ViewGroup) findViewById(android.R.id.content), false);
		WebView webContent = (WebView) view.findViewById(R.id.eula_web_message);

		TextView textContent = (TextView) view.findViewById(R.id.eula_message);

		if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
			textContent.setVisibility(View.GONE);
			webContent.setLongClickable(false);
			webContent.loadData(eulaText, "text/html;charset=utf-8", "UTF-8");
		} else {
			webContent.setVisibility(View.GONE);
			textContent.setTextColor(textContent.getTextColors().getDefaultColor());
			textContent.setAutoLinkMask(Linkify.WEB_URLS);
			if (Controllers.get().settings.getBool(ESetting.HtmlEula)) {
				textContent.setText(Html.fromHtml(eulaText));
			} else {
				textContent.setText(eulaText);
			}
		}

		// isDestroyed exists only from API 17, so older versions skip that call.
		if ((!isFinishing()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {
			mEulaDialog = new AlertDialog.Builder(this).setTitle(title).setView(view).setCancelable(false)
					.setPositiveButton(getString(R.string.tAccept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.i(TAG, "Accepted EULA");
							Controllers.get().settings.set(ESetting.EulaAccepted, true);
							// doAfterEula clears mEulaDialog, so this handler must not use that
							// field afterwards.
							doAfterEula();
							Controllers.get().dialog.setIsEulaShowing(false);
						}
					}).setNegativeButton(getString(R.string.tDecline), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.i(TAG, "Declined EULA");
							killActivityAndService();
							Controllers.get().dialog.setIsEulaShowing(false);
						}
					}).show();
			// Set after show(). Both the accept and decline handlers clear it.
			Controllers.get().dialog.setIsEulaShowing(true);

			// The web view variant fills the screen.
			if (Controllers.get().settings.getBool(ESetting.EulaInWebView)) {
				mEulaDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}
	}

	public void killActivityAndService() {
		List<Account> activeAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
		
		List<CallData> calls = Controllers.get().phone.getCallListCopy();
		
		final Handler handler = new Handler();
		
		//If call in progress, hang up first (Android kills call on log out).
		if(! activeAccounts.isEmpty() && ! calls.isEmpty()) {
			showShuttingDownDialog();
			for(final CallData cd : calls) {
				Controllers.get().phone.hangup(cd.getCallId());
			}
			// Shutdown runs SHUTDOWN_DELAY_MILLIS (2500 ms) after the hangups are issued.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Observables.get().appShutdown.sendShutdownEvent();
					dismissShuttingDownDialog();
					// Must be set before finish() so that onDestroy kills the service.
					mKillServiceOnDestroy = true;
					finish();
				}
			}, SHUTDOWN_DELAY_MILLIS);
		}
		else {
			Observables.get().appShutdown.sendShutdownEvent();
			mKillServiceOnDestroy = true;
			finish();
		}
	}
	
	private void showShuttingDownDialog() {
		mShuttingDownDialog = new AppCompatDialog(this);
		mShuttingDownDialog.setOwnerActivity(this);
		mShuttingDownDialog.setContentView(R.layout.dialog_shutting_down);
		mShuttingDownDialog.setCanceledOnTouchOutside(false);
		mShuttingDownDialog.setCancelable(false);
		mShuttingDownDialog.show();
	}
	
	/**
	 * Called only from the delayed shutdown runnable, after showShuttingDownDialog.
	 */
	private void dismissShuttingDownDialog() {
		mShuttingDownDialog.dismiss();
		mShuttingDownDialog = null;
	}
	
	// continue start up, after EULA was accepted
	private void doAfterEula() {
		// Startup chain after the EULA: the phone permission request (code 100), then the Doze
		// whitelist prompt (REQ_CODE_DOZE_PERMISSION), then the CallHeads prompt
		// (REQ_CODE_DRAW_OVERLAYS), then continueToMainActivity. Each step moves on whatever the
		// user chose.
		mEulaDialog = null;

        // Request the permissions before any logging of about phone's identification takes place,
        // so that permissions are available. Takes place through:
        // LogUtils.logGeneralInfo() and LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
        // only if they were just acquired through the permissions request.
        
        String[] requiredPermissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS
        };

        // The request is made only with a SIM present and at least one permission not yet granted.
        // In every other case logging and the chain run at once.
        if (Utils.isSIMcardAvailable() && !PermissionHandler.checkMultiplePermissions(this, requiredPermissions).isEmpty()) {
	        PermissionHandler.requestMultiplePermissions(
	        this,
	        requiredPermissions,
	        GlobalConstants.CP_PERMISSION_ASK_MULTIPLE,
	        getString(R.string.tPhonePermissionsExplanation),
	        this);
        } else {
            LogUtils.logGeneralInfo();
            LogUtils.logNetworkInfo(Controllers.get().network.getConnectivityCtrl());
            
			askForDozeModePermission();
        }

	}
	
	
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected()");  
			// When the installation is invalid, the user can only terminate. The process exits
			// with status 1, and onConnected and the controller setup never run.
			if (BriaVoipService.get() == null || !BriaVoipService.get().isValidInstallation()) {
				String title = getString(R.string.tInstallationError);
				String text = LocalString.getExtStr(R.string.msgInstallationOrUpgradeNotSuccessful);
				new AlertDialog.Builder(SplashScreenActivity.this)
						.setTitle(title)
						.setMessage(text)
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.i(TAG, "Terminating the application");
								SplashScreenActivity.this.finish();
								if (BriaVoipService.get() != null) {
									BriaVoipService.get().stopSelf();
								}
								System.exit(1);
							}
						}).setIcon(R.drawable.icon).show();
				return;
			}
			// The cast requires that the binder comes from BriaService in this process.
			BriaService<IUIController> briaService = ((BriaService.ServiceBinder) service).getService();
			mUIController = briaService.getUiController();

			if (mUIController != null) {
				mUIController.setStartedActivity(IUIController.EBriaActivity.SPLASH, getIntent().getAction());
				mUIController.registerCallInterceptReceiver();
			}

			onConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the controller is dropped, and the binding itself is kept.
			mUIController = null;
		}
	};

}
