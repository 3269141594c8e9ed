/*
 * Answers "system" remote debug commands by picking one diagnostic text (process list, memory
 * details, CPU load, or network interfaces or usage) from the tokens split by the inherited
 * check(), and sends it as the response. Unlike the snapshot command, nothing is sent when the
 * chosen text is empty.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.util.Log;

public class SystemCommand extends RemoteDebugCommand {

    private static final String PS_COMMAND          = "ps";
    private static final String CPU_COMMAND         = "cpu";
    private static final String NETWORK_COMMAND     = "network";
    private static final String USAGE_COMMAND       = "usage";
    private static final String ACTIVE_COMMAND      = "active";
    private static final String MEMORY_COMMAND      = "memory";


    public SystemCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // Network needs a second word, so "system network usage" matches but "system network" does
        // not; this guarantees token index 2 exists when the network branch reads it.
        mPattern = "system\\s+(" + PS_COMMAND + "|" + MEMORY_COMMAND + "|" + CPU_COMMAND + "|" + NETWORK_COMMAND + "\\s+(" + ACTIVE_COMMAND + "|" + USAGE_COMMAND + "))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        String output = "";

        switch (mCommandToExecute[1]) {
            case PS_COMMAND:
                output = RemoteDebugUtils.listOfRunningProcessesString();
                break;
            case MEMORY_COMMAND:
                output = RemoteDebugUtils.getMemoryDetailsInfoString(mContext);
                break;
            case CPU_COMMAND:
                output = RemoteDebugUtils.getCpuLoadString();
                break;
            case NETWORK_COMMAND:
                switch (mCommandToExecute[2]) {
                    case ACTIVE_COMMAND:
                        output = RemoteDebugUtils.getNetworkInterfacesString();
                        break;
                    case USAGE_COMMAND:
                        output = RemoteDebugUtils.getNetworkUsageString();
                        break;
                    default:
                        Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[2]);
                        break;
                }
                break;
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
                break;
        }

        // Unmatched modes leave output as the empty string, and an empty result from a helper is
        // suppressed too, so the console gets no reply in either case.
        if (!TextUtils.isEmpty(output)) {
            mRemoteDebugController.sendResponse(output);
        }
    }

}
