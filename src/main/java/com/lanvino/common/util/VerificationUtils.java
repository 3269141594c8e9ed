/*
 * Runs the checks an app makes at startup and reports whether the caller may move on. It checks
 * trial license expiry, shows pending billing notifications, processes crash reports and picks the
 * first screen, tests whether an activity is still alive, and offers to move a native call to
 * VoIP. Each public method returns a boolean or a screen so the caller can choose its next step;
 * several also show a dialog whose buttons act later. The methods share no fields of their own and
 * read and change app state only through the Controllers.get() and Observables.get() singletons.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.BillingObserverAdapter;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.IScreenEnum;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * This class contains  various checks that needs to be done/performed
 * at application start.
 * 
 */
public class VerificationUtils
{
    private static final String TAG = VerificationUtils.class.getSimpleName();

    /**
     * Builds the billing notification dialog; closing it optionally suppresses
     * further notifications of the same type.
     */
    private static Dialog createBillingDialog(@NonNull Context context,
                                              @Nullable BillingNotification notification)
    {

        // The dialog is not cancelable, so the close button wired below is the only way the user
        // can dismiss it.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.billing_notification_p);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.billing_notification_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checkbox is looked up when the button is clicked, so its state at that
                // moment decides whether notifications are suppressed.
                CheckBox suppressWarningsCheckBox = (CheckBox) dialog.findViewById(
                        R.id.billing_notification_suppress_checkbox);

                // Suppression needs both a notification and a checked box; it is keyed by the
                // notification's type, so later notifications of the same type are suppressed
                // rather than just this one.
                if (null != notification && suppressWarningsCheckBox.isChecked())
                {
                    Controllers.get().billing.supressNotifications(notification.getNotificationType(), true);
                }

                // The dialog is dismissed whether or not suppression was requested.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * @return TRUE if 1) billing is disabled in app 2) billing is unsupported 3) there is
     *         no notification to show to user FALSE if notification to show was found.
     */
    @CheckResult
    private static boolean showBillingNotification(@NonNull Context context)
    {
        // A null result means nothing is pending, and the method returns false without building a
        // dialog.
        BillingNotification notification = Controllers.get().billing.getPendingNotification();

        if (null != notification) // if there is something important to notify user about
        {
            Dialog dialog = createBillingDialog(context, notification);

            // set dialog title
            dialog.setTitle(getBillingDialogTitle(notification));

            TextView defaultMessageHolder = (TextView) dialog
                    .findViewById(R.id.billing_notification_default_message);

            // Only two notification types have a built-in message; for any other type this is
            // empty and the default message view is hidden.
            String messageString = getBillingDefaultMessage(context, notification);

            if (TextUtils.isEmpty(messageString) == false)
            {
                defaultMessageHolder.setVisibility(View.VISIBLE);
                defaultMessageHolder.setText(messageString);
            }
            else
            {
                defaultMessageHolder.setVisibility(View.GONE);
            }

            TextView customMessageHolder = (TextView) dialog
                    .findViewById(R.id.billing_notification_custom_message);

            // The notification's own text is shown separately, so a notification can show the
            // built-in message, its own message, both or neither.
            messageString = notification.getMessage();

            if (TextUtils.isEmpty(messageString) == false)
            {
                customMessageHolder.setVisibility(View.VISIBLE);
                customMessageHolder.setText(messageString);
            }
            else
            {
                customMessageHolder.setVisibility(View.GONE);
            }

            // True is returned only after show() succeeds; if showing throws, the error is logged
            // and control falls through to return false.
            try
            {
                dialog.show();
                return true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "What could possibly fail here?!", e);
            }
        }

        return false;
    }

    private static int getBillingDialogTitle(BillingNotification notification)
    {
        // Stays -1 if the severity is none of the three handled cases.
        int titleResId = -1;

        switch (notification.getNotificationType().getSeverity())
        {
            case Info:
                titleResId = R.string.tBillingInfoTitle;
                break;

            case Warning:
                titleResId = R.string.tBillingWarningTitle;
                break;

            case Error:
                titleResId = R.string.tBillingErrorTitle;
                break;
        }
        return titleResId;
    }

