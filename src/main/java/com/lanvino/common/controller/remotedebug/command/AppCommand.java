/*
 * Handles remote debug commands that start with "app": checking for an update, opening the app's
 * store page to update it, and exiting the app. providePattern builds the regular expression that
 * accepted commands must match, and execute dispatches on the tokens held in mCommandToExecute.
 * Actions that touch the UI or the app lifecycle are posted to the main thread through Threading.
 * The text response is sent directly from the calling method.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugConstants;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

/** Class implements handling messages begun with the word "App". */
public class AppCommand extends RemoteDebugCommand {
    /**
     * Each keyword appears both in the pattern and in the switch cases, so changing one constant
     * keeps matching and dispatch in step.
     */
    private static final String EXIT_COMMAND = "exit";
    private static final String UPDATE_COMMAND = "update";
    private static final String UPDATE_CHECK_COMMAND = "check";
    private static final String UPDATE_EXECUTE_COMMAND = "execute";

    /**
     * Format templates where %s becomes the running package name; the first targets an installed
     * store app, and the second is a web page used when nothing can open the first.
     */
    private static final String APP_MARKET_INTENT_URI = "market://details?id=%s";
    private static final String WEB_MARKET_INTENT_URI = "http://play.google.com/store/apps/details?id=%s";

    public AppCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // Accepts only "app update check", "app update execute" or "app exit", with any whitespace
        // between words; for example "app update  check" matches, while "app update" alone does
        // not.
        mPattern = "app\\s+(" + UPDATE_COMMAND + "\\s+(" + UPDATE_CHECK_COMMAND + "|" + UPDATE_EXECUTE_COMMAND + ")|" + EXIT_COMMAND + ")";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Index 1 holds the subcommand and, for update, index 2 holds the action; the default
        // branches only log, so an unmatched token gets no response.
        switch (mCommandToExecute[1]) {
            case UPDATE_COMMAND:
                switch (mCommandToExecute[2]) {
                    case UPDATE_CHECK_COMMAND:
                        handleUpdateCheckCommand();
                        break;
                    case UPDATE_EXECUTE_COMMAND:
                        handleUpdateExecuteCommand();
                        break;
                    default:
                        Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[2]);
                }
                break;
            case EXIT_COMMAND:
                handleExitCommand();
                break;
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
        }
    }

    private void handleUpdateCheckCommand() throws RemoteDebugException {
        // The update check result string is passed to the remote side unchanged.
        String updateAvailable = RemoteDebugUtils.checkBriaUpdate(mContext);
        mRemoteDebugController.sendResponse(updateAvailable);
    }

    private void handleUpdateExecuteCommand() throws RemoteDebugException {
        Runnable executeUpdate = new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // startActivity with the store-app URI throws ActivityNotFoundException when
                    // nothing can open it, and the same intent is then retried with the web URI.
                    try {
                        intent.setData(Uri.parse(String.format(APP_MARKET_INTENT_URI, mContext.getPackageName())));
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        intent.setData(Uri.parse(String.format(WEB_MARKET_INTENT_URI, mContext.getPackageName())));
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Unable to handle \"" + mHdaMessage.getContent() + "\" action: "
                            + e.getMessage());
                }
            }
        };
        Threading.executeOnMainThread(executeUpdate);

        // The "update initiated" text is fixed and does not reflect whether the store page
        // actually opened.
        String updateInit = RemoteDebugConstants.APP_NAME + " update initiated\n";
        mRemoteDebugController.sendResponse(updateInit);
    }

    private void handleExitCommand() throws RemoteDebugException {
        Runnable exitApp = new Runnable() {
            @Override
            public void run() {
                try {
                    // Throwables from appExit are caught so that a failure is logged instead of
                    // escaping the main-thread runnable.
                    mRemoteDebugController.appExit();
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Unable to handle user action: " + t.getMessage());
                }
            }
        };
        Threading.executeOnMainThread(exitApp);
        // As with update, the exit message is sent no matter how appExit fares.
        mRemoteDebugController.sendResponse("Exiting " + RemoteDebugConstants.APP_NAME + "\n");
    }
}
