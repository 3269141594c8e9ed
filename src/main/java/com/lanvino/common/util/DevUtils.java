/*
 * Interprets short debug dial codes of the form number*type*subtype# and turns each into a
 * developer action: creating a SIP or XMPP test account, flipping a boolean feature setting,
 * deleting every account, or opening a settings dialog. react is the only public method. It builds
 * a Code, which splits the string and maps its numbers to domains, account names and settings,
 * then dispatches on the type to one private handler. Each handler reports success as a boolean
 * and may write a readable outcome to the shared static lastMessage. Nothing happens unless the
 * client configuration is in debug mode.
 */
package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dialogs.FeatureSwitcherDialog;

import java.util.ArrayList;
import java.util.List;

public class DevUtils {
    private static final String TAG = DevUtils.class.getSimpleName();
    
    /**
     * Outcome text written by the handlers and by the exception path in react. It is never
     * cleared, so after a code that does nothing it still holds the earlier message.
     */
    public static String lastMessage = "";
    
    private static final int SUBTYPE_NONE   = 0;
    
    /**
     * Type 0 means the code did not parse. parseCode leaves it at this value when the star count
     * isn't two, and toInt turns a non-numeric field into 0 as well, so hasType and hasSubtype
     * then report false.
     */
    private static final int TYPE_NOTHING = SUBTYPE_NONE;
    private static final int TYPE_ACCOUNT = 1;
    private static final int TYPE_XMPPACC = 2;
    private static final int TYPE_SETTING = 3;
    private static final int TYPE_REMOVAL = 4;
    private static final int TYPE_DIALOGS = 5;

    /**
     * Subtype numbers only mean something together with a type, so several constants share a
     * value. For example, 1 is the Asterisk account for type 1, delete-all for type 4, the feature
     * switcher for type 5, and FeatureCollaboration when type 3 goes through getSetting.
     */
    private static final int SUBTYPE_ACCS = 1;  // Asterisk test server account; for removal, all accounts
    private static final int SUBTYPE_SIPX = 2;  // SipX test server account
    private static final int SUBTYPE_MONI = 3;  // Demo server account; call monitor feature setting
    
    private static final int SUBTYPE_SILV = 4;  // Silverstar xmpp test server account
    private static final int SUBTYPE_PROV = 4;  // Xmpp account whose password is the same as the username; provisioning feature setting
    private static final int SUBTYPE_JABB = 5;  // Jabber xmpp test account
    private static final int SUBTYPE_ABLF = 5;  // Busy lamp field feature setting
    private static final int SUBTYPE_BRIX = 11;  // FeatureX setting
    
    private static final int SUBTYPE_FEAT = 1;  // Shows feature switcher dialog
    private static final int SUBTYPE_SSMS = 2;  // Shows SSM settings switcher dialog

    private static final int SUBTYPE_SDSL = 6;  // SER Diesel test server account
    /**
     * Shares 6 with SUBTYPE_SDSL. getAccountName uses it for the SerDiesel prefix, and getSetting
     * maps it to FeatureSharedCallAppearance.
     */
    private static final int SUBTYPE_ASCA = 6;

    private static final int SUBTYPE_CCSD = 7;  // CCS dev chat server account
    private static final int SUBTYPE_PUSH = 7;  // Push feature setting

    private static final int SUBTYPE_PRES = 8;  // Toggles the new window manager

    private static final int SUBTYPE_SYNC = 9;  // Toggles remote sync

    private static final int SUBTYPE_CAT0 = 10; // Toggles runtime branding

    private static final int SUBTYPE_TLSI = 12; // Toggles ignoring of TLS certificate verification for provisioning

    /**
     * Setting subtype 13, which getSetting maps to CollaborationEnabled.
     */
    private static final int SUBTYPE_COLL = 13;

    /**
     * Parsed form of one dial code. All fields are set once in the constructor, and the getters
     * derive account data or a setting from them.
     */
    private static class Code {
        private int type = TYPE_NOTHING;
        private int subtype = SUBTYPE_NONE;
        private String number = null;
        
