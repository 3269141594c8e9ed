/*
 * Builds and shows a rating prompt whose wording and buttons depend on marketOnly: true gives a
 * store-only prompt, and false adds a second button that opens a forum page in the browser. The
 * dialog view is assembled in code as a vertical LinearLayout holding one message and the buttons,
 * and every button closes the dialog from its own click listener. Choosing to rate, or never to be
 * asked again, stores the current full version under ESetting.AppVersionRated, while "remind me
 * later" stores nothing. Display goes through the dialog controller instead of calling
 * Dialog.show() directly.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

/**
 * Creates dialog for rating the application. Dialog either asks for an official store review
 * or additionally invites user to give the feedback on app forum.
 */
public class ApplicationRater {

    private static final String TAG = ApplicationRater.class.getSimpleName();

    /**
     * The controllers are read once and captured by the click listeners below; either may be null,
     * in which case rating choices are not saved or the dialog is never shown.
     */
    public static void showRateDialog(final Context context, boolean marketOnly) {
        final ISettingsCtrlActions settings = Controllers.get().settings;
        final IDialogCtrlActions dialogs = Controllers.get().dialog;
        final Dialog dialog = new Dialog(context, R.style.AccountsDialogTheme);
        final String appName = Utils.getApplicationName();
        final String packageName = Utils.getPackageName();
        final String question = context.getResources().getString(marketOnly ? R.string.tHappyWith : R.string.tAreYouEnjoying);
        // For a question string Q and application name N the title reads "Q N?".
        dialog.setTitle(question + " " + appName + "?");
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(context);
        final String raterMessage = context.getResources().getString(marketOnly ? R.string.tRaterMessage : R.string.tRaterMessage2);
        // The message is the resource text, a space, the app name and a period, e.g. "M N." for
        // message M and name N.
        tv.setText(String.format("%s %s.", raterMessage, appName));
        tv.setWidth(350);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(4, 4, 4, 4);
        ll.addView(tv);

        Button b1 = new Button(context);
        b1.setText(context.getResources().getString(marketOnly ? R.string.tRateItNow : R.string.tEnjoyingApp));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate app
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No application found to open the store page.");
                }
                dialog.dismiss();
                // The version is stored even when the store page could not be opened, because this
                // runs after the try block whatever its outcome.
                if (settings != null) {
                    String curr_version = Utils.getFullVersion();
                    settings.set(ESetting.AppVersionRated, curr_version);
                    Log.i(TAG, "The version " + curr_version + " of " + appName + " is to be rated by user.");
                }
            }
        });
        ll.addView(b1);

        // The forum button exists only in the non-market variant, so a market-only prompt offers
        // exactly rate, don't-ask and remind.
        if (!marketOnly) {
            Button b1a = new Button(context);
            b1a.setText(context.getResources().getString(R.string.tNotEnjoyingApp));
            b1a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Comment on apps forum
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/viewforum.php?f=32")));
                    dialog.dismiss();
                }
            });
            ll.addView(b1a);
        }

        Button b2 = new Button(context);
        b2.setText(context.getResources().getString(R.string.tRemindMeLater));
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button b3 = new Button(context);
        b3.setText(context.getResources().getString(R.string.tDontAskMeAgain));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither rate nor comment of this version, set it to skip.
                if (settings != null) {
                    String curr_version = Utils.getFullVersion();
                    settings.set(ESetting.AppVersionRated, curr_version);
                    Log.i(TAG, "User decided not rate this version " + curr_version + " of " + appName + ".");
                }
                dialog.dismiss();
            }
        });

        // b3 is added before b2, so "Don't ask me again" sits above "Remind me later" even though
        // it was created second.
        ll.addView(b3);
        ll.addView(b2);

        dialog.setContentView(ll);
        // With a null dialog controller the dialog is built but never shown; any exception thrown
        // while showing is caught and logged so the caller is not interrupted.
        if (dialogs != null) {
            try {
                dialogs.show(dialog);
            } catch (Exception e) {
                Log.w(TAG, "There was a problem with showing the dialog. Controller = null or MainActivity = null");
            }
        }
    }
}
