/*
 * Manages the app's stored accounts and their registration. Query methods filter and sort the
 * persister's accounts. Enable, disable, change and remove calls update the persister, drive the
 * registration manager (login/logout for SIP, connect/disconnect for XMPP) and notify
 * IAccountsCtrlObserver listeners. Registration and voicemail results arrive through
 * onAccountStatusChanged and onMwiChange, are written onto the persister's instance and
 * re-broadcast. Settings changes reload accounts, re-initialise the SIP stack or toggle presence,
 * while a battery saver path logs accounts out and back in through a Handler and a Timer,
 * throttled by one shared timestamp. onStartCtrl must run first, since it creates the persister
 * and fetches the managers every other method uses.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.MwiManager;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.StackInitException;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controller for accounts. Bridges the account persistence layer and the registration manager:
 * accounts are enabled/disabled here, registration results reported by the registration manager
 * are attached to the stored account and forwarded to observers.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> implements 
        IAccountsCtrlActions, ISettingsObserver, IRegistrationManagerObserver, IMwiObserver {
	
    private static final String LOG_TAG = "AccountsCtrl";
    
	/**
	 * Created in onStartCtrl from the settings actions; every account query and write in this
	 * class goes through it, so any call made before onStartCtrl fails on null.
	 */
	private AccountsPersister mAccountsPersister;

	/**
	 * Registration manager taken from the SIP stack; this class observes it for status changes and
	 * calls it for login, logout and XMPP connect/disconnect.
	 */
	private RegistrationManager mRegManager;
	private ISettingsCtrlActions mSettingsCtrl;
	
	/**
	 * Message-waiting source; its updates arrive in onMwiChange.
	 */
	private MwiManager mVoicemailManager;

	private IController mController;

	/**
	 * Base step of the presence retry back-off: retry n waits n times this value, so 500, 1000, up
	 * to 5000 ms.
	 */
	private static final int PRESENCE_UPDATE_INTERVAL_MS = 500;
	private Handler mPresenceUpdateHandler;
	/**
	 * Retries done so far in the current presence retry sequence; onSettingsChanged resets it to 0
	 * before starting one, and startAccountAndPresenceUpdateProcess stops after 10.
	 */
	private short mPresenceUpdateCounter = 0;
	
	/**
	 * Runs the delayed enter/exit battery saver work; each request clears its queue first, so only
	 * the latest request is left to run.
	 */
	private Handler mBatterySaverHandler;
	/**
	 * True while accounts are logged out for battery saver; the same object is also the monitor in
	 * registerAccounts and unregisterAccounts.
	 */
	private Boolean mInBatterySaverMode = false;
	/**
	 * Set by the delayed enter step when battery saver still applies, cleared by the exit step;
	 * exposed through getEnteringBatterySaver.
	 */
	private boolean mEnteringBatterySaverMode = false;
    /**
     * Set by enterBatterySaver and cleared by exitBatterySaver; updateBatterySaverStatus exits
     * battery saver only while this is false.
     */
    private boolean mAppIsInBackground = false;
	/**
	 * Runs the 3-second follow-up check after a battery saver logout; registerAccounts cancels it
	 * and unregisterAccounts replaces it with a new Timer each time.
	 */
	private Timer mBatterySaverTimer = new Timer();
	/**
	 * Wall-clock time in ms of the last enter or exit request, used to keep those requests at
	 * least 5000 ms apart.
	 */
	private long mLastBatterySaverAction = 0;
	
	/**
	 * Set only when the provisioning controller's events object is a ProvisioningCtrl; while null,
	 * reInit skips its deferral check.
	 */
	private ProvisioningCtrl mProvisioningCtrl;
	/**
	 * True between onReadyCtrl and onDestroyCtrl; unregisterAllAccounts logs out only while it is
	 * set.
	 */
	private boolean mReady = false;
    
    /**
     * Wires dependencies in order: the settings actions must exist before the persister is built
     * from them, and the registration and MWI observers are attached so that later status and
     * voicemail callbacks reach this instance. Both Handlers are created with the no-argument
     * constructor, so this must run on a thread that has a Looper.
     */
    @Override
    public void onStartCtrl(IController aCtrl, Context aiCtx) {
        mController = aCtrl;
        mSettingsCtrl = aCtrl.getSettingsCtrl().getEvents();
        mAccountsPersister = new AccountsPersister(mSettingsCtrl);
        mRegManager = SipStackManager.getInstance().getRegistrationManager();
        mRegManager.attachObserver(this);
        attachSettingsObserver();
        
	    mPresenceUpdateHandler = new Handler();
	    
	    mVoicemailManager = SipStackManager.getInstance().getMwiManager();
        mVoicemailManager.attachObserver(this);
        
        mInBatterySaverMode = false;
        mBatterySaverHandler = new Handler();
        
        // The concrete type is needed for isProcessingResponse and
        // setCalledReinitDuringProcessing, which reInit calls.
        IProvisioningCtrlActions iProvEvents = mController.getProvisioningCtrl().getEvents();
        if (iProvEvents instanceof ProvisioningCtrl) {
            mProvisioningCtrl = (ProvisioningCtrl) iProvEvents;
        }
    }
    
    @Override
    public void onReadyCtrl() {
        mReady = true;
    }
    
    /**
     * Tears down in this order: the provider stops listening, pending presence retries and battery
     * saver work are removed, the settings and registration observers are detached and the SIP
     * stack is stopped.
     */
    @Override
    public void onDestroyCtrl() {
        Log.d(LOG_TAG, "shutdown()");
        mReady = false;
        if (mAccountsProvider != null) {
            mAccountsProvider.destroy();
        }
        
        mPresenceUpdateHandler.removeCallbacks(mAccountAndPresenceUpdateRunnable);
        mPresenceUpdateHandler = null;
        
        mBatterySaverHandler.removeCallbacksAndMessages(null);

        detachSettingsObserver();
        mRegManager.detachObserver(this);
        
        SipStackManager.getInstance().stop();
    }
    
    /**
     * Re-initialises the SIP stack and then the video controller. While the provisioning
     * controller is still processing a response, the call is only recorded with
     * setCalledReinitDuringProcessing(true) and returns; this method does not retry by itself.
     * Both steps share one try block, so a stack failure is logged and the video re-init is
     * skipped.
     */
    public void reInit() {
        if (mProvisioningCtrl != null) {
            Log.d(LOG_TAG, "reInit() called - " + mProvisioningCtrl.isProcessingResponse());
            if (mProvisioningCtrl.isProcessingResponse()) {
                Log.d(LOG_TAG, "In processing prov response. Don't do anything yet");
                mProvisioningCtrl.setCalledReinitDuringProcessing(true);
                return;
            }
            mProvisioningCtrl.setCalledReinitDuringProcessing(false);
        }
        
        try {
        	SipStackManager.getInstance().reInitialize();
        	IVideoCtrlEvents videoCtrl = mController.getVideoCtrl().getEvents();
        	if (videoCtrl != null) {
        	    videoCtrl.reInit();
        	}
        } catch (StackInitException e) {
        	Log.e(LOG_TAG, "Error re-Initializing stack " + e.toString());
        }
    }
    
    /**
     * Logs out every active registration only after onReadyCtrl; the cache is cleared in either
     * case.
     */
    public void unregisterAllAccounts() {
    	Log.d(LOG_TAG, "unregisterAllAccounts() called.");
    	if (mReady)
    	    SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
    	
    	Utils.clearCache();
    }
	
    
