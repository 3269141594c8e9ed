/*
 * Coordinates the phone screen's app-wide actions. It watches call state and the OtherSettings
 * group, and relays coordinated events from the base controller to the view as its own presenter
 * events. It also carries out sign-out, shutdown with an optional restart, startup verification
 * and strict-mode toggling. Listeners are attached in onCreate and removed in onDestroy, so events
 * reach the view only between those two calls. Sign-out and shutdown first check the call count:
 * while calls are active they fire CALL_DROP_DIALOG_REQUIRED with a Runnable that repeats the same
 * action, and they proceed only once no call remains.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.util.Pair;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;

import java.util.Set;

import net.hockeyapp.android.UpdateManager;

public class PhonePortraitCoordinatorPresenter extends AbstractPresenter implements ISettingsObserver {

    private static final String TAG = PhonePortraitCoordinatorPresenter.class.getSimpleName();

    /**
     * Delay in milliseconds added to the current wall-clock time when the restart alarm is set, so
     * the splash screen opens 2.5 seconds after shutDown schedules it.
     */
    private static final int RESTART_TIME = 2500;

    /**
     * Both callbacks let the base adapter run first, then tell the view when the call count is
     * zero. Successive updates while the count stays at zero each fire CALLS_DROPPED again.
     */
    private PhoneObserverAdapter mPhoneListener = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState) {
            super.onPhoneStateChanged(newPhoneState);
            if (mControllers.phone.getCallCount() == 0) {
                firePresenterEvent(Events.CALLS_DROPPED);
            }
        }

        @Override
        public void OnCallDataUpdated(final CallData cd) {
            super.OnCallDataUpdated(cd);
            if (mControllers.phone.getCallCount() == 0) {
                firePresenterEvent(Events.CALLS_DROPPED);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Only this group is observed, and onSettingsChanged then reacts to a single setting
        // within it.
        ESettingGroup[] groupsToObserve = {
                ESettingGroup.OtherSettings,
        };
        mObservables.phone.attachObserver(mPhoneListener);
        mControllers.settings.attachObserver(this, groupsToObserve);

        // Makes this presenter the receiver of onCoordinatedEvent. onDestroy clears it by passing
        // null.
        mControllers.base.setCoordinatedEventListener(this);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        if (changedSettings != null && changedSettings.contains(ESetting.UseNewWindowManager)) {
            boolean value = mControllers.settings.getBool(ESetting.UseNewWindowManager);
            // The restart flag is the inverse of the new value. If UseNewWindowManager becomes
            // false, shutDown(true) schedules a relaunch. If it becomes true, shutDown(false)
            // exits without one.
            shutDown(!value);
        }
    }

    @Override
    public void onCoordinatedEvent(int eventType, @Nullable Bundle eventData) {
        super.onCoordinatedEvent(eventType, eventData);
        switch (eventType) {
            case GlobalConstants.COORDINATED_RUNTIME_BRANDING:
                firePresenterEvent(Events.RUNTIME_BRANDING_INFO);
                break;

            case GlobalConstants.COORDINATED_SHUTTING_DOWN:
                firePresenterEvent(Events.SHUTTING_DOWN);
                break;
            // Any other event type is forwarded with the type and its data packed into a Pair. The
            // data part may be null.
            default:
                firePresenterEvent(Events.COORDINATED_EVENT, new Pair<>(eventType, eventData));
                break;
        }
    }

    public boolean isChatAllowed() {
        boolean imps = mControllers.settings.getBool(ESetting.FeatureImps);
        boolean presence = mControllers.settings.getBool(ESetting.ImPresence);
        boolean sms = mControllers.settings.getBool(ESetting.Sms);
        // Instant messaging must be on, plus presence or SMS. For example, imps true, presence
        // false and sms true gives true, while imps false gives false whatever the other two are.
        return imps && (presence || sms);
    }

    public boolean isLogOutAllowed() {
        // Starts from the GUI visibility of the logout item. Any value other than Hidden counts as
        // visible.
        boolean visibleLogout = false;
        EGuiVisibility logoutVisible = ClientConfig.get().getGuiVisibility("ProvisionLogout");
        if (logoutVisible != EGuiVisibility.Hidden) {
            visibleLogout = true;
        }
        boolean hasProvisioning = mControllers.settings.getBool(ESetting.FeatureProvisioning);
        boolean hasLoginOptions = mControllers.settings.getBool(ESetting.FeatureProvisioningLoginOptions);

        // The provisioning flags override the GUI result only when login options are on. With
        // login options off, the visibility-based value stands.
        if (hasProvisioning && hasLoginOptions) {
            // show Logout menu item if you have feature enabled and have login option
            visibleLogout = true;
        } else if (!hasProvisioning && hasLoginOptions) {
            // do not show Logout menu item if you don't have provisioning feature and you have provisioning login option
            visibleLogout = false;
        }

        // This setting wins over every earlier step. For example, a Hidden item with no
        // provisioning still returns true here.
        if (mControllers.settings.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
            visibleLogout = true;
        }
        return visibleLogout;
    }


    public boolean isClearDataAllowed() {
        boolean runtimeBranding = mControllers.settings.getBool(ESetting.FeatureRuntimeBranding);
        boolean loggedIn = mControllers.provisioning.getLoginState() == EProvisioningLoginState.LoggedIn;
        // Debug mode alone is enough. Otherwise both runtime branding and a LoggedIn provisioning
        // state are needed.
        return (runtimeBranding && loggedIn) || ClientConfig.get().isDebugMode();
    }

    @Nullable
    public IScreenEnum verifyComponents(@NonNull Activity activity, @NonNull @Size(3) IScreenEnum[] possibleEndScreens) {
        // Handed to the license check so that it can end the app without a restart. When it runs
        // is decided inside checkLicense.
        Runnable killer = new Runnable() {
            @Override
            public void run() {
                shutDown(false);
            }
        };

        boolean licenseValid = VerificationUtils.checkLicense(
                activity,
                R.string.tMainActivityLicenceExpired,
                R.string.tMainActivityTrialExpired,
                killer
        );

        IScreenEnum nextScreen = null;

        // With an invalid license, the remaining checks are skipped and null is returned.
        if (!licenseValid) {
            Log.e(TAG, "onCreate: License invalid");
        } else {
            boolean billingAllowed = VerificationUtils.checkBilling(activity);
            debug("Billing allowed: " + billingAllowed);

            boolean callGrabbed = VerificationUtils.checkCallGrab(activity, R.string.tGrabNativeCallPrompt);
            debug("Call grab possible: "+callGrabbed);

            // The Play Services check runs only when the push feature is on. Its result is only
            // logged.
            if (mControllers.settings.getBool(ESetting.FeaturePush)) {
                boolean gcmAllowed = mControllers.push.checkPlayServices(activity);
                debug("GCM allowed: " + gcmAllowed);
            }

            // Only the crash check's result is returned. The billing, call-grab and push results
            // above are just logged.
            nextScreen = VerificationUtils.checkCrashes(activity, possibleEndScreens);

            debug("Next screen: " + nextScreen.name() + ", not using it yet..");
        }

        return nextScreen;
    }
    
    /**
     * Uses Controllers.get() rather than the presenter's mControllers. The ssm cancel is guarded
     * by isDestroyed, so it is skipped once the controllers are gone. The update manager is
     * unregistered only for trial licenses with the HockeyApp setting on.
     */
    public void detachComponents() {
        
        boolean isHockeyAppFeature = Controllers.get().settings.hockeyAppEnabled();
        boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
        if (isHockeyAppFeature && isTrial) {
            UpdateManager.unregister();
        }

        if (!Controllers.isDestroyed())
            Controllers.get().ssm.cancelAllOperations();
        
    }


    /**
     * The Runnable given with CALL_DROP_DIALOG_REQUIRED calls signOut again, so the call-count
     * check repeats before any logout happens.
     */
    public void signOut() {
        // See if there's a call in progress, ask to drop it if so
        if (mControllers.phone.getCallCount() != 0) {
            firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED, new Runnable() {
                @Override
                public void run() {
                    signOut();
                }
            });
        } else {
            boolean hasFeatureX = mControllers.settings.getBool(ESetting.FeatureX);
            // When FeatureX is off and provisioning is marked as one-time, provisioning is
            // switched back on before logging out.
            if (!hasFeatureX && mControllers.settings.getBool(ESetting.FeatureProvisioningOnce)) {
                mControllers.settings.set(ESetting.FeatureProvisioning, true);
            }
            // The skipped-login flag is reset before logOut, and LOGGED_OUT is fired only after
            // both calls.
            mControllers.provisioning.setSkippedLogin(false);
            mControllers.provisioning.logOut();
            firePresenterEvent(Events.LOGGED_OUT);
        }
    }


    /**
     * Uses the same retry pattern as signOut. The final restart flag is captured by the Runnable,
     * so a retried call keeps the original choice.
     */
    public void shutDown(final boolean restart) {
        // If any call in progress, try to drop them first
        if (mControllers.phone.getCallCount() != 0) {

            firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED, new Runnable() {
                @Override
                public void run() {
                    shutDown(restart);
                }
            });
        } else {

            if (restart) {
                AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getContext(), SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A fixed request code taken from the class name's hash, together with
                // FLAG_CANCEL_CURRENT, means that repeated restart requests replace the earlier
                // PendingIntent rather than adding another.
                int intentId = SplashScreenActivity.class.getSimpleName().hashCode();
                PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // An RTC alarm fires at wall-clock time and does not wake the device if it is
                // asleep.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_TIME, pendingIntent);
            }

            // Without a running service, only the restart alarm (if any) is left; no shutdown
            // event is sent and no activity is finished.
            if (BriaVoipService.get() != null) {
                if (!Observables.isDestroyed()) {
                    mObservables.appShutdown.sendShutdownEvent();
                }
                // As the old UI's exit: the activity finishes before the service stops, so that
                // nothing is left queued for its screens against the stopped controllers.
                if (getCurrentActivity() != null) {
                    getCurrentActivity().finish();
                }

                BriaVoipService.get().killService();
            }
        }
    }

    /**
     * Flips the ClientConfig strict-mode state. Enabling it passes the listed activity classes.
     */
    public void toggleStrictMode() {
        if (!ClientConfig.get().isStrictMode()) {
            Log.i(TAG, "Strict mode turning on...");
            ClientConfig.get().enableStrictMode(
                    PhoneActivity.class,
                    SplashScreenActivity.class,
                    CallActivity.class
                    /* TODO: Add other activities? */);
        } else {
            Log.i(TAG, "Strict mode turning off...");
            ClientConfig.get().disableStrictMode();
        }
    }

    /**
     * Hangs up every call. It does nothing once the controllers have been destroyed.
     */
    public void dropCalls() {
        if (!Controllers.isDestroyed())
            Controllers.get().phone.hangupAll();
    }

    /**
     * Undoes the three registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mObservables.phone.detachObserver(mPhoneListener);
        mControllers.settings.detachObserver(this);

        mControllers.base.setCoordinatedEventListener(null);
    }

    /**
     * COORDINATED_EVENT carries a Pair of type and data, and CALL_DROP_DIALOG_REQUIRED carries the
     * retry Runnable. The others are fired without data, and INTENT_CALL_ATTEMPT is never fired in
     * this class.
     */
    public enum Events implements IPresenterEventTypeEnum {
        COORDINATED_EVENT, CALL_DROP_DIALOG_REQUIRED, CALLS_DROPPED, RUNTIME_BRANDING_INFO, SHUTTING_DOWN, LOGGED_OUT, INTENT_CALL_ATTEMPT;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }
}
