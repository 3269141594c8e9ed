/*
 * Shows the directory contact list with a filter bar to switch to other contact screens, a search
 * box, an empty-state label and a vertical strip of index letters. The constructor registers with
 * the contact controller, adds a non-selectable header row, creates the adapter and routes item
 * clicks and context menus to it, then runs onContactListUpdated. Each controller update refills
 * the adapter; both that path and the adapter's onIndicesChanged callback post setupIndexLetters
 * 500 ms later on mUiHandler, and onStop removes pending posts. Search text flows through
 * searchContacts or initSearch to the adapter, then refreshEmptyView picks the label.
 */
package com.lanvino.voip.ui.contacts.directory;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class BroadworksContactsScreen extends ContactBaseScreen implements IBWContactUICtrlObserver, View.OnClickListener {

	/**
	 * The constructor uses these injected views right after super(activity), so they must be bound
	 * by then.
	 */
	@Inject(id = R.id.lv_bw_contact_screen, back = ESetting.ColorSelection)
	private ObservableListView mListView;

	@Inject(id = R.id.tv_bw_cl_empty, col = false)
	private TextView mEmptyView;

	@Inject(id = R.id.broadworks_contacts_filter_bar, tag = 5, back = ESetting.ColorNavBar)
	private ViewGroup mFilterBar;

	@Inject(id = R.id.broadworks_contacts_filter_broadworks, col = false)
	private TextView mSwitchToBroadworks;

	@Inject(id = R.id.broadworks_contacts_filter_contacts, col = false)
	private TextView mSwitchToAllContacts;

	@Inject(id = R.id.broadworks_contacts_filter_fav, col = false)
	private TextView mSwitchToFavourites;

	@Inject(id = R.id.broadworks_contacts_filter_buddies, col = false)
	private TextView mSwitchToBuddies;

	@Inject(id = R.id.broadworks_list_index, col = false)
	private ViewGroup mBroadworksListIndex;

	private BroadworksContactsAdapter mListAdapter;

	/**
	 * Created in the constructor; it carries the delayed index-strip rebuilds that onStop cancels.
	 */
	private Handler mUiHandler;

	/**
	 * Created lazily the first time the list has rows, and kept afterwards.
	 */
	private SearchControlHandler mSearchHandler;

	public BroadworksContactsScreen(MainActivity activity) {
		super(activity);
		// Attached here and detached in onDestroy, so updates reach this screen for its whole
		// lifetime.
		activity.getUIController().getBWContactUICBase().getObservable().attachObserver(this);
		View spaceHolder = new View(getMainActivity());
		int height = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
		spaceHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		// The header row is one list item tall and passed as not selectable; it shifts every list
		// position by one, which the adapter's context menu code compensates for.
		mListView.addHeaderView(spaceHolder, null, false);
		mListView.setEmptyView(mEmptyView);

		mUiHandler = new Handler();
		// The adapter's constructor already calls onIndicesChanged, but mListAdapter is still null
		// at that moment, so that call hides the strip.
		mListAdapter = new BroadworksContactsAdapter(activity, this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnCreateContextMenuListener(mListAdapter);

		mSwitchToAllContacts.setOnClickListener(this);
		mSwitchToBuddies.setOnClickListener(this);
		mSwitchToFavourites.setOnClickListener(this);

		TextView mBottomBarTitle = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
		mBottomBarTitle.setText(R.string.tBroadWorks);

		// The first full fill, after the adapter and listeners are wired.
		onContactListUpdated();

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.broadworks_contacts_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.BroadworksContactsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getBWContactUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshEmptyView();

		// The directory filter is passed first and the other three filters as the rest.
		recolorFilters(mSwitchToBroadworks, new TextView[] { mSwitchToAllContacts, mSwitchToBuddies, mSwitchToFavourites });
		if (!Controllers.get().settings.getBool(ESetting.FeatureFavourites)) {
			mSwitchToFavourites.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		if (getSearchBox() != null) {
			// Clearing the box on stop means the screen comes back unfiltered.
			getSearchBox().setText("");
		}
		// Drops any pending setupIndexLetters posts so they do not run after the screen has
		// stopped.
		mUiHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.broadworks_contacts_search_box_layout, null, ESetting.ColorSearchBar);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.broadworks_contacts_filter_contacts) {
			// The filter type is set on the buddy controller before switching to the matching
			// contacts screen.
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);

		} else if (v.getId() == R.id.broadworks_contacts_filter_buddies) {
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);

		} else if (v.getId() == R.id.broadworks_contacts_filter_fav) {
			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eFavourites);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);

		}
	}

	private void setupIndexLetters() {
		try {
			if (mListAdapter != null) {
				// Old letters are removed first, so the repeated rebuilds posted after each update
				// do not stack letters.
				mBroadworksListIndex.removeAllViews();

				int height = ((ViewGroup) mListView.getParent()).getHeight();
				String[] sections = (String[]) mListAdapter.getSections();
				float textSize = 0;
				if (sections.length != 0) {
					// Integer division runs before the factor: a height of 700 and 26 sections
					// give 700 / 26 = 26, times 0.7 = 18.2 px, then capped by mMaxLetterSize.
					textSize = (height / sections.length) * 0.7f;
				}
				if (textSize > mMaxLetterSize)
					textSize = mMaxLetterSize;

				ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();

				if (settings != null) {
					for (int i = 0; i < sections.length; i++) {
						try {
							TextView contactIndex = new TextView(getMainActivity());
							contactIndex.setText(sections[i]);
							contactIndex.setTextColor(ColoringHelper.convertToColorInt(settings.getStr(ESetting.ColorBrandTint)));
							contactIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
							contactIndex.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
							contactIndex.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
							// Zero height with weight 1 makes every letter take an equal share of
							// the strip's height.
							LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
							contactIndex.setLayoutParams(layout);
							Utils.applyFontToTextView(contactIndex, false);
							mBroadworksListIndex.addView(contactIndex);

							contactIndex.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									TextView txtView = (TextView) v;
									// The tapped letter's text is used as the index key; -1 means
									// no position and the list does not move.
									int position = mListAdapter.getListPositionForSection(txtView.getText().toString());
									if (position > -1) {
										mListView.setSelection(position);

									}
								}
							});
						} catch (Exception e1) {
							// A failure building one letter stops adding the remaining letters;
							// failures outside the loop are only printed.
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
	}

	@Override
	public void onContactListUpdated() {
		// The empty label is updated before the refill; it reads the controller's count, not the
		// adapter snapshot.
		refreshEmptyView();
		mListAdapter.refillList();
		if (mListAdapter.getCount() > 0) {

			if (mSearchHandler == null) {
				mSearchHandler = new SearchControlHandler(getSearchLayout(), mListView, getMainActivity());
			}
			// The index strip is used only above API level 10; on older levels it is left as it
			// was.
			if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				mBroadworksListIndex.setVisibility(View.VISIBLE);

				mUiHandler.postDelayed(new Runnable() {
					public void run() {
						setupIndexLetters();
					}
				}, 500);
			}

		} else {
			// With no rows the strip is cleared and hidden.
			mBroadworksListIndex.removeAllViews();
			mBroadworksListIndex.setVisibility(View.GONE);
		}
	}

	public void initSearch(String string) {
		mListAdapter.initSearch(string);
		refreshEmptyView();
	}

	@Override
	public void onAccountStatusChanged(Account account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item is reported as handled without any action.
		return true;
	}

	protected void refreshEmptyView() {
		String searchString = "";
		if (getSearchBox() != null) {
			searchString = getSearchBox().getText().toString().trim();
		}

		// Rows present hide the label; otherwise a non-blank trimmed search shows the no-matches
		// text and a blank one shows the no-contacts text.
		if (mListAdapter.getCount() > 0) {
			mEmptyView.setText("");
			mEmptyView.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(searchString)) {
				mEmptyView.setText(R.string.cl_warning_no_matches);
			} else {
				mEmptyView.setText(R.string.cl_warning_no_contacts);
			}
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called by the adapter after each refillList; it guards against a null adapter and, unlike
	 * onContactListUpdated, shows the strip without an API level check.
	 */
	public void onIndicesChanged() {
		if (mListAdapter != null && mListAdapter.getCount() > 0) {

			if (mSearchHandler == null) {
				mSearchHandler = new SearchControlHandler(getSearchLayout(), mListView, getMainActivity());
			}
			mBroadworksListIndex.setVisibility(View.VISIBLE);

			mUiHandler.postDelayed(new Runnable() {
				public void run() {
					setupIndexLetters();
				}
			}, 500);

		} else {
			mBroadworksListIndex.removeAllViews();
			mBroadworksListIndex.setVisibility(View.GONE);
		}

	}

	@Override
	protected void searchContacts(CharSequence filter) {
		// A null filter is passed as an empty string, which the controller receives as the search
		// string.
		if (filter != null) {
			mListAdapter.initSearch(filter.toString().trim());
		} else {
			mListAdapter.initSearch("");
		}
		refreshEmptyView();
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mListAdapter;
	}

}
