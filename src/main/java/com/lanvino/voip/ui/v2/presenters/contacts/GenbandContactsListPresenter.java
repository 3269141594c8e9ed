/*
 * Runs the contacts list for Genband accounts on top of the generic contacts presenter. It adds a
 * friends tab and a directory tab. Data provider, loading state, empty text, search and the
 * selected item are each chosen by the active filter type, and other filters fall back to the
 * superclass. The friends tab has a sub-filter (all, online or requests) that is stored in the
 * genbandContact controller, not in the presenter, so each adapter check reads it back from there.
 * Controller callbacks become LIST_LOADED or LIST_UPDATED presenter events only while the matching
 * filter is active.
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.List;

public class GenbandContactsListPresenter extends ContactsListPresenter implements IGenbandContactCtrlObserver {

    private static final String TAG = GenbandContactsListPresenter.class.getSimpleName();

    public GenbandContactsListPresenter() {
        super();
        // These observers stay attached until onDestroy detaches them, but setupSubscriptions can
        // still detach genbandContact when the contacts or buddies filter becomes active.
        Observables.get().genbandContact.attachObserver(this);
        Observables.get().accounts.attachObserver(this);
    }

    @Override
    public EContactsFilterType getFilterForTab(ETabs tab) {
        switch (tab) {
            case CONTACTS_TAB:
                return EContactsFilterType.CONTACTS;
            case BUDDIES_TAB:
                return EContactsFilterType.FRIENDS;
            case DIRECTORY_TAB:
                return EContactsFilterType.DIRECTORY;
        }
        // Reached by any tab not handled above, such as a tab added later.
        return EContactsFilterType.UNKNOWN;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Observables.get().genbandContact.detachObserver(this);
        Observables.get().accounts.detachObserver(this);
    }

    @Override
    public void setSubFilterType(int position) {
        // Positions map to the controller's friend filter only on the friends tab, and any other
        // position leaves it unchanged; the superclass still gets the position in every case.
        if (getActiveFilterType() == EContactsFilterType.FRIENDS) {
            switch (position) {
                case SUBTYPE_ALL: // ALL
                    setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
                    break;
                case SUBTYPE_ONLINE: // ONLINE
                    setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ONLINE);
                    break;
                case SUBTYPE_REQUESTS: // REQUESTS
                    setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
                    break;
            }
        }
        super.setSubFilterType(position);
    }

    @Override
    public int getActiveFilterSubtype() {
        // Reads the sub-filter from the controller, so it also reflects changes made by
        // onBuddyRequestNumberChanged.
        if (getActiveFilterType() == EContactsFilterType.FRIENDS) {
            IGenbandContactCtrlEvents.EFriendFilterType filter = Controllers.get().genbandContact.getFriendFilterType();
            switch (filter) {
                case ALL:
                    return SUBTYPE_ALL;
                case ONLINE:
                    return SUBTYPE_ONLINE;
                case REQUESTS:
                    return SUBTYPE_REQUESTS;
            }
        }
        return super.getActiveFilterSubtype();
    }

    private boolean isDirFilterVisible() {
        Account account = Controllers.get().accounts.getPrimaryAccount();
        // A null primary account, an unregistered one, or one without global directory search all
        // hide the directory tab.
        return account != null && account.isRegistered() && account.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch);
    }

    @Override
    public void updateFilterVisibilities() {
        // Replaces the false defaults set in initFilterVisibilityMap; friends always becomes
        // visible, directory only as isDirFilterVisible decides.
        mFilterVisibilityMap.put(EContactsFilterType.DIRECTORY, isDirFilterVisible());
        mFilterVisibilityMap.put(EContactsFilterType.FRIENDS, true);
    }

    @Override
    public int getNoDataString() {
        // While a search query is set, every filter shows the no-results text; only the unsearched
        // state has per-filter empty text.
        if (getSearchQuery() == null || getSearchQuery().isEmpty()) {  //Regular state
            switch (getActiveFilterType()) {
                case FRIENDS:
                    return R.string.tFriendsEmpty;
                case DIRECTORY:
                    return R.string.tEmptyString;
            }
            return super.getNoDataString();
        } else { //search
            return R.string.tNoResults;
        }
    }

    @Override
    public int getLoadingString() {
        switch (getActiveFilterType()) {
            case FRIENDS:
                return R.string.tFriendsLoading;
            case DIRECTORY:
                return R.string.tDirectoryLoading;
        }
        return super.getLoadingString();
    }

    @Override
    public boolean isLoading() {
        switch (getActiveFilterType()) {
            case FRIENDS: {
                Account primAcc = Controllers.get().accounts.getPrimaryAccount();
                // Shows as loading only during the first friends load with a registered primary
                // account, so an unregistered account gets the empty text instead.
                return Controllers.get().genbandContact.isFirstLoadingFriends() && primAcc != null && primAcc.isRegistered();
            }
            case DIRECTORY:
                return Controllers.get().genbandContact.isDirectorySearchInProgress();
        }
        return super.isLoading();
    }

    @Override
    public com.lanvino.common.uiframework.internal.Bundle getActiveItemData() {
        Bundle activeItemData = new Bundle();
        activeItemData.putSerializable("CONTACT_TYPE", mActiveItemFilterType);
        // A touched friend or directory entry goes to the details as CONTACT_FULL_INFO; the
        // requests list holds requests, not friends.
        switch (mActiveItemFilterType) {
            case FRIENDS:
                // With the requests sub-filter isBuddyAdapter is false, so only CONTACT_TYPE is
                // sent; otherwise the item at the active position is cast, so the friends provider
                // must hold GenbandContactDataObject items.
                if (isBuddyAdapter())
                    activeItemData.putNonParcelable("CONTACT_FULL_INFO", GenbandContactDataConversion.getFriendsContactFullInfo((GenbandContactDataObject) getDataProvider().getItemAt(getActiveItemPosition())));
                return activeItemData;
            case DIRECTORY:
                activeItemData.putNonParcelable("CONTACT_FULL_INFO", GenbandContactDataConversion.getDirectoryContactFullInfo((GenbandContactDataObject) getDataProvider().getItemAt(getActiveItemPosition())));
                return activeItemData;
        }
        return super.getActiveItemData();
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) {
        // Example: (2, 5) switches to the friends tab with the requests list; (0, 0) while
        // requests are shown falls back to ALL; (0, 3) changes nothing.
        if (newRequestCount > 0) {
            setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
            setActiveFilterType(EContactsFilterType.FRIENDS);
        } else if (allRequestsCount == 0 && isRequestsAdapter()) {
            setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
            if (getActiveFilterType() == EContactsFilterType.FRIENDS)
                firePresenterEvent(Events.LIST_UPDATED);
        }
    }

    public void setGenbandFilterType(IGenbandContactCtrlEvents.EFriendFilterType genbandFilterType) {
        // Nothing is cached here, so later getters see the new value at once.
        mControllers.genbandContact.setFriendFilterType(genbandFilterType);
    }

    @Override
    protected void updateIndexerFilterType() {
        switch (getActiveFilterType()) {
            case FRIENDS:
                // Other filters leave the provider as it is for the superclass.
                mIndexedItemsDataProvider = Controllers.get().genbandContact.getFriendsDataProvider();
                break;
            case DIRECTORY:
                mIndexedItemsDataProvider = Controllers.get().genbandContact.getDirectoryDataProvider();
                break;
        }
        // this code must be after reloading mIndexedItemsDataProvider, so keep it last in this method
        super.updateIndexerFilterType();
    }

    @Override
    protected void setupSubscriptions() {
        super.setupSubscriptions();
        // Friends and directory listen to genbandContact and to presence, which supplies the
        // requests list, and drop the buddy, contacts and bwContact observers.
        switch (getActiveFilterType()) {
            case FRIENDS:
            case DIRECTORY:
                Observables.get().genbandContact.attachObserver(this);
                Observables.get().presence.attachObserver(this);

                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                break;
            case CONTACTS:
                // Contacts and buddies stop genbandContact callbacks even though the constructor
                // attached them.
                Observables.get().genbandContact.detachObserver(this);
                break;
            case BUDDIES:
                Observables.get().genbandContact.detachObserver(this);
                break;
            case UNKNOWN:
                break;
            default:
                Log.w(TAG, "Unknown filter. Not doing anything.");
        }
    }

    @Override
    public ISimpleDataProvider getDataProvider() {
        switch (getActiveFilterType()) {
            case DIRECTORY:
                return Controllers.get().genbandContact.getDirectoryDataProvider();
            case FRIENDS:
                // ALL and ONLINE use the friends provider and REQUESTS uses the presence provider;
                // any other sub-filter breaks out to the superclass provider.
                if (isBuddyAdapter()) {
                    return Controllers.get().genbandContact.getFriendsDataProvider();
                } else if (isRequestsAdapter()) {
                    return Controllers.get().presence.getDataProvider();
                }
                break;
        }
        return super.getDataProvider();
    }

    @Override
    public boolean isBuddyAdapter() {
        // True for every filter other than FRIENDS; on FRIENDS, true only for the ALL or ONLINE
        // sub-filter.
        return getActiveFilterType() != EContactsFilterType.FRIENDS || Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ONLINE
                || Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ALL;
    }

    public boolean isFriendsAdapter() {
        // Same result as isBuddyAdapter.
        return isBuddyAdapter();
    }

    @Override
    public void initSearch(String searchString) {
        switch (getActiveFilterType()) {
            case FRIENDS:
                // The friends provider is cast to a filterable one; the filter gets the raw
                // string, even when it is empty.
                setSearchQuery(searchString.isEmpty() ? null : searchString);
                ((IFilterableSimpleDataProvider) getDataProvider()).getFilter().filter(searchString);
                break;
            case DIRECTORY:
                // The directory is searched on the server; its result comes back as LIST_LOADED.
                setSearchQuery(searchString.isEmpty() ? null : searchString);
                // The stored query keeps the raw text but the server gets it trimmed: " ann " is
                // stored as " ann " and searched as "ann".
                Controllers.get().genbandContact.setDirectorySearchString(searchString.trim());
                break;
        }
        // The superclass receives the untrimmed string for every filter.
        super.initSearch(searchString);
    }

    @Override
    public String getTabName(ETabs tab) {
        switch (tab) {
            case BUDDIES_TAB:
                // The buddies tab is labelled as friends here.
                return getString(R.string.tFriends);
            default:
                return super.getTabName(tab);
        }
    }

    @Override
    public boolean isRequestsAdapter() {
        return getActiveFilterType() == EContactsFilterType.FRIENDS && Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS;
    }

    @Override
    protected void initFilterVisibilityMap() {
        super.initFilterVisibilityMap();
        // Both stay hidden until updateFilterVisibilities runs.
        mFilterVisibilityMap.put(EContactsFilterType.FRIENDS, false);
        mFilterVisibilityMap.put(EContactsFilterType.DIRECTORY, false);
    }

    @Override
    protected void initSpinnerVisibilityMap() {
        super.initSpinnerVisibilityMap();
        // The sub-filter spinner is shown for friends but not for the directory.
        mSpinnerVisibilityMap.put(EContactsFilterType.FRIENDS, true);
        mSpinnerVisibilityMap.put(EContactsFilterType.DIRECTORY, false);
    }

    @Override
    public void onFriendsContactListUpdated() {
        // A reload of the friends list is reported as LIST_LOADED, while presence changes below
        // are only LIST_UPDATED.
        if (getActiveFilterType() == EContactsFilterType.FRIENDS)
            firePresenterEvent(Events.LIST_LOADED);
    }

    @Override
    public void onFriendsContactListPresenceChanged() {
        if (getActiveFilterType() == EContactsFilterType.FRIENDS)
            firePresenterEvent(Events.LIST_UPDATED);
    }

    @Override
    public void onDirectoryContactListUpdated() {
        // The directory search result started by initSearch arrives here.
        if (getActiveFilterType() == EContactsFilterType.DIRECTORY)
            firePresenterEvent(Events.LIST_LOADED);
    }

    /**
     * Community results are ignored by this presenter.
     */
    @Override
    public void onCommunityFind(List<Integer> communities) {

    }

    /**
     * Messages from the controller are not shown by this presenter.
     */
    @Override
    public void onDisplayMessage(String title, String message) {

    }
}
