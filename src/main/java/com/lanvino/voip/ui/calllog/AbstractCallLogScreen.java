/*
 * Base for call-log screens. The constructor fetches the phone, contacts, call-log and accounts
 * controller interfaces from the main activity's UI controller into protected fields, and reads
 * the RCS feature flag once. Subclasses use those fields directly or through the getters. The
 * lifecycle overrides only pass through to BaseScreen, and the account observer callbacks do
 * nothing, so a subclass overrides only the ones it needs.
 */
package com.lanvino.voip.ui.calllog;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public abstract class AbstractCallLogScreen extends BaseScreen implements IAccountsUiCtrlObserver {

    protected IPhoneUIEvents mPhoneUICtrl;
    protected IContactsUICtrlEvents mContactUICtrl;
    protected ICallLogUiCtrlEvents mCallLogUICtrl;
    protected IAccountsUiCtrlActions mAccountUICtrl;
    /**
     * Snapshot of the RCS feature setting taken at construction; a later change of that setting
     * does not update it.
     */
    protected boolean mFeatureRcs;

    public AbstractCallLogScreen(MainActivity mainActivity) {
        super(mainActivity);

        // All controllers are resolved once here rather than on use, so the activity's UI
        // controller must already supply them when the screen is constructed.
        mPhoneUICtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        mContactUICtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mCallLogUICtrl = mainActivity.getUIController().getLogUICBase().getUICtrlEvents();
        mAccountUICtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();

        ISettingsUiCtrlActions eventSettings = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mFeatureRcs = eventSettings.getBool(ESetting.FeatureRCS);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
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
        super.onDestroy();
    }

    public IPhoneUIEvents getPhoneUICtrl() {
        return mPhoneUICtrl;
    }

    public IContactsUICtrlEvents getContactUICtrl() {
        return mContactUICtrl;
    }

    public ICallLogUiCtrlEvents getCallLogUiCtrl() {
        return mCallLogUICtrl;
    }

    public IAccountsUiCtrlActions getAccountUICtrl() {
        return mAccountUICtrl;
    }

    /**
     * Empty by default; a subclass that reacts to account changes overrides only the callbacks it
     * cares about.
     */
    @Override
    public void onAccountStatusChanged(Account account) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
    }
}
