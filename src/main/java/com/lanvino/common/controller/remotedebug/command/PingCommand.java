/*
 * Binds the console text "ping" to one call on the remote debug controller, handing the three
 * constructor dependencies straight to RemoteDebugCommand.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;

/**
 * Answers the console's "ping" with a ping, which shows the session is alive.
 */
public class PingCommand extends RemoteDebugCommand {

	public PingCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
		super(controller, context, remoteDebugController);
	}

	@Override
	protected void providePattern() {
		mPattern = "ping";
	}

	@Override
	protected void execute() throws RemoteDebugException {
		// Any RemoteDebugException thrown by sendPing is not caught here and propagates to whoever
		// runs execute.
		mRemoteDebugController.sendPing();
	}
}
