/*
 * Shows the main contact list screen, with filter tabs, search, add, sync, groups and delete
 * actions. onCreate needs READ_CONTACTS before it syncs the device's contact display and sort
 * order into settings and resorts the list; without it, a request is made and a grant re-enters
 * through onRequestPermissionsResult. updateFilterVisibilities shows or hides the injected filter
 * tabs from feature settings and attaches their click listeners. onClick then sets the buddy
 * filter type where needed and swaps screens in the details container. The search layout opens
 * from the toolbar menu and closes on back or onStop. The delete dialog removes the contact, its
 * buddy and its adapter search entry.
 */
package com.lanvino.voip.ui.contacts.all;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;

public class ContactListScreen extends ContactScreen implements IPermissionCallback {

    /**
     * Tag used by this screen's log lines and returned from getLogTag.
     */
    protected final static String LOG_TAG = ContactListScreen.class.getSimpleName();

    /**
     * The filter tabs are bound from the layout by view id through the Inject annotation, and
     * updateFilterVisibilities decides which are visible and which get this screen as click
     * listener.
     */
    @Inject(id = R.id.contacts_screen_filter_contacts, col = false)
    private TextView mSwitchToAllContacts;
    @Inject(id = R.id.contacts_screen_filter_broadworks, col = false)
    private TextView mSwitchToBroadWorks;
    @Inject(id = R.id.contacts_screen_filter_buddies, col = false)
    private TextView mSwitchToBuddies;
    @Inject(id = R.id.contacts_screen_filter_ldap, col = false)
    private TextView mSwitchToLdap;
    @Inject(id = R.id.contacts_screen_filter_fav, col = false)
    private TextView mSwitchToFavourites;
    @Inject(id = R.id.contacts_screen_filter_gen_friends, col = false)
    private TextView mSwitchToGenFriends;

