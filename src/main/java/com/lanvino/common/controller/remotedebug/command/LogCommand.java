/*
 * Handles the remote-debug "log" command. It can send the simplified log, send the call history
 * with recorded calls, switch verbose logging, stream every log file, or build and send a log
 * package. execute() applies a logging gate first and then dispatches on mCommandToExecute, with
 * element 1 holding the first word and element 2 the action after "advanced". All output goes back
 * through mRemoteDebugController.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.util.List;

public class LogCommand extends RemoteDebugCommand {
    
	private static final String VIEW_COMMAND = "view";
	private static final String ENABLE_COMMAND = "enable";
	private static final String SEND_COMMAND = "send";
	private static final String DISABLE_COMMAND = "disable";
	private static final String CALLLOG_COMMAND = "calllog";
	private static final String ADVANCED_COMMAND = "advanced";
	private static final String SIMPLIFIED_COMMAND = "simplified";


	public LogCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController)
	{
		super(controller, context, remoteDebugController);
	}

	@Override
	protected void providePattern()
	{
		// Accepts "log simplified", "log calllog", or "log advanced" followed by enable, disable,
		// view or send; the nested group ties the action to advanced.
		mPattern = "log\\s+("+SIMPLIFIED_COMMAND+"|"+CALLLOG_COMMAND+"|" + ADVANCED_COMMAND + "\\s+(" + ENABLE_COMMAND + "|" + DISABLE_COMMAND + "|"
				+ VIEW_COMMAND + "|" + SEND_COMMAND + "))";
	}

	@Override
	public void execute() throws RemoteDebugException
	{
		// When the Utils build check is true and logging is off, every subcommand except calllog
		// gets only "Logging disabled"; calllog is exempt from this gate.
		if (Utils.isGoodDynamicsBuild() && !AndroidLog.isLoggingEnabled() && !mCommandToExecute[1].equals(CALLLOG_COMMAND)) {
			mRemoteDebugController.sendResponse("Logging disabled\n");
		} else {
			switch (mCommandToExecute[1]) {
				case SIMPLIFIED_COMMAND:
					handleLogSimplified();
					break;
				case CALLLOG_COMMAND:
					handleLogCallLog();
					break;
				case ADVANCED_COMMAND:
					// The pattern lets only one of the four actions follow advanced, so each
					// matched action has a case here.
					switch (mCommandToExecute[2]) {
						case ENABLE_COMMAND:
							handleLogAdvancedEnable(true);
							break;
						case DISABLE_COMMAND:
							handleLogAdvancedEnable(false);
							break;
						case VIEW_COMMAND:
							handleLogAdvancedView();
							break;
						case SEND_COMMAND:
							handleLogAdvancedSend();
							break;
					}
					break;
			}
		}
	}

	private void handleLogSimplified() throws RemoteDebugException
	{
		RemoteDebugUtils.readFile(mRemoteDebugController, Log.getSimplifiedFilePath());		
		
	}

	private void handleLogCallLog() throws RemoteDebugException
	{
		// Call history and the list of recorded calls go out together in one response.
		String callLog = RemoteDebugUtils.callHistoryString(mController);
		callLog += RemoteDebugUtils.listOfRecordedCallsString();
		mRemoteDebugController.sendResponse(callLog);
	}

	private void handleLogAdvancedEnable(boolean enable) throws RemoteDebugException
	{
		// Stores the choice in the VerboseLogging setting, then confirms it with "Advanced log
		// enabled" or "Advanced log disabled".
		mController.getSettingsCtrl().getEvents().set(ESetting.VerboseLogging, enable);
		mRemoteDebugController.sendResponse(String.format("Advanced log %s\n", enable ? "enabled" : "disabled"));
	}

	private void handleLogAdvancedView() throws RemoteDebugException
	{
		StringBuilder sb = new StringBuilder();
        for (String fileName : Log.getFileList()) {
            // Outside builds where the Utils check is true, the names from Log.getFileList() are
            // joined to Log.getDirectory() with the platform separator to form full paths.
            if (!Utils.isGoodDynamicsBuild()) {
                fileName = Log.getDirectory() + File.separatorChar + fileName;
            }
            sb.append("------------------- Content of ").append(fileName).append(" ---------------------------\n");
            // Each file's header goes out as its own response before readFile streams the content,
            // and the builder is then reset for the next file.
            mRemoteDebugController.sendResponse(sb.toString());
            RemoteDebugUtils.readFile(mRemoteDebugController, fileName);
            sb = new StringBuilder();
        }

        mRemoteDebugController.sendResponse(sb.toString());
	}

    private void handleLogAdvancedSend()
	{
        // Runs on the main thread: it first writes general, network, settings, provisioning and
        // account details into the logs, then closes both log files, then sends.
        Runnable sendLogsTask = new Runnable() {
            @Override
            public void run()
            {
                //append some data to simplified.log first
                LogUtils.logGeneralInfo();
                LogUtils.logBaseNetworkInfo();
                LogUtils.logAppSettingsToSimplifiedClientLog();
                mRemoteDebugController.logSettingsToLog();
                mController.getProvisioningCtrl().getEvents().logLastProvisioningResponse();

                List<Account> accounts = mController.getAccountsCtrl().getEvents().getAccounts();
                LogUtils.logAllAccounts(accounts);

                // create and send log file
                Account acc = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
                // Without a primary account, SendLog gets the fallback values "default" and
                // "domain".
                String primeAcUserName = (acc == null ? "default" : acc.getStr(EAccSetting.UserName));
                String primeAcDomain = (acc == null ? "domain" : acc.getStr(EAccSetting.Domain));
                String userAgent = mController.getSettingsCtrl().getEvents().getStr(ESetting.HttpUserAgent);
                SendLog sendLog = new SendLog(primeAcUserName, primeAcDomain, userAgent, false, false);
                sendLog.setObserver(mRemoteDebugController);

                // Closing comes after all the log writes above and right before sendLog(); that
                // order is kept here.
                Log.closeFile();
                Log.closeSimplifiedFile();

                sendLog.sendLog();
                try {
                    mRemoteDebugController.sendResponse("Logs have been sent\n");
                } catch (RemoteDebugException e) {
                    Log.w(LOG_TAG, "", e);
                }
            }
        };
        Threading.executeOnMainThread(sendLogsTask);
	}
}
