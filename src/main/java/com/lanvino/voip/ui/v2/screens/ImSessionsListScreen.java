/*
 * Shows the list of IM and SMS conversations through a recycler list whose rows come from the
 * presenter's data provider, and reacts to events the presenter sends back. onStart subscribes to
 * the presenter, refreshes the toolbar presence icon, the filter bar and the SMS/IM tabs, then
 * asks the presenter to fetch conversations and update sessions. onPresenterEvent turns the
 * presenter's events into navigation, error toasts, list refreshes or a buddy picker. A pick in
 * that picker starts a session and opens its conversation screen. The subscription is dropped only
 * on a final stop, while dismissDialogs runs on every stop.
 */
package com.lanvino.voip.ui.v2.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.ImSessionListAdapter;
import com.lanvino.common.uireusable.dialogs.AbstractBuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyPickerDialog;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;
import com.lanvino.voip.ui.im.misc.DialogSearchWatcher;
import com.lanvino.voip.ui.v2.presenters.ImSessionListPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.im_list_screen)
public class ImSessionsListScreen extends AbstractScreen<ImSessionListPresenter> {
	/**
	 * Upper bound, in seconds, for the MsgDelErrorDisplayTime setting when the error toast is
	 * repeated; larger setting values are clamped down to it.
	 */
	private static final int MAX_ERROR_DISPLAY_TIME = 10;
	private static final String LOG_TAG = ImSessionsListScreen.class.getSimpleName();

	@Inject(id=R.id.im_list_filter_bar, tag = 5, back = ESetting.ColorNavBar)
	private ViewGroup mFilterBar;
	@Inject(id=R.id.im_list_filter_sms, col = false)
	private TextView mSwitchToSms;
	@Inject(id=R.id.im_list_filter_im, col = false)
	private TextView mSwitchToIm;
    @Inject(id=R.id.im_list_progress, col = false)
    private ProgressBar mSmsSyncProgress;
	@Inject(id=R.id.im_list_new_im, col = false)
	private ImageView mNewIm;
	@Inject(id=R.id.screen_toolbar_left)
	private Toolbar mToolbar;
	@Inject(id=R.id.im_list_recycler_view, back = ESetting.ColorSelection)
	private RecyclerView mRecyclerList;
	/**
	 * Created in onCreate and used later by the MESSAGE_RECEIVED and SESSIONS_UPDATED events.
	 */
	private ImSessionListAdapter mAdapter;
	private ScrollLinearLayoutManager mLayoutManager;

