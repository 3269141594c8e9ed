/*
 * Handles the remote-debug "init" command in two steps: "start" records the message's reference id
 * and shows it in a status line, and "joined N" starts a connection timer with N and reports the
 * connected status. Both status updates are posted to the main thread through Threading.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

public class InitCommand extends RemoteDebugCommand {

	public InitCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController)
	{
		super(controller, context, remoteDebugController);
	}

	@Override
	protected void providePattern()
	{
		// The joined form needs a whole number after it, read below as element 2.
		mPattern = "init\\s+(start|joined\\s+\\d+)";
	}

	@Override
	public void execute()
	{
		if(mCommandToExecute[1].equals("start")) {
		    // Final so the Runnable can capture it; the id is stored on the controller before the
		    // status update is queued.
		    final String refId = mHdaMessage.getRefId();
            mRemoteDebugController.setLastReferenceId(refId);

            Threading.executeOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mRemoteDebugController.statusChanged(new RemoteDebugStatusMessage(
                            String.format(Utils.getResourceString("tRemoteDebugReferenceNumber"), refId),
                            false), EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE);
                }
            });
		} else if (mCommandToExecute[1].equals("joined")) {
		    // \d+ guarantees digits, but a number too large for an int makes Integer.valueOf throw
		    // NumberFormatException.
		    int connecitionTimeout = Integer.valueOf(mCommandToExecute[2]);
			mRemoteDebugController.startConnectionTimer(connecitionTimeout);
			Runnable updateStatus = new Runnable() {
				@Override
				public void run() {
					RemoteDebugStatusMessage message = new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugIsConnected"),
							true);
					mRemoteDebugController.statusChanged(message, EHdaConnectionStatus.CONNECTED_TO_CONSOLE);
				}
			};
			Threading.executeOnMainThread(updateStatus);
		}
	}
}