//---------------- AccountsPersister delegate methods ---------------------------------------------//
    
	public int getAccountsSize() {
		// Counts every stored account, whether enabled or not; no sort is needed for a size.
		return mAccountsPersister.getAccounts().size();
	}
	
	/**
	 * Every list query here sorts by account type before returning; see sortAccounts for the
	 * resulting order.
	 */
	public @NonNull List<Account> getAccounts() {
		List<Account> result = mAccountsPersister.getAccounts();
		sortAccounts(result);
		return result;
	}
	
	public @NonNull List<Account> getAccounts(IAccountsFilter filter) {
	    List<Account> result = mAccountsPersister.getAccounts(filter);
	    sortAccounts(result);
	    return result;
	}
	
	public @NonNull List<Account> getAccounts(final EAccountType type) {
        List<Account> result = mAccountsPersister.getAccounts(type);
        sortAccounts(result);
        return result;
    }
	
	/**
	 * Active means the status reports isRegistered, not merely enabled. With no types passed, the
	 * set stays empty and so does the result. Example: getActiveAccounts(EAccountType.Sip) gives
	 * only registered SIP accounts.
	 */
	public @NonNull List<Account> getActiveAccounts(final EAccountType... types) {

		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accTypes, types);
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return accTypes.contains(account.getType()) && account.getAccountStatus().isRegistered();
			}
		});

		sortAccounts(result);
		
		return result;
	}

	/**
	 *
	 * @param domain The domain name
	 * @return List of active IM accounts for given domain name
	 */
	@Override
	public @NonNull List<Account> getActiveImAccountsForDomain(final String domain) {

		// The domain must be equal by case-sensitive equals, and no port is stripped here, unlike
		// the XMPP lookup below; only registered SIP accounts with IsIMPresence pass.
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.getType() == EAccountType.Sip &&
						account.getStr(EAccSetting.Domain).equals(domain) &&
						account.getAccountStatus().isRegistered() &&
						account.getBool(EAccSetting.IsIMPresence);
			}
		});

		sortAccounts(result);

		return result;

	}

	/**
	 * Finds the first registered XMPP account whose user name equals user and whose stored domain
	 * starts with domain minus any trailing :port. Example: "host:5222" is cut at the last colon
	 * to "host", so stored domains "host" and "host.local" both match; a domain with no colon is
	 * used as it is.
	 */
	@Override
	public Account getActiveXMPPAccountForUserAndDomain(@NonNull final String user, @NonNull final String domain) {

		Account result = mAccountsPersister.getAccount(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				if (account.getType() == EAccountType.Xmpp && account.getAccountStatus().isRegistered()
						&& account.getStr(EAccSetting.UserName).equals(user)) {
					String modifiedDomain = domain;
					if (domain.contains(":")) {
						modifiedDomain = domain.substring(0, domain.lastIndexOf(":"));
					}
					return account.getStr(EAccSetting.Domain).startsWith(modifiedDomain);
				}
				return false;
			}
		});

		return result;

	}
	
	/**
	 * Registered XMPP accounts with RemoteSyncEnabled; getEnabledSyncableXmppAccounts below also
	 * accepts enabled accounts that are not yet registered.
	 */
	@Override
    public List<Account> getActiveSyncableXmppAccounts() {
		
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.getType() == EAccountType.Xmpp 
						&& account.getAccountStatus().isRegistered() 
						&& account.getBool(EAccSetting.RemoteSyncEnabled);
			}
		});
		
		sortAccounts(result);
		
		return result; 
	}

	@Override
    public List<Account> getEnabledSyncableXmppAccounts() {
		
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.getType() == EAccountType.Xmpp 
						&& account.getAccountStatus().isEnabled() 
						&& account.getBool(EAccSetting.RemoteSyncEnabled);
			}
		});
		
		sortAccounts(result);
		
		return result; 
	}
	
	/**
	 * Any account type qualifies; only registration and the IsIMPresence flag are tested.
	 */
	@Override
    public List<Account> getActiveImAccounts() {
		
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.getAccountStatus().isRegistered() 
					       && account.getBool(EAccSetting.IsIMPresence); 
			}
		});
		
		sortAccounts(result);
		
		return result;

	}
	
	/**
	 * SIP accounts with IsIMPresence, whatever their enabled or registration state; unlike the
	 * other lookups, this list stays in persister order and is not sorted.
	 */
	@Override
    public List<Account> getImSipAccounts() {
		
		return mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return (account.getType() == EAccountType.Sip) && 
				        account.getBool(EAccSetting.IsIMPresence);
			}
		});
		
	}
	
	/**
	 * Enabled is tested with account.isEnabled() rather than the status object, and no
	 * registration is required.
	 */
	public List<Account> getEnabledAccounts(final EAccountType... types) {
		
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for (int i = 0;  i < types.length; i ++) {
			accTypes.add(types[i]);
		}
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return accTypes.contains(account.getType()) && account.isEnabled();
			}
		});
        
		sortAccounts(result);
					
		return result;
	}
	
	/**
	 * Enabled accounts of the given types that also have UsePushNotifications on.
	 */
	@Override
    public List<Account> getEnabledPushAccounts(final EAccountType... types) {
	    
        EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, types);
        List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return accTypes.contains(account.getType()) && account.isEnabled()
                        && account.getBool(EAccSetting.UsePushNotifications);
            }
        });
        
        sortAccounts(result);
                    
        return result;
	}
	
	/**
	 * Note the negation: only disabled accounts that still have IsPushActive set pass.
	 * IsPushActive is written by updateAccountPushState.
	 */
	@Override
	public List<Account> getAccountsWithActivePush(final EAccountType... types) {
	    
        EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, types);
        List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return accTypes.contains(account.getType()) && !account.isEnabled()
                        && account.getBool(EAccSetting.IsPushActive);
            }
        });
        
        sortAccounts(result);
                    
        return result;
	}
	
	/**
	 * Builds and sorts the full active list just to count it.
	 */
	public int getNumberActiveAccounts(EAccountType... types) {
		return getActiveAccounts(types).size();
	}
	
	/**
	 * Registered accounts of the given types that also have the IsSMS flag.
	 */
	public List<Account> getActiveAccountsWithEnabledSMS(final EAccountType... types) {
		EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for (int i = 0;  i < types.length; i ++) {
			accTypes.add(types[i]);
		}
		
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return accTypes.contains(account.getType()) 
						&& account.getAccountStatus().isRegistered() 
						&& account.getBool(EAccSetting.IsSMS);
			}
		});
        
		sortAccounts(result);
		
		return result;
	}
	
	
	/**
	 * Lookup by nickname, delegated to the persister; callers such as onMwiChange check for null
	 * when no account has that nickname.
	 */
	public Account getAccount(String accountNickname) {
		return mAccountsPersister.getAccount(accountNickname);
	}
	
	public Account getAccount(int accountId) {
		return mAccountsPersister.getAccount(accountId);
	}
	
	
	/**
	 * Adds the account built from the template and announces the add before any auto-enable, so
	 * observers see the new account first and its status change after. The first entry of
	 * addedAccounts is taken as the new account. On success its nickname goes into Success's
	 * result details; because Success is an enum constant, those details are shared and
	 * overwritten by the next setResultDetails call on it.
	 */
	public EAccountResult createAccount(AccTemplate newAccountTemplate) {
		
		Log.d(LOG_TAG, "createAccount(AccTemplate newAccountTemplate) called.");
		
		EAccountResult result;
		
		AccountsChangeInfo changes = mAccountsPersister.addAccount(newAccountTemplate);
		if (changes.result != EAccountResult.Success) {
			result = changes.getResult();
		} else {
		    Account newAccount = changes.addedAccounts.get(0);
			
		    fireOnAccountsChanged(changes);
			
			// An auto-enable that fails (missing field, duplicate user/domain, license) is not
			// reflected here: createAccount still returns Success.
			if (newAccountTemplate.getAutoEnable() ) {
				enableAccountInternal(newAccount);
			}
			
			if (changes.isPrimaryAccountChanged()) {
				fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
			}

			EAccountResult.Success.setResultDetails(newAccount.getStr(EAccSetting.Nickname));
			result = EAccountResult.Success;
		}
		
		return result;
	}
	
	
	/**
	 * Saves the changed account. Observers are notified, and with restart an enabled account is
	 * re-registered, only when the persister reports at least one updated account, so saving
	 * identical values triggers neither. The primary-account event is checked separately and can
	 * fire even with no updated accounts.
	 */
	public EAccountResult changeAccount(Account changedAccount, boolean restart) {
		
		Log.d(LOG_TAG, "changeAccount(Account changedAccount) called. " + restart);
		
		EAccountResult result;
		
		AccountsChangeInfo changes = mAccountsPersister.updateAccount(changedAccount);
		
		if (changes.result != EAccountResult.Success) {
			result = changes.getResult();
		} else {
            
		    if(changes.updatedAccounts.size() > 0) {
    			fireOnAccountsChanged(changes);
    			
    			if(restart && changedAccount.isEnabled()) {
    				reRegisterAccount(changedAccount);
    			}
		    }
			
			
			if (changes.isPrimaryAccountChanged()) {
				fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
			}
			
			result = EAccountResult.Success;
		}

		return result;
	}

	/**
	 * Refused with CallInProgress while the phone controller lists any call for the account's
	 * nickname. On removal, an enabled account is released through disableAccountInternal before
	 * observers hear of the removal.
	 */
	public EAccountResult removeAccount(Account accountToRemove) {

		Log.d(LOG_TAG, "removeAccount(Account accountToRemove) called.");

		EAccountResult result;
		
        ArrayList<CallData> calls = mController.getPhoneCtrl().getEvents().getCallsForAccount(accountToRemove.getStr(EAccSetting.Nickname));

        if(calls != null && calls.size() != 0 ) {
            result = EAccountResult.CallInProgress;
        }
        else {
            AccountsChangeInfo changes = mAccountsPersister.removeAccount(accountToRemove);
            if (changes.result != EAccountResult.Success) {
                result = changes.getResult();
            } else {
                Account removedAcc = changes.removedAccounts.get(0);
                //this is precaution. If account is enabled (removing an enabled account) disable it first to free resources
                if (removedAcc.getAccountStatus().isEnabled()) {
                    disableAccountInternal(removedAcc);
                }
                fireOnAccountsChanged(changes);
                
                if (changes.isPrimaryAccountChanged()) {
                    fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
                }
                
                result = EAccountResult.Success;
            }
        }

		return result;
	}
	
	/**
	 * @param accountToEnable account to check
	 * @return True: if there is cellular issue, 3G disabled or no network.
	 */
	private boolean hasCellularIssue(Account accountToEnable) {
        // Blocked when there is no connection type at all (null), or on eCell when either the
        // global Allow3gCall setting or the account's own allow flag is off; Wi-Fi and other types
        // pass. Example: eCell with the global flag true and the account flag false gives
        // cellRestricted true.
        boolean blocked = false;
        IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().
                getConnectionType();
        
        boolean bAllow3gCalls = mSettingsCtrl.getBool(ESetting.Allow3gCall);
        boolean bAllow3gCallsAcc = accountToEnable.getAllow3gCallAcc();

        boolean noNetworkAtAll = (eDataConType == null);
        boolean cellRestricted = (eDataConType == IConnectivityCtrlObserver.EDataConType.eCell && 
                                (!bAllow3gCalls || !bAllow3gCallsAcc));
        
         if (noNetworkAtAll || cellRestricted) {
             blocked = true;
         }
         return blocked;
	}

	/**
	 * Works on the instance the persister returns for the caller's id, and returns NotFound when
	 * there is none. A cellular block returns CellDataNotEnabled without touching the account. On
	 * success the enabled state is saved and any primary change is announced; on failure
	 * enableAccountInternal has already disabled and saved the account.
	 */
	public EAccountResult enableAccount(Account accountToEnable) {

		Log.d(LOG_TAG, "enableAccount(Account accountToEnable) - account.Nickname = " + accountToEnable.getStr(EAccSetting.Nickname));

	    EAccountResult result;
		
		Account acc = mAccountsPersister.getAccount(accountToEnable.getId());
		
		if (acc == null) {
			Log.e(LOG_TAG, "enableAccount - account not found ( id: " + accountToEnable.getId() + " )");
			return EAccountResult.NotFound;
		}
		
		if (hasCellularIssue(acc)) {
		    result = EAccountResult.CellDataNotEnabled;
		} else {
		    result = enableAccountInternal(acc);
		    
		    if (result == EAccountResult.Success) {
		        
		        AccountsChangeInfo changes = mAccountsPersister.updateAccount(acc);
		        
		        if (changes.isPrimaryAccountChanged()) {
		            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		        }
		    }
		}
		
		return result;
	}
	
	/**
	 * Requires a non-null account that is enabled and registered. On any connection other than
	 * eCell, including null, calls are allowed. On eCell all four flags must hold: global
	 * Allow3gCall and AllowVoipCalls plus the account's own two. Example: on eCell with
	 * AllowVoipCalls off globally the result is false.
	 */
	public boolean accountCanMakeCall(Account account) {
        
	    boolean canMakeCall = false;
        
        if ((account != null) && account.isEnabled() && account.isRegistered()) { 
            
            IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().
                    getConnectivityCtrl().getConnectionType();
            
            boolean bAllow3gCalls = (mSettingsCtrl.getBool(ESetting.Allow3gCall) && 
                    mSettingsCtrl.getBool(ESetting.AllowVoipCalls));
            
            boolean bAllow3gCallsAcc = (account.getAllow3gCallAcc() && 
                    account.getAllowVoipCallAcc());
            
            if ((eDataConType != IConnectivityCtrlObserver.EDataConType.eCell) ||
                ((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell) && bAllow3gCalls && bAllow3gCallsAcc)) {
                canMakeCall = true;
            } 
        }
        
        return canMakeCall;
	}
	
	/**
	 * manually=true stores EnabledBefore=false, so switching IM presence back on in
	 * onSettingsChanged will not re-enable the account; manually=false stores true. The flag is
	 * written on the caller's object, and only if that object is enabled, while disabling and
	 * saving use the persister's instance found by id.
	 */
	public void disableAccount(Account accountToDisable, boolean manually) {
		
		Log.d(LOG_TAG, "disableAccount(Account accountToDisable) called.");
		
		Account acc = mAccountsPersister.getAccount(accountToDisable.getId());
		if (acc == null) {
			Log.e(LOG_TAG, "disableAccount - account not found ( id: " + accountToDisable.getId() + " )");
			return;
		}

		// if disabled mannually, mark it as such
		// don't do it for all, to avoid this state with active registration and disabled flag
		if (accountToDisable.isEnabled()) {
			accountToDisable.set(EAccSetting.EnabledBefore, !manually);
		}
		
		disableAccountInternal(acc);
        
        AccountsChangeInfo changes = mAccountsPersister.updateAccount(acc);

        if (changes.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
	}

	
	/**
	 * Disables each enabled account one by one, and each step saves and fires a status event; no
	 * primary-account event and no overall onAccountsChanged is sent.
	 */
	public void disableAllAccounts() {
		
		Log.d(LOG_TAG, "disableAllAccounts() called.");
		
		for (Account account: mAccountsPersister.getAccounts()) {
			if (account.getAccountStatus().isEnabled()) {
				disableAccountInternal(account);
			}
		}
	}
	
	
	/**
	 * Enables each disabled account without the cellular check that enableAccount performs; the
	 * per-account results are discarded.
	 */
	public void enableAllAccounts() {
		
		Log.d(LOG_TAG, "enableAllAccounts() called.");
		
		for (Account account: mAccountsPersister.getAccounts()) {
			if (!account.getAccountStatus().isEnabled()) {
				enableAccountInternal(account);
			}
		}
	}
	
	/**
	 * Returns null before onStartCtrl has created the persister.
	 */
	public Account getPrimaryAccount() {
	    return (mAccountsPersister==null) ? null : mAccountsPersister.getPrimaryAccount();
	}
	
	/**
	 * Compares by id with the stored primary; false when there is no persister or no primary. The
	 * account argument must not be null.
	 */
	public boolean isPrimaryAccount(Account account) {
	    return (mAccountsPersister != null) ? 
	            ((mAccountsPersister.getPrimaryAccount() != null) ?
	                 (account.getId() == mAccountsPersister.getPrimaryAccount().getId()) : 
	                     false) :
                 false;
	}

	/**
	 * Feature: Disable changing of primary account 
	 */
	public void setPrimaryAccount(Account newPrimaryAccount) {
		
	    // With FeatureDisableChangeDefaultAccount on, the request is dropped and only logged.
	    if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
	        Log.e(LOG_TAG, "setPrimaryAccount() - changing of primary account is disabled.");
	        return;
	    }

		// The persister reports whether the primary actually changed, so selecting the current
		// primary again fires nothing.
		boolean primaryAccountChanged = mAccountsPersister.setPrimaryAccount(newPrimaryAccount);
		
		if (primaryAccountChanged) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}

	
	/**
	 * Runs only with FeatureAccountPoints on and only for Branded or Provisioned templates. The
	 * fetch runs in UpdateAccountPointsAsyncTask on the persister's instance for the id; ids the
	 * persister does not know are skipped.
	 */
	public void updateAccountPoints(Account account) {
		
		if (!mSettingsCtrl.getBool(ESetting.FeatureAccountPoints)) {
			return;
		}
		
		// support only Branded/Provisioned accounts
		if (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded
				|| account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned
				) {
			Account internalAcc = mAccountsPersister.getAccount(account.getId());
			
			if (internalAcc != null) {
				new UpdateAccountPointsAsyncTask().execute(internalAcc);
			}
		}
	}

	/**
	 * Sets the status directly on the given object and notifies; unlike onAccountStatusChanged, it
	 * does not save the change.
	 */
	public void setAccountStatus(Account account, EAccountStatus status) {
		account.setAccountStatus(status);
	    fireOnAccountStatusChanged(account);
	}

	public boolean isVideoEnabled(Account account) {
		//Check if any of the video codecs are enabled. If not disable video
        boolean videoCodecEnabled = false;
        //Not all codecs may be enabled for cell/wifi but if at least one of wifi/cell codecs is enabled video
        //must work
        boolean isWifi = false;
        // Only Wi-Fi selects the per-codec Wi-Fi settings; any other connection status, including
        // null, uses the cellular ones.
        INetworkCtrlObserver.EConnType connectionType = mController.
                getNetworkCtrl().getEvents().getConnectionStatus();
        if (connectionType == INetworkCtrlObserver.EConnType.Wifi) {
            isWifi = true;
        }
        // Once one video codec's setting is on, videoCodecEnabled stays true for the rest of the
        // loop. Example: codecs A off, B on, C off leave the flag false, then true, then true.
        for (ECodecType ctype : ECodecType.values()) {
            if (ctype.getMediaType() == EMediaType.Video) {
                if (isWifi) {
                    if (videoCodecEnabled || mSettingsCtrl.getBool(ctype.getWifiSetting())) {
                        videoCodecEnabled = true;
                    } else {
                        videoCodecEnabled = false;
                    }
                } else {
                    if (videoCodecEnabled || mSettingsCtrl.getBool(ctype.getCellSetting())) {
                        videoCodecEnabled = true;
                    } else {
                        videoCodecEnabled = false;
                    }
                }
            }
        }
        // All five must hold: a non-null account, the FeatureVideo app feature, the global
        // VideoEnabled, the account's VideoEnabled and at least one enabled video codec.
        return (account != null) &&
				mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) &&
				mSettingsCtrl.getBool(ESetting.VideoEnabled) &&
				account.getBool(EAccSetting.VideoEnabled)
                && videoCodecEnabled;
	}

	/**
	 * Visibilities for the edit screen come from the template the settings controller maps this
	 * account to.
	 */
	public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account) {
		AccTemplate template = mSettingsCtrl.getAccountTemplate(account);
		return template.getVisibilitiesForEdit();
	}

	/**
	 * Sums NewVMCount over registered SIP accounts that have MwiSubscription on and a non-empty
	 * voicemail number; negative counts are skipped. Example: counts 3, -1 and 2 sum to 5.
	 */
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int count = 0;
		List<Account> accountList = getActiveAccounts(EAccountType.Sip);
		for (Account account: accountList) {
			if (account.getBool(EAccSetting.MwiSubscription)) {
				if (account.getInt(EAccSetting.NewVMCount) > -1) {
					if (account.getStr(EAccSetting.VMNumber) != null && 
							account.getStr(EAccSetting.VMNumber).length() > 0) {
						count += account.getInt(EAccSetting.NewVMCount);
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * The counterpart of the sum above: the same rules apply, but only to registered SIP accounts
	 * with MwiSubscription off.
	 */
	public int getUnsolicitedVMCountForAllActiveAccounts() {
		int count = 0;
		List<Account> accountList = getActiveAccounts(EAccountType.Sip);
		for (Account account: accountList) {
			if (!account.getBool(EAccSetting.MwiSubscription)) {
                if (account.getInt(EAccSetting.NewVMCount) > -1) {
                    if (account.getStr(EAccSetting.VMNumber) != null && account.getStr(EAccSetting.VMNumber).length() > 0) {
                        count += account.getInt(EAccSetting.NewVMCount);
                    }
                }
            }
		}
		return count;
	}
	
	/**
	 * Covers every stored SIP account with MwiSubscription on, registered or not, and needs no
	 * voicemail number.
	 */
	public int getVMCountForAllMwiSubscribedAccounts() {
		int count = 0;
		List<Account> accountList = getAccounts(EAccountType.Sip);
		for (Account account: accountList) {
			if (account.getBool(EAccSetting.MwiSubscription)) {
				if (account.getInt(EAccSetting.NewVMCount) > -1) {
					count += account.getInt(EAccSetting.NewVMCount);
				}
			}
		}
		return count;
	}
        
	/**
	 * True if any registered SIP account with MwiSubscription off and a voicemail number has
	 * NewVMCount above 0, or a MwiWaitingMsg equal, ignoring case, to the localized tYes string or
	 * to "yes". The loop continues after the first hit, but the result stays true.
	 */
	public boolean isThereUnsolicitedVMForActiveAccounts() {
        boolean isThereVM = false;
        List<Account> accountList = getActiveAccounts(EAccountType.Sip);
        for (Account account: accountList) {
            if (!account.getBool(EAccSetting.MwiSubscription)) {
                if (account.getInt(EAccSetting.NewVMCount) > 0 
                        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")) 
                        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) {
                    if (account.getStr(EAccSetting.VMNumber) != null && 
                            account.getStr(EAccSetting.VMNumber).length() > 0) {
                        isThereVM = true;
                    }
                }
            }
        }
        return isThereVM;
	}
        
        /**
         * The same test as above, applied to accounts with MwiSubscription on.
         */
        public boolean isThereVMForActiveAccounts() {
        boolean isThereVM = false;
        List<Account> accountList = getActiveAccounts(EAccountType.Sip);
        for (Account account: accountList) {
            if (account.getBool(EAccSetting.MwiSubscription)) {
                if (account.getInt(EAccSetting.NewVMCount) > 0 
                        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")) 
                        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) {
                    if (account.getStr(EAccSetting.VMNumber) != null && 
                            account.getStr(EAccSetting.VMNumber).length() > 0) {
                        isThereVM = true;
                    }
                }
            }
        }
        return isThereVM;
        }
        
	/**
	 * Checks every stored SIP account with MwiSubscription on, with no registration or
	 * voicemail-number requirement.
	 */
	public boolean isThereVM() {
		boolean isThereVM = false;
		List<Account> accountList = getAccounts(EAccountType.Sip);
		for (Account account: accountList) {
			if (account.getBool(EAccSetting.MwiSubscription)) {
				if (account.getInt(EAccSetting.NewVMCount) > 0 
				        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")) 
				        || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) {
					isThereVM = true;
				}
			}
		}
		return isThereVM;
	}

    /**
     * Matches the update to an account by nickname, copies the new count, saved count and waiting
     * message onto it, saves it, then notifies. An unknown nickname is only logged.
     * onAccountStatusChanged resets these values on each Registered status.
     */
    @Override
    public void onMwiChange(VoiceMail voiceMail) {
        Log.d(LOG_TAG, "onMwiChange: " + voiceMail._newMessageCount);
        
        String nickname = voiceMail.getAccountNickname();
        
        Account acc = mAccountsPersister.getAccount(nickname);
        if (acc != null) {
        	acc.set(EAccSetting.NewVMCount, voiceMail.getNewMessageCount());
        	acc.set(EAccSetting.SavedVMCount, voiceMail.getSavedMessageCount());
            acc.set(EAccSetting.MwiWaitingMsg, voiceMail.getMwiWaitingMsg());
        	
        	mAccountsPersister.updateAccount(acc);
        	
        	fireOnAccountVMNumberChanged(voiceMail);
        } else {
            Log.e(LOG_TAG, "onMwiChange - account \"" + nickname + "\" not found!");
        }
        
    }

    /**
     * Returns an empty list unless both FeatureIMAPSync and IMAPSyncEnabled are on. Otherwise it
     * returns accounts of the given types with AccountIMAPSyncEnabled, registered or not.
     */
    @Override
    public List<Account> getAccountsWithIMAPEnabled(final EAccountType... types) {
        if (mSettingsCtrl.getBool(ESetting.FeatureIMAPSync)
                && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled)) {
            EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
            for (int i = 0; i < types.length; i++) {
                accTypes.add(types[i]);
            }
            List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
                @Override
                public boolean pass(@NonNull Account account) {
                    return accTypes.contains(account.getType())
                            && account.getBool(EAccSetting.AccountIMAPSyncEnabled);
                }
            });
            sortAccounts(result);
            return result;
        } else {
            return new ArrayList<Account>();
        }
    }

    /**
     * Same gate as above, but limited to registered accounts that are also enabled.
     */
    @Override
    public List<Account> getActiveAccountsWithIMAPEnabled(EAccountType... types) {
        ArrayList<Account> result = new ArrayList<>();
        if (mSettingsCtrl.getBool(ESetting.FeatureIMAPSync) && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled)) {
            List<Account> accs = getActiveAccounts(types);
            for (int i = 0; i < accs.size(); i++) {
                if (accs.get(i).isEnabled() && accs.get(i).getBool(EAccSetting.AccountIMAPSyncEnabled))
                    result.add(accs.get(i));
            }
            sortAccounts(result);
        }
        return result;
    }

    /**
     * Sorts in place by EAccountType declaration order via the enum's compareTo. Collections.sort
     * is stable, so accounts of the same type keep persister order; pairs with a null account or
     * null type compare as 0.
     */
    private void sortAccounts(List<Account> aList) {
        Collections.sort(aList, new Comparator<Account>() {
            @Override
            public int compare(Account aAccount1, Account aAccount2) {
                int liReturnValue = 0;
                if (aAccount1 != null && aAccount2 != null && aAccount1.getType() != null && aAccount2.getType() != null) {
                    liReturnValue = aAccount1.getType().compareTo(aAccount2.getType());
                }
                return liReturnValue;
            }
        });
    }
      
	
