/*
 * Backs the login form. It reads saved provisioning settings and visibility flags to fill the
 * form, validates input, and starts provisioning login through the controller. It also turns
 * provisioning state and errors into LoginScreenEvents for the view, observing the provisioning
 * controller from onCreate to onDestroy. Validation failures, login progress and provisioning
 * failures all reach the view as fired events, never as return values of login.
 */
package com.lanvino.voip.ui.v2.provisioning.presenters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.Locale;

public class LoginScreenPresenter extends AbstractPresenter implements IProvisioningCtrlObserver {


    /**
     * Names looked up in the client GUI key map by getVisibility; login itself reads the
     * remember-me entry to decide whether to force remembering.
     */
    public static final String PROVISIONING_FORGOT_PASSWORD_VISIBILITY_KEY = "ForgotPassword";
    public static final String PROVISIONING_FORGOT_USERNAME_VISIBILITY_KEY = "ForgotUsername";
    public static final String PROVISIONING_REGISTER_ACCOUNT_VISIBILITY_KEY = "ProvRegisterAcct";
    public static final String PROVISIONING_REMEMBER_ME_VISIBILITY_KEY = "ProvRememberMe";
    public static final String PROVISIONING_SERVER_URL_VISIBILITY_KEY = "ProvServerUrl";
    public static final String PROVISIONING_SKIP_VISIBILITY_KEY = "ProvSkipButton";

    @Override
    public void onCreate() {
        super.onCreate();
        Observables.get().provisioning.attachObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Observables.get().provisioning.detachObserver(this);
    }

    public EGuiVisibility getVisibility(final String provisioningKeyName){
        // Resolves the name to a key first, then asks the settings controller how that element
        // should be shown.
        IGuiKey key = ClientConfig.get().getGuiKeyMap().getGuiKeyByName(provisioningKeyName);
        return Controllers.get().settings.getGuiVisibility(key);
    }

    @NonNull
    public String getForgottenPasswordUrl() {
        String url = Controllers.get().settings.getStr(ESetting.ProvisioningPasswordUrl).trim();
        return url.replace("${langCode}", Locale.getDefault().getLanguage());
    }

    @NonNull
    public String getSavedProvisioningUrl() {
        return Controllers.get().settings.getStr(ESetting.ProvisioningServerUrl).trim();
    }

    @NonNull
    public String getSavedUsername(){
        return Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
    }

    @NonNull
    public String getSavedPassword() {
        return Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
    }

    public boolean isRememberMeOn() {
      return Controllers.get().settings.getBool(ESetting.ProvisioningRememberPassword);
    }

    public String getVersionName() {
        return getString(R.string.tVersion) + " " + Utils.getVersion();
    }

    public boolean isFeatureTextMasking() {
        return Controllers.get().settings.getBool(ESetting.FeatureLoginTextMasking);
    }

    public boolean canSendLog() {
        return AndroidLog.isLoggingEnabled();
    }

    /**
     * Only fires an error event when validation fails; the login outcome arrives later through the
     * observer callbacks below.
     */
    public void login(@NonNull final String url, @NonNull final String username,
                      @NonNull final String password, boolean rememberMe, boolean releaseOldProvisioning) {
        if (isLoginPossible(url, username, password)) {
            // Resets the login expiration setting to 0 before each login attempt that passed
            // validation.
            Controllers.get().settings.set(ESetting.ProvisioningLoginExpiration, 0);
            final EGuiVisibility visibility = getVisibility(PROVISIONING_REMEMBER_ME_VISIBILITY_KEY);
            // Remembering is forced when the remember-me control is hidden and auto-login is on,
            // since the user cannot toggle it then.
            if ((visibility == EGuiVisibility.Hidden) && Controllers.get().settings.getBool(ESetting.ProvisioningAutoLogin)) {
                rememberMe = true;
            }
            // Always remember when provisioning once is enabled
            if (Controllers.get().settings.getBool(ESetting.FeatureProvisioningOnce)) {
                rememberMe = true;
            }
            String loginUrl = url;
            // When releasing old provisioning, the entered URL is replaced by a fixed login URL;
            // the flag is also passed on to the controller.
            if (releaseOldProvisioning) {
                loginUrl = "https://" + "dev.provisioning.example" + "/login";
            }
            Controllers.get().provisioning.logIn(username, password, loginUrl, rememberMe, releaseOldProvisioning);
        }
    }

    private boolean isLoginPossible(@NonNull String url, @NonNull String username, @NonNull String password) {
        // Checks run in order and stop at the first failure, so only one event fires: an empty URL
        // and an empty username together yield just ERROR_NO_URL. The network check runs only once
        // all three fields are non-empty.
        boolean possible = false;
        if (url.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_URL);
        } else if (username.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_USERNAME);
        } else if (password.isEmpty()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_PASSWORD);
        } else if (!Controllers.get().network.getConnectionStatus().isConnected()) {
            firePresenterEvent(LoginScreenEvents.ERROR_NO_NETWORK);
        }  else {
            possible = true;
        }
        return possible;
    }


    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState status) {
        // Only TryingToLogin is reported, so the view can show progress; navigation on success is
        // handled by the coordinator presenter.
        if (status == EProvisioningLoginState.TryingToLogin) {
            firePresenterEvent(LoginScreenEvents.LOGIN_IN_PROGRESS);
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError provisioningError) {
        EProvisioningError error = provisioningError.getError();
        // Replaces the error's message with a localized text for known codes.
        // UnableToRetreiveProvData and ErrorParsingProvResponse share one text, and other codes
        // keep their existing message.
        switch (error) {
            case ErrorContactingProvServer:
                provisioningError.setErrorMsg(getString(R.string.tErrorContactingProvServer));
                break;
            case UnableToRetreiveProvData:
                provisioningError.setErrorMsg(getString(R.string.tUnableToRetreiveData));
                break;
            case ErrorParsingProvResponse:
                provisioningError.setErrorMsg(getString(R.string.tUnableToRetreiveData));
                break;
            case Unauthorized:
                provisioningError.setErrorMsg(getString(R.string.tProvVerifyUserOrPassword));
                break;
            case RequiredFieldMissing:
                provisioningError.setErrorMsg(getString(R.string.tProvRequiredFieldMissing));
                break;
            case NoNetworkConnectivity:
                provisioningError.setErrorMsg(getString(R.string.tErrorContactingProvServerNoNetwork));
                break;
            default:
                break;
        }
        // Fired for every error, with the updated error object as the event payload.
        firePresenterEvent(LoginScreenEvents.ERROR_PROVISIONING_FAILED, provisioningError);

    }

    public enum LoginScreenEvents implements IPresenterEventTypeEnum {
        ERROR_NO_USERNAME, ERROR_NO_PASSWORD, ERROR_NO_URL, ERROR_NO_NETWORK, LOGIN_IN_PROGRESS, ERROR_PROVISIONING_FAILED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

}
