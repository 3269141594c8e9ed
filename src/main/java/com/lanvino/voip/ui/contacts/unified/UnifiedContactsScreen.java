/*
 * Drives a tabbed contacts screen that shows one list at a time in a single RecyclerView, chosen
 * by an EContactsFilterType such as CONTACTS, TEAM, BUDDIES, FRIENDS, DIRECTORY, LDAP or
 * BROADWORKS. A tab tap, a restored state or onStart goes through setCurrentFilterType, which
 * saves the old tab's scroll position, detaches the adapter and hands the new filter to
 * UnifiedContactsScreenPresenter. Presenter events then arrive in onPresenterEvent, which rebuilds
 * the adapter, click listeners, toolbar spinner and empty or loading views. The search field, the
 * letter index scroller and the spinner feed queries and filters back into the presenter or the
 * controllers. onStart subscribes to the presenter and the event bus, and onStop undoes both.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.indexer.SectioningFinishedListener;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.uireusable.adapters.ContactListAdapter;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen host for the unified contacts list; it observes UnifiedContactsScreenPresenter, receives
 * permission results and is told by IndexLettersView when letter sections are ready.
 */
public class UnifiedContactsScreen extends BaseScreen implements  View.OnClickListener,
        IPresenterObserver<UnifiedContactsScreenPresenter>,
        IPermissionCallback, SectioningFinishedListener
{
    /**
     * Tag for warning and debug logs; other logs in this class use LOG_TAG from the base class.
     */
    private static final String TAG                           = UnifiedContactsScreen.class.getSimpleName();

    /**
     * Spinner positions 0 to 2 must match the order in which setupSpinner adds its entries: all,
     * online only, then requests.
     */
    private static final int SPINNER_POSITION_ALL_BUDDIES     = 0;
    private static final int SPINNER_POSITION_ONLINE_BUDDIES  = 1;
    /**
     * Position 2 exists only when setupSpinner adds the requests entry, so code that selects it
     * first checks that the spinner has more than two options.
     */
    private static final int SPINNER_POSITION_REQUESTS        = 2;

    @Inject(col = false, id = R.id.unified_contacts_screen_buttons_layout) // No coloring, it matches the background
    private ViewGroup mButtonsLayout;
    @Inject(col = false, id = R.id.unified_contacts_screen_empty_progress)
    private ProgressBar mEmptyProgress;
    @Inject(col = false, id = R.id.unified_contacts_screen_empty_text)
    private TextView mEmptyText;
    @Inject(col = false, id = R.id.unified_contacts_screen_recycler_view)
    private RecyclerView mRecyclerView;
    @Inject(col = false, id = R.id.unified_contacts_screen_empty)
    private ViewGroup mEmptyContainer;
    @Inject(id = R.id.unified_contacts_screen_list_container)
    private ViewGroup mListContainer;
    @Inject(back = ESetting.ColorBrandTint, fade = true, tag = 8, id = R.id.unified_contacts_screen_accept_all, inv = true)
    private TextView mAcceptAll;
    @Inject(back = ESetting.ColorBrandTint, fade = true, tag = 8, id = R.id.unified_contacts_screen_decline_all, inv = true)
    private TextView mDeclineAll;
    @Inject(col = false, id = R.id.unified_contacts_screen_team_tab)
    private TextView mTeamTab;
    @Inject(col = false, id = R.id.unified_contacts_screen_contacts_tab)
    private TextView mContactsTab;
    @Inject(col = false, id = R.id.unified_contacts_screen_buddies_tab)
    private TextView mBuddiesTab;
    @Inject(col = false, id = R.id.unified_contacts_screen_friends_tab)
    private TextView mFriendsTab;
    @Inject(col = false, id = R.id.unified_contacts_screen_directory_tab)
    private TextView mDirectoryTab;
    @Inject(back = ESetting.ColorAuxNavBar, tag = 5, id = R.id.unified_contacts_screen_tabs_layout)
    private ViewGroup mFilterBar;
    @Inject(id = R.id.screen_toolbar_left)
    private Toolbar mToolbar;
    @Inject(id = R.id.unified_contacts_screen_letter_scroller)
    private IndexLettersView mIndexLetterScroller;
    @Inject(back = ESetting.ColorBrandTint, fade = true, tag = 8, id = R.id.unified_contacts_screen_touchedLetter, inv = true)
    private TextView mTouchedIndexLetter;

    /**
     * Gap, in pixels, kept between the floating letter bubble and the index scroller; read from a
     * dimension in onCreate and used by the drag listener.
     */
    private int mTouchedIndexLetterPaddingInPixels;
    /**
     * Fixed width, in pixels, given to the floating letter bubble each time the drag listener lays
     * it out.
     */
    private int mTouchedIndexLetterSizeInPixels;

    /**
     * Search field wrapper; mSearchWatcher is attached to it and its open or closed state decides
     * whether the filter bar is shown.
     */
    private ElevatedSearchHandler mElevatedSearchHandler;
    /**
     * Adapter currently built by setupAdapter for the active filter; it is null for UNKNOWN, and
     * the search watcher picks its behaviour from the runtime type held here.
     */
    private AbstractRecyclerAdapter mAdapter;
    private PatchedLinearLayoutManager mLinearLayoutManager;
    private UnifiedContactsScreenPresenter mContactsScreenPresenter;
    /**
     * Listeners are kept in fields so onStop can dismiss any dialog they have open; TEAM and
     * BUDDIES both store theirs in mBuddyClickListener.
     */
    private ContactListListeners mContactClickListener;
    private BuddyListListeners mBuddyClickListener;
    private GbFriendsListListeners mGbFriendsClickListener;
    private GbDirectoryListListeners mGbDirectoryClickListener;
    private LdapListListeners mLdapClickListener;
    /**
     * Scroll positions saved per tab by saveCurrentLayoutState and restored by setupAdapter or
     * after list rebuilds; DIRECTORY, LDAP and BROADWORKS keep no saved position.
     */
    private Parcelable mBuddiesState;
    private Parcelable mFriendsState;
    private Parcelable mContactsState;
    private Parcelable mTeamState;

    /**
     * Key under which onSaveScreenState stores the active filter type and onRestoreScreenState
     * reads it back.
     */
    private static final String CURRENT_FILTER = "CURRENT_FILTER";
    /**
     * Last search text typed while the DIRECTORY or LDAP list was active; setCurrentFilterType
     * reopens the search field with it when either of those tabs is chosen again.
     */
    private String mLdapSearchText = "";
    /**
     * Posts the debounced mLdapSearch runnable; pending posts are cancelled on each keystroke in
     * the LDAP tab.
     */
    private Handler mLdapSearchHandler = new Handler();

    /**
     * Set when a friends presence update arrives while the list is dragging or settling; the
     * friends scroll listener then refreshes the adapter once and clears it.
     */
    boolean mFriendsListPresenceChanged = false;

    /**
     * Reference to the friends scroll listener so setupListeners can remove it before a FRIENDS
     * rebuild adds a new one.
     */
    private RecyclerView.OnScrollListener mFriendsScrollListener;

    /**
     * Every tab view in one list for counting visible tabs and for recoloring; colorActiveTab
     * reorders it but keeps all five entries.
     */
    private final List<TextView> mAllTabs = new LinkedList<>();


    public UnifiedContactsScreen(MainActivity parent)
    {
        super(parent);

        // getNoOfVisibleTabs and colorActiveTab call methods on each entry, so these view fields
        // must already be set when super(parent) returns.
        mAllTabs.add(mTeamTab);
        mAllTabs.add(mContactsTab);
        mAllTabs.add(mBuddiesTab);
        mAllTabs.add(mFriendsTab);
        mAllTabs.add(mDirectoryTab);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.unified_contacts_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.UnifiedContactsScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Contact;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();

        // Friends and directory tabs start hidden; the friends tab is shown below only when
        // genband support is on, and the directory tab is shown later by setDirTabVisibility.
        mToolbar.setTitle(getMainActivity().getString(R.string.tContacts));
        mFriendsTab.setVisibility(View.GONE);
        mDirectoryTab.setVisibility(View.GONE);

        // With genband enabled the friends tab takes the place of the buddies tab.
        if (Controllers.get().settings.genbandEnabled())
        {
            mBuddiesTab.setVisibility(View.GONE);
            mFriendsTab.setVisibility(View.VISIBLE);
        }

        // ESetting.FeatureX turns on the team tab here and, below, replaces four tab captions with
        // bottom icons.
        if (Controllers.get().settings.getBool(ESetting.FeatureX))
        {
            mTeamTab.setVisibility(View.VISIBLE);
        }

        mTeamTab.setOnClickListener(this);
        mContactsTab.setOnClickListener(this);
        mBuddiesTab.setOnClickListener(this);
        mFriendsTab.setOnClickListener(this);
        mDirectoryTab.setOnClickListener(this);

        if (Controllers.get().settings.getBool(ESetting.FeatureX))
        {
            // remove captions and show icons instead
            mTeamTab.setText(null);
            mContactsTab.setText(null);
            mBuddiesTab.setText(null);
            mDirectoryTab.setText(null);

            mTeamTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_team);
            mContactsTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_contacts);
            mBuddiesTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_buddies);
            mDirectoryTab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.contacts_screen_tab_directory);
        }

        // One PatchedLinearLayoutManager is kept for the whole screen, so its onSaveInstanceState
        // and onRestoreInstanceState carry scroll positions between tabs that reuse the same
        // RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new PatchedLinearLayoutManager(getMainActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mTouchedIndexLetterPaddingInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        mTouchedIndexLetterSizeInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.icon_size_normal);

        // While a finger drags along the index scroller, height arrives as a fraction of its
        // height; it picks the letter shown in the bubble, places the bubble beside the finger and
        // scrolls the list to that letter's position.
        mIndexLetterScroller.setDragListener(new DragListener()
        {
            @Override
            public void onFingerDrag(float height)
            {
                if (mAdapter != null)
                {
                    // Example: a 27 letter alphabet and height 0.5 gives floor(13.5) = 13; height
                    // 1.0 gives 27, which the next check clamps to the last index, 26.
                    int charPosition = (int) Math.floor(mIndexLetterScroller.getAlphabet().length() * height);
                    if (charPosition >= mIndexLetterScroller.getAlphabet().length())
                    {
                        charPosition = mIndexLetterScroller.getAlphabet().length() - 1;
                    }
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mTouchedIndexLetterSizeInPixels,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The bubble is centred on the finger: scroller 800 px tall, height 0.5 and a
                    // 48 px bubble give 400 - 24 = 376 px from the top.
                    int topMargin = (int) Math.floor(mIndexLetterScroller.getHeight()*height) - mTouchedIndexLetter.getHeight()/2;
                    // Places the bubble to the left of the index scroller, with
                    // mTouchedIndexLetterPaddingInPixels of space between them.
                    int leftMargin = mRecyclerView.getWidth() - mTouchedIndexLetter.getWidth() - mIndexLetterScroller.getWidth() - mTouchedIndexLetterPaddingInPixels;

                    // Clamps the bubble so it never sticks out above the list or below its bottom
                    // edge.
                    if(topMargin < 0) {
                        topMargin = 0;
                    }
                    else if(topMargin > mRecyclerView.getHeight() - mTouchedIndexLetter.getHeight()) {
                        topMargin =  mRecyclerView.getHeight() - mTouchedIndexLetter.getHeight();
                    }

                    lp.setMargins(leftMargin, topMargin, 0, 0);
                    mTouchedIndexLetter.setLayoutParams(lp);
                    char letter = mIndexLetterScroller.getAlphabet().charAt(charPosition);
                    mTouchedIndexLetter.setText(Character.toString(letter));
                    // The list position comes from the scroller's own height to position mapping,
                    // not from charPosition, so the bubble letter and the scroll target are
                    // derived separately.
                    mLinearLayoutManager.scrollToPosition(mIndexLetterScroller.getPositionForHeight(height));
                }
            }
        });

        // Shows the letter bubble on touch down and hides it on touch up; returning false leaves
        // the event unconsumed so the index view still handles the drag itself.
        mIndexLetterScroller.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    mTouchedIndexLetter.setVisibility(View.VISIBLE);
                    // bringToFront keeps the bubble drawn above the list and the scroller while it
                    // is visible.
                    mTouchedIndexLetter.bringToFront();
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    mTouchedIndexLetter.setVisibility(View.GONE);
                }

                return false;
            }
        });

        AnimationUtils.clear();
        mElevatedSearchHandler = new ElevatedSearchHandler(this);

        mContactsScreenPresenter = new UnifiedContactsScreenPresenter(getMainActivity());

        // While the list is being dragged or is settling, the keyboard is hidden and kept locked
        // so it does not pop back during the scroll; any other state unlocks it again.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                switch(newState)
                {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Utils.hideKeyboardFromActivity(getMainActivity());
                        mElevatedSearchHandler.lockKeyboard();
                        break;

                    default:
                        mElevatedSearchHandler.unlockKeyboard();
                }
            }
        });

        // Device contact ordering is set up only when contact read access is already granted;
        // otherwise onRequestPermissionsResult does it once access is granted.
        if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS))
        {
            Controllers.get().contacts.initDeviceContactOrder(true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs before anything else so a state marked for clearing by the presenter is wiped
        // before filters and views are rebuilt.
        resetStateIfLogout();

        // Contact read access is asked for when the tab is UNKNOWN, CONTACTS or BUDDIES; the
        // answer arrives in onRequestPermissionsResult with CP_PERMISSION_INIT_CONTACTS.
        if((mContactsScreenPresenter.getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.UNKNOWN ||
            mContactsScreenPresenter.getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS ||
            mContactsScreenPresenter.getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
                && !PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS))
        {
            PermissionHandler.requestPermission(getMainActivity(),
                Manifest.permission.READ_CONTACTS, GlobalConstants.CP_PERMISSION_INIT_CONTACTS,
                Utils.getResourceString("tPermissionContacts"), this);
        }

        // Fresh buddy requests switch the screen to the requests view of the buddies or friends
        // tab before the stored filter is reapplied below.
        if(getPresenter().isNewBuddyRequestsAvailable())
        {
            handleNewRequests();
        }

        mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);

        // Presenter and event bus subscriptions are made before the filter is reapplied, so events
        // raised by the filter change below reach onPresenterEvent, where the list is built.
        mContactsScreenPresenter.subscribe(this);
        EventBus.get().register(this);

        // Reapplies the presenter's current filter so its adapter is rebuilt on every start;
        // UNKNOWN, which onSaveScreenState leaves behind, falls to the default branch.
        switch (mContactsScreenPresenter.getCurrentFilterType())
        {
            case CONTACTS:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS);
                break;
            }
            case TEAM:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.TEAM);
                break;
            }
            case BUDDIES:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES);
                break;
            }
            case FRIENDS:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
                break;
            }
            case DIRECTORY:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY);
                break;
            }
            case LDAP:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.LDAP);
                break;
            }
            case BROADWORKS:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.BROADWORKS);
                break;
            }
            default:
            {
                // Default tab is TEAM when ESetting.FeatureX is on and CONTACTS otherwise.
                setCurrentFilterType(Controllers.get().settings.getBool(ESetting.FeatureX) ?
                                     UnifiedContactsScreenPresenter.EContactsFilterType.TEAM :
                                     UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS);
                break;
            }
        }

        // Tab visibilities are worked out after the filter is set because each of these may switch
        // the filter back to CONTACTS when the active tab is being hidden, and the filter bar
        // count depends on both.
        setDirTabVisibility(null);
        setBuddiesTabVisibility();
        setFilterBarVisibility();

        // Asks the presenter to check the contact visibility setting each time the screen starts.
        getPresenter().checkContactVisibilitySetting();

        // ADJUST_PAN is set while this screen is started and reset in onStop.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop()
    {
        // Mirrors onStart: the presenter and event bus subscriptions are dropped first so no
        // rebuild runs while the screen is stopping.
        mContactsScreenPresenter.unsubscribe();
        EventBus.get().unregister(this);

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

        // Saves the scroll position of the visible tab so the next start restores it.
        saveCurrentLayoutState();

        // Each listener field may be null if its tab was never opened in this screen's lifetime,
        // hence the checks.
        if (mContactClickListener != null)
        {
            mContactClickListener.dismissDialogs();
        }

        if (mBuddyClickListener != null)
        {
            mBuddyClickListener.dismissDialogs();
        }

        if (mGbFriendsClickListener != null)
        {
            mGbFriendsClickListener.dismissDialogs();
        }

        if (mGbDirectoryClickListener != null)
        {
            mGbDirectoryClickListener.dismissDialogs();
        }

        if (mLdapClickListener != null)
        {
            mLdapClickListener.dismissDialogs();
        }

        // Drops this screen as the indexing listener so sections finished after stopping no longer
        // change the scroller; resetIndexes sets it again.
        mIndexLetterScroller.setFinishedListener(null);

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The presenter is destroyed after the base class has run its own destroy steps.
        super.onDestroy();

        mContactsScreenPresenter.onDestroy();
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
    {
        // Stores the active filter, then switches the presenter to UNKNOWN, which detaches the
        // adapter and skips the options menu refresh.
        state.setData(CURRENT_FILTER, getPresenter().getCurrentFilterType());
        setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.UNKNOWN);
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
    {
        // A null state leaves the presenter's current filter as it is.
        if (state != null)
        {
            setCurrentFilterType((UnifiedContactsScreenPresenter.EContactsFilterType) state.getData(CURRENT_FILTER));
        }
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu)
    {
        // Menu items depend on the active tab, so setCurrentFilterType and the spinner call
        // invalidateOptionsMenu when they change.
        UnifiedContactsScreenPresenter.EContactsFilterType filter = getPresenter().getCurrentFilterType();

        // Reads as (not BUDDIES and not FRIENDS) or no requests adapter: search and add are hidden
        // only while BUDDIES or FRIENDS shows buddy requests.
        if (filter != UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES &&
            filter != UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS ||
            !getPresenter().useRequestsAdapter())
        {
            menu.add(0, R.id.miSearch, 0, R.string.tSearch)
                .setIcon(recolorForToolbar(R.drawable.search_icon))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // DIRECTORY, TEAM and LDAP get search but no add item; BUDDIES gets the add-buddy
            // caption, every other tab the add-contact caption.
            if (filter != UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY &&
                filter != UnifiedContactsScreenPresenter.EContactsFilterType.TEAM &&
                filter != UnifiedContactsScreenPresenter.EContactsFilterType.LDAP)
            {
                menu.add(0, R.id.miAddContact, 0,
                    filter == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES ?
                    R.string.tAddBuddy : R.string.tAddContact)
                    .setIcon(recolorForToolbar(R.drawable.icon_add))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.miSearch)
        {
            // The current query is passed to the search field only for the directory tab, where it
            // is kept across tab switches.
            mElevatedSearchHandler.open(
                getPresenter().isDirectoryTabActive() ? getPresenter().getSearchQuery() : null,
                !getPresenter().isDirectoryTabActive());

            return true;
        }
        else if (item.getItemId() == R.id.miAddContact)
        {
            // What add means depends on the tab: BUDDIES starts the buddy creation flow, CONTACTS
            // opens the contact editor and FRIENDS either opens the friend editor or the SIP buddy
            // editor.
            if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
            {
                BuddyCreationHandler buddyCreationHandler = new BuddyCreationHandler(getMainActivity());
                buddyCreationHandler.handleAddBuddy();
                return true;
            }
            else if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS)
            {
                // Without contact write access a request is made and addNewContact runs later from
                // onRequestPermissionsResult with CP_PERMISSION_WRITE_CONTACTS.
                if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
                {
                    addNewContact();
                }
                else
                {
                    PermissionHandler.requestPermission(getMainActivity(),
                        Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_WRITE_CONTACTS,
                        getMainActivity().getString(R.string.tPermissionContacts), this);
                }
            }
            else if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
            {
                Presence presence = Controllers.get().presence.getPresence();
                Account pAcc = Controllers.get().accounts.getPrimaryAccount();
                // A friend can only be added while the user's presence is known and not offline; a
                // null presence is treated like offline.
                if (presence == null || presence.isStatusOffline())
                {
                    CustomToast.makeCustText(getMainActivity(), R.string.tCantAddFriendWhileOfflineMsg, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With a personal address book enabled on the primary account an empty contact
                // goes to the friend edit screen; otherwise a SIP buddy is created through the
                // contact editor.
                if (pAcc != null &&
                    pAcc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook))
                {
                    ContactFullInfo newContact = new ContactFullInfo();
                    getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(newContact);
                    getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
                }
                else
                {
                    if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
                    {
                        addNewSipBuddy();
                    }
                    else
                    {
                        // A separate request code, CP_PERMISSION_WRITE_CONTACTS_BUDDIES, lets
                        // onRequestPermissionsResult resume with addNewSipBuddy rather than
                        // addNewContact.
                        PermissionHandler.requestPermission(getMainActivity(),
                            Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_WRITE_CONTACTS_BUDDIES,
                            getMainActivity().getString(R.string.tPermissionContacts), this);
                    }
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands an empty contact and the NORMAL editor type to the contacts UI controller, then opens
     * ContactEditScreen, which is shown in the details container.
     */
    private void addNewContact()
    {
        ContactFullInfo newContact = new ContactFullInfo();
        IContactsUICtrlEvents contactCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        contactCtrl.setContactForScreens(newContact);
        contactCtrl.setContactType(ContactEditScreen.ContactEditScreenType.NORMAL);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
    }

    /**
     * Same as addNewContact but with the SIP_BUDDY editor type, so the same editor screen opens in
     * its buddy mode.
     */
    private void addNewSipBuddy()
    {
        ContactFullInfo newContact = new ContactFullInfo();
        IContactsUICtrlEvents contactCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
        contactCtrl.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
        contactCtrl.setContactForScreens(newContact);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
    }

    /**
     * Maps each tab view to a filter; only tabs given this listener in onCreate reach here.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.unified_contacts_screen_team_tab:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.TEAM);
                break;
            }

            case R.id.unified_contacts_screen_contacts_tab:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS);
                break;
            }
            case R.id.unified_contacts_screen_buddies_tab:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES);
                break;
            }
            case R.id.unified_contacts_screen_friends_tab:
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
                break;
            }
            case R.id.unified_contacts_screen_directory_tab:
            {
                // The directory tab serves one source chosen in this order: genband directory,
                // then the BROADWORKS list, then LDAP when both its feature flag and its setting
                // are on; with none of them a tap does nothing.
                if (Controllers.get().settings.genbandEnabled())
                {
                    setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY);
                }
                else if (Controllers.get().settings.isBroadworksEnabled())
                {
                    setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.BROADWORKS);
                }
                else if(Controllers.get().settings.getBool(ESetting.FeatureLdap) &&
                        Controllers.get().settings.ldapEnabled())
                {
                    setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.LDAP);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Central tab switch; every change of the visible list, including UNKNOWN, goes through here,
     * and the list itself is built later when the presenter reports the change.
     */
    private void setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType contactsFilterType)
    {
        // The watcher is removed while the filter changes so text placed in the search field by
        // open below is not handled as a user query.
        mElevatedSearchHandler.removeTextChangedListener(mSearchWatcher);
        mElevatedSearchHandler.unlockKeyboard();

        // Must run before the presenter gets the new filter, because it saves under the
        // presenter's current filter; in reverse order the old tab's scroll position would be
        // stored for the new tab.
        saveCurrentLayoutState();
        // Detaching the adapter leaves an empty list until the presenter's events rebuild it for
        // the new filter.
        mRecyclerView.setAdapter(null);
        getPresenter().setCurrentFilterType(contactsFilterType);

        // UNKNOWN is only a transient state used while saving, so the options menu is not
        // refreshed for it.
        if (contactsFilterType != UnifiedContactsScreenPresenter.EContactsFilterType.UNKNOWN)
        {
            getMainActivity().invalidateOptionsMenu();
        }

        // LDAP and DIRECTORY are search driven, so the search field opens with the last text and
        // the presenter gets it as its query.
        if(contactsFilterType == UnifiedContactsScreenPresenter.EContactsFilterType.LDAP
                || contactsFilterType == UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY)
        {
            mElevatedSearchHandler.open(mLdapSearchText, false);
            getPresenter().setSearchQuery(mLdapSearchText);
        }

        mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);

        // Checked after the change so it tests the new filter; UNKNOWN, CONTACTS and BUDDIES all
        // need contact read access.
        if(    (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.UNKNOWN
             || getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS
             || getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
            && !PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS))
        {
            PermissionHandler.requestPermission(getMainActivity(),
                Manifest.permission.READ_CONTACTS, GlobalConstants.CP_PERMISSION_INIT_CONTACTS,
                Utils.getResourceString("tPermissionContacts"), this);
        }
    }

    /**
     * Rebuilds everything for the current filter; the adapter comes first because the listener and
     * visibility steps read mAdapter.
     */
    private void initialize()
    {
        setupAdapter();
        setupSpinner();
        setupListeners();
        setupVisibilities();
    }

    /**
     * Picks an adapter and data provider for the presenter's current filter, attaches it and
     * restores that tab's saved scroll position when one exists.
     */
    private void setupAdapter()
    {
        switch (getPresenter().getCurrentFilterType())
        {
            case CONTACTS:
            {
                // Without a loaded cursor a load is requested; the CURSOR_LOADED event then calls
                // initialize again to build the adapter.
                if(getPresenter().getCursor() != null)
                {
                    mAdapter = createContactsAdapter(getPresenter().getCursor());
                }
                else
                {
                    getPresenter().requestCursor();
                }

                mRecyclerView.setAdapter(mAdapter);
                if (mContactsState != null)
                {
                    mLinearLayoutManager.onRestoreInstanceState(mContactsState);
                }
                break;
            }
            case TEAM:
            {
                // TEAM and BUDDIES share the buddy controller's data provider; setBuddyGroupType
                // selects TEAM or NON_TEAM entries before the provider is attached.
                mAdapter = new BuddyListAdapter(mRecyclerView, R.layout.buddy_list_item_circular)
                        .setHasDividers(false);
                Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.TEAM);
                mAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());

                mRecyclerView.setAdapter(mAdapter);
                if (mTeamState != null)
                {
                    mLinearLayoutManager.onRestoreInstanceState(mTeamState);
                }
                break;
            }
            case BUDDIES:
            {
                // BUDDIES and FRIENDS show either the normal list or the request list, as the
                // presenter decides; the request list draws on the presence controller's data
                // provider.
                if (getPresenter().useBuddyAdapter())
                {
                    mAdapter = new BuddyListAdapter(mRecyclerView, R.layout.buddy_list_item_circular)
                            .setHasDividers(false);
                    Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.NON_TEAM);
                    mAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());
                }
                else if (getPresenter().useRequestsAdapter())
                {
                    mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
                    mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
                }

                mRecyclerView.setAdapter(mAdapter);
                if (mBuddiesState != null)
                {
                    mLinearLayoutManager.onRestoreInstanceState(mBuddiesState);
                }
                break;
            }
            case FRIENDS:
            {
                if (getPresenter().useBuddyAdapter())
                {
                    mAdapter = new GbFriendsListAdapter(mRecyclerView, mContactsScreenPresenter.getImageLoader());
                    mAdapter.setDataProvider(Controllers.get().genbandContact.getFriendsDataProvider());
                }
                else if (getPresenter().useRequestsAdapter())
                {
                    mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
                    mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
                }
                if (mFriendsState != null)
                {
                    mLinearLayoutManager.onRestoreInstanceState(mFriendsState);
                }
                mRecyclerView.setAdapter(mAdapter);
                break;
            }
            case DIRECTORY:
            {
                mAdapter = new GbDirectoryListAdapter(mRecyclerView);
                mAdapter.setDataProvider(Controllers.get().genbandContact.getDirectoryDataProvider());
                // DIRECTORY, LDAP and BROADWORKS have no all/online/requests filter, so the
                // toolbar spinner is hidden for them.
                mToolbar.hideSpinner();
                mRecyclerView.setAdapter(mAdapter);
                break;
            }
            case LDAP:
            {
                mAdapter = new LdapListAdapter(mRecyclerView);
                mAdapter.setDataProvider(Controllers.get().ldapContact.getDataProvider());
                mToolbar.hideSpinner();
                mRecyclerView.setAdapter(mAdapter);
                break;
            }
            case BROADWORKS:
            {
                mAdapter = new BroadworksListAdapter(mRecyclerView);
                mAdapter.setDataProvider(Controllers.get().broadworksContacts.getDataProvider());
                mToolbar.hideSpinner();
                mRecyclerView.setAdapter(mAdapter);
                break;
            }
            // For UNKNOWN no list is shown and mAdapter becomes null, which the listener and
            // search code test for.
            default:
            {
                mToolbar.hideSpinner();
                mAdapter = null;
                mRecyclerView.setAdapter(null);
                break;
            }
        }
    }

    /**
     * Attaches click handlers matching the adapter just built; with a null adapter nothing is
     * attached.
     */
    private void setupListeners()
    {
        if (mAdapter != null)
        {
            // Removes the previous friends scroll listener before this tab's listeners are
            // attached, so repeated FRIENDS rebuilds leave a single friends scroll listener.
            mRecyclerView.removeOnScrollListener(mFriendsScrollListener);
            switch (getPresenter().getCurrentFilterType())
            {
                case CONTACTS:
                {
                    // Each rebuild creates a new listener object and replaces the field, so onStop
                    // dismisses the dialogs of the latest one only.
                    mContactClickListener = new ContactListListeners(getMainActivity(), mAdapter);
                    mAdapter.setOnItemClickListener(mContactClickListener);
                    mAdapter.setOnItemLongClickListener(mContactClickListener);
                    break;
                }
                case TEAM:
                {
                    mBuddyClickListener = new BuddyListListeners(getMainActivity(), mAdapter);
                    mAdapter.setOnItemClickListener(mBuddyClickListener);
                    mAdapter.setOnItemLongClickListener(mBuddyClickListener);
                    break;
                }
                case BUDDIES:
                {
                    if (getPresenter().useBuddyAdapter())
                    {
                        mBuddyClickListener = new BuddyListListeners(getMainActivity(), mAdapter);
                        mAdapter.setOnItemClickListener(mBuddyClickListener);
                        mAdapter.setOnItemLongClickListener(mBuddyClickListener);
                    }
                    else if (getPresenter().useRequestsAdapter())
                    {
                        // Request listeners handle row taps and the accept-all and decline-all
                        // buttons; they are held only by the adapter and those buttons, so onStop
                        // has no field to dismiss them through.
                        BuddyRequestListListeners buddyRequestListListeners = new BuddyRequestListListeners(getMainActivity(), mAdapter);
                        mAdapter.setOnItemClickListener(buddyRequestListListeners);
                        mAcceptAll.setOnClickListener(buddyRequestListListeners);
                        mDeclineAll.setOnClickListener(buddyRequestListListeners);
                    }
                    break;
                }
                case FRIENDS:
                {
                    if (getPresenter().useBuddyAdapter())
                    {
                        mGbFriendsClickListener = new GbFriendsListListeners(getMainActivity(), mAdapter);
                        mAdapter.setOnItemClickListener(mGbFriendsClickListener);
                        mAdapter.setOnItemLongClickListener(mGbFriendsClickListener);
                        // Friends also get a scroll listener that applies presence updates
                        // deferred during scrolling.
                        addFriendsScrollListener();
                    }
                    else if (getPresenter().useRequestsAdapter())
                    {
                        BuddyRequestListListeners buddyRequestListListeners = new BuddyRequestListListeners(getMainActivity(), mAdapter);
                        mAdapter.setOnItemClickListener(buddyRequestListListeners);
                        mAcceptAll.setOnClickListener(buddyRequestListListeners);
                        mDeclineAll.setOnClickListener(buddyRequestListListeners);
                    }
                    break;
                }
                case DIRECTORY:
                {
                    mGbDirectoryClickListener = new GbDirectoryListListeners(getMainActivity(), mAdapter);
                    mAdapter.setOnItemClickListener(mGbDirectoryClickListener);
                    mAdapter.setOnItemLongClickListener(mGbDirectoryClickListener);
                    break;
                }
                case LDAP:
                {
                    // LDAP rows get a click handler only, no long-click handler.
                    mLdapClickListener = new LdapListListeners(getMainActivity(), mAdapter);
                    mAdapter.setOnItemClickListener(mLdapClickListener);
                    break;
                }
                case BROADWORKS:
                {
                    // The cast matches setupAdapter, which builds a BroadworksListAdapter for this
                    // filter.
                    BroadworksListListeners mBroadworksClickListener = new BroadworksListListeners(getMainActivity(),
                        (BroadworksListAdapter) mAdapter);
                    mAdapter.setOnItemClickListener(mBroadworksClickListener);
                    break;
                }
            }
        }
    }

    /**
     * Decides between the list and the empty panel, and what the empty panel says, from three
     * flags with this precedence: missing permission, then still loading, then no data, else the
     * list.
     */
    private void setupVisibilities()
    {
        boolean stillLoading = false;
        boolean noContacts = false;
        boolean shouldDisplayNoPermission = false;

        // The accept-all and decline-all buttons start hidden and are shown only by the request
        // list branches below.
        mButtonsLayout.setVisibility(View.GONE);

        switch (getPresenter().getCurrentFilterType())
        {
            case CONTACTS:
            {
                colorActiveTab(mContactsTab);

                // A null cursor means contacts are still loading; noContacts checks stillLoading
                // first so getCount is never called on a null cursor.
                stillLoading = getPresenter().getCursor() == null;
                shouldDisplayNoPermission = !getPresenter().checkPermission();
                noContacts = !stillLoading && getPresenter().getCursor().getCount() == 0;
                mToolbar.hideSpinner();
                break;
            }
            case TEAM:
            {
                colorActiveTab(mTeamTab);

                // Loading is shown only while buddies load and no search query is set, so a search
                // never shows the loading panel.
                stillLoading = Controllers.get().buddy.isBuddyLoadingInProgress() &&
                    (getPresenter().getSearchQuery() == null || getPresenter().getSearchQuery().isEmpty());
                noContacts = mAdapter.getItemCount() == 0;
                mToolbar.showSpinner();
                break;
            }

            case BUDDIES:
            {
                colorActiveTab(mBuddiesTab);

                // The no-permission message appears only when contact read access is missing and
                // there are no XMPP buddies to show.
                shouldDisplayNoPermission = !getPresenter().checkPermission() && Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP).isEmpty();

                stillLoading = Controllers.get().buddy.isBuddyLoadingInProgress() &&
                    (getPresenter().getSearchQuery() == null || getPresenter().getSearchQuery().isEmpty());
                noContacts = mAdapter.getItemCount() == 0;

                // More than one request row shows the accept-all and decline-all buttons and
                // always shows the list; example: 2 requests show the buttons, 1 request does not.
                if (getPresenter().useRequestsAdapter() && mAdapter.getItemCount() > 1)
                {
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    stillLoading = false;
                }

                mToolbar.showSpinner();
                break;
            }
            case FRIENDS:
            {
                colorActiveTab(mFriendsTab);

                if (getPresenter().useBuddyAdapter())
                {
                    Account primAcc = Controllers.get().accounts.getPrimaryAccount();
                    // Loading only counts while friends load for the first time and the primary
                    // account is registered; an unregistered or missing account skips straight to
                    // the empty or list check.
                    stillLoading = (Controllers.get().genbandContact.isFirstLoadingFriends() && primAcc != null && primAcc.isRegistered());
                    // A null friends provider leaves noContacts false, so the list is shown.
                    noContacts = !stillLoading && (Controllers.get().genbandContact.getFriendsDataProvider() != null &&
                        Controllers.get().genbandContact.getFriendsDataProvider().getItemsCount() == 0);
                }
                else
                {
                    // Request view of FRIENDS: same rule as BUDDIES, buttons appear once there are
                    // two or more rows.
                    if (mAdapter.getItemCount() > 1)
                    {
                        mButtonsLayout.setVisibility(View.VISIBLE);
                    }

                    stillLoading = false;
                    noContacts = mAdapter.getItemCount() == 0;
                }
                mToolbar.showSpinner();
                break;
            }
            case DIRECTORY:
            {
                colorActiveTab(mDirectoryTab);

                // DIRECTORY, LDAP and BROADWORKS all color the directory tab, since they share it.
                stillLoading = Controllers.get().genbandContact.isDirectorySearchInProgress();
                noContacts = Controllers.get().genbandContact.getDirectoryDataProvider().getItemsCount() == 0;
                mToolbar.hideSpinner();

                break;
            }
            case LDAP:
            {
                colorActiveTab(mDirectoryTab);

                stillLoading = getPresenter().isLdapLoading();
                noContacts = Controllers.get().ldapContact.getDataProvider().getItemsCount() == 0;
                mToolbar.hideSpinner();
                break;
            }
            case BROADWORKS:
            {
                colorActiveTab(mDirectoryTab);

                stillLoading = false;
                noContacts = Controllers.get().broadworksContacts.getDataProvider().getItemsCount() == 0;
                mToolbar.hideSpinner();
                break;
            }
            default:
            {
                // UNKNOWN and any other filter show the empty panel with the no-data text.
                Log.d(TAG, "Unknown filter type encountered while trying to setup visibilities.");
                noContacts = true;
                break;
            }
        }

        if (shouldDisplayNoPermission)
        {
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mEmptyProgress.setVisibility(View.GONE);

            // The no-permission flag is only ever set by CONTACTS or BUDDIES, so one of these two
            // texts always applies.
            if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS)
            {
                mEmptyText.setText(R.string.tContactsNoPermission);
            }
            else if(getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
            {
                mEmptyText.setText(R.string.tBuddiesNoPermission);
            }
        }
        else if (stillLoading)
        {
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mEmptyProgress.setVisibility(View.VISIBLE);
            mEmptyText.setText(getLoadingString());
        }
        else if (noContacts)
        {
            mListContainer.setVisibility(View.GONE);
            mEmptyContainer.setVisibility(View.VISIBLE);
            mEmptyProgress.setVisibility(View.GONE);
            mEmptyText.setText(getNoDataString());
        }
        else
        {
            mListContainer.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);
            // Keeps the index scroller above the list when the list becomes visible.
            if(mIndexLetterScroller.getVisibility() == View.VISIBLE) {
                mIndexLetterScroller.bringToFront();
            }
        }
    }

    /**
     * Rebuilds the toolbar spinner with two or three entries and selects the one matching the
     * current buddy or friend filter stored in the controllers.
     */
    private void setupSpinner()
    {
        List<String> list = new ArrayList<>();
        list.add(getMainActivity().getString(R.string.tDisplayAllBuddies));
        list.add(getMainActivity().getString(R.string.tDisplayOnlyOnlineBuddies));

        // The requests entry is offered only outside TEAM and only while buddy requests exist; its
        // index is SPINNER_POSITION_REQUESTS.
        if (getPresenter().getCurrentFilterType() != UnifiedContactsScreenPresenter.EContactsFilterType.TEAM &&
            getPresenter().isBuddyRequestAvailable())
        {
            list.add(getMainActivity().getString(R.string.tDisplayOnlyBuddyRequests));
        }

        mToolbar.setSpinner(getMainActivity(), list, new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Friends and buddies share the same spinner positions.
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
                {
                    if (position == SPINNER_POSITION_ALL_BUDDIES)
                    {
                        Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
                    }
                    else if (position == SPINNER_POSITION_ONLINE_BUDDIES)
                    {
                        Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ONLINE);
                    }
                    else if (position == SPINNER_POSITION_REQUESTS)
                    {
                        Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);
                    }
                }
                else
                {
                    if (position == SPINNER_POSITION_ALL_BUDDIES)
                    {
                        Controllers.get().buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                    }
                    else if (position == SPINNER_POSITION_ONLINE_BUDDIES)
                    {
                        Controllers.get().buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ONLINE);
                    }
                    else if (position == SPINNER_POSITION_REQUESTS)
                    {
                        Controllers.get().buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);
                    }
                }
                // The options menu depends on whether requests are shown, so it is refreshed after
                // each selection.
                getMainActivity().invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // unused
            }
        });

        // optionsCount is 3 only when the requests entry was added; a REQUESTS filter with only 2
        // entries leaves the spinner selection as it is.
        if (mToolbar.getSpinner() != null)
        {
            int optionsCount = mToolbar.getSpinner().getAdapter().getCount();
            if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
            {
                IGenbandContactCtrlEvents.EFriendFilterType filter = Controllers.get().genbandContact.getFriendFilterType();
                if (filter == IGenbandContactCtrlEvents.EFriendFilterType.ALL)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
                }
                else if (filter == IGenbandContactCtrlEvents.EFriendFilterType.ONLINE)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
                }
                else if (filter == IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS && optionsCount > 2)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
                }
            }
            else
            {
                IBuddyCtrlEvents.EBuddyFilterType filter = Controllers.get().buddy.getBuddyFilterType();
                if (filter == IBuddyCtrlEvents.EBuddyFilterType.ALL)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
                }
                else if (filter == IBuddyCtrlEvents.EBuddyFilterType.ONLINE)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
                }
                else if (filter == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS && optionsCount > 2)
                {
                    mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
                }
            }
        }
    }

    /**
     * Wraps the presenter's cursor in a contact adapter that uses the presenter's image loader.
     */
    private ContactListAdapter createContactsAdapter(Cursor cursor)
    {
        ContactListAdapter adapter = new ContactListAdapter(mRecyclerView, getPresenter().getImageLoader());
        adapter.setCursor(cursor, true);
        return adapter;
    }

    /**
     * Recolors the filter buttons with the chosen tab as active and the others with
     * btn_filter_normal; the tab is removed first so it is not in the inactive list, then added
     * back so the list keeps all five tabs.
     */
    private void colorActiveTab(TextView newActiveTab)
    {
        mAllTabs.remove(newActiveTab);
        ColoringHelper.recolorFilters(newActiveTab, mAllTabs, R.drawable.btn_filter_normal);

        // Re-add the active tab at the end of the list
        mAllTabs.add(newActiveTab);
    }

    /**
     * With a search query the presenter's error string is used; without one each of BUDDIES,
     * FRIENDS and DIRECTORY has its own text and all other filters keep tContactsEmpty.
     */
    private int getNoDataString()
    {
        int stringResId = R.string.tContactsEmpty;

        // Example: query "ann" in any tab returns getError(); empty query in FRIENDS returns
        // tFriendsEmpty; empty query in TEAM returns tContactsEmpty.
        if (getPresenter().getSearchQuery() != null && !getPresenter().getSearchQuery().isEmpty())
        {
            stringResId = getPresenter().getError();
        }
        else
        {
            switch (getPresenter().getCurrentFilterType())
            {
                case BUDDIES:
                    stringResId = R.string.tBuddiesEmpty;
                    break;
                case FRIENDS:
                    stringResId = R.string.tFriendsEmpty;
                    break;
                case DIRECTORY:
                    stringResId = R.string.tNoResults;
                    break;
            }
        }

        return stringResId;
    }

    /**
     * BUDDIES, FRIENDS and DIRECTORY get their own loading text; CONTACTS, TEAM, LDAP and
     * BROADWORKS show tContactsLoading.
     */
    private int getLoadingString()
    {
        int stringResId = R.string.tContactsLoading;

        switch (getPresenter().getCurrentFilterType())
        {
            case BUDDIES:
                stringResId = R.string.tBuddiesLoading;
                break;
            case FRIENDS:
                stringResId = R.string.tFriendsLoading;
                break;
            case DIRECTORY:
                stringResId = R.string.tDirectoryLoading;
                break;
        }

        return stringResId;
    }

    /**
     * Stores the layout manager's current scroll state under the presenter's current filter; other
     * filters are not stored, so their lists reopen at the top.
     */
    private void saveCurrentLayoutState()
    {
        switch (getPresenter().getCurrentFilterType())
        {
            case CONTACTS:
                mContactsState = mLinearLayoutManager.onSaveInstanceState();
                break;
            case TEAM:
                mTeamState = mLinearLayoutManager.onSaveInstanceState();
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
     * Runs only when the presenter flags that state must be cleared on start; it empties and
     * closes the search, slides the filter bar back down, refreshes the panels and clears the flag
     * so this runs once per flag.
     */
    private void resetStateIfLogout()
    {
        if(getPresenter().isClearStateOnStart())
        {
            mElevatedSearchHandler.clearText();
            mElevatedSearchHandler.close();
            // The filter bar is shown only with more than one visible tab, so it is only moved
            // back in that case.
            if(getNoOfVisibleTabs() > 1)
            {
                moveFilterBarDown();
            }
            setupVisibilities();
            getPresenter().resetClearStateOnStart();
        }
    }

    private UnifiedContactsScreenPresenter getPresenter()
    {
        return mContactsScreenPresenter;
    }


    /**
     * Reacts to presenter events; most cases first check that the event belongs to the active
     * filter so an update for a hidden tab does not touch the current adapter.
     */
    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event)
    {
        UnifiedContactsScreenPresenter.Events type = (UnifiedContactsScreenPresenter.Events) event.getType();
        Log.d(LOG_TAG, "OnPresenterEvent: " + event.getType());
        switch (type)
        {
            case CURSOR_LOADED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS)
                {
                    // The scroll state is saved before initialize replaces the adapter and
                    // restored after, so a cursor reload keeps the user's place.
                    saveCurrentLayoutState();
                    initialize();
                    mLinearLayoutManager.onRestoreInstanceState(mContactsState);

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Cursor loaded", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case CURSOR_INDEXES_LOADED:
            {
                // New cursor indexes start a new letter sectioning run; onSectionsReady then shows
                // or hides the scroller.
                resetIndexes();
                break;
            }
            case CURSOR_RESET:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS)
                {
                    // The adapter is detached first so nothing reads the old cursor while
                    // initialize builds the new adapter or asks for a new cursor.
                    mRecyclerView.setAdapter(null);
                    initialize();

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Cursor reset", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case CURSOR_INDEX_RESET:
            {
                // Any running sectioning stops and the scroller hides until resetIndexes runs
                // again.
                mIndexLetterScroller.stopIndexing();
                mIndexLetterScroller.setVisibility(View.GONE);
                break;
            }
            case BUDDY_FILTER_UPDATED:
            {
                // Opening the requests filter with unseen requests marks them seen.
                if (getPresenter().getCurrentBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS &&
                    getPresenter().isNewBuddyRequestsAvailable())
                {
                    getPresenter().markRequestsSeen();
                }

                // Changing the buddy filter can switch between the buddy and request adapters, so
                // the adapter, listeners and panels are rebuilt for BUDDIES and TEAM.
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES ||
                    getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.TEAM)
                {
                    setupAdapter();
                    setupListeners();
                    setupVisibilities();
                    mAdapter.notifyDataChanged();

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Buddy filter updated", Toast.LENGTH_SHORT).show();
                    }
                }

                resetIndexes();
                break;
            }
            case BUDDY_LIST_UPDATED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
                {
                    // While the request list is shown every list update counts as the user having
                    // seen the requests.
                    if (getPresenter().useRequestsAdapter())
                    {
                        getPresenter().markRequestsSeen();
                    }

                    mAdapter.notifyDataChanged();
                    setupVisibilities();

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Buddy list updated", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.TEAM)
                {
                    mAdapter.notifyDataChanged();
                    setupVisibilities();

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Team list updated", Toast.LENGTH_SHORT).show();
                    }
                }

                resetIndexes();
                break;
            }
            case CONTACT_DELETED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS)
                {
                    mAdapter.notifyDataChanged();

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Contact deleted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case FILTER_TYPE_CHANGED:
            {
                if (getPresenter().getCurrentFilterType() != UnifiedContactsScreenPresenter.EContactsFilterType.UNKNOWN)
                {
                    initialize();
                }

                // The scroller stays hidden until the new sections are ready; resetIndexes
                // schedules them for the new filter.
                mIndexLetterScroller.setVisibility(View.GONE);
                resetIndexes();
                break;
            }
            case FRIENDS_LIST_PRESENCE_CHANGED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
                {
                    // Refreshing while the list moves is deferred: the flag makes the friends
                    // scroll listener refresh on its next callback instead.
                    if(mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING
                    && mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING)
                    {
                        mAdapter.notifyDataChanged();
                    }
                    else
                    {
                        mFriendsListPresenceChanged = true;
                    }
                }
                break;
            }
            case FRIENDS_LIST_UPDATED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
                {
                    // Same as buddies: new requests count as seen once the friends request list is
                    // being rebuilt.
                    if (getPresenter().useRequestsAdapter() && getPresenter().isNewBuddyRequestsAvailable())
                    {
                        getPresenter().markRequestsSeen();
                    }

                    // A full rebuild because the list type may have changed; the friends scroll
                    // position is saved before and restored after.
                    saveCurrentLayoutState();
                    setupAdapter();
                    setupListeners();
                    setupVisibilities();
                    mAdapter.notifyDataChanged();
                    mLinearLayoutManager.onRestoreInstanceState(mFriendsState);

                    if(ClientConfig.get().isDebugMode())
                    {
                        Toast.makeText(getMainActivity(), "Friends list updated", Toast.LENGTH_SHORT).show();
                    }
                }

                resetIndexes();
                break;
            }
            case DIRECTORY_LIST_UPDATED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY)
                {
                    mAdapter.notifyDataChanged();
                }

                // Panels are recomputed even when another tab is active.
                setupVisibilities();

                if(ClientConfig.get().isDebugMode())
                {
                    Toast.makeText(getMainActivity(), "Directory list updated", Toast.LENGTH_SHORT).show();
                }

                resetIndexes();

                break;
            }
            case LDAP_LIST_UPDATED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.LDAP)
                {
                    mAdapter.notifyDataChanged();
                    setupVisibilities();
                }
                resetIndexes();
                break;
            }
            case BUDDY_REQUESTS_CHANGE:
            {
                // New requests close any open search and jump to the request view, and the spinner
                // is rebuilt so it gains the requests entry; when no requests remain at all, the
                // filter falls back to ALL and the spinner is rebuilt without that entry.
                if(getPresenter().isNewBuddyRequestsAvailable())
                {
                    if(mElevatedSearchHandler.isOpen())
                    {
                        mElevatedSearchHandler.close();
                    }

                    handleNewRequests();
                    setupSpinner();
                }
                else if(!getPresenter().isBuddyRequestAvailable())
                {
                    if (Controllers.get().settings.genbandEnabled())
                    {
                        Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
                        setupSpinner();
                    }
                    else
                    {
                        Controllers.get().buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
                        setupSpinner();
                    }
                }
                break;
            }
            case ACC_STATUS_CHANGED:
            {
                // Only events carrying an Account update the directory tab.
                if(event.getData() != null && event.getData() instanceof Account)
                {
                    setDirTabVisibility((Account) event.getData());
                }
                break;
            }
            case NEW_SIP_BUDDY_PRESENCE:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS
                && mAdapter != null)
                {
                    // Contacts redraw for new SIP buddy presence with the scroll position saved
                    // before and restored after the refresh.
                    saveCurrentLayoutState();
                    mAdapter.notifyDataChanged();
                    mLinearLayoutManager.onRestoreInstanceState(mContactsState);
                }
                break;
            }
            case BROADWORKS_LIST_UPDATED:
            {
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BROADWORKS)
                {
                    mAdapter.notifyDataChanged();
                    setupVisibilities();
                }
                break;
            }
            default:
            {
                Log.w(TAG, "Unhandled event: " + event.getType());
                break;
            }
        }
    }

    /**
     * Registers this screen for the sectioning result, then schedules indexing over the
     * presenter's indexer data; onStop clears the registration.
     */
    private void resetIndexes()
    {
        Log.d(LOG_TAG, "resetIndexes");
        mIndexLetterScroller.setFinishedListener(this);
        mIndexLetterScroller.scheduleIndexing(getPresenter().getIndexerDataProvider());
    }

    /**
     * Switches to the request view: with genband on, friends get the REQUESTS filter and the
     * FRIENDS tab; otherwise buddies get it and the BUDDIES tab. The tab is changed only when not
     * already active, which avoids a needless rebuild.
     */
    private void handleNewRequests()
    {
        if (Controllers.get().settings.genbandEnabled())
        {
            Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS);

            if (getPresenter().getCurrentFilterType() != UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS)
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
            }
        }
        else
        {
            Log.d("LOG_TAG", "setBuddyFilterType REQUESTS");
            Controllers.get().buddy.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.REQUESTS);

            if (getPresenter().getCurrentFilterType() != UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES);
            }
        }
    }


    /**
     * Class of the presenter this screen observes; getPresenterName returns its fully qualified
     * name.
     */
    @Override
    @NonNull
    public Class<? extends UnifiedContactsScreenPresenter> getPresenterClass()
    {
        return UnifiedContactsScreenPresenter.class;
    }

    @NonNull
    @Override
    public String getPresenterName()
    {
        return getPresenterClass().getName();
    }

    /**
     * Shows or hides the directory tab for the first enabled source; account is the one whose
     * status changed, or null to use the primary account.
     */
    private void setDirTabVisibility(Account account)
    {
        if (Controllers.get().settings.genbandEnabled())
        {
            if (account == null)
            {
                account = Controllers.get().accounts.getPrimaryAccount();
            }

            // For genband the tab needs a registered account with global directory search enabled.
            if (    account != null
                 && account.isRegistered()
                 && account.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch))
            {
                mDirectoryTab.setVisibility(View.VISIBLE);
            }
            else if (mDirectoryTab.getVisibility() == View.VISIBLE)
            {
                mDirectoryTab.setVisibility(View.GONE);
                if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.DIRECTORY)
                {
                    mContactsTab.callOnClick();
                }
            }
        }
        else if (    Controllers.get().settings.getBool(ESetting.FeatureLdap)
                  && Controllers.get().settings.ldapEnabled())
       {
            mDirectoryTab.setVisibility(View.VISIBLE);
       }
        else if (Controllers.get().settings.isBroadworksEnabled())
        {
            mDirectoryTab.setVisibility(View.VISIBLE);
        }
        else
        {
            // With no directory source enabled an active LDAP tab is replaced by CONTACTS before
            // the tab is hidden.
            if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.LDAP)
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS);
            }

            mDirectoryTab.setVisibility(View.GONE);
        }
    }

    /**
     * The buddies tab needs IMPS enabled without genband, plus either a standard XMPP account or a
     * SIP account that supports IM.
     */
    private void setBuddiesTabVisibility()
    {
        boolean impsEnabled = !Controllers.get().settings.genbandEnabled()
                && ImpsUtils.isImpsEnabled()
                && ImpsUtils.isImpsFeatureEnabled();

        List<Account> accountList = Controllers.get().accounts.getAccounts(EAccountType.Xmpp);
        boolean briaX = Controllers.get().settings.getBool(ESetting.FeatureX);
        boolean hasSingleHardwiredAccount = accountList.size() == 1 && accountList.get(0).getBool(EAccSetting.Hardwired);
        boolean hasNoXmppAccounts = accountList.size() == 0;
        // With FeatureX on, a single hardwired XMPP account or none counts as no standard account;
        // example: FeatureX on, one hardwired account and no SIP IM accounts hides the tab, while
        // FeatureX off shows it whenever IMPS is enabled.
        boolean noStandardXmppAccounts = briaX && (hasSingleHardwiredAccount || hasNoXmppAccounts);


        boolean hasSipPresenceAccount = !Controllers.get().accounts.getImSipAccounts().isEmpty();

        if (impsEnabled && (!noStandardXmppAccounts || hasSipPresenceAccount))
        {
            mBuddiesTab.setVisibility(View.VISIBLE);
        }
        else
        {
            // The filter leaves BUDDIES before the tab is hidden so the screen never shows a list
            // whose tab cannot be seen.
            if (getPresenter().getCurrentFilterType() == UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES)
            {
                setCurrentFilterType(UnifiedContactsScreenPresenter.EContactsFilterType.CONTACTS);
            }

            mBuddiesTab.setVisibility(View.GONE);
        }
    }

    /**
     * The filter bar shows only with two or more visible tabs and the search closed; a bar left
     * shifted up by the search animation is slid back down.
     */
    private void setFilterBarVisibility()
    {
        mFilterBar.setVisibility(getNoOfVisibleTabs() > 1 && !mElevatedSearchHandler.isOpen() ? View.VISIBLE : View.GONE);

        // Translation below -1 px means the bar was moved up, a small margin allowing for float
        // rounding.
        if(mFilterBar.getVisibility() == View.VISIBLE && mFilterBar.getTranslationY() < -1.f)
        {
            moveFilterBarDown();
        }
    }

    private void moveFilterBarDown()
    {
        // Slides the bar down from one bar height above its resting place.
        AnimationUtils.animateViewDown(mFilterBar, -mFilterBar.getHeight());
    }

    /**
     * Counts tabs whose visibility is VISIBLE; INVISIBLE and GONE tabs are not counted.
     */
    private int getNoOfVisibleTabs()
    {
        int visible = 0;
        for (TextView button : mAllTabs)
        {
            if(button.getVisibility() == View.VISIBLE)
            {
                visible++;
            }
        }
        return visible;
    }

    private void addFriendsScrollListener()
    {
        // Keeps the new listener in mFriendsScrollListener so setupListeners can remove it before
        // adding another.
        mRecyclerView.addOnScrollListener(mFriendsScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Applies at most one deferred presence refresh per set flag, then clears it.
                if(mFriendsListPresenceChanged)
                {
                    if(mAdapter != null)
                    {
                        mAdapter.notifyDataChanged();
                    }
                    mFriendsListPresenceChanged = false;
                }
            }
        });
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {
        // currently not used
    }

    /**
     * Only the first result is checked since each request asks for one permission; an empty result
     * array, as after a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            case GlobalConstants.CP_PERMISSION_INIT_CONTACTS:
                // If request is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Read access granted: contact ordering is set up and a cursor is requested,
                    // whose CURSOR_LOADED event fills the list.
                    Controllers.get().contacts.initDeviceContactOrder(true);
                    getPresenter().requestCursor();
                }
                break;
            case GlobalConstants.CP_PERMISSION_WRITE_CONTACTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Write access granted: the add action that asked for it now runs.
                    addNewContact();
                }
                break;
            case GlobalConstants.CP_PERMISSION_WRITE_CONTACTS_BUDDIES:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    addNewSipBuddy();
                }
                break;
        }
    }

    /**
     * Slides the filter bar up and hides it when search opens, brings it back when search closes,
     * and then recomputes the panels for any search event.
     */
    @Subscribe
    public void onSearchHandlerEvent(SearchHandlerEvent event)
    {
        if(event.getEventType() == SearchHandlerEvent.EVENT_SEARCH_CLOSED)
        {
            // The bar only animates when it is in use, that is with more than one visible tab.
            if(getNoOfVisibleTabs() > 1)
            {
                moveFilterBarDown();
            }
        }
        else if(event.getEventType() == SearchHandlerEvent.EVENT_SEARCH_OPENED)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);
            if(getNoOfVisibleTabs() > 1)
            {
                AnimationUtils.animateViewUp(mFilterBar, -mFilterBar.getHeight(), bundle);
            }
        }
        setupVisibilities();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Back closes an open search instead of leaving the screen; other keys and back with no
        // open search go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && mElevatedSearchHandler != null && mElevatedSearchHandler.isOpen())
        {
            mElevatedSearchHandler.close();
            handled = true;
        }
        else
        {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Called when letter sectioning finishes; the scroller is shown only when there are sections
     * and no search query, since TextUtils.isEmpty also treats a null query as empty.
     */
    @Override
    public void onSectionsReady(@NonNull BiMap<Character, Integer> sections)
    {
        Log.d(LOG_TAG, "onSectionsReady");
        if(getPresenter() != null && mIndexLetterScroller != null)
        {
            boolean visible = sections.size() > 0 && TextUtils.isEmpty(getPresenter().getSearchQuery());
            mIndexLetterScroller.setVisibility(!visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Turns each search text change into a presenter query and a list update whose kind depends on
     * the adapter type.
     */
    private final TextWatcher mSearchWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
            int count)
        {
            String trimmedFilter = s.toString().trim();

            mElevatedSearchHandler.updateClearButtonVisibility(trimmedFilter);
            // An all blank query becomes null in the presenter, which the empty and loading checks
            // treat as no search.
            getPresenter().setSearchQuery(trimmedFilter.isEmpty() ? null : trimmedFilter);

            // These lists filter their data provider in memory with the trimmed text.
            if (mAdapter instanceof BuddyListAdapter || mAdapter instanceof GbFriendsListAdapter
             || mAdapter instanceof BroadworksListAdapter)
            {
                if(mAdapter.getDataProvider() != null)
                {
                    ((IFilterableSimpleDataProvider) mAdapter.getDataProvider()).getFilter().filter(trimmedFilter);
                }
            }
            else if (mAdapter instanceof ContactListAdapter)
            {
                // Contacts are filtered through a new cursor: the adapter is detached and a cursor
                // requested, and CURSOR_LOADED rebuilds the list.
                mRecyclerView.setAdapter(null);
                getPresenter().requestCursor();
                setupVisibilities();
            }
            else if (mAdapter instanceof GbDirectoryListAdapter)
            {
                // Directory searches run on each keystroke; the text is also kept so
                // setCurrentFilterType can restore it when the tab is reopened.
                mLdapSearchText = trimmedFilter;
                Controllers.get().genbandContact.setDirectorySearchString(s.toString().trim());
                setupVisibilities();
            }
            else if (mAdapter instanceof LdapListAdapter)
            {
                mLdapSearchText = trimmedFilter;
                // Each keystroke cancels the pending search; example: typing three letters inside
                // 1.5 s sends one search, for the full text, 1.5 s after the last key.
                mLdapSearchHandler.removeCallbacks(mLdapSearch);
                // debounce LDAP queries while typing
                mLdapSearchHandler.postDelayed(mLdapSearch, 1500L);

                Log.d(LOG_TAG, "LDAP Search string: " + mLdapSearchText);
            }
        }
    };

    /**
     * Debounced LDAP search posted by mSearchWatcher; it sends the latest text and refreshes the
     * panels.
     */
    Runnable mLdapSearch = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("LOG_TAG", "Ldap Search: " + mLdapSearchText);
            Controllers.get().ldapContact.setDirectorySearchString(mLdapSearchText);
            // Loading is flagged only for a non-empty query, so clearing the field shows the empty
            // or list panel instead of the loading one.
            if (!TextUtils.isEmpty(mLdapSearchText))
            {
                getPresenter().setLdapLoading(true);
            }
            setupVisibilities();
        }
    };
}
