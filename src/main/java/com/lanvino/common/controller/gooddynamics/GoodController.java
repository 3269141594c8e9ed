/*
 * Relays GoodStateHandler callbacks to this controller's observers: between onStartCtrl and
 * onDestroyCtrl it is attached to the handler, and each callback it receives is wrapped in a
 * GoodEvent and broadcast through fireNewGoodEvent. Some callbacks also act. A lock can hang up
 * all calls, a config update toggles the social media share setting, and a wipe erases app data.
 * The bypass-unlock check reads a nested feature map out of mPolicyMap.
 */
package com.lanvino.common.controller.gooddynamics;

import android.content.Context;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.gooddynamics.GoodEvent.EGoodEventType;
import com.lanvino.common.controller.gooddynamics.GoodStateHandler.EGoodAppState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodAppEventListenerWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoodController extends RCtrlBase<IGoodControllerObserver, IGoodController> implements IGoodController, IGoodStateListenerWrapper, IGoodAppEventListenerWrapper {
    /**
     * Key in mPolicyMap whose value is the nested feature map that isAllowBypassUnlock reads.
     */
    private final static String GoodDynamicsFeatures = "gdDynamicsFeatures";
    private final static String AllowBypassUnlock = "GD_SDK_Security_AllowBypassUnlock";

    private static final String LOG_TAG = GoodController.class.getSimpleName();

    /**
     * Policy values keyed by name; isAllowBypassUnlock expects the entry under gdDynamicsFeatures
     * to be a Map.
     */
    private Map<String, Object> mPolicyMap = new HashMap<String, Object>();

    /**
     * Changed only through setIdleLocked, which fires UPDATE_IDLE_STATE on a real change.
     */
    private boolean mIdleLocked;

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        // Registers for state callbacks; the matching detach in onDestroyCtrl stops them after
        // shutdown.
        GoodStateHandler.get().attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {

    }

    @Override
    public void onDestroyCtrl() {
        GoodStateHandler.get().detachObserver(this);
    }

    @Override
    public IGoodController getEvents() {
        return this;
    }

    /**
     * params is stored in the event as given, and every observer receives the same GoodEvent
     * instance.
     */
    private void fireNewGoodEvent(EGoodEventType aEvent, Object... params) {
        Log.d(LOG_TAG, "New Good event: " + aEvent);

        final GoodEvent goodEvent = new GoodEvent(aEvent, params);
        notifyObserver(new INotificationAction<IGoodControllerObserver>() {
            @Override
            public void execute(IGoodControllerObserver observer) {
                observer.onNewGoodEvent(goodEvent);
            }
        });
    }

    /**
     * Reads the state straight from the GoodStateHandler singleton instead of caching it here.
     */
    public EGoodAppState getCurrentAppState() {
        return GoodStateHandler.get().getAppState();
    }

    public boolean isIdleLocked() {
        return mIdleLocked;
    }

    // ====================================================================================================
    // Good Callbacks
    // ====================================================================================================

    @Override
    public void onAuthorized() {

        fireNewGoodEvent(EGoodEventType.AUTHORIZED);

        updatePolicy();
    }

    @Override
    public void onLocked() {

        fireNewGoodEvent(EGoodEventType.LOCKED);

        // Calls are hung up only when the policy does not allow bypass unlock and the controller
        // registry still exists; observers hear about the lock first.
        if (!isAllowBypassUnlock() && !Controllers.isDestroyed()) {
            Controllers.get().phone.hangupAll();
        }
    }

    @Override
    public void onUpdateConfig(Map<String, Object> aConfigMap) {
        // The share feature is the opposite of data leakage enforcement: when enforced, sharing is
        // turned off, otherwise it is turned on. The event carries the config map and that flag.
        boolean enabled = MdmUtils.isDataLeakagePolicyEnforced();
        fireNewGoodEvent(EGoodEventType.UPDATE_CONFIG, aConfigMap, enabled);
        Controllers.get().settings.set(ESetting.FeatureSocialMediaShare, !enabled);
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> aPolicyMap) {
        fireNewGoodEvent(EGoodEventType.UPDATE_POLICY, aPolicyMap);

        updatePolicy();
    }

    @Override
    public void onUpdateDataPlan() {
    }

    @Override
    public void onUpdateEntitlements() {

    }

    @Override
    public void onUpdateServices() {
        fireNewGoodEvent(EGoodEventType.UPDATE_SERVICES);
    }

    @Override
    public void onWiped() {
        // Observers are notified before the wipe, so they run while app data still exists.
        fireNewGoodEvent(EGoodEventType.WIPED);

        Log.d(LOG_TAG, "Wiping all data.");
        MdmUtils.wipeAllData();
        Log.d(LOG_TAG, "Wiping of data complete.");
    }

    // ====================================================================================================
    // Helper Methods
    // ====================================================================================================

    private void setIdleLocked(boolean IdleLocked) {
        // Only a real change fires UPDATE_IDLE_STATE, while the log line runs on every call.
        if (mIdleLocked != IdleLocked) {
            mIdleLocked = IdleLocked;

            fireNewGoodEvent(EGoodEventType.UPDATE_IDLE_STATE);
        }

        Log.d(LOG_TAG, "setIdleLocked: " + mIdleLocked + ", AllowBypassUnlock: " + isAllowBypassUnlock());
    }

    private void updatePolicy() {

    }

    private boolean isAllowBypassUnlock() {
        // True only if the feature map exists, holds the flag, and the flag is Boolean true; a
        // missing map or key gives false, so onLocked hangs up.
        Map<String, Object> gdFeaturesMap = (Map<String, Object>) mPolicyMap.get(GoodDynamicsFeatures);
        return (gdFeaturesMap != null) && (gdFeaturesMap.containsKey(AllowBypassUnlock)) && ((Boolean) gdFeaturesMap.get(AllowBypassUnlock));
    }
}
