/*
 * Builds the tab bar screen. onCreate makes a NavigationScreenDataModel with five tabs, hands it
 * to the layout's NavigationControlView and registers with the local and BroadWorks comm logs and
 * presence. Those callbacks post updateBadges, which rewrites the Call log and Contacts tab
 * notifications only when their text differs. onStart refreshes IM tab visibility and badges and,
 * in a posted run, picks a first tab if none is selected. Hiding and showing set the visibility of
 * both the container and the screen layout, and onDestroy detaches the observers and drops the
 * model.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;

import java.util.ArrayList;

/**
 * The tab bar of MainActivity (NavigationScreen container): Phone, Contacts, Call log, IM and More.
 * Selecting a tab shows that tab's screen in the DetailsScreen container (see
 * {@link NavigationScreenDataModel#onTabSelected}). Screens that need the whole window hide the
 * bar while they are started. The Call log tab shows the number of missed calls, the Contacts tab
 * the number of new buddy requests.
 */
public class NavigationScreen extends BaseScreen implements ICommLogCtrlObserver, IPresenceCtrlObserver {
	private static final String LOG_TAG = NavigationScreen.class.getSimpleName();

	private NavigationScreenDataModel mDataModel;
	private NavigationControlView mNavigationControl;
	/**
	 * Set only by hideNavigationScreen and showNavigationScreen.
	 */
	private boolean mHidden;

	public NavigationScreen(MainActivity aMainActivity) {
		super(aMainActivity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.navigation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return null;
	}

	/**
	 * Nothing is kept; a new data model starts with no selected tab, which onStart's posted run
	 * fills in.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aScreenState) {
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// The model must exist before createTabs, which builds each TabDescriptor as an inner
		// instance of it.
		mDataModel = new NavigationScreenDataModel(getMainActivity());
		mDataModel.setTabs(createTabs());
		mNavigationControl = (NavigationControlView) getScreenLayout().findViewById(R.id.navigation_control_view);
		if (mNavigationControl == null) {
			Log.e(LOG_TAG, "onCreate - no navigation control in the layout");
		} else {
			mNavigationControl.setDataModel(mDataModel);
		}
		// Both comm logs are watched because getShownCommLog picks one from the settings each time
		// the badges are counted.
		Observables.get().localCommLog.attachObserver(this);
		Observables.get().broadWorksCommLog.attachObserver(this);
		Observables.get().presence.attachObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateImTabVisibility();
		updateBadges();
		// Without a selection yet, the tab of the screen already shown is selected, or else the
		// Phone tab, which shows the dialer. Posted so that the screen manager has finished
		// starting its screens.
		getScreenLayout().post(new Runnable() {
			@Override
			public void run() {
				// By the time this runs, the screen may no longer be started, the model may be
				// gone or a tab may have been chosen; in each case nothing happens.
				if (mDataModel == null || mDataModel.getSelectedTab() != null || getScreenState() != EScreenState.Started) {
					return;
				}
				BaseScreen details = getMainActivity().getScreenManager() != null
						? getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen) : null;
				// A details screen already shown keeps its place: one in the Contact group selects
				// the Contacts tab without showing a screen again, while no grouped screen selects
				// Phone and shows the dialer.
				if (details != null && details.getScreenGroup() != null) {
					setSelectedTab(toNavigation(details.getScreenGroup()), false);
				} else {
					setSelectedTab(ENavigation.Phone, true);
				}
			}
		});
	}

	@Override
	protected void recolorTabs() {
		super.recolorTabs();
		try {
			ISettingsCtrlActions settings = Controllers.get().settings;
			getScreenLayout().setBackgroundColor(Coloring.get().decodeColor(settings.getStr(ESetting.ColorTabBar)));
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "recolorTabs - coloring not available");
		}
		if (mNavigationControl != null) {
			mNavigationControl.refreshTabs();
		}
	}

	@Override
	protected void onDestroy() {
		if (!Observables.isDestroyed()) {
			Observables.get().localCommLog.detachObserver(this);
			Observables.get().broadWorksCommLog.detachObserver(this);
			Observables.get().presence.detachObserver(this);
		}
		super.onDestroy();
		// Cleared after super.onDestroy so that runnables posted earlier find no model and return.
		mNavigationControl = null;
		mDataModel = null;
	}

	/**
	 * The call log shown is the local one unless BroadWorks with its enterprise call log is on
	 * (as in NavigationScreenDataModel).
	 */
	private ICommLogCtrlEvents getShownCommLog() {
		ISettingsCtrlActions settings = Controllers.get().settings;
		// BroadWorks and its enterprise call log setting must both be on; otherwise the local log
		// supplies the missed call count.
		if (settings.isBroadworksEnabled() && settings.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
			return Controllers.get().broadWorksCommLog;
		}
		return Controllers.get().localCommLog;
	}

	private static String badge(int count) {
		// Zero or fewer gives null, meaning no badge; 3 gives "3".
		return count > 0 ? String.valueOf(count) : null;
	}

	/**
	 * Missed calls on the Call log tab, new buddy requests on the Contacts tab.
	 */
	private void updateBadges() {
		// Posted runs may arrive after the screen or the controllers are gone.
		if (mDataModel == null || Controllers.isDestroyed()) {
			return;
		}
		NavigationScreenDataModel.TabDescriptor callLog = mDataModel.getTabDescriptor(ENavigation.CallLog);
		if (callLog != null) {
			String missed = badge(getShownCommLog().getMissedCallCount());
			// TextUtils.equals treats two nulls as equal, so an unchanged or still-absent badge is
			// not set again.
			if (!android.text.TextUtils.equals(missed, callLog.getNotification())) {
				callLog.setNotification(missed);
			}
		}
		NavigationScreenDataModel.TabDescriptor contacts = mDataModel.getTabDescriptor(ENavigation.Contacts);
		if (contacts != null) {
			String requests = badge(Controllers.get().presence.getNewRequestsCount());
			if (!android.text.TextUtils.equals(requests, contacts.getNotification())) {
				contacts.setNotification(requests);
			}
		}
	}

	private void postUpdateBadges() {
		// Observer callbacks only post the work, so the counts are read and the tabs changed later
		// on the UI thread that runs the layout's queue.
		getScreenLayout().post(new Runnable() {
			@Override
			public void run() {
				updateBadges();
			}
		});
	}

	@Override
	public void onLogListUpdated() {
		postUpdateBadges();
	}

	@Override
	public void onMissedCallListUpdated(int aMissedCallCount) {
		postUpdateBadges();
	}

	/**
	 * Cursor refreshes and presence changes of single contacts don't alter the counts shown.
	 */
	@Override
	public void onCallLogCursorRefreshed() {
	}

	@Override
	public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aPresenceStatus,
										   String aPresenceNote) {
	}

