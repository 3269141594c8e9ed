/*
 * Describes the login activity to the activity framework. It identifies as the LOGIN activity,
 * uses login branding and the shared v2 wrapper layout, and starts its screens through the
 * portrait login coordinator.
 */
package com.lanvino.voip.ui.v2.provisioning.activities;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.provisioning.screens.utils.ELoginScreenList;
import com.lanvino.voip.ui.v2.provisioning.screens.utils.LoginScreenBrandingImpl;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;

public class LoginActivity extends AbstractActivity {

    @Override
    @NonNull
    public IActivityEnum getDescriptor() {
        return EActivityList.LOGIN;
    }

    @Override
    @NonNull
    public IScreenBranding getScreenBranding() {
        // A new branding object is created on each call.
        return new LoginScreenBrandingImpl();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }

    @Override
    @NonNull
    public IScreenEnum getCoordinatorDescriptor() {
        // The portrait coordinator is returned whatever the device orientation, since no
        // orientation is checked here.
        return ELoginScreenList.LOGIN_PORTRAIT_COORDINATOR;
    }

}
