/*
 * Backs the account list screen. It holds the accounts provider and an AccountListDataProvider
 * seeded with the full account list. Provider callbacks are forwarded either to the view as
 * presenter events or to the data provider, and enable, delete, undo and primary changes go
 * through the accounts controller. Row positions are turned into accounts by reading the item id
 * from the data provider and then looking that id up in the accounts provider. A deleted account
 * is kept in mUndoAccount until the view reverts or forgets it, or the presenter is destroyed.
 * onCreate must run first, since it creates both providers.
 */
package com.lanvino.voip.ui.v2.presenters.accounts;

import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.accounts.IAccountsProviderObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.presenters.accounts.provider.AccountListDataProvider;

import java.util.List;

public class AccountListPresenter extends AbstractPresenter implements IAccountsProviderObserver, AccountListDataProvider.IAccountListProviderListener {
    private IAccountsProvider mAccountsProvider;
    private AccountListDataProvider mDataProvider;
    /**
     * The account last passed to removeAccount. It is set by deleteAccount and cleared by
     * forgetUndoAccount, revertUndoAccount and onDestroy.
     */
    private Account mUndoAccount;

    /**
     * The first four events carry the id arrays from the provider callbacks. The delete and enable
     * outcomes carry a String message.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ACCOUNTS_ADDED,
        ACCOUNTS_REMOVED,
        ACCOUNTS_CHANGED,
        ACCOUNT_PRIMARY_CHANGED,
        ACCOUNT_DELETE_SUCCESS,
        ACCOUNT_DELETE_FAILURE,
        ACCOUNT_ENABLE_FAILURE;

        @Override
        public IPresenterEventTypeEnum getType() { return this; }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The observer is attached before the data provider is built. The data provider starts
        // from the unfiltered list (IAccountsFilter.ALL).
        mAccountsProvider = mControllers.accounts.getAccountsProvider();
        mAccountsProvider.attachObserver(this);
        List<Account> originalList = mAccountsProvider.getAccounts(IAccountsFilter.ALL);
        mDataProvider = new AccountListDataProvider(this, originalList, mControllers.accounts, mControllers.settings, mControllers.remoteSync);
    }

    /**
     * The array is passed on to the view as it is, without being examined.
     */
    @Override
    public void onAccountsAdded(@NonNull int[] added) {

        // TODO Examine changes
        firePresenterEvent(Events.ACCOUNTS_ADDED, added);
    }

    @Override
    public void onAccountsChanged(@NonNull int[] changed) {
        // TODO Examine changes
        firePresenterEvent(Events.ACCOUNTS_CHANGED, changed);
    }

    @Override
    public void onAccountsRemoved(@NonNull int[] removed) {
        // TODO Examine changes
        firePresenterEvent(Events.ACCOUNTS_REMOVED, removed);
    }

    @Override
    public void onPrimariesChanged(@NonNull @Size(2) int[] primaries) {
        // TODO Examine changes
        firePresenterEvent(Events.ACCOUNT_PRIMARY_CHANGED, primaries);
    }

