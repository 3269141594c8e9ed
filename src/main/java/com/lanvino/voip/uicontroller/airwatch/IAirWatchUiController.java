/*
 * Declares the actions screens can request for AirWatch root checks, authentication and SSO
 * validation; AirWatchUiController forwards each of them to the AirWatch controller.
 */
package com.lanvino.voip.uicontroller.airwatch;

import android.app.Activity;
import android.content.Context;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IAirWatchUiController extends IUICtrlEvents {

    void queryRootStatus();
    void queryAuthenticationType(boolean validateSso);
    /**
     * authenticationType 1 expects username and password in param, and 2 expects a single
     * passcode.
     */
    void authenticate(int authenticationType, String... param);
    void validateSsoSession(Activity activity);
    void checkActivityResult(int requestCode, int resultCode);
    void validateSsoAuthentication(Context context, int authenticationType);

    /**
     * Enumeration of all screen states.
     */
    public enum EAirWatchUIState implements IUIStateEnum { }
}
