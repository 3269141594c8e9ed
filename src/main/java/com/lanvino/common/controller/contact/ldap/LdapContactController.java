/*
 * Runs directory searches through LdapManager and keeps the latest sorted results in
 * mDirectorySearchData, which the events methods and the inner data provider both read. Two paths
 * fill that list. setDirectorySearchString searches on a background thread and notifies observers
 * on the main thread. LdapDataProvider searches as an Android Filter and swaps the list in from
 * publishResults. onStartCtrl must run before either path, because it sets the settings controller
 * that LdapManager.getInstance needs and creates the provider. A failure on either path leaves a
 * message that getAndEraseErrorMessage returns once.
 */
package com.lanvino.common.controller.contact.ldap;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.LdapManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents>
    implements ILdapContactCtrlEvents
{
    final static String LOG_TAG = "LdapContactController";

    private IController mController;
    private LdapDataProvider mDataProvider;
    /**
     * Swapped for a fresh list on each search and never edited in place. After a failed filter
     * search it is empty.
     */
    private List<LdapContactDataObject> mDirectorySearchData = new ArrayList<LdapContactDataObject>();

    /**
     * Set by a failed search on either path; cleared by a successful thread search or by
     * getAndEraseErrorMessage, but not by a successful filter search.
     */
    private String errorMessage = null;
    /**
     * True from just before the search thread starts until the main-thread callback after it ends;
     * while it is true, new search strings are queued instead of starting another thread.
     */
    private boolean mIsSearching = false;

    /**
     * Queued request: only the latest string is kept, so typing "a", "ab", "abc" during one search
     * leaves just "abc" to run next.
     */
    private boolean mRestartSearch = false;
    private String mReSearchString = null;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * True only while performFiltering runs.
     */
    private boolean isFiltering;

    @Override
    public void onStartCtrl(IController a_controller, Context a_app)
    {
        mController = a_controller;
        this.mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mDataProvider = new LdapDataProvider();
    }
    

    @Override
    public IFilterableSimpleDataProvider<LdapContactDataObject> getDataProvider() {
        return mDataProvider;
    }

    @Override
    public void onReadyCtrl()
    {

    }

    @Override
    public void onDestroyCtrl()
    {
    }

    @Override
    public ILdapContactCtrlEvents getEvents()
    {
        return this;
    }

    @Override
    public LdapContactDataObject getContact(String key) throws LdapException
    {
        return getContactByKey(key);
    }

    @Override
    public int getDirectoryListSize() throws LdapException {
        return mDirectorySearchData.size();
    }

    @Override
    public LdapContactDataObject getDirectoryContactItem(int pos) throws LdapException
    {
        // pos must be below getDirectoryListSize(); otherwise List.get throws
        // IndexOutOfBoundsException.
        return mDirectorySearchData.get(pos);
    }

    @Override
    public void setDirectorySearchString(final String searchString)
    {
        Log.d(LOG_TAG , "setDirectorySearchString " + searchString);
        if( !mIsSearching )
        {
            // A null or empty string starts no thread, and observers are told at once on the
            // calling thread.
            if (searchString == null || searchString.equals("")) {
                // Empty search clears the results
                mDirectorySearchData = new ArrayList<LdapContactDataObject>();
                fireOnDirectoryContactListUpdated();
                return;
            }
            // Holds the same monitor as the synchronized loadDirectoryContactData, so the new
            // thread cannot enter a load until this block has set the flag and started it.
            synchronized (LdapContactController.this) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mIsSearching = true;

                            loadDirectoryContactData(searchString);
                            // A successful search also clears an error left by the filter path.
                            errorMessage = null;
                            // Check if a new search request has arrived
                            // before the last one completed. If yes, repeat
                            // the
                            // search.
                            while ( mRestartSearch ) {
                                Log.d(LOG_TAG , "LdapSearch Restart Started ");
                                // Cleared before the reload, so a string that arrives during this
                                // reload sets the flag again and the loop runs once more.
                                mRestartSearch = false;
                                loadDirectoryContactData(mReSearchString);
                                Log.d(LOG_TAG , "LdapSearch Restart Ended ");
                                errorMessage = null;
                            }
                        } catch (Exception e) {
                            // Any exception, from the first search or a restart, ends the loop;
                            // the list keeps whatever the last completed load stored.
                            errorMessage = "Directory searching has failed.";
                            Log.e(LOG_TAG , "Directory searching has failed. " + e.getMessage() );
                        }

                        // The flag reset and the notification run on the main thread, so observers
                        // read the new list there.
                        Threading.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsSearching = false;
                                fireOnDirectoryContactListUpdated();
                                // Catches a request that arrived after the loop's last check but
                                // before this callback ran; it goes through the public method
                                // again now that mIsSearching is false.
                                if (mRestartSearch) {
                                    mRestartSearch = false;
                                    setDirectorySearchString(mReSearchString);
                                }
                            }
                        });
                    }
                };

                // Set before the thread starts as well, so a second call arriving right after this
                // one is queued rather than starting a second thread.
                mIsSearching = true;
                new Thread(runnable, "DirSearchThread").start();
            }
        } else {
            mRestartSearch = true;
            mReSearchString = searchString;
            Log.d(LOG_TAG , "new search started before last one finished");
        }
    }

    /**
     * Builds a new list and assigns it only after sorting, so readers see the old or the new
     * complete list. Empty text gives an empty list without calling LdapManager, and a throwing
     * search leaves the field unchanged.
     */
    private synchronized void loadDirectoryContactData(String searchText) throws LdapException
    {
        Log.d(LOG_TAG , "loadDirectoryContactData " + searchText);
        List<LdapContactDataObject> newDirectorySearchData = new ArrayList<LdapContactDataObject>();
        if ( !TextUtils.isEmpty(searchText) ) {

            LdapManager ldapManager = LdapManager.getInstance(mSettingsCtrl);
            newDirectorySearchData = ldapManager.search( searchText );

        } else {
            Log.w(LOG_TAG , " Search text doesn't exist or is empty!");
        }

        // Orders by LdapContactDataObject's natural ordering.
        Collections.sort(newDirectorySearchData);
        mDirectorySearchData = newDirectorySearchData;

    }

    /**
     * Linear scan returning the first contact whose getName() equals key exactly. Entries with a
     * null name are skipped, and a null key matches nothing. Example: names [Ann, Bob, Bob] with
     * key "Bob" return the entry at index 1.
     */
    private LdapContactDataObject getContactByKey(String key)
    {
        Log.d(LOG_TAG , "getContactByKey " + key);
        boolean found = false;
        LdapContactDataObject contactObject = null;
        for (int x = 0; !found && x < mDirectorySearchData.size(); x++) {
            contactObject = mDirectorySearchData.get(x);
            if (contactObject.getName() != null && contactObject.getName().equals(key)) {
                found = true;
            }
        }
        // Without this reset, a miss would return the last item scanned.
        if (!found)
            contactObject = null;

        return contactObject;
    }

    private void fireOnDirectoryContactListUpdated()
    {
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
            @Override
            public void execute(ILdapContactCtrlObserver a_observer) {
                a_observer.onDirectoryContactListUpdated();
            }
        });
    }

    /**
     * Recupero dell'ultimo messaggio d'errore.
     *
     * @return Ultimo messaggio d'errore (null se non c'e' errore).
     */
    @Override
    public String getAndEraseErrorMessage()
    {
        String retErrorMessage = errorMessage;
        errorMessage = null;
        return retErrorMessage;
    }


    @Override
    public boolean isLdapSearchInProgress() {
        // Reflects only the filter path; the thread started by setDirectorySearchString is tracked
        // by mIsSearching, which this does not read.
        return isFiltering;
    }
    
    @Override
    public void saveLdapContactData(){
    	// Stores nothing here; observers receive onSaveLdapContactData and do the saving.
    	fireOnSaveLdapContactData();
    }
    
    @Override
    public int getError()
    {
        // Asks the LdapManager instance for these settings for its error code.
        LdapManager ldapManager = LdapManager.getInstance(mSettingsCtrl);
        return ldapManager.getError();
    }
    private void fireOnSaveLdapContactData()
    {
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
            @Override
            public void execute(ILdapContactCtrlObserver a_observer) {
                a_observer.onSaveLdapContactData();
            }
        });
    }

    
    /**
     * Android Filter that also serves as the list's data provider. The Filter framework calls
     * performFiltering on a worker thread and publishResults on the UI thread. Both read and write
     * the controller's shared list.
     */
    public class LdapDataProvider extends Filter implements IFilterableSimpleDataProvider<LdapContactDataObject>, Filterable{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	// Raised at entry and lowered before returning; every search exception is caught
        	// below, so the reset is always reached.
        	isFiltering=true;
            FilterResults results = new FilterResults();
            // A null or empty constraint yields an empty result without searching.
            if (constraint != null && constraint.length() != 0) {
                try {
                    Log.d(LOG_TAG , "loadDirectoryContactData " + constraint);
                    LdapManager ldapManager = LdapManager.getInstance(LdapContactController.this.mSettingsCtrl);
                    List<LdapContactDataObject> newDirectorySearchData = ldapManager.search(constraint.toString());
                    Collections.sort(newDirectorySearchData);
                    results.values = newDirectorySearchData;
                    results.count = newDirectorySearchData.size();
                } catch (Exception e) {
                    errorMessage = "Directory searching has failed.";
                    Log.e(LOG_TAG , "Directory searching has failed. " + e.getMessage());
                    // A failure publishes an empty list, so the previous results are replaced; on
                    // the thread path a failure keeps them.
                    results.values = new ArrayList<LdapContactDataObject>();
                    results.count = 0;
                }
            } else {
                results.values = new ArrayList<LdapContactDataObject>();
                results.count = 0;
            }
            isFiltering=false;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // Replaces the same list the events methods read, so whichever search path finishes
            // last decides what both views show.
            mDirectorySearchData = (ArrayList<LdapContactDataObject>) results.values;
            fireOnDirectoryContactListUpdated();

        }

        @Override
        public Filter getFilter() {
            // The provider is both the Filter and the Filterable that hands it out.
            return this;
        }


        @Override
        public void clean() {
            // no storage used
        }

        @Override
        public int getItemsCount() {
            // The list is empty after a failed filter search, and that counts as no items.
            return mDirectorySearchData != null ? mDirectorySearchData.size() : 0;
        }

        @Override
        public LdapContactDataObject getItemAt(int position) {
            // position must be below getItemsCount().
            return mDirectorySearchData.get(position);
        }
        
        
    }

}