        public Code(String code) {
            parseCode(code);
        }
        
        private void parseCode(String code) {
            code = code.trim();
            int astxNum = 0;
            
            // Counts stars first, so only codes with exactly two separators are split; anything
            // else keeps the default type and subtype of 0.
            for (int i = 0; i < code.length(); i++)
                astxNum += code.charAt(i) == '*' ? 1 : 0;
            
            if (astxNum == 2) {
                String[] parts = code.split("\\*");
                
                number = parts[0].trim();
                type = toInt(parts[1].trim());
                // The trailing '#' that react requires is stripped before the number is parsed,
                // e.g. "200*1*1#" gives number "200", type 1, subtype 1.
                subtype = toInt(parts[2].trim().replaceAll("#", ""));
            }
        }
        
        public boolean hasType() { return type != TYPE_NOTHING; }
        public boolean hasSubtype() { return subtype != SUBTYPE_NONE; }
        public int getType() { return type; }
        public int getSubtype() { return subtype; }
        
        /**
         * The number doubles as the login name, but only for the two account types; for setting,
         * removal or dialog codes it is empty.
         */
        public String getUsername() { return (number != null && (type == TYPE_ACCOUNT || type == TYPE_XMPPACC)) ? (type == TYPE_ACCOUNT || type == TYPE_XMPPACC ? number : "") : ""; }
        public String getDomain() {
            if (number == null || !(type == TYPE_ACCOUNT || type == TYPE_XMPPACC)) return "";
            // Subtypes 1 to 7 select a fixed test server; any other subtype yields an empty
            // domain.
            switch (subtype) {
                case SUBTYPE_ACCS: return "pbx-one.example";
                case SUBTYPE_SIPX: return "pbx-two.example";
                case SUBTYPE_MONI: return "demo-voice.example";
                case SUBTYPE_SILV: return "im-one.example";
                case SUBTYPE_JABB: return "203.0.113.15";
                case SUBTYPE_SDSL: return "pbx-three.example";
                case SUBTYPE_CCSD: return "im-dev.example";
                default: return "";
            }
        }
        
        public String getAccountName() {
            if (number == null || !(type == TYPE_ACCOUNT || type == TYPE_XMPPACC)) return "";
            String str = "";
            // A server prefix plus '#' and the user name: "200*1*1#" gives "AstX#200", while an
            // unlisted subtype leaves only "#200".
            switch (subtype) {
                case SUBTYPE_ACCS : str = "AstX"; break;
                case SUBTYPE_SIPX : str = "SipX"; break;
                case SUBTYPE_MONI : str = "SipDemo"; break;
                case SUBTYPE_SILV: str = "silverstar"; break;
                case SUBTYPE_JABB: str = "Jabber"; break;
                case SUBTYPE_ASCA: str = "SerDiesel"; break;
                case SUBTYPE_PUSH: str = "CCSDev"; break;
            }
            str = str + "#" + getUsername();
            return str.trim();
        }
        
        public String getDisplayName() {
            // Only SIP account codes get a display name, so XMPP accounts receive an empty one.
            if (number == null || type != TYPE_ACCOUNT) return "";
            // A null manufacturer or model is replaced by an empty string before joining, and the
            // number is appended after a space.
            String manu = Utils.getDeviceManufacturer() != null ? Utils.getDeviceManufacturer() : "";
            String model = ( manu + " " + (Utils.getDeviceModel() != null ? Utils.getDeviceModel() : "") ).trim();
            model = Utils.capitalizeFully(model, ' ');
            return model + " " + number;
        }
        
