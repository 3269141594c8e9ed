/*
 * Shows the account list in settings, with an empty-state layout and an add button when there are
 * no accounts. The constructor attaches the screen to the accounts UI controller observable and to
 * AppFeatures setting changes, and onDestroy detaches both. onStart attaches the remote-sync
 * observer, resyncs the adapter and picks a layout; onStop detaches the observer again. Account,
 * settings and sync callbacks either refresh the adapter or re-show this screen to rebuild it.
 * Adding an account goes through handleAddAccount from either the empty-state button or the
 * toolbar menu item.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AccountListScreen extends AbstractSettingsScreen implements View.OnClickListener, IAccountsUiCtrlObserver,
		ISettingsUiObserver, IRemoteSyncCtrlObserver {
	private final static String LOG_TAG = AccountListScreen.class.getSimpleName();
	/**
	 * Only one of these two containers is visible at a time; showNoAccountsLayout and
	 * hideNoAccountsLayout always switch both.
	 */
	private ViewGroup mHasAccountsLayout;
	private ViewGroup mNoAccountsLayout;
	/**
	 * The adapter also serves as the list's item-click and context-menu listener, so row
	 * interaction lives there rather than in this screen.
	 */
	private AccountListAdapter mListAdapter;

    @Inject(id = R.id.account_list_full_list, back = ESetting.ColorSelection)
	private ListView mListView;

	/**
	 * Stays visible even when adding is hidden; the constructor only disables and dims it.
	 */
	@Inject(id = R.id.account_list_no_accounts_add, tag = 1, back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack, fade = true)
	private Button mAddAccount;

	public AccountListScreen(MainActivity mainActivity) {
		super(mainActivity);
        // The same observable is detached in onDestroy, not onStop, so account callbacks also
        // arrive while the screen is stopped.
        getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		this.getSettingsUICtrl().attachObserver(this, new ESettingGroup[]{ESettingGroup.AppFeatures});
		mHasAccountsLayout = (ViewGroup) this.getScreenLayout().findViewById(R.id.account_list_has_accounts_layout);
		mNoAccountsLayout = (ViewGroup) this.getScreenLayout().findViewById(R.id.account_list_no_accounts_layout);
		mListAdapter = new AccountListAdapter(mainActivity);

        EGuiVisibility vis = ClientConfig.get()
                .getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));

		// Must come before setClickable(false), because Android's setOnClickListener makes the
		// view clickable again.
		mAddAccount.setOnClickListener(this);

		// Hidden means either the feature setting is on or the GUI visibility for the add-button
		// key is Hidden.
		if (getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || vis == EGuiVisibility.Hidden) {
			mAddAccount.setClickable(false);
			mAddAccount.setFocusable(false);
            mAddAccount.setAlpha(0.50f);
		}

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnCreateContextMenuListener(mListAdapter);
		TextView tvCloud = (TextView) this.getScreenLayout().findViewById(R.id.account_list_no_accounts_header);
		// The empty-state header embeds the localized "add account" text into the no-accounts
		// message.
		tvCloud.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts, LocalString.getStr(R.string.tAddAccount)));

		String deviceModel = Utils.getDeviceModel();
		Log.d(LOG_TAG, "Device model: " + deviceModel);
		// Devices on which the default header text size does not fit
		String[] problematicModels = { "GT-I9505", "GT-I9500",
				"PN0711000", "PN0714000", "PN0710000", "PN0712000", "PN0720000", "PN0740000",
				"HTC One"
		};

		// The model is trimmed before the exact match, and a null model skips the size override.
		if (null != deviceModel && Arrays.asList(problematicModels).contains(deviceModel.trim())) {
			tvCloud.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

        // mToolbar comes from the base screen; the title is set once here rather than on each
        // start.
        TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
        title.setText(R.string.tAccounts);
    }

	@Override
    protected int getLayoutResourceId() {
	    return R.layout.account_list_screen;
    }

	@Override
	public EScreen getScreen() {
		return EScreen.AccountListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without a screen manager nothing below can run, including the observer attach and layout
		// choice.
		if (getMainActivity() == null || getMainActivity().getScreenManager() == null) {
			return;
		}

        // Attached on every start and detached in onStop, so sync callbacks only refresh the list
        // while the screen is visible.
        Observables.get().remoteSync.attachObserver(this);
		// Resync first so the notify that follows redraws with current accounts.
		mListAdapter.synchronizeViewWithData();
		mListAdapter.notifyDataSetChanged();

        // Gui Element visibility handling
        EGuiVisibility vis = ClientConfig.get()
                .getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));

		// Example: zero accounts with the add button hidden falls to the else branch, showing the
		// (empty) list layout instead of an empty state with no usable button.
		if (getAccountsUICtrl().getAccountsSize() == 0 &&
                !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) &&
                vis != EGuiVisibility.Hidden) {
			showNoAccountsLayout();
		}
		else {
			hideNoAccountsLayout();
		}
		// Navigation is hidden while this screen is shown; onStop shows it again.
		NavigationScreen navigationScreen = (NavigationScreen)
		        getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if (navigationScreen != null) {
			navigationScreen.hideNavigationScreen();
		}

		Utils.applyFontsToAllChildViews(mHasAccountsLayout, true);
		Utils.applyFontsToAllChildViews(mNoAccountsLayout, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
        Observables.get().remoteSync.detachObserver(this);
		// Resets to the list layout so the next start begins from a known state.
		hideNoAccountsLayout();

        NavigationScreen navigationScreen = (NavigationScreen)
                getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        if (navigationScreen != null) {
            navigationScreen.showNavigationScreen();
        }
	}

	@Override
	protected void onDestroy() {
        getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		getSettingsUICtrl().detachObserver(this);

        // Detached here too, matching the attach made in onStart.
        Observables.get().remoteSync.detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		recolorScreen();
	}

    @Override
    public void onSyncError(String errCode, String errMsg) {
        // Sync errors, connect and disconnect all invalidate the adapter so rows redraw with the
        // new sync state.
        mListAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onConnected() { mListAdapter.notifyDataSetInvalidated(); }

    @Override
    public void onDisconnected() { mListAdapter.notifyDataSetInvalidated(); }

    @Override
    public void onSyncAccountsDisabled() {}

	@Override
	public void onClick(View v) {
		// Only the empty-state add button is expected here; any other id is logged as an error.
		int id = v.getId();
		switch (id) {
        case R.id.account_list_no_accounts_add:
			handleAddAccount();
			break;
        default:
            Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
		}
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// This item exists only when onPrepareOptionsMenu added it; other items go to the base
		// class.
		if(item.getItemId() == R.id.miAddAccount) {
			handleAddAccount();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ScreenManager screenManager= getMainActivity().getScreenManager();

			// When a forced return to idle is pending, Settings is shown, then the Dialer in Dial
			// mode, and the flag is cleared so this happens once.
			if(screenManager.getForceGoingBackToIdleScreen()) {
				screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false);
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key, false);
				screenManager.setForceGoingBackToIdleScreen(false);
				return true;
			}

			// With nothing on the Settings back stack, back goes to the main Settings screen
			// instead of the default handling.
			if(screenManager.getScreenBackStack(EScreenGroup.Settings).isEmpty()) {
				screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	private void handleAddAccount() {
		int totalAccounts = getAccountsUICtrl().getAccountsSize();
		int maxAccounts = getSettingsUICtrl().getInt(ESetting.MaxAccounts);

		// Example: MaxAccounts 3 with 3 accounts opens the non-cancelable limit dialog, and
		// String.format puts 3 into the message.
		if(totalAccounts >= maxAccounts) {
			new AlertDialog.Builder(getMainActivity()).setTitle(LocalString.getStr(R.string.tLimitReached)).setMessage(String.format(LocalString.getStr(R.string.tLimitOfAccountsReached), maxAccounts))
			        .setPositiveButton(LocalString.getStr(R.string.tOk), null).setCancelable(false).create().show();
		}
		else {
			List<AccTemplate> accTemplates = getSettingsUICtrl().getAccountTemplates();
			// With the FeatureItsp setting off and exactly one template, the template chooser is
			// skipped and that template is used directly.
			if (!getSettingsUICtrl().getBool(ESetting.FeatureItsp) && accTemplates.size()==1 ) {
				AccTemplate selectedAccountTemplate = accTemplates.get(0);

				// eCreateNew is an enum constant, so the template set on it is shared with
				// whatever reads the action next.
				EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
				getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.AccountDetailsScreen);
				
			}else if (getMainActivity() != null) {
				// Otherwise the user picks from the template list screen.
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateListScreen);
			}
		}
	}

	private void showNoAccountsLayout() {
		mHasAccountsLayout.setVisibility(View.GONE);
		mNoAccountsLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoAccountsLayout() {
		mNoAccountsLayout.setVisibility(View.GONE);
		mHasAccountsLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		// Resync before notify so a status change appears in its row.
		mListAdapter.synchronizeViewWithData();
		mListAdapter.notifyDataSetChanged();
	}

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
    	try {
	        // Re-shows this screen only when it is the current details screen; any exception from
	        // the lookup is swallowed.
	        if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountListScreen) {
		        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
	        }
    	} catch(Exception e) {}
    }

	@Override
	public void onAccountVMNumberChanged(VoiceMail account) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		// Only notifies; unlike status changes, no resync runs first.
		mListAdapter.notifyDataSetChanged();
	}

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {}

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {}

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu item is rebuilt on each prepare, so it follows the current account count and
        // settings.
        if (shouldShowAddAccount()) {
            menu.add(0, R.id.miAddAccount, 0, R.string.tAddAccount)
                    .setIcon(recolorForToolbar(R.drawable.icon_add))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return true;
    }

    private boolean shouldShowAddAccount() {
        int totalAccounts = getAccountsUICtrl().getAccountsSize();

        // Gui Element visibility handling
        EGuiVisibility vis = ClientConfig.get()
                .getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));

        boolean hideAddAccount = getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || vis == EGuiVisibility.Hidden;

        // Example: with 2 accounts and nothing hiding it the item shows; with 0 accounts it
        // doesn't, since the empty-state button covers that case.
        return !(hideAddAccount || totalAccounts == 0);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Changes that affect the add button re-show the screen when it is current; a remote-sync
        // feature change just invalidates the rows.
        if (changedSettings.contains(ESetting.FeatureHideAddAccountButton) ||changedSettings.contains(ESetting.GuiVisibilities)) {
            if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen() == EScreen.AccountListScreen) {
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
            }
        } else if (changedSettings.contains(ESetting.FeatureRemoteSync)) {
            mListAdapter.notifyDataSetInvalidated();
        }
    }
}