    /**
     * This overload takes the structured change info and sends it to the data provider, not to the
     * view.
     */
    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
        mDataProvider.onAccountsChanged(changes);
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        mDataProvider.onAccountStatusChanged(account);
    }

    @NonNull
    public AccountListDataProvider getDataProvider() {
        return mDataProvider;
    }

    public boolean shouldShowMenuAdd() {
        int totalAccounts = mControllers.accounts.getAccountsSize();

        EGuiVisibility vis =  ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(R.string.AddAccountButton_GuiKey));
        boolean hideAddAccount = mControllers.settings.getBool(ESetting.FeatureHideAddAccountButton) || vis == EGuiVisibility.Hidden;
        // The add item needs at least one account and must not be hidden by either the feature
        // flag or the GUI key. For example, zero accounts gives false even when the button is
        // visible.
        return !hideAddAccount && totalAccounts != 0;
    }

    public boolean canChangePrimary() {
        return mControllers.accounts.getAccountsSize() != 0;
    }

    /**
     * The index is a row position in the data provider. Only provisioned accounts are blocked, and
     * only when FeatureHideDeleteProvAccount is on.
     */
    public boolean canDeleteAccount(int index) {
        boolean result = true;
        Account account = getAccountAt(index);
        EAccTemplateType templateType = account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class);
        if (templateType == EAccTemplateType.Provisioned && mControllers.settings.getBool(ESetting.FeatureHideDeleteProvAccount)) {
            result = false;
        }
        return result;
    }

    /**
     * Takes an account id, not a row index. A failed enable is reported with a readable message,
     * while disabling reports nothing back.
     */
    public void setAccountEnabled(int id, boolean enabled) {
        Account account = getAccountById(id);
        if (enabled) {
            EAccountResult result = mControllers.accounts.enableAccount(account);
            if (result != EAccountResult.Success) {
                firePresenterEvent(Events.ACCOUNT_ENABLE_FAILURE, getErrorMessage(result, account));
            }
        } else {
            mControllers.accounts.disableAccount(account, true);
        }
    }

    public void deleteAccount(int index) {
        // The account is recorded before removal is attempted. On success, its AccountName is used
        // in the confirmation text.
        mUndoAccount = getAccountAt(index);
        EAccountResult result = mControllers.accounts.removeAccount(mUndoAccount);
        if (result == EAccountResult.Success) {
            String message = getString(R.string.tAccList_YouDeletedAccount, mUndoAccount.getStr(EAccSetting.AccountName));
            firePresenterEvent(Events.ACCOUNT_DELETE_SUCCESS, message);
        } else {
            firePresenterEvent(Events.ACCOUNT_DELETE_FAILURE, result.getErrorMessage());
        }
    }

    public void setPrimary(int index) {
        mControllers.accounts.setPrimaryAccount(getAccountAt(index));
    }

    public void forgetUndoAccount() {
        mUndoAccount = null;
    }

    public void revertUndoAccount() {
        if (mUndoAccount != null) {
            // Re-creates the account from a copy of its values in a fresh template. Nothing is
            // created when no account is held, and the held account is cleared either way.
            mControllers.accounts.createAccount(mUndoAccount.copyValuesToTemplate(new AccTemplate(null)));
        }
        forgetUndoAccount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        forgetUndoAccount();

        // The data provider is destroyed before the accounts provider observer is detached.
        mDataProvider.destroy();
        mAccountsProvider.detachObserver(this);
    }

    /**
     * Two lookups: row position to the id from the data provider item, then id to the Account in
     * the accounts provider.
     */
    private Account getAccountAt(int index) {
        int accountId = getDataProvider().getItemAt(index).id;
        return getAccountById(accountId);
    }

    private Account getAccountById(final int accountId) {
        // The filter keeps accounts with a matching id and the first one is returned, so the id is
        // expected to exist in the provider.
        return mAccountsProvider.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account account) {
                return account.getId() == accountId;
            }
        }).get(0);
    }

    @NonNull
    private String getErrorMessage(@NonNull EAccountResult errorResult, @NonNull Account account) {
        String message;
        switch (errorResult) {
            // The result details are cast to the missing EAccSetting. getAccountFieldName throws
            // for any field outside its mandatory set.
            case EmptyMandatoryField          : message = getString(R.string.tMandatoryFieldMissing, getAccountFieldName((EAccSetting) errorResult.getResultDetails())); break;
            case NotUniqueUserDomain          : message = getString(R.string.tAccountWithTheUsernameAndDomainAlreadyExists);                                   break;
            case DuplicateNickname            : message = getString(R.string.tAccountAlreadyExists);                                                           break;
            case NotFound                     : message = getString(R.string.tAccountNotFound);                                                                break;
            case MaxAccountsReached           : message = getString(R.string.tLimitOfAccountsReachedSimple);                                                   break;
            case MaxSipAccountsReached        : message = getString(R.string.tNotPossibleToAddSipAccountSimple);                                               break;
            case MaxXmppAccountsReached       : message = getString(R.string.tNotPossibleToAddXmppAccountSimple);                                              break;
            // When there is no connection at all, the no-network variant of the license message is
            // chosen.
            case LicenseCheckFailed           : {
                if (mControllers.network.getConnectionStatus() == INetworkCtrlObserver.EConnType.None)
                    message = getString(R.string.tLicenseVerificationDidNotPassNoNetwork);
                else
                    message = getString(R.string.tLicenseVerificationDidNotPass);
                break;
            }
            case CallInProgress               : {
                message = getString(R.string.tCantDeleteAccCallInProgress);
                break;
            }
            case CellDataNotEnabled           : {
                message = getCellDataDisabledError(account);
                break;
            }
            // Results not listed here produce an empty string, so ACCOUNT_ENABLE_FAILURE can carry
            // "".
            default                           :
                message = "";
        }
        return message;
    }

    @NonNull
    private String getCellDataDisabledError(@NonNull Account account) {
        EGuiVisibility visibility = ClientConfig.get().getGuiVisibility("VoipOverCellCateg");
        String accountName = account.getStr(EAccSetting.AccountName);
        boolean isVoipOverCellVisible = visibility != null && visibility == EGuiVisibility.Enabled;

        boolean networkDead = mControllers.network.getConnectionStatus() == INetworkCtrlObserver.EConnType.None;
        // Checked in order: a visible (Enabled) VoIP-over-cell category first, then a dead
        // network, and otherwise the no-WiFi text after a blank line. For example, a Hidden
        // category with connection None gives the no-data-network message.
        String message =
                isVoipOverCellVisible ? getString(R.string.tRegistrationFailed, accountName) + "\n" + getString(R.string.tCellDataConnectionIsNotEnabled) :
                networkDead ? getString(R.string.tRegistrationFailed, accountName) + "\n" + getString(R.string.tNoDataNetworkAvailable) :
                /* not network but preference is hidden*/ getString(R.string.tRegistrationFailed, accountName) + "\n\n" + getString(R.string.tNoWifiConnection);

        return message;
    }

    @NonNull
    private String getAccountFieldName(@NonNull EAccSetting setting) {
        String name;
        switch (setting) {
            // Nickname and AccountName share the same label.
            case Nickname: // fall through
            case AccountName:
                name = getString(R.string.tNickname);
                break;
            case UserName:
                name = getString(R.string.tUserName);
                break;
            case Domain:
                name = getString(R.string.tSipDomain);
                break;
            case Password:
                name = getString(R.string.tPassword);
                break;

            default:
                throw new IllegalArgumentException("Passed " + setting + " which is not mandatory");
        }

        return name;
    }
}