    public ContactListScreen(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public EScreen getScreen() {
        return EScreen.AllContacts;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Contact;
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        // The device order sync runs only with READ_CONTACTS held. Otherwise the request is
        // answered in onRequestPermissionsResult under CP_PERMISSION_INIT_CONTACTS, which makes
        // the same call with force true.
        if (PermissionHandler.checkPermission(getMainActivity(), "android.permission.READ_CONTACTS")) {
            initDeviceContactOrder(true);
        } else {
            PermissionHandler.requestPermission(getMainActivity(),
                    "android.permission.READ_CONTACTS",
                    GlobalConstants.CP_PERMISSION_INIT_CONTACTS,
                    Utils.getResourceString("tPermissionContacts"),
                    this);
        }

        mToolbarLeft.setTitle(R.string.tContacts);

        AnimationUtils.clear();

        initElevatedSearch();
        // The search bar view starts hidden when the screen is created.
        getScreenLayout().findViewById(R.id.search_box_search_bar).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Adjust-pan mode lets the soft keyboard pan the window while this screen is shown; onStop
        // restores the unspecified mode.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Simulating a click on the close control runs the normal search-close handling, so the
        // search does not stay open when the screen returns.
        getSearchClose().performClick();
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // While the search layout is visible, back closes the search and consumes the key by
        // returning true; in any other case the superclass decides.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (getSearchLayout().getVisibility() == View.VISIBLE)) {
            getSearchClose().performClick();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Each filter tab hides the keyboard before switching screens in the details container,
        // with false as the third argument. Buddies and LDAP both open UnifiedContactsScreen and
        // differ only in the filter type set first. The BroadWorks and favourites tabs set no
        // filter type.
        if (v.getId() == R.id.contacts_screen_filter_contacts) {
            hideSoftKeyboard();

            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
        } else if (v.getId() == R.id.contacts_screen_filter_buddies) {
            hideSoftKeyboard();
            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
        } else if (v.getId() == R.id.contacts_screen_filter_broadworks) {
            hideSoftKeyboard();
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BroadworksContactsScreen, false);
        } else if (v.getId() == R.id.contacts_screen_filter_ldap) {
            hideSoftKeyboard();
            getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eLdap);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
        } else if (v.getId() == R.id.contact_screen_add_contact) {
            startNewContactProcess();
        } else if (v.getId() == R.id.sync_contacts) {
            handleContactSyncRequest();
        } else if (v.getId() == R.id.search_box_groups_layout) {
            showGroupSelectionDialog();
        } else if (v.getId() == R.id.contacts_screen_filter_fav) {
            hideSoftKeyboard();
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);
        }
    }

    // ==================== IAccountsUIObserver ==================== //
    @Override
    public void onAccountStatusChanged(Account account) {/* Intentionally empty */}

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {/* Intentionally empty */}

    @Override
    public void onAccountsChanged(AccountsChangeInfo account) {/* Intentionally empty */}

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {/* Intentionally empty */}

    // ==================== IBuddyUIObserver ==================== //
    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {/* Intentionally empty */}

    @Override
    public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {/* Intentionally empty */}

    // ==================== Delete dialog ==================== //
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    protected AlertDialog createDeleteContactDialog(int conId, int position) {
        // Copied into finals so the anonymous Yes listener can capture them.
        final int conIdTmp = conId;
        final int positionTmp = position;

        INabSyncUICtrlActions nabSyncUICtrl = null;
        // A NAB sync controller is fetched only when that feature setting is on. Otherwise it
        // stays null and the Yes handler skips the sync.
        if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
            nabSyncUICtrl = getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents();
        }
        final INabSyncUICtrlActions nabSyncUICtrlTmp = nabSyncUICtrl;

        // With setCancelable(false), back or an outside touch does not dismiss the dialog, so only
        // Yes or No closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity())
                .setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
                .setCancelable(false)
                .setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The IM address and account are read before deleteContact runs, so they
                        // are at hand for the buddy removal after it.
                        String imAddress = ContactsDB.get().getExtensionWithDomainForUser(conIdTmp);
                        String account = ContactsDB.get().getAccountForUser(conIdTmp);
                        // Follow-up steps run only on a successful delete. They close an open
                        // search, remove the buddy when an IM address exists, and trigger an
                        // internal-change sync. The id is then dropped from the adapter's search
                        // results and the row from its position.
                        boolean success = getContactUICtrl().deleteContact(conIdTmp);
                        if (success) {
                            if (getSearchBox().isShown()) {
                                getSearchClose().performClick();
                            }
                            if (imAddress != null) {
                                getBuddyUICtrl().removeBuddy(account, imAddress);
                            }
                            if (nabSyncUICtrlTmp != null) {
                                nabSyncUICtrlTmp.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
                            }
                            ((BriaContactsListAdapter) getCurrentAdapter()).getSearchResults().remove(Integer.valueOf(conIdTmp));
                            ((BriaContactsListAdapter) getCurrentAdapter()).removeFromSearchResults(positionTmp);
                        }
                    }
                })
                .setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

    private void startNewContactProcess() {
        ContactFullInfo lContact = new ContactFullInfo();
        // An empty ContactFullInfo becomes the shared contact for screens, so the edit screen
        // opens with no existing data; the add menu item does the same.
        getContactUICtrl().setContactForScreens(lContact);

        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
    }

    @Override
    protected ContactsListItemViews createItemViews() {
        return new ContactsListItemViews();
    }

    @Override
    protected void managePresence(ContactsListItemViews views, int contactId) {
        // The icon and note are shown only when both the presence and its status are non-null;
        // otherwise both are set GONE, so a reused views holder keeps no values from an earlier
        // contact.
        Presence presence = getContactUICtrl().getPresence(contactId);

        if (presence != null && presence.getStatus() != null) {
            views.presence.setImageDrawable(presence.getStatus().getIcon());
            views.buddyNote.setText(presence.getPresenceNote());
            views.presence.setVisibility(View.VISIBLE);
            views.buddyNote.setVisibility(View.VISIBLE);
        } else {
            views.presence.setVisibility(View.GONE);
            views.buddyNote.setVisibility(View.GONE);
        }
    }

    @Override
    protected int updateFilterVisibilities() {
        // Returned only on the early exit below, where the all-contacts tab is hidden and the
        // other tabs keep whatever visibility they had; every other path returns VISIBLE.
        int crVis = View.GONE;

        // The Genband friends tab is only ever hidden here, when Genband is enabled and IM
        // presence is off, and it never gets a click listener.
        if (mSettingsUICtrl.genbandEnabled() && !mSettingsUICtrl.getBool(ESetting.ImPresence)) {
            mSwitchToGenFriends.setVisibility(View.GONE);
        }

        mSwitchToAllContacts.setVisibility(View.VISIBLE);
        mSwitchToAllContacts.setOnClickListener(this);

        if (mSettingsUICtrl.getBool(ESetting.FeatureFavourites)) {
            mSwitchToFavourites.setVisibility(View.VISIBLE);
            mSwitchToFavourites.setOnClickListener(this);
        } else {
            mSwitchToFavourites.setVisibility(View.GONE);
        }

        // Buddies appear only when the IMPS app feature and IM presence are both on. Example: with
        // buddies off, LDAP off and favourites off, the method hides all-contacts and returns GONE
        // before the LDAP, BroadWorks and recolor steps run.
        if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
            mSwitchToBuddies.setVisibility(View.VISIBLE);
            mSwitchToBuddies.setOnClickListener(this);
        } else {
            mSwitchToBuddies.setVisibility(View.GONE);
            if (!isLdapOn() && !mSettingsUICtrl.getBool(ESetting.FeatureFavourites)) {
                mSwitchToAllContacts.setVisibility(View.GONE);
                return crVis;
            }
        }
        if (isLdapOn()) {
            mSwitchToLdap.setOnClickListener(this);
            mSwitchToLdap.setVisibility(View.VISIBLE);
        } else {
            mSwitchToLdap.setVisibility(View.GONE);
        }
        // The BroadWorks tab is only made visible here, never hidden, so a disabled BroadWorks
        // leaves it as the layout set it.
        if (mSettingsUICtrl.broadWorksEnabled()) {
            mSwitchToBroadWorks.setVisibility(View.VISIBLE);
            mSwitchToBroadWorks.setOnClickListener(this);
        }
        // Reached only on the non-early path, with all-contacts as the first argument and the
        // other five tabs in the array.
        recolorFilters(mSwitchToAllContacts, new TextView[]{mSwitchToBuddies, mSwitchToBroadWorks, mSwitchToLdap, mSwitchToFavourites, mSwitchToGenFriends});

        return View.VISIBLE;
    }

    @Override
    protected void onSaveScreenState(final ScreenStateStorage.ScreenState state) {/* Intentionally empty */}

    @Override
    protected void onRestoreScreenState(final ScreenStateStorage.ScreenState state) {/* Intentionally empty */}

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.miAddContact) {
            ContactFullInfo lContact = new ContactFullInfo();
            getContactUICtrl().setContactForScreens(lContact);

            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
        } else if (item.getItemId() == R.id.miSearch) {
            // The reveal starts at 70% of the layout's width and half its height. For example, a
            // 1000 by 120 layout reveals from (700, 60).
            int x = (int) (getSearchLayout().getWidth() * 0.7f);
            int y = getSearchLayout().getHeight() / 2;

            Point loc = new Point(x, y);
            AnimationUtils.revealShowView(getSearchLayout(), loc);
            showSoftKeyboard(getSearchBox());
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        // Search is always shown on the toolbar, and add only when there is room; both use order
        // 0, so they keep the order they were added in.
        menu.add(Menu.NONE, R.id.miSearch, 0, R.string.tSearch)
                .setIcon(recolorForToolbar(R.drawable.search_icon))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, R.id.miAddContact, 0, R.string.tAddContact)
                .setIcon(recolorForToolbar(R.drawable.icon_add))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    private void showGroupSelectionDialog() {
        Log.d(LOG_TAG, "groups clicked");
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGroupsScreen);
    }

    private boolean isLdapOn() {
        // LDAP counts as on only when both the LDAP enabled check and the FeatureLdap setting are
        // true.
        return mSettingsUICtrl.ldapEnabled() && mSettingsUICtrl.getBool(ESetting.FeatureLdap);
    }


    /**
     * Gets the order updates and display order configuration from Android system API
     */
    private void initDeviceContactOrder(final boolean force) {
        // get the contacts sort and display order from android OS
        int dOrder = 1;
        // These defaults of 1 only reach the log lines when a read fails. Settings.System.getInt
        // without a default throws SettingNotFoundException for a missing key.
        int sOrder = 1;
        boolean orderChanged = false;
        try {
            dOrder = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.DISPLAY_ORDER");
            sOrder = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.SORT_ORDER");
            int prevDisplayOrder = mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
            int prevSortOrder = mSettingsUICtrl.getInt(ESetting.ContactSortOrder);

            // Example: stored display 1 and sort 1, device display 2 and sort 1, gives
            // orderChanged true; both device values are then stored.
            if (dOrder == prevDisplayOrder && sOrder == prevSortOrder) {
                orderChanged = false;
            } else {
                orderChanged = true;
            }
            mSettingsUICtrl.set(ESetting.ContactDisplayOrder, dOrder);
            mSettingsUICtrl.set(ESetting.ContactSortOrder, sOrder);
        } catch (Exception e) {
            // On failure the stored order is left as it was, the manual order buttons are enabled,
            // and orderChanged stays false.
            Log.d(LOG_TAG, "Failed to get contact order setting - " + e);
            // if reading fails turn on manual switch buttons
            mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, true);
        }
        Log.d(LOG_TAG, "Contact display order is " + dOrder);
        Log.d(LOG_TAG, "Contact sort order is " + sOrder);

        // The order comes from the stored settings, not the local variables, so a failed read
        // applies the last stored order.
        Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));

        // Both callers in this file pass force as true, so each call resorts the list whether the
        // order changed or not.
        if (force || orderChanged) {
            getContactUICtrl().resortList();
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_INIT_CONTACTS:
                // Only a granted first result runs the order sync; any other request code is
                // ignored.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDeviceContactOrder(true);
                }
                break;
            default:
                break;
        }
    }
}
