package com.lanvino.common.uireusable.migration;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions.EMigrateApp;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateImport.EImportBlock;
import com.lanvino.common.controller.migrate.MigrateImport.EMigrateImportState;
import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.busevents.MigrationEvent;
import com.lanvino.common.uireusable.dialogs.MigrationDialog;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import static java.lang.String.format;

/**
 * Drives the import dialogs as a state machine. onStart() attaches the observer and re-shows the
 * dialog for mCurrentState. onStop() detaches and dismisses but keeps the state, so the same
 * dialog returns on the next start.
 */
public class MigrationHandler implements IPermissionCallback, IMigrateCtrlObserver {

	private static final String TAG = MigrationHandler.class.getSimpleName();

	@IntDef({STATE_FIRST_PROMPT, STATE_NAG_PROMPT, STATE_PERMISSION_PROMPT, STATE_PROGRESS, STATE_FINAL_PROMPT, STATE_FINAL_PROMPT_ACKNOWLEDGED})
	@Retention(RetentionPolicy.SOURCE)
	@interface MigrationUiState {}

	/**
	 * This is the starting state of the import process. In this
	 * state the user is still on the login screen. A single import
	 * dialog is shown.
	 */
	public static final int STATE_FIRST_PROMPT = 0x00;

	/**
	 * This is the state when the user has pressed "Cancel" on the
	 * first import dialog in the {@link #STATE_FIRST_PROMPT} state.
	 * In thia case, the UI shows a nag screen that asks for confirmation of
	 * chosen decission. The nag screen asks if the user is sure to refuse
	 * import.
	 */
	public static final int STATE_NAG_PROMPT = 0x01;

	/**
	 * If the user clicks "Import" on the import dialog in the
	 * {@link #STATE_NAG_PROMPT} state, the app tries to import data.
	 * First it will check if the needed permissions were granted. If they
	 * were not, it will show permission request dialogs. The app will be setting
	 * the {@link #mCurrentState} variable to this value while the permission
	 * request dialogs are being shown.
	 */
	public static final int STATE_PERMISSION_PROMPT = 0x02;

	/**
	 * The progress state could be invoked directly from the
	 * {@link #STATE_FIRST_PROMPT} or it can be part of the
	 * {@link #STATE_NAG_PROMPT} state.
	 * In this state a progress dialog will be displayed to the user
	 * and data will be imported.
	 */
	public static final int STATE_PROGRESS = 0x03;

	/**
	 * Once the importing has finished successfully, the {@link #STATE_FINAL_PROMPT}
	 * is being shown. In this state, a dialog is shown to the user and only
	 * one button is shown - "OK". It informs the user about having duplicated accounts.
	 */
	public static final int STATE_FINAL_PROMPT = 0x04;

	/**
	 * Once the user has clicked "OK" in the {@link #STATE_FINAL_PROMPT} state,
	 * the {@link #STATE_FINAL_PROMPT_ACKNOWLEDGED} state is being set. This
	 * will make the UI refresh and stop using this MigrationHandler.
	 */
	public static final int STATE_FINAL_PROMPT_ACKNOWLEDGED = 0x05;

	/**
	 * The order matters. grantResults[0] and [1] in onRequestPermissionsResult() are read against
	 * these two entries.
	 */
	public static final String[] STORAGE_PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * The key for the bundle for saving and reading the current migration
	 * handler state. Used to (re)create the UI according to the current state
	 * and to know whether a dialog is shown or not.
	 */
	public static final String CURRENT_STATE = "current_migration_handler_state";

	/**
	 * Each show method overwrites this with its own state. A restored value can be applied through
	 * setCurrentState() before onStart().
	 */
	private int mCurrentState = STATE_FIRST_PROMPT;

	/**
	 * Helper activity field used to show dialogs.
	 */
	private WeakReference<Activity> mActivityReference;

	/**
	 * Dialog that prompts the user to import data from other apps.
	 */
	private MigrationDialog mMigrateDialog;

	/**
	 * The theme id that should be used for the migration dialogs.
	 */
	private final int mThemeId;

	/**
	 * The app that the user is importing the data from.
	 */
	private IMigrateCtrlActions.EMigrateApp mImportApp;

	private ProgressDialog mImportProgressDialog;

	public MigrationHandler(Activity activity, int themeId) {
		mActivityReference = new WeakReference<>(activity);
		mThemeId = themeId;
	}

