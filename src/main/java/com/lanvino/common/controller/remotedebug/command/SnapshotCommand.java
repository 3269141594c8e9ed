/*
 * Answers the remote debug command "snapshot basic" or "snapshot advanced" by joining many
 * diagnostic text sections into one string and sending it back as a single response. The inherited
 * check() has already matched the whole message against the pattern set in providePattern() and
 * split it on whitespace, so execute() reads the mode from the second token. Basic mode also adds
 * two sections built here from the settings controller: version details and the enabled feature
 * flags.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class SnapshotCommand extends RemoteDebugCommand {

    private static final String BASIC_COMMAND       = "basic";
    private static final String ADVANCED_COMMAND    = "advanced";

    public SnapshotCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        super(controller, context, remoteDebugController);
    }

    @Override
    protected void providePattern() {
        // Matched with String.matches, so the whole message must fit: "snapshot  advanced" passes,
        // while "snapshot basic now" or a leading space does not.
        mPattern = "snapshot\\s+(" + BASIC_COMMAND + "|" + ADVANCED_COMMAND + ")";
    }

    @Override
    public void execute() throws RemoteDebugException {

        StringBuilder output = new StringBuilder();

        // Index 1 is the mode word, because the pattern allows nothing before "snapshot";
        // "snapshot basic" splits to ["snapshot", "basic"].
        switch (mCommandToExecute[1]) {
            case BASIC_COMMAND:
                output.append(getVersionString());
                output.append(getFeatureListString());
                output.append(RemoteDebugUtils.getAppPurchasesString(mController));
                output.append(RemoteDebugUtils.getAccountString(mController));
                output.append(RemoteDebugUtils.getProvisioningString(mController));
                output.append(RemoteDebugUtils.getLicenseInfoString(mController));
                output.append(RemoteDebugUtils.getPlatformInfoString());
                output.append(RemoteDebugUtils.getConnectionTypeString(mContext));
                output.append(RemoteDebugUtils.getQualityOfServiceString(mController));
                output.append(RemoteDebugUtils.getAudioOutputString(mController, mContext));
                output.append(RemoteDebugUtils.getNetworkInterfacesString());
                output.append(RemoteDebugUtils.getWifiNetworkParametersString(mContext));
                output.append(RemoteDebugUtils.getProvisioningUpdateString(mController));
                output.append(RemoteDebugUtils.getCallAudioPropertiesString(mController));
                output.append(RemoteDebugUtils.getLastCallString(mController));
                break;

            case ADVANCED_COMMAND:
                output.append(RemoteDebugUtils.getCpuLoadString());
                output.append(RemoteDebugUtils.getMemoryInfoString());
                output.append(RemoteDebugUtils.getNetworksInfoString(mController, mContext));
                output.append(RemoteDebugUtils.listOfRunningProcessesString());
                output.append(RemoteDebugUtils.callHistoryString(mController));
                output.append(RemoteDebugUtils.listOfRecordedCallsString());
                output.append(RemoteDebugUtils.getPlatformInfoString());
                output.append(RemoteDebugUtils.getNatTraversalMethodString(mController));
                output.append(RemoteDebugUtils.getAccountsFailedRegistrationsString(mController));
                break;

            // The pattern admits only the two modes, so this branch runs only if the pattern and
            // these labels drift apart; output stays empty and an empty response is still sent
            // below.
            default:
                Log.e(LOG_TAG, "Wrong command: " + mCommandToExecute[1]);
                break;
        }
        // Sent once, after every section is appended, so the console gets the snapshot as one
        // message; a RemoteDebugException here propagates up to run().
        mRemoteDebugController.sendResponse(output.toString());
    }

    /**
     * Get version-related information
     *
     * @return version description
     */
    public String getVersionString() {
        StringBuilder version = new StringBuilder();
        // The events interface may be null; a one-line notice is then returned in place of version
        // data, so the rest of the snapshot is still built.
        ISettingsCtrlActions settingsCtrl = mController.getSettingsCtrl().getEvents();

        if (settingsCtrl == null) {
            return "\nThe settings controller is unavailable. Please report this to the developers.";
        }

        version.append("\n");
        version.append("Version info:");
        version.append("\n");
        version.append(Utils.getApplicationName());
        version.append("\n");

        boolean hideLicense = settingsCtrl.getBool(ESetting.FeatureHideLicenseType);
        if (!hideLicense) {
            version.append(String.format("(%s version)", LicenseUtil.getAppBaseLicenseType().getLicenseTypeString()));
            version.append("\n");

        }

        version.append(Utils.getResourceString("tVersion"));
        version.append(" ");
        version.append(Utils.getFullVersion());
        // With FeatureSimpleVersionInfo on, only the version number is shown; otherwise the build
        // type, build date and SDK follow it.
        if (!settingsCtrl.getBool(ESetting.FeatureSimpleVersionInfo)) {
            version.append(" ");
            version.append(Utils.isDebug() ? Utils.getResourceString("tDebug") : Utils.getResourceString("tRelease"));
            version.append("\n");
            version.append(Utils.getResourceString("tBuiltOn"));
            version.append(" ");
            version.append(Utils.getBuildDate());
            version.append(String.format(" (SDK %s)", Utils.getBuildPlatform()));
        }
        return version.toString();
    }

    /**
     * Gets feature set enabled in the application.
     *
     * @return list of enabled feature settings
     */
    public String getFeatureListString() {
        ISettingsCtrlActions settingsCtrl = mController.getSettingsCtrl().getEvents();

        if (settingsCtrl == null) {
            return "\nThe settings controller is unavailable. Please report this to the developers.";
        }

        StringBuilder featuresEnabled = new StringBuilder();
        featuresEnabled.append("\n\nAdd-ons:\n");

        // Any setting whose name contains "Feature" anywhere is treated as a flag and read as a
        // boolean; enabled ones are joined with ", ".
        for (ESetting setting : ESetting.values()) {
            if (setting.name().contains("Feature")) {
                if (settingsCtrl.getBool(setting)) {
                    featuresEnabled.append(setting.name()).append(", ");
                }
            }
        }
        // Swaps the comma of the trailing ", " for a period: "A, B, " becomes "A, B. ". With no
        // feature enabled, the last two characters are the header's ":\n", so the header reads
        // "Add-ons." instead.
        featuresEnabled.replace(featuresEnabled.length() - 2, featuresEnabled.length() - 1, ".");
        featuresEnabled.append("\n");
        return featuresEnabled.toString();
    }
}
