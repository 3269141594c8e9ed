/*
 * Gives an account-chooser dialog the active accounts of one account type, their display names and
 * the index of the primary account among them, all read from the accounts controller. Showing and
 * dismissing the dialog are passed on to the dialog controller.
 */
package com.lanvino.voip.ui.base.dialogs.presenter;

import android.app.AlertDialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

public class AccountChooserDialogPresenter {
    private IController mController;
    private IAccountsCtrlActions mAccountsController;
    private int mDefaultAccountPosition = -1;
    public AccountChooserDialogPresenter(IController controller) {
        mController = controller;
        mAccountsController = controller.getAccountsCtrl().getEvents();
    }
    public List<Account> getActiveAccountsForAccType(EAccountType accountType){
        return mAccountsController.getActiveAccounts( accountType );
    }
    
    /**
     * Builds one name per active account in list order, so index i here names the account at index
     * i of getActiveAccountsForAccType when both calls get the list in the same order.
     */
    public CharSequence [] getActiveAccountNames(EAccountType accountType){
        List<Account> allAccounts = mAccountsController.getActiveAccounts( accountType );
        CharSequence[] accountsNames = new CharSequence[allAccounts.size()];
        int i = 0;
        for( Account account : allAccounts ) {
            accountsNames[i] = account.getStr( EAccSetting.AccountName ); 
            i++;
        }
        return accountsNames;
    }
    
    /**
     * Scans the active accounts for the one whose id equals the primary account's id, and the last
     * match wins. The field starts at -1 and is only written on a match, so with no match the
     * result is -1 on the first call and otherwise whatever an earlier call found. With accounts
     * [A, P, B] and primary P, the result is 1.
     */
    public int getPrimaryAccountPosition(EAccountType accountType) {
        List<Account> allAccounts = mAccountsController.getActiveAccounts( accountType );
        Account primaryAccount = mAccountsController.getPrimaryAccount();
        int i = 0;
        for( Account account : allAccounts ) {
            if (primaryAccount.getId() ==  account.getId()) {
                mDefaultAccountPosition = i;
            }
            i++;
        }
        return mDefaultAccountPosition;
    }
    
    public void show( AlertDialog alertDialog ) {
        mController.getDialogCtrl().getEvents().show( alertDialog );
    }
  
    public void dismiss( AlertDialog alertDialog ) {
        mController.getDialogCtrl().getEvents().dismiss( alertDialog );
    }
}