	@Override
	public void onPresenceUpdate(Presence aPresence) {
	}

	@Override
	public void onSubscriptionRequest() {
		postUpdateBadges();
	}

	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsCount, int aAllRequestsCount) {
		postUpdateBadges();
	}

	private ArrayList<INavigationDescriptor> createTabs() {
		ArrayList<INavigationDescriptor> tabs = new ArrayList<INavigationDescriptor>();
		// Added in ENavigation's order; the IM tab starts with isImTabEnabled() where the others
		// pass true.
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Phone,
				new int[]{R.drawable.tab_icon_phone, R.drawable.tab_icon_phone_selected}, EScreen.DialerScreen, true, -1));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Contacts,
				new int[]{R.drawable.tab_icon_contacts, R.drawable.tab_icon_contacts_selected}, EScreen.UnifiedContactsScreen, true, -1));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.CallLog,
				new int[]{R.drawable.tab_icon_call_log, R.drawable.tab_icon_call_log_selected}, EScreen.CallLogMainScreen, true, -1));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Im,
				new int[]{R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected}, EScreen.ImSessionScreen, isImTabEnabled(), -1));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.More,
				new int[]{R.drawable.tab_icon_more, R.drawable.tab_icon_more_selected}, EScreen.SettingsScreen, true, -1));
		return tabs;
	}

	/**
	 * The IM tab needs the IM feature and presence or SMS switched on.
	 */
	private boolean isImTabEnabled() {
		ISettingsCtrlActions settings = Controllers.get().settings;
		// FeatureImps with Sms on and ImPresence off gives true; with FeatureImps off it is false
		// whatever the other two say.
		return settings.getBool(ESetting.FeatureImps)
				&& (settings.getBool(ESetting.ImPresence) || settings.getBool(ESetting.Sms));
	}

	private void updateImTabVisibility() {
		if (mDataModel == null) {
			return;
		}
		NavigationScreenDataModel.TabDescriptor im = mDataModel.getTabDescriptor(ENavigation.Im);
		boolean enabled = isImTabEnabled();
		// Visibility is set only when the settings now disagree with it; onStart calls this on
		// every start.
		if (im != null && im.isVisible() != enabled) {
			im.setVisible(enabled);
		}
	}

	private static ENavigation toNavigation(EScreenGroup group) {
		switch (group) {
			case Contact:
				return ENavigation.Contacts;
			case CallLog:
				return ENavigation.CallLog;
			case Im:
				return ENavigation.Im;
			case Settings:
				return ENavigation.More;
			case Phone:
			// Phone and any group not listed map to the Phone tab.
			default:
				return ENavigation.Phone;
		}
	}

	/**
	 * Selects the tab; with triggerShowScreen the tab's screen is shown as well.
	 */
	public void setSelectedTab(ENavigation aTab, boolean triggerShowScreen) {
		if (mDataModel != null) {
			// Does nothing before onCreate or after onDestroy, when the model is null.
			mDataModel.setSelectedTab(aTab, triggerShowScreen);
		}
	}

	public void setSelectedTab(ENavigation aTab) {
		setSelectedTab(aTab, true);
	}

	/**
	 * @return the selected tab, or null before any tab is selected
	 */
	public ENavigation getSelectedTab() {
		if (mDataModel == null || mDataModel.getSelectedTab() == null) {
			return null;
		}
		return mDataModel.getSelectedTab().getTab();
	}

	public void hideNavigationScreen() {
		// mHidden records the request even when the screen manager has no container to hide.
		mHidden = true;
		setContainerVisibility(View.GONE);
	}

	public void showNavigationScreen() {
		mHidden = false;
		setContainerVisibility(View.VISIBLE);
	}

	public boolean isNavigationScreenHidden() {
		return mHidden;
	}

	private void setContainerVisibility(int visibility) {
		ViewGroup container = getMainActivity().getScreenManager() != null
				? getMainActivity().getScreenManager().getContainerLayout(EScreenContainer.NavigationScreen) : null;
		if (container != null) {
			container.setVisibility(visibility);
		}
		getScreenLayout().setVisibility(visibility);
	}
}
