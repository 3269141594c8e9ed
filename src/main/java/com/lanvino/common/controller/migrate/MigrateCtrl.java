/*
 * Decides whether settings can be imported from another installed client, runs that import, and
 * passes export requests from other clients on to MigrateExport. An import opens a settings update
 * transaction and remembers a Solo user's single hardwired account. It hands both to MigrateImport
 * along with mImportStateObserver. That observer later commits or rolls back the transaction,
 * restores the hardwired account if the import left none, and flags the import as completed.
 * onStartCtrl must run before migrateExport or migrateImport, because they use the controller and
 * settings actions it stores.
 */
package com.lanvino.common.controller.migrate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.migration.MigrationHandler;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**<pre>
 *   MigrateCtrl handles the interactions of settings and data 
 *   migration from other installed clients.
 *   </pre>
 */
public class MigrateCtrl extends RCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> implements
		IMigrateCtrlActions {
	
	/**
	 * Lowest version code an installed client needs before it is offered for import, with one
	 * threshold for tablet builds and one for smartphone builds; see isValidVersionCode.
	 */
	private final static int RETAIL_VERSION_CODE_SMARTPHONE = 196;
	private final static int RETAIL_VERSION_CODE_TABLET = 162;
	
    private static final String LOG_TAG = MigrateCtrl.class.getSimpleName();
    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private Context mContext;
	private boolean mImportInProgress;
	private SettingsCtrl.SettingsUpdateTransaction mImportSettingsTransaction;
	private MigrateExport mMigrateExport = null;
    private MigrateImport mMigrateImport = null;
    private Account mHardwiredAccount;
	
	public MigrateCtrl(Context context) {
        mContext = context;
    }
	
	// *********************************************************
    // region >>> LIFECYCLE
    // *********************************************************
    
    @Override
    public IMigrateCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onStartCtrl(IController controller, Context context) {
        // Replaces the context given to the constructor; mController and mSettingsCtrl stay null
        // until this runs.
        mContext = context;
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
    }
    
    // endregion
    
    // *********************************************************
    // region >>> PUBLIC METHODS
    // *********************************************************
    
    @Override
    public List<EMigrateApp> getInstalledApps() {
    	List<EMigrateApp> result = new ArrayList<EMigrateApp>();
    	PackageManager pm = mContext.getPackageManager();
    	List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	// Keeps only packages that have a launcher entry, whose package name matches an
    	// EMigrateApp value and whose version code passes isValidVersionCode. The result follows
    	// the package manager's order and is empty when nothing matches.
    	for (ApplicationInfo packageInfo : packages) {
	    	if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
	    		for (EMigrateApp app : EMigrateApp.values()) {
	    			if (app.getPackageName().equals(packageInfo.packageName)) {
	    				if(isValidVersionCode(pm, packageInfo.packageName))
	    					result.add(app);
	    			}
	    		}
	    	}
    	}
    	return result;
    }
    
    private boolean isValidVersionCode(PackageManager packageManager, String packageName) {
		PackageInfo packageInfo = null;
		// A package that can no longer be found at this point counts as invalid.
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		int versionCode = packageInfo.versionCode;

		boolean valid = true;
		// Example: on a tablet build, version code 161 is rejected and 162 accepted; on a
		// smartphone build the cut-off is 196 instead.
		if (Utils.isTabletApp()) {
			if (versionCode < RETAIL_VERSION_CODE_TABLET) {
				valid = false;
			}
		} else {
			if (versionCode < RETAIL_VERSION_CODE_SMARTPHONE) {
				valid = false;
			}
		}

		return valid;
	}
    
    @Override
    public boolean isImportEligible() {
    	List<EMigrateApp> clientList = Controllers.get().migrate.getInstalledApps();
    	EUserType userType = Controllers.get().provisioning.getUserType();
    	boolean importEnabled = Controllers.get().settings.getBool(ESetting.SettingsImportEnabled);
    	boolean appropriateUser;
    	if (userType == EUserType.SOLO || userType == EUserType.MANAGED) {
    		appropriateUser = true;
    	} else {
    		appropriateUser = false;
    	}
    	boolean dialogNeverRespondedTo;
    	if (Controllers.get().settings.getEnum(ESetting.ImportDecision, EImportDecision.class) == EImportDecision.UNDECIDED) {
    		dialogNeverRespondedTo = true;
    	} else {
    		dialogNeverRespondedTo = false;
    	}
    	boolean otherClientsExist;
    	if (!clientList.isEmpty()) {
    		otherClientsExist = true;
    	} else {
    		otherClientsExist = false;
    	}
    	boolean soloStrettoIncompatibility;
    	// Example: a Solo user whose only eligible client is BriaStretto or BriaStrettoTablet is
    	// not offered an import; if a second eligible client is installed, this check no longer
    	// applies.
    	if (userType == EUserType.SOLO && clientList.size() == 1 && (clientList.get(0) == EMigrateApp.BriaStretto || clientList.get(0) == EMigrateApp.BriaStrettoTablet)) {
    		soloStrettoIncompatibility = true;
    	} else {
    		soloStrettoIncompatibility = false;
    	}
    	
    	// Side effect: with no other client installed, the decision is stored as NOT_IMPORTED and
    	// the import is marked completed. isImportCompleted then returns true, and the UNDECIDED
    	// check fails on later calls.
    	if (!otherClientsExist) {
    		Controllers.get().settings.set(ESetting.ImportDecision, EImportDecision.NOT_IMPORTED);
    		Controllers.get().settings.set(ESetting.ImportCompleted, true);
    	}
    	
    	return importEnabled && appropriateUser && dialogNeverRespondedTo && otherClientsExist && !soloStrettoIncompatibility;
    }
    
    @Override
    public boolean isImportInProgress() {
    	return mImportInProgress;
    }
    
    @Override
    public boolean isImportCompleted() {
    	boolean importEnabled = Controllers.get().settings.getBool(ESetting.SettingsImportEnabled);
    	boolean importCompleted = Controllers.get().settings.getBool(ESetting.ImportCompleted);
    	// Also true when import is disabled altogether, so a disabled feature reads as nothing
    	// left to do.
    	return !importEnabled || importCompleted;
    }
    
    public void migrateExport(Intent intent) {
        if (!mSettingsCtrl.getBool(ESetting.SettingsExportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - settings export not enabled");            
        } else {
            // Created once and then reused, so the session id and key it holds carry over between
            // export requests.
            if (mMigrateExport == null) {
                mMigrateExport = new MigrateExport(mContext);
            }
            mMigrateExport.handleRequest(mSettingsCtrl, intent, mController);
        }        
    }
    
    @Override
    public void migrateImport(EMigrateApp app) {
    	// Imports all four blocks: settings, IM, contacts and call log.
    	migrateImport(app, MigrateImport.EImportBlock.Settings, MigrateImport.EImportBlock.Im,
    			MigrateImport.EImportBlock.Contacts, MigrateImport.EImportBlock.CallLog);
    }
    
    @Override
    public void migrateImport(EMigrateApp app, MigrateImport.EImportBlock... importBlock) {
        if (!mSettingsCtrl.getBool(ESetting.SettingsImportEnabled)) {
            Log.d(LOG_TAG, "migrateExport - settings import not enabled");            
        } else {
            if (mMigrateImport == null) {
                mMigrateImport = new MigrateImport(mContext);
            }
            // The transaction collects the imported settings so the observer can commit or roll
            // them back as one unit. The hardwired account is captured before anything changes, so
            // reAddHardwiredAccount can check afterwards whether it went missing.
            mImportInProgress = true;
            mImportSettingsTransaction = mSettingsCtrl.startUpdateTransaction();
            mHardwiredAccount = getHardwiredAccountForSolo();
            mMigrateImport.sendRequest(app, mImportSettingsTransaction, mImportStateObserver, importBlock);
        }        
    }
    
    // endregion
    
    // *********************************************************
    // region >>> IMPLEMENTATION
    // *********************************************************
    
    MigrateImport.IMigrateImportStateObserver mImportStateObserver = new MigrateImport.IMigrateImportStateObserver() {
        @Override
        public void onImportStateChanged(MigrateImport.EMigrateImportState state) {
            Log.d(LOG_TAG, "onImportStateChanged - " + state);
            // Non-final states only pass through to observers. Final states close the transaction,
            // clear the in-progress flag and mark the import completed, whether it succeeded or
            // not.
            if (state.isFinalState()) {
                if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
                    mImportSettingsTransaction.commitUpdates();
                    // Runs after the commit, so the hardwired account lookup reflects the imported
                    // settings.
                    reAddHardwiredAccount();
                    Controllers.get().localCommLog.refreshCallList();
                } else {
                    mImportSettingsTransaction.rollbackUpdates();
                }
                mImportInProgress = false;
                Controllers.get().settings.set(ESetting.ImportCompleted, true);
                setUiState();
            }
            // Observers are notified after the local state is updated, so a listener that reads
            // isImportInProgress on a final state sees false.
            fireOnImportStateChanged(state);
        }
    };
    
    // endregion
    
    
    // *********************************************************
    // region >>> CALLBACKS FOR EVENTS
    // *********************************************************
    
	public void fireOnImportStateChanged(final MigrateImport.EMigrateImportState state) {
	    notifyObserver(new INotificationAction<IMigrateCtrlObserver>() {
	        @Override
	        public void execute(IMigrateCtrlObserver a_observer) {
	            a_observer.onImportStateChanged(state);
	        }
	    });
	}
    
    /** Sets the stored migration UI state to the final prompt once an import has finished.
     */
    
    private void setUiState(){
    	if (ClientConfig.get().isDebugMode())
    		Log.d(LOG_TAG, "setUiState() called. Setting state for MigrateHandler to FINAL_PROMPT.");
    	// 4 is the FINAL_PROMPT state of the migration handler
    	UiStorage.get().save("current_migration_handler_state", Integer.valueOf(MigrationHandler.STATE_FINAL_PROMPT));
    }
    
    // endregion
    
    
    // *********************************************************
 	// region >>> private Methods
 	// *********************************************************
	/**
	 * @return the single hardwired account of a Solo user, or null if the user is not Solo
	 * or there isn't exactly one hardwired account.
	 */
	@Nullable
	public Account getHardwiredAccountForSolo() {
		Account account = null;
		if (Controllers.get().provisioning.getUserType() == EUserType.SOLO) {
    		List<Account> hardwiredAccounts = Controllers.get().accounts.getAccounts(new IAccountsFilter() {
    			@Override
				public boolean pass(@NonNull Account account) {
    				// Keeps only accounts whose Hardwired setting is true.
    				return account.getBool(EAccSetting.Hardwired);
				}
    		});
    		if (hardwiredAccounts.size() == 1) {
    			account = hardwiredAccounts.get(0);
    		}
		}
		return account;
	}
	
	/**
	 * Recreates the remembered account only when all of these hold: one hardwired account existed
	 * before the import, the lookup now returns null, the remembered account is XMPP, and a
	 * provisioned XMPP template exists. Its values are copied into that template to create the new
	 * account. Two hardwired accounts after the import also make the lookup return null, so an
	 * account is created in that case too.
	 */
	private void reAddHardwiredAccount() {
		if (mHardwiredAccount != null) {
			Account newHardwiredAccount = getHardwiredAccountForSolo();
			if (newHardwiredAccount == null) {
				AccTemplate template = Controllers.get().settings.getProvisionedTemplate(EAccountType.Xmpp);
				if (mHardwiredAccount.getType() == EAccountType.Xmpp && template != null) {
					Controllers.get().accounts.createAccount(mHardwiredAccount.copyValuesToTemplate(template));
				}
			}
		}
	}

	// endregion
}
