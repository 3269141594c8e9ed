/*
 * Shows a tabbed, searchable list of people (device contacts, buddies, friends, directory, LDAP
 * and Broadworks entries) and turns every change on it into calls to and events from a
 * ContactsListPresenter. onStart subscribes to the presenter, applies a filter passed in the start
 * extras and wires the search view. From then on onPresenterEvent drives the UI: a filter change
 * detaches the list and refreshes tabs, spinner and menu, and LIST_LOADED builds a matching
 * adapter, restores the saved scroll position and re-indexes the letter strip. The screen keeps
 * the current adapter, one saved scroll state per filter and the list of tab views. Dialogs are
 * built by numeric id in createDialog, and permission results are passed back to the presenter.
 */
package com.lanvino.voip.ui.v2.screens;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.indexer.SectioningFinishedListener;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.uireusable.adapters.ContactListAdapter;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter.EContactsFilterType;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter.ETabs;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter.Events;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The Presenter type parameter lets subclasses bind a ContactsListPresenter subclass. The screen
 * listens to the letter strip through SectioningFinishedListener and to the account picker through
 * IAccountSelectDialogObserver.
 */
@Layout(R.layout.v2_contacts_list_screen)
@Menu(R.menu.contact_list_menu)
@StayUnderKeyboard
public class ContactsListScreen <Presenter extends ContactsListPresenter>
        extends AbstractScreen<Presenter>
        implements SectioningFinishedListener, IAccountSelectDialogObserver {

    private static final String TAG = ContactsListScreen.class.getSimpleName();

    /**
     * Delay handed to the search view for LDAP, which searches on a server, so typing does not
     * start a query per keystroke. The local filters set a delay of 0 in setupSearchSettings.
     */
    public static final int LDAP_DELAY_IN_MS = 1500;
    /**
     * Dialog ids are passed to showDialog and switched on in createDialog, so all four must stay
     * distinct.
     */
    private static final int SURE_DELETE_DIALOG_ID = 2;
    private static final int ITEM_OPTIONS_DIALOG_ID = 3;
    private static final int NEW_BUDDY_DIALOG_ID = 1;
    private static final int REQUEST_XMPP_DIALOG_ID = 4;
    /**
     * Keys read from the start extras in onStart: the filter as a Serializable
     * EContactsFilterType, the subfilter as an int where -1 means none.
     */
    private static final String KEY_FILTER_TYPE = "FILTER_TYPE";
    private static final String KEY_FILTER_SUBTYPE = "FILTER_SUBTYPE";
    private AccountSelectDialog mAccountDialog;
    /**
     * Maps each filter type to the tab that represents it. Several filters share a tab (BROADWORKS
     * uses the contacts tab, FRIENDS the buddies tab, LDAP the directory tab), so colorActiveTab
     * highlights the right tab whichever of them is active. A filter with no entry, such as
     * UNKNOWN, maps to null.
     */
    private HashMap<EContactsFilterType, TextView> mTabForFilter;

    // data
    protected AbstractRecyclerAdapter mAdapter;
    /**
     * Scroll positions saved per filter by saveCurrentLayoutState. Only CONTACTS, BUDDIES and
     * FRIENDS have a slot, so other filters are not restored. The states live only as long as this
     * screen object.
     */
    private Parcelable mContactsState;
    private Parcelable mBuddiesState;
    private Parcelable mFriendsState;

    /**
     * All four tab views, used to count visible tabs and for recoloring. colorActiveTab removes
     * the active tab and appends it again, so the order of this list changes over time while its
     * members stay the same.
     */
    private List<TextView> mAllTabViews;

    @Inject(id = R.id.screen_toolbar_left)
    private Toolbar mToolbar;

    @Inject(id = R.id.v2_contacts_list_screen_list_container,
            back = ESetting.ColorBrandTint)
    private RelativeLayout mListContainer;

    /**
     * Protected so subclasses can reach the list, which gets a new adapter on each LIST_LOADED.
     */
    @Inject(id = R.id.v2_contacts_list_screen_list)
    protected RecyclerView mPersonsList;
    @Inject(id = R.id.v2_contacts_list_screen_progress_bar)
    private ProgressBar mProgressBar;
    @Inject(id= R.id.v2_contacts_list_screen_letter_scroller)
    private IndexLettersView mIndexLetterScroller;
    /**
     * Floating bubble that shows the letter under the finger while the index strip is dragged. The
     * drag listener places it by setting its layout margins.
     */
    @Inject(id= R.id.v2_contacts_list_screen_touched_letter,
            back = ESetting.ColorBrandTint, tag = 8, inv = true, fade = true)
    private TextView mTouchedIndexLetter;

    @Inject(id = R.id.v2_contacts_list_screen_empty, col = false)
    private LinearLayout mEmptyContainer;
    @Inject(id = R.id.v2_contacts_list_screen_info_text, col = false)
    private TextView mInfoText;

    @Inject(id = R.id.v2_contacts_list_screen_search_view, col = false)
    private CustomSearchView mSearchView;

    @Inject(id=R.id.v2_contacts_list_screen_tabs_layout,
            back = ESetting.ColorNavBar, tag = 5)
    private LinearLayout mTabsContainer;
    @Inject(id=R.id.v2_contacts_list_screen_teams_tab, col = false)
    protected TextView mTeamsTab;
    @Inject(id=R.id.v2_contacts_list_screen_contacts_tab, col = false)
    protected TextView mContactsTab;
    @Inject(id=R.id.v2_contacts_list_screen_buddies_tab, col = false)
    protected TextView mBuddiesTab;
    @Inject(id=R.id.v2_contacts_list_screen_directory_tab, col = false)
    protected TextView mDirectoryTab;

    @Inject(col = false, id = R.id.v2_contacts_list_screen_requests_buttons)
    private LinearLayout mBuddyRequestsButtons;
    @Inject(id = R.id.v2_contacts_list_screen_accept_all,
            back = ESetting.ColorBrandTint, tag = 8, inv = true, fade = true)
    private TextView mButtonAcceptAll;
    @Inject(id = R.id.v2_contacts_list_screen_decline_all,
            back = ESetting.ColorBrandTint, tag = 8, inv = true, fade = true)
    private TextView mButtonDeclineAll;

    /**
     * One listener instance is attached to every adapter created on LIST_LOADED, so item clicks
     * always reach the presenter the same way.
     */
    private PersonOnClickListener mPersonItemClickListener = new PersonOnClickListener();
    /**
     * The shared layout manager whose state saveCurrentLayoutState and restoreCurrentLayoutState
     * read and write, and which the letter strip scrolls.
     */
    protected LinearLayoutManager mLinearLayoutManager;
    /**
     * Pixel sizes read once in onCreate from dimension resources: the gap between bubble and
     * strip, and the bubble width.
     */
    private int mTouchedIndexLetterPaddingInPixels;
    private int mTouchedIndexLetterSizeInPixels;

    /**
     * Must run before colorActiveTab or getNoOfVisibleTabs, both of which iterate this list.
     * onCreate calls it first.
     */
    private void initAllTabs() {
        mAllTabViews = new LinkedList<>();
        mAllTabViews.add(mTeamsTab);
        mAllTabViews.add(mContactsTab);
        mAllTabViews.add(mBuddiesTab);
        mAllTabViews.add(mDirectoryTab);
    }

    /**
     * Tab labels come from the presenter. The method is protected so subclasses can relabel the
     * tabs.
     */
    protected void setupTabs() {
        mTeamsTab.setText(getPresenter().getTabName(ETabs.TEAM_TAB));
        mContactsTab.setText(getPresenter().getTabName(ETabs.CONTACTS_TAB));
        mBuddiesTab.setText(getPresenter().getTabName(ETabs.BUDDIES_TAB));
        mDirectoryTab.setText(getPresenter().getTabName(ETabs.DIRECTORY_TAB));
    }

    /**
     * Must run after the tab fields are injected, because the map stores those view references.
     */
    private void initTabForFilter() {
        mTabForFilter = new HashMap<>();
        mTabForFilter.put(EContactsFilterType.TEAM, mTeamsTab);
        mTabForFilter.put(EContactsFilterType.CONTACTS, mContactsTab);
        mTabForFilter.put(EContactsFilterType.BROADWORKS, mContactsTab);
        mTabForFilter.put(EContactsFilterType.BUDDIES, mBuddiesTab);
        mTabForFilter.put(EContactsFilterType.DIRECTORY, mDirectoryTab);
        mTabForFilter.put(EContactsFilterType.FRIENDS, mBuddiesTab);
        mTabForFilter.put(EContactsFilterType.LDAP, mDirectoryTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAllTabs();
        initTabForFilter();
        mToolbar.setTitle(getActivity().getString(R.string.tContacts));

        // Hidden at first. setupTabVisibilities in onStart later sets every tab's visibility from
        // the presenter.
        mDirectoryTab.setVisibility(View.GONE);

        // Tabs and the accept/decline buttons all go to this screen's onClick, which switches on
        // the view id.
        mTeamsTab.setOnClickListener(this);
        mContactsTab.setOnClickListener(this);
        mBuddiesTab.setOnClickListener(this);
        mDirectoryTab.setOnClickListener(this);
        mButtonAcceptAll.setOnClickListener(this);
        mButtonDeclineAll.setOnClickListener(this);

        // Tells RecyclerView that adapter content changes do not resize the list itself, so it can
        // skip some layout passes.
        mPersonsList.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mPersonsList.setLayoutManager( mLinearLayoutManager);

        mTouchedIndexLetterPaddingInPixels = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.spacing_normal);
        mTouchedIndexLetterSizeInPixels = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.icon_size_normal);

        // The drag height is used as a fraction of the strip. With a 27-letter alphabet and height
        // 0.5, floor(27 * 0.5) = 13 picks the 14th letter. Height 1.0 gives 27, which is clamped
        // to index 26 so charAt stays in range. The listener does nothing until an adapter exists.
        mIndexLetterScroller.setDragListener(new DragListener() {
            @Override
            public void onFingerDrag(float height) {
                if (mAdapter != null) {
                    int letterPosition = (int) Math.floor(mIndexLetterScroller.getAlphabet()
                            .length() * height);
                    if (letterPosition >=  mIndexLetterScroller.getAlphabet()
                            .length()) {
                        letterPosition = mIndexLetterScroller.getAlphabet()
                                .length() - 1;
                    }

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mTouchedIndexLetterSizeInPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Centers the bubble on the finger. With a strip 800 px tall, height 0.25 and
                    // a bubble 40 px tall, topMargin = 200 - 20 = 180. It is then clamped to the
                    // range 0 to list height minus bubble height, so the bubble never leaves the
                    // list.
                    int topMargin = (int) Math.floor( mIndexLetterScroller.getHeight() * height) - mTouchedIndexLetter.getHeight() / 2;
                    // Places the bubble just left of the strip, with spacing_normal between them,
                    // measured from the list's right edge.
                    int leftMargin = mPersonsList.getWidth() - mTouchedIndexLetter.getWidth() -  mIndexLetterScroller.getWidth() - mTouchedIndexLetterPaddingInPixels;
                    if (topMargin < 0) {
                        topMargin = 0;
                    } else if (topMargin > mPersonsList.getHeight() - mTouchedIndexLetter.getHeight()) {
                        topMargin = mPersonsList.getHeight() - mTouchedIndexLetter.getHeight();
                    }
                    lp.setMargins(leftMargin, topMargin, 0, 0);
                    mTouchedIndexLetter.setLayoutParams(lp);

                    char letter = mIndexLetterScroller.getAlphabet()
                            .charAt(letterPosition);

                    mTouchedIndexLetter.setText(Character.toString(letter));

                    // The strip itself maps the height to an adapter position. The list jumps
                    // there without animating.
                    mLinearLayoutManager.scrollToPosition( mIndexLetterScroller.getPositionForHeight(height));
                }
            }
        });

        // Shows the bubble on finger down and hides it on finger up. Returning false leaves the
        // event unconsumed, so the strip still receives it and can report drags.
        mIndexLetterScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchedIndexLetter.setVisibility(View.VISIBLE);
                    mTouchedIndexLetter.bringToFront();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mTouchedIndexLetter.setVisibility(View.GONE);
                }

                return false;
            }
        });
    }

    /**
     * Each tab is shown only if the presenter says the filter behind that tab is visible. The
     * buddies and directory tabs may stand for different filters, as getFilterForTab decides.
     */
    private void setupTabVisibilities() {
        mTeamsTab.setVisibility(getPresenter().getFilterVisibility(getPresenter().getFilterForTab(ETabs.TEAM_TAB)) ? View.VISIBLE : View.GONE);
        mContactsTab.setVisibility(getPresenter().getFilterVisibility(getPresenter().getFilterForTab(ETabs.CONTACTS_TAB)) ? View.VISIBLE : View.GONE);
        mBuddiesTab.setVisibility(getPresenter().getFilterVisibility(getPresenter().getFilterForTab(ETabs.BUDDIES_TAB)) ? View.VISIBLE : View.GONE);
        mDirectoryTab.setVisibility(getPresenter().getFilterVisibility(getPresenter().getFilterForTab(ETabs.DIRECTORY_TAB)) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart(Bundle extras) {
        super.onStart(extras);

        getPresenter().subscribe(this);
        getPresenter().updateFilterVisibilities();

        // With no extras, or with the type missing or UNKNOWN, the presenter keeps its current
        // filter. A subtype of -1 also leaves the subfilter unchanged.
        EContactsFilterType filterType = extras == null ?
                EContactsFilterType.UNKNOWN : (EContactsFilterType) extras.getSerializable(KEY_FILTER_TYPE);
        Integer filterSubtype = extras == null ? -1 : extras.getInt(KEY_FILTER_SUBTYPE, -1);
        if (filterType != null && filterType != EContactsFilterType.UNKNOWN) {
            getPresenter().setActiveFilterType(filterType);
        }
        if (filterSubtype != -1) {
            getPresenter().setSubFilterType(filterSubtype);
        }
        initSearchView();
        // The contacts filter needs READ_CONTACTS. If it is missing, a request is made, and
        // onRequestPermissionsResult reloads the contacts once CP_PERMISSION_INIT_CONTACTS is
        // granted.
        if (getPresenter().getActiveFilterType() == EContactsFilterType.CONTACTS) {
            if (checkPermission(Manifest.permission.READ_CONTACTS)) {
                getPresenter().initContacts();
            } else {
                requestPermission(Manifest.permission.READ_CONTACTS, GlobalConstants.CP_PERMISSION_INIT_CONTACTS, Utils.getResourceString("tPermissionContacts"));
            }
        }
        // Tabs and menu are refreshed only after the filter is settled, since both depend on the
        // active filter.
        setupTabVisibilities();
        setupTabs();
        invalidateMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the presenter to reload every time the screen returns to the foreground.
        getPresenter().reloadScreen();
    }

    @Override
    public void onStop(boolean isFinishing) {
        // Saves the scroll position of the current filter, closes the search and detaches its
        // handler. initSearchView attaches a new handler on the next onStart. The presenter
        // subscription is dropped only when the screen is finishing.
        saveCurrentLayoutState();
        mSearchView.close();
        mSearchView.setEventHandler(null);

        if (isFinishing) {
            getPresenter().unsubscribe();
        }
        super.onStop(isFinishing);
    }

    /**
     * Search settings depend on the active filter, so they are applied before the handler is
     * attached. Each search callback ends in setVisibilities so the list, empty view and spinner
     * follow the new state.
     */
    private void initSearchView() {
        setupSearchSettings();
        mSearchView.setEventHandler(new CustomSearchView.EventHandler() {
            @Override
            public void initSearch(String query) {

                getPresenter().initSearch(query);
                setVisibilities();
            }

            @Override
            public void onClosed() { //search closed

                // The tabs bar slides back in only when more than one tab is visible, mirroring
                // the condition in onOpened under which it was slid out.
                if (getNoOfVisibleTabs() > 1) {
                    mTabsContainer.setVisibility(View.VISIBLE);
                    AnimationUtils.animateViewDown(mTabsContainer, -mTabsContainer.getHeight());
                }

                setVisibilities();
            }

            @Override
            public void onOpened() { //search opened
                Log.d(TAG,"onOpened: ");

                // The flag asks AnimationUtils to make the tabs bar invisible once it has slid up,
                // and onClosed makes it visible again.
                Bundle extra = new Bundle();
                extra.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);
                if (getNoOfVisibleTabs() > 1) {
                    AnimationUtils.animateViewUp(mTabsContainer, -mTabsContainer.getHeight(), extra);
                }

                setVisibilities();
            }
        });
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String updateKey) {
        super.updateMenuItems(menu, updateKey);
        EContactsFilterType filter = getPresenter().getActiveFilterType();

        if (getPresenter().isRequestsAdapter()) { // display 'requests' UI
            menu.removeItem(R.id.mi_search);
            menu.removeItem(R.id.mi_add_contact);
        } else if (filter == EContactsFilterType.DIRECTORY) {
            menu.removeItem(R.id.mi_add_contact);
        }
        super.updateMenuItems(menu, updateKey);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.mi_search) {
            Log.d(TAG, "onMenuItemClick: Search");
            mSearchView.open();
            handled = true;

        } else if (item.getItemId() == R.id.mi_add_contact) {
            if (getPresenter().getActiveFilterType() == EContactsFilterType.BUDDIES) {
                getPresenter().addNewBuddy();
            } else if (getPresenter().getActiveFilterType() == EContactsFilterType.CONTACTS) {
                getPresenter().addNewContact();
            }
        }

        return handled || super.onMenuItemClick(item);
    }

    /**
     * Keeps the scroll position of the filter that is active at call time. Filters other than
     * CONTACTS, BUDDIES and FRIENDS are ignored.
     */
    protected void saveCurrentLayoutState() {
        switch (getPresenter().getActiveFilterType()) {
            case CONTACTS:
                mContactsState = mLinearLayoutManager.onSaveInstanceState();
                break;
            case BUDDIES:
                mBuddiesState = mLinearLayoutManager.onSaveInstanceState();
                break;
            case FRIENDS:
                mFriendsState = mLinearLayoutManager.onSaveInstanceState();
                break;
        }
    }

    /**
     * Restores only a state saved earlier for the same filter. Otherwise the list keeps the
     * position the new adapter gives it.
     */
    protected void restoreCurrentLayoutState() {
        switch (getPresenter().getActiveFilterType()) {
            case CONTACTS:
                if (mContactsState != null) {
                    mLinearLayoutManager.onRestoreInstanceState(mContactsState);
                }
                break;
            case BUDDIES:
                if (mBuddiesState != null) {
                    mLinearLayoutManager.onRestoreInstanceState(mBuddiesState);
                }
                break;
            case FRIENDS:
                if (mFriendsState != null) {
                    mLinearLayoutManager.onRestoreInstanceState(mFriendsState);
                }
                break;
        }
    }

    /**
     * Counts tabs whose visibility is VISIBLE. GONE and INVISIBLE tabs are not counted.
     */
    private int getNoOfVisibleTabs() {
        int fVisibileTabs = 0;
        for (TextView tab: mAllTabViews) {
            if (tab.getVisibility() == View.VISIBLE) {
                fVisibileTabs += 1;
            }
        }
        return fVisibileTabs;
    }

    @Nullable
    @Override
    protected Dialog createDialog(int dialogId, @Nullable Object args) {
        Dialog dialog = null;
        switch (dialogId) {
            case NEW_BUDDY_DIALOG_ID:
                Log.d(TAG,"createDialog: NEW_BUDDY_DIALOG_ID");
                // The picker lists only accounts that pass IAccountsFilter.ACTIVE_IM and starts
                // from the presenter's primary account. A pick is reported through
                // onAccountSelected, and cancelling reports null to the presenter.
                dialog = new AccountSelectDialog(getActivity(),
                        getPresenter().getAccountsProvider(),
                        IAccountsFilter.ACTIVE_IM,
                        getPresenter().getPrimaryAccount(), this,
                        getString(R.string.tChooseAccountRecipient));
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getPresenter().selectedAccount(null);
                    }
                });
                dialog.show();
                break;
            case SURE_DELETE_DIALOG_ID:
                Log.d(TAG,"createDialog: SURE_DELETE_DIALOG_ID");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
                // Not cancelable, so the user must answer yes or no, and the presenter always gets
                // either DELETE_PROMPT_ACCEPTED or DELETE_PROMPT_DISMISSED.
                builder.setMessage(getPresenter().getDeletePromptMessageText())
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getPresenter().screenAction(ContactsListPresenter.EScreenActions.DELETE_PROMPT_ACCEPTED);
                            }
                        })
                        .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getPresenter().screenAction(ContactsListPresenter.EScreenActions.DELETE_PROMPT_DISMISSED);
                            }
                        });
                builder.create();
                builder.show();
                break;
            case ITEM_OPTIONS_DIALOG_ID:
                if (args != null) {
                    Log.d(TAG,"createDialog: ITEM_OPTIONS_DIALOG_ID");
                    AlertDialog.Builder optionSelectBuilder = new AlertDialog.Builder(getActivity());
                    optionSelectBuilder.setTitle(R.string.cl_context_header);
                    // args must be a LinkedHashMap from label to action. Its key set and values
                    // both follow insertion order, so the clicked index maps to the matching
                    // action. For a map {A->X, B->Y}, which = 1 picks Y.
                    LinkedHashMap<String, ContactsListPresenter.EScreenActions> items = (LinkedHashMap<String, ContactsListPresenter.EScreenActions>) args;
                    Set<String> displayStrings = items.keySet();
                    final List<ContactsListPresenter.EScreenActions> actionList = new ArrayList<>(items.values());
                    final String[] displayStringList = displayStrings.toArray(new String[0]);
                    optionSelectBuilder.setItems(displayStringList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getPresenter().screenAction(actionList.get(which));
                        }
                    });
                    // Choosing an item also dismisses an AlertDialog, so the presenter receives
                    // the chosen action and then OPTIONS_PROMPT_DISMISSED. Back and outside taps
                    // give only the dismissal.
                    optionSelectBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            getPresenter().screenAction(ContactsListPresenter.EScreenActions.OPTIONS_PROMPT_DISMISSED);
                        }
                    });
                    dialog = optionSelectBuilder.create();
                    dialog.show();
                }
                break;
            case REQUEST_XMPP_DIALOG_ID:
                if (args != null) {
                    // args must be a BuddyRequest. Its display name is shown, or its URI when the
                    // name is null or empty.
                    final BuddyRequest request = (BuddyRequest) args;
                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.buddy_request_chooser_xmpp);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    TextView displayNameText = (TextView) dialog.findViewById(R.id.buddy_request_chooser_xmpp_display_name);
                    if (TextUtils.isEmpty(request.getDisplayName())) {
                        displayNameText.setText(request.getUri());
                    } else {
                        displayNameText.setText(request.getDisplayName());
                    }
                    TextView acceptView = (TextView) dialog.findViewById(R.id.buddy_request_chooser_xmpp_accept);
                    TextView ignoreView = (TextView) dialog.findViewById(R.id.buddy_request_chooser_xmpp_ignore);
                    TextView blockView = (TextView) dialog.findViewById(R.id.buddy_request_chooser_xmpp_block);
                    // Each of the three buttons reports its response type to the presenter and
                    // then closes the dialog through its id.
                    acceptView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getPresenter().handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Accept);
                            dismissDialog(REQUEST_XMPP_DIALOG_ID);
                        }
                    });
                    ignoreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getPresenter().handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Ignore);
                            dismissDialog(REQUEST_XMPP_DIALOG_ID);
                        }
                    });
                    blockView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getPresenter().handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Block);
                            dismissDialog(REQUEST_XMPP_DIALOG_ID);
                        }
                    });
                }
                break;
        }
        return dialog;
    }

    /**
     * Without WRITE_CONTACTS it requests the permission. The grant comes back through
     * CP_PERMISSION_ADD_SIP_BUDDY in onRequestPermissionsResult, which calls this again and so
     * takes the edit-screen branch.
     */
    private void handleNewSipBuddy() {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {

            Bundle bndl = new Bundle();
            bndl.putString("CONTACT_TYPE", "SIP_BUDDY");
            mCoordinator.useBundle(bndl).flow().goTo(EScreenList.CONTACT_EDIT_SCREEN);

        } else {
            requestPermission(Manifest.permission.WRITE_CONTACTS, 
        		GlobalConstants.CP_PERMISSION_ADD_SIP_BUDDY, 
        		getActivity().getString(R.string.tPermissionContacts));
        }
    }
    @Override
    public void onClick(View v) {
        // The teams and contacts tabs set fixed filters. The buddies and directory tabs each stand
        // for two filters (see mTabForFilter), so the presenter chooses which one.
        switch (v.getId()) {
            case R.id.v2_contacts_list_screen_teams_tab:
                getPresenter().setActiveFilterType(EContactsFilterType.TEAM);
                break;
            case R.id.v2_contacts_list_screen_contacts_tab:
                getPresenter().setActiveFilterType(EContactsFilterType.CONTACTS);
                break;
            case R.id.v2_contacts_list_screen_buddies_tab:
                getPresenter().setActiveFilterType(getPresenter().getFilterForTab(ETabs.BUDDIES_TAB));
                break;
            case R.id.v2_contacts_list_screen_directory_tab:
                getPresenter().setActiveFilterType(getPresenter().getFilterForTab(ETabs.DIRECTORY_TAB));
                break;
            case R.id.v2_contacts_list_screen_accept_all:
                getPresenter().acceptAllBuddyRequests();
                break;
            case R.id.v2_contacts_list_screen_decline_all:
                getPresenter().declineAllBuddyRequests();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request code is handled only on grant, except WRITE_CONTACTS, where a denial is
        // reported to the presenter as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_INIT_CONTACTS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CP_PERMISSION_INIT_CONTACTS Granted");
                    // After READ_CONTACTS is granted, the device contact order is initialized and
                    // the contacts reloaded, which completes the request made in onStart.
                    Controllers.get().contacts.initDeviceContactOrder(true);
                    getPresenter().reloadContacts();
                }
                break;
            case GlobalConstants.CP_PERMISSION_ADD_SIP_BUDDY:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CP_PERMISSION_ADD_SIP_BUDDY Granted");
                    handleNewSipBuddy();
                }
                break;
            case GlobalConstants.CP_PERMISSION_WRITE_CONTACTS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CP_PERMISSION_WRITE_CONTACTS Granted");
                    getPresenter().screenAction(ContactsListPresenter.EScreenActions.WRITE_CONTACTS_PERMISSION_GRANTED);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.d(TAG, "CP_PERMISSION_WRITE_CONTACTS Not Granted");
                    getPresenter().screenAction(ContactsListPresenter.EScreenActions.WRITE_CONTACTS_PERMISSION_DENIED);
                }
                break;
        }
    }

    /**
     * Picks the adapter class for the active filter. For BUDDIES and FRIENDS the presenter decides
     * between the list view and the buddy-request view. Filters with no case here, such as TEAM,
     * leave mAdapter null. CONTACTS is handled in setAdapter.
     */
    protected void initAppropriateAdapter(){
        switch (getPresenter().getActiveFilterType()) {
            case BUDDIES:
                if (getPresenter().isBuddyAdapter()) {
                    mAdapter = new BuddyListAdapter(mPersonsList, R.layout.buddy_list_item_circular).setHasDividers(false);
                } else if (getPresenter().isRequestsAdapter()) {
                    mAdapter = new BuddyRequestsListAdapter(mPersonsList, R.layout.buddy_request_list_item_new);
                }
                break;
            case FRIENDS:
                if (getPresenter().isBuddyAdapter()) {
                    mAdapter = new GbFriendsListAdapter(mPersonsList, getPresenter().getImageLoader());
                } else if (getPresenter().isRequestsAdapter()) {
                    mAdapter = new BuddyRequestsListAdapter(mPersonsList, R.layout.buddy_request_list_item_new);
                }
                break;
            case DIRECTORY:
                mAdapter = new GbDirectoryListAdapter(mPersonsList);
                break;
            case LDAP:
                mAdapter = new LdapListAdapter(mPersonsList);
                break;
            case BROADWORKS:
                mAdapter = new BroadworksListAdapter(mPersonsList);
                break;
            default:
                mAdapter = null;
                break;
        }
    }

    /**
     * Other filters get a fresh adapter and, when the presenter has one, its data provider.
     */
    private void setAdapter() {
        // contacts list is backed by the presenter's cursor; reload it when missing
        if (getPresenter().getActiveFilterType() == EContactsFilterType.CONTACTS) {
            if (getPresenter().getCursor() != null) {
                // The adapter reads the presenter's cursor directly, so it is replaced on every
                // LIST_LOADED rather than refilled.
                ContactListAdapter contactListAdapter = new ContactListAdapter(mPersonsList, getPresenter().getImageLoader());
                contactListAdapter.setCursor(getPresenter().getCursor(), true);
                mAdapter = contactListAdapter;
            } else {
                getPresenter().reloadContacts();
            }
        } else {
            initAppropriateAdapter();
            if(mAdapter!=null && getPresenter().getDataProvider() != null){
                mAdapter.setDataProvider(getPresenter().getDataProvider());
            }
        }
    }

    private void colorActiveTab() {
        // The active tab is taken out of the list so recolorFilters can tell it apart from the
        // rest, then appended again. With BUDDIES active, mBuddiesTab is removed, colored as
        // active, and ends up last in mAllTabViews.
        TextView activeTab = mTabForFilter.get(getPresenter().getActiveFilterType());
        mAllTabViews.remove(activeTab);
        ColoringHelper.recolorFilters(activeTab, mAllTabViews, R.drawable.btn_filter_normal);
        mAllTabViews.add(activeTab);

    }

    private void setVisibilities() {
        // States are checked in priority order: missing contacts permission, then loading, then
        // empty, then content. A contacts list with no permission shows the permission text even
        // while loading or empty.
        boolean isLoading = getPresenter().isLoading();
        boolean isEmpty = getPresenter().getItemsCount() == 0;
        boolean hasPermission = true;

        //check for contacts permission
        if (getPresenter().getActiveFilterType() == EContactsFilterType.CONTACTS) {
            if (!checkPermission(Manifest.permission.READ_CONTACTS)) {
                hasPermission = false;
            }
        }

        // Tabs, request buttons, active-tab color and toolbar spinner are refreshed on every call,
        // whichever branch follows.
        setupTabVisibilities();

        mBuddyRequestsButtons.setVisibility(getPresenter().areRequestsButtonsVisible() ? View.VISIBLE : View.GONE);
        colorActiveTab();

        if (getPresenter().isSpinnerVisible()) {
            mToolbar.showSpinner();
        } else {
            mToolbar.hideSpinner();
        }

        if (!hasPermission) { //Needs permission
            Log.d(TAG, "SetVisibility: no Permission");
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mInfoText.setText(R.string.tContactsNoPermission);
        } else if (isLoading) { // list Still Loading
            Log.d(TAG, "SetVisibility: Still Loading");
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mInfoText.setText(getPresenter().getLoadingString());
        } else if (isEmpty) { // list Empty
            Log.d(TAG, "SetVisibility: Loaded, empty");
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mInfoText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mInfoText.setText(getPresenter().getNoDataString());
        } else { // list present
            Log.d(TAG, "SetVisibility: Loaded and Present");
            mListContainer.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);
            // The strip is brought in front of the list only when it is showing, so it stays above
            // the list once content appears.
            if (mIndexLetterScroller.getVisibility() == View.VISIBLE)  {
                mIndexLetterScroller.bringToFront();
            }
        }
    }

    /**
     * Options are all buddies, online only and, when the presenter has requests, buddy requests.
     * Their positions 0, 1 and 2 are passed to the presenter as the subfilter.
     */
    private void setupSpinner() {
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add(getActivity().getString(R.string.tDisplayAllBuddies));
        spinnerList.add(getActivity().getString(R.string.tDisplayOnlyOnlineBuddies));
        if (getPresenter().isRequestAvailable()) {
            spinnerList.add(getActivity().getString(R.string.tDisplayOnlyBuddyRequests));
        }
        mToolbar.setSpinner(getActivity(), spinnerList, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected: ");
                getPresenter().setSubFilterType(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //NOOP
            }
        });

        //sync the spinner selection with the active subfilter
        if (mToolbar.getSpinner() != null) {
            // The spinner is moved only when the presenter's subfilter is a valid position that
            // differs from the current selection. A subfilter of 2 with only two options (count 2)
            // is out of range and leaves the spinner unchanged.
            int numberOfSpinnerOptions = mToolbar.getSpinner().getAdapter().getCount();
            int activeFilterSubtype = getPresenter().getActiveFilterSubtype();
            if (activeFilterSubtype >= 0 && activeFilterSubtype < numberOfSpinnerOptions &&
                    getPresenter().getActiveFilterSubtype() != mToolbar.getSpinner().getSelectedItemPosition() &&
                    mToolbar.getSpinner().getSelectedItemPosition() != activeFilterSubtype) {
                mToolbar.getSpinner().setSelection(activeFilterSubtype);
            }
        }
    }

    /**
     * Registering this screen as finished listener means onSectionsReady runs when indexing ends,
     * and that is where the strip becomes visible.
     */
    private void reloadIndexes() {
        Log.d(TAG, "resetIndexes");
        mIndexLetterScroller.setFinishedListener(this);
        mIndexLetterScroller.scheduleIndexing(getPresenter().getIndexerDataProvider());
    }

    /**
     * Local filters search at once and clear the query on close. LDAP waits LDAP_DELAY_IN_MS and
     * keeps the query. Other filters keep whatever settings were applied last.
     */
    private void setupSearchSettings() {
        switch (getPresenter().getActiveFilterType()) {
            case CONTACTS:
            case BUDDIES: //Local search
                mSearchView.setDelayedSearchInterval(0);
                mSearchView.setCleanSearchOnClose(true);
                break;
            case LDAP: //Server search
                mSearchView.setDelayedSearchInterval(LDAP_DELAY_IN_MS);
                mSearchView.setCleanSearchOnClose(false);
                break;
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        Events eventType = (Events) event.getType();
        Log.i(TAG, "Presenter Event: " + eventType.name());
        switch (eventType) {
            case FILTER_TYPE_CHANGED:
                setupSearchSettings();
            case SUBFILTER_TYPE_CHANGED:
                // The list stays empty from here until LIST_LOADED attaches the adapter for the
                // new filter or subfilter.
                mPersonsList.setAdapter(null);
                saveCurrentLayoutState();
                setupSpinner();
                colorActiveTab();
                setVisibilities();

                invalidateMenu();
                break;
            case LIST_LOADED:
                // setAdapter must run before the adapter is attached, because it is what assigns
                // mAdapter for the active filter.
                setAdapter();

                mPersonsList.setAdapter(mAdapter);
                mAdapter.setOnItemClickListener(mPersonItemClickListener);
                mAdapter.setOnItemLongClickListener(mPersonItemClickListener);
                mAdapter.setKeepSelection(false);
                // Selection is not kept by the adapter itself. The presenter's remembered position
                // is reapplied on each load.
                mAdapter.setSelected(getPresenter().getActiveItemPosition());
                restoreCurrentLayoutState();
                setVisibilities();
                // The strip follows the list now shown (a tab switch); INDEXES_READY comes from the contacts loader and buddy list changes.
                reloadIndexes();
                break;
            case LIST_UPDATED:
                // Refreshes the adapter built by the last LIST_LOADED in place, without replacing
                // it.
                mAdapter.notifyDataChanged();
                setVisibilities();
                break;
            case LOADING_STATE:
            case NO_CONTACTS_STATE:
                setVisibilities();
                break;
            case INDEXES_READY:
                reloadIndexes();
                break;
            case SHOW_INFO:
                if (event.getData() != null) {
                    CustomToast.makeCustText(getActivity(), (String) event.getData(), Toast.LENGTH_LONG).show();
                }
                break;
            case INDEXES_RESET:
                // Stops any pending indexing and hides the strip. onSectionsReady shows it again
                // after the next successful indexing.
                mIndexLetterScroller.stopIndexing();
                mIndexLetterScroller.setVisibility(View.GONE);
                break;
            case SHOW_ITEM_OPTIONS:
                if (event.getData() != null) {
                    showDialog(ITEM_OPTIONS_DIALOG_ID, event.getData());
                }
                break;
            case SHOW_CONTACT_DETAILS_SCREEN: {
                if (event.getData() != null) {
                    Bundle bndl = (Bundle) event.getData();
                    mCoordinator.useBundle(bndl).flow().goTo(EScreenList.CONTACT_DISPLAY);
                }
            }
            break;
            case SHOW_BUDDY_DETAILS_SCREEN: {
                if (event.getData() != null) {
                    Bundle bndl = (Bundle) event.getData();
                    mCoordinator.useBundle(bndl).flow().goTo(EScreenList.BUDDY_DISPLAY);
                }
            }
            break;
            case SHOW_ACCOUNTS_CHOOSER:
                showDialog(NEW_BUDDY_DIALOG_ID);
                break;
            case CHECK_WRITE_CONTACTS_PERMISSION:
                if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                    getPresenter().screenAction(ContactsListPresenter.EScreenActions.WRITE_CONTACTS_PERMISSION_GRANTED);
                } else {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_WRITE_CONTACTS, getActivity().getString(R.string.tPermissionContacts));
                }
                break;
            case SHOW_ADD_XMPP_BUDDY_SCREEN:
                if (event.getData() != null) {
                    Bundle bndl = (Bundle) event.getData();
                    mCoordinator.useBundle(bndl).flow().goTo(EScreenList.XMPP_BUDDY_ADD);
                }
                break;
            case SHOW_CONTACT_EDIT_SCREEN:
                if (event.getData() != null) {
                    Bundle bndl = (Bundle) event.getData();
                    mCoordinator.useBundle(bndl).flow().goTo(EScreenList.CONTACT_EDIT_SCREEN);
                }
                break;
            case SHOW_DELETE_SURE_PROMPT:
                // The delete prompt reads its text from the presenter, so the event data is not
                // used by that case.
                showDialog(SURE_DELETE_DIALOG_ID, event.getData());
                break;
            case ACTIVE_ITEM_DELETED:
                // The event data is the adapter position of the removed item, used to animate just
                // that row away.
                if (event.getData() != null) mAdapter.notifyItemRemoved((Integer) event.getData());
                break;
            case SHOW_REQUEST_PROMPT:
                // The event data must be the BuddyRequest that createDialog casts for the chooser.
                showDialog(REQUEST_XMPP_DIALOG_ID, event.getData());
                break;
        }
    }

    @Override
    public void onSectionsReady(@NonNull BiMap<Character, Integer> sections) {
        Log.d(TAG, "onSectionsReady");
        mIndexLetterScroller.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAccountSelected(AccountSelectDialog dialog, Account account) {
        getPresenter().selectedAccount(account);
        if (mAccountDialog != null) {
            mAccountDialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Class<Presenter> getPresenterClass() {
        // The cast is unchecked. Subclasses that bind a presenter subclass return their own class.
        return (Class<Presenter>) ContactsListPresenter.class;
    }


    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tContacts);
    }

    /**
     * One object serves both click kinds for whichever adapter is current. Both first mark the row
     * as selected in the adapter.
     */
    class PersonOnClickListener implements OnRecyclerItemClickListener, OnRecyclerItemLongClickListener {

        @Override
        public void onItemClick(View view, int position) {
            // The position and the filter it belongs to are stored in the presenter before VIEW is
            // sent, so the presenter knows which list the item came from.
            mAdapter.setSelected(position);
            getPresenter().setActiveItemPosition(position);
            getPresenter().setActiveItemFilterType(getPresenter().getActiveFilterType());
            getPresenter().screenAction(ContactsListPresenter.EScreenActions.VIEW);
        }

        @Override
        public void onItemLongClick(View view, int position) {
            mAdapter.setSelected(position);
            // A long click leaves the choice of options to the presenter, which takes the position
            // as its input.
            getPresenter().itemOptionsEvent(position);
        }
    }
}
