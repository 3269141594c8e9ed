/*
 * Keeps an in-memory list of BroadWorks enterprise contacts and exposes it to the UI in two ways:
 * by position through the events interface, and through a nested data provider based on Android's
 * Filter. reloadContactData fetches the directory on a background thread using the BroadWorks
 * account credentials and the XSI server setting. It then swaps the sorted result into mAllData on
 * the main thread and notifies observers. Two search paths share the same token matching:
 * setSearchString builds a filtered copy synchronously, while the provider filters on the Filter's
 * worker thread. The provider and the accounts-observer registration are created or dropped as the
 * BroadWorks setting is turned on or off.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the controller for broadworks contact items.
 *
 */
public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> implements IBWContactCtrlEvents, IAccountsCtrlObserver, ISettingsObserver {

    private final static String TAG = BWContactController.class.getSimpleName();

    private Context mContext = null;
    private IController mController = null;
    private ISettingsCtrlActions mSettingsCtrl = null;
    /**
     * Synchronized list: the reload result is swapped in on the main thread, where the UI reads it,
     * while the filter's worker thread iterates it.
     */
    private List<BWContactDataObject> mAllData = Collections.synchronizedList(new ArrayList<BWContactDataObject>());
    private List<BWContactDataObject> mFilteredData = new ArrayList<BWContactDataObject>();
    private String mSearchString = null;
    /**
     * Guard for reloadContactData; non-null while a reload thread has started and its final
     * main-thread step has not yet run.
     */
    private Thread mRunningReloadContactDataThread = null;
    /**
     * Null whenever BroadWorks is disabled, so getDataProvider can return null.
     */
    private IFilterableSimpleDataProvider<BWContactDataObject> mDataProvider = null;

    @Override
    public void onStartCtrl(IController controller, Context context) {
        // Must run before any other method, since later methods dereference the controller,
        // context and settings stored here. The settings registration lets a later BroadWorks
        // toggle create or drop the provider.
        mContext = context;
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mController.getSettingsCtrl().getObservable().attachObserver(this);

        // With BroadWorks disabled at start, mDataProvider stays null until onSettingsChanged sees
        // the setting turned on.
        if (mSettingsCtrl.isBroadworksEnabled()) {
            mController.getAccountsCtrl().getObservable().attachObserver(this);
            mDataProvider = new BroadworksDataProvider();
        }
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
        // Undoes the settings registration made in onStartCtrl.
        mController.getSettingsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IBWContactCtrlEvents getEvents(){
        return this;
    }


    // -------------------------------------------------------------------------------------------------------------
    // implementation of interface "IBWContactCtrlEvents"
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public BWContactDataObject getContactItem(int position){
        // The position indexes whichever list getData selects, so it must be below getListSize for
        // the same search string; an out-of-range position throws from List.get.
        return getData().get(position);
    }

    @Override
    public int getListSize(){
        return getData() == null ? 0 : getData().size();
    }

    @Override
    public void setSearchString(String searchString) {
        // The result is a snapshot of mAllData at the moment of this call; a later reload does not
        // rebuild it until this method is called again.
        mFilteredData = new ArrayList<BWContactDataObject>();

        // The trimmed string also drives getData: an empty or all-space search makes it return
        // mAllData and ignore this filtered list.
        mSearchString = searchString.trim();

        ArrayList<String> tokens = getSearchTokens(mSearchString);
        // A contact matches when every token occurs, case-insensitively, in its first or last
        // name. For example, "jo sm" matches John Smith because "jo" is in the first name and "sm"
        // in the last. An empty token list matches every contact.
        for(BWContactDataObject contact : mAllData){
            boolean allTokensFound = true;
            for (String token   : tokens) {
                if(!contact.getFirstName().toLowerCase().contains(token) && !contact.getLastName().toLowerCase().contains(token)){
                    allTokensFound = false;
                    break;
                }
            }
            if (allTokensFound) {
                mFilteredData.add(contact);
            }
        }
    }

    /**
     * Lowercases the string and splits it on single spaces, dropping the empty pieces that
     * repeated spaces produce: "Ann  Lee" gives ["ann", "lee"]. A string without spaces yields one
     * token, or none if it is empty.
     */
    private ArrayList<String> getSearchTokens(String searchString) {
        ArrayList<String> result = new ArrayList<String>();
        if (searchString.contains(" ")) {
            String[] tokensArray = TextUtils.split(searchString, " ");
            for (String token : tokensArray) {
                if (!TextUtils.isEmpty(token)) {
                    result.add(token.toLowerCase());
                }
            }
        } else if( ! TextUtils.isEmpty(searchString)){
            result.add(searchString.toLowerCase());
        }
        return result;
    }

    @Override
    public void reloadContactData() {

        // Only one reload runs at a time, and a call while the guard is set is ignored. The guard
        // is cleared on the main thread only after the final notification, so calls made before
        // that point are also dropped.
        if (mRunningReloadContactDataThread == null){
            try {
                // Resolved on the caller's thread. If it throws, no thread starts, the warning is
                // only logged and observers are not notified.
                final Account broadWorksAccount = getBroadWorksAccount();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Blocking network load on the background thread, using the account's
                            // BroadWorks user name, domain and password plus the XSI server from
                            // the global settings.
                            final List<BWContactDataObject> freshLoadedData =
                                    BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadEnterprise(
                                            broadWorksAccount.getStr(EAccSetting.BwUserName),
                                            broadWorksAccount.getStr(EAccSetting.Domain),
                                            broadWorksAccount.getStr(EAccSetting.BwPassword),
                                            mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer)));
                            // The swap holds the list's own lock, the same lock the provider's
                            // filterList holds while iterating, so a filter pass never sees a
                            // half-replaced list.
                            Threading.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (mAllData) {
                                        mAllData.clear();
                                        mAllData.addAll(freshLoadedData);
                                        Collections.sort(mAllData); // always sort ALL entries. The method getData always returns the correct list.
                                    }
                                }
                            });
                        } catch (final BroadWorksException e) {
                            // The message is copied into a final local so the main-thread toast
                            // can still show it after this handler returns.
                            final String message = e.getMessage();
                            Log.w(TAG, message);

                            Threading.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, Utils.getResourceString("tBroadWorksContactsLoadingFailed") + "\n" + message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Runs after either the success or the failure branch, so observers are
                        // notified and the guard is cleared even when loading failed.
                        Threading.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                fireOnContactListUpdated();
                                mRunningReloadContactDataThread = null;
                            }
                        });
                    }
                };
                mRunningReloadContactDataThread = new Thread(runnable, "ReloadContactDataThread");
                mRunningReloadContactDataThread.start();
            } catch (BroadWorksException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    private void fireOnContactListUpdated() {
        // The notification carries no arguments, so listeners get no detail about what changed.
        notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {
            @Override
            public void execute(IBWContactCtrlObserver a_observer) {
                a_observer.onContactListUpdated();
            }
        });
    }

    private List<BWContactDataObject> getData() {
        // Selects the list for position-based access: mAllData while no search string is set,
        // otherwise the result of the last setSearchString call.
        return TextUtils.isEmpty(mSearchString) ? mAllData : mFilteredData;
    }

    private Account getBroadWorksAccount() throws BroadWorksException {
        return mSettingsCtrl.getBroadWorksAccount();
    }

    // -------------------------------------------------------------------------------------------------------------
    // implementation of interface "IAccountsCtrlObserver"
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onAccountStatusChanged(Account account) {

    }

    /**
     * All account callbacks have empty bodies, so registering as an accounts observer triggers no
     * action on account changes.
     */
    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {

    }

    @Override
    public void onVpnConnectionFailed(int errCode, String msg) {

    }

    // -------------------------------------------------------------------------------------------------------------
    // implementation of interface "ISettingsObserver"
    // -------------------------------------------------------------------------------------------------------------

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Reacts only when the BroadWorks switch itself changes. Enabling it attaches the accounts
        // observer and creates a fresh provider; disabling it detaches the observer and nulls the
        // provider, so callers of getDataProvider must handle null.
        if (changedSettings.contains(ESetting.BroadWorksEnabled))
        {
            if (mController.getSettingsCtrl().getEvents().isBroadworksEnabled())
            {
                mController.getAccountsCtrl().getObservable().attachObserver(this);
                // A new provider starts unfiltered on mAllData, whatever filter had been applied
                // to the previous one.
                mDataProvider = new BroadworksDataProvider();
            }
            else
            {
                mController.getAccountsCtrl().getObservable().detachObserver(this);
                mDataProvider = null;
            }
        }
    }

    @Override
    public IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider() {
        return mDataProvider;
    }

    /**
     * As an inner class it reads the controller's mAllData directly, and it acts as its own
     * Filter. A non-empty query replaces mBroadworksContactList with a filtered copy, and an empty
     * query points it back at mAllData.
     */
    public class BroadworksDataProvider extends Filter implements IFilterableSimpleDataProvider<BWContactDataObject>, Filterable
    {

        /**
         * Starts as the very same list object as mAllData, so reloads show up here without
         * re-filtering. After a non-empty filter it is a separate copy that later reloads do not
         * change.
         */
        private List<BWContactDataObject> mBroadworksContactList = mAllData;

        @Override
        public int getItemsCount()
        {
            return mBroadworksContactList.size();
        }

        @Override
        public BWContactDataObject getItemAt(int position)
        {
            return mBroadworksContactList.get(position);
        }

        @Override
        public void clean()
        {

        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence)
        {
            FilterResults filterResults;
            // An empty query skips the work and returns null. publishResults tests the query
            // length rather than the result, so it never reads this null.
            if (charSequence.length() == 0)
            {
                filterResults = null;
            }
            else
            {
                List<BWContactDataObject> filteredList = new ArrayList<>();
                // Lowercased and trimmed before tokenizing, so outer spaces add no tokens; a query
                // made only of spaces yields no tokens and therefore matches every contact.
                String query = charSequence.toString().toLowerCase().trim();
                ArrayList<String> tokens = getSearchTokens(query);
                filterList(filteredList, tokens);
                filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
            }
            return filterResults;
        }

        private void filterList(List<BWContactDataObject> filteredList, ArrayList<String> tokens) {
            // Holds the synchronized list's lock for the whole loop, because this runs on the
            // Filter's worker thread while the main thread may replace the contents in
            // reloadContactData.
            synchronized (mAllData) {
                for(BWContactDataObject item : mAllData)
                {
                    boolean allTokensFound = true;
                    for (String token  : tokens) {
                        // Same all-tokens-in-first-or-last-name rule as setSearchString.
                        if (!(item.getFirstName().toLowerCase().contains(token) || item.getLastName().toLowerCase().contains(token))) {
                            allTokensFound = false;
                            break;
                        }
                    }
                    if (allTokensFound) {
                        filteredList.add(item);
                    }
                }
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            // Mirrors the length check in performFiltering: an empty query goes back to the live
            // mAllData instead of reading filterResults.
            if(charSequence.length() == 0)
            {
                mBroadworksContactList = mAllData;
            }
            else
            {
                // For every non-empty query, performFiltering set the values to an ArrayList of
                // matches.
                mBroadworksContactList = (List<BWContactDataObject>) filterResults.values;
            }
            fireOnContactListUpdated();
        }

        @Override
        public Filter getFilter()
        {
            // Returns itself because the filtering logic and the list being filtered live in the
            // same object.
            return this;
        }
    }
}
