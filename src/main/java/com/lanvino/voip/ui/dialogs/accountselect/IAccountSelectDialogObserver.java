package com.lanvino.voip.ui.dialogs.accountselect;

import com.lanvino.common.controller.accounts.Account;

/**
 * Told which account the user picked in an {@link AccountSelectDialog}.
 */
public interface IAccountSelectDialogObserver {
    void onAccountSelected(AccountSelectDialog dialog, Account account);
}
