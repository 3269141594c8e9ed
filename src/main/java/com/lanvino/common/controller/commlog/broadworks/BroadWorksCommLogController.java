/*
 * Keeps an in-memory copy of the call logs held on a remote BroadWorks Xsi server and serves it to
 * observers through ICommLogCtrlEvents. reloadCommLogData fetches logs on a worker thread, picking
 * the enhanced or basic API from the service-management controller's support flags, and swaps the
 * result into mAllData on the main thread. refreshCallList rebuilds mFilteredData from mAllData.
 * Deletes remove entries locally and notify observers first, then ask the server on a worker
 * thread and reload if that request fails. Unread missed calls are tracked in a settings-backed
 * map keyed by external entry id, rebuilt after each list change.
 */
package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.EnhancedCallLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BroadWorksCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents>
    implements ICommLogCtrlEvents, IAccountsCtrlObserver, ISettingsObserver {
    private static final String TAG = BroadWorksCommLogController.class.getSimpleName();

    private Context mContext = null;
    private IController mController = null;
    /**
     * Settings actions interface cached in onStartCtrl; every worker thread reads the Xsi server
     * address and the account through it, so the methods that use it depend on onStartCtrl having
     * run first.
     */
    private ISettingsCtrlActions mSettingsCtrl = null;

    /**
     * Synchronized list; the reload thread hands its result to the main thread, which clears and
     * refills it. mFilteredData is filled only for the MISSED filter; under ALL, getData reads this
     * list directly.
     */
    private List<CallLogDataObject> mAllData = Collections.synchronizedList(new ArrayList<CallLogDataObject>());
    /**
     * Holds the same object references as mAllData, so a change made to an entry object shows
     * through both lists.
     */
    private List<CallLogDataObject> mFilteredData = new ArrayList<CallLogDataObject>();
    /**
     * Item a screen stores and reads back through setCommLogDataObject and getCommLogDataObject;
     * no other method in this class touches it.
     */
    private CallLogDataObject mCallLogDataObject = null;
    /**
     * Selects the list getData returns; it starts as ALL, so reads go to mAllData until
     * setCallLogFilterType changes it.
     */
    private LocalCallLogController.ECallLogFilterType mCallLogFilterType = LocalCallLogController.ECallLogFilterType.ALL;

    /**
     * Each non-null thread reference acts as a busy flag: a new request of the same kind returns
     * at once while it is set, and the worker sets it back to null when done.
     */
    private Thread mRunningDeleteCallLogByStatusThread = null;
    private Thread mRunningDeleteCallLogByIdThread = null;
    private Thread mRunningReloadCallLogDataThread = null;

    /**
     * API used by the last reload; deletes read it to pick the matching server call. Before the
     * first reload sets it, it is NONE, so a server-side delete only logs a warning while the
     * local removal still happens.
     */
    private CallLogServiceAPI mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
    /**
     * Limits the degraded-service toast to one showing per controller instance when enhanced
     * loading falls back to basic; no method resets it.
     */
    private boolean mIsServiceDegradedMessageShown = false;

    @Override
    public void onStartCtrl(IController aController, Context a_context) {
        mContext = a_context;
        mController = aController;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();

        mController.getSettingsCtrl().getObservable().attachObserver(this);

        if (mSettingsCtrl.isBroadworksEnabled()) {
            mController.getAccountsCtrl().getObservable().attachObserver(this);
            setCallLogFilterType(ECallLogFilterType.ALL);
        }
    }

    @Override
    public void onReadyCtrl() {

    }

    @Override
    public void onDestroyCtrl() {
        mController.getSettingsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public ICommLogCtrlEvents getEvents() {
        return this;
    }

    @Override
    public CallLogDataObject getCommLogItem(int a_position) {
        // Returns null on an empty list; otherwise a_position goes straight to List.get on the
        // active filter's list, so an out-of-range position throws IndexOutOfBoundsException.
        return (getListSize() == 0) ? null : getData().get(a_position);
    }

    @Override
    public int getCommLogItemPositionByID(int a_ID) {
        // Linear search over the active filter's list, so the returned position matches what
        // getCommLogItem uses, and -1 means no match. Example: under MISSED with filtered ids [7,
        // 3], id 3 gives 1 wherever it sits in mAllData.
        final List<CallLogDataObject> callLogs = getData();

        if (callLogs != null) {
            for (int i = 0; i < callLogs.size(); i++) {
                if (callLogs.get(i).getId() == a_ID) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getListSize() {
        // Size of the active filter's list, so under MISSED only missed entries are counted.
        return getData() == null ? 0 : getData().size();
    }

    private List<CallLogDataObject> getData() {
        // Any filter value other than ALL reads mFilteredData, which refreshCallList fills only
        // for MISSED.
        return mCallLogFilterType == ECallLogFilterType.ALL ? mAllData : mFilteredData;
    }

    @Override
    public void deleteAllLog() {
        // -1 is the status value deleteCallLogByStatus treats as every status, clearing both
        // lists.
        deleteCallLogByStatus(-1);
    }

    @Override
    public void deleteLog(final int id, String recFileName, final int callStatus) {
        // Only one by-id delete may be in flight; a second request while the worker runs is
        // dropped, not queued.
        if (mRunningDeleteCallLogByIdThread != null) {
            return;
        }
        CallLogDataObject callLogDataObject = null;

        // Looks the entry up in mAllData by local id whatever the filter, and keeps its external
        // entry id, which is the key the server delete needs.
        for (CallLogDataObject item : mAllData) {
            if (item.getId() == id) {
                callLogDataObject = item;
                break;
            }
        }

        // An unknown id does nothing, not even a server request.
        if (callLogDataObject != null) {
            final String bwCallLogId = callLogDataObject.getExternalEntryId();
            // The entry is removed and observers are notified before the server call, so the UI
            // updates at once. refreshCallList then rebuilds the MISSED view so it no longer holds
            // the removed object.
            mAllData.remove(callLogDataObject);
            refreshCallList();
            fireOnLogListUpdated();

            // Status 2 is missed, as deleteMissedCallsLog shows. Only then can the unread map
            // change, so it is rebuilt from the remaining entries: the deleted id drops out and
            // the other entries keep their read flags.
            if (callStatus == 2) {
                updateMissedCallsIdMap(mAllData);
                fireOnMissedCallListUpdated(getNumberOfUnreadMissedCalls());
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // getBroadWorksAccount is declared to throw BroadWorksException, which the
                        // catch below handles like a failed server delete.
                        Account broadWorksAccount = getBroadWorksAccount();
                        final String bwUsername = broadWorksAccount.getStr(EAccSetting.BwUserName);
                        final String bwPassword = broadWorksAccount.getStr(EAccSetting.BwPassword);
                        final String bwAccountDomain = broadWorksAccount.getStr(EAccSetting.Domain);
                        final String bwXsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);

                        // Uses the API chosen by the last reload, so the delete targets the same
                        // log type that supplied the external id. NONE skips the request and does
                        // not trigger a reload.
                        switch (mCurrentCallLogServiceAPI) {
                            case NONE:
                                Log.w(TAG, "Failed to delete call log [" + callStatus + ", id=" + bwCallLogId + "] - service unavailable!");
                                break;

                            case BASIC:
                                BroadWorksConnectionManager.deleteBasicCallLog(callStatus, bwCallLogId,
                                        bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                                break;

                            case ENHANCED:
                                BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, bwCallLogId,
                                        bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                                break;
                        }
                    }
                    catch (BroadWorksException e) {
                        // On failure the user gets a toast, and a full reload brings the local
                        // list back in line with the server, which restores the entry removed
                        // above.
                        Log.w(TAG, e.getMessage());
                        showMessage(Utils.getResourceString("tBroadWorksDeleteCallLogFailed") + "\n" + e.getMessage());
                        // if delete failed reload needed
                        reloadCommLogData();
                    }
                    // Clearing the busy flag lets the next deleteLog call start a new worker.
                    mRunningDeleteCallLogByIdThread = null;
                }
            };

            mRunningDeleteCallLogByIdThread = new Thread(runnable, "DeleteCallLogByIdThread");
            mRunningDeleteCallLogByIdThread.start();
        }
    }

    @Override
    public void deleteIncomingCallsLog() {
        deleteCallLogByStatus(0);
    }

    @Override
    public void deleteOutgoingCallsLog() {
        deleteCallLogByStatus(1);
    }

    @Override
    public void deleteMissedCallsLog() {
        deleteCallLogByStatus(2);
    }

    /**
     * Removes every entry with the given call status (-1 for all) locally, notifies observers,
     * then sends the matching bulk delete to the server on a worker thread. A call made while an
     * earlier bulk delete is still running returns without removing anything locally.
     */
    private void deleteCallLogByStatus(final int callStatus) {
        if (mRunningDeleteCallLogByStatusThread != null) {
            return;
        }

        // Delete from local lists without waiting for async delete from BroadWorks
        if (callStatus == -1) {
            mAllData.clear();
            mFilteredData.clear();
        }
        else {
            // Iterator.remove drops entries while walking each list. Both lists are filtered the
            // same way, so the MISSED view stays consistent without a refreshCallList call.
            Iterator<CallLogDataObject> it = mAllData.iterator();
            while (it.hasNext()) {
                if (it.next().getCallStatus() == callStatus) {
                    it.remove();
                }
            }
            it = mFilteredData.iterator();
            while (it.hasNext()) {
                if (it.next().getCallStatus() == callStatus) {
                    it.remove();
                }
            }
        }
        // Rebuilt for every status. The new map keeps only missed entries still present, so after
        // deleteAllLog it is empty and the count sent below is 0.
        updateMissedCallsIdMap(mAllData);
        fireOnLogListUpdated();
        fireOnMissedCallListUpdated(getNumberOfUnreadMissedCalls());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Account broadWorksAccount = getBroadWorksAccount();
                    final String bwUsername = broadWorksAccount.getStr(EAccSetting.BwUserName);
                    final String bwPassword = broadWorksAccount.getStr(EAccSetting.BwPassword);
                    final String bwAccountDomain = broadWorksAccount.getStr(EAccSetting.Domain);
                    final String bwXsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);

                    // BASIC and ENHANCED use different bulk-delete calls for the same status
                    // value; NONE only logs.
                    switch (mCurrentCallLogServiceAPI) {
                        case NONE:
                            Log.w(TAG, "Failed to delete call logs [" + callStatus + "] - service unavailable!");
                            break;

                        case BASIC:
                            BroadWorksConnectionManager.deleteBasicCallLogs(callStatus,
                                    bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                            break;

                        case ENHANCED:
                            BroadWorksConnectionManager.deleteEnhancedCallLogs(callStatus,
                                    bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                            break;
                    }
                }
                catch (BroadWorksException e) {
                    Log.w(TAG, e.getMessage());
                    showMessage(Utils.getResourceString("tBroadWorksDeleteCallLogFailed") + "\n" + e.getMessage());
                    // if delete failed reload needed
                    reloadCommLogData();
                }
                mRunningDeleteCallLogByStatusThread = null;
            }
        };

        mRunningDeleteCallLogByStatusThread = new Thread(runnable, "DeleteCallLogByStatusThread");
        mRunningDeleteCallLogByStatusThread.start();
    }

    @Override
    public int markRead(int A_id) {
        // Per-entry read state is not tracked here; the method returns 0 and changes nothing.
        return 0;
    }

    @Override
    public int markAllRead() {
        // Clears every unread flag in the stored missed-call map; the count sent to observers is
        // then read back from the rewritten map.
        markAllMissedCallsAsRead();
        fireOnLogListUpdated();
        fireOnMissedCallListUpdated(getNumberOfUnreadMissedCalls());
        return 0;
    }

    /**
     * This hook and the other contact-update hooks below return 0 and leave the server-sourced
     * entries unchanged.
     */
    @Override
    public int updateContactIdByPhoneNumber(String A_number, long A_ContactId) {
        return 0;
    }

    @Override
    public int updateContactNameById(String A_ContactName, long contactId) {
        return 0;
    }

    @Override
    public int updateContactIdByPhoneNumberAndName(String A_ContactName, String A_Number,
                                                   long A_ContactId) {
        return 0;
    }

    @Override
    public int updateCallLogNameByPhoneNumber(String aName, String aNum) {
        return 0;
    }


    @Override
    public int getMissedCallCount() {
        // Counts unread flags in the stored map, not missed entries in the list; the two differ
        // once calls have been marked read.
        return getNumberOfUnreadMissedCalls();
    }

    @Override
    public int updateCommLog(String a_number, ContactData a_contactData) {
        return 0;
    }

    @Override
    public void addContactTypeForNumber(String number, ContactFullInfo.ContactFullInfoType a_type) {

    }

    @Override
    public void removeContactTypeForNumber(String a_number) {
    }

    @Override
    public void createNewLog(ICommLog a_commLog) {
        // A new call that passes validateCallLog triggers a full reload instead of a local insert,
        // so the entry appears only after the server returns it.
        if (a_commLog.validateCallLog()) {
            reloadCommLogData();
        }
    }

    @Override
    public synchronized void reloadCommLogData() {
        if (mRunningReloadCallLogDataThread != null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Account broadWorksAccount = getBroadWorksAccount();
                    final String bwUsername = broadWorksAccount.getStr(EAccSetting.BwUserName);
                    final String bwPassword = broadWorksAccount.getStr(EAccSetting.BwPassword);
                    final String bwAccountDomain = broadWorksAccount.getStr(EAccSetting.Domain);
                    final String bwXsiServer = mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer);

                    List<CallLogDataObject> freshLoadedCallLogs = new ArrayList<CallLogDataObject>();

                    // These two support flags decide which API is loaded. The choice is stored in
                    // mCurrentCallLogServiceAPI for later deletes.
                    boolean isEnhancedCallLogsSupported = mController.getBWServiceMgtCtrl().getEvents().isEnhancedCallLogsSupported();
                    boolean isBasicCallLogsSupported = mController.getBWServiceMgtCtrl().getEvents().isBasicCallLogsSupported();

                    // With both supported, enhanced is tried first and any exception falls back to
                    // basic. A BroadWorksException from the basic load reaches the outer catch.
                    // Example: enhanced fails and basic succeeds, so the list holds basic logs,
                    // the API is BASIC and the degraded toast shows once.
                    if (isEnhancedCallLogsSupported && isBasicCallLogsSupported) {
                        try {
                            EnhancedCallLogs callLogs = BroadWorksConnectionManager.loadEnhancedCallLogs(bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                            freshLoadedCallLogs = BroadWorksObjectConversion.toDataObjects(callLogs);
                            mCurrentCallLogServiceAPI = CallLogServiceAPI.ENHANCED;
                        }
                        catch (Exception e) {
                            Log.w(TAG, "Load Enhanced call logs failed [" + e.getMessage() + "], try to switch to Basic call logs");
                            if (!mIsServiceDegradedMessageShown) {
                                mIsServiceDegradedMessageShown = true;
                                showMessage(Utils.getResourceString("tBroadWorksServiceDegraded"));
                            }
                            CallLogs callLogs = BroadWorksConnectionManager.loadBasicCallLogs(bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                            freshLoadedCallLogs = BroadWorksObjectConversion.toDataObjects(callLogs);
                            mCurrentCallLogServiceAPI = CallLogServiceAPI.BASIC;
                        }
                    }
                    else if (isEnhancedCallLogsSupported) {
                        EnhancedCallLogs callLogs =
                                BroadWorksConnectionManager.loadEnhancedCallLogs(bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                        freshLoadedCallLogs = BroadWorksObjectConversion.toDataObjects(callLogs);
                        mCurrentCallLogServiceAPI = CallLogServiceAPI.ENHANCED;
                    }
                    else if (isBasicCallLogsSupported) {
                        CallLogs callLogs =
                                BroadWorksConnectionManager.loadBasicCallLogs(bwUsername, bwAccountDomain, bwPassword, bwXsiServer);
                        freshLoadedCallLogs = BroadWorksObjectConversion.toDataObjects(callLogs);
                        mCurrentCallLogServiceAPI = CallLogServiceAPI.BASIC;
                    }
                    else {
                        // With neither API supported the fresh list stays empty, so the
                        // main-thread task below clears mAllData.
                        mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
                    }

                    // Ensure every number has domain included
                    for (CallLogDataObject callLogDataObject : freshLoadedCallLogs) {
                        callLogDataObject.setAccountDomain(bwAccountDomain);
                        String number = callLogDataObject.getNumber();
                        if (!TextUtils.isEmpty(number) && !number.contains("@")) {
                            callLogDataObject.setNumber(number + "@" + bwAccountDomain);
                        }
                    }

                    // Final copy needed so the anonymous Runnable can capture the list.
                    final List<CallLogDataObject> loadedCallLogs = freshLoadedCallLogs;
                    // mAllData is replaced on the main thread, in a task posted before the
                    // notification task below. Sorting uses CallLogDataObject's natural ordering.
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mAllData.clear();
                            mAllData.addAll(loadedCallLogs);
                            Collections.sort(mAllData);
                        }
                    });
                }
                catch (BroadWorksException e) {
                    // After a load failure mAllData keeps its previous content. The API is reset
                    // to NONE so deletes stop calling the server, and the user gets a toast.
                    Log.w(TAG, e.getMessage());
                    showMessage(Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed") + "\n" + e.getMessage());
                    mCurrentCallLogServiceAPI = CallLogServiceAPI.NONE;
                }

                // Runs after both success and BroadWorksException. It rebuilds the MISSED view,
                // notifies observers, recomputes the unread missed ids and finally clears the busy
                // flag, all on the main thread.
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCallList();
                        fireOnLogListUpdated();
                        updateMissedCallsIdMap(mAllData);
                        fireOnMissedCallListUpdated(getNumberOfUnreadMissedCalls());
                        mRunningReloadCallLogDataThread = null;
                    }
                });

            }
        };

        mRunningReloadCallLogDataThread = new Thread(runnable, "ReloadCallLogDataThread");
        mRunningReloadCallLogDataThread.start();
    }

    /**
     * Android toasts need the main thread, so worker threads route their messages through here.
     */
    private void showMessage(final String message) {
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void fireOnLogListUpdated() {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
            @Override
            public void execute(ICommLogCtrlObserver a_observer) {
                a_observer.onLogListUpdated();
            }
        });
    }

    private void fireOnMissedCallListUpdated(final int missedCallCount) {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>() {
            @Override
            public void execute(ICommLogCtrlObserver a_observer) {
                a_observer.onMissedCallListUpdated(missedCallCount);
            }
        });
    }

    /**
     * Declared to throw BroadWorksException, which each worker thread catches together with server
     * errors.
     */
    private Account getBroadWorksAccount() throws BroadWorksException {
        return mSettingsCtrl.getBroadWorksAccount();
    }

    private Map<String, Boolean> getMissedCallsIdMap() {
        // The unread missed-call map is persisted as a setting keyed by external entry id; a value
        // of true counts as unread.
        return mSettingsCtrl.getMap(ESetting.BroadWorksMissedCallsIdMap, String.class, Boolean.class);
    }

    private void setMissedCallsIdMap(final Map<String, Boolean> map) {
        mSettingsCtrl.set(ESetting.BroadWorksMissedCallsIdMap, map);
    }

    /**
     * Every missed entry (status 2) starts as unread; entries sharing an external id collapse into
     * one key.
     */
    private Map<String, Boolean> getNewMissedCallsIdMap(List<CallLogDataObject> callLogDataObjectList) {
        Map<String, Boolean> newMissedCallsIdMap = new HashMap<String, Boolean>();

        for (CallLogDataObject callLogDataObject : callLogDataObjectList) {
            if (callLogDataObject.getCallStatus() == 2) {
                newMissedCallsIdMap.put(callLogDataObject.getExternalEntryId(), true);
            }
        }
        return newMissedCallsIdMap;
    }

    /**
     * Counts the true values; a null map gives 0.
     */
    private int getNumberOfUnreadMissedCalls() {
        int numberOfUnreadMissedCalls = 0;
        Map<String, Boolean> missedCallsIdMap = getMissedCallsIdMap();

        if (missedCallsIdMap != null) {
            for (boolean unread : missedCallsIdMap.values()) {
                if (unread) {
                    numberOfUnreadMissedCalls++;
                }
            }
        }
        return numberOfUnreadMissedCalls;
    }

    /**
     * setValue writes into the map read from settings, and the whole map is stored back so the
     * change persists.
     */
    private void markAllMissedCallsAsRead() {
        Map<String, Boolean> missedCallsIdMap = getMissedCallsIdMap();

        if (missedCallsIdMap != null) {
            for (Map.Entry<String, Boolean> entry : missedCallsIdMap.entrySet()) {
                entry.setValue(false);
            }
        }
        setMissedCallsIdMap(missedCallsIdMap);
    }

    /**
     * Merges read state: missed ids still in the list keep their stored flag, new ids stay unread,
     * and ids no longer listed are dropped. Example: stored {a:false, b:true} and missed ids a and
     * c in the list give stored {a:false, c:true}, a count of 1.
     */
    private void updateMissedCallsIdMap(List<CallLogDataObject> callLogDataObjectList) {
        Map<String, Boolean> newMissedCallsIdMap = getNewMissedCallsIdMap(callLogDataObjectList);
        Map<String, Boolean> oldMissedCallsIdMap = getMissedCallsIdMap();

        // With no stored map, or an empty one, every current missed entry is written as unread.
        if (oldMissedCallsIdMap != null && !oldMissedCallsIdMap.isEmpty()) {
            for (Map.Entry<String, Boolean> newEntry : newMissedCallsIdMap.entrySet()) {
                String id = newEntry.getKey();

                if (oldMissedCallsIdMap.containsKey(id)) {
                    newEntry.setValue(oldMissedCallsIdMap.get(id));
                }
            }
        }
        setMissedCallsIdMap(newMissedCallsIdMap);
    }

    /**
     * No account callback needs action here, because each worker reads the account afresh when it
     * starts.
     */
    @Override
    public void onAccountStatusChanged(Account a_account) {

    }

    @Override
    public void onPrimaryAccountChanged(Account a_primaryAccount) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo a_changes) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail a_VMNumber) {

    }

    @Override
    public void onVpnConnectionFailed(int a_errCode, String a_errString) {

    }

    /**
     * Changing the filter rebuilds mFilteredData but does not notify observers.
     */
    @Override
    public void setCallLogFilterType(ECallLogFilterType a_filterType) {
        mCallLogFilterType = a_filterType;
        refreshCallList();
    }

    @Override
    public ECallLogFilterType getCallLogFilterType() {
        return mCallLogFilterType;
    }

    /**
     * mFilteredData is cleared first, so under ALL it ends up empty. Under MISSED it holds the
     * status-2 entries in mAllData's sorted order.
     */
    @Override
    public void refreshCallList() {
        mFilteredData.clear();

        if (mCallLogFilterType == ECallLogFilterType.MISSED) {
            for (CallLogDataObject dataObject : mAllData) {
                if (dataObject.getCallStatus() == 2) {
                    mFilteredData.add(dataObject);
                }
            }
        }
    }

    @Override
    public boolean deleteRecordingFile(int a_id, String fileName) {
        return true;
    }

    @Override
    public int updateNumberType(String a_number, int a_id) {
        return 0;
    }

    @Override
    public int updateNumberTypeByNumberAndName(String aPhoneNumberType, String aCallLogNumber, String aCallLogName) {
        return 0;
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only changes to BroadWorksEnabled matter here. Enabling resets the filter to ALL and
        // attaches the accounts observer; disabling detaches it and leaves the loaded lists as
        // they are. Neither case starts a reload.
        if (changedSettings.contains(ESetting.BroadWorksEnabled)) {
            if (mSettingsCtrl.isBroadworksEnabled()) {
                mFilteredData.clear();
                mController.getAccountsCtrl().getObservable().attachObserver(this);
                setCallLogFilterType(ECallLogFilterType.ALL);
            }
            else {
                mController.getAccountsCtrl().getObservable().detachObserver(this);
            }
        }
    }

    /**
     * Contact cross-checks return new empty lists and the matching updates return 0, so no contact
     * data is merged into these entries.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject item) {
        return new ArrayList<>();
    }

    @Override
    public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> list, CallLogDataObject dataObject) {
        return 0;
    }

    @Override
    public List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject aCallLogItem) {
        return new ArrayList<>();
    }

    @Override
    public int updateGenband(List<GenbandContactDataObject> list, CallLogDataObject callLogDataObject) {
        return 0;
    }

    @Override
    public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject calllog) {
        return new ArrayList<>();
    }

    @Override
    public int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject calllog) {
        return 0;
    }

    /**
     * No screen position is stored; getPositionForScreen always returns 0.
     */
    @Override
    public void setPositionForScreen(int a_position) {

    }

    @Override
    public int getPositionForScreen() {
        return 0;
    }

    @Override
    public CallLogDataObject getCommLogDataObject() {
        return mCallLogDataObject;
    }

    @Override
    public void setCommLogDataObject(CallLogDataObject a_callLogItem) {
        mCallLogDataObject = a_callLogItem;
    }

    @Override
    public String getNumberWithDomain(CallLogDataObject a_callLogDataItem) {
        String numberWithDomain = a_callLogDataItem.getNumber();

        if (!numberWithDomain.contains("@")) {
            if (!TextUtils.isEmpty(a_callLogDataItem.getRemoteHost())) {
                numberWithDomain += "@" + a_callLogDataItem.getRemoteHost();
            }
            else {
                numberWithDomain += "@" + a_callLogDataItem.getAccountDomain();
            }
        }
        return numberWithDomain;
    }

    @Override
    public String getNumberWithoutDomain(CallLogDataObject a_callLogDataItem) {
        String numberWithoutDomain = a_callLogDataItem.getNumber();

        if (numberWithoutDomain != null) {
            int liRemoveFrom = numberWithoutDomain.indexOf("@");

            // in numbers there shall be minimum one character.
            if (liRemoveFrom > 0) {
                numberWithoutDomain = (String) numberWithoutDomain.subSequence(0, liRemoveFrom);
            }
        }
        return numberWithoutDomain;
    }

    @Override
    public String getSanitizedNumberWithoutDomain(CallLogDataObject a_dataObject) {
        // Sanitized forms are not produced here; this method and the next return null.
        return null;
    }

    @Override
    public String getSanitizedNumberWithDomain(CallLogDataObject a_dataObject) {
        return null;
    }

    @Override
    public CallLogDataObject getLastMissedCall() {
        // Returns the first missed entry in mAllData's order, which after a reload is
        // CallLogDataObject's natural ordering.
        for (CallLogDataObject callLogDataObject : mAllData) {
            if (callLogDataObject.getCallStatus() == 2) {
                return callLogDataObject;
            }
        }
        return null; // there isn't anything missed call in the list.
    }

    @Override
    public CallLogDataObject getLastDialedItem() {
        // Same scan for status 1, the value deleteOutgoingCallsLog uses for outgoing calls.
        for (CallLogDataObject callLogDataObject : mAllData) {
            if (callLogDataObject.getCallStatus() == 1) {
                return callLogDataObject;
            }
        }
        return null; // there isn't any dialed item in the list.
    }

    @Override
    public List<CallLogDataObject> getAllCallLogs(){
        // Returns a new empty list rather than mAllData, so the loaded logs are neither exposed
        // nor changeable through it.
        return new ArrayList<>();
    }

    /**
     * Which server API supplied the current list, and so which delete requests are sent.
     */
    private enum CallLogServiceAPI {
        NONE,
        BASIC,
        ENHANCED
    }
}
