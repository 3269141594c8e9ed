package com.lanvino.voip.ui.v2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.v2.provisioning.activities.LoginActivity;

/**
 * Singleton class, which computes proper activity to start from
 * currently working activity
 */
public final class ActivityResolver {
    /**
     * Extra key holding the simple class name of the chosen activity. PhoneActivity compares it
     * with its own name.
     */
    public static final String ID_ACTIVITY_NAME = "ACTIVITY_NAME";

    private static ActivityResolver mInstance;
    private static final Object mInitializerLock = new Object();

    /**
     * Gets the singleton instance.
     * @return The {@link ActivityResolver} instance.
     */
    public static ActivityResolver get() {
        // Created lazily under a lock. The second null check stops two threads that both saw null
        // from creating separate instances.
        if (mInstance == null){
            synchronized (mInitializerLock){
                if (mInstance == null){
                    mInstance = new ActivityResolver();
                }
            }
        }
        return mInstance;
    }

    private ActivityResolver(){}

    /**
     * Convert source intent into an intent targeting the proper activity.
     * @return {@link android.content.Intent} Converted intent.
     */
    public Intent convertIntent(@NonNull Intent sourceIntent, @NonNull Context context) {
        Class<? extends Activity> destinationActivity;
        // Checked before any settings are read, because the branch below calls Controllers.get().
        // If any manager is unavailable, the app goes through the splash screen.
        if (BriaVoipService.get() == null || Controllers.isDestroyed() || Observables.isDestroyed() || Orion.isUnavailable()) {
            // If some manager(s) is/are not initialized, start from the splash screen.
            destinationActivity = SplashScreenActivity.class;
        } else {
            boolean eulaNotAccepted = !Controllers.get().settings.getBool(ESetting.EulaAccepted);
            final boolean provisionEnabled = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
            final boolean notLoggedIn = Controllers.get().provisioning.getLoginState() != EProvisioningLoginState.LoggedIn;

            // An unaccepted EULA outranks provisioning: the splash screen comes before login.
            if (eulaNotAccepted) {
                destinationActivity = SplashScreenActivity.class;
            } else if (provisionEnabled && notLoggedIn) {
                // Provisioning feature is enabled but user is not logged in yet
                destinationActivity = LoginActivity.class;
            } else {
                destinationActivity = PhoneActivity.class;
            }
        }

        // Create target intent
        Intent targetIntent = new Intent(context, destinationActivity);
        // Action, data and extras are copied so the target gets the same request. ID_ACTIVITY_NAME
        // is put last, so it replaces any same-named extra from the source.
        targetIntent.setAction(sourceIntent.getAction());
        targetIntent.setData(sourceIntent.getData());
        if (sourceIntent.getExtras() != null) {
            targetIntent.putExtras(sourceIntent.getExtras());
        }
        targetIntent.putExtra(ID_ACTIVITY_NAME, destinationActivity.getSimpleName());

        return targetIntent;
    }
}
