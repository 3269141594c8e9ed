/*
 * Adds a TEAM contacts filter to the contacts list presenter, backed by the buddy controller. When
 * TEAM is active, the data provider, indexer, search, sub-filter, subscriptions and details screen
 * all go to the buddy controller; for any other filter each override defers to the superclass.
 * Most overrides do their TEAM work and then call the superclass method, so its behaviour still
 * runs. TEAM starts hidden and becomes visible only when updateFilterVisibilities runs.
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import android.util.Log;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

public class BriaXContactsListPresenter extends ContactsListPresenter {

    private String TAG = BriaXContactsListPresenter.class.getSimpleName();

    @Override
    protected void updateIndexerFilterType() {
        // Only TEAM swaps the indexed provider; other filters keep whatever provider is set before
        // the superclass runs.
        switch (getActiveFilterType()) {
            case TEAM:
                BuddyController buddyController = (BuddyController) Controllers.get().buddy;
                mIndexedItemsDataProvider = buddyController.getDataProvider();
                break;
        }
        super.updateIndexerFilterType();
    }

    @Override
    protected void initFilterVisibilityMap() {
        super.initFilterVisibilityMap();
        // TEAM is hidden at first; updateFilterVisibilities makes it visible later.
        mFilterVisibilityMap.put(EContactsFilterType.TEAM, false);
    }

    @Override
    protected void initSpinnerVisibilityMap() {
        super.initSpinnerVisibilityMap();
        mSpinnerVisibilityMap.put(EContactsFilterType.TEAM, true);
    }

    @Override
    protected void setupSubscriptions() {
        super.setupSubscriptions();
        // For TEAM, buddy and presence observers are attached after the superclass subscriptions.
        switch (getActiveFilterType()) {
            case TEAM:
                Observables.get().buddy.attachObserver(this);
                Observables.get().presence.attachObserver(this);
                break;
        }
    }

    @Override
    public void setActiveFilterType(EContactsFilterType contactsFilterType) {
        super.setActiveFilterType(contactsFilterType);
        // The check reads the type after the superclass has set it, so the buddy group changes
        // only if TEAM was actually applied.
        if (getActiveFilterType() == EContactsFilterType.TEAM) {
            Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.TEAM);
        }
    }

    @Override
    public int getActiveFilterSubtype() {
        // Stays -1 when TEAM is not active or the buddy filter matches no case.
        int position = -1;
        if (getActiveFilterType() == EContactsFilterType.TEAM) {
            IBuddyCtrlEvents.EBuddyFilterType filter = Controllers.get().buddy.getBuddyFilterType();
            switch (filter) {
                case ALL:
                    position = SUBTYPE_ALL;
                    break;
                case ONLINE:
                    position = SUBTYPE_ONLINE;
                    break;
                case REQUESTS:
                    position = SUBTYPE_REQUESTS;
                    break;
            }
        }
        return position;
    }

    @Override
    public ISimpleDataProvider getDataProvider() {
        ISimpleDataProvider dataProvider;
        switch (getActiveFilterType()) {
            case TEAM:
                dataProvider = Controllers.get().buddy.getDataProvider();
                break;
            default:
                dataProvider = super.getDataProvider();
                break;
        }
        return dataProvider;
    }

    @Override
    public void initSearch(String searchString) {
        switch (getActiveFilterType()) {
            case TEAM:
                // An empty search is stored as a null query, but the raw text still goes to the
                // filter. The cast needs the buddy provider to be filterable, and the superclass
                // search also runs afterwards.
                setSearchQuery(searchString.isEmpty() ? null : searchString);
                ((IFilterableSimpleDataProvider) getDataProvider()).getFilter().filter(searchString);
                break;
        }
        super.initSearch(searchString);
    }

    @Override
    public String getTabName(ETabs tab) {
        String string;
        switch (tab) {
            case TEAM_TAB:
                string = getString(R.string.tSwitchToTeamTab);
                break;
            default:
                string = super.getTabName(tab);
                break;
        }
        return string;
    }

    @Override
    public void setSubFilterType(int position) {
        // The TEAM filter type is chosen before the superclass records the position.
        if( getActiveFilterType() == EContactsFilterType.TEAM ) {
            // Only positions 0, 1 and 2 change the buddy filter; any other position leaves it as
            // it is.
            switch (position) {
                case SUBTYPE_ALL:
                    setTeamFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                    break;
                case SUBTYPE_ONLINE:
                    setTeamFilterType(IBuddyCtrlEvents.EBuddyFilterType.ONLINE);
                    break;
                case SUBTYPE_REQUESTS:
                    setTeamFilterType(IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);
                    break;
            }
        }
        super.setSubFilterType(position);
    }

    public void setTeamFilterType(IBuddyCtrlEvents.EBuddyFilterType buddyFilterType) {
        // A repeated filter type does nothing. A new one is stored, and events fire only while
        // TEAM is active: sub-filter changed first, then list loaded.
        if (mControllers.buddy.getBuddyFilterType() != buddyFilterType) {
            mControllers.buddy.setBuddyFilterType(buddyFilterType);
            if (getActiveFilterType() == EContactsFilterType.TEAM) {
                firePresenterEvent(Events.SUBFILTER_TYPE_CHANGED);
                firePresenterEvent(Events.LIST_LOADED);
            }
        }
    }

    @Override
    public void onBuddyListUpdated() {
        Log.d(TAG, "onBuddyListUpdated: ");
        // The TEAM list is refreshed before the superclass handles the update.
        if (getActiveFilterType() == EContactsFilterType.TEAM) {
            firePresenterEvent(Events.LIST_UPDATED);
        }
        super.onBuddyListUpdated();
    }

    @Override
    protected void showDetailsScreen() {
        // TEAM opens buddy details with the active item's data; other filters use the superclass
        // screen.
        if (getActiveFilterType() == ContactsListPresenter.EContactsFilterType.TEAM) {
            firePresenterEvent(Events.SHOW_BUDDY_DETAILS_SCREEN, getActiveItemData());
        } else {
            super.showDetailsScreen();
        }
    }


    @Override
    public void updateFilterVisibilities() {
        super.updateFilterVisibilities();
        // Runs after the superclass so TEAM is always visible, whatever the superclass set.
        mFilterVisibilityMap.put(EContactsFilterType.TEAM, true);
    }
}
