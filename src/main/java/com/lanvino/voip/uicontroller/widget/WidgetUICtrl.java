/*
 * Tells the app widget provider whether the IMPS feature should be offered, by broadcasting
 * intents to SmartphoneAppWidgetProvider. On construction it subscribes to settings changes and
 * sends a start-up broadcast. Later, a change to ImPresence or Sms sends a settings-changed
 * broadcast carrying the same IMPSFeature extra. Shutdown detaches from settings and releases both
 * references, and the account callbacks are empty.
 */
package com.lanvino.voip.uicontroller.widget;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import java.util.Set;

public class WidgetUICtrl
        extends SpecUICtrl<IWidgetUICtrlObserver, IWidgetUICtrlActions, IWidgetUICtrlActions.EWidgetUICtrlState>
        implements IWidgetUICtrlActions, IUIBaseType.Widget, IWidgetUICtrlObserver, IAccountsUiCtrlObserver,
        ISettingsUiObserver {
    private UIController mUIController;
    private ISettingsUiCtrlActions mSettingsUICtrl;

    public WidgetUICtrl(UIController aUIController,
                        IRealCtrlBase<IControllerObserver, IController> aCtrl) {
        // Order matters: updateAtStart below reads both mSettingsUICtrl and mUIController, so both
        // must be set before it runs.
        mSettingsUICtrl = aUIController.getSettingsUICBase().getUICtrlEvents();
        mUIController = aUIController;
        aUIController.getSettingsUICBase().getObservable().attachObserver(this);
        updateAtStart();
    }

    @Override
    public IWidgetUICtrlActions getUICtrlEvents() {return this;}

    @Override
    public Object[] getParams() {return null;}

    @Override
    public void onUiCtrlShutDown() {
        mUIController.getSettingsUICBase().getObservable().detachObserver(this);
        // References are released only after the observer has been detached.
        mSettingsUICtrl = null;
        mUIController = null;
    }

    /* SETTINGS OBSERVER */
    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        // Changes to any other settings send no broadcast.
        if (aChangedSettings.contains(ESetting.ImPresence) || aChangedSettings.contains(ESetting.Sms)) {
            updateFromSettings();
        }
    }

    private void updateFromSettings() {
        Intent intent = new Intent(mUIController.getContext(), SmartphoneAppWidgetProvider.class);
        intent.setAction("ACTION_WIDGET_SMP_SETTINGS_CHANGED");
        putSettingsExtra(intent);
        mUIController.getContext().sendBroadcast(intent);
    }

    /**
     * Adds the boolean extra and returns the same intent it was given.
     */
    private Intent putSettingsExtra(Intent intent) {
        boolean isIMPSFeatureAllowed = mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps);
        boolean isIMPresenceEnabled = mSettingsUICtrl.getBool(ESetting.ImPresence);
        boolean isSMSEnabled = mSettingsUICtrl.getBool(ESetting.Sms);

        // True only if the feature is allowed and presence or SMS is on; e.g. allowed, presence
        // off, SMS on gives true, while a disallowed feature gives false whatever the two settings
        // are.
        if (isIMPSFeatureAllowed && (isIMPresenceEnabled || isSMSEnabled)) {
            intent.putExtra("IMPSFeature", true);
        } else {
            intent.putExtra("IMPSFeature", false);
        }
        return intent;
    }

    /**
     * Same as updateFromSettings except for the action string, so the provider can tell the
     * initial state from a later change.
     */
    private void updateAtStart() {
        Intent intent = new Intent(mUIController.getContext(), SmartphoneAppWidgetProvider.class);
        intent.setAction("ACTION_WIDGET_SMP_UPDATE_AT_START");
        putSettingsExtra(intent);
        mUIController.getContext().sendBroadcast(intent);
    }

    /**
     * The account callbacks below are empty, so account events cause no widget broadcast.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount) {
    }

    @Override
    public void onPrimaryAccountChanged(Account aPrimaryAcc) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo aChanges) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVM) {
    }
}
