/*
 * Turns provisioning login state into navigation events for the coordinator screen. It observes
 * the provisioning controller between onCreate and onDestroy, and determineFlow picks the first
 * step based on whether login was skipped.
 */
package com.lanvino.voip.ui.v2.provisioning.presenters;

import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class LoginPortraitCoordinatorPresenter extends AbstractPresenter implements IProvisioningCtrlObserver {

    @Override
    public void onCreate() {
        super.onCreate();
        Observables.get().provisioning.attachObserver(this);
    }

    @Override
    public void onDestroy() {
        Observables.get().provisioning.detachObserver(this);
        super.onDestroy();
    }

    public void determineFlow() {
        // A skipped login goes straight to the next activity; otherwise credentials are requested.
        if (mControllers.provisioning.getSkippedLogin()) {
            firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_ACTIVITY);
        } else {
            firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS);
        }
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState provisioningState) {
        // Only LoggedIn triggers a transition; other states are ignored here.
        if (provisioningState == EProvisioningLoginState.LoggedIn) {
            firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_ACTIVITY);
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
        //nothing to do here
    }

    /**
     * Each constant returns itself from getType, which lets the screen cast event types back to
     * this enum in its switch.
     */
    public static enum LoginCoordinatorEvents implements IPresenterEventTypeEnum {
        TRANSITION_TO_NEXT_ACTIVITY, PROMPT_FOR_CREDENTIALS;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }
}