	public void onStart() {
		// Attached before any dialog is shown, so import state changes reach this handler only
		// between onStart() and onStop().
		Observables.get().migrate.attachObserver(this);

		if (isDebug()) {
			Log.d(TAG, format("onStart() received. Showing dialog according to current state. [%s]", getNameOfState(mCurrentState)));
		}

		switch (mCurrentState) {
			case STATE_FIRST_PROMPT:
				showSettingsImportDialog();
				break;
			case STATE_NAG_PROMPT:
				showNagDialog();
				break;
			case STATE_PROGRESS:
				showImportProgressDialog();
				break;
			case STATE_FINAL_PROMPT:
				showImportSuccessPrompt();
				break;
			// PERMISSION_PROMPT re-shows nothing because PermissionHandler owns those dialogs.
			// FINAL_PROMPT_ACKNOWLEDGED ends the flow.
			default:
				// Nothing needs to be done.
				break;
		}
	}

	public void onStop() {
		if (isDebug()) {
			Log.d(TAG, format("onStop() received. [Instance state: %s]", MigrationHandler.getNameOfState(mCurrentState)));
		}
		// Detaching while stopped means a final import state that arrives then is not seen by this
		// handler.
		Observables.get().migrate.detachObserver(this);
		dismissDialog();
	}

	public
	@MigrationUiState
	int getCurrentState() {
		return mCurrentState;
	}

	public void setCurrentState(@MigrationUiState int migrationState) {
		mCurrentState = migrationState;
		if (isDebug()) {
			Log.d(TAG, "Current state set to " + getNameOfState(mCurrentState));
		}
	}

	public void dismissDialog() {
		dismissPrompt();
		dismissImportProgressDialog();
	}

	public void cleanup() {
		if (isDebug()) {
			Log.d(TAG, "Cleaning up.");
		}
		dismissDialog();
		// Removes the saved state so a recreated UI does not restart the flow.
		UiStorage.get().clear(MigrationHandler.CURRENT_STATE);
		Observables.get().migrate.detachObserver(this);
	}

	private void showSettingsImportDialog() {
		if (isDebug()) {
			Log.d(TAG, "showSettingsImportDialog()");
		}

		// Set before the dialog is shown, so a stop and start cycle re-creates this same prompt.
		mCurrentState = STATE_FIRST_PROMPT;

		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		@StringRes int messageId;

		if (Controllers.get().provisioning.getUserType() == EUserType.SOLO) {
			messageId = R.string.tImportDialogMessageForSolo;
		} else {
			messageId = R.string.tImportDialogMessageForManaged;
		}

		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mActivityReference.get());
		builder.setAccentColor(accentColor)
				.setTitle(R.string.tImportDialogTitle)
				.setMessage(messageId)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(mActivityReference.get().getString(R.string.tImportDialogCancelButtonText));

		builder.setListener(new MigrationDialog.OnClickListener() {

			@Override
			public void onPerformImport(IMigrateCtrlActions.EMigrateApp chosenApp) {
				mImportApp = chosenApp;
				checkPermissionsAndImport();
			}

			@Override
			public void onCanceled() {
				// Cancelling the first prompt never ends the flow. It only moves to the nag
				// prompt.
				showNagDialog();
			}
		});

		mMigrateDialog = builder.build();

