/*
 * Hosts the phone screens and closes itself at creation when it is not the activity
 * ActivityResolver would pick for its launch intent, or when the VoIP service is being killed. The
 * remaining overrides give the framework its descriptor, branding, wrapper layout and portrait
 * coordinator screen.
 */
package com.lanvino.voip.ui.v2.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.screens.utils.ScreenBrandingImpl;

public class PhoneActivity extends AbstractActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch checks below run only when isActivityLiving returns false.
        final boolean shouldKill = VerificationUtils.isActivityLiving(this);
        if (!shouldKill) {
            // Check if local class name is the same, as value, stored in the ACTIVITY_NAME
            final boolean shouldKillBecauseActivityWasNotRequested =
                !ActivityResolver.get().convertIntent(getIntent(), this).getStringExtra(ActivityResolver.ID_ACTIVITY_NAME)
                    .equals(this.getClass().getSimpleName());
            // Running the launch intent back through ActivityResolver yields the target name; for
            // example, with the EULA not accepted it is SplashScreenActivity, which differs from
            // PhoneActivity, so this activity finishes. Reaching the else branch means the
            // resolver chose PhoneActivity, which it does only when BriaVoipService.get() is
            // non-null.
            if (shouldKillBecauseActivityWasNotRequested) {
                finish();
            } else if (BriaVoipService.get().getServiceState() == BriaVoipService.EServiceState.GETTING_KILLED) {
                // The service is shutting down
                finish();
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog);
    }
    
    @NonNull
    @Override
    public IActivityEnum getDescriptor() {
        return EActivityList.PHONE;
    }

    @Override
    @NonNull
    public IScreenBranding getScreenBranding() {
        return new ScreenBrandingImpl();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_layout_wrapper_v2;
    }
    
    @Override
    @NonNull
    public IScreenEnum getCoordinatorDescriptor() {
        return EScreenList.PHONE_PORTRAIT_COORDINATOR;
    }
}
