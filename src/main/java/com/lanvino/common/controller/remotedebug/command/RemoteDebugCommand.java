package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.util.Log;

/**
 * A command is matched by check() and then run as a Runnable. check() stores the parsed message
 * that execute() reads, so each run needs a successful check() before it.
 */
public abstract class RemoteDebugCommand implements Runnable {

    protected final String      LOG_TAG = "HDA-" + getClass().getSimpleName();

    protected IController       mController;
    protected Context           mContext;
    protected IRemoteDebugCtrlActions mRemoteDebugController;

    protected RemoteDebugMessage mHdaMessage;
    protected String            mPattern;
    protected String[]          mCommandToExecute;

    public RemoteDebugCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        mController = controller;
        mContext = context;
        mRemoteDebugController = remoteDebugController;

        // This is called while the subclass is still being constructed, so implementations may use
        // only static constants, not their own instance fields.
        providePattern();
    }

    /**
     * Checks if command has to be executed
     * @param message the incoming message
     * @return true if command has to be executed, false otherwise
     */
    public boolean check(RemoteDebugMessage message) {
        boolean isToExecuteCommand = false;

        // matches() requires the whole content to fit the pattern. A command that sets no pattern
        // never matches.
        if (mPattern != null && message.getContent().matches(mPattern)) {
            isToExecuteCommand = true;
            mHdaMessage = message;
            // The match starts at the first character, so token 0 is the command word and the
            // later tokens are its arguments.
            mCommandToExecute = message.getContent().split("\\s+");
        }

        return isToExecuteCommand;
    }

    /**
     * Run will wrap execution phase with try/catch to not allow to crash whole thread if script failed.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while running command: " + this.getClass(), e);
            try {
                mRemoteDebugController.sendResponse(e.getMessage());
            } catch (RemoteDebugException r) {
                Log.e(LOG_TAG, "Error while sending message to the console", r);
            }
        }
    }

    /**
     * Provides pattern expected to be called after RemoteDebugCommand constructor.
     */
    protected abstract void providePattern();

    /**
     * Execute a command. Exceptions are passed to the caller, which reports them to the console.
     * @throws RemoteDebugException
     */
    protected abstract void execute() throws RemoteDebugException;
}
