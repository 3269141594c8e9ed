/*
 * Keeps the app's typed settings in an in-memory EnumMap keyed by ESetting. At startup it loads
 * them from the persister, falling back to branding or hardcoded defaults and applying upgrades.
 * Every changed value is written back and flushed straight away. Writes go either straight through
 * the set overloads or through a SettingsUpdateTransaction, which stages values and commits them
 * as one batch. Any write that changes something ends in fireOnSettingsChanged, which repairs
 * traversal-strategy consistency, runs or defers a SIP stack re-init, and notifies observers on
 * the main thread. Startup must run in order: constructor, then onStartCtrl, then
 * initializeGuiKeys, which finishes loading once GUI keys exist.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.controller.settings.types.SettingBoolean;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the settings controller and as its own actions interface (getEvents returns this). It
 * also listens to branding templates, ITSP results and phone state, so it can re-broadcast those
 * events and hold back SIP re-init while a call is active.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver,ISettingsCtrlActions> 
    implements ISettingsCtrlActions,IAccountTemplatesObserver, IItspObserver, IPhoneCtrlObserver {

    private static final String LOG_TAG = "SettingsCtrl";

    private Context             mContext;
    private IController         mController;
    private SettingsUpgradeManager mSettingsUpgradeManager;
    private BrandingManager 	mBrandingManager;
	private AppFeaturesManager  mAppFeaturesManager;
    private IAccountTemplatesObserver mAccountTemplatesListener;
	private ItspManager         mItspManager;
    private IItspObserver 		mItspObserver;	
    
    /**
     * Holds the current value of every ESetting once loadSettings has run. The getters read from
     * here without a null check, so a setting missing from this map cannot be read.
     */
    private EnumMap<ESetting, SettingValue> mSettings 		  = new EnumMap<ESetting, SettingValue>(ESetting.class);
    /**
     * Lists the settings of each group, filled once from ESetting.getGroup() in initialize. A
     * group with no settings has no entry.
     */
    private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(ESettingGroup.class);
	
	// Settings that require SipStack ReInit
    private EnumSet<ESetting> 	mSettingsThatRequireSipStackReInit;
    /**
     * Set when a re-init-requiring setting changes during a call. onPhoneStateChanged then runs
     * the re-init and clears the flag once the call count drops to zero.
     */
    private boolean             mSipStackReInitScheduled = false; 
    
    // BWServiceManagement related
    private BWServiceMgtController broadWorksServiceManagement = null;
    
    // Settings that remain persisted for each user in the global "settings" SP file (so that they
    // are set to the last used value from global app settings when other user is loaded or created)
    private Set<ESetting>       mGlobalyPersistedSettings = EnumSet.of(
    	                                                    ESetting.AutoStartOnBoot,
    	                                                    ESetting.ProvisioningAutoLogin,
    	                                                    ESetting.PushRegistered,
    	                                                    ESetting.ShowBalloonOnIdlePhoneScreen);

	// Observability
    private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter = new SettingsObservableDelegate<ISettingsObserver>();
    /**
     * Holds observers of template and ITSP events, separate from the settings observers.
     * attachObserver routes each observer into every delegate whose interface it implements.
     */
    private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesObserver>();
    private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspObserver>();

    /**
     * Loads all settings as soon as the object is built, but stops before the GUI-key-dependent
     * part, which initializeGuiKeys finishes later.
     */
    public SettingsCtrl(Context context) {
        Stopwatch sw = new Stopwatch();
        mContext = context;

        // The branding must exist before the upgrade manager, because the upgrade manager takes
        // the current Branding as input.
        mBrandingManager    = new BrandingManager(this);
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());

		// This runs before initialize because the load commits through fireOnSettingsChanged,
		// which reads mSettingsThatRequireSipStackReInit. If the set were not built yet, that read
		// would fail.
		initializeSettingsRequiringRestart();        
        initialize();

		// Clean up the crash log files if the app version has changed
		if (hockeyAppEnabled() && !mSettingsUpgradeManager.isNewInstall() && mSettingsUpgradeManager.isNewBuildRevision())
		    NativeCrashManager.deleteAllDumpFiles();
        
        // Logs the elapsed time of the whole constructor, load included.
        sw.stop("SettingsCtrl constructor");
    }

    /**
     * Gets the controller hub here. Until this runs, mController and mAppFeaturesManager are null.
     * The direct set overloads call mAppFeaturesManager without a null check, so they need this
     * method to have run first.
     */
    @Override
	public void onStartCtrl(IController controller, Context context) {
        mController = controller;
        mContext 	= context;
        // Built here because it needs the controller. loadSettingsPart2 and set rely on it, so
        // initializeGuiKeys must come after this call.
        mAppFeaturesManager = new AppFeaturesManager(mController, this);
    }
    
    @Override
    public void onReadyCtrl() {}

    /**
     * Only the two single listeners are dropped. Observers attached through attachObserver stay in
     * their delegates.
     */
    @Override
    public void onDestroyCtrl() {
    	mAccountTemplatesListener = null;
    	mItspObserver = null;
    }
    
    /**
     * Second stage of loading. It needs the GUI key map for the branding and ITSP managers, and
     * mAppFeaturesManager for loadSettingsPart2.
     */
    public void initializeGuiKeys(IGuiKeyMap guiKeyMap) {
    	mBrandingManager.initGuiKeys(guiKeyMap, this, mSettingsUpgradeManager);
    	// ItspManager gets this controller twice, as its settings source and as its IItspObserver,
    	// so its results come back through onItspResult.
    	mItspManager = new ItspManager(this, guiKeyMap, this, mBrandingManager);

        // Fills GuiVisibilities, upgrades accounts and records BuildRevision, all committed as one
        // transaction that fires one change event.
        loadSettingsPart2();
    }
    
    // ///////////////////////////////////////////////////////////
    // Ctrl Private API
    private void initialize() {
        // Builds the group index in enum declaration order, so getSettingsByGroup returns each
        // group's settings in the order ESetting declares them.
        for(ESetting setting : ESetting.values()) {
            if(!mSettingGroups.containsKey(setting.getGroup())) {
                mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());
            }
            
            ArrayList<ESetting> grpSettings = mSettingGroups.get(setting.getGroup());
            grpSettings.add(setting);
        }
        
        // Loads values only after the groups exist, since the commit inside may call
        // getSettingsByGroup through isGroupSettingChanged.
        loadSettings();
    }
    
    /**
     * Initial load. The result goes into mSettings directly and the upgrade changes are committed
     * without dependant-setting validation (false). mAppFeaturesManager does not exist yet during
     * the constructor anyway.
     */
    private void loadSettings() {
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());

        // Collects the values produced by upgrades, forced branding values and clamping, so they
        // are committed and announced together.
        SettingsUpdateTransaction settingsTrans = new SettingsUpdateTransaction();

        loadSettings(settingsTrans);
        
        // Passing false skips valideateDependantSetting for this batch. The commit still persists
        // changes and fires fireOnSettingsChanged if anything differs.
        settingsTrans.commitUpdates(false);
    }

    /**
     * Rebuilds mSettings from scratch. Each ESetting is read from storage if it is persisted and
     * mutable. Otherwise the value comes from the upgrade manager's old revision, a branding
     * default, or a hardcoded default, and is then persisted. Finally upgrade and clamp steps are
     * staged in settingsTrans for the caller to commit.
     */
    private void loadSettings(SettingsUpdateTransaction settingsTrans) {
        Stopwatch sw = new Stopwatch();
                
        // Each load creates a new upgrade manager from the current branding.
        // getSettingsUpgradeManager then returns this latest instance.
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());

        Branding branding = mBrandingManager.getBranding();
        
        // read all settings
        mSettings.clear();
        // Iterates every enum constant. A setting with no stored value and no default throws,
        // which aborts the whole load.
        for(ESetting setting : ESetting.values()) {
            SettingValue value;
            // Immutable settings are never read back from storage. They always take the branding
            // or hardcoded default below, even if a stored value exists.
            if (SettingsPersister.isPersisted(setting) && !setting.isImmutable()) {
                value = setting.getType().getInstance();
                ArrayList<String> valuesLst = SettingsPersister.readRaw(setting);
                try {
                    // The upgrade manager may rewrite the raw string list in place. A true result
                    // means the list differs from what was stored.
                    boolean upgraded = mSettingsUpgradeManager.upgradeSettingOnRead(setting, valuesLst);
                    String[] valuesArr = valuesLst.toArray(new String[valuesLst.size()]);
                    // The stored strings are turned into a value object of the setting's own type.
                    // A malformed entry throws a RuntimeException, which is logged with the
                    // setting name and rethrown.
                    value.deserialize(valuesArr);                    
                    // Only upgraded raw strings are written back, so unchanged settings cost no
                    // write during load.
                    if (upgraded) {
                        // value upgraded -> store upgraded value
                        SettingsPersister.writeRaw(setting, valuesArr);
                    }
                } catch (RuntimeException rte) {
                    Log.e(LOG_TAG, "Error deserializing setting: " + setting.getName());
                    throw rte;
                }
                mSettings.put(setting, value);
                // Skips the write-back at the end of the loop, because this value came from
                // storage.
                continue;
            } else if (setting == ESetting.SettingsRevision) {
                // The two revision settings always come from the upgrade manager's old revisions.
                // Whatever is stored under them is not read through the branch above.
                value = setting.getType().getInstance();
                value.assign(mSettingsUpgradeManager.getOldSettingsRevision());
            } else if (setting == ESetting.AccSettingsRevision) {
                value = setting.getType().getInstance();
                value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
            } else {
                // setting is not persisted at all
                if (branding.containsSetting(setting)) {                	
                    // branding contains default value, use it
                	SettingValue defaultValue = branding.getSettingValue(setting);
                    // The branding value is cloned, so later in-place assign calls on the setting
                    // never change the branding's defaults.
                    value = defaultValue.clone();
                } else if (setting.hasHardcodedDefaultValue()) {
                	// branding doesn't contain default value, use hardcoded one
                	value = setting.getType().getInstance();
                    Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
                    // A hardcoded default can name another ESetting. In that case this setting
                    // takes that setting's branding value, converted with no target types. For
                    // example, a default of ESetting B copies B's branding value.
                    if (hardcodedDefaultValue instanceof ESetting) {
                    	value.assign(branding.getSettingValue((ESetting)hardcodedDefaultValue)
                    			             .convert(null, (Type[])null));
                    } else {
                    	value.assign(hardcodedDefaultValue);
                    }
                } else {
                    // A setting with neither a branding nor a hardcoded default is a configuration
                    // error. It stops the load with a RuntimeException.
                    String errMsg = "Default value not defined for setting: " + setting.getName();
                    Log.e(LOG_TAG, errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
            // Values that were not read from storage are written out right away, so storage holds
            // a value for each such setting after the first run.
            mSettings.put(setting, value);
            // ensure value is persisted!
            SettingsPersister.writeSettingValue(setting, value);
        }
     	// also make sure we flush the cache
       	SettingsPersister.flush();
        
        // Validate all new settings                
        mSettingsUpgradeManager.upgradeSettings(settingsTrans);
        // Forced branding values and missing account defaults are staged after the regular
        // upgrades, so they win over any value the upgrades set.
        mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(settingsTrans);
        mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(settingsTrans);
        
        // fix of invalid MarketLicense settings
        int treshold = settingsTrans.getInt(ESetting.MarketLicenseFailuresTreshold);
        int interval = settingsTrans.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
        // Caps the failure threshold at 12. A stored 20 becomes 12, and 12 or less is kept.
        if (treshold>12) settingsTrans.set(ESetting.MarketLicenseFailuresTreshold, 12);
        // Caps the recheck interval at 2*3600 = 7200. A stored 10000 becomes 7200, and 7200 stays
        // as is.
        if (interval>2*3600) settingsTrans.set(ESetting.MarketLicenseFailuresRecheckInterval, 2*3600);

        sw.stop("loadSettings");
    }

    /**
     * Same steps as loadSettings(trans), but mSettings is not cleared and every value is staged in
     * the transaction. The later commit then compares each value with the current one, and only
     * real differences are reported as changes. Used when switching users.
     */
    private void reloadSettings(SettingsUpdateTransaction settingsTrans) {
        Stopwatch sw = new Stopwatch();
                
        mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());

        Branding branding = mBrandingManager.getBranding();
        
        // read all settings
        for(ESetting setting : ESetting.values()) {
            SettingValue value;
            // Same read, upgrade and deserialize path as in loadSettings. A read error here also
            // aborts with the rethrown RuntimeException.
            if (SettingsPersister.isPersisted(setting) && !setting.isImmutable()) {
                value = setting.getType().getInstance();
                ArrayList<String> valuesLst = SettingsPersister.readRaw(setting);
                try {
                    boolean upgraded = mSettingsUpgradeManager.upgradeSettingOnRead(setting, valuesLst);
                    String[] valuesArr = valuesLst.toArray(new String[valuesLst.size()]);
                    value.deserialize(valuesArr);                    
                    if (upgraded) {
                        // value upgraded -> store upgraded value
                        SettingsPersister.writeRaw(setting, valuesArr);
                    }
                } catch (RuntimeException rte) {
                    Log.e(LOG_TAG, "Error deserializing setting: " + setting.getName());
                    throw rte;
                }
                // The SettingValue overload of the transaction type-checks and clones the value
                // before staging it.
                settingsTrans.set(setting, value);
                continue;
            } else if (setting == ESetting.SettingsRevision) {
                value = setting.getType().getInstance();
                value.assign(mSettingsUpgradeManager.getOldSettingsRevision());
            } else if (setting == ESetting.AccSettingsRevision) {
                value = setting.getType().getInstance();
                value.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
            } else {
                // setting is not persisted at all
                if (branding.containsSetting(setting)) {                	
                    // branding contains default value, use it
                	SettingValue defaultValue = branding.getSettingValue(setting);
                    value = defaultValue.clone();
                } else if (setting.hasHardcodedDefaultValue()) {
                	// branding doesn't contain default value, use hardcoded one
                	value = setting.getType().getInstance();
                    Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
                    if (hardcodedDefaultValue instanceof ESetting) {
                    	value.assign(branding.getSettingValue((ESetting)hardcodedDefaultValue)
                    			             .convert(null, (Type[])null));
                    } else {
                    	value.assign(hardcodedDefaultValue);
                    }
                } else {
                    String errMsg = "Default value not defined for setting: " + setting.getName();
                    Log.e(LOG_TAG, errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
            // Staged, not committed. The setting is still written to the current user's storage
            // right away, before any comparison.
            settingsTrans.set(setting, value);
            // ensure value is persisted!
            SettingsPersister.writeSettingValue(setting, value);
        }
     	// also make sure we flush the cache
       	SettingsPersister.flush();
        
        // Validate all new settings                
        mSettingsUpgradeManager.upgradeSettings(settingsTrans);
        mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(settingsTrans);
        mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(settingsTrans);
        
        // fix of invalid MarketLicense settings
        int treshold = settingsTrans.getInt(ESetting.MarketLicenseFailuresTreshold);
        int interval = settingsTrans.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
        if (treshold>12) settingsTrans.set(ESetting.MarketLicenseFailuresTreshold, 12);
        if (interval>2*3600) settingsTrans.set(ESetting.MarketLicenseFailuresRecheckInterval, 2*3600);
        
        sw.stop("reloadSettings");
    }

    /**
     * Wraps the second load stage in its own transaction. commitUpdates() runs it with
     * dependant-setting validation enabled.
     */
    private void loadSettingsPart2() {
        SettingsUpdateTransaction updateTrans = new SettingsUpdateTransaction();
    	loadSettingsPart2(updateTrans);
    	updateTrans.commitUpdates();
    }
    
    // requires having all guiKeys and guiVisibilities initialized
	@SuppressWarnings("deprecation")
    private void loadSettingsPart2(SettingsUpdateTransaction updateTrans) {
        // Needs the GUI keys registered through initializeGuiKeys, since branding.getGuiKeys()
        // supplies the key list.
        Branding branding = mBrandingManager.getBranding();

    	// Make sure all guiKeys in branding has entry in ESetting.GuiVisibilities
    	Map<String, EGuiVisibility> visibilities = updateTrans.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        if (visibilities == null) {
        	visibilities = new HashMap<String, EGuiVisibility>();
        }
    	IGuiKey[] brandingGuiKeys = branding.getGuiKeys();
    	for (IGuiKey guiKey : brandingGuiKeys) {
    		// Adds branding visibility for keys the map lacks. When the build revision is new,
    		// every branding key is reset to its branding value, overwriting stored choices. Keys
    		// not in branding are kept.
    		if (!visibilities.containsKey(guiKey.getName()) || mSettingsUpgradeManager.isNewBuildRevision())  {
    			visibilities.put(guiKey.getName(), branding.getGuiVisibility(guiKey));                		
    		}
    	}

    	// On this one device model, the "VP8" key is always forced to Hidden, whatever branding or
    	// the user chose.
    	if (Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80) {
    		visibilities.put("VP8", EGuiVisibility.Hidden);
    	}
    	
        // The whole merged map is staged as one value, so observers see at most a single
        // GuiVisibilities change.
        updateTrans.set(ESetting.GuiVisibilities, visibilities);
                        
        // Account upgrades and forced account values run after the settings upgrades in
        // loadSettings, so they see the settings revision of the finished upgrade.
        mSettingsUpgradeManager.upgradeAccounts(updateTrans);
        mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(updateTrans);
        
        // Records the current build revision. isNewBuildRevision compares against this stored
        // value.
        updateTrans.set(ESetting.BuildRevision, Utils.getRevision());
        
        // force setting values that are dependent on license
        mAppFeaturesManager.forceDependantSettingsValues(updateTrans);
    	        
        // verify that the revision was correctly updated
        if(getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision()) {
            Log.e(LOG_TAG, "Settings revision upgrade failed!");
        }
        if(getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision()) {
            Log.e(LOG_TAG, "Account settings revision upgrade failed!");
        }        
    }
    
    /**
     * Switches the persister to another user and reloads all settings from that user's storage.
     * The full reload runs in both branches.
     */
    public void setUser(String user) {
    	
    	// Switching to non-empty user
    	if (!TextUtils.isEmpty(user)) {
            // Opens the shared "settings" file with the empty user. This is where global settings
            // keep their last used values.
            SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", "");
            // Checked before setUser, so it tells whether the user had stored settings before this
            // switch.
            boolean userExists = SettingsPersister.DefaultPersister.userExists(user);
            SettingsPersister.DefaultPersister.setUser(user);
            // load global settings and set them to the new user file
            //  or initialize with set of all settings in case there is no user saved
            Set<ESetting> globalSettings = mGlobalyPersistedSettings;
            // A new user gets a copy of every setting from the shared file. An existing user only
            // gets the four settings in mGlobalyPersistedSettings refreshed.
            if (!userExists) {
            	globalSettings = EnumSet.allOf(ESetting.class);
            }
            for(ESetting setting : globalSettings) {
                SettingValue value = persister.readSettingValue(setting);                
                SettingsPersister.DefaultPersister.writeSettingValue(setting, value);
            }        
            // Flushes before reloadSettings, so the reload reads the copied values back from the
            // new user's storage.
            SettingsPersister.DefaultPersister.flush();
    	}
    	// Switching to empty user
    	else {
    		// An empty user name copies nothing and just switches the persister before the reload.
    		SettingsPersister.DefaultPersister.setUser(user);
    	}
    	
        // Reload and second-stage load share one transaction, so observers get a single change
        // event for the whole switch.
        SettingsUpdateTransaction transaction = new SettingsUpdateTransaction();
        reloadSettings(transaction);
        loadSettingsPart2(transaction);
        // Forced persist writes every staged setting into the new user's storage, not only those
        // that differ from the previous user's values.
        transaction.commitUpdatesWithForcedPersist();
    }
    
    // Return string value for setting for another existing user  
    public String getStr(String user, ESetting setting) {
    	// Reads another user's stored value without switching users. If that user has no storage,
    	// the current user's in-memory value is returned instead.
    	String s;
    	
    	if (SettingsPersister.DefaultPersister.userExists(user)) {
    		// Opens that user's storage directly. The active persister and mSettings are left
    		// untouched.
    		SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", user);
    		s = (String)persister.readSettingValue(setting).convert(null, String.class);
    	} else {
    		s =  getStr(setting);
    	}
    	
    	return s;
    }
    
    // Return bool value for setting for another existing user  	
    public boolean getBool(String user, ESetting setting) {
    	// Boolean version of getStr(user, setting), with the same fallback to the current user
    	// when the given user does not exist.
    	boolean b;
    	
    	if (SettingsPersister.DefaultPersister.userExists(user)) {
    		SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", user);
    		b = (Boolean)persister.readSettingValue(setting).convert(null, Boolean.class);
    	} else {
    		b =  getBool(setting);
    	}
    	
    	return b;
    }    
    
    // ISettingsCtrlActions
    // ///////////////////////////////////////////////////////////
    private void initializeSettingsRequiringRestart() {
        // Any change to one of these 28 settings makes fireOnSettingsChanged re-init the SIP
        // stack, right away or after the current call.
        mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);
        mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);
        mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);
        mSettingsThatRequireSipStackReInit.add(ESetting.EncodeHashInUri);
        mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
        mSettingsThatRequireSipStackReInit.add(ESetting.PlaybackStream);
        mSettingsThatRequireSipStackReInit.add(ESetting.AudioSource);
        mSettingsThatRequireSipStackReInit.add(ESetting.ECAudioEffect);
        mSettingsThatRequireSipStackReInit.add(ESetting.NSAudioEffect);
        mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareAEC);
        mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareNS);
        mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareAGC);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
        mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoEnd);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioEnd);
        mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortStart);
        mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortEnd);
        mSettingsThatRequireSipStackReInit.add(ESetting.ForceAudioTrackApi);
        mSettingsThatRequireSipStackReInit.add(ESetting.PlayMusicOnHold);
        mSettingsThatRequireSipStackReInit.add(ESetting.NativeCallInterruption);
        mSettingsThatRequireSipStackReInit.add(ESetting.TelephonyCodecPayloadType);
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller affect which settings trigger
     * re-init.
     */
    public Set<ESetting> getSettingsThatRequireSipStackReInit() {
    	return mSettingsThatRequireSipStackReInit;
    }

    public ESetting[] getSettings() {
        return ESetting.values();
    }
    
    /**
     * Returns a new array each call. A group with no settings gives an empty array instead of
     * null.
     */
    public ESetting[] getSettingsByGroup(ESettingGroup group) {
        ArrayList<ESetting> grpSettings = mSettingGroups.get(group);
        return (grpSettings != null) ?grpSettings.toArray(new ESetting[grpSettings.size()]) 
        		                     :new ESetting[0];
    }

    /**
     * Shared path for the typed getters: it converts the stored value to the first requested type.
     * For example, getInt asks for Integer, and the cast then unboxes it.
     */
    private <T> T get(ESetting setting, Type[] types) {
        return (T)(mSettings.get(setting)
        		            .convert(null, types));        
    }

    @Override
    public String getStr(ESetting setting) {
        // For String, Integer, Long, Float and Boolean, the getters cast and (where primitive)
        // unbox the converted value. A null conversion result for a primitive getter fails during
        // unboxing.
        return (String)get(setting, new Type[] {String.class});        
    }

    @Override
    public int getInt(ESetting setting) {
        return (Integer)get(setting, new Type[] {Integer.class});
    }

    @Override
    public long getLong(ESetting setting) {
        return (Long)get(setting, new Type[] {Long.class});
    }
    
    @Override
    public float getFloat(ESetting setting) {
        return (Float)get(setting, new Type[] {Float.class});
    }

    @Override
    public boolean getBool(ESetting setting) {
        return (Boolean)get(setting, new Type[] {Boolean.class});
    }
    
    @Override
    public Variant getVar(ESetting setting) {
        return (Variant)get(setting, new Type[] {Variant.class});        
    }
    
    @Override
    public Variant getVar(ESetting setting, Variant variant) {
        // Converts into the Variant the caller passes in, instead of creating a target from types.
        return (Variant)mSettings.get(setting).convert(variant);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) {
        return (T)get(setting, new Type[] {enumType});
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] getArray(ESetting setting, Type arrayType) {
        // Converts to an array of the given component type. The overload below fills or uses the
        // array the caller passes in.
        return (T[])mSettings.get(setting).convert(null, arrayType);
    }
    
    @Override
    public <T> T[] getArray(ESetting setting, T[] array) {
        return (T[])mSettings.get(setting).convert(array);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getList(ESetting setting, Type listElementType) {
        // The list and map getters ask convert for a List or Map with the given element, key or
        // value types. The unchecked casts trust those types to match the stored value.
        return (List<T>)mSettings.get(setting).convert(null, List.class, listElementType);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getList(ESetting setting, List<T> list) {
        return (List<T>)mSettings.get(setting).convert(list);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
        return (Map<K, V>)mSettings.get(setting).convert(null, Map.class, keyType, valueType);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Map<K, V> getMap(ESetting setting, Map<K, V> map) {
        return (Map<K, V>)mSettings.get(setting).convert(map);
    }
    
    @Override
    public SettingValue getSettingValue(ESetting setting) {
        // Returns the stored instance, not a clone. Changing it in place skips persistence, the
        // change event and dependant validation.
        return mSettings.get(setting);
    }
    
    /**
     * Direct write of one setting. It keeps a clone of the old value, assigns the new value in
     * place, and lets mAppFeaturesManager adjust dependants. Only if the result differs from the
     * clone is it persisted, flushed, announced and mirrored to the shared file. Requires
     * onStartCtrl to have run.
     */
    private void set(ESetting setting, Object value) {
        if(setting == null) {
            String errMsg = "set(ESetting setting, Object value) - setting is null.";
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }

        SettingValue settingVal = mSettings.get(setting);
        // The clone is needed because assign changes settingVal in place. Without it the later
        // equals check would compare the value with itself.
        SettingValue oldSettingVal = settingVal.clone();
        settingVal.assign(value);
        
        // check if changed value invalidate any other setting - force those settings if necessary
        mAppFeaturesManager.valideateDependantSetting(setting, settingVal);
        
        // Runs with the raw value even when nothing changed, so setting VerboseLogging to its
        // current Boolean still re-applies the log level.
        updateStaticClasses(setting, value);
        if(!settingVal.equals(oldSettingVal)) {
            // persist the value
            SettingsPersister.writeSettingValue(setting, settingVal);
            // persist the change immediately
            SettingsPersister.flush();
            // fire event
            fireOnSettingsChanged(EnumSet.of(setting));
            
            // Persist global settings to the general user file
            if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals("")) {
	            // A global setting changed under a named user is also written to the shared file
	            // with the empty user. setUser later copies that last used value to other users.
	            // Under the empty user this copy is skipped, since that is already the shared
	            // file.
	            SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", "");
	            persister.writeSettingValue(setting, settingVal);
	            persister.flush();
            }
    	}    	 
    }
    
    @Override
    public void set(ESetting setting, String value) {
        set(setting, (Object)value);
    }

    @Override
    public void set(ESetting setting, Boolean value) {
        set(setting, (Object)value);
    }

    /**
     * The int, long and float overloads box the primitive before the generic set, so assign
     * receives an Integer, Long or Float.
     */
    @Override
    public void set(ESetting setting, int value) {
        set(setting, Integer.valueOf(value));
    }
    
    @Override
    public void set(ESetting setting, long value) {
        set(setting, Long.valueOf(value));
    }
    
    @Override
    public void set(ESetting setting, float value) {
        set(setting, Float.valueOf(value));
    }
        
    @Override
    public void set(ESetting setting, Variant value) {
        set(setting, (Object)value);  
    }
    
    @Override
    public <T extends Enum<?>> void set(ESetting setting, T value) {
        set(setting, (Object)value);
    }

    @Override
    public <T> void set(ESetting setting, T[] value) {
        set(setting, (Object)value);
    }

    @Override
    public <T> void set(ESetting setting, List<T> value) {
  	    set(setting, (Object)value);
    }
    
    /**
     * Stores a whole SettingValue. A container setting given a simple-typed value goes through the
     * assign path above. Otherwise the types must match exactly, and the given object replaces the
     * stored one without cloning, so the caller then shares the instance in mSettings. This path
     * skips dependant validation and updateStaticClasses.
     */
    @Override
    public void set(ESetting setting, SettingValue value) {
        if(setting == null) {
            String errMsg = "set(ESetting setting, SettingValue value) - setting is null.";
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }

        // Example: a Container setting handed a simple-typed value takes the first branch and is
        // assigned into the existing container.
        if(setting.getType().equals(SettingType.Container()) && value.getType().isSimpleSetting() 
           && !value.getType().equals(SettingType.Container())) {
        	
            set(setting, (Object)value);
        } else {
            if(value == null) {
                String errMsg = "set(ESetting setting, SettingValue value) - value is null.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            if(!setting.getType().equals(value.getType())) {
                String errMsg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            // put returns the replaced value, which the equals check below needs. It is not null
            // for any setting loaded at startup.
            SettingValue oldSettingValue = mSettings.put(setting, value);
            if(!oldSettingValue.equals(value)) {
                // persist the value
                SettingsPersister.writeSettingValue(setting, value);
                // persist the change immediately
                SettingsPersister.flush();
                // fire event
                fireOnSettingsChanged(EnumSet.of(setting));
                
                // Persist global settings to the general user file
                if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals("")) {
	                // Same mirroring of global settings to the shared file as in set(Object).
	                SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", "");
	                persister.writeSettingValue(setting, value);
	                persister.flush();
                }
            }    
        }
    }
    
    @Override
    public <K, V> void set(ESetting setting, Map<K, V> value) {
    	set(setting, (Object)value);
    }
    
    /**
     * Callers stage values on the returned transaction and then call commitUpdateTransaction (or
     * commitUpdates) once. A transaction that is never committed changes nothing in mSettings.
     */
    public SettingsUpdateTransaction startUpdateTransaction() {
        return new SettingsUpdateTransaction();
    }
    
    public void commitUpdateTransaction(SettingsUpdateTransaction transaction) {
        transaction.commitUpdates();
    }
    
    // Observability
    // ///////////////////////////////////////////////////////////
    public void attachObserver(ISettingsCtrlObserver a_observer) {
    	// One observer can implement several interfaces and is then registered in each matching
    	// delegate. An observer implementing none of them is silently ignored.
    	if (a_observer instanceof ISettingsObserver) {
    		m_settingsObservableAdapter.attachObserver((ISettingsObserver)a_observer);
    	}
    	if (a_observer instanceof IAccountTemplatesObserver) {
    		m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver)a_observer);
    	}
    	if (a_observer instanceof IItspObserver) {
    		m_itspObservableAdapter.attachObserver((IItspObserver)a_observer);
    	}
	}
    
    public void detachObserver(ISettingsCtrlObserver a_observer) {    	    	
    	if (a_observer instanceof ISettingsObserver) {
    		m_settingsObservableAdapter.detachObserver((ISettingsObserver)a_observer);
    	}
    	if (a_observer instanceof IAccountTemplatesObserver) {
    		m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver)a_observer);
    	}
    	if (a_observer instanceof IItspObserver) {
    		m_itspObservableAdapter.detachObserver((IItspObserver)a_observer);
    	}
    }

    @Override
    public void notifyObserver(INotificationAction<ISettingsCtrlObserver> a_action) {
        // Uses the base class delegate, which holds only ISettingsCtrlObserver registrations made
        // through the base class.
        m_observableAdapter.notifyObserver(a_action);
    }
    
    public void notifySettingsObserver(INotificationAction<ISettingsObserver> a_action) {
    	m_settingsObservableAdapter.notifyObserver(a_action);
    }
    /**
     * Passes the changed set along with the action, so the delegate can use it when dispatching to
     * observers attached with groups.
     */
    public void notifySettingsObserver (INotificationAction<ISettingsObserver> a_action, Set<ESetting> changedSettings) {
    	m_settingsObservableAdapter.notifyObserver(a_action, changedSettings);
    }
    
    public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesObserver> a_action) {
    	m_accTemplatesObservableAdapter.notifyObserver(a_action);
    }
    
    public void notifyItspObserver(INotificationAction<IItspObserver> a_action) {
    	m_itspObservableAdapter.notifyObserver(a_action);
    }
    
    /**
     * Registers a settings observer together with the groups it is interested in. How the groups
     * are applied is up to SettingsObservableDelegate.
     */
    public void attachObserver(ISettingsObserver a_observer, ESettingGroup... groups) {
        m_settingsObservableAdapter.attachObserver(a_observer, groups);
    }
        
    /**
     * True as soon as any setting of the group is in the changed set. For example, a group {A, B}
     * with changed {B, C} returns true on B.
     */
    private boolean isGroupSettingChanged(ESettingGroup group, Set<ESetting> changedSettings) {
        ESetting[] groupSettings = getSettingsByGroup(group);
        return isGroupSettingChanged(groupSettings, changedSettings);
    }

    private boolean isGroupSettingChanged(ESetting[] groupSettings, Set<ESetting> changedSettings) {
        boolean changed = false;
        for(ESetting setting : groupSettings) {
            if(changedSettings.contains(setting)) {
                changed = true;
                break;
            }
        }
        return changed;
    }
    
    /**
     * Reconciles NetworkTravStrategy with its element settings. The strategy and candidate set are
     * read from the transaction, but consistency is judged against the controller's committed
     * strategy. If the strategy itself changed, its element values are applied. If only elements
     * changed, a matching strategy is adopted, or Custom if none matches. Fixes are only staged in
     * the transaction.
     */
    private void ensureTravStratSettingsAreConsistent(Set<ESetting> changedSettings, ISettings<ESetting> settings) {
        boolean consistent = true;

        // Provided settings interface (ISettings<ESetting>) is expected to provide
        // on-the-fly updated values of TransStrategy settings...
        
        // determine base strategy
        ETravStrategy strategy = settings.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);
        // find strategy matching current setting values
        Set<ETravStrategy> strategies = ETravStrategy.determineStrategy(settings);
        // check consistency
        consistent = strategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class));
        
        if(!consistent) {
            // The strategy setting won, so applyStrategy stages element values matching the chosen
            // strategy.
            if(changedSettings.contains(ESetting.NetworkTravStrategy) && strategy != null) {
                // if NetworkTravStrategy was changed but the result is not consistent, force 
                // the settings to match the new strategy
                strategy.applyStrategy(settings);
            } else if(isGroupSettingChanged(ETravStrategyElem.getAllSettings(), changedSettings)) {
                // The NetworkTravStrategy settings was not changed, but a setting of TravStrategySettings was.
                // Determine actual strategy...
                if(strategies.size() > 0 && strategy != ETravStrategy.Custom) {
                    // if new strategy is near to the old setting... adopt it
                    settings.set(ESetting.NetworkTravStrategy, strategies.iterator().next());
                } else {
                    // ...otherwise set it to Custom
                    settings.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
                }
           }
        }

        // Checks the committed strategy through the controller's getEnum, not the transaction.
        // While it is Custom, the current element values are saved into TravStrategyUser.
        if(ETravStrategy.Custom == getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class)) {
            // Persist TravStrategyUser for Custom
            Map<ETravStrategyElem,Boolean> travStrategyUserMap = ETravStrategyElem.getValuesMap(settings);
            settings.set(ESetting.TravStrategyUser, travStrategyUserMap);
        }
    }
    
    /**
     * When runtime branding is on and a changed setting is one of the branded resource settings,
     * it starts one choreographer run. When that run completes, a coordinated event tells the GUI
     * to refresh. Several changed resources still start only one run, because of the break.
     */
    private void handleRuntimeBranding(Set<ESetting> changedSettings) {
    	if (getBool(ESetting.FeatureRuntimeBranding)) {
    		Set<ESetting> runtimeResources = RemoteBitmapUtils.getBrandedResources();
    		for (ESetting urlSetting : runtimeResources) {
    			if (changedSettings.contains(urlSetting)) {
    				RemoteBitmapUtils.startChoreographer(new RemoteBitmapUtils.IChoreographerListener() {
						
						@Override
						public void onChoreographyCompleted() {
							// Notify event to update gui
							sendCoordinatedEvent(GlobalConstants.COORDINATED_RUNTIME_BRANDING, null);
						}
					});
    				break;
    			}
    		}
    	}
    }

    /**
     * Announces only BroadWorksServiceMgmt. No value is written and the consistency, re-init and
     * codec steps of fireOnSettingsChanged are skipped.
     */
    @Override
    public void fireOnBroadWorksSettingsChanged() {
        final Set<ESetting> broadWorksSettings = EnumSet.of(ESetting.BroadWorksServiceMgmt);
        notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
            @Override
            public void execute(ISettingsObserver a_observer) {
                a_observer.onSettingsChanged(broadWorksSettings);
            }
        }, broadWorksSettings);
    }
    
    /**
     * Central after-commit hook, run in this order: traversal consistency (which may add settings
     * to changedSettings), SIP re-init, observer notification, codec logging and runtime branding.
     * changedSettings must be mutable, and observers receive it with the added settings included.
     */
    private void fireOnSettingsChanged(final Set<ESetting> changedSettings) {        
        // check inter-settings consistency...
        if(isGroupSettingChanged(ESettingGroup.TravStrategySettings, changedSettings)) {
            // Consistency fixes are committed without firing an event. Firing would re-enter this
            // method, and it cannot loop because the fixes are simply merged into this event.
            SettingsUpdateTransaction settings = new SettingsUpdateTransaction();
            ensureTravStratSettingsAreConsistent(changedSettings, settings);
            Set<ESetting> newlyChangedSettings = settings.commitUpdatesWithoutFiringEvent();
            for (ESetting setting : newlyChangedSettings) {
            	changedSettings.add(setting);
            }
        }

        // Some changed settings requires re-init of SipStack - if there is a call now, it is scheduled
        // to trigger on call end, if there is no call now, execute immediately 
        boolean reInitRequired = false;
        for(ESetting setting : changedSettings) {
            if(mSettingsThatRequireSipStackReInit.contains(setting)) {
            	reInitRequired = true;
            	break;
            }
        }
        // Before onStartCtrl, mController is null, so changes during the constructor's load never
        // trigger a re-init.
        if(reInitRequired && null != mController) {
        	
        	IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
    		if(null != phoneCtrl) {
    			// With no active call the re-init runs at once. Otherwise it is flagged, and this
    			// controller subscribes to phone events until onPhoneStateChanged sees zero calls.
    			if(phoneCtrl.getEvents().getCallCount() == 0) {
                    Log.d(LOG_TAG, "Settings that require reinit changed. Calling reinit.");
                    mController.getAccountsCtrl().getEvents().reInit();
                } else {
                	Log.d(LOG_TAG, "Settings that require reinit changed. Scheduling reinit after call.");
                    mSipStackReInitScheduled = true;
                    phoneCtrl.getObservable().attachObserver(this);
                }
    		}
        	
        }
        
        // check if we are running within proper (main) thread
        if (Threading.isOnMainThread()) {
        	// Observers are always called on the main thread. On the main thread it happens
        	// synchronously.
        	notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
                @Override
                public void execute(ISettingsObserver a_observer) {
                    a_observer.onSettingsChanged(changedSettings);
                }
            }, changedSettings);
        } else {
        	// Off the main thread, the current stack is logged as a warning and notification is
        	// posted to the main thread. Observers then run later, after this method and the
        	// caller's commit have returned.
        	StringBuilder sb = new StringBuilder();
        	StackTraceElement[] elems = new Throwable().getStackTrace();
        	for (StackTraceElement el : elems) {
        		sb.append(el.toString()).append("\n");
        	}
    		Log.w(LOG_TAG, "Settings changed out of main thread context: \n" + sb.toString());
    		Threading.executeOnMainThread(new Runnable() {
    			@Override
    			public void run() {
    				notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
    		            @Override
    		            public void execute(ISettingsObserver a_observer) {
    		                a_observer.onSettingsChanged(changedSettings);
    		            }
    		        }, changedSettings);    				
    			}
    		});
    	}
        
        // The priority maps or any per-codec enable setting changing leads to one log line for
        // cell and one for wifi codecs.
        if (codecSettingsChanged( changedSettings )) {
        	logCodecSettings();
        }
        
        handleRuntimeBranding(changedSettings);
    }
    
    /**
     * Attached template observers are notified first, then the optional single listener set
     * through setAccountTemplatesListener.
     */
    private void fireOnAccTemplateAdded(final AccTemplate template) {
    	notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			@Override
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateAdded(template);
			}
		});
    	// The single listener is separate from the observer delegate and is null after
    	// onDestroyCtrl or when never set.
    	if (mAccountTemplatesListener != null) {
    		mAccountTemplatesListener.onAccTemplateAdded(template);
    	}
    }
    
    private void fireOnAccTemplateRemoved(final AccTemplate template) {
    	notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
    		@Override
    		public void execute(IAccountTemplatesObserver observer) {
    			observer.onAccTemplateRemoved(template);
    		}
    	});
    	if (mAccountTemplatesListener != null) {
    		mAccountTemplatesListener.onAccTemplateRemoved(template);
    	}
    }
    
    private void fireOnAccTemplateChanged(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			@Override
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateChanged(template);
			}
		});
    	if (mAccountTemplatesListener != null) {
    		mAccountTemplatesListener.onAccTemplateChanged(template);
    	}
    }
    
    /**
     * ITSP results follow the same order: delegate observers first, then the optional single
     * listener.
     */
    private void fireOnItspResult(final EItspResult itspResult) {
		notifyItspObserver(new INotificationAction<IItspObserver>() {
			@Override
			public void execute(IItspObserver observer) {
				observer.onItspResult(itspResult);
			}
		});
    	if (mItspObserver != null) {
    		mItspObserver.onItspResult(itspResult);
    	}
    }
    
    // ISettingsCtrlActions - branding
    // ///////////////////////////////////////////////////////////
    
	@Override
	public EGuiVisibility getGuiVisibility(String guiKeyName) {
		// Looks the name up in the stored GuiVisibilities map. A name with no entry returns null.
		Map<String, EGuiVisibility> visibilities = getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		return visibilities.get(guiKeyName);
    }
	
	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		return getGuiVisibility(guiKey.getName());
	}
	
	@Override
	public EGuiVisibility getGuiVisibility(int guiKeyResId) {
		// Maps a resource id to its key through the branding manager's key map, then looks up
		// visibility by that key's name.
		return getGuiVisibility(mBrandingManager.getGuiKeyMap()
				                                .getGuiKey(guiKeyResId)
                                                .getName());
	}
	
    /**
     * Converts the stored name-keyed map into one keyed by IGuiKey, using the current key map.
     */
    @Override
    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
		Map<String, EGuiVisibility> visibilities = getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
    	return VisibilitiesHelper.toKeyMap(mBrandingManager.getGuiKeyMap(), visibilities);
    }
    
    /**
     * Merges the given entries into the current visibilities. Keys not in the argument keep their
     * values. The result is written back through set as one string-keyed map, which fires an event
     * only if something changed.
     */
    @Override
    public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> map) {
    	Map<IGuiKey, EGuiVisibility> visibilities = getGuiVisibilities();
    	for (Map.Entry<IGuiKey, EGuiVisibility> entry : map.entrySet()) {
    		visibilities.put(entry.getKey(), entry.getValue());
    	}
    	Map<String, EGuiVisibility> result = VisibilitiesHelper.toStringMap(visibilities);
    	
		set(ESetting.GuiVisibilities, result);
    }
    
    /**
     * A single extra recipient of template events besides the attached observers. Passing null
     * removes it.
     */
    public void setAccountTemplatesListener(@Nullable IAccountTemplatesObserver listener) {
    	mAccountTemplatesListener = listener;
    }
    
    public void setItspListener(@Nullable IItspObserver listener) {
    	mItspObserver = listener;
    }

	/**
	 * These four callbacks arrive because this controller is registered as the branding and ITSP
	 * observer. Each one re-broadcasts to attached observers and the single listener.
	 */
	@Override
	public void onAccTemplateAdded(AccTemplate template) {
		fireOnAccTemplateAdded(template);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate template) {
		fireOnAccTemplateRemoved(template);
	}

	@Override
	public void onAccTemplateChanged(AccTemplate template) {
		fireOnAccTemplateChanged(template);
	}

	@Override
	public void onItspResult(EItspResult result) {
		fireOnItspResult(result);
	}

	@Override
	public Branding getBranding() {
		return mBrandingManager.getBranding();
	}
    
	/**
	 * The branding object doubles as the read-only source of default values.
	 */
	@Override
    public ISettingsReader<ESetting> getDefaultValues() {
		return mBrandingManager.getBranding();
    }

	@Override
	public AccTemplate getGenericTemplate(EAccountType accType) {
		return mBrandingManager.getGenericTemplate(accType);
	}

	@Override
	public AccTemplate getProvisionedTemplate(EAccountType accType) {
		return mBrandingManager.getProvisionedTemplate(accType);
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mBrandingManager.getAccountTemplates();
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccountType accType) {
		return mBrandingManager.getAccountTemplates(accType);
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccTemplateType ... templateTypes) {
		return mBrandingManager.getAccountTemplates(templateTypes);
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType) {
		return mBrandingManager.getAccountTemplates(accType, templateType);
	}

	@Override
	public AccTemplate getAccountTemplateByName(String name) {
		return mBrandingManager.getAccountTemplateByName(name);
	}

	@Override
	public AccTemplate getAccountTemplate(Account account) {
		return mBrandingManager.getAccountTemplate(account);
	}
	
	/**
	 * The three ITSP methods need initializeGuiKeys to have run, since mItspManager is created
	 * there.
	 */
	@Override
	public boolean isItspRefreshed() {
		return mItspManager.isRefreshed();
	}

	@Override
	public void scheduleItspRefresh() {
		mItspManager.scheduleRefresh();
	}
	
	@Override
	public void refreshItsp() {
		mItspManager.refresh();
	}
	
	/**
	 * Feature checks go to AppFeaturesManager, which exists only after onStartCtrl.
	 */
	public boolean checkAppFeature(ESetting appFeature) {
		return mAppFeaturesManager.checkFeature(appFeature);
	}

	/**
	 * Restores the given settings using the same default order as loading: branding value,
	 * hardcoded value, or another setting's branding value. Unlike loading, a setting with no
	 * default is logged and skipped instead of throwing.
	 */
	@Override
	public void resetToDefaults(List<ESetting> settings) {
        Branding branding = getBranding();
		
		// All resets are staged in one transaction, so the commit persists them together and fires
		// at most one change event.
		SettingsUpdateTransaction transaction = startUpdateTransaction();
		
		for(ESetting setting : settings) {
			SettingValue defaultValue = null;
            // The branding default is cloned before staging. The transaction clones it again in
            // its own set.
            if (branding.containsSetting(setting)) {                	
                // branding contains default value, use it
				defaultValue = branding.getSettingValue(setting).clone();
            } else if (setting.hasHardcodedDefaultValue()) {
            	// branding doesn't contain default value, use hardcoded one
            	defaultValue = setting.getType().getInstance();
                Object hardcodedDefaultValue = setting.getHardcodedDefaultValue();
                if (hardcodedDefaultValue instanceof ESetting) {
                	// A hardcoded default that names another ESetting copies that setting's
                	// branding value, as in loadSettings.
                	defaultValue.assign(branding.getSettingValue((ESetting)hardcodedDefaultValue)
                			             .convert(null, (Type[])null));
                } else {
                	defaultValue.assign(hardcodedDefaultValue);
                }
            } else {
                String errMsg = "Default value not defined for setting: " + setting.getName();
                Log.e(LOG_TAG, errMsg);
            }
            
            if (defaultValue != null) {
				transaction.set(setting, defaultValue);
            }
		}
		
		// Commits with dependant validation. Settings already at their default are not reported as
		// changed.
		transaction.commitUpdates();
	}
	
	@Override
	public boolean isFeatureAvailable(ESetting feature) {
		return mAppFeaturesManager.isFeatureAvailable(feature);
	}
	
	@Override
    public ISettingsCtrlActions getEvents() {
        return this;
    }
	
	@Override
    public boolean isImeiAuthenticateFeatureEnabled() {
        return getBool(ESetting.FeatureImeiAuthenticate);
    }
	
	@Override
    public boolean isBroadworksEnabled() {
        // All of these must hold: the feature flag, the user switch, and then a Free or Trial base
        // license, auto-buy, or a purchased BroadWorks item. For example, a Market license without
        // auto-buy or purchase returns false.
        return getBool(ESetting.FeatureBroadWorks)
                && getBool(ESetting.BroadWorksEnabled)
                && (   LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree
                    || LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
                    || getBool(ESetting.FeatureAutoBuyBW) 
                    || mController.getBillingCtrl().getEvents().isPurchased(EBillingItem.BroadWorksFeature));
    }
	
	@Override
    public Account getBroadWorksAccount() throws BroadWorksException {
	    // Returns the account used for BroadWorks and makes sure it has BroadWorks credentials,
	    // saving any filled-in credentials back to the account.
	    final IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
        // The account is looked up with the stored BroadWorksAccountId string, which is filled
        // with the account's Nickname below.
        Account broadWorksAccount = accountsCtrl.getAccount(getStr(ESetting.BroadWorksAccountId));
        
        // With no match, the primary account is used and its nickname is stored, so later calls
        // find it directly. With no primary account either, a BroadWorksException is thrown.
        if (broadWorksAccount == null) {
        	broadWorksAccount = accountsCtrl.getPrimaryAccount();
          	if (broadWorksAccount == null) {
        		throw new BroadWorksException("No BroadWorks and no primary account defined.");
        	}
        	set(ESetting.BroadWorksAccountId, broadWorksAccount.getStr(EAccSetting.Nickname));
        }
                
        // Ensure user and passwords are filled in when necessary
        if(TextUtils.isEmpty(broadWorksAccount.getStr(EAccSetting.BwUserName))
           || TextUtils.isEmpty(broadWorksAccount.getStr(EAccSetting.BwPassword))) {
            // Used only when the BroadWorks user name or password is empty. XSI credentials win
            // when both are set.
            if(!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername))
               && !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword))) {
            	broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
            	broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
        	} else if(TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername))) {
                // Use SIP credentials for Bw as well 
                broadWorksAccount.set(EAccSetting.BwUserName, broadWorksAccount.getStr(EAccSetting.AuthName));
                // When no provisioning user name exists, the account's own SIP auth name and
                // password are copied as BroadWorks credentials.
                broadWorksAccount.set(EAccSetting.BwPassword, broadWorksAccount.getStr(EAccSetting.Password));
        	} else {
        		// Use provisioning credentials for Bw
                broadWorksAccount.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
                // Otherwise the provisioning user name and password are used.
                broadWorksAccount.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
        	}
        	
            // Saves the filled-in credentials. This runs only when a credential was missing, so a
            // complete account is returned without a save.
            accountsCtrl.changeAccount(broadWorksAccount, true);
        }
        return broadWorksAccount;
    }
    
	// IPhoneCtrlObserver - Used to delay re-init of the SipStack until there is no call
	@Override
	public void OnDisplayMessage(String aMessage) {
	}
	
	/**
	 * Subscribed only while a re-init waits for a call to end. At zero calls it unsubscribes, and
	 * if the flag is set it runs the re-init once and clears the flag.
	 */
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		// State changes that still leave active calls are ignored, so the re-init waits for the
		// last call to end.
		if(phoneCtrl.getEvents().getCallCount() == 0) {
			phoneCtrl.getObservable().detachObserver(this);
			if(mSipStackReInitScheduled) {
		        Log.d(LOG_TAG, "Call ended, executing scheduled reinit.");
		        mController.getAccountsCtrl().getEvents().reInit();
		        mSipStackReInitScheduled = false;
			}
		}
	}
	
	@Override
	public void OnUIEventCallback(int type, Object[] params) {
	}

	@Override
	public void OnPktLossInfo(int aLossRatio) {
	}

	@Override
	public void onPoorNetworkQuality(boolean poor) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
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
	public void OnManualHandoff(boolean cellMode) {
	}

	@Override
	public boolean genbandEnabled() {
		return getBool(ESetting.FeatureGenband);
	}

	// We could further check if one of the accounts has CustomPrefix set
	@Override
	public boolean isPrefixCallingEnabled() {
		// Needs both the feature flag and the user setting.
		return getBool(ESetting.FeatureCustomPrefixCalling) &&
				getBool(ESetting.CustomPrefixCallingEnabled);
	}

	/**
	 * Call-back is on only if its feature flag is set and a non-empty CallBackUrl exists.
	 */
	@Override
	public boolean isCallbackEnabled() {
		return getBool(ESetting.FeatureCallBack) &&
				!TextUtils.isEmpty(getStr(ESetting.CallBackUrl));
	}

	@Override
	public boolean isCallParkEnabled() {
		// Call park needs the feature flag plus a non-empty extension and a non-empty location.
		return getBool(ESetting.FeatureCallPark) &&
				!TextUtils.isEmpty(getStr(ESetting.CallParkExtension)) &&
				!TextUtils.isEmpty(getStr(ESetting.CallParkLocation));
	}

	@Override
	public boolean isPullCallEnabled() {
		return getBool(ESetting.FeaturePullCall);
	}

	@Override
	public boolean areSimplifiedServiceMessagesEnabled() {
		// Simplified service messages also need the Android Market base license.
		return getBool(ESetting.FeatureSimplifiedServiceMessages) &&
				getBool(ESetting.SsmEnabled) &&
				LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket;
	}
	
	/**
	 * Returns the manager created by the most recent load or reload.
	 */
	@Override
	public SettingsUpgradeManager getSettingsUpgradeManager() {
	    return mSettingsUpgradeManager;
	}
	
	/**
     * Try to find the VoiceMail number of one of the
     * existing Accounts. If none of them are set, return null.
     * @return either a string containing the VoiceMail number, or null if none is found.
     */
	@Nullable
    public String getVoicemailNumber() {
	    // Picks the first account whose VMNumber is non-blank after trimming. If none qualifies,
	    // it uses the primary account's number when that is non-empty, and otherwise returns null.
	    IAccountsCtrlActions accountC = mController.getAccountsCtrl().getEvents();
        Account account = null;
        // is there a number in any account?
        for (Account acc : accountC.getAccounts()) {
            if ( acc.getStr(EAccSetting.VMNumber) != null && !acc.getStr(EAccSetting.VMNumber).trim().isEmpty()) {
                account = acc;
                break;
            }
        }
        if (account == null) {
            account = accountC.getPrimaryAccount();
        }
        if (account != null) {
            final String str = account.getStr(EAccSetting.VMNumber);
            if (!TextUtils.isEmpty(str)) {
                return str;
            }
        }
        return null;
    }

	@Override
	public boolean ldapEnabled() {
		return getBool(ESetting.LdapEnabled);
	}
	
	@Override
	public boolean callRecordingEnabled() {
		return getBool(ESetting.FeatureCallRecording) &&
				getBool(ESetting.CallRecordingEnabled);
	}

	@Override
	public boolean remoteDebugEnabled() {
		// Remote debug needs the feature flag and a non-empty RemoteDebugUrl.
		return getBool(ESetting.FeatureRemoteDebug) && 
				!TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl));
	}
	
	@Override
	public boolean hockeyAppEnabled() {
		return getBool(ESetting.FeatureHockeyApp);
	}
	
	/**
	 * SMS counts as activated only when the IMPS feature and the Sms setting are both on, and the
	 * license is Free or Trial or the IMPS item was purchased.
	 */
	@Override
	public boolean isSMSActivated() {
		boolean returnValue = false;
		boolean isSMSEnabled = getBool(ESetting.Sms);
		boolean isPurchased = mController.getBillingCtrl().getEvents().isPurchased(EBillingItem.IMPSFeature);
		boolean isFree = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree;
		boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		boolean isFeatureIMPS = getBool(ESetting.FeatureImps);
		 
		if(isFeatureIMPS && (isFree || isTrial || isPurchased) && isSMSEnabled) 
			returnValue = true;
		return returnValue;
	}
	
	
	/**
	 * Logs each codec type in enum order as name(enabled;priority). For example, a cell codec with
	 * its setting on and priority 2 appears as X(true;2), and a codec missing from the priority
	 * map shows null as its priority.
	 */
	private void logCodecSettings() {
		Map<ECodecType, Integer> cellCodecPriorities = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiCodecPriorities = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		String logText = "";
		ECodecType[] codecTypes = ECodecType.values();
		int i;
		
		logText = "Cell codecs: ";
		for ( i = 0; i  < codecTypes.length; i++) {
			if ( i > 0 ) {
				logText += ", ";
			}
			
			logText += codecTypes[i].name() 
						+ "(" + getBool(codecTypes[i].getCellSetting()) + ";" + String.valueOf(cellCodecPriorities.get(codecTypes[i])) + ")";
		}
		Log.d(LOG_TAG, logText);
		
		logText = "Wifi codecs: ";
		for ( i = 0; i  < codecTypes.length; i++) {
			if ( i > 0 ) {
				logText += ", ";
			}
			
			logText += codecTypes[i].name() 
                    + "(" + getBool(codecTypes[i].getWifiSetting()) + ";" + String.valueOf(wifiCodecPriorities.get(codecTypes[i])) + ")";
		}
		Log.d(LOG_TAG, logText);
	}
	
	/**
	 * True when either priority map changed or any changed setting belongs to a codec, as judged
	 * by ECodecType.isCodecSetting.
	 */
	private boolean codecSettingsChanged(Set<ESetting> changedSettings) {
		boolean changed = false;
		
		if ( changedSettings.contains(ESetting.CodecPrioritiesCell) || 	changedSettings.contains(ESetting.CodecPrioritiesWifi)) {
			changed = true; 
		} else {
			for (ESetting setting : changedSettings) {
				if(ECodecType.isCodecSetting(setting)) {
					changed = true;
					break;
				}
			}
		}
		
		return changed;
	}
    
    // ///////////////////////////////////////////////////////////
    public class SettingsUpdateTransaction implements ISettings<ESetting> {
        /**
         * Staged values keyed by setting, still separate from mSettings. Transaction reads look
         * here first and fall back to the controller's current values. A commit moves these
         * instances into mSettings and clears this map, so the same transaction object can be
         * reused.
         */
        private EnumMap<ESetting, SettingValue> updates = new EnumMap<ESetting, SettingValue>(ESetting.class);

        /**
         * Creates a fresh value of the setting's type on the first write, then assigns in place.
         * Later writes to the same setting change that same staged instance.
         */
        private void set(ESetting setting, Object value) {
            if(setting == null) {
                String errMsg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }

            SettingValue settingVal = updates.get(setting);
            if(settingVal == null) {
                settingVal = setting.getType().getInstance();
                updates.put(setting, settingVal);
            }
            settingVal.assign(value);
        }
        
        @Override
        public void set(ESetting setting, String value) {
            set(setting, (Object)value);
        }

        @Override
        public void set(ESetting setting, Boolean value) {
            set(setting, (Object)value);
        }

        @Override
        public void set(ESetting setting, int value) {
            set(setting, Integer.valueOf(value));
        }

        @Override
        public void set(ESetting setting, long value) {
            set(setting, Long.valueOf(value));
        }
        
        @Override
        public void set(ESetting setting, float value) {
            set(setting, Float.valueOf(value));
        }
        
        @Override
        public void set(ESetting setting, Variant value) {
            set(setting, (Object)value);
        }

        @Override
        public <T extends Enum<?>> void set(ESetting setting, T value) {
            set(setting, (Object)value);
        }

        @Override
        public <T> void set(ESetting setting, T[] value) {
            set(setting, (Object)value);
        }

        @Override
        public <T> void set(ESetting setting, List<T> value) {
            set(setting, (Object)value);
        }
        
        /**
         * Checks the setting, the value and an exact type match, then stages a clone. Later
         * changes to the caller's object are not picked up by the transaction.
         */
        @Override
        public void set(ESetting setting, SettingValue value) {
            if(setting == null) {
                String errMsg = "set(ESetting setting, Object value) - setting is null.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }

            if(value == null) {
                String errMsg = "set(ESetting setting, SettingValue value) - value is null.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }

            if(!setting.getType().equals(value.getType())) {
                String errMsg = "set(ESetting setting, SettingValue value) - incompatible setting types.";
                Log.e(LOG_TAG, errMsg);
                throw new RuntimeException(errMsg);
            }
            
            updates.put(setting, value.clone());
        }
        
        @Override
        public <K, V> void set(ESetting setting, Map<K, V> value) {
            set(setting, (Object)value);
        }
        
        /**
         * Default commit: validates dependant settings, persists changed values and fires one
         * event if anything changed. Returns whether anything changed.
         */
        public boolean commitUpdates() {
        	return commitUpdates(true);
        }

        public boolean commitUpdates(boolean validateDependantSettings) {
            Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(validateDependantSettings, false);
            if(!changedSettings.isEmpty()) {
                fireOnSettingsChanged(changedSettings);
            }
            return (!changedSettings.isEmpty());
        }

        /**
         * Like commitUpdates, but every staged setting is written to storage whether it changed or
         * not. setUser uses this so the new user's storage receives all values.
         */
        public boolean commitUpdatesWithForcedPersist() {
            Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(true, true);
            if(!changedSettings.isEmpty()) {
                fireOnSettingsChanged(changedSettings);
            }
            return (!changedSettings.isEmpty());
        }
        
        /**
         * Commits and persists without notifying anyone. The returned set lets the caller merge
         * the changes into an event it fires itself.
         */
        public Set<ESetting> commitUpdatesWithoutFiringEvent() {
            return commitUpdatesWithoutFiringEvent(true, false);
        }
        
        /**
         * For each staged setting it optionally lets AppFeaturesManager adjust dependants, then
         * puts the staged instance into mSettings and compares it with the replaced value. Changed
         * values are persisted and collected, and global ones are mirrored to the shared file.
         * Returns the changed set, which is empty when nothing was staged.
         */
        public Set<ESetting> commitUpdatesWithoutFiringEvent(boolean validateDependantSettings, boolean forcePersist) {
	        Stopwatch sw = new Stopwatch();
	        EnumSet<ESetting> changedSettings = EnumSet.noneOf(ESetting.class);
            if (!updates.isEmpty()) {
	            for (ESetting setting : updates.keySet()) {
	                SettingValue settingValue = updates.get(setting);
	                // ensure dependant setting are forced correctly if necessary                    
	                if(mAppFeaturesManager != null & validateDependantSettings) {
	                	// The null check lets commits run during the constructor, before
	                	// onStartCtrl creates the manager.
	                	mAppFeaturesManager.valideateDependantSetting(setting, settingValue);
	                }
	                // apply the update, keeping the previous value for comparison
	                SettingValue oldSettingValue = mSettings.put(setting, settingValue);                
	                // Receives the SettingValue itself, so VerboseLogging is handled through its
	                // SettingBoolean branch.
	                updateStaticClasses(setting, settingValue);
	            	
					// if setting value changed, start persisting it
	                if(!settingValue.equals(oldSettingValue)) {
	                    // Without forced persist, only changed values are written. With it, the
	                    // write happens below for every staged setting.
	                    if ( !forcePersist ) {
	                        // persist setting
	                        SettingsPersister.writeSettingValue(setting, settingValue);
	                    }
	                    
	                    changedSettings.add(setting);
	                    
	                    // Persist global settings to the general user file
	                    if (mGlobalyPersistedSettings.contains(setting) && !setting.getPersister().getUser().equals("")) {
	    	                // A global setting changed under a named user is also written to the
	    	                // shared "settings" file with the empty user.
	    	                SharedPreferencesSettingsPersister persister = new SharedPreferencesSettingsPersister("settings", "");
	    	                persister.writeSettingValue(setting, settingValue);
	    	                persister.flush();
	                    }
	                }
	                
	                // Forced persist writes even unchanged values. The flush below still happens
	                // only when at least one value changed.
	                if ( forcePersist ) {
                        // persist setting
                        SettingsPersister.writeSettingValue(setting, settingValue);
	                }
				}
	            
	            // persist changes immediately
				if (!changedSettings.isEmpty()) {
					// Flushes once for the whole batch, not once per setting.
					SettingsPersister.flush();
				}
	
				// clear updates - to prepare for another set of updates
				updates.clear();

				sw.stop("commitUpdatesWithoutFiringEvent");
    		}
            return changedSettings;
        }
        
        /**
         * Drops all staged values. mSettings and storage are untouched, since nothing reaches them
         * before a commit.
         */
        public void rollbackUpdates() {
            updates.clear();
        }

        public ESetting[] getSettings() {
            return SettingsCtrl.this.getSettings();
        }
        
        public ESetting[] getSettingsByGroup(ESettingGroup group) {
            return SettingsCtrl.this.getSettingsByGroup(group);
        }
        
        /**
         * A staged value shadows the committed one. For example, after staging an int 5 for a
         * setting whose committed value is 3, getInt returns 5 until rollback or commit.
         */
        private <T> T get(ESetting setting, Type[] types) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (T)result.convert(null, types);
        }

        @Override
        public String getStr(ESetting setting) {
            return (String)get(setting, new Type[] {String.class});
        }

        @Override
        public int getInt(ESetting setting) {
            return (Integer)get(setting, new Type[] {Integer.class});
        }

        @Override
        public long getLong(ESetting setting) {
            return (Long)get(setting, new Type[] {Long.class});
        }
        
        @Override
        public float getFloat(ESetting setting) {
            return (Float)get(setting, new Type[] {Float.class});
        }
        
        @Override
        public boolean getBool(ESetting setting) {
            return (Boolean)get(setting, new Type[] {Boolean.class});
        }
        
        @Override
        public Variant getVar(ESetting setting) {
            return (Variant)get(setting, new Type[] {Variant.class});        
        }
        
        @Override
        public Variant getVar(ESetting setting, Variant variant) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (Variant)result.convert(variant);        
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) {
            return (T)get(setting, new Type[] {enumType});
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] getArray(ESetting setting, Type arrayType) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (T[])result.convert(null, arrayType);
        }
        
        @Override
        public <T> T[] getArray(ESetting setting, T[] array) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (T[])result.convert(array);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <T> List<T> getList(ESetting setting, Type listElementType) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (List<T>)result.convert(null, List.class, listElementType);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <T> List<T> getList(ESetting setting, List<T> list) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (List<T>)result.convert(list);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (Map<K, V>)result.convert(null, Map.class, keyType, valueType);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public <K, V> Map<K, V> getMap(ESetting setting, Map<K, V> map) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return (Map<K, V>)result.convert(map);
        }
        
        /**
         * Returns the staged instance if there is one, else the controller's live instance.
         * Neither is a copy.
         */
        @Override
        public SettingValue getSettingValue(ESetting setting) {
            SettingValue result = updates.get(setting);
            if(result == null) {
                result = mSettings.get(setting);
            }
            return result;
        }
    }

    /**
     * Like the other empty phone-observer callbacks, this does nothing. Among the phone callbacks,
     * only onPhoneStateChanged acts, to run a deferred re-init.
     */
    @Override
    public void OnVQmonAlert(int varAlertCode, int arrAlertCode, int elapsedSec, String explanation) {
    }
    
    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }
    
    @Override
    public void onForceCallUi() {
    }
    
    @Override
    public void onRecordFileDeleted() {
    }
    
    @Override
    public void OnWiredHeadsetStateChanged(boolean newState) {
	}

	@Override
	public void OnBluetoothStateChanged(boolean newState) {
		
	}
	
	@Override
	public void OnCallDataUpdated(CallData callData) {
		
	}
	
	@Override
	public void OnNativeCallTerminated() {
		
	}

	@Override
	public void OnVQmonServerPostFinished(boolean fullError, Exception exception) {
		
	}

	// Applies settings that are mirrored into static classes (logging)
	private void updateStaticClasses(ESetting setting, Object value) 
	{
		// Only VerboseLogging is mirrored. It accepts a raw Boolean from the direct set path or a
		// SettingBoolean from transaction commits. Any other value type, such as a String, leaves
		// logging unchanged.
		if(setting == ESetting.VerboseLogging) 
		{
			boolean boolValue = false;
			boolean isValueSet = false;
			if (value instanceof Boolean) {
				boolValue = (Boolean)value;
				isValueSet = true;
			}
			else if (value instanceof SettingBoolean) {
				boolValue = ((SettingBoolean)value).getValue();
				isValueSet = true;
			}
			
			// The app log level is always updated. The SIP stack's logging is toggled only when
			// Utils.canDisableLogs() allows it.
			if (isValueSet)
			{
				Log.d(LOG_TAG, "VerboseLogging = "+boolValue);
				Log.setVerbose(boolValue);
				
				if (Utils.canDisableLogs()) {
				    SipStackManager.getInstance().setLoggingEnabled(boolValue);
                }
			}
		}
	}
	
}