        public ESetting getSetting() {
            // Only settings codes use this mapping, and it reads the subtype differently from
            // getDomain. For example, 1 becomes FeatureCollaboration and 9 becomes
            // FeatureRemoteSync, while any subtype outside 1 to 13 gives null.
            switch (subtype) {
                case SUBTYPE_FEAT: return ESetting.FeatureCollaboration;
                case SUBTYPE_SSMS: return ESetting.FeatureVoiceInput;
                case SUBTYPE_ASCA: return ESetting.FeatureSharedCallAppearance;
                case SUBTYPE_ABLF: return ESetting.FeatureBusyLampField;
                case SUBTYPE_PROV: return ESetting.FeatureProvisioning;
                case SUBTYPE_PRES: return ESetting.UseNewWindowManager;
                case SUBTYPE_SYNC: return ESetting.FeatureRemoteSync;
                case SUBTYPE_MONI: return ESetting.FeatureCallMonitor;
                case SUBTYPE_CAT0: return ESetting.FeatureRuntimeBranding;
                case SUBTYPE_BRIX: return ESetting.FeatureX;
                case SUBTYPE_TLSI: return ESetting.ProvisioningIgnoreTlsCertVerify;
                case SUBTYPE_COLL: return ESetting.CollaborationEnabled;
                case SUBTYPE_PUSH: return ESetting.FeaturePush;
            }
            
            return null;
        }
        
        private int toInt(String value) {
             try {
                 return Integer.parseInt(value);
             } catch (NumberFormatException e) {
                 return 0;
             }
        }
    }
    
    @Deprecated
    private DevUtils() {
        // DevUtils is used only through its static members; this constructor does nothing but log.
        Log.d(TAG, "Do not use the private constructor.");
    }
    