    private static String getBillingDefaultMessage(@NonNull Context context, @NonNull BillingNotification notification)
    {
        // Starts empty so the caller can hide its message view for types that have no built-in
        // text.
        String defaultMessage = "";

        switch (notification.getNotificationType())
        {
            case GoogleBillingNotSupported:
                defaultMessage = context.getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
                break;

            case GoogleCouldNotRestoreTransactions:
                defaultMessage = context.getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
                break;

            default:
                break;
        }
        return defaultMessage;
    }

    /**
     * Check license and alert user, and ask them to shut down the app
     * if check fails (trial expired)
     * 
     * @param context
     *            Activity context
     * @param titleId
     *            Text ID for the alert title
     * @param messageId
     *            Text ID for the alert message
     * @param appKiller
     *            Interface reference that shuts down app when user
     *            confirms that
     */
    public static boolean checkLicense(@NonNull Context context, @StringRes int titleId, @StringRes int messageId,
                                       @NonNull final Runnable appKiller)
    {
        boolean bTrial = false;
        boolean bExpired = false;

        // Builds that report a brand name in this list skip the expiry check entirely and are
        // always treated as valid.
        final List<String> notLicensed = Arrays.asList(new String[]{"USArmy", "Cricket"});

        EBaseLicenseType baseLicense = LicenseUtil.getAppBaseLicenseType();
        bTrial = (baseLicense == EBaseLicenseType.eTrial);

        if (bTrial && !notLicensed.contains(Utils.getBrandName()))
        {
            try
            {
                // Parse given build date and add the given number of days to it
                String sBuildDate = Utils.getBuildDate();

                // The build date is read by fixed positions: year from characters 0 to 3, month
                // from 5 and 6, day from 8 and 9, so characters 4 and 7 are separators and the
                // string needs at least 10 characters.
                int nYear = Integer.parseInt(sBuildDate.substring(0, 4));
                int nMonth = Integer.parseInt(sBuildDate.substring(5, 7));
                int nDay = Integer.parseInt(sBuildDate.substring(8, 10));

                Calendar calendar = new GregorianCalendar();
                // The current time is taken before the calendar is moved to the build date,
                // because set() below overwrites the calendar's fields.
                Date curDate = calendar.getTime();
                // Calendar months are zero-based, so a parsed month of 3 is passed as 2.
                calendar.set(nYear, nMonth - 1, nDay, 0, 0, 0);

                // Trial Days setting
                int nDays = Integer.parseInt(Controllers.get().settings.getStr(ESetting.TrialDays));
                // Moves the calendar forward by the TrialDays setting; with a value of 30 the
                // trial expires at midnight 30 days after the build date.
                calendar.add(Calendar.DATE, nDays);

                Date expDate = calendar.getTime();

                // Only a current time strictly after the expiry moment counts as expired.
                if (curDate.after(expDate))
                {
                    bExpired = true;

                    String title = context.getString(titleId);
                    // The message resource is used as a format string, with the vendor name
                    // filling its placeholder.
                    String msg = String.format(context.getString(messageId),
                                               Utils.getVendorName());

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    // The alert cannot be cancelled and has only OK, which runs appKiller, so an
                    // expired trial cannot be dismissed back into the app.
                    dialog.setTitle(title).setMessage(msg)
                            .setCancelable(false)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    appKiller.run();
                                }
                            })
                            .show();
                    // Returns false as soon as the dialog is shown; the user's tap runs appKiller
                    // later, after this method has returned.
                    return false;
                }
            }
            catch (Exception e)
            {
                // A bad build date, a non-numeric TrialDays value or any other failure is logged,
                // and bExpired stays false, so the method returns true.
                Log.e(TAG, "Exception", e);
            }
        }
        Log.d(TAG, "checkLicense(): valid = " + !bExpired);
        return !bExpired;
    }

    /**
     * @param context
     *            Activity context
     */
    public static boolean checkBilling(@NonNull Context context)
    {
        // True tells the caller it may go on to the main activity; it becomes false only when a
        // billing dialog is shown right now.
        boolean mainActivityNext = true;
        if (BillingUtils.isBillingAvailable())
        {
            final Context finalContext = context;
            // Shows a dialog for notifications that become pending later, using the context
            // captured here.
            IBillingCtrlObserver tBillingObs = new BillingObserverAdapter()
            {
                @Override
                public void onBillingNotificationPending()
                {
                    super.onBillingNotificationPending();
                    showBillingNotification(finalContext);
                }
            };

            // The observer is attached before the immediate check, so notifications that arrive
            // after this call also produce a dialog; this method never detaches it.
            Observables.get().billing.attachObserver(tBillingObs);
            if (showBillingNotification(context))
            {
                mainActivityNext = false;
            }
        }
        return mainActivityNext;
    }

    /**
     * Check for unprocessed crash reports for this app, and process them if any.
     * Auto send unless this is a debug build or the crash dialog feature is enabled.
     * 
     * @param activity
     */
    @NonNull
    public static IScreenEnum checkCrashes(@NonNull final Activity activity, @NonNull @Size(value = 3) IScreenEnum[] theScreenSchema)
    {
        // The HockeyApp flag and public id are read once and drive update registration and crash
        // handling below.
        boolean bHockeyApp = Controllers.get().settings.hockeyAppEnabled();
        String sHockeyAppId = Controllers.get().settings.getStr(ESetting.HockeyAppPublicId);

        EBaseLicenseType baseLicense = LicenseUtil.getAppBaseLicenseType();
        boolean bTrial = (baseLicense == EBaseLicenseType.eTrial);
        boolean bEclipse = Utils.isEclipse();

        // Update checks are registered only when HockeyApp is enabled, the base license is trial,
        // and Utils.isEclipse() is false.
        if (bHockeyApp && bTrial && !bEclipse)
        {
            UpdateManager.register(activity, sHockeyAppId);
        }

        if (bHockeyApp)
        {
            // CrashManager.hasStackTraces takes a weak reference, so the application context is
            // wrapped instead of the activity.
            WeakReference<Context> weakContext = new WeakReference<Context>(activity.getApplicationContext());
            int stackTraceCount = CrashManager.hasStackTraces(weakContext);

            if (stackTraceCount > 0)
            {
                // CrashManager.execute runs only when stored stack traces exist, and the listener
                // decides whether to upload them automatically.
                CrashManager.execute(activity, new CrashManagerListener()
                {
                    @Override
                    public boolean shouldAutoUploadCrashes()
                    {
                        Log.d(TAG, "shouldAutoUploadCrashes() called");
                        boolean bCrashDialog = Controllers.get().settings.getBool(ESetting.FeatureCrashDialog);
                        // Uploads are automatic only when the crash dialog feature is off and the
                        // build is not a debug build.
                        return (!bCrashDialog && !Utils.isDebug());
                    }
                });
            }

            // Native dump files are handled whenever HockeyApp is enabled, whether or not Java
            // stack traces were found.
            NativeCrashManager.handleDumpFiles(sHockeyAppId);
        }

        // With provisioning on this stays false, and the license check is skipped.
        boolean licenseOrProvisioning = false;
        boolean provisioning =  Controllers.get().settings.getBool(ESetting.FeatureProvisioning);

        if (!provisioning)
        {
            licenseOrProvisioning = Controllers.get().license.isLicensed();
        }

        IScreenEnum firstScreen = null;

        // Screen choice: index 0 when there is no provisioning and no license; index 1 when
        // licensed without provisioning and with zero accounts; otherwise index 0, or index 2
        // after a recorded crash while HockeyApp is disabled. For example, with provisioning on,
        // license and account count are never checked.
        if (!licenseOrProvisioning && !provisioning)
        {
            // Unlicensed and no provisioning
            firstScreen = theScreenSchema[0];
        }
        else if (!provisioning && Controllers.get().accounts.getAccountsSize() == 0)
        {
            // accountless
            firstScreen = theScreenSchema[1];
        }
        else
        {
            // check if app has crashed before or not
            boolean crashed = CpcExceptionHandler.checkIfCrashedAndResetStatus();
            if (crashed)
            {
                // The crash analytics event is recorded before the screen is chosen, whether or
                // not HockeyApp is enabled.
                Controllers.get().analytics
                        .collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
            	// The crash screen is returned only when HockeyApp is disabled; with HockeyApp on,
            	// a crash still leads to index 0.
            	if ( Controllers.get().settings.hockeyAppEnabled() == false )
                    return theScreenSchema[2];
            }
            firstScreen = theScreenSchema[0];
        }
        return firstScreen;
    }

    /**
     * Check if activity was killed or being killed by user
     * 
     * @param activity
     * @return false if activity is being or already killed, true otherwise.
     */
    public static boolean isActivityLiving(@NonNull Activity activity)
    {
        // Activity.isDestroyed() exists only from API 17, so on older versions only isFinishing()
        // decides the result.
        final boolean isDestroyed = Build.VERSION.SDK_INT >= 17 ? activity.isDestroyed() : false;

        if (activity.isFinishing() || isDestroyed)
        {
            // Both outcomes are logged with the activity's hash code in hex so separate instances
            // can be told apart in the log.
            Log.e(TAG, "isActivityLiving(" + Integer.toHexString(activity.hashCode()) + ") : no");
            return false;
        }

        Log.e(TAG, "isActivityLiving(" + Integer.toHexString(activity.hashCode()) + ") : yes");
        return true;
    }

    /**
     * @param context
     *            Activity context
     * @param grabNativeCallPrompt
     *            Text ID for call grab prompt
     */
    public static boolean checkCallGrab(@NonNull Context context, @StringRes int grabNativeCallPrompt)
    {
        // The method returns true only when the grab prompt was actually shown.
        boolean bShown = false;
        final Account account = Controllers.get().accounts.getPrimaryAccount();
        // Without a primary account there is nothing to move the call to, so the method returns
        // false without reading any settings.
        if (null == account)
        {
            Log.e(TAG, "No valid primary account!");
            return bShown;
        }

        boolean enableGrab = false;
        // When settings.genbandEnabled() is true the grab flag comes from the primary account's
        // settings; otherwise it comes from the global GrabCallEnabled setting.
        if ( Controllers.get().settings.genbandEnabled() )
            enableGrab = account.getBool(EAccSetting.GenbandAccGrabCallEnabled);
        else
            enableGrab = Controllers.get().settings.getBool(ESetting.GrabCallEnabled);

        // The prompt setting must be on as well, so grabbing can be enabled while the prompt stays
        // off.
        if (enableGrab && Controllers.get().settings.getBool(ESetting.GrabCallPrompt))
        {
            // The account must be able to make a call and the phone controller must be idle, so no
            // VoIP call is in progress.
            if (Controllers.get().accounts.accountCanMakeCall(account) &&
                    Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle)
            {
                if (Controllers.get().phone.isNativeCallInProgress())
                {
                    final TelephonyManager telManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    // getNetworkOperator gives the numeric MCC plus MNC code of the current
                    // network; it is compared with the NetworkOperatorNumericName setting.
                    final String operator = telManager.getNetworkOperator();
                    final String operatorFromSettings = Controllers.get().settings
                            .getStr(ESetting.NetworkOperatorNumericName);

                    // The prompt appears only when both codes are non-empty and equal, so an empty
                    // setting or an unknown network never shows it.
                    if (!TextUtils.isEmpty(operator) && !TextUtils.isEmpty(operatorFromSettings)
                            && operator.equals(operatorFromSettings))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog callGrabDialog = builder
                                .setMessage(
                                        LocalString.getBrandedString(context
                                                .getString(grabNativeCallPrompt)))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    // Yes dismisses the dialog and asks the phone controller to
                                    // push the native call to VoIP on the account named by its
                                    // Nickname.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Controllers.get().phone.pushToVoIP(account
                                                .getStr(EAccSetting.Nickname));
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

                        // The dialog is shown right away; the method reports true without waiting
                        // for the user's answer.
                        callGrabDialog.show();
                        bShown = true;
                    }
                }
            }
        }
        return bShown;
    }
}
