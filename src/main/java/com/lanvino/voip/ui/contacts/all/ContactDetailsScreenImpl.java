/*
 * Provides the contact details screen that stays registered for presence updates from onCreate
 * until onDestroy, and also for account updates when the RCS feature setting is on. An edit
 * request takes one of three paths by contact type and id. A Genband friend with a negative id is
 * looked up by nickname and opened in the friend editor, or the friends list is shown with a sync
 * notice if it is gone. An LDAP entry with a negative id is converted and opened in the contact
 * editor once WRITE_CONTACTS is held, and any other contact is loaded by id. mRawKey carries the
 * LDAP key across the asynchronous permission request into onRequestPermissionsResult.
 */
package com.lanvino.voip.ui.contacts.all;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class ContactDetailsScreenImpl extends ContactDetailsScreen
        implements IPresenceUIObserver, IPermissionCallback {

    /**
     * Raw key of the LDAP contact waiting to be edited. It is set before the permission request so
     * the result callback, which only gets a request code, can resume the edit, and it is cleared
     * after a granted result.
     */
    private String mRawKey;
    /**
     * Evaluated once, during field initialization after the superclass constructor, so the attach
     * in onCreate and the detach in onDestroy see the same value even if the setting changes
     * later.
     */
    private boolean mFeatureRcs = getMainActivity().getUIController()
            .getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRCS);

    public ContactDetailsScreenImpl(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public EScreen getScreen() {
        return EScreen.ViewContacts;
    }

    // ==================== Screen lifecycle ==================== //

    @Override
    protected void onCreate() {
        super.onCreate();
        // This observer registration is paired with the detach in onDestroy; the accounts observer
        // is attached only under the same RCS condition that guards its detach.
        getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
        if (mFeatureRcs) {
            getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
        if (mFeatureRcs) {
            getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
        }
        // Observers are detached before the superclass teardown, so no presence or account
        // callback reaches this screen once destruction starts.
        super.onDestroy();
    }

    @Override
    public void onEditContactClicked(ContactFullInfo contact) {

        ContactFullInfo contactFullInfo;

        // Only Genband friends with a negative id take this lookup; a friend with a non-negative
        // id falls through to the generic branch at the end.
        if (contact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND
                && contact.getId() < 0) {
            IGenbandContactUICtrlEvents gContactCtrl = getMainActivity().getUIController()
                    .getGenbandContactUICBase()
                    .getUICtrlEvents();

            // The friend is resolved by nickname (the contact's raw key) within its account, and a
            // null result means no such friend exists any more.
            GenbandContactDataObject gContactDo = gContactCtrl.getContactByNickname(contact.getRawKey(),
                    contact.getAccountId());

            if (gContactDo != null) {
                contactFullInfo = GenbandContactDataConversion
                        .getFriendsContactFullInfo(gContactDo);

                getContactUICtrl().setContactForScreens(contactFullInfo);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
            } else {
                // With no friend found, the unified contacts screen is opened with the FRIENDS
                // filter and a long toast reports that the server was synchronized.
                ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                        sKey);

                CustomToast.makeCustText(getMainActivity(), R.string.tSynchronizationWithTheServerHasHappened, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (contact.getType() == ContactFullInfo.ContactFullInfoType.LDAP && contact.getId() < 0) {
            // With WRITE_CONTACTS already held, the edit opens at once. Otherwise a request is
            // made, and the flow continues in onRequestPermissionsResult under
            // CP_PERMISSION_WRITE_CONTACTS_LDAP.
            if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
                mRawKey = contact.getRawKey();
                addContactFromLdap(mRawKey);
            } else {
                mRawKey = contact.getRawKey();
                PermissionHandler.requestPermission(getMainActivity(),
                        Manifest.permission.WRITE_CONTACTS,
                        GlobalConstants.CP_PERMISSION_WRITE_CONTACTS_LDAP,
                        getMainActivity().getString(R.string.tPermissionContacts),
                        this);
            }
        } else {

            contactFullInfo = getContactUICtrl().getFullContactData(contact.getId());

            getContactUICtrl().setContactForScreens(contactFullInfo);

            // Comparing ordinals maps the Regular view type to the NORMAL editor and every other
            // view type to the GENBAND editor.
            ContactEditScreen.ContactEditScreenType type = getContactViewScreenType().ordinal() == ContactViewScreenType.Regular
                    .ordinal() ? ContactEditScreen.ContactEditScreenType.NORMAL : ContactEditScreen.ContactEditScreenType.GENBAND;

            ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), type);
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                    sKey);
        }
    }

    /**
     * Fetches the LDAP entry for the raw key, converts it, publishes it as the contact for
     * screens, and opens the contact editor. A null lookup still opens the editor, with a null
     * contact. An LdapException shows its message in a toast and skips navigation.
     */
    private void addContactFromLdap(String rawKey) {
        ContactFullInfo contactFullInfo = null;
        try {
            LdapContactDataObject ldapContactDataObject = getMainActivity().getUIController()
                    .getLdapContactUICBase()
                    .getUICtrlEvents()
                    .getContact(rawKey);
            if (ldapContactDataObject != null) {
                contactFullInfo = LdapContactDataConversion
                        .getDirectoryContactFullInfo(ldapContactDataObject);
            }
            getContactUICtrl().setContactForScreens(contactFullInfo);

            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);

        } catch (LdapException e) {
            CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRemoteEndPresenceChanged(String aAccount_id, String aRemoteAddress,
            Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote) {
        // Forwards to the parent screen's handler, which has a different name, with the same four
        // arguments.
        super.onRemotePartyPresenceStatusChanged(aAccount_id, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
    }

    @Override
    public void onPresenceUpdate(Presence presence) {

    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {

    }

    @Override
    protected void searchContacts(CharSequence filter) {

    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // Any account status change re-enables the RCS features by passing true, but only when the
        // feature was on at construction.
        if (mFeatureRcs) {
            showHideRcsFeatures(true);
        }
    }

    @Override
    protected BaseAdapter getCurrentAdapter() {
        // This screen supplies no list adapter, so it returns null.
        return null;
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // The superclass handles the result first. The LDAP edit resumes only for a non-empty
        // grant whose first entry is PERMISSION_GRANTED, and a denial leaves mRawKey set.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_WRITE_CONTACTS_LDAP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addContactFromLdap(mRawKey);
                    mRawKey = null;
                }
                break;
            default:
                break;
        }
    }
}