    // Codes have the form "number*type*subtype#" and are only handled in debug mode
    public static boolean react(String code, Context context) {
        boolean found = false;
        try {
            // Debug mode is read on every call, so codes stop being handled as soon as the
            // configuration leaves debug mode.
            boolean debugOn = ClientConfig.get().isDebugMode();
            if (context != null && code != null && debugOn) {
                code = code.trim();
                // Rejects anything without the closing '#'; Code itself would also accept
                // "200*1*1".
                if (code.isEmpty() || !code.endsWith("#")) return false;
                
                Code codeObj = new Code(code);
                // Types outside 1 to 5 match no case and leave found false.
                if (codeObj.hasType()) {
                    switch (codeObj.getType()) {
                        case TYPE_ACCOUNT: found = addAccount(codeObj); break;
                        case TYPE_XMPPACC: found = addXmppAccount(codeObj); break;
                        case TYPE_SETTING: found = switchSetting(codeObj); break;
                        case TYPE_REMOVAL: found = remove(codeObj); break;
                        case TYPE_DIALOGS: found = showDialog(codeObj, context); break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in parsing or in a handler ends up here. found stays false because it is
            // assigned only when a handler returns, and the exception text replaces lastMessage.
            Log.d(TAG, "Preventing crash on dev utils");
            lastMessage = "Exception: " + e.getMessage();
        }
        
        return found;
    }
    
    private static boolean switchSetting(Code code) throws Exception {
        boolean found = false;
        if (code.hasSubtype()) {
            ISettingsCtrlActions settings = Controllers.get().settings;
            
            // Only boolean settings are handled: the current value is read and its negation
            // written back, so entering the same code twice restores the original value. For
            // example, "0*3*9#" toggles FeatureRemoteSync.
            boolean oldSetting = settings.getBool(code.getSetting());
            settings.set(code.getSetting(), !oldSetting);
            lastMessage = "Switched " + code.getSetting().name() + " to " + !oldSetting;
            
            found = true;
        }
        return found;
    }
    
    private static boolean addAccount(Code code) throws Exception {
        boolean success = false;
        if (code.hasSubtype()) {
            ISettingsCtrlActions settings = Controllers.get().settings;
            IAccountsCtrlActions accounts = Controllers.get().accounts;
            
            // The generic SIP template is the starting point. The fields below override the name,
            // credentials, domain and voicemail number, and turn on IM presence and SMS.
            AccTemplate template = new AccTemplate(settings.getGenericTemplate(EAccountType.Sip));
            template.set(EAccSetting.AccountName, code.getAccountName());
            template.set(EAccSetting.DisplayName, code.getDisplayName());
            template.set(EAccSetting.UserName, code.getUsername());
            template.set(EAccSetting.Password, "<sip-password>");
            template.set(EAccSetting.Domain, code.getDomain());
            template.set(EAccSetting.VMNumber, "101");
            template.set(EAccSetting.IsIMPresence, true);
            template.set(EAccSetting.IsSMS, true);
            
            EAccountResult result = accounts.createAccount(template);
            if (result == EAccountResult.Success) {
                // On success, the result details carry the new account's key as a String. That key
                // is used to look the account up before making it the primary account.
                Account acc = accounts.getAccount((String) result.getResultDetails());
                accounts.setPrimaryAccount(acc);
                success = true;
                lastMessage = "* " + acc.getStr(EAccSetting.AccountName) + " *";
            }
        }
        // If creation fails or no subtype was given, false is returned and lastMessage keeps its
        // previous text.
        return success;
    }

    private static boolean addXmppAccount(Code code) throws Exception {
        boolean success = false;
        if (code.hasSubtype()) {
            ISettingsCtrlActions settings = Controllers.get().settings;
            IAccountsCtrlActions accounts = Controllers.get().accounts;

            AccTemplate template = new AccTemplate(settings.getGenericTemplate(EAccountType.Xmpp));
            template.set(EAccSetting.AccountName, code.getAccountName());
            template.set(EAccSetting.DisplayName, code.getDisplayName());
            template.set(EAccSetting.UserName, code.getUsername());

            // Subtype 4 uses the user name as the password, and 5 and 7 use a fixed placeholder.
            // For other subtypes, the template's own password value is left as is.
            if (code.getSubtype() == SUBTYPE_PROV) {
                template.set(EAccSetting.Password, code.getUsername());
            } else if (code.getSubtype() == SUBTYPE_JABB || code.getSubtype() == SUBTYPE_PUSH) {
                template.set(EAccSetting.Password, "<xmpp-password>");
            }

            template.set(EAccSetting.Domain, code.getDomain());
            // TLS certificate verification is turned off for the XMPP account created here.
            template.set(EAccSetting.VerifyTlsCert, false);

            EAccountResult result = accounts.createAccount(template);
            if (result == EAccountResult.Success) {
                Account acc = accounts.getAccount((String) result.getResultDetails());
                // XMPP accounts are enabled rather than made primary, unlike in the SIP path.
                accounts.enableAccount(acc);
                success = true;
                lastMessage = "* " + acc.getStr(EAccSetting.AccountName) + " *";
            }
        }
        return success;
    }
    
    private static boolean remove(Code code) throws Exception {
        boolean success = false;
        if (code.hasSubtype()) {
            IAccountsCtrlActions accounts = Controllers.get().accounts;
            
            // Only subtype 1, delete all accounts, is handled; other subtypes return false without
            // touching lastMessage.
            switch (code.getSubtype()) {
                case SUBTYPE_ACCS :
                    // Copying the list first means the loop walks a snapshot, so removals made by
                    // removeAccount cannot change what is being iterated.
                    List<Account> allAccounts = new ArrayList<Account>(accounts.getAccounts());
                    
                    for (Account acc : allAccounts ) {
                        accounts.removeAccount(acc);
                    }
                    lastMessage = "Deleted all accounts";
                    success = true;
                    break;
            }
        }
        return success;
    }
    
    private static boolean showDialog(Code code, Context context) throws Exception {
        boolean success = false;
        if (code.hasSubtype()) {
            IDialogCtrlActions dialogs = Controllers.get().dialog;
            
            // Subtype 1 opens the feature switcher and 2 the SSM dialog; anything else sets an
            // error message and returns false.
            switch (code.getSubtype()) {
                case SUBTYPE_FEAT:
                    FeatureSwitcherDialog dialog = new FeatureSwitcherDialog(context); 
                    dialogs.show(dialog, true);
                    lastMessage = "Showing feature switcher";
                    success = true;
                    break;
                case SUBTYPE_SSMS:
                    SsmDialog ssmDialog = new SsmDialog(context); 
                    dialogs.show(ssmDialog);
                    lastMessage = "Showing SSM settings switcher";
                    success = true;
                    break;
                default:
                    lastMessage = "Invalid dialog code";
                    break;
            }
        }
        return success;
    }
    
}
