/*
 * Adapts the shared contacts list screen with icon-only tabs and a distinct look for the team
 * filter. For the TEAM filter it swaps in a circular-item adapter without dividers. It also keeps
 * that filter's scroll layout state in its own field, saved and restored after the base class's
 * handling. Other filters use the base behavior unchanged.
 */
package com.lanvino.voip.ui.v2.screens;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.presenters.contacts.BriaXContactsListPresenter;

@Layout(R.layout.v2_contacts_list_screen)
@Menu(R.menu.contact_list_menu)
@StayUnderKeyboard
public class BriaxContactsListScreen extends ContactsListScreen<BriaXContactsListPresenter> {
    /**
     * Layout manager state captured while the team filter was active; null until it is first
     * saved.
     */
    private Parcelable mTeamState;

    @Override
    protected void setupTabs() {
        // The text is cleared so each tab shows only the bottom drawable set below.
        mTeamsTab.setText(null);
        mContactsTab.setText(null);
        mBuddiesTab.setText(null);
        mDirectoryTab.setText(null);

        mTeamsTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_team);
        mContactsTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_contacts);
        mBuddiesTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_buddies);
        mDirectoryTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_directory);
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
    }

    @Override
    protected void initAppropriateAdapter() {
        // Runs the base setup first and then replaces the adapter for TEAM, so the team adapter
        // wins.
        super.initAppropriateAdapter();
        switch (getPresenter().getActiveFilterType()) {
            case TEAM:
                // Hide dividers
                mAdapter = new BuddyListAdapter(mPersonsList, R.layout.buddy_list_item_circular).setHasDividers(false);
                break;
        }
    }

    @Override
    protected void restoreCurrentLayoutState() {
        super.restoreCurrentLayoutState();
        switch (getPresenter().getActiveFilterType()) {
            case TEAM:
                // Restores only once a team state has been saved; on the first visit only the base
                // restore applies.
                if (mTeamState != null) {
                    mLinearLayoutManager.onRestoreInstanceState(mTeamState);
                }
                break;
        }
    }

    @Override
    protected void saveCurrentLayoutState() {
        super.saveCurrentLayoutState();
        switch (getPresenter().getActiveFilterType()) {
            case TEAM:
                // Taken from the shared layout manager while TEAM is still the active filter, so
                // it has to run before the filter changes.
                mTeamState = mLinearLayoutManager.onSaveInstanceState();
                break;
        }
    }

    @Override
    public String getTitle() {
        return "BRIAX!!!";
    }

    @NonNull
    @Override
    public Class<BriaXContactsListPresenter> getPresenterClass() {
        return BriaXContactsListPresenter.class;
    }
}