		mMigrateDialog.show();

	}

	private void showNagDialog() {
		if (isDebug()) {
			Log.d(TAG, "showNagDialog()");
		}

		mCurrentState = STATE_NAG_PROMPT;

		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));

		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mActivityReference.get());
		builder.setAccentColor(accentColor)
				.setTitle(R.string.tImportAreYouSureTitle)
				.setMessage(R.string.tImportAreYouSureMessage)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(mActivityReference.get().getString(R.string.tImportAreYouSureCancelButtonText));

		builder.setListener(new MigrationDialog.OnClickListener() {

			@Override
			public void onPerformImport(IMigrateCtrlActions.EMigrateApp chosenApp) {
				mImportApp = chosenApp;
				checkPermissionsAndImport();
			}

			@Override
			public void onCanceled() {
				// Declining from the nag prompt stores the decision and the completed flag before
				// cleanup(). The event is posted after the decision is stored, so listeners can
				// already read it.
				Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
				Log.d("Import decision", "Set the user decision to \"not imported\"");
				EventBus.get().post(new MigrationEvent());
				Controllers.get().settings.set(ESetting.ImportCompleted, true);
				cleanup();
			}

		});

		mMigrateDialog = builder.build();

		mMigrateDialog.show();
	}

	private void showImportProgressDialog() {
		if (isDebug()) {
			Log.d(TAG, "Showing import progress dialog");
		}

		mCurrentState = STATE_PROGRESS;

		if (mActivityReference.get() != null) {
			// onStart() can call this repeatedly. The check avoids stacking a second progress
			// dialog over a visible one.
			if (mImportProgressDialog == null || !mImportProgressDialog.isShowing()) {
				mImportProgressDialog = new ProgressDialog(mActivityReference.get());
				// The user cannot dismiss this. Only showImportSuccessPrompt() or a final import
				// state in onImportStateChanged() removes it.
				mImportProgressDialog.setCancelable(false);
				mImportProgressDialog.setCanceledOnTouchOutside(false);
				mImportProgressDialog.setMessage(mActivityReference.get().getString(R.string.tImportProgressDialogMessage));
				mImportProgressDialog.setIndeterminate(true);
				mImportProgressDialog.show();
			}
		}
	}

	private void showImportSuccessPrompt() {
		if (isDebug()) {
			Log.d(TAG, "showImportSuccessPrompt()");
		}

		mCurrentState = STATE_FINAL_PROMPT;

		// The progress dialog is closed first so the success prompt is not left underneath it.
		dismissImportProgressDialog();

		MigrationDialog.Builder builder = MigrationDialog.createBuilder(mActivityReference.get());
		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		builder.setAccentColor(accentColor)
				.setTitle(R.string.tImportDuplicateAccountsPromptTitle)
				.setMessage(R.string.tImportDuplicateAccountsPromptMessage)
				.setButtonsGravity(Gravity.END)
				.setCancelButtonText(mActivityReference.get().getString(R.string.tOk))
				.hideOptionButtons();

		builder.setListener(new MigrationDialog.OnClickListener() {

			@Override
			public void onPerformImport(IMigrateCtrlActions.EMigrateApp chosenApp) {
				// In this case, this event will never be fired. We can leave it
				// blank.
			}

			@Override
			public void onCanceled() {
				// Set before the event is posted, so receivers calling getCurrentState() see the
				// acknowledged state.
				mCurrentState = MigrationHandler.STATE_FINAL_PROMPT_ACKNOWLEDGED;
				EventBus.get().post(new MigrationEvent());
				cleanup();
			}

		});

		mMigrateDialog = builder.build();

		mMigrateDialog.show();

	}

	private void dismissPrompt() {

		if (mMigrateDialog != null) {
			if (isDebug()) {
				Log.d(TAG, "Dismissing current import dialog");
			}
			mMigrateDialog.dismiss();
		}
	}

	private void dismissImportProgressDialog() {

		if (isDebug()) {
			Log.d(TAG, "dismissImportProgressDialog()");
		}

		// Dismissing a dialog whose activity window is finishing or destroyed can throw. In that
		// case the dismiss is skipped.
		if (isActivityInValidState()) {
			if (mImportProgressDialog != null
					&& mImportProgressDialog.isShowing()) {
				if (isDebug()) {
					Log.d(TAG, "Dismissing import progress dialog");
				}
				mImportProgressDialog.dismiss();
			} else {
				if (isDebug()) {
					Log.d(TAG, "Not dismissing import progress dialog");
				}
			}
		}
	}

	private void performImport() {
		if (isDebug()) {
			Log.d(TAG, "performImport()");
		}

		Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.IMPORTED);
		Log.d("Import decision","Set the user decision to \"imported\"");
		if (mImportApp == null) {
			Log.e(TAG, "No app to import from chosen! Bad state!");
		} else {
			Log.i(TAG, "Migrating from: " + mImportApp.getTitle());
			showImportProgressDialog();

			EUserType userType = Controllers.get().provisioning.getUserType();
			// Bria Stretto sources and managed users get only the call log, contacts and IM
			// blocks. Everyone else gets a full import.
			if (strettoOrManaged(mImportApp, userType)) {
				Log.d(TAG, "Start limited import because of Bria Stretto or Managed user");
				Controllers.get().migrate.migrateImport(mImportApp, EImportBlock.CallLog, EImportBlock.Contacts,EImportBlock.Im);
			} else {
				Log.d(TAG, "Start full import");
				Controllers.get().migrate.migrateImport(mImportApp);
			}
		}
	}

	private boolean strettoOrManaged(EMigrateApp chosenApp, EUserType userType) {
		return chosenApp == EMigrateApp.BriaStretto || chosenApp == EMigrateApp.BriaStrettoTablet || userType==EUserType.MANAGED;
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean okChosen) {
		// When the explanation is declined, the import still runs without the permissions.
		// Choosing OK goes on to the system request and onRequestPermissionsResult().
		if (!okChosen) {
			// If the explanation dialog was cancelled, still try to import.
			performImport();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (isDebug()) {
			Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = ["
					+ Arrays.toString(permissions) + "], grantResults = [" + Arrays.toString(grantResults) + "]");
		}
		// The request code is the one passed in checkPermissionsAndImport(), and length 2 matches
		// STORAGE_PERMISSIONS. The import runs whether or not the permissions are granted; they
		// only affect call recordings.
		if (requestCode == GlobalConstants.CP_PERMISSION_MIGRATE_CALL_RECORDING && grantResults.length == 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Permissions granted for the migration of call recordings. Call recordings will be migrated.");
			} else {
				Log.d(TAG, "Permissions not granted for the migration of call recordings. Call recordings will not be migrated.");
			}
			performImport();
		}
	}

	private void checkPermissionsAndImport() {
		if (isDebug()) {
			Log.d(TAG, "checkPermissionsAndImport()");
		}

		// Returns the permissions still denied. An empty list means the import can start
		// immediately.
		List<String> deniedPermissions = PermissionHandler.checkMultiplePermissions(mActivityReference.get(), STORAGE_PERMISSIONS);

		if (!deniedPermissions.isEmpty()) {
			mCurrentState = MigrationHandler.STATE_PERMISSION_PROMPT;
			int code = GlobalConstants.CP_PERMISSION_MIGRATE_CALL_RECORDING;
			String explanation = mActivityReference.get().getString(R.string.tImportStoragePermissionExplanation);
			PermissionHandler.requestMultiplePermissions(mActivityReference.get(), STORAGE_PERMISSIONS, code, explanation, this);
		} else {
			performImport();
		}
	}

	@Override
	public void onImportStateChanged(EMigrateImportState state) {
		if (isDebug()) {
			Log.d(TAG, "onImportStateChanged(). New state: " + state.name());
		}

		// Non-final states are ignored. Success returns early to keep the handler for the final
		// prompt. Timeout, denial and any other final state close progress, post the event and
		// clean up.
		if (state.isFinalState()) {
			switch (state) {
				case RequestTimeout:
					Log.e(TAG, "Import request timed out");
					break;
				case RequestDenied:
					Log.e(TAG, "Import request denied");
					break;
				case ImportSuccess:
					Log.d(TAG, "Import successfully accomplished.");
					showImportSuccessPrompt();
					return;
				default:
					break;
			}
			dismissImportProgressDialog();
			EventBus.get().post(new MigrationEvent());
			cleanup();
		}
	}

	/**
	 * Used only for log text. Any value outside the six states gives "Unknown".
	 */
	public static String getNameOfState(@MigrationUiState int currentState) {
		String stateName;
		switch (currentState) {
			case STATE_FIRST_PROMPT:
				stateName = "Initial prompt";
				break;
			case STATE_NAG_PROMPT:
				stateName = "Nag prompt";
				break;
			case STATE_PERMISSION_PROMPT:
				stateName = "Permission prompt";
				break;
			case STATE_PROGRESS:
				stateName = "Progress";
				break;
			case STATE_FINAL_PROMPT:
				stateName = "Final prompt";
				break;
			case STATE_FINAL_PROMPT_ACKNOWLEDGED:
				stateName = "Final prompt acknowledged";
				break;
			default:
				stateName = "Unknown";
				break;
		}
		return stateName;
	}

	private boolean isActivityInValidState() {
		boolean activityPresent = mActivityReference.get() != null;
		boolean activityFinishing = activityPresent && mActivityReference.get().isFinishing();
		boolean activityDestroyed;

		// isDestroyed() exists only from API 17. On older versions the activity is treated as not
		// destroyed.
		if (activityPresent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			activityDestroyed = mActivityReference.get().isDestroyed();
		} else {
			activityDestroyed = false;
		}

		Log.d(TAG, format("Present: %b, Finishing %b, Destroyed: %b", activityPresent, activityFinishing, activityDestroyed));

		// A collected activity counts as neither finishing nor destroyed, so this returns true
		// when the reference is empty.
		return !activityFinishing && !activityDestroyed;
	}

	private boolean isDebug() {
		return ClientConfig.get().isDebugMode();
	}

}