	/**
	 * One watcher is reused by every old-style picker, and it is re-pointed at each new adapter
	 * and clear button.
	 */
	private DialogSearchWatcher mBuddySearchTextWatcher = new DialogSearchWatcher();
	/**
	 * Set by showOldBuddyPicker and set back to null after a buddy is picked.
	 */
	private Dialog	mBuddySelectDialog;
	/**
	 * A new picker is created each time the IM selector is shown.
	 */
	private BuddyPickerDialog mBuddyPickerDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "toolbar is null: " + (mToolbar == null));
		mSwitchToSms.setOnClickListener(this);
		mSwitchToIm.setOnClickListener(this);
		mNewIm.setOnClickListener(this);
		// The adapter reads its rows from the presenter's data provider, and the two click
		// listeners pass row positions back to the presenter.
		mAdapter = new ImSessionListAdapter(mRecyclerList, R.layout.v2_im_session_item);
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(new OnItemClickListener());
		mAdapter.setOnItemLongClickListener(new OnItemLongClickListener());
		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerList.setAdapter(mAdapter);
		mRecyclerList.setLayoutManager(mLayoutManager);
		// The shared toolbar is hidden, and the presence icon goes on mToolbar instead.
		getLayout().findViewById(R.id.screen_toolbar).setVisibility(View.GONE);

	}

	@Override
	public void onStart(Bundle args) {
		Log.d(LOG_TAG, "onStart");
		super.onStart(args);
		// Subscribing first lets onPresenterEvent receive any events raised by the fetch and
		// update calls below.
		getPresenter().subscribe(this);
		updateToolbarAndFilter();
		updateFilterButtons();
		getPresenter().fetchConversations();
		getPresenter().updateSessions();

	}

	@Override
	public void onStop(boolean isFinal) {
		// A non-final stop keeps the presenter subscription, and only a final stop removes it.
		if(isFinal) {
			getPresenter().unsubscribe();
		}

		dismissDialogs();

		super.onStop(isFinal);

	}

    @Override
    public void onResume() {
        super.onResume();
		// On resume, only the toolbar and filter bar are refreshed; the tab colours and the
		// session fetch are left to onStart.
		updateToolbarAndFilter();
    }

    @Override
	public void onDestroy(boolean isFinal) {
        super.onDestroy(isFinal);
    }

	@NonNull
	@Override
	public Class<? extends ImSessionListPresenter> getPresenterClass() {
		return ImSessionListPresenter.class;
	}

	@Override
	public String getTitle() {
		return getPresenter().getTitle();
	}


	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {
		// The event type is cast to this presenter's Events enum, so any other type of event
		// throws ClassCastException here.
		ImSessionListPresenter.Events type = (ImSessionListPresenter.Events) event.getType();
		switch (type) {
			case OPEN_PRESENCE_CHANGE_SCR:
				mCoordinator.flow().goTo(EScreenList.IM_STATUS_CHANGE);
				break;
			case SHOW_BUDDY_SELECTOR:
				// The cast is unchecked, so the event data must be an ArrayList of Buddy.
				ArrayList<Buddy> buddiesList = (ArrayList<Buddy>) event.getData();
				showBuddySelector(buddiesList);
				break;
			case PRESENCE_UPDATE:
				updateToolbarAndFilter();
				break;
			case SHOW_ERROR:
				Toast errorToast = Toast.makeText(getActivity(), (String) event.getData(), Toast.LENGTH_SHORT);
				errorToast.show();
				// Example: a setting of 7 is under the cap, so the timer runs (7 - 2) * 1000 + 10
				// = 5010 ms and re-shows the toast on each 1000 ms tick and again at the end. A
				// setting of 15 is clamped to 10, which gives 8010 ms. Any value of 2 or less
				// gives only the single show above.
				int displayTime = mControllers.settings.getInt(ESetting.MsgDelErrorDisplayTime);
				if (displayTime > 2)
				{
						if (displayTime > MAX_ERROR_DISPLAY_TIME) displayTime = MAX_ERROR_DISPLAY_TIME;
					int initialShowTime = 10;
					final int interval = 1000; // 1 Sec
					new CountDownTimer(((displayTime - 2) * 1000) + initialShowTime, interval) {
						public void onTick(long millisUntilFinished) {
							// So we can show the toast again for the remainder
							errorToast.show();
						}
						public void onFinish() {
							// Show once more when the timer ends
							errorToast.show();
						}
					}.start();
				}
				break;
			case MESSAGE_RECEIVED:
				updateFilterButtons();
				// Scrolls to the last row, at index getItemCount() - 1.
				mLayoutManager.scrollToPosition(mAdapter.getItemCount()-1);
				break;
			case GO_TO_SESSION_DETAILS:
				// The event data is the bundle handed to the conversation screen.
				mCoordinator.useBundle((Bundle) event.getData()).flow().goTo(EScreenList.IM_CONVERSATION);
				break;
			case SESSIONS_UPDATED:
				mAdapter.notifyDataChanged();
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Handles the three views registered in onCreate, and super.onClick is still called
		// afterwards for every view.
		switch (view.getId()) {
			case R.id.im_list_filter_sms:
				getPresenter().setCurrentFilterType(ImSession.ESessionType.eSMS);
				updateFilterButtons();
				break;
			case R.id.im_list_filter_im:
				getPresenter().setCurrentFilterType(ImSession.ESessionType.eIM);
				updateFilterButtons();
				break;
			case R.id.im_list_new_im:
				// A nonzero result is a string resource shown as a toast, and 0 shows nothing.
				int msgId = getPresenter().newMessage();
				if(msgId != 0) {
					CustomToast.makeCustText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
				}
				break;
		}
		super.onClick(view);
	}

	@Override
	public void updateMenuItems(Menu menu, String screenName) {
		super.updateMenuItems(menu, screenName);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return super.onMenuItemClick(item);
	}


	private void updateToolbarAndFilter() {
		Log.d(LOG_TAG, "updateToolbarAndFilter");
		// The presenter decides whether the SMS/IM filter bar is shown.
		mFilterBar.setVisibility(getPresenter().isFilterBarVisible() ? View.VISIBLE : View.GONE);
		int presenceIcon = getPresenter().getPresenceIcon();
		// An icon id of 0 means there is no presence icon to show, so the navigation icon is
		// cleared instead.
		if(presenceIcon == 0) {
			hidePresenceIcon();
		} else {
			showPresenceIcon(presenceIcon);
		}
		// Recolouring runs last, after the visibility and icon changes.
		recolorAll();
	}



	private void updateFilterButtons() {
		// Any session type other than eIM, eSMS included, marks the SMS tab as the active one.
		if (getPresenter().getSessionType() == ImSession.ESessionType.eIM) {
			recolorFilters(mSwitchToIm, mSwitchToSms);
		}
		else {
			recolorFilters(mSwitchToSms, mSwitchToIm);
		}
	}


	/**
	 * Paints tabs on sms/im screen
	 *
	 * @param aActiveFilter
	 *            - filter to be marked as active
	 * @param aInactiveFilter
	 *            - filter to be deactivated
	 */
	private void recolorFilters(TextView aActiveFilter, TextView aInactiveFilter) {
		ColoringHelper.recolorActiveFilter(aActiveFilter, R.drawable.btn_filter_normal);
		ColoringHelper.recolorInactiveFilter(aInactiveFilter, R.drawable.btn_filter_normal);

		// reset padding after recoloring
		aActiveFilter.setPadding(0, 0, 0, 0);
		aInactiveFilter.setPadding(0, 0, 0, 0);

		// The active tab is made unclickable, so tapping the current filter does nothing, while
		// the other tab stays clickable for switching.
		aActiveFilter.setClickable(false);
		aInactiveFilter.setClickable(true);
	}


	/**
	 * Puts a transparent image in place of the presence icon, turns off the up affordance and
	 * removes the navigation click listener, so the blank spot does not react to taps. Each step
	 * is skipped when its toolbar or action bar is null.
	 */
	private void hidePresenceIcon() {
		Log.d(LOG_TAG, "hidePresenceIcon");
		if (mToolbar != null)
		{
			mToolbar.setNavigationIcon(R.drawable.transparent);
			Log.d(LOG_TAG, "hidePresenceIcon 1");
		}


		if (getActivity().getSupportActionBar() != null)
		{
			Log.d(LOG_TAG, "hidePresenceIcon 2");
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		if (mToolbar != null)
		{
			mToolbar.setNavigationOnClickListener(null);
			Log.d(LOG_TAG, "hidePresenceIcon 3");
		}

	}


	/**
	 * Turns on the up affordance and sets the given drawable as the toolbar's navigation icon. A
	 * tap on that icon is passed to the presenter as presenceIconClicked.
	 */
	private void showPresenceIcon(int imageRsc) {
		Log.d(LOG_TAG, "showPresenceIcon");
		if (getActivity().getSupportActionBar() != null)
		{
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Log.d(LOG_TAG, "showPresenceIcon 1");
		}

		if (mToolbar != null)
		{
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPresenter().presenceIconClicked();
				}
			});
			mToolbar.setNavigationIcon(imageRsc);
			Log.d(LOG_TAG, "showPresenceIcon 2");
		}
	}


	/**
	 * Passes the tapped row position to the presenter, which resolves it against its data
	 * provider.
	 */
	class OnItemClickListener implements OnRecyclerItemClickListener
	{
		@Override
		public void onItemClick(View item, final int position)
		{
			getPresenter().listItemClicked(position);
		}
	}

	class OnItemLongClickListener implements OnRecyclerItemLongClickListener
	{
		@Override
		public void onItemLongClick(View item, int position)
		{
			// Offers the conversation's delete, as the old IM list's context menu does.
			final ImSession session = mControllers.im.getImSessionByKey(getPresenter().getDataProvider().getItemAt(position).sessionKey);
			// The single menu entry says either delete SMS or delete IM, depending on the
			// session's type.
			int delete = session.getSessionType() == ImSession.ESessionType.eSMS ? R.string.tDeleteSmsSession : R.string.tDeleteImSession;
			// The dialog has one item, so any tap on it deletes the session that was looked up
			// when the row was long-pressed.
			new AlertDialog.Builder(getActivity()).setItems(new String[]{getString(delete)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mControllers.im.deleteImSession(session);
				}
			}).show();
		}

	}

	/**
	 * Picks a recipient for a new message. In SMS mode with exactly one entry, it skips the
	 * dialog: a session is started and the SMS screen opens at once. Other SMS cases use the old
	 * ListView picker with the account-recipient title. IM mode uses BuddyPickerDialog, whose
	 * items are Buddy objects.
	 */
	private void showBuddySelector(ArrayList<Buddy> aItems) {
		final BuddyListAdapter buddyListAdapter;
		// The adapter is built from the given items together with the Sms setting flag.
		buddyListAdapter = new BuddyListAdapter(getActivity(), aItems, mControllers.settings.getBool(ESetting.Sms));
		int dialogTitleId = R.string.tChooseBuddyRecipient;
		boolean showBuddyDialog = true;
		final ImSession.ESessionType sessionType = getPresenter().getSessionType();
		if (sessionType == ImSession.ESessionType.eSMS) {
			dialogTitleId = R.string.tChooseAccountRecipient;

			if (buddyListAdapter.getCount() == 1) {
				Presence presence = (Presence) buddyListAdapter.getItem(0);
				// This shortcut starts the session with the presence's own account id and does not
				// check whether that account is registered, unlike the picker paths.
				ImSession imSession = mControllers.im.startImSession(presence.getAccountId(), presence.getAddress(), sessionType);
				imSession.setPresence(presence);
				Bundle bundle = new Bundle(1);
				// The target screen receives the session only through its key, stored under
				// SESSION_KEY.
				bundle.putString("SESSION_KEY", ImpsUtils.getImSessionKey(imSession));
				mCoordinator.useBundle(bundle).flow().goTo(EScreenList.IM_SMS);
				showBuddyDialog = false;
			}
		}

		if (showBuddyDialog) {

			if (sessionType == ImSession.ESessionType.eSMS) {
				showOldBuddyPicker(buddyListAdapter, dialogTitleId, sessionType);
			} else {
				mBuddyPickerDialog = BuddyPickerDialog.create(getActivity(), true);
				mBuddyPickerDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<Buddy>() {
					@Override
					public void onNavigationButtonPressed(View button) {
						mBuddyPickerDialog.dismiss();
					}

					@Override
					public void onItemClicked(View v, int position, Buddy data) {
						Presence presence = data.getPresence();
						// If the buddy's own account is missing or not registered, the first
						// active IM account for the presence's domain is used instead. If there is
						// still no registered account, a toast is shown, and the picker is
						// dismissed either way.
						Account account = mControllers.accounts.getAccount(presence.getAccountId());
						if (account == null || !account.isRegistered()) {
							List<Account> accounts = mControllers.accounts.getActiveImAccountsForDomain(presence.getDomain());
							if (!accounts.isEmpty()) {
								account = accounts.get(0);
							}
						}
						if (account == null || !account.isRegistered()) {
							CustomToast.makeCustText(getActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
						} else {
							// The session is opened under the account's Nickname setting, not
							// under the presence's account id.
							ImSession imSession = mControllers.im.startImSession(account.getStr(EAccSetting.Nickname), presence.getAddress(), sessionType);
							imSession.setPresence(presence);
							// For SIP presences, the matching buddy's contact id is attached to
							// the session when that buddy is found.
							if (presence.getAccountType() == EAccountType.Sip) {
								SipBuddy sipBuddy = (SipBuddy) mControllers.buddy.getBuddy(presence.getAddress(), presence.getAccountId());
								if (sipBuddy != null) {
									imSession.setContactId(sipBuddy.getContactId());
								}
							}
							Bundle bundle = new Bundle(1);
							bundle.putString("SESSION_KEY", ImpsUtils.getImSessionKey(imSession));
							// The screen to open is chosen from the type of the session that was
							// actually started.
							EScreenList screen = imSession.getSessionType() == ImSession.ESessionType.eSMS ? EScreenList.IM_SMS : EScreenList.IM_CONVERSATION;
							mCoordinator.useBundle(bundle).flow().goTo(screen);
						}
						mBuddyPickerDialog.dismiss();
					}
				});
				mBuddyPickerDialog.show();
			}
		}
	}

	/**
	 * Builds a plain Dialog with a white rectangle background, the im_buddy_list layout, a search
	 * field that filters the adapter through the shared watcher, and a coloured buddy list. A tap
	 * on a list item follows the same account rules as the IM picker.
	 */
	private void showOldBuddyPicker(final BuddyListAdapter buddyListAdapter, int dialogTitleId, final ImSession.ESessionType sessionType) {
		mBuddySelectDialog = new Dialog(getActivity());
		Drawable back = new ShapeDrawable(new RectShape());
		back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		mBuddySelectDialog.getWindow().setBackgroundDrawable(back);
		mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
		mBuddySelectDialog.setTitle(dialogTitleId);

		final EditText searchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit);
		final View clearSearchView = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
		clearSearchView.setOnClickListener(null);
		clearSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchView != null) {
					searchView.setText("");
				}
			}
		});
		mBuddySearchTextWatcher.setClearButton(clearSearchView);
		mBuddySearchTextWatcher.setAdapter(buddyListAdapter);
		// Removing the watcher before adding it keeps the search field from ever holding it twice.
		searchView.removeTextChangedListener(mBuddySearchTextWatcher);
		searchView.addTextChangedListener(mBuddySearchTextWatcher);

		final ListView listView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
		listView.setAdapter(buddyListAdapter);
		System.gc();

		// Only the buddy list view is recoloured, with the ColorSelection setting in Simple mode.
		ViewGroup layout = (ViewGroup) mBuddySelectDialog.findViewById(android.R.id.content);
		ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.im_buddy_list_lvBuddies, null, ESetting.ColorSelection,
				ColoringHelper.EColoringMode.Simple, true));
		ColoringHelper.colorViews(layout, mapping);

		mBuddySelectDialog.show();

		// The item listener is attached after show(), and each pick dismisses the dialog and
		// clears the field.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId) {
				// Items in this adapter are Presence objects, not Buddy objects.
				Presence presence = (Presence) buddyListAdapter.getItem(aPosition);
				Account account = mControllers.accounts.getAccount(presence.getAccountId());
				if (account == null || !account.isRegistered()) {
					List<Account> accounts = mControllers.accounts.getActiveImAccountsForDomain(presence.getDomain());
					// Same fallback as the IM picker: the first active IM account for the
					// presence's domain.
					if (accounts.size() != 0) {
						account = accounts.get(0);
					}
				}
				if (account == null || !account.isRegistered()) {
					CustomToast.makeCustText(getActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				} else {
					ImSession imSession = mControllers.im.startImSession(account.getStr(EAccSetting.Nickname), presence.getAddress(), sessionType);
					imSession.setPresence(presence);
					if (presence.getAccountType() == EAccountType.Sip) {
						SipBuddy buddy = (SipBuddy) mControllers.buddy.getBuddy(presence.getAddress(), presence.getAccountId());
						if (buddy != null) {
							imSession.setContactId(buddy.getContactId());
						}
					}
					Bundle bundle = new Bundle(1);
					bundle.putString("SESSION_KEY", ImpsUtils.getImSessionKey(imSession));
					EScreenList screen = imSession.getSessionType() == ImSession.ESessionType.eSMS ? EScreenList.IM_SMS : EScreenList.IM_CONVERSATION;
					mCoordinator.useBundle(bundle).flow().goTo(screen);
				}
				mBuddySelectDialog.dismiss();
				mBuddySelectDialog = null;
			}
		});
		//Hide search for SMS
		if (sessionType == ImSession.ESessionType.eSMS) {
			// The only caller passes eSMS, so the search container is hidden whenever this picker
			// is opened from this screen.
			mBuddySelectDialog.findViewById(R.id.im_buddy_list_searchContainer).setVisibility(View.GONE);
		}
	}
}