//---------------- end of AccountsPersister delegate methods --------------------------------------//
	

	private void attachSettingsObserver() {
		// get these on changes from Settings
		ArrayList<ESettingGroup> settingsGroup = new ArrayList<ESettingGroup>();
		// Listens to the account data, global settings and BroadWorksData groups, which feed
		// onSettingsChanged.
		settingsGroup.add(ESettingGroup.AccountsData);
		settingsGroup.add(ESettingGroup.GlobalSettings);
		settingsGroup.add(ESettingGroup.BroadWorksData);
		mSettingsCtrl.attachObserver(this, settingsGroup.toArray(new ESettingGroup[settingsGroup.size()]));	
	}
	
	
	private void detachSettingsObserver() {
		mSettingsCtrl.detachObserver(this);
	}
	
	
	/**
	 * validates and enables account, sends register request to SDK
	 * @param account - complete account object (SDK setting in order)
	 * @return result of the enabling
	 */
	private EAccountResult enableAccountInternal(Account account) {
		Log.d(LOG_TAG, "enableAccountInternal() - account.Nickname = " + account.getStr(EAccSetting.Nickname));

		// validation / check for mandatory fields. If so then enable
		EAccSetting missingMandatorySetting = account.getMissingMandatoryField();

		// review setting of GLObal setting 'AllowEmptySIPPassword'
		boolean allowEmptySIPPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
		// A missing SIP password is accepted while AllowEmptySIPPassword is on. Any other missing
		// field, or a missing password on a non-SIP account, disables the account (which saves it
		// and fires a status event) and returns EmptyMandatoryField, with the field stored as the
		// result details.
		if (missingMandatorySetting != null) {
			// hack - Particular case if allowEmptySIPPassword is enable and Password is empty
			if (account.getType() == EAccountType.Sip && missingMandatorySetting == EAccSetting.Password) {
				if (allowEmptySIPPassword == false) {
					EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatorySetting);
					disableAccountInternal(account); // disable it back

					return EAccountResult.EmptyMandatoryField;
				}
			} else {
				EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatorySetting);
				disableAccountInternal(account); // disable it back

				return EAccountResult.EmptyMandatoryField;
			}
		}

		// Matching is not enabled already
		for (Account acc: mAccountsPersister.getAccounts()) {
			// Rejects the account if another enabled account with a different id matches it by
			// isMatching; the account is not yet enabled here, and the id test excludes it anyway.
			if (acc.isEnabled() && acc.getId() != account.getId() && acc.isMatching(account)) {
				disableAccountInternal(account);
				return EAccountResult.NotUniqueUserDomain;
			}
		}

		// at this point everything is good and we can enable account
		account.enable();

		// The account is enabled from this point on; a failed license check below disables it
		// again and returns LicenseCheckFailed.
		ILicenseCtrlActions licenceCtrl = mController.getLicenseCtrl().getEvents();

		String errorMsg = ""; // special message, which will be set if there is no data connection

		// check if it's allowed to login - license check
		if (licenceCtrl.isLicensed()) {
			if (account.getType() == EAccountType.Sip) {
				// Only SIP accounts log in here; XMPP accounts connect through the branch further
				// down.
				int activationResult = mRegManager.loginAccount(account);

				if (activationResult < 0) {
					Log.e(LOG_TAG, "enableAccountInternal() - loginAcocunt in registeration manager failed: " + activationResult);
				}

				// Each negative code handled below picks a resource string for the account's error
				// message and sets RegistrationFailed; other negative codes are only logged.
				if (activationResult == -5) {

					if (mSettingsCtrl.genbandEnabled()) {
						errorMsg = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
					} else {
						errorMsg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
					}

					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				} else if (activationResult == -3) {

					errorMsg = Utils.getResourceString("tThereIsNoDataChannel");
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				} else if (activationResult == -7) {

					errorMsg = Utils.getResourceString("tThereIsNoVpnV6Address");
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				} else if (activationResult == -8) {
					
					errorMsg = Utils.getResourceString("tThereIsNoVpnV4Address");
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				}

			// xmpp
			} else if (account.getType() == EAccountType.Xmpp) {
				SipStackManager.getInstance().getRegistrationManager().connectXmppAcc(account);
			}

			// The error code resets to 0 and the message takes the chosen string or stays empty.
			// Success is returned even when login reported a negative code; that outcome shows
			// only in the account's status and message.
			account.setRegistrationErrorCode(0);
			account.setRegistrationErrorMessage(errorMsg);
			fireOnAccountStatusChanged(account);

			return EAccountResult.Success;

		} else {

			// disable back
			disableAccountInternal(account);
			return EAccountResult.LicenseCheckFailed;
		}
	}
	
	/**
	 * Marks the account disabled and saves it before logging out or disconnecting, so the stored
	 * state is already disabled when the logout request is made; the error fields are then cleared
	 * and observers notified.
	 */
	private void disableAccountInternal(Account account) {
		Log.d(LOG_TAG, "disableAccount() accountNickname==" + account.getStr(EAccSetting.Nickname));
		
		account.disable();

        mAccountsPersister.updateAccount(account);
        
		disableAccountInSuaInterface(account);

		account.setRegistrationErrorCode(0);
		account.setRegistrationErrorMessage("");

		fireOnAccountStatusChanged(account);
	}
	
    /**
     * Only SIP and XMPP types have a registration to release; accounts of other types are just
     * marked disabled.
     */
    private void disableAccountInSuaInterface(Account account) {
        if (account.getType() == EAccountType.Sip) {
            mRegManager.logoutAccount(account.getStr(EAccSetting.Nickname));
        } else if (account.getType() == EAccountType.Xmpp) {
            mRegManager.disconnectXmppAcc(account.getStr(EAccSetting.Nickname));
        }
    }
	
	/**
	 * Account is re-registered after its settings changed (it stays enabled):
	 * it is logged out and logged in again after a short delay.
	 * 
	 * @param account account to re-register
	 */
	private void reRegisterAccount(Account account) {
	    
        // Logs the account out at once, then repeats the enable checks and the login 50 ms later
        // on the main thread. A failing check disables the account and records the result; a
        // non-Success result at the end is sent as onAccountsChanged, with this account in
        // updatedAccounts. Only codes -5 and -3 get an error message on this path.
        mRegManager.logoutAccount(account.getStr(EAccSetting.Nickname));

		Threading.executeOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {

				// validation / check for mandatory fields
				EAccountResult result = EAccountResult.Success;
				EAccSetting missingMandatorySetting = account.getMissingMandatoryField();

				boolean allowEmptySIPPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
				if (missingMandatorySetting != null) {
					// hack - Particular case if allowEmptySIPPassword is enable and Password is empty
					if (account.getType() == EAccountType.Sip && missingMandatorySetting == EAccSetting.Password) {
						if (allowEmptySIPPassword == false) {
							result = EAccountResult.EmptyMandatoryField;
							EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatorySetting);
							disableAccountInternal(account); // disable it back
						}
					} else {
						result = EAccountResult.EmptyMandatoryField;
						EAccountResult.EmptyMandatoryField.setResultDetails(missingMandatorySetting);
						disableAccountInternal(account); // disable it back
					}
				} 

				// Matching is not enabled already
				for (Account acc: mAccountsPersister.getAccounts()) {
					if (acc.isEnabled() && acc.getId() != account.getId() && acc.isMatching(account)) {
						result = EAccountResult.NotUniqueUserDomain;
						disableAccountInternal(account);
					}
				}

				ILicenseCtrlActions licenceCtrl = mController.getLicenseCtrl().getEvents();
				String errorMsg = ""; // special message, which would be set if there is no cellular or no data channel

				// check if it's allowed to login - license check
				if (licenceCtrl.isLicensed()) {
					if (account.getType() == EAccountType.Sip) {
						int activationResult = mRegManager.loginAccount(account);

						if (activationResult < 0) {
							Log.e(LOG_TAG, "enableAccountInternal() - loginAcocunt in registeration manager failed: " + activationResult);
						}

						if (activationResult == -5) {
							if (mSettingsCtrl.genbandEnabled()) {
								errorMsg = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
							} else {
								errorMsg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
							}

							account.setAccountStatus(EAccountStatus.RegistrationFailed);
						} else if (activationResult == -3) {
							errorMsg = Utils.getResourceString("tThereIsNoDataChannel");
							account.setAccountStatus(EAccountStatus.RegistrationFailed);
						}

						// xmpp
					} else if (account.getType() == EAccountType.Xmpp) {
						SipStackManager.getInstance().getRegistrationManager().connectXmppAcc(account);
					}

					account.setRegistrationErrorCode(0);
					account.setRegistrationErrorMessage(errorMsg);

					fireOnAccountStatusChanged(account);
					result = EAccountResult.Success;

				} else {

					disableAccountInternal(account);
					result = EAccountResult.LicenseCheckFailed;
				}

				if (result != EAccountResult.Success) {
					AccountsChangeInfo changeInfo = new AccountsChangeInfo();
					changeInfo.result = result;
					changeInfo.updatedAccounts.add(account);
					fireOnAccountsChanged(changeInfo);
				}
			}
		}, 50);
	}
	
    /**
     * Each fire method wraps one observer callback in an INotificationAction handed to the base
     * class's notifyObserver.
     */
    private void fireOnAccountsChanged(final AccountsChangeInfo changes) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onAccountsChanged(changes);	
            }
        });
    }
    
    
    /**
     * A null primary is not announced.
     */
    private void fireOnPrimaryAccountChanged(final Account account) {
        if (account != null) {
            notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
                @Override
                public void execute(IAccountsCtrlObserver observer) {
                    observer.onPrimaryAccountChanged(account);	
                }
            });
        }
    }
    
    
    private void fireOnAccountStatusChanged(final Account account) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onAccountStatusChanged(account);	
            }
        });
    }
    
    
    private void fireOnVpnConnectionFailed(final int errorCode, final String errorMsg) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onVpnConnectionFailed(errorCode, errorMsg);	
            }
        });
    }
    
    
    private void fireOnAccountVMNumberChanged(final VoiceMail voiceMail) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onAccountVMNumberChanged(voiceMail);	
            }
        });
    }
    
    
    /**
     * True as soon as any changed setting belongs to the AccountsData group; an empty set gives
     * false.
     */
    private boolean isAccountSettingChanged(Set<ESetting> changedSettings) {
        boolean changed = false;
        ESetting[] accDataSettings = mSettingsCtrl.getSettingsByGroup(ESettingGroup.AccountsData);
        for (ESetting setting : accDataSettings) {
            if (changedSettings.contains(setting)) {
                changed = true;
                break;
            }
        }
        return changed;
    }
    
	
	/**
	 * Three mutually exclusive branches come first: account data changes reload accounts and
	 * re-init; otherwise an ImPresence toggle; otherwise a playback or QoS change re-initialises
	 * the SIP stack. The isBroadworksEnabled credential step after them runs whichever branch was
	 * taken.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
	    
	    // Just for debugging
	    {
	        // Builds a comma-separated list of setting names only for the log line; for example,
	        // two settings A and B give "A, B".
	        String changedSettingsStr = "";
	        for (ESetting setting : changedSettings) {
	            if (!changedSettingsStr.equals("")) {
	                changedSettingsStr += ", ";
	            }
	            changedSettingsStr += setting.getName();
	        }
	        Log.d(LOG_TAG, "Changed account settings: " + changedSettingsStr);
	    }
        
        if (isAccountSettingChanged(changedSettings)) {
            Log.d(LOG_TAG, "Account settings changed in application upgrade process or during provisioning.");
            
            // Accounts are reloaded from settings first and the stack re-initialised after;
            // observers hear only if the reload reported changes or a new primary.
            AccountsChangeInfo changes = mAccountsPersister.reloadAccounts();
            
            reInit();
            
            if (changes.hasChanges()) {
                fireOnAccountsChanged(changes);
            }
            
            if (changes.isPrimaryAccountChanged()) {
                fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
            }
            
	    } else if (changedSettings.contains(ESetting.ImPresence)) {
            // changing OFF / ON means Registration De-/Activate of this account
        	boolean newImPresence = mSettingsCtrl.getBool(ESetting.ImPresence);
            Log.d(LOG_TAG, "ImPresence is now " + newImPresence);
        	// Turning IM presence off: each enabled XMPP account publishes offline (unless
        	// FeaturePassivePresence is on) and is disabled, with EnabledBefore then set true so
        	// it can come back when presence is turned on. Enabled non-XMPP accounts with
        	// IsIMPresence only publish offline.
        	if (!newImPresence) {
        		// get active Accounts which are enabled -> offline
        		for (Account account : mAccountsPersister.getAccounts()) {
        			if (account.isEnabled())
        			{
            			Presence presence = new Presence(null, null);
            			presence.setStatus(Presence.EPresenceStatus.eOffline);
            			presence.setPresenceNote("");
        				// going offline for xmpp accounts means deregistering
        				if (account.getType() == EAccountType.Xmpp) {
        					if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))
        						mController.getPresenceCtrl().getEvents().updatePresence(presence, false);
        					disableAccount(account, false);
        					account.set(EAccSetting.EnabledBefore, true);
        				// else just presence offline
        				} else if (account.getBool(EAccSetting.IsIMPresence)) {
        					if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))
        						mController.getPresenceCtrl().getEvents().updatePresence(presence, false);
        				}
        			}
        		}
        	} else {
        		// get active Accounts, which are registered -> presence start
        		for (Account account : mAccountsPersister.getAccounts()) {
            		Presence presence;
        			// The presence to publish on re-enable: eConnected when genbandEnabled() is
        			// on, otherwise eAvailable, filled in from settings.
        			Presence.EPresenceStatus ePStatus = (mSettingsCtrl.genbandEnabled()
        					? Presence.EPresenceStatus.eConnected : Presence.EPresenceStatus.eAvailable);
        			presence = mController.getPresenceCtrl().getEvents().getPresenceFromSettings(ePStatus);
        			// re-enabled xmpp accounts means registering too, but in this case only IF 'EnabledBefore' was set
        			// (we need to distinguish a manual set offline/disabled account) 
        			if (!account.isEnabled() && account.getBool(EAccSetting.EnabledBefore)) {
            			// Only disabled accounts with EnabledBefore set are touched, so accounts
            			// disabled manually stay off. A re-enabled XMPP account that is not
            			// connected yet starts a retry sequence from counter 0, which polls until
            			// it connects before publishing presence.
            			if (account.getType() == EAccountType.Xmpp) {
            				account.enable();
            				account.set(EAccSetting.EnabledBefore, true);
            				enableAccount(account);
            				boolean connected = SipStackManager.getInstance().getRegistrationManager().isConnected(account.getStr(EAccSetting.Nickname)); 
            				if (connected) {
                    			if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))
                    				mController.getPresenceCtrl().getEvents().updatePresence(presence, false);
            				} else {
            					// not connected yet, retry the presence update until the xmpp account is connected
            					mPresenceUpdateCounter = 0;
            					startAccountAndPresenceUpdateProcess();
            				}
            			} else if (account.getBool(EAccSetting.IsIMPresence)) {
                			if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))
                				mController.getPresenceCtrl().getEvents().updatePresence(presence, false);
            			}
        			}
        		}
        	}
        } else if (changedSettings.contains(ESetting.PlaybackStream) || 
                changedSettings.contains(ESetting.QosRtpDscpValue) ||
                changedSettings.contains(ESetting.QosSipDscpValue) ||
                changedSettings.contains(ESetting.Qos)){
            // Any of these playback or QoS changes needs a full stack re-init; failures are only
            // logged.
            try {
                SipStackManager.getInstance().reInitialize();
            } catch (StackInitException e) {
                Log.e(LOG_TAG, "StackInitException!!!", e);
            }
        }
		
        // When either Xsi credential changes and both Xsi values are non-empty, those are used; if
        // either is empty, the stored provisioning pair replaces both. The account from
        // getBroadWorksAccount() is then changed with restart, so it re-registers if it is enabled
        // and the persister saw a difference.
        if(mSettingsCtrl.isBroadworksEnabled()) {
            String prefUsername = "", prefPassword = "";
            boolean updateBWAcc = false;
            if (changedSettings.contains(ESetting.BroadWorksXsiUsername) || changedSettings.contains(ESetting.BroadWorksXsiPassword)) {
                if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) && !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
                    prefUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
                    prefPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
                } else {
                    prefUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
                    prefPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
                }
                updateBWAcc = true;
            }

            if (updateBWAcc) {
                Account broadWorksAccount;
                try {
                    broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
                    broadWorksAccount.set(EAccSetting.BwUserName, prefUsername);
                    broadWorksAccount.set(EAccSetting.BwPassword, prefPassword);
                    changeAccount(broadWorksAccount, true);
                } catch (BroadWorksException e) {
                    Log.i(LOG_TAG, e.getMessage());
                }
            }
        }
	}
	

	/**
	 * Handles account status changes reported by the registration manager. The status and
	 * registration error are stored on the internal account instance and a change event is
	 * fired for GUI (and other) listeners.
	 */
	@Override
    public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int sdkStatus, int errorCode, String errorMessage) {
		Log.d(LOG_TAG, "onAccountStatusChanged() -  accountNickname=" + account.getStr(EAccSetting.UserName)
				+ " " + account.getStr(EAccSetting.Nickname) + ";"
						+ " oldAccountStatus=" + account.getAccountStatus() + ";"
								+ " newAccountStatus=" + newAccountStatus + ";"
										+ " errorCode=" + errorCode + ";"
												+ " errorMessage=" + errorMessage);

		// All updates land on the persister's instance found by id; callbacks for unknown ids are
		// dropped.
		Account internalAcc = mAccountsPersister.getAccount(account.getId());
		if (internalAcc == null) {
			Log.e(LOG_TAG, "onAccountStatusChanged() - internal account instance not found ( nickname: " + account.getStr(EAccSetting.Nickname) + ", id: " + account.getId() + " )");
			return;
		}

		// Once the caller's account is Deregistered, only a move to Unregistered is accepted; any
		// other late status is ignored.
		if (account.getAccountStatus() == EAccountStatus.Deregistered) {
			if (newAccountStatus != EAccountStatus.Unregistered) {
				Log.e(LOG_TAG, "onAccountStatusChanged() - race condition. Register happened after deregister. Ignore it");
				return;
			}
		}
		
		// this is just checking if the input account instance and the internal one are the same
		if ((internalAcc.getAccountStatus().isEnabled() != newAccountStatus.isEnabled() 
					// Case of deregister OR suspend Registration + disable/enable account pushNotification
					&&  newAccountStatus != EAccountStatus.Deregistered )) {
			// Reached when the reported status would flip the stored enabled/disabled state and is
			// not Deregistered. Such flips must go through enableAccount or disableAccount, so the
			// callback is dropped.
			Log.e(LOG_TAG, "onAccountStatusChanged() - this case is not expected, accountNickname=" + account.getStr(EAccSetting.Nickname) + "; "
					+ "oldAccountStatus=" + account.getAccountStatus() + ", newAccountStatus=" + newAccountStatus + " ;"
							+ "Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on");
			return;
		}

		// update points
		if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints)) {
			// support only Branded/Provisioned accounts
			if (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded
					|| account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned
					) {
				// Registered or RegisteredOutboundOnly starts a points fetch; any other status
				// clears Points, saves the account and announces the change.
				if (newAccountStatus == EAccountStatus.Registered
						|| newAccountStatus == EAccountStatus.RegisteredOutboundOnly
						) {
					Log.d(LOG_TAG, "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
					updateAccountPoints(account);
				} else {
					internalAcc.set(EAccSetting.Points, "");
					AccountsChangeInfo changes = mAccountsPersister.updateAccount(internalAcc);
					fireOnAccountsChanged(changes);
				}
			}
		}
		
		if (newAccountStatus == EAccountStatus.Registered) {
			// SeenRegistered is set once, at the first Registered status; after that, the 408
			// handling below no longer changes settings for this account.
			if (!account.getBool(EAccSetting.SeenRegistered)) {
		        account.set(EAccSetting.SeenRegistered, true);
		        changeAccount(account, false);
			}
			// Push registration is refreshed on every Registered status while FeaturePush and
			// PushRegistered are both on.
			if (mSettingsCtrl.getBool(ESetting.FeaturePush)
					&& mSettingsCtrl.getBool(ESetting.PushRegistered)
					) {
				mController.getPushCtrl().getEvents().registerToPushServer(false);
			}
			
			if(mSettingsCtrl.genbandEnabled()) {
			        
			}

			// BROADWORKS - get and store service data each time after sucessfully login
            if(mSettingsCtrl.isBroadworksEnabled()) {
                String bwUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
                String bwPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

                // if xsi creds are missed take the provisioning ones
                if (TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)) {
                    // Provisioning credentials stand in when either XSI value is empty. The
                    // BroadWorks account is then rewritten after every successful registration;
                    // it is re-registered only when that changed one of its values.
                    bwUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
                    bwPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
                }

                // On every Registered status, the account from getBroadWorksAccount() is changed
                // with restart and then all service data is reloaded.
                if (bwUsername != null && bwPassword != null) {
                    Account broadWorksAccount;
                    try {
                        broadWorksAccount = mSettingsCtrl.getBroadWorksAccount();
                        broadWorksAccount.set(EAccSetting.BwUserName, bwUsername);
                        broadWorksAccount.set(EAccSetting.BwPassword, bwPassword);
                        
                        // Trigger creation of BW account
                        changeAccount(broadWorksAccount, true);
                        
                        // Reload all the services data from BW API
                        mController.getBWServiceMgtCtrl().getEvents().reloadAllBroadWorksData();
                    } catch (BroadWorksException e) {
                        Log.i(LOG_TAG, e.getMessage());
                    }
                }
            }
		}
		
		if (newAccountStatus == EAccountStatus.RegistrationFailed) {
			// 403: retry with single register off
			if ((errorCode==403) && (account.getBool(EAccSetting.SingleReg))) {
				// After a 403 with SingleReg on, SingleReg is turned off and the account saved
				// without restart, so no re-registration is started here.
				account.set(EAccSetting.SingleReg, false);
				changeAccount(account, false);
				Log.d(LOG_TAG, "Trying with single register off before disabling account");
			}
			//check for 408
			else if ((errorCode == 408) && (!account.getBool(EAccSetting.SeenRegistered))) {
				// For a 408 before the account has ever registered, the connection type decides
				// which flag to clear: type 4 clears GlobalIP, any other non-zero type clears
				// GlobalIP3G, and 0 changes nothing. Each flag is cleared and saved only if it was
				// set.
				int connType = mRegManager.getConnectionType();
				if(connType == 4) {
					if(account.getBool(EAccSetting.GlobalIP)) {
						account.set(EAccSetting.GlobalIP, false);
						changeAccount(account, false);
					}
				}
				else if(connType != 0) {
					if(account.getBool(EAccSetting.GlobalIP3G)) {
						account.set(EAccSetting.GlobalIP3G, false);
						changeAccount(account, false);
					}
				}
			}
		}

		// Status, tag and error code are copied to the stored instance only after the steps above,
		// which read the caller's object. The message is translated from the SDK code and text by
		// getResourceStringForSDK.
		internalAcc.setAccountStatus(newAccountStatus);
		internalAcc.setAccountStatusTag(account.getAccountStatusTag());
		internalAcc.setRegistrationErrorCode(errorCode);
		Log.e(LOG_TAG, "raw error1: " + errorCode + "|" + errorMessage);
		String transStr = Utils.getResourceStringForSDK(errorCode, errorMessage);
        Log.e(LOG_TAG, "raw error2: " + transStr);

		internalAcc.setRegistrationErrorMessage(transStr);
        
		// A Registered status resets the voicemail counters and the waiting message before saving;
		// onMwiChange fills them in again.
		if (newAccountStatus == EAccountStatus.Registered) {
    		internalAcc.set(EAccSetting.NewVMCount, 0);
    		internalAcc.set(EAccSetting.SavedVMCount, 0);
            internalAcc.set(EAccSetting.MwiWaitingMsg, "");
		}
        
        // Saved before the status event, so listeners that read the persister see the new status.
        AccountsChangeInfo changes = mAccountsPersister.updateAccount(internalAcc);

		fireOnAccountStatusChanged(internalAcc);
        
		if (changes.isPrimaryAccountChanged()) {
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
	}
	
	/**
	 * Passed on to observers unchanged.
	 */
	@Override
	public void onVpnConnectionFailed(int errorCode, String errorMessage) {
		fireOnVpnConnectionFailed(errorCode, errorMessage);
	}

	/**
	 * The controller serves as its own actions interface.
	 */
	@Override
    public IAccountsCtrlActions getEvents() {
        return this;
    }

	
    /**
     * Empty string returned whenever the points request or its parsing fails.
     */
    private static final String RESULT_ERROR = "";

	/**
	 * Post user name and password in order to get Phytter points
	 * 
	 * @param username
	 * @param password
	 * @return points 
	 */
	public String getPhytterPoints(String username, String password) {
		
		String phytterBalanceUrl = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);
		
		Log.d(LOG_TAG, "getPhytterPoints() called, Phytter server URL = " + phytterBalanceUrl);
		
		CpcHttpConnection connection = null;
		
		String points = RESULT_ERROR;
		
		// Used for both the connect and the read timeout. This call blocks; in this file it runs
		// from UpdateAccountPointsAsyncTask's doInBackground.
		int timeout = 10 * 1000; // ms

		try {
			URL url = new URL(phytterBalanceUrl);

			String params = null;
			
			// Credentials are sent as a form-encoded body only when a user name is present;
			// otherwise the POST carries no body.
			if (!TextUtils.isEmpty(username)) {
				HashMap<String, String> paramsMap = new HashMap<String, String>(2);
				paramsMap.put("username", username);
				paramsMap.put("password", password);
				params = HttpBasicUtility.getQuery(paramsMap);
			}

			// try connecting
			connection = Factories.getHttpClientFactory().newHttpConnection(url);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoInput(true);

			// The body is written before the response code is read, so it goes out with the
			// request.
			if (params != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				HttpBasicUtility.writeToOutputStream(connection.getOutputStream(), params);
			}
			
			connection.connect();

			int statusCode = connection.getResponseCode();
			// if fails, return empty points
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Log.e(LOG_TAG, "getPhytterPoints() - Unable to connect to server, status code = " + statusCode);
				return RESULT_ERROR;
			}

			// fetch points
			
			points = readPhytterPoints(connection.getInputStream());
			
		} catch (Exception e) {
			// A malformed URL, an I/O error or any other exception leaves points empty.
			Log.e(LOG_TAG, "getPhytterPoints() - Error performing HTTP POST request", e);
			
		} finally {
			if (connection != null) {
				connection.disconnect();
			}	
		}
		
		return points;
	}
	
	/**
	 * Parse input stream into points string
	 * 
	 * @param inputStream
	 * @return points, or an empty string on error
	 */
	private String readPhytterPoints(InputStream inputStream) {
		
		String result = RESULT_ERROR;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			// Only the first line is read, and parsing then printing it normalises the value:
			// "0042" becomes "42". "42 " or any non-number throws NumberFormatException; an empty
			// stream gives null, which parseInt also rejects. Both cases return empty.
			String resultStr = reader.readLine();
			
			int resultInt = Integer.parseInt(resultStr);
			result = Integer.toString(resultInt);
			
		} catch (IOException e) {
			Log.e(LOG_TAG, "readPhytterPoints - Error reading phytter points balance form server", e);
		
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "readPhytterPoints - Error parsing phytter points to integer", e);
		}
		
		
		Log.d(LOG_TAG, "readPhytterPoints() result = " + result);
		
		return result;
	}

	
	/**
	 * Fetches points on a background thread, then saves them and notifies observers on the main
	 * thread in onPostExecute; only the first Account argument is used.
	 */
	private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account> {
		@Override
		protected Account doInBackground(Account... params) {
			Account acc = params[0];
			
			String points = getPhytterPoints(acc.getStr(EAccSetting.UserName), acc.getStr(EAccSetting.Password));
			
			acc.set(EAccSetting.Points, points);
			return acc;
		}
		
		@Override
		protected void onPostExecute(Account result) {
			result.applyChanges();
			AccountsChangeInfo changes = mAccountsPersister.updateAccount(result);
			fireOnAccountsChanged(changes);
		}
	}
	
	
	
    /**
     * One shared Runnable is posted by the retry loop, so onDestroyCtrl can remove any pending
     * retry with removeCallbacks.
     */
    private final Runnable mAccountAndPresenceUpdateRunnable = new Runnable() {
        @Override
        public void run() {
        	startAccountAndPresenceUpdateProcess();
        }
    };

    /**
     * Start background process for presence update after accounts registration
     */
    private void startAccountAndPresenceUpdateProcess() {
    	boolean updatePresence = false;
    	boolean tryAgain = false;
    	
    	Presence.EPresenceStatus presenceStatus = Presence.EPresenceStatus.eUnknown;
    	// A failure reading the current presence counts as eUnknown, which allows the update.
    	try {
    	    presenceStatus = mController.getPresenceCtrl().getEvents().getPresence().getStatus();
    	} catch (Exception e) {
            presenceStatus = Presence.EPresenceStatus.eUnknown;
    	}
    	
    	// only update presence if there is no presence set yet (unknown or offline)
    	if ((presenceStatus == Presence.EPresenceStatus.eUnknown) 
    			|| (presenceStatus == Presence.EPresenceStatus.eOffline)) {
	    	// Stops at the first enabled account ready for presence: a connected XMPP account, or
	    	// a non-XMPP account with IsIMPresence. An enabled XMPP account that is not connected
	    	// yet only sets tryAgain; disabled accounts are ignored.
	    	for (Account account : mAccountsPersister.getAccounts()) {
	    		if (account.isEnabled()) {
	    			if (account.getType() == EAccountType.Xmpp) {
	    				boolean connected = SipStackManager.getInstance().getRegistrationManager().isConnected(account.getStr(EAccSetting.Nickname)); 
	    				if (connected) {
	    					updatePresence = true;
	    					break;
	    				} else {
	    					tryAgain = true;
	    				}
	    			} else if (account.getBool(EAccSetting.IsIMPresence)) {
	    				updatePresence = true;
	    				break;
	    			}
	    		}
	    	}
    	}
    	if (updatePresence) {
	    	Presence.EPresenceStatus status = (mSettingsCtrl.genbandEnabled() ? Presence.EPresenceStatus.eConnected : Presence.EPresenceStatus.eAvailable);
	        Presence presence = 
	        		mController.getPresenceCtrl().getEvents().getPresenceFromSettings(status);
	
	        if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))
	            mController.getPresenceCtrl().getEvents().updatePresence(presence, false);
    	} else if (tryAgain) {
    		// repeat process max. 10 times, each iteration is delayed by a further 0.5 seconds 
			mPresenceUpdateCounter++;
			// Attempt n waits n times 500 ms: 500, 1000, up to 5000 ms, which is 27,500 ms in
			// total across the ten retries.
			if (mPresenceUpdateCounter <= 10) {
				mPresenceUpdateHandler.postDelayed(mAccountAndPresenceUpdateRunnable, mPresenceUpdateCounter * PRESENCE_UPDATE_INTERVAL_MS);
			} else {
				Log.d(LOG_TAG, "Unable to update presence after 10 attempts");
			}
    	}
    }

	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaverMode;
	}
	
	@Override
	public boolean getEnteringBatterySaver() {
		return mEnteringBatterySaverMode;
	}
	
	
	/**
	 * Enters battery saver (not forced) when shouldGoToBatterySaverMode allows it; otherwise exits
	 * only while it is active and the app is not flagged as background. Because enterBatterySaver
	 * sets that flag, this method cannot exit after an enter; exitBatterySaver must be called
	 * directly.
	 */
	@Override
	public void updateBatterySaverStatus() {
        if (shouldGoToBatterySaverMode(false)) {
            enterBatterySaver(false);
        } else if (mInBatterySaverMode && !mAppIsInBackground) {
            exitBatterySaver();
        }
	}
	
	/**
	 * After a delay the accounts and Genband friends are logged out/unsubscribed
	 * because of Battery Saver Mode
	 * @param force: enter battery saver mode regardless of screen and application state
	 */
	@Override
	public void enterBatterySaver(boolean force) {
	    Log.d(LOG_TAG, "enterBatterySaver");

	    mAppIsInBackground = true;

	    //prevent register/unregister loop
	    long time = new Date().getTime();
	    // Keeps enter and exit at least 5000 ms apart. Example: last action at 10,000 ms and now
	    // 12,000 ms gives delay max(0, 15,000 - 12,000) = 3,000 ms; at 15,000 ms or later the
	    // delay is 0. The new time is stored now, even though the work runs later.
	    long delay = Math.max(0, mLastBatterySaverAction + 5000 - time); //Only 1x register/unregister in the last 5 seconds
	    mLastBatterySaverAction = time;
	    // Removing every queued callback means this enter cancels a pending exit, and
	    // exitBatterySaver does the same to a pending enter.
	    mBatterySaverHandler.removeCallbacksAndMessages(null);
	    mBatterySaverHandler.postDelayed(new Runnable() {
	        @Override
            public void run() {
	            Log.d(LOG_TAG, "enterBatterySaver: Unregister");

	            //only register after leaving battery saver mode
	            if (shouldGoToBatterySaverMode(force)) {
	                // The entering flag is set only if battery saver still applies when the
	                // delayed work runs; friend unsubscription and XMPP hibernation below run
	                // either way, with force passed on.
	                mEnteringBatterySaverMode = true;
	            }

	            unsubscribeAllGenbandFriends(force);
	            mRegManager.setXmppAccsHibernationState(true, force);

	            //Don't unregister sip account if xmpp still in deregistered state
	            for (Account acc : mAccountsPersister.getAccounts()) {
                    // Any Deregistered account ends the work here, before SIP accounts are logged
                    // out.
                    if (acc.getAccountStatus() == EAccountStatus.Deregistered) {
                        return;
                    }
                }

                unregisterAccounts(force);
	        }
	    }, delay);
	}




    /**
	 * Registers all xmpp accounts and all sip accounts if the regManager isn't in deregistered state
	 */
	@Override
	public void exitBatterySaver() {
	    Log.d(LOG_TAG, "exitBatterySaver");

        mAppIsInBackground = false;

	    //prevent register/unregister loop
        long time = new Date().getTime();
        long delay = Math.max(0, mLastBatterySaverAction + 5000 - time); //Only 1x register/unregister in the last 5 seconds
        mLastBatterySaverAction = time;
        mBatterySaverHandler.removeCallbacksAndMessages(null);
        mBatterySaverHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "exitBatterySaver: Register");
                // Order on exit: clear the entering flag, log accounts back in, wake XMPP accounts
                // with force true, then resubscribe friends.
                mEnteringBatterySaverMode = false;
                registerAccounts();
                mRegManager.setXmppAccsHibernationState(false, true);
                subscribeAllGenbandFriends();
            }
        }, delay);
	}
	
	
	/**
	 * Helper function for register all accounts
	 */
    private void registerAccounts() {
        // If the registration manager reports itself deregistered, only the flag is cleared and
        // nothing logs in. Otherwise login happens when battery saver is active, or when the mode
        // is Always or MobileNetwork; the 3-second check timer is cancelled first so it cannot log
        // out again.
        synchronized (mInBatterySaverMode) {
            Log.d(LOG_TAG, "registerAccounts");
            if (SipStackManager.getInstance().getRegistrationManager().getIsDeregistered()) {
                mInBatterySaverMode = false;
            } else {
                EBatterySaverMode batterySaverMode = (EBatterySaverMode)mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);

                if (mInBatterySaverMode || 
                    batterySaverMode == EBatterySaverMode.Always ||
                    batterySaverMode == EBatterySaverMode.MobileNetwork) {

                    Log.d(LOG_TAG, "registerAccounts: Login all accounts");
                    mBatterySaverTimer.cancel();
                    mInBatterySaverMode = false;
                    SipStackManager.getInstance().getRegistrationManager().loginAllActive();
                }
            }
        }
    }

    /**
     * Helper function for unregister all accounts
     */
    private void unregisterAccounts(final boolean force) {
        synchronized (mInBatterySaverMode) {
            Log.d(LOG_TAG, "unregisterAccounts");
            
            // Logs out now if battery saver applies and no call is active or ringing; a second
            // check is scheduled either way.
            if (checkForUnregisterAccounts(force)) {
                Log.d(LOG_TAG, "unregisterAccounts: Logout all accounts");
                mInBatterySaverMode = true;
                SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
            }

            // Replacing the timer is required because a cancelled java.util.Timer rejects new
            // tasks.
            mBatterySaverTimer.cancel();
            mBatterySaverTimer = new Timer();
            mBatterySaverTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    synchronized (mInBatterySaverMode) {
                        Log.d(LOG_TAG, "unregisterAccounts (Background Thread)");
                        // After 3 s, if the conditions still hold and every enabled SIP account
                        // reports registered, logout is issued again; an empty SIP list counts as
                        // all registered. A single unregistered account skips the repeat.
                        if (checkForUnregisterAccounts(force)) {
                            // Check if all accounts have correct state
                            List<Account> accounts;
                            boolean registered = true;

                            accounts = getEnabledAccounts(EAccountType.Sip);
                            for (Account acc : accounts) {
                                if (registered && acc.isRegistered()) {
                                    registered = true;
                                } else {
                                    registered = false;
                                }
                                Log.d(LOG_TAG, "unregisterAccounts (Background Thread): Account: " + acc.getStr(EAccSetting.AccountName) +
                                        " Registered:" + acc.isRegistered());
                            }

                            if (registered) {
                                Log.d(LOG_TAG, "unregisterAccounts (Background Thread): Logout all accounts");
                                mInBatterySaverMode = true;
                                SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
                            }
                        }
                    }
                }
            }, 3000); // Check in 3 seconds if accounts are unregistered. Unregistering is a asynchronous process
        }
    }

    /**
     * Helper function to check if the accounts should be unregistered because of Battery Saver Mode options
     * @return true if battery saver mode should be entered
     */
    private boolean shouldGoToBatterySaverMode(boolean force) {
        EBatterySaverMode batterySaverMode = (EBatterySaverMode)mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);

        //check for "Mobile Network" setting and current network state
        boolean cellServiceReady = true;
        // If reading cell readiness throws, the default true is kept.
        try {
            cellServiceReady = mController.getNetworkCtrl().getEvents().isCellServiceReady();
        } catch (Exception e) { }

        // Battery saver applies when the mode is Always, or MobileNetwork while cell service is
        // ready, and in addition force is set, the screen is off or the app is in the background.
        // Example: mode MobileNetwork with cell service not ready gives false even when force is
        // true.
        return (batterySaverMode == EBatterySaverMode.Always ||
                (batterySaverMode == EBatterySaverMode.MobileNetwork && cellServiceReady)) &&
               (force || !Utils.isScreenOn() || ApplicationState.get().isBackground());
    }

    /**
     * Helper function to check if the accounts can be unregistered at the current state, e.g. a call is in progress or incoming
     * @return true if the accounts can be unregistered
     */
    private boolean checkForUnregisterAccounts(boolean force) {
        //Don't unregister if not in battery saver mode
        boolean shouldGoToBatterySaverMode = shouldGoToBatterySaverMode(force);
        if (!shouldGoToBatterySaverMode) {
            return false;
        }

        //check if accounts should be unregistered
        boolean incomingCallInProgress = false;
        // A failure reading the incoming-call state counts as no incoming call.
        try {
            incomingCallInProgress = mController.getPhoneCtrl().getEvents().isIncomingCallInProgress();
        } catch (Exception e) { }

        // Unregister accounts only when no call is active
        int callCount = 0;
        // Without phone events, the call count stays 0.
        if (mController.getPhoneCtrl().getEvents() != null) {
            callCount = mController.getPhoneCtrl().getEvents().getCallCount();
        }
        // shouldGoToBatterySaverMode is already known to be true here; unregistering also needs
        // zero calls and no incoming call.
        boolean shouldUnregister = (callCount == 0) && 
        						!incomingCallInProgress && 
        						shouldGoToBatterySaverMode;
        
        return shouldUnregister;
    }


	/**
	 * Resubscribes only when genbandEnabled() is on and the friend list was unsubscribed while in
	 * the background.
	 */
	private void subscribeAllGenbandFriends() {
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents mGenbandContactCtrl = mController.getGenbandContactCtrl().getEvents();
			if (mGenbandContactCtrl.getAllFriendsUnsubscribedInBackground()) {
			    Log.d(LOG_TAG, "subscribeAllGenbandFriends");
				mGenbandContactCtrl.subscribeFriendList();
			}
		}
	}
	
	
	/**
	 * Unsubscribe all Presence Watchers for Genband
	 */
	@Override
	public void unsubscribeAllGenbandFriends(boolean force) {
		// Unsubscribes only once: it is skipped if the list is already unsubscribed in the
		// background, and it needs force or the app in the background.
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents mGenbandContactCtrl = mController.getGenbandContactCtrl().getEvents();
			if (!mGenbandContactCtrl.getAllFriendsUnsubscribedInBackground() && 
					(force || ApplicationState.get().isBackground())) {
			    Log.d(LOG_TAG, "unsubscribeAllGenbandFriends");
				mGenbandContactCtrl.unsubscribeFriendList(false);
			}
		}
	}

	/**
	 * Writes IsPushActive on the stored instance found by id; getAccountsWithActivePush reads it
	 * for disabled accounts.
	 */
	@Override
	public void updateAccountPushState(Account account, boolean state) {
		Account acc = mAccountsPersister.getAccount(account.getId());
		if (acc != null) {
			acc.set(EAccSetting.IsPushActive, state);			
			mAccountsPersister.updateAccount(acc);
		}
		else {
			Log.d(LOG_TAG, "updateAccountPushState - account \"" + account.getStr(EAccSetting.Nickname) + "\" not found!");
		}
	}

	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		Log.d(LOG_TAG, "getAccountsWithActivePWA() called.");

		// Enabled accounts that have both GenbandAccEnablePresenceWatcher and
		// GenbandAccEnablePersonalAddressBook on.
		List<Account> result = mAccountsPersister.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account account) {
				return account.isEnabled()
						&& account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher)
						&& account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
			}
		});
		sortAccounts(result);
		
        return result;
	}

	/**
	 * Created on the first getAccountsProvider call and destroyed in onDestroyCtrl; one instance
	 * serves every caller in between.
	 */
	private AccountsProvider mAccountsProvider = null;

	@Override
	public IAccountsProvider getAccountsProvider() {
		if (mAccountsProvider == null) {
			mAccountsProvider = new AccountsProvider();
		}
		return mAccountsProvider;
	}

	/**
	 * Listens to this controller as an IAccountsCtrlObserver and re-broadcasts a subset of events
	 * to its own IAccountsProviderObserver list through a SyncObservableDelegate. It attaches
	 * itself in the constructor, so it receives events from creation until destroy.
	 */
	class AccountsProvider implements IObservable<IAccountsProviderObserver>, IAccountsProvider, IAccountsCtrlObserver {

		private SyncObservableDelegate<IAccountsProviderObserver> mObservableAdapter;

		AccountsProvider() {
			mObservableAdapter = new SyncObservableDelegate<IAccountsProviderObserver>();
			AccountsCtrl.this.attachObserver(this);
		}

		/**
		 * Filtered and sorted the same way as the controller's getAccounts(filter).
		 */
		@Override
		public @NonNull List<Account> getAccounts(@NonNull IAccountsFilter filter) {
			return AccountsCtrl.this.getAccounts(filter);
		}

		void destroy() {
			AccountsCtrl.this.detachObserver(this);
		}

		@Override
		public void onAccountStatusChanged(final Account account) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountStatusChanged(account);
				}
			});
		}

		/**
		 * Provider observers have no primary-account callback, so a primary change arrives as
		 * onAccountsChanged with a fresh AccountsChangeInfo in which only primaryAccountChanged is
		 * set.
		 */
		@Override
		public void onPrimaryAccountChanged(final Account primaryAccount) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					AccountsChangeInfo info = new AccountsChangeInfo();
					info.primaryAccountChanged = true;
					observer.onAccountsChanged(info);
				}
			});
		}

		@Override
		public void onAccountsChanged(final AccountsChangeInfo changes) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountsChanged(changes);
				}
			});
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail voiceMail) {
			// not forwarded to provider observers
		}

		@Override
		public void onVpnConnectionFailed(int errCode, String msg) {
			// not forwarded to provider observers
		}

		@Override
		public void attachObserver(@NonNull IAccountsProviderObserver observer) {
			mObservableAdapter.attachObserver(observer);
		}

		@Override
		public void detachObserver(@NonNull IAccountsProviderObserver observer) {
			mObservableAdapter.detachObserver(observer);
		}

		@Override
		public void notifyObserver(INotificationAction<IAccountsProviderObserver> action) {
			mObservableAdapter.notifyObserver(action);
		}
	}

}
