/*
 * Keeps a local cache of a user's BroadWorks service settings (call forwarding always, busy and no
 * answer, do not disturb, remote office, simultaneous ring personal, BroadWorks Anywhere) and
 * reads and writes them through BroadWorksConnectionManager, using the account credentials and XSI
 * server from the settings controller. A full reload first fetches the list of services the server
 * offers for the user. Then, on a second worker thread, it loads only the services in that list,
 * and it asks the comm log and contact controllers to reload. Every network call runs on its own
 * new Thread and stores its result in the shared fields, while observer events and toast messages
 * are posted to the main thread. Getters hand out clones of the cached objects, and setters
 * replace the cache only after the server accepts the change. A provisioning login that yields
 * credentials starts a reload, and a logout clears the cached objects.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own actions interface, since getEvents returns this, and listens to settings and
 * provisioning events. It also implements the accounts observer callbacks, all of which are empty
 * here.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> 
                                    implements IBWServiceMgtCtrlActions, IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver {
    private static final String TAG = BWServiceMgtController.class.getSimpleName();
    
    /**
     * Window in milliseconds after a successful enterprise call during which
     * isEnterpriseCallTimePeriod reports true. With 5000, a check 3000 ms after the call passes
     * and a check 6000 ms after it fails.
     */
    private static long ENTERPRISE_CALL_TIME_PERIOD = 5000; // 5 seconds.

    private Context              mContext;
    /**
     * Root controller used to reach the provisioning, network, accounts, comm log and contact
     * controllers; set in onStartCtrl.
     */
    private IController          mController;
    /**
     * Settings controller events, captured in onStartCtrl. Every load, set and call reads the
     * BroadWorks account and the XSI server through it, so onStartCtrl must run before any of
     * them.
     */
    private ISettingsCtrlActions mSettingsUiCtrl;
    /**
     * Services the server reports for the user. It starts empty, so every isXxxSupported check
     * returns false until loadAvailableServices has finished successfully.
     */
    private List<Service>        mAvailableServices = new ArrayList<Service>();
    /**
     * Cached service objects, one field per service. Null means not loaded yet, not in the service
     * list, cleared, or the last load failed. Worker threads write these fields and the getters
     * read them from the caller's thread.
     */
    private CallForwardingAlways mCallForwardingAlways = null;
    private CallForwardingBusy mCallForwardingBusy = null;
    private CallForwardingNoAnswer mCallForwardingNoAnswer = null;
    private DoNotDisturb mDoNotDisturb = null;
    private RemoteOffice mRemoteOffice = null;
    private SimultaneousRingPersonal mSimultaneousRingPersonal = null;
    private BroadWorksAnywhere mBroadWorksAnywhere = null;
    /**
     * Time in milliseconds of the last successful enterprise call. It is -1 when there is none or
     * when isEnterpriseCallTimePeriod has already consumed it.
     */
    private long mLastEnterpriseCallTime = -1;
    
    /**
     * Stores the context and controller, and subscribes to provisioning events only when
     * BroadWorks is enabled. onSettingsChanged attaches or detaches later when that setting
     * changes.
     */
    @Override 
    public void onStartCtrl(IController aController, Context aContext) {
        mContext = aContext;
        mController = aController;
        mSettingsUiCtrl = aController.getSettingsCtrl().getEvents();
        if (mSettingsUiCtrl.isBroadworksEnabled()) {
            mController.getProvisioningCtrl().getObservable().attachObserver(this);
        }
    }

    @Override 
    public void onReadyCtrl() {}

    @Override 
    public void onDestroyCtrl() {}

    @Override
    public IBWServiceMgtCtrlActions getEvents() 
    {
        return this;
    }

    /**
     * Does a case-insensitive linear search of mAvailableServices by name; for example "do not
     * disturb" matches a service named "Do Not Disturb". aServiceName must not be null, because
     * toLowerCase is called on it directly. Returns false while the list is empty.
     */
    @Override
    public boolean isServiceSupported(String aServiceName) {
        String serviceNameLowerCase = aServiceName.toLowerCase();
        
        for (Service service : mAvailableServices) {
            if (service.getName().toLowerCase().equals(serviceNameLowerCase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both call log checks are plain name lookups in the available-services list, so they stay
     * false until that list has loaded.
     */
    @Override
    public boolean isEnhancedCallLogsSupported() {
        return isServiceSupported("Enhanced Call Logs");
    }

    @Override
    public boolean isBasicCallLogsSupported() {
        return isServiceSupported("Basic Call Logs");
    }

    /**
     * Entry point for a full reload. It returns at once, because the work runs on the thread that
     * loadAvailableServices starts.
     */
    @Override
    public void reloadAllBroadWorksData() {
        loadAvailableServices();
    }

    /**
     * Fetches the service list on a new thread. Then, on that same thread, it calls
     * onAvailableServicesLoaded, so the per-service loads that follow see the fresh list.
     */
    private void loadAvailableServices() {
        Runnable loadAvailableServicesRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Account account =  mSettingsUiCtrl.getBroadWorksAccount();
                    // Replaces the field with the list the server returns instead of filling the
                    // existing list.
                    mAvailableServices = BroadWorksConnectionManager.loadAvailableServices(
                                                                                account.getStr(EAccSetting.BwUserName),
                                                                                account.getStr(EAccSetting.Domain),
                                                                                account.getStr(EAccSetting.BwPassword),
                                                                                mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                } catch (BroadWorksException bwExc) {
                    Log.w(TAG, bwExc.getMessage());
                    // On failure the current list is emptied. This turns every isXxxSupported
                    // check false, so the reload that follows loads no service objects.
                    mAvailableServices.clear();                    
                }
                // Runs whether or not the load failed, so observers still get onDataChanged and
                // onReloadDataFinished from reloadData even when no services are known.
                onAvailableServicesLoaded();
            }
        };
        // Each reload starts a fresh named thread, and the caller does not wait for it.
        Thread loadAvailableServicesThread = new Thread(loadAvailableServicesRunnable, "LoadAvailableServicesThread");
        loadAvailableServicesThread.start();
    }
    
    /**
     * Runs on the service-list thread. reloadData only clears the cache, starts its own thread and
     * returns, so the comm log and contact reloads below are requested while the service objects
     * may still be loading. The comm log reload happens only when the enterprise call log setting
     * is on; contacts are reloaded every time.
     */
    private void onAvailableServicesLoaded() {
        // Reload all data.
        reloadData();
        
        // Reload BW CommLog and contact data.
        if (mSettingsUiCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
            mController.getBroadWorksCommLogCtrl().getEvents().reloadCommLogData();
        }
        mController.getBWContactCtrl().getEvents().reloadContactData();
    }
    
    /**
     * Clears the cache synchronously on the calling thread, then loads each supported service in a
     * fixed order on a new thread. Each doLoad method catches its own BroadWorksException. As a
     * result, one failing service leaves only its own field null and the rest still load, and the
     * outer handler covers exceptions raised elsewhere in the block.
     */
    private void reloadData() {
        clearData();
        Runnable reloadAllBroadWorksDataRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The account is fetched once and shared by every load in this pass.
                    Account account =  mSettingsUiCtrl.getBroadWorksAccount();
                    if (isBroadWorksAnywhereSupported()) {
                        doLoadBroadWorksAnywhere(account);
                    }
                    if (isCallForwardingAlwaysSupported()) {
                        doLoadCallForwardingAlways(account);
                    }
                    if (isCallForwardingBusySupported()) {
                        doLoadCallForwardingBusy(account);
                    }
                    if (isCallForwardingNoAnswerSupported()) {
                        doLoadCallForwardingNoAnswer(account);
                    }
                    if (isDoNotDisturbSupported()) {
                        doLoadDoNotDisturb(account);
                    }
                    if (isRemoteOfficeSupported()) {
                        doLoadRemoteOffice(account);
                    }
                    if (isSimultaneousRingPersonalSupported()) {
                        doLoadSimultaneousRingPersonal(account);
                    }
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    // When the network controller reports no connection, the exception text is
                    // replaced with the no-network resource string. The toast then shows the
                    // loading-failed text, a newline, and that string.
                    if (mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
                        msg = Utils.getResourceString("tNoDataNetworkAvailable");
                    }
                    showMessage(Utils.getResourceString("tBroadWorksServiceManagementLoadingFailed") + "\n" + msg);
                }
                // Both events are posted to the main thread after every pass, success or failure,
                // and onDataChanged is queued before onReloadDataFinished.
                fireOnDataChanged();
                fireOnReloadDataFinished();
            }
        };
        Thread reloadAllBroadWorksDataThread = new Thread(reloadAllBroadWorksDataRunnable, "ReloadAllBroadWorksDataThread");
        reloadAllBroadWorksDataThread.start();
    }

    /**
     * Nulls every cached service object, so each getter returns null until the next load. The
     * services list itself is left as it is.
     */
    private void clearData() {
        mCallForwardingAlways = null;
        mCallForwardingBusy = null;
        mCallForwardingNoAnswer = null;
        mDoNotDisturb = null;
        mRemoteOffice = null;
        mSimultaneousRingPersonal = null;
        mBroadWorksAnywhere = null;

    }

    /**
     * Android toasts need a thread with a looper, so the message is posted to the main thread;
     * callers may invoke this from any worker thread.
     */
    private void showMessage(final String a_message) {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, a_message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    //BEGIN BroadWorks Anywhere service
    private void doLoadBroadWorksAnywhere(final Account a_account) {
        // Loads into the cached field. On failure the field is set back to null and the error is
        // logged and toasted, and no exception leaves the method, so reloadData carries on with
        // the next service. The doLoad methods below follow the same pattern, each with its own
        // field and message key.
        try {
            mBroadWorksAnywhere 
                = BroadWorksConnectionManager.loadBroadWorksAnywhere(
                                                        a_account.getStr(EAccSetting.BwUserName),
                                                        a_account.getStr(EAccSetting.Domain),
                                                        a_account.getStr(EAccSetting.BwPassword),
                                                        mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mBroadWorksAnywhere = null;
            showMessage(Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + msg);
        }
    }
    //END BroadWorks Anywhere service

    //BEGIN Call Forwarding Always service
    private void doLoadCallForwardingAlways(final Account a_account) {
        // A failed Call Forwarding Always load nulls mCallForwardingAlways and shows the message
        // for that service.
        try {
            mCallForwardingAlways
                = BroadWorksConnectionManager.loadCallForwardingAlways(
                                                   a_account.getStr(EAccSetting.BwUserName),
                                                   a_account.getStr(EAccSetting.Domain),
                                                   a_account.getStr(EAccSetting.BwPassword),
                                                   mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mCallForwardingAlways = null;
            showMessage(Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n" + msg);
        }
    }
    //END Call Forwarding Always service

    //BEGIN Call Forwarding Busy service
    private void doLoadCallForwardingBusy(final Account a_account) {
        // A failed Call Forwarding Busy load leaves mCallForwardingBusy null, while the other
        // services in the same pass still load.
        try {
            mCallForwardingBusy
                = BroadWorksConnectionManager.loadCallForwardingBusy(
                                                   a_account.getStr(EAccSetting.BwUserName),
                                                   a_account.getStr(EAccSetting.Domain),
                                                   a_account.getStr(EAccSetting.BwPassword),
                                                   mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mCallForwardingBusy = null;
            showMessage(Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n" + msg);
        }
    }
    //END Call Forwarding Busy service
    
    //BEGIN Call Forwarding No Answer service
    private void doLoadCallForwardingNoAnswer(final Account a_account) {
        // A failed Call Forwarding No Answer load nulls its field, and getCallForwardingNoAnswer
        // then returns null.
        try {
            mCallForwardingNoAnswer
                = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
                                                   a_account.getStr(EAccSetting.BwUserName),
                                                   a_account.getStr(EAccSetting.Domain),
                                                   a_account.getStr(EAccSetting.BwPassword),
                                                   mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mCallForwardingNoAnswer = null;
            showMessage(Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n" + msg);
        }
    }
    //END Call Forwarding No Answer service
    
    //BEGIN Do Not Disturb service
    private void doLoadDoNotDisturb(final Account a_account) {
        // Loads Do Not Disturb with the same four credentials as the other services, reading the
        // XSI server at call time.
        try {
            mDoNotDisturb 
                = BroadWorksConnectionManager.loadDoNotDisturb(
                                                   a_account.getStr(EAccSetting.BwUserName),
                                                   a_account.getStr(EAccSetting.Domain),
                                                   a_account.getStr(EAccSetting.BwPassword),
                                                   mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mDoNotDisturb = null;
            showMessage(Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n" + msg);
        }
    }
    //END Do Not Disturb service

    //BEGIN Remote Office service
    private void doLoadRemoteOffice(final Account a_account) {
        // A failed Remote Office load logs a warning, nulls the field and toasts the Remote Office
        // loading-failed text.
        try {
            mRemoteOffice
                = BroadWorksConnectionManager.loadRemoteOffice(
                                                   a_account.getStr(EAccSetting.BwUserName),
                                                   a_account.getStr(EAccSetting.Domain),
                                                   a_account.getStr(EAccSetting.BwPassword),
                                                   mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mRemoteOffice = null;
            showMessage(Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n" + msg);
        }
    }
    //END Remote Office service
    
    //BEGIN Simultaneous Ring Personal service
    private void doLoadSimultaneousRingPersonal(final Account a_account) {
        // A failed Simultaneous Ring Personal load nulls its field; the message key for this
        // service is the simultaneous ring one.
        try {
            mSimultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
                                                      a_account.getStr(EAccSetting.BwUserName),
                                                      a_account.getStr(EAccSetting.Domain),
                                                      a_account.getStr(EAccSetting.BwPassword),
                                                      mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
        } catch (BroadWorksException bwe) {
            String msg = bwe.getLocalizedMessage();
            Log.w(TAG, msg);
            mSimultaneousRingPersonal = null;
            showMessage(Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n" + msg);
        }
    }
    //END Simultaneous Ring Personal service
    
    @Override
    public boolean isBroadWorksAnywhereSupported() {
        // The string must match the name the server reports, apart from letter case.
        return isServiceSupported("BroadWorks Anywhere");
    }

    /**
     * Returns clone() of the cached object rather than the field itself, or null when nothing is
     * cached.
     */
    @Override
    public BroadWorksAnywhere getBroadWorksAnywhere() {
        return (mBroadWorksAnywhere != null ? mBroadWorksAnywhere.clone() : null);
    }

    /**
     * The account is read on the caller's thread and the XSI server on the worker thread. Errors
     * from the server are caught on the worker thread and shown as a toast. In that case the cache
     * is left untouched and onDataChanged is fired. The success path fires no event.
     */
    @Override
    public void setBroadWorksAnywhere(final BroadWorksAnywhere aBroadWorksAnywhere) throws BroadWorksException {
        final Account account = mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setBroadWorksAnywhereRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setBroadWorksAnywhere(aBroadWorksAnywhere,
                                                                               account.getStr(EAccSetting.BwUserName),
                                                                               account.getStr(EAccSetting.Domain),
                                                                               account.getStr(EAccSetting.BwPassword),
                                                                               mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    // The cache holds the caller's instance itself, while getters hand out clones
                    // of it.
                    mBroadWorksAnywhere = aBroadWorksAnywhere;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setBroadWorksAnywhereThread = new Thread(setBroadWorksAnywhereRunnable, "SetBroadWorksAnywhereThread");
        setBroadWorksAnywhereThread.start();
    }

    /**
     * Reloads only BroadWorks Anywhere on a new thread and then fires onDataChanged in every case,
     * even if the load failed and left the field null. It does not check
     * isBroadWorksAnywhereSupported first.
     */
    @Override
    public void loadBroadWorksAnywhere() throws BroadWorksException {
        final Account account = mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadBroadWorksAnywhereRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadBroadWorksAnywhere(account);
                fireOnDataChanged();
            }
        };
        Thread loadBroadWorksAnywhereThread = new Thread(loadBroadWorksAnywhereRunnable, "LoadBroadWorksAnywhereThread");
        loadBroadWorksAnywhereThread.start();
    }

    /**
     * Deletes one location on the server, then calls loadBroadWorksAnywhere, which starts yet
     * another thread to refresh the cache and fire onDataChanged. If the delete fails, only a
     * toast is shown and no event is fired.
     */
    @Override
    public void deleteBWBroadWorksAnywhereLocation(final String aLocationNumber) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable deleteBroadWorksAnywhereLocationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
                                                        account.getStr(EAccSetting.BwUserName),
                                                        account.getStr(EAccSetting.Domain),
                                                        account.getStr(EAccSetting.BwPassword),
                                                        mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer),
                                                        aLocationNumber);
                    loadBroadWorksAnywhere(); // Once deleted, load fresh data from server.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + msg);
                }
            }
        };
        Thread deleteBroadWorksAnywhereLocationThread = new Thread(deleteBroadWorksAnywhereLocationRunnable, "DeleteBroadWorksAnywhereLocationThread");
        deleteBroadWorksAnywhereLocationThread.start();
    }

    /**
     * Follows the same flow as the delete: it creates the location on the server and then
     * refreshes through loadBroadWorksAnywhere. A failed create only shows a toast.
     */
    @Override
    public void createBWBroadWorksAnywhereLocation(final BroadWorksAnywhereLocation aLocation) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable createBroadWorksAnywhereLocationRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.createBroadWorksAnywhereLocation(
                                                        aLocation,
                                                        account.getStr(EAccSetting.BwUserName),
                                                        account.getStr(EAccSetting.Domain),
                                                        account.getStr(EAccSetting.BwPassword),
                                                        mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    loadBroadWorksAnywhere(); // Once created, load fresh data from server.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksAnywhereLoadingFailed") + "\n" + msg);
                }
            }
        };
        Thread createBroadWorksAnywhereLocationThread = new Thread(createBroadWorksAnywhereLocationRunnable, "CreateBroadWorksAnywhereLocationThread");
        createBroadWorksAnywhereLocationThread.start();
    }
    
    @Override
    public boolean isCallForwardingAlwaysSupported() {
        // reloadData uses this lookup to decide whether to load Call Forwarding Always during a
        // full reload.
        return isServiceSupported("Call Forwarding Always");
    }

    @Override
    public CallForwardingAlways getCallForwardingAlways() {
        // Callers get a clone or null, and they change the server state only through
        // setCallForwardingAlways.
        return (mCallForwardingAlways != null ? mCallForwardingAlways.clone() : null);
    }
    
    /**
     * Writes the given settings to the server on a new thread; mCallForwardingAlways changes only
     * if that call returns normally.
     */
    @Override
    public void setCallForwardingAlways(final CallForwardingAlways aCallForwardingAlways) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setCallForwardingAlwaysRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setCallForwardingAlways(aCallForwardingAlways,
                                                                                 account.getStr(EAccSetting.BwUserName),
                                                                                 account.getStr(EAccSetting.Domain),
                                                                                 account.getStr(EAccSetting.BwPassword),
                                                                                 mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mCallForwardingAlways = aCallForwardingAlways;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksCallForwardingAlwaysLoadingFailed") + "\n" + msg);
                    // On failure the old cached value stays in place, and observers are notified
                    // even though the cache did not change.
                    fireOnDataChanged();
                }
            }
        };
        Thread setCallForwardingAlwaysThread = new Thread(setCallForwardingAlwaysRunnable, "SetCallForwardingAlwaysThread");
        setCallForwardingAlwaysThread.start();
    }

    /**
     * Refreshes only this service and fires onDataChanged afterwards, whether or not the load
     * succeeded.
     */
    @Override
    public void loadCallForwardingAlways() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadCallForwardingAlwaysRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadCallForwardingAlways(account);
                fireOnDataChanged();
            }
        };
        Thread loadCallForwardingAlwaysThread = new Thread(loadCallForwardingAlwaysRunnable, "LoadCallForwardingAlwaysThread");
        loadCallForwardingAlwaysThread.start();
    }

    @Override
    public boolean isCallForwardingBusySupported() {
        // This lookup also gates the busy load inside reloadData; when it is false, the busy field
        // stays null after a reload.
        return isServiceSupported("Call Forwarding Busy");
    }

    @Override
    public CallForwardingBusy getCallForwardingBusy() {
        return (mCallForwardingBusy != null ? mCallForwardingBusy.clone() : null);
    }
    
    @Override
    public void setCallForwardingBusy(final CallForwardingBusy aCallForwardingBusy) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setCallForwardingBusyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setCallForwardingBusy(aCallForwardingBusy,
                                                                                 account.getStr(EAccSetting.BwUserName),
                                                                                 account.getStr(EAccSetting.Domain),
                                                                                 account.getStr(EAccSetting.BwPassword),
                                                                                 mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mCallForwardingBusy = aCallForwardingBusy;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksCallForwardingBusyLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setCallForwardingBusyThread = new Thread(setCallForwardingBusyRunnable, "SetCallForwardingBusyThread");
        setCallForwardingBusyThread.start();
    }
    
    @Override
    public void loadCallForwardingBusy() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadCallForwardingBusyRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadCallForwardingBusy(account);
                fireOnDataChanged();
            }
        };
        Thread loadCallForwardingBusyThread = new Thread(loadCallForwardingBusyRunnable, "LoadCallForwardingBusyThread");
        loadCallForwardingBusyThread.start();
    }
    
    @Override
    public boolean isCallForwardingNoAnswerSupported() {
        // False until the service list contains a service named "Call Forwarding No Answer" in any
        // letter case.
        return isServiceSupported("Call Forwarding No Answer");
    }

    @Override
    public CallForwardingNoAnswer getCallForwardingNoAnswer() {
        return (mCallForwardingNoAnswer != null ? mCallForwardingNoAnswer.clone() : null);
    }
    
    @Override
    public void setCallForwardingNoAnswer(final CallForwardingNoAnswer aCallForwardingNoAnswer) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setCallForwardingNoAnswerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setCallForwardingNoAnswer(aCallForwardingNoAnswer,
                                                                                 account.getStr(EAccSetting.BwUserName),
                                                                                 account.getStr(EAccSetting.Domain),
                                                                                 account.getStr(EAccSetting.BwPassword),
                                                                                 mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mCallForwardingNoAnswer = aCallForwardingNoAnswer;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksCallForwardingNoAnswerLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setCallForwardingNoAnswerThread = new Thread(setCallForwardingNoAnswerRunnable, "SetCallForwardingNoAnswerThread");
        setCallForwardingNoAnswerThread.start();
    }
    
    @Override
    public void loadCallForwardingNoAnswer() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadCallForwardingNoAnswerRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadCallForwardingNoAnswer(account);
                fireOnDataChanged();
            }
        };
        Thread loadCallForwardingNoAnswerThread = new Thread(loadCallForwardingNoAnswerRunnable, "LoadCallForwardingNoAnswerThread");
        loadCallForwardingNoAnswerThread.start();
    }
    
    @Override
    public boolean isDoNotDisturbSupported() {
        // reloadData skips the Do Not Disturb load when this returns false.
        return isServiceSupported("Do Not Disturb");
    }

    @Override
    public DoNotDisturb getDoNotDisturb() {
        return (mDoNotDisturb != null ? mDoNotDisturb.clone() : null);
    }
    
    @Override
    public void setDoNotDisturb(final DoNotDisturb aDoNotDisturb) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setDoNotDisturbRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setDoNotDisturb(aDoNotDisturb,
                                                                                 account.getStr(EAccSetting.BwUserName),
                                                                                 account.getStr(EAccSetting.Domain),
                                                                                 account.getStr(EAccSetting.BwPassword),
                                                                                 mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mDoNotDisturb = aDoNotDisturb;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksDoNotDisturbLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setDoNotDisturbThread = new Thread(setDoNotDisturbRunnable, "SetDoNotDisturbThread");
        setDoNotDisturbThread.start();
    }
    
    @Override
    public void loadDoNotDisturb() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadDoNotDisturbRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadDoNotDisturb(account);
                fireOnDataChanged();
            }
        };
        Thread loadDoNotDisturbThread = new Thread(loadDoNotDisturbRunnable, "LoadDoNotDisturbThread");
        loadDoNotDisturbThread.start();
    }
    
    @Override
    public boolean isRemoteOfficeSupported() {
        // Gates the Remote Office load in reloadData.
        return isServiceSupported("Remote Office");
    }

    @Override
    public RemoteOffice getRemoteOffice() {
        return (mRemoteOffice != null ? mRemoteOffice.clone() : null);
    }
    
    @Override
    public void setRemoteOffice(final RemoteOffice aRemoteOffice) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setRemoteOfficeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setRemoteOffice(aRemoteOffice,
                                                                                 account.getStr(EAccSetting.BwUserName),
                                                                                 account.getStr(EAccSetting.Domain),
                                                                                 account.getStr(EAccSetting.BwPassword),
                                                                                 mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mRemoteOffice = aRemoteOffice;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksRemoteOfficeLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setRemoteOfficeThread = new Thread(setRemoteOfficeRunnable, "SetRemoteOfficeThread");
        setRemoteOfficeThread.start();
    }
    
    @Override
    public void loadRemoteOffice() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadRemoteOfficeRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadRemoteOffice(account);
                fireOnDataChanged();
            }
        };
        Thread loadRemoteOfficeThread = new Thread(loadRemoteOfficeRunnable, "LoadRemoteOfficeThread");
        loadRemoteOfficeThread.start();
    }
    
    @Override
    public boolean isSimultaneousRingPersonalSupported() {
        // Gates the Simultaneous Ring Personal load in reloadData.
        return isServiceSupported("Simultaneous Ring Personal");
    }

    @Override
    public SimultaneousRingPersonal getSimultaneousRingPersonal() {
        return (mSimultaneousRingPersonal != null ? mSimultaneousRingPersonal.clone() : null);
    }
     
    @Override
    public void setSimultaneousRingPersonal(final SimultaneousRingPersonal aSimultaneousRingPersonal) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable setSimultaneousRingPersonalRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.setSimultaneousRingPersonal(aSimultaneousRingPersonal,
                                                           account.getStr(EAccSetting.BwUserName),
                                                           account.getStr(EAccSetting.Domain),
                                                           account.getStr(EAccSetting.BwPassword),
                                                           mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mSimultaneousRingPersonal = aSimultaneousRingPersonal;  // Replace the data object only if server successfully applies it.
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    showMessage(Utils.getResourceString("tBroadWorksSimultaneousRingLoadingFailed") + "\n" + msg);
                    fireOnDataChanged();
                }
            }
        };
        Thread setSimultaneousRingPersonalThread = new Thread(setSimultaneousRingPersonalRunnable, "SetSimultaneousRingPersonalThread");
        setSimultaneousRingPersonalThread.start();
    }
    
    @Override
    public void loadSimultaneousRingPersonal() throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable loadSimultaneousRingPersonalRunnable = new Runnable() {
            @Override
            public void run() {
                doLoadSimultaneousRingPersonal(account);
                fireOnDataChanged();
            }
        };
        Thread loadSimultaneousRingPersonalThread = new Thread(loadSimultaneousRingPersonalRunnable, "LoadSimultaneousRingPersonalThread");
        loadSimultaneousRingPersonalThread.start();
    }
    
    /**
     * Places an enterprise call through the server on a new thread. A success records the current
     * time for isEnterpriseCallTimePeriod. A failure resets the time to -1 and toasts, so a failed
     * call never opens the window.
     */
    @Override
    public void callEnterpriseNumber(final String aPhoneNumber) throws BroadWorksException {
        final Account account =  mSettingsUiCtrl.getBroadWorksAccount();
        Runnable callEnterpriseNumberRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    BroadWorksConnectionManager.callEnterpriseNumber(aPhoneNumber,
                                                           account.getStr(EAccSetting.BwUserName),
                                                           account.getStr(EAccSetting.Domain),
                                                           account.getStr(EAccSetting.BwPassword),
                                                           mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiServer));
                    mLastEnterpriseCallTime = System.currentTimeMillis();
                } catch (BroadWorksException bwe) {
                    String msg = bwe.getLocalizedMessage();
                    Log.w(TAG, msg);
                    mLastEnterpriseCallTime = -1;
                    showMessage(Utils.getResourceString("tBroadWorksEnterpriseCallCannotBeCompleted") + "\n" + msg);
                }
            }
        };
        Thread callEnterpriseNumberThread = new Thread(callEnterpriseNumberRunnable, "CallEnterpriseNumberThread");
        callEnterpriseNumberThread.start();
    }
    
    /**
     * Reads and resets the time in one step, so only the first check after a call can return true.
     * Example: the call succeeded at 1000 ms and a check at 4000 ms gives 3000 < 5000, so true,
     * while a second check returns false because the value is now -1. A first check at 7000 ms
     * gives 6000, so false.
     */
    @Override
    public boolean isEnterpriseCallTimePeriod() {
        long tempLastEnterpriseCallTime = mLastEnterpriseCallTime;
        mLastEnterpriseCallTime = -1;
        return ((tempLastEnterpriseCallTime >= 0) && ((System.currentTimeMillis() - tempLastEnterpriseCallTime) < ENTERPRISE_CALL_TIME_PERIOD));
    }
    
    //BEGIN bus
    private void fireOnDataChanged() {
        // Posts to the main thread so observers are notified there; notifyObserver is handed an
        // action that calls onDataChanged on the observer it receives.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() 
                {
                    @Override 
                    public void execute(IBWServiceMgtCtrlObserver a_observer) {
                        a_observer.onDataChanged();
                    }
                });
            }
        });
    }

    private void fireOnReloadDataFinished() {
        // Works like fireOnDataChanged but for onReloadDataFinished, which in this class only
        // reloadData fires, at the end of each full reload pass.
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyObserver(new INotificationAction<IBWServiceMgtCtrlObserver>() 
                {
                    @Override 
                    public void execute(IBWServiceMgtCtrlObserver a_observer) {
                        a_observer.onReloadDataFinished();
                    }
                });
            }
        });
    }   
    //END bus
    
    //BEGIN IAccountsCtrlObserver
    @Override 
    public void onAccountStatusChanged(Account a_acc) {}

    /**
     * Like onAccountStatusChanged above, the remaining accounts-observer callbacks are empty.
     */
    @Override 
    public void onAccountsChanged(AccountsChangeInfo a_changeInfo) {}

    @Override 
    public void onAccountVMNumberChanged(VoiceMail a_vmInfo) {}

    @Override 
    public void onVpnConnectionFailed(int aErrorCode, String aErrorDescription) {}

    @Override 
    public void onPrimaryAccountChanged(Account aPrimaryAccount) {}
    //END IAccountsCtrlObserver

    //BEGIN IProvisioningCtrlObserver
    @Override 
    public void onProvisioningLoginStateChanged(EProvisioningLoginState a_loginState) {
        // On provisioning login, set values of BW username and password in BroadWorks account configuration received from provisioning.
        if (a_loginState == EProvisioningLoginState.LoggedIn) {
            // On LoggedIn, the XSI credentials from settings are used when both are non-empty. If
            // either is empty, both are replaced by the provisioning username and password; for
            // example, an XSI user with an empty XSI password falls back to the provisioning pair.
            // LoggedOut only clears the cached service objects, and other states are ignored.
            String broadWorksUsername = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiUsername);
            String broadWorksPassword = mSettingsUiCtrl.getStr(ESetting.BroadWorksXsiPassword);
            if (TextUtils.isEmpty(broadWorksUsername) || TextUtils.isEmpty(broadWorksPassword)) {
                broadWorksUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
                broadWorksPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
            }
            // The fallback values may be null. In that case the account is left unchanged and no
            // reload starts.
            if (broadWorksUsername != null && broadWorksPassword != null) {
                try {
                    Account broadWorksAccountFromServer = mSettingsUiCtrl.getBroadWorksAccount();
                    broadWorksAccountFromServer.set(EAccSetting.BwUserName, broadWorksUsername);
                    broadWorksAccountFromServer.set(EAccSetting.BwPassword, broadWorksPassword);
                    // The account is saved through the accounts controller before the reload, so
                    // the reload threads read the new username and password from it.
                    mController.getAccountsCtrl().getEvents().changeAccount(broadWorksAccountFromServer, true);
                    reloadAllBroadWorksData();
                } catch (BroadWorksException bwExc) {
                    // A BroadWorksException raised in the block is logged at info level, and the
                    // remaining steps of the block are skipped.
                    Log.i(TAG, bwExc.getMessage());
                }
            }
        }
        else if (a_loginState == EProvisioningLoginState.LoggedOut) {
            // Clears the cached objects but not the service list, so the isXxxSupported answers
            // stay as they were.
            clearData();
        }
    }

    @Override 
    public void onProvisioningError(ProvisioningError a_error) {}
    //END IProvisioningCtrlObserver
    
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only a change to the BroadWorks enabled flag matters here. Turning it on attaches this
        // controller to provisioning events and turning it off detaches it, in line with the check
        // in onStartCtrl.
        if (changedSettings.contains(ESetting.BroadWorksEnabled)) {
            if (mController.getSettingsCtrl().getEvents().isBroadworksEnabled()) {
                mController.getProvisioningCtrl().getObservable().attachObserver(this);
            } else {
                mController.getProvisioningCtrl().getObservable().detachObserver(this);
            }
        }
    }
}
