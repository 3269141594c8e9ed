/*
 * Parses a DMS provisioning response made of newline-separated key=value lines into the
 * ProvisioningData passed to the constructor, which is filled in place rather than returned. parse
 * splits the text into lines, strips double quotes from each value and dispatches on the key.
 * "Success" sets the login response flag. Keys starting with "xsi" are looked up as global
 * settings in the ProvisioningMap, and keys starting with "proxies" as account settings. Each
 * recognised value becomes a fresh setting value of that setting's type and is stored in the app
 * data under its key; account values are also appended to one AccountData record. Lines without
 * "=", unmapped keys and values that fail to convert are skipped, the last with an error log.
 */
package com.lanvino.common.controller.provisioning.dms;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

/**
 * Parser of DMS provisioning response.
 * Response parser will find defined settings in ProvisioningMap and store these values to ProvisioningData structure.
 * The response consists of key=value lines, e.g.:
 * ...
 * xsiGW_address=gateway.example
 * ...
 *
 * Application data storage:
 * Global Application data are stored in ProvisioningData.AppData,
 * Account specific data are stored in ProvisioningData.AppData and in the ProvisioningData.Accounts list.
 */
public class ProvisioningDmsParser {
    private final static String LOG_TAG = "ProvisioningDmsParser";

    /**
     * Created on the first mapped "proxies" key and never reset, so every account setting parsed
     * by this instance, across repeated parse calls too, lands in the same AccountData record.
     */
    private ProvisioningData.AccountData currentAccount = null;
    private ISettingsCtrlActions settingsCtrl;
    private ProvisioningMap provisioningMap;
    private ProvisioningData provisioningData = null;

    public ProvisioningDmsParser(ProvisioningMap provisioningMap,
            ProvisioningData provisioningData, ISettingsCtrlActions settingsCtrl) {
        this.provisioningMap = provisioningMap;
        this.provisioningData = provisioningData;
        this.settingsCtrl = settingsCtrl;
    }


    /**
     * responseData must not be null, because split is called on it directly.
     */
    public void parse(String responseData) {
        String[] responseDataLineSplitted;
        String key;

        // The optional \r accepts both LF and CRLF line endings; trailing empty lines are dropped
        // by split, and any other blank line fails the two-part check below.
        String[] responseDataLines = responseData.split("\\r?\\n");

        for (String line : responseDataLines) {
            responseDataLineSplitted = line.split("=", 2);
            // Exactly two parts are required. The line is split at the first "=" only, so "a=b=c"
            // yields key "a" and value "b=c", and "key=" yields an empty value.
            if (responseDataLineSplitted.length == 2) {
                key = responseDataLineSplitted[0];
                // Every double quote in the value is removed, not only the surrounding ones, e.g.
                // "a"b" becomes ab.
                String value = removeQuotationMarks(responseDataLineSplitted[1]);
                if (key.equals("Success")) {
                    // Only the exact text "1" counts as success; "true" or "01" both give false.
                    provisioningData.getLoginResponse().success = value.equals("1");
                } else if (key.startsWith("xsi")) {
                    ESetting setting = provisioningMap.getSetting(responseDataLineSplitted[0]);
                    if (setting != null) {
                        try {
                            // getInstance yields a new value object each time, so entries never
                            // share state with earlier lines; a type that is not a
                            // SimpleSettingValue throws ClassCastException, which the catch below
                            // logs.
                            SimpleSettingValue settingVal = (SimpleSettingValue) setting.getType()
                                    .getInstance();
                            // Encrypted strings take the raw text through assign; every other type
                            // parses the text with deserializeSimple, which may throw for
                            // malformed input.
                            if (settingVal instanceof SettingEncryptedString) {
                                settingVal.assign(value);
                            } else {
                                settingVal.deserializeSimple(value);
                            }

                            provisioningData.getAppData().put(key,
                                    provisioningData.new Data(key, settingVal));

                            // encrypted values are not written to the log
                            Log.d(LOG_TAG, "Parsing DMS setting provisioning: " + key + " = " +
                                    (settingVal instanceof SettingEncryptedString ? "***" : value));
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Invalid value \"" + value + "\" for setting \"" +
                                    setting.getName() + "\".");
                        }
                    }
                } else if (key.startsWith("proxies")) {
                    EAccSetting accSetting = provisioningMap.
                            getAccSetting(responseDataLineSplitted[0]);
                    if (accSetting != null) {
                        // do we have record for current account?
                        if (currentAccount == null) {
                            // The account record is created only when the key maps to an account
                            // setting, so unmapped "proxies" keys never add an empty account.
                            currentAccount = provisioningData.new AccountData();
                            provisioningData.getAccounts().add(currentAccount);
                        }

                        try {
                            SimpleSettingValue settingVal = (SimpleSettingValue) accSetting
                                    .getType().getInstance();
                            if (settingVal instanceof SettingEncryptedString) {
                                settingVal.assign(value);
                            } else {
                                settingVal.deserializeSimple(value);
                            }

                            provisioningData.getAppData().put(key,
                                    provisioningData.new Data(key, settingVal));
                            // A second Data object wrapping the same settingVal goes into the
                            // account's list, so the app data entry and the account entry point at
                            // one value instance.
                            currentAccount.data.add(provisioningData.new Data(key, settingVal));

                            // encrypted values are not written to the log
                            Log.d(LOG_TAG, "Parsing DMS account setting provisioning: " + key +
                                    " = " + (settingVal instanceof SettingEncryptedString ? "***" : value));
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Invalid value \"" + value +
                                    "\" for account setting \"" + accSetting.getName() + "\".");
                        }
                    }
                }
            }
        }
    }

    private String removeQuotationMarks(String text) {
        // The pattern is a single literal quote character, so replaceAll acts here as a plain
        // character removal.
        return text.replaceAll("\"", "");
    }
}
