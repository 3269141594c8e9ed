/*
 * Keeps a list of account rows for display, built from Account objects, and keeps it in step with
 * account events while telling a listener which row positions were touched. The constructor and
 * the event handlers build or rewrite each row through updateListItem, which reads the name, the
 * primary flag, status icons and error text from the accounts, settings and remote sync
 * controllers. The row list is the only shared state, and the UI reads it by position. Account
 * events must not arrive after destroy, because the handlers use the list and controllers that
 * destroy sets to null.
 */
package com.lanvino.voip.ui.v2.presenters.accounts.provider;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsProviderObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class AccountListDataProvider implements ISimpleDataProvider<AccountListItemData>, IAccountsProviderObserver {

    private static final String TAG = AccountListDataProvider.class.getSimpleName();

    /**
     * Each array holds positions in the row list as it stands when the call is made.
     */
    public interface IAccountListProviderListener {

        /**
         * Indices after change
         *
         * @param ints indices of the changed items
         */
        void onAccountsChanged(@NonNull int[] ints);

        void onAccountsAdded(@NonNull int[] ints);

        /**
         * Positions the rows held before removal, found with indexOf on rows newly built from the
         * removed accounts; an entry is -1 when no stored row equals its new row.
         */
        void onAccountsRemoved(@NonNull int[] ints);

        /**
         * Indices of the old and the new primary account items
         *
         * @param ints indices of the affected items
         */
        void onPrimariesChanged(@NonNull @Size(2) int[] ints);
    }

    /**
     * Set to null by destroy or setListener(null); every notification checks it first, so events
     * are then handled silently.
     */
    private IAccountListProviderListener mListener;
    /**
     * Row order is the order of the initial accounts followed by added accounts in arrival order;
     * rows are never reordered.
     */
    private List<AccountListItemData> mListItems;

    private IAccountsCtrlActions mAccountsC;
    private ISettingsCtrlActions mSettingsC;
    private IRemoteSyncCtrlActions mRemoteSyncC;


    /**
     * @param listener           {@link IAccountListProviderListener}
     * @param initialAccountList initial {@link Account} list
     * @param accountActions     accounts controller
     * @param settingsActions    settings controller
     * @param remoteSyncActions  remote sync controller
     */
    public AccountListDataProvider(@NonNull IAccountListProviderListener listener,
                                   @NonNull List<Account> initialAccountList,
                                   @NonNull IAccountsCtrlActions accountActions,
                                   @NonNull ISettingsCtrlActions settingsActions,
                                   @NonNull IRemoteSyncCtrlActions remoteSyncActions) {
        mAccountsC = accountActions;
        mSettingsC = settingsActions;
        mRemoteSyncC = remoteSyncActions;
        mListener = listener;
        mListItems = new ArrayList<>();
        // Rows are appended in input order, each taking its primary flag from the accounts
        // controller.
        convertList(initialAccountList, mListItems);
    }

    @Override
    public int getItemsCount() {
        // The null check covers the time after destroy, when the count reads as 0.
        return mListItems != null ? mListItems.size() : 0;
    }

    @Override
    public AccountListItemData getItemAt(int position) {
        // The position must be below getItemsCount; the list throws IndexOutOfBoundsException
        // otherwise.
        return mListItems != null ? mListItems.get(position) : null;
    }

    @Override
    public void clean() {
        // Intentionally empty!
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
        // Blocks run in this order: changed, removed, added, then primary. The primary pass
        // therefore scans the list with additions already in place.
        // The old primary must be read from the row flags before the changed rows and the
        // primary pass rewrite them. Reading it afterwards could return the new primary.
        final Account oldPrimary = getLocalPrimaryAccount();
        if (changes.getChangedAccounts() != null && !changes.getChangedAccounts().isEmpty()) {
            final List<AccountListItemData> changedItems = new ArrayList<>();
            for (Account changed : changes.getChangedAccounts()) {
                updateStoredRow(changed, changedItems);
            }
            // The stored row with a matching id is rewritten in place and its index reported.
            // Accounts with no stored row are skipped.
            final int[] indices = getItemIndices(changedItems, mListItems);
            if (mListener != null) {
                mListener.onAccountsChanged(indices);
            }
            Log.d(TAG, "Handled changed accounts, size: " + indices.length);
        }
        if (changes.getRemovedAccounts() != null && !changes.getRemovedAccounts().isEmpty()) {
            final List<AccountListItemData> removedItems = new ArrayList<>();
            // The new rows are separate objects, not the stored ones, so both the index lookup and
            // removeAll rely on row equality.
            convertList(changes.getRemovedAccounts(), removedItems);
            // Positions must be read before removeAll, because afterwards the rows are gone and
            // indexOf would give -1. Example: rows [A, B, C] with B removed reports index 1.
            final int[] indices = getItemIndices(removedItems, mListItems);
            // removeAll drops every stored row equal to any removed row, so duplicates all go.
            mListItems.removeAll(removedItems);
            if (mListener != null) {
                mListener.onAccountsRemoved(indices);
            }
            Log.d(TAG, "Handled removed accounts, size: " + indices.length);
        }
        if (changes.getAddedAccounts() != null && !changes.getAddedAccounts().isEmpty()) {
            final List<AccountListItemData> addedItems = new ArrayList<>();
            convertList(changes.getAddedAccounts(), addedItems);
            mListItems.addAll(addedItems);
            // Lookup comes after the append so the new positions exist. Example: 3 stored rows
            // plus D and E gives indices 3 and 4, unless a new row equals an earlier stored row,
            // when indexOf returns that earlier position.
            final int[] indices = getItemIndices(addedItems, mListItems);
            if (mListener != null) {
                mListener.onAccountsAdded(indices);
            }
            Log.d(TAG, "Handled added accounts, size: " + indices.length);
        }
        if (changes.isPrimaryAccountChanged()) {
            final Account newPrimary = mAccountsC.getPrimaryAccount();
            // -1 marks "no account"; the null checks below stop a row whose id is -1 from matching
            // that marker.
            final int newPrimaryId = newPrimary == null ? -1 : newPrimary.getId();
            final int oldPrimaryId = oldPrimary == null ? -1 : oldPrimary.getId();
            // Index 0 is the old primary row, index 1 the new one; -1 when that side has no row.
            final int[] indices = {-1, -1};
            for (int i = 0; i < getItemsCount(); i++) {
                final AccountListItemData iAcc = mListItems.get(i);
                // Every row's flag is reset, so only rows with the new primary's id stay flagged.
                iAcc.isPrimary = iAcc.id == newPrimaryId;
                if (oldPrimary != null && iAcc.id == oldPrimaryId) {
                    // If two rows share an id, the later position wins for both slots.
                    indices[0] = i;
                }
                if (newPrimary != null && iAcc.id == newPrimaryId) {
                    indices[1] = i;
                }
            }
            if (mListener != null) {
                mListener.onPrimariesChanged(indices);
            }
            Log.d(TAG, "Handled primary account change, size: " + indices.length);
        }
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // An account with no stored row leaves this list empty, so the listener still gets a call,
        // with an empty array.
        final List<AccountListItemData> changedList = new ArrayList<>();
        updateStoredRow(account, changedList);
        final int[] indices = getItemIndices(changedList, mListItems);
        if (mListener != null) {
            mListener.onAccountsChanged(indices);
        }
    }


    /* Helpers */
    /**
     * Rewrites the first stored row with the account's id in place and adds it to changedItems;
     * with no such row nothing is added.
     */
    private void updateStoredRow(@NonNull Account account, @NonNull List<AccountListItemData> changedItems) {
        for (AccountListItemData iAcc : mListItems) {
            if (iAcc.id == account.getId()) {
                updateListItem(iAcc, account);
                changedItems.add(iAcc);
                return;
            }
        }
    }

    /**
     * Appends to listItems without clearing it.
     */
    private void convertList(@NonNull List<Account> original,
                             @NonNull List<AccountListItemData> listItems) {
        for (int i = 0; i < original.size(); i++) {
            // Placeholder values, filled in by updateListItem below
            final AccountListItemData itemData = new AccountListItemData(-1, "", null, null,
                                                                         false, false, false,
                                                                         -1, -1, -1);
            updateListItem(itemData, original.get(i));
            listItems.add(itemData);
        }
    }

    /**
     * Overwrites every field of the row. isPrimary comes from the controller, while
     * getLocalPrimaryAccount reads the stored flag, so the two can differ between events.
     */
    private void updateListItem(@NonNull AccountListItemData item, @NonNull Account original) {
        item.id = original.getId();
        item.name = original.getStr(EAccSetting.AccountName);
        item.info = getAccountInfo(original);
        item.isPrimary = mAccountsC.isPrimaryAccount(original);
        item.isSwitchable = !original.getBool(EAccSetting.Hardwired);
        item.isSwitchedOn = original.isEnabled();
        item.mainIcon = getAccountIcon(original.getType(), original.getAccountStatus());
        item.gcmIcon = getGcmIcon(original);
        item.syncIcon = getSyncIcon(original);
        item.error = getErrorMessage(original);
    }

    private int[] getItemIndices(List<AccountListItemData> changedItems,
                                 List<AccountListItemData> allItems) {
        // One entry per changed row, in the same order.
        final int[] indices = new int[changedItems.size()];
        for (int i = 0; i < changedItems.size(); i++) {
            // indexOf returns the first equal row's position, or -1 when none matches.
            indices[i] = allItems.indexOf(changedItems.get(i));
        }
        return indices;
    }

    /**
     * Returns the controller's account for the id of the first row flagged primary, or null when
     * no row is flagged.
     */
    @Nullable
    private Account getLocalPrimaryAccount() {
        for (int i = 0; i < getItemsCount(); i++) {
            final AccountListItemData current = getItemAt(i);
            if (current.isPrimary) {
                return mAccountsC.getAccount(current.id);
            }
        }
        return null;
    }

    @Nullable
    private String getAccountInfo(@NonNull final Account account) {
        String userName = account.getStr(EAccSetting.UserName);
        String domain = account.getStr(EAccSetting.Domain);
        // Example: user name "user" and domain "host" give "user@host"; an empty or null part
        // gives null.
        return TextUtils.isEmpty(userName) || TextUtils.isEmpty(domain) ?
                null : userName + "@" + domain;
    }

    /**
     * Returns the registration error message when the account is unregistered, deregistered
     * or failed to register, otherwise null
     *
     * @param account account to check
     * @return error message or null
     */
    @Nullable
    private String getErrorMessage(final @NonNull Account account) {
        final EAccountStatus accountStatus = account.getAccountStatus();
        String registrationErrorMessage;
        // A null status would throw NullPointerException at this switch.
        switch (accountStatus) {
            case Unregistered:
            case Deregistered:
            case RegistrationFailed:
                registrationErrorMessage = account.getRegistrationErrorMessage();
                break;
            default:
                registrationErrorMessage = null;
                break;
        }
        return registrationErrorMessage;
    }

    @DrawableRes
    private int getGcmIcon(@NonNull Account account) {
        // Transparent unless push is enabled, the account is not XMPP and a push server URL is
        // set. Then the registered-push icon shows when the account and its push notifications are
        // both on, and the disabled-push icon otherwise.
        return mSettingsC.getBool(ESetting.FeaturePush) &&
                account.getType() != EAccountType.Xmpp &&
                !TextUtils.isEmpty(mSettingsC.getStr(ESetting.PushServerUrl)) ?
                account.isEnabled() && account.getBool(EAccSetting.UsePushNotifications) ?
                        R.drawable.account_status_registred_push
                        : R.drawable.account_status_disabled_push
                : R.drawable.transparent;
    }

    @DrawableRes
    private int getSyncIcon(@NonNull Account account) {
        // Transparent unless remote sync is enabled, the account is not SIP and its own sync
        // setting is on. A disabled account shows the disabled icon; an enabled one shows
        // registered or not registered by the sync login state.
        return mSettingsC.getBool(ESetting.FeatureRemoteSync) &&
                account.getType() != EAccountType.Sip &&
                account.getBool(EAccSetting.RemoteSyncEnabled) ?
                account.isEnabled() ?
                        mRemoteSyncC.isLoggedIn() ?
                                R.drawable.im_sync_status_registred
                                : R.drawable.im_sync_status_notregistred
                        : R.drawable.im_sync_status_disabled
                : R.drawable.transparent;
    }

    @DrawableRes
    private int getAccountIcon(@NonNull EAccountType type, @NonNull EAccountStatus status) {
        // -1 stays when the type or the status matches no case below.
        int id = -1;
        switch (type) {
            case Sip:
                switch (status) {
                    case Unregistered:
                    case Deregistered:
                    case RegistrationFailed:
                        id = R.drawable.account_status_registration_failed;
                        break;
                    case Disabled:
                        id = R.drawable.account_status_disabled;
                        break;
                    case Registered:
                        id = R.drawable.account_status_registred;
                        break;
                    case TryingToRegister:
                        id = R.drawable.account_status_trying_to_register;
                        break;
                    case RegisteredOutboundOnly:
                        id = R.drawable.account_status_registred_outgoing;
                        break;
                }
                break;
            case Xmpp:
                // For XMPP, Deregistered shows the disabled icon and outbound-only registration
                // shows the registered icon, unlike SIP.
                switch (status) {
                    case Unregistered:
                    case RegistrationFailed:
                        id = R.drawable.im_account_status_registration_failed;
                        break;
                    case Deregistered:
                    case Disabled:
                        id = R.drawable.im_account_status_disabled;
                        break;
                    case Registered:
                    case RegisteredOutboundOnly:
                        id = R.drawable.im_account_status_registred;
                        break;
                    case TryingToRegister:
                        id = R.drawable.im_account_status_trying_to_register;
                        break;
                }
                break;
        }
        return id;
    }


    /* Public methods */
    public void setListener(@Nullable IAccountListProviderListener listener) {
        mListener = listener;
    }

    /**
     * After this, getItemsCount returns 0 and getItemAt returns null; the object is not meant to
     * be used again.
     */
    public void destroy() {
        mListener = null;
        mAccountsC = null;
        mSettingsC = null;
        mRemoteSyncC = null;
        clean();
        mListItems.clear();
        mListItems = null;
    }

}
