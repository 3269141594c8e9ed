/*
 * Handles the remote-debug "config" command family by mapping each subcommand word to a
 * ConfigurationCommand whose run() builds text and sends it through
 * mRemoteDebugController.sendResponse. The constructor fills mCommandMap, providePattern limits
 * input to the same four words, and execute() dispatches on the word. One subcommand triggers a
 * login provisioning request and one tabulates the DTMF types of SIP accounts. One dumps every
 * setting in chunks of bounded size, and one compares the values held by the last finished
 * provisioning request with the values now in use, formatting each mismatch through outputDiff.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.provisioning.ProvisioningUtils;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigCommand extends RemoteDebugCommand {

	private static final String	COMMAND_RELOAD	= "reload";

	private static final String	COMMAND_CURRENT	= "current";

	private static final String	COMMAND_DTMF	= "dtmf";

	private static final String	COMMAND_DELTA	= "delta";

	/**
	 * Character threshold used only by CurrentCommand: when the next value would push the pending
	 * text past this length, the pending text is first sent as its own response.
	 */
	private static final int MAX_MESSAGE_SIZE = 50000;


	/**
	 * Keyed by the subcommand constants above; the command objects are non-static inner classes,
	 * so they use this instance's mController and mRemoteDebugController.
	 */
	private Map<String, ConfigurationCommand> mCommandMap = new HashMap<String, ConfigCommand.ConfigurationCommand>();

	public ConfigCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebugController)
	{
		super(controller, context, remoteDebugController);
		mCommandMap.put(COMMAND_RELOAD, new ReloadCommand());
		mCommandMap.put(COMMAND_CURRENT, new CurrentCommand());
		mCommandMap.put(COMMAND_DELTA, new DeltaCommand());
		mCommandMap.put(COMMAND_DTMF, new DtmfCommand());
	}

	@Override
	protected void providePattern()
	{
		// The alternation lists the same four words the constructor registers, so every subcommand
		// the pattern accepts has an entry in mCommandMap. Example: "config   delta" matches
		// because \s+ allows any run of whitespace.
		mPattern = "config\\s+(" + COMMAND_RELOAD + "|" + COMMAND_CURRENT + "|" + COMMAND_DTMF +"|"+COMMAND_DELTA+")";
	}

	@Override
	public void execute() throws RemoteDebugException
	{
	    // Element 1 of mCommandToExecute holds the subcommand word; a word with no entry in
	    // mCommandMap would make get() return null and the run() call throw NullPointerException.
	    String command = mCommandToExecute[1];
	    mCommandMap.get(command).run();
	}

	/**
	 * Asks the provisioning controller for a LOGIN provisioning request and reports to the console
	 * before and after that call.
	 */
	class ReloadCommand implements ConfigurationCommand {

	    @Override
        public void run() throws RemoteDebugException {
	        mRemoteDebugController.sendResponse("Start provisioning refreshing.\n");
            IProvisioningCtrlActions provisioningC = mController.getProvisioningCtrl().getEvents();
            provisioningC.triggerProvisioningRequest(ProvisioningUtils.EProvType.LOGIN);

            // Sent as soon as triggerProvisioningRequest returns; nothing here checks the outcome
            // of the request.
            mRemoteDebugController.sendResponse("Configuration has been reloaded\n");
        }

	}

	/**
	 * Lists each SIP account's nickname and DTMF type as a tab-separated table framed by dashed
	 * lines.
	 */
	class DtmfCommand implements ConfigurationCommand {

	    @Override
        public void run() throws RemoteDebugException {
	        StringBuilder sb = new StringBuilder();

            // Get all SIP accounts
            IAccountsCtrlActions accountCtrl = mController.getAccountsCtrl().getEvents();
            List<Account> accountList = accountCtrl.getAccounts();

            sb.append("\n---------------------------------------");
            sb.append("\nName\tDtmf");
            sb.append("\n---------------------------------------");
            for(Account account : accountList) {
                // Accounts of any other type are skipped, so with no SIP accounts only the header
                // and frame lines are sent.
                if(account.getType() == EAccountType.Sip) {
                    sb.append("\n");
                    sb.append(account.getStr(EAccSetting.Nickname));

                    // getEnum is given the enum class so the stored value comes back as an
                    // EDtmfType, which RemoteDebugUtils turns into display text.
                    EDtmfType dtmfType = (EDtmfType)account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
                    sb.append("\t").append(RemoteDebugUtils.getDtmfTypeString(dtmfType));
                }
            }
            sb.append("\n---------------------------------------\n");
            mRemoteDebugController.sendResponse(sb.toString());
        }
	}

	/**
	 * Dumps every setting as name=value, one per line, splitting the text over several responses
	 * so that a chunk passes MAX_MESSAGE_SIZE only when it holds a single oversized value.
	 */
	class CurrentCommand implements ConfigurationCommand {

	    @Override
        public void run() throws RemoteDebugException {

            ISettingsCtrlActions settingsC = mController.getSettingsCtrl().getEvents();
            StringBuilder settingsData = new StringBuilder();
            // Empty for the first setting and a newline afterwards, so the text neither starts nor
            // ends with a separator.
            String delim = "";
            for (ESetting s : settingsC.getSettings()) {
                settingsData.append(delim);
                settingsData.append(s.getName()).append("=");
                SettingValue v = settingsC.getSettingValue(s);
                StringBuilder settingsValues = new StringBuilder();
                // A setting may serialize to several strings; the second and later ones go on new
                // lines, indented by a tab under the name.
                for (String valueItem : v.serialize()) {
                    if (settingsValues.length() > 0) {
                        settingsValues.append("\n\t");
                    }
                    settingsValues.append(valueItem);
                }
                // The check runs after name= is already in the buffer, so a flushed chunk can end
                // with the name and the next response start with its value. Example: 49,990
                // buffered characters plus a 20-character value give 50,010, above 50,000, so the
                // 49,990 are sent and the value opens a new buffer. A single value longer than the
                // limit is still sent whole.
                if (settingsData.length() + settingsValues.length() > MAX_MESSAGE_SIZE){
                    mRemoteDebugController.sendResponse(settingsData.toString());
                    settingsData = new StringBuilder();
                }
                settingsData.append(settingsValues);
                delim = "\n";
            }
            // Sends the remainder; with no settings at all nothing is sent.
            if (settingsData.length() > 0) {
                mRemoteDebugController.sendResponse(settingsData.toString());
            }
        }
	}

	/**
	 * Compares the values carried by the last finished provisioning request with the values now
	 * held by accounts and settings, and sends one response listing each mismatch, or a note when
	 * there is none.
	 */
	class DeltaCommand implements ConfigurationCommand {

        @Override
        public void run() throws RemoteDebugException {
            try{
                ISettingsCtrlActions settingsC = mController.getSettingsCtrl().getEvents();
                StringBuilder sb = new StringBuilder();

                IProvisioningCtrlActions provisioningCtrl = mController.getProvisioningCtrl().getEvents();

                // Get last finished provisioning request
                ProvisioningCtrl.ProvRequest lastFinishedProvRequest = provisioningCtrl.getLastFinishedProvRequest();

                // Translates provisioning item names into EAccSetting or ESetting keys; each
                // lookup below casts the result to the type its section expects.
                ProvisioningMap provisioningMap = provisioningCtrl.getProvMap();

                // Without a finished request there is nothing to compare, and the else branch puts
                // a warning into the output instead.
                if (lastFinishedProvRequest != null){

                    // Get last finished provisioning request data
                    ProvisioningData provisioningData = lastFinishedProvRequest.provisioningData;

                    //Accounts
                    ArrayList<ProvisioningData.AccountData> accountLfprList = provisioningData.getAccounts();
                    IAccountsCtrlActions accountCtrl = mController.getAccountsCtrl().getEvents();
                    List<Account> existingAccountList = accountCtrl.getAccounts();

                    // Each provisioned account is matched to an existing account by AccountName;
                    // provisioned accounts with no match are skipped.
                    for (ProvisioningData.AccountData accountData : accountLfprList) {
                        Account existingAccount = null;
                        int i = 0;
                        // Linear search that stops at the first account whose AccountName equals
                        // the provisioned one; resetting to null on a mismatch keeps the loop
                        // going, and if nothing matches it ends null.
                        while(existingAccount == null && i < existingAccountList.size()) {
                            existingAccount = existingAccountList.get(i);
                            if(!existingAccount.getStr(EAccSetting.AccountName).equals(accountData.getAccountName())) {
                                existingAccount = null; // Null is needed for while loop
                            }
                            i++;
                        }

                        if(existingAccount != null) {
                            // Data
                            for(ProvisioningData.Data data : accountData.data) {
                                // Get account setting by name
                                EAccSetting accSetting = (EAccSetting)provisioningMap.get(data.name);
                                // Get current value (this is from the shared configuration, not from the provisioning!)
                                SimpleSettingValue exisitingAccountValue = (SimpleSettingValue) existingAccount.getAccountSettings().get(accSetting);
                                // Compare to currently used
                                try{
                                    // Only this comparison and its output sit in the per-item try;
                                    // an exception from the lookup or cast above falls to the
                                    // outer catch and ends the whole delta. Here one failing item
                                    // is logged and the rest are still compared.
                                    if(!data.value.equals(exisitingAccountValue)){
                                        // Format for diffs output
                                        outputDiff(sb, data.name, data.value.toString(), exisitingAccountValue.toString());
                                    }

                                }catch(Exception e){
                                    // The message records whether the name mapped to no setting,
                                    // which separates an unmapped name from other failures.
                                    String message = String.format("Error while parsing data. Account setting is null: %b, Data name is: %s",
                                            accSetting == null,
                                            data.name);
                                    Log.e(LOG_TAG,message, e);
                                }

                            }

                            //Rules
                            for(ProvisioningData.AccountData.Rule rule : accountData.rules) {
                                // Get account setting by name
                                EAccSetting accSetting = (EAccSetting)provisioningMap.get(rule.name);
                                // Get current value
                                SettingArray exisitingAccountValue = (SettingArray) existingAccount.getAccountSettings().get(accSetting);

                                // A dial plan rule counts as equal only when its Match, Remove and
                                // Add parts, each rebuilt as Name=value, equal the string forms of
                                // elements 0, 1 and 2 of the stored SettingArray. Example: Match
                                // "^0", Remove "1", Add "" give "Match=^0", "Remove=1" and "Add=";
                                // a part absent from the EnumMap becomes "Match=null" through
                                // string concatenation.
                                EnumMap<EDialPlanElem, String> ruleValue = rule.value;
                                try{
                                    // Compare rule properties
                                    if((EDialPlanElem.Match.name()+"="+ruleValue.get(EDialPlanElem.Match))//assemble the rule value like its presentation in the client
                                            .equals(exisitingAccountValue
                                                    .getElements()[0].toString())
                                                    && (EDialPlanElem.Remove.name()+"="+ruleValue.get(EDialPlanElem.Remove))//assemble the rule value like its presentation in the client
                                                    .equals(exisitingAccountValue
                                                            .getElements()[1].toString())
                                                            && (EDialPlanElem.Add.name()+"="+ruleValue.get(EDialPlanElem.Add))//assemble the rule value like its presentation in the client
                                                            .equals(exisitingAccountValue
                                                                    .getElements()[2].toString())) {
                                        // Don't print anything if the values match.
                                    } else {
                                        // Format for diffs output
                                        outputDiff(sb, rule.name, rule.value.toString(), exisitingAccountValue.toString());
                                    }

                                }catch(Exception e){
                                    String message = String.format("Error while parsing data. Account setting is null: %b, Rule name is: %s",
                                            accSetting == null,
                                            rule.name);
                                    Log.e(LOG_TAG,message, e);
                                }
                            }
                        }
                    } // END: Accounts

                    // Settings
                    Map<String, ProvisioningData.Data> appData = provisioningData.getAppData();
                     // App settings are read through the settings controller rather than from an
                     // account.
                     for(ProvisioningData.Data data : appData.values()) {
                         // Get setting by name
                        ESetting setting = (ESetting)provisioningMap.get(data.name);
                        // Get current value
                        SettingValue currentSettingValue = settingsC.getSettingValue(setting);
                        try{
                            // A difference is any case where the provisioned value's equals
                            // returns false for the current SettingValue.
                            boolean isDifferenceFound = !data.value.equals(currentSettingValue);

                            // The comparison result is inverted for the call recording setting
                            if (setting.getName().equals(ESetting.CallRecordingEnabled.getName())) {
                                // For CallRecordingEnabled only, the flag is flipped: an equal
                                // value is reported and a differing one is not. Example:
                                // provisioned true and current true give equals true and
                                // difference false, flipped to true, so the pair is printed. A
                                // null setting makes getName() throw here, and the catch below
                                // logs it.
                                isDifferenceFound = !isDifferenceFound;
                            }

                            if (isDifferenceFound) {
                                outputDiff(sb, data.name, data.value.toString(), currentSettingValue.toString());
                            }

                        }catch(Exception e){
                            String message = String.format("Error while parsing data. Setting is null: %b, Data name: %s",
                                    setting == null,
                                    data.name);
                            Log.e(LOG_TAG,message, e);
                        }
                    } // END: Settings

                    // Core data holds both plain data items and codec entries, handled by the two
                    // loops that follow.
                    ProvisioningData.CoreData coreData = provisioningData.getCoreData();

                    // Core Data
                     for(ProvisioningData.Data data : coreData.data) {
                         // Get setting by name
                            ESetting setting = (ESetting)provisioningMap.get(data.name);
                           // Get current value
                            SettingValue currentSettingValue = settingsC.getSettingValue(setting);
                            try{
                                if(!data.value.equals(currentSettingValue)) {
                                    outputDiff(sb, data.name, data.value.toString(), currentSettingValue.toString());
                                }

                            }catch(Exception e){
                                String message = String.format("Error while parsing data. Setting is null: %b, Data name: %s",
                                        setting == null,
                                        data.name);
                                Log.e(LOG_TAG,message, e);
                            }
                    }// END: Core Data

                    // Codecs
                     for(ProvisioningData.Codec codec : coreData.codecs) {
                            // Declared before the try so the catch can still report whether the
                            // lookup produced no setting.
                            ESetting setting = null;
                            try{
                                 // Get setting by name
                                 setting = (ESetting)provisioningMap.get(codec.name);
                                 // Get current value
                                 boolean currentBooleanValue = settingsC.getBool(setting);
                                 // Codecs are compared as booleans, so the diff shows "true" or
                                 // "false" on both sides.
                                 if(currentBooleanValue != codec.enabled) {
                                     outputDiff(sb, codec.name, String.valueOf(codec.enabled), String.valueOf(currentBooleanValue));
                                 }

                             }catch(Exception e){
                                 String message = String.format("Error while parsing data. Setting is null: %b, Codec name: %s",
                                         setting == null,
                                         codec.name);
                                 Log.e(LOG_TAG,message, e);
                            }
                    }// END Codecs

                    // Gui Behaviours
                     ArrayList<ProvisioningData.Data> guiBehaviours = provisioningData.getGuiBehaviours();

                     // GUI behaviour, GUI data and LDAP items below use the same lookup, equals
                     // test and logging as the app settings, without the call-recording inversion.
                     for(ProvisioningData.Data data : guiBehaviours) {
                         ESetting dataSetting = (ESetting)provisioningMap.get(data.name);
                         SettingValue currentSettingValue = settingsC.getSettingValue(dataSetting);
                         try{
                             if(!data.value.equals(currentSettingValue)) {
                                 outputDiff(sb, data.name, data.value.toString(),
                                                         currentSettingValue.toString());
                             }
                         }catch(Exception e){
                             String message = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                                                                            dataSetting == null,
                                                                                            data.name);
                             Log.e(LOG_TAG,message, e);
                         }

                     } // End: Gui Behaviours

                     // GUI Data
                     ArrayList<ProvisioningData.Data> guiData = provisioningData.getGuiData();

                     for(ProvisioningData.Data data : guiData) {
                         ESetting dataSetting = (ESetting)provisioningMap.get(data.name);
                         SettingValue currentSettingValue = settingsC.getSettingValue(dataSetting);
                         try{
                             if(!data.value.equals(currentSettingValue)) {
                                 outputDiff(sb, data.name, data.value.toString(),
                                         currentSettingValue.toString());
                             }
                         }catch(Exception e){
                             String message = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                                                dataSetting == null,
                                                                data.name);
                             Log.e(LOG_TAG,message, e);
                         }
                     }

                     // LDAP Data
                     ArrayList<ProvisioningData.Data> ldapData = provisioningData.getLdapData();

                     for(ProvisioningData.Data data : ldapData) {
                         ESetting dataSetting = (ESetting)provisioningMap.get(data.name);
                         SettingValue currentSettingValue = settingsC.getSettingValue(dataSetting);
                         try{
                             if(!data.value.equals(currentSettingValue)) {
                                 outputDiff(sb, data.name, data.value.toString(),
                                         currentSettingValue.toString());
                             }

                         }catch(Exception e){
                             String message = String.format("Error while parsing data. Setting is null: %b, Data name is: %s",
                                                              dataSetting == null,
                                                            data.name);
                             Log.e(LOG_TAG,message, e);
                         }
                     } // END: LDAP data
                } else {
                    // This text becomes the body of the output, so the response reads "config
                    // delta:" followed by this line rather than the no-delta note.
                    String message = "There is no last finished provisioning request!";
                    Log.w(LOG_TAG, message);
                    sb.append(message);
                }

                String output = sb.toString();
                // An empty buffer means every compared item matched, or every mismatch hit an
                // exception and was only logged.
                if(output.isEmpty()) {
                    output = "There is no delta found";
                }else {
                    output = "config delta:\n" + output;
                }

                mRemoteDebugController.sendResponse(output);

            } catch(Exception e){
                // Any exception not caught per item ends the delta; it is logged and a fixed error
                // text is sent instead of partial output.
                Log.e(LOG_TAG, "Error while executing config reload command.", e);
                mRemoteDebugController.sendResponse("Error while executing config reload command");
            }
        }

	}

	/**
	 * Appends one diff block: a line break, the item name, then the first value under "Old value:"
	 * and the second under "New value:". DeltaCommand passes the provisioned value first and the
	 * current value second. A null second value leaves the label with nothing after it.
	 */
	private void outputDiff(StringBuilder sb, String configName, String oldValue, String newValue){
        sb.append("\n");
        sb.append(configName);
        sb.append("\nOld value: ");
        sb.append(oldValue);
        sb.append("\nNew value: ");
        if(newValue != null) {
            sb.append(newValue);
        }
        sb.append("\n");
    }

	/**
	 * Each config subcommand implements this; run() builds and sends its own response, and
	 * RemoteDebugException from sendResponse may propagate out of it.
	 */
	interface ConfigurationCommand {
	    void run() throws RemoteDebugException;
	}
}
