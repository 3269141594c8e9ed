/*
 * Shows the user's favourite contacts in a list, with a filter bar that switches to other contact
 * sources, an optional column of index letters and an add button when nothing is stored yet.
 * Contact and buddy change events, search text and screen starts all call the adapter's
 * refreshData first and refreshEmptyView second, because the second reads the adapter count and
 * records the search text in mFilterText. Later change events reuse mFilterText, so a search
 * survives list updates. Observers are attached in onCreate and detached in onDestroy, and the
 * filter buttons are re-evaluated from settings on every onStart.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.Set;

public class FavouritesListScreen extends ContactBaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener, IContactsUICtrlObserver, ISettingsUiObserver, IBuddyUICtrlObserver {
	
	protected static final String LOG_TAG = FavouritesListScreen.class.getSimpleName();

	private FavouritesListScreenAdapter mFavouriteListAdapter;
	
	@Inject(id = R.id.favourites_screen_list, back=ESetting.ColorSelection)
	private ObservableListView mFavouriteListView;

	@Inject(id = R.id.favourites_screen_empty_view, thin=true, col=false)
	private TextView mListEmptyView;
	
	@Inject(id = R.id.favourites_screen_filter_contacts, col=false)
	private TextView mContactsFilter;

	@Inject(id = R.id.favourites_screen_filter_buddies, col=false)
	private TextView mBuddiesFilter;

	@Inject(id = R.id.favourites_screen_filter_ldap, col=false)
	private TextView mLdapFilter;

	@Inject(id = R.id.favourites_screen_filter_broadworks, col=false)
	private TextView mBroadworksFilter;

	@Inject(id = R.id.favourites_screen_filter_fav, col=false)
	private TextView mFavouritesFilter;
	
	@Inject(id = R.id.favourites_screen_add_fav, fade=true, fore=ESetting.ColorBlack, back=ESetting.ColorBrandDefault, tag = 1)
	private Button mAddFavourite;
	
	/**
	 * Last search text recorded by refreshEmptyView; it is never null there, because null is
	 * turned into "", and the change handlers pass it back in when they refresh.
	 */
	private String mFilterText = "";
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	/**
	 * Looked up from the screen layout rather than injected; it holds only the letter views that
	 * setupIndexLetters builds, and is emptied when the list is empty.
	 */
	private ViewGroup mFavouriteListIndex;

	private Handler mUiHandler;
	
	@Inject(id = R.id.favourites_screen_filter_bar, back=ESetting.ColorNavBar, tag = 5)
	private ViewGroup mFilterBar;
	
	/**
	 * Created on the first contact-list change that leaves the adapter with rows, then kept for
	 * the life of the screen.
	 */
	private SearchControlHandler mSearchHandler;

	
	public FavouritesListScreen(MainActivity aActivity) {
		super(aActivity);
		mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// The injected views are used directly after super(aActivity) returns, so they must
		// already be bound by then.
		mFavouriteListIndex = (ViewGroup)getScreenLayout().findViewById(R.id.favourite_list_index);
		mFavouriteListAdapter = new FavouritesListScreenAdapter(aActivity, this);
		
		// An invisible spacer one list item high sits above the rows; passing false to
		// addHeaderView makes it unselectable.
		View emptyHeader = new View(getMainActivity());
		int m = getMainActivity().getResources().getDimensionPixelSize(R.dimen.listItemHeight);
		emptyHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m));

		mFavouriteListView.addHeaderView(emptyHeader, null, false);
		mFavouriteListView.setEmptyView(mListEmptyView);
		mFavouriteListView.setAdapter(mFavouriteListAdapter);
		// Row clicks and context menus go to the adapter, not to this screen's own onItemClick.
		mFavouriteListView.setOnItemClickListener(mFavouriteListAdapter);
		mFavouriteListView.setOnCreateContextMenuListener(mFavouriteListAdapter);
		mContactsFilter.setOnClickListener(this);
		mBuddiesFilter.setOnClickListener(this);
		mLdapFilter.setOnClickListener(this);
		mBroadworksFilter.setOnClickListener(this);
		mFavouritesFilter.setOnClickListener(this);
		mAddFavourite.setOnClickListener(this);

		mUiHandler = new Handler();

		TextView tvTitle = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
		tvTitle.setText(R.string.tContacts);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.FavouritesScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController()	.getBuddyUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pan mode keeps the search box visible above the keyboard while the screen is shown;
		// onStop restores the unspecified mode.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		updateFilterButtons();
		
		// Passing null loads the full list and, through refreshEmptyView, resets mFilterText to
		// "", so any earlier search is dropped on each start.
		mFavouriteListAdapter.refreshData(null);

		refreshEmptyView(null);
		
		recolorFilters(mFavouritesFilter, new TextView[]{mContactsFilter, mBuddiesFilter, mLdapFilter, mBroadworksFilter});
	}

	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
	}
	
	@Override
	protected void onDestroy() {
		if (getMainActivity() != null) {
			getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The contacts, buddies and LDAP buttons set the shared contact filter type before opening
		// the unified screen, so that screen shows the chosen source. Broadworks opens its own
		// screen without changing the filter. A click on the favourites filter matches no branch
		// and does nothing.
		if(v.getId() == R.id.favourites_screen_filter_contacts) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
		} else if(v.getId() == R.id.favourites_screen_filter_buddies) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
		} else if(v.getId() == R.id.favourites_screen_filter_broadworks) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BroadworksContactsScreen, false);
		} else if(v.getId() == R.id.favourites_screen_filter_ldap) {
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eLdap);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
		} else if (v.getId() == R.id.favourites_screen_add_fav) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddFavouritesScreen);
		}
	}
	@Override
	protected boolean onPrepareOptionsMenu(Menu aMenu) {
		super.onPrepareOptionsMenu(aMenu);
		
		// The item is added on every prepare, and returning true keeps the menu shown; it opens
		// the same screen as the empty-state add button.
		aMenu.add(0, R.id.miAddFavourite, 0, R.string.tAddFavourite)
			.setIcon(recolorForToolbar(R.drawable.icon_add))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem aItem) {
		boolean handled = false;
		
		switch(aItem.getItemId()) {
		case R.id.miAddFavourite: {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddFavouritesScreen);
			handled = true;
			break;
		}
		
		default:
			handled = super.onOptionsItemSelected(aItem);
			break;
		}
		
		return handled;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		// The search bar inherited from the base layout also gets the search-bar colour setting.
		addColorViewMapping(R.id.search_box_search_bar, null, ESetting.ColorSearchBar);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favourites_screen;
	}

	//
	// ISettingsUiObserver
	//
	@Override
	public void onSettingsChanged(Set<ESetting> aChangeSet) {}

	@Override
	public void onAccountStatusChanged(Account aAccount) {}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aUpdate) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVMInfo) {}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {}
	
	/**
	 * The favourites button is never hidden or shown here. Buddies needs both the IMPS feature and
	 * the presence setting, and LDAP needs both checks in isLdapOn; if either check fails, the
	 * button is removed with GONE and takes up no space.
	 */
	private void updateFilterButtons() {
		mContactsFilter.setVisibility(View.VISIBLE); // always on
		if(mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
			mBuddiesFilter.setVisibility(View.VISIBLE);
		} else {
			mBuddiesFilter.setVisibility(View.GONE);			
		}
		
		if(isLdapOn()) {
			mLdapFilter.setVisibility(View.VISIBLE);
		} else {
			mLdapFilter.setVisibility(View.GONE);
		}
		
		if(mSettingsUiCtrl.broadWorksEnabled()) {
			mBroadworksFilter.setVisibility(View.VISIBLE);
		} else {
			mBroadworksFilter.setVisibility(View.GONE);
		}
	}

	@Override
	protected void searchContacts(CharSequence filter) {
		refreshFavouritesAdapter(filter.toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mFavouriteListAdapter;
	}
	
	/**
	 * The Handler is bound to the calling thread's Looper, so the refresh runs later as a separate
	 * message on that thread rather than inside the observer callback.
	 */
	@Override
	public void onContactListChanged() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "onContactListChanged");
				mFavouriteListAdapter.refreshData(mFilterText);
				refreshEmptyView(mFilterText);
				// With rows present, the index is shown only above API level 10 (GINGERBREAD_MR1);
				// with no rows, its letters are cleared and it is hidden on every API level.
				if (mFavouriteListAdapter.getCount() > 0) {
					if (mSearchHandler == null) {
						mSearchHandler = new SearchControlHandler(getSearchLayout(), mFavouriteListView, getMainActivity());						
					}
					if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
						mFavouriteListIndex.setVisibility(View.VISIBLE);
						// The 500 ms delay gives layout time to run before setupIndexLetters reads
						// the list parent's height, which is 0 before the first measure.
						mUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setupIndexLetters();
							}
						}, 500);
					}
				} else {
					mFavouriteListIndex.removeAllViews();
					mFavouriteListIndex.setVisibility(View.GONE);
				}
			}
		});
	}

	private void setupIndexLetters() {
		try {
			mFavouriteListIndex.removeAllViews();
			// The letters share the height of the list's parent, not the height of the index view
			// itself.
			int indexControlHeight = ((ViewGroup) mFavouriteListView.getParent()).getHeight();
			String[] sections = (String[])mFavouriteListAdapter.getSections();
            float indexLetterSize = 0;
            if (sections.length != 0) {
            	// The integer division runs first, so an 800 px height with 26 sections gives
            	// 800/26 = 30, then 30 × 0.7 = 21.0 px per letter. With no sections, the size
            	// stays 0 and the loop below adds nothing.
            	indexLetterSize = indexControlHeight / sections.length * 0.7f;
            }
            
            // The inherited mMaxLetterSize caps the size, so a short list with few sections does
            // not produce oversized letters.
            if (indexLetterSize > mMaxLetterSize) {
                indexLetterSize = mMaxLetterSize;
            }
            ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();

            if (settings == null)
            	return;
            
            for (int i = 0; i < sections.length; i++) {
            	try {
	            	TextView letter = new TextView(getMainActivity());
	            	letter.setText(sections[i]);
	            	// The colour is read from settings for each letter, so a later rebuild picks
	            	// up a changed brand tint.
	            	letter.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
	            	letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, indexLetterSize);
	            	letter.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
	            	letter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	            	// A height of 0 with weight 1 splits the container's height evenly among the
	            	// letters when the container is a vertical LinearLayout.
	            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
	            	letter.setLayoutParams(params);
	            	Utils.applyFontToTextView(letter, false);
	            	mFavouriteListIndex.addView(letter);
	            	
	            	letter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView tw = (TextView)v;
							// The letter's own text is the section key, and a negative position is
							// ignored, so a click on a letter with no matching row does not move
							// the list.
							int position = mFavouriteListAdapter.getListPositionForSection(tw.getText().toString());
							if (position > -1)
								mFavouriteListView.setSelection(position);
						}
					});
            	}
            	catch (Exception e) {
            		// a failing letter silently stops building the index
            		return;
            	}
			}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Nothing is refreshed while the buddy filter is REQUESTS, and mFilterText then keeps its
	 * previous value.
	 */
	private void refreshFavouritesAdapter(String aSearchString) {
		IBuddyCtrlEvents.EBuddyFilterType filterType = getBuddyUICtrl().getBuddyFilterType();
		if(filterType != IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
			mFavouriteListAdapter.refreshData(aSearchString);
			refreshEmptyView(aSearchString);
		}
	}
	
	/**
	 * It must run after the adapter is refreshed, since it decides visibility from getCount. With
	 * rows, only the list and search bar show. With no rows and a search such as "ab", the
	 * no-matches text and the search bar show. With no rows and an empty search, the add button
	 * replaces the empty view and the search bar is hidden.
	 */
	protected void refreshEmptyView(String aSearchString) {
		Log.d(LOG_TAG, "refreshEmptyView(" + aSearchString + ") called");
		if (aSearchString == null) {
			aSearchString = "";
		}
		
		mFilterText = aSearchString;
		
		if(mFilterText.isEmpty()) {
			mListEmptyView.setText("");
		} else {
			mListEmptyView.setText(R.string.cl_warning_no_matches);	
		}
		
		if (mFavouriteListAdapter.getCount() > 0) {
			mListEmptyView.setVisibility(View.GONE);
			getSearchLayout().setVisibility(View.VISIBLE); // keep search bar
		} else {
			mListEmptyView.setVisibility(View.VISIBLE);			
			getSearchLayout().setVisibility((aSearchString.isEmpty() ? View.GONE : View.VISIBLE));
		}
		
		// The add button is hidden first, so it shows only in the one case that the check below
		// selects.
		mAddFavourite.setVisibility(View.GONE);

		if(aSearchString.isEmpty() && mListEmptyView.getVisibility() == View.VISIBLE) {
			mListEmptyView.setVisibility(View.GONE);
			mAddFavourite.setVisibility(View.VISIBLE);
		} 
	}

	@Override
	public void onContactDeleted() {}

	@Override
	public void onBuddyListUpdated() {
		// Buddy updates re-apply the stored search text instead of clearing it.
		refreshFavouritesAdapter(mFilterText);
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {}

	private boolean isLdapOn() {
		// LDAP needs both the enabled check and the feature setting to be true.
		return (mSettingsUiCtrl.ldapEnabled() && mSettingsUiCtrl.getBool(ESetting.FeatureLdap));
	}
}
