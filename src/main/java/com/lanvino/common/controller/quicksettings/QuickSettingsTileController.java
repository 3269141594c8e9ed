/*
 * Controller that keeps the DND and presence quick settings tiles in step with presence, settings
 * and provisioning login state. onStartCtrl attaches it to the presence, settings and provisioning
 * observables and onDestroyCtrl disables the tiles and detaches again. Presence updates and
 * ImPresence setting changes refresh or disable the tiles through the tile services' static
 * instances, which are null until the system has created those services. isStatusChangeEnabled
 * combines feature flags, active accounts and the login flag tracked from provisioning events. It
 * also remembers the last non-DND presence so the DND tile can restore it when DND is switched
 * off.
 */
package com.lanvino.common.controller.quicksettings;

import android.content.Context;
import android.support.v4.os.BuildCompat;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.Set;

/**
 * Keeps the quick settings tiles in sync with presence, settings and provisioning state.
 */
public class QuickSettingsTileController extends RCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions>
        implements IQuickSettingsTileCtrlActions, IPresenceCtrlObserver, ISettingsObserver, IProvisioningCtrlObserver {
    private static final String TAG = QuickSettingsTileController.class.getSimpleName();
    private IController mController;

    /**
     * Last presence seen while the status was not DND; if no such update has arrived,
     * getStateBeforeDND seeds it.
     */
    private Presence mOldPresence;
    /**
     * Starts false and changes only on LoggedIn or LoggedOut events; it matters only when the
     * provisioning feature is on.
     */
    private boolean mLoggedIn;

    /**
     * Attaches to the presence, settings and provisioning observables.
     *
     * @param controller main controller
     * @param context    context to create
     */
    @Override
    public void onStartCtrl(final IController controller, final Context context) {
        mController = controller;
        mController.getPresenceCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getObservable().attachObserver(this);
        mController.getProvisioningCtrl().getObservable().attachObserver(this);

        Log.d(TAG, "Created QuickSettingsTile controller");
    }

    @Override
    public void onReadyCtrl() {
        // Sets the initial tile state once the controller is ready, before any presence or
        // settings event arrives.
        if (isStatusChangeEnabled())
            updateTiles();
        else
            disableTiles();
    }

    @Override
    public void onDestroyCtrl() {
        // Tiles are greyed out and the dialog closed before detaching, so they do not stay active
        // once events stop arriving.
        disableTiles();
        mController.getPresenceCtrl().getObservable().detachObserver(this);
        mController.getSettingsCtrl().getObservable().detachObserver(this);
        mController.getProvisioningCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IQuickSettingsTileCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onRemoteEndPresenceChanged(String accId,
                                           String user,
                                           Presence.EPresenceStatus presence,
                                           String status) {
    }

    @Override
    public void onPresenceUpdate(Presence presence) {
        Log.d(TAG, "Update tiles: " + presence.getRealPresenceNote());

        // Preserve state before DND picked
        if (presence.getStatus() != Presence.EPresenceStatus.eDoNotDisturb)
            mOldPresence = Controllers.get().presence.getPresence();

        updateTiles();
    }

    private void updateTiles() {
        // Tile services exist only from API 24; each get() is null until the system has created
        // that service.
        if (BuildCompat.isAtLeastN()) {
            if (QuickSettingsTileDndService.get() != null)
                QuickSettingsTileDndService.get().updateTile();

            if (QuickSettingsTilePresenceService.get() != null)
                QuickSettingsTilePresenceService.get().updateTile();
        }
    }

    private void disableTiles() {
        if (BuildCompat.isAtLeastN()) {
            // The presence dialog is closed first so it cannot stay open over a disabled tile.
            dismissQSPresenceDialog();
            if (QuickSettingsTileDndService.get() != null)
                QuickSettingsTileDndService.get().disableTile();

            if (QuickSettingsTilePresenceService.get() != null)
                QuickSettingsTilePresenceService.get().disableTile();
        }
    }

    @Override
    public boolean isStatusChangeEnabled() {
        boolean impsFeatureEnabled = Controllers.get().settings.getBool(ESetting.FeatureImps);
        boolean impsGlobalSetting = Controllers.get().settings.getBool(ESetting.ImPresence);
        boolean featureStatusChange =
                Controllers.get().settings.getBool(ESetting.FeatureDisableStatusChange);
        boolean isProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);

        boolean hasAccounts = !Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE).isEmpty();

        // Example: with provisioning enabled and no LoggedIn event yet, this is false even when
        // IMPS is on and accounts are active.
        return impsFeatureEnabled
                && impsGlobalSetting
                && !featureStatusChange
                && (!isProvisioning || mLoggedIn)
                && hasAccounts;
    }

    @Override
    public boolean isCustomPresenceAllowed() {
        // A custom note additionally needs an active IM account and the status note feature not
        // disabled.
        return isStatusChangeEnabled()
                && !Controllers.get().accounts.getActiveImAccounts().isEmpty()
                && !Controllers.get().settings.getBool(ESetting.FeatureDisableMyStatusNote);
    }

    @Override
    public void onSubscriptionRequest() {

    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) {

    }

    /**
     * Returns last presence saved before DND.<br>
     * <b>Note:</b> UI is responsible to set {@link Presence.EPresenceStatus#eDoNotDisturb} if new state is DND.
     *
     * @return {@link Presence} with new state set before DND
     */
    @Override
    public Presence getStateBeforeDND() {
        if (mOldPresence == null) {
            // A new Presence is built from the current one; if that is already DND it falls back
            // to available, so restoring never lands back in DND.
            mOldPresence = new Presence(Controllers.get().presence.getPresence());
            if (mOldPresence.getStatus() == Presence.EPresenceStatus.eDoNotDisturb) {
                mOldPresence.setStatus(Presence.EPresenceStatus.eAvailable);
            }
        }

        return mOldPresence;
    }

    @Override
    public void dismissQSPresenceDialog() {
        if (BuildCompat.isAtLeastN()) {
            if (QuickSettingsTilePresenceService.get() != null)
                QuickSettingsTilePresenceService.get().dismissDialog();
        }
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only a change that includes ImPresence is handled; a change to FeatureImps alone does
        // not refresh the tiles.
        if (changedSettings.contains(ESetting.ImPresence)) {
            boolean impsEnabled = Controllers.get().settings.getBool(ESetting.ImPresence)
                    && Controllers.get().settings.getBool(ESetting.FeatureImps);

            // This check ignores accounts and login state; updateTiles lets each tile run the full
            // isStatusChangeEnabled check itself.
            if (!impsEnabled)
                disableTiles();
            else
                updateTiles();
        }
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        // Any other state leaves the flag as it was.
        if (loginState == EProvisioningLoginState.LoggedIn)
            mLoggedIn = true;
        else if (loginState == EProvisioningLoginState.LoggedOut)
            mLoggedIn = false;
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {

    }
}
