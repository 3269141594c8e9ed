/*
 * Builds a ProvisioningData object from a provisioning XML document delivered as SAX events.
 * startElement raises a boolean flag when a container such as account, core_data_list or a codec
 * list opens, and endElement lowers it. Leaf elements like data, codec, rule or dns are routed by
 * the flags currently raised, resolved through the ProvisioningMap into typed setting values and
 * appended to the matching part of ProvisioningData. Accounts and GUI views are built in
 * current-object fields and added at their end tags, while intercom codes are accumulated as
 * strings and stored when their list closes.
 */
package com.lanvino.common.controller.provisioning.ccs;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance carries all parse state in fields, so it handles one document at a time; each flag
 * is lowered only by its matching end tag.
 */
public class ProvisioningCcsXmlHandler extends DefaultHandler {

    private static final String LOG_TAG = "ProvXmlHand";

    public static int START_CODEC_PRIORITY = 300;
    /**
     * Name of the ext element whose enabled attribute, when exactly "true", switches on broadworks
     * support in ProvisioningData; nothing in this handler switches it off.
     */
    public static final String BROADWORKS = "broadworks";
    /**
     * Resolves prefixed keys such as "CoreData/<name>" or "Account/<name>" to the setting that
     * decides the value type; names it cannot resolve are skipped without a log.
     */
    private ProvisioningMap mProvMap;
    /**
     * Used only to read the current TravStrategyUser map when app data changes one element of it
     * and no usable stored value exists yet.
     */
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Output of the parse; may be null until the cpc_mobile element creates it.
     */
    private ProvisioningData mProvisioningData = null;
    /**
     * Account being filled between an account start tag and its end tag, where it is appended to
     * the accounts list; rule, cert, sip_header, capability and dns elements write into it.
     */
    public ProvisioningData.AccountData mCurrentAccount = null;
    /**
     * View being filled between gui_view tags; elem children add to it and it is appended to the
     * views at the end tag.
     */
    public ProvisioningData.GuiView mCurrentGuiView = null;
    /**
     * Count of rule elements seen in the current rule_list, used to number rule keys from 1; reset
     * to 0 when a rule_list opens and when it closes.
     */
    public int mCurrentRule = 0;
    /**
     * Set by the parser through setDocumentLocator; logError reads the current line and column
     * from it.
     */
    private Locator mLocator;

    /**
     * Each flag is true from its element's start tag to its end tag; the data, codec and similar
     * handlers test them to pick a destination, so the nesting of lists decides where a value
     * lands.
     */
    private boolean mParsingLoginResponse = false, mParsingRegisterResponse = false;
    private boolean mParsingCoreData = false, mParsingWifiCodecs = false, mParsingCellCodecs = false;
    private boolean mParsingWifiVideoCodecs = false, mParsingCellVideoCodecs = false;
    private boolean mParsingAccount = false, mParsingExtList = false, mParsingExt = false;
    /**
     * Set by account_list or bria_x_account_list and read when each account opens to fill its
     * hardwired setting; it is not reset when the list closes and is null before either list has
     * been seen.
     */
    private EAccListType mAccListType;
    /**
     * 1 sends cert_public_key values to the required list and 2 to the accepted list; set from the
     * list's type attribute and back to 1 when the list closes.
     */
    private int mCertListType = 1;
    private boolean mParsingAppData = false;
    private boolean mParsingGuiBehaviours = false;
    private boolean mParsingGuiData = false, mParsingGuiView = false;
    private boolean mParsingLdapData = false, mParsingLdapMap = false;
    private boolean mParsingDns = false;
    private boolean mParsingCapabilitiesList = false;
    private boolean mParsingIntercom = false, mParsingIntercom1to1 = false, mParsingIntercom1toN = false;

    /**
     * The two index maps collect "code:label" entries joined by "|"; the service codes come from
     * intercom data elements and are prefixed to indexed items.
     */
    private String  mIntercom1to1 ="", mIntercom1toN ="", mServiceCode ="", mGroupServiceCode ="";
    /**
     * Both must be true by the time intercom closes, otherwise the provisioned intercom service
     * code is followed by an empty one.
     */
    private boolean mIntercom1To1Supported = false, mDirectIntercomSupported = false;

    /**
     * The Lines flags are raised only by a remote_line_list nested inside busy_lamp_field or
     * shared_call_appearance and decide which list monitored_line values go to.
     */
    private boolean mParsingBlf = false, mParsingBlfLines = false, mParsingSca = false, mParsingScaLines = false;

    /**
     * Number of dns elements seen since the last dns_list start; gives the dnsServer key suffix
     * and limits storage to the first four.
     */
    private int mDnsCount = 0;

    /**
     * Name attribute of the open ext element, used as a "<name>_" key prefix for its data and
     * rules; emptied when the ext closes.
     */
    private String parentNameContainer = "";
    /**
     * Kind of account list being parsed; accounts from a BriaX list are stored as hardwired.
     */
    private enum EAccListType
    {
        Regular,
        BriaX
    }

    public ProvisioningData getProvisioningData(){
        return mProvisioningData;
    }

    /**
     * Replacing the object mid-parse sends every later value to the new one, including the account
     * or view in progress when its end tag arrives.
     */
    public void setProvisioningData(ProvisioningData proivsioningData){
        mProvisioningData = proivsioningData;
    }

    /**
     * provisioningData may be null, in which case cpc_mobile supplies a fresh instance;
     * settingsCtrl is only consulted for the traversal strategy map.
     */
    public ProvisioningCcsXmlHandler(ProvisioningMap provMap,
                                     ProvisioningData provisioningData,
                                     ISettingsCtrlActions settingsCtrl){
        mProvMap = provMap;
        this.mProvisioningData = provisioningData;
        this.mSettingsCtrl = settingsCtrl;
    }

    /**
     * SAX parsers call this before delivering events; the stored locator gives logError its
     * position.
     */
    public void setDocumentLocator(Locator locator)
    {
        this.mLocator = locator;
    }

    /**
     * Dispatches on localName alone, case-insensitively except for intercom_item and data, which
     * must match exactly; the parser has to report local names for any branch to match, and
     * elements with no branch are ignored.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Root element: before any content is read, intercom defaults are seeded and the login
        // profile and provisioning credentials are cleared, so values from an earlier document do
        // not survive when this one omits them.
        if(localName.equalsIgnoreCase("cpc_mobile")){
           if(mProvisioningData == null){
                mProvisioningData = new ProvisioningData();
           }
           // Defaults go into core data first, ahead of any value this document provisions for the
           // same keys.
           resetSettingsBeforeProcessing();

           mProvisioningData.getLoginResponse().userProfile = null;
           mProvisioningData.getLoginResponse().provisioningUsername = null;
           mProvisioningData.getLoginResponse().provisioningPassword = null;

        }else if(localName.equalsIgnoreCase("login_response")){
            mParsingLoginResponse = true;
        }else if(localName.equalsIgnoreCase("register_response")){
            mParsingRegisterResponse = true;
        }else if(localName.equalsIgnoreCase("core_data_list")){
            mParsingCoreData = true;
        }else if(localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi") ){
            mParsingWifiCodecs = true;
        }else if(localName.equalsIgnoreCase("codec_list_cell") || localName.equalsIgnoreCase("codec_list_audio_cell")){
            mParsingCellCodecs = true;
        }else if(localName.equalsIgnoreCase("codec_list_video_wifi"))
        {
            mParsingWifiVideoCodecs = true;
        }else if(localName.equalsIgnoreCase("codec_list_video_cell")){
            mParsingCellVideoCodecs = true;
        }else if(localName.equalsIgnoreCase("codec_list_video")){
            mParsingCellVideoCodecs = true;
            mParsingWifiVideoCodecs = true;
        } else if(localName.equalsIgnoreCase("intercom")){
            mParsingIntercom = true;
        } else if(localName.equalsIgnoreCase("intercom_one_to_one_list")){
            // Clearing the accumulator makes a second one-to-one list replace the first list's
            // entries rather than extend them.
            mParsingIntercom1to1 = true;
            mIntercom1to1 = "";
        } else if(localName.equalsIgnoreCase("intercom_group_list")){
            mParsingIntercom1toN = true;
            mIntercom1toN = "";
        }else if(localName.equalsIgnoreCase("account_list"))
        {
            mAccListType = EAccListType.Regular;
            // An absent attribute gives false without parsing; a value that Variant cannot read as
            // a boolean also ends as false through the catch.
            final String removeNonProvisioned = attributes.getValue("remove_non_provisioned");
            try
            {
                mProvisioningData.setRemoveNonProvisionedAccounts(removeNonProvisioned != null && new Variant(Variant.EVariantType.eBoolean, removeNonProvisioned).getBoolean());
            }
            catch (Exception e)
            {
                mProvisioningData.setRemoveNonProvisionedAccounts(false);
            }
            

        }else if(localName.equalsIgnoreCase("bria_x_account_list"))
        {
            // No attributes are read; only the hardwired value of the following accounts changes.
            mAccListType = EAccListType.BriaX;
        }
        else if(localName.equalsIgnoreCase("account"))
        {
            // Every account starts with two entries: its protocol type and whether it came from a
            // BriaX list. Example: an account inside bria_x_account_list gets hardwired true,
            // while one seen before any account list has a null list type and gets false.
            mParsingAccount = true;
            mCurrentAccount = mProvisioningData.new AccountData();
            resetAccountSettingsBeforeProcessing();

            // Sip stays in place when the protocol lookup throws, and the failure is logged with
            // the XML position.
            EAccountType accType = EAccountType.Sip;
            String accTypeStr = attributes.getValue("protocol");
            try
            {
                accType = EAccountType.valueOfIgnoreCase(accTypeStr);
            }
            catch (Exception e)
            {
                logError("Invalid account type \"" + accTypeStr + "\". Defaulting to SIP.");
            }
            // Setting values are created from the setting's own type so the stored object matches
            // the type registered for that key.
            SimpleSettingValue settingVal = (SimpleSettingValue)EAccSetting.Type.getType().getInstance();
            settingVal.assign(accType);
            mCurrentAccount.data.add(mProvisioningData.new Data("Account/type", settingVal));
            SimpleSettingValue settingVal2 = (SimpleSettingValue)EAccSetting.Hardwired.getType().getInstance();
            settingVal2.assign(mAccListType == EAccListType.BriaX);
            mCurrentAccount.data.add(mProvisioningData.new Data("Account/hardwired", settingVal2));

        }else if(localName.equalsIgnoreCase("rule_list")){
            // Marking the list as present lets an empty rule_list be told apart from no list at
            // all; the guard skips the flag when no account has opened yet.
            mCurrentRule = 0;
            if(mCurrentAccount != null)
                mCurrentAccount.rulesListExist = true;
        }else if(localName.equalsIgnoreCase("cert_public_key_list"))
        {
            mCertListType = 1;
            final String type = attributes.getValue("type");
            // Only a type of "accepted", in any case, selects list 2; anything else, including no
            // type attribute, means required.
            if(type != null && type.equalsIgnoreCase("accepted"))
                mCertListType = 2;
        }else if(localName.equalsIgnoreCase("ext_list")){
            mParsingExtList = true;
        }else if(localName.equalsIgnoreCase("ext")){
            mParsingExt = true;
            // Saved as the key prefix of nested data and rule elements; may be null when the name
            // attribute is missing.
            parentNameContainer= attributes.getValue("name");

            if(BROADWORKS.equals(parentNameContainer)) {
                final String broadworksEnabled = attributes.getValue("enabled");
                // Compared case-sensitively, so "True" does not enable it.
                if("true".equals(broadworksEnabled)) {
                    mProvisioningData.setBroadworksEnabled( true);
                }
            }

        }else if(localName.equalsIgnoreCase("app_data_list")){
            mParsingAppData = true;
        }else if(localName.equalsIgnoreCase("gui_behaviour_list")){
            mParsingGuiBehaviours = true;
        }else if(localName.equalsIgnoreCase("gui_data_list")){
            mParsingGuiData = true;
        }else if(localName.equalsIgnoreCase("ldap_data_list")){
            mParsingLdapData = true;
        }else if(localName.equalsIgnoreCase("ldap_map_list")){
            mParsingLdapMap = true;
        }else if(localName.equalsIgnoreCase("capability_list")){
            mParsingCapabilitiesList = true;
        }else if(localName.equalsIgnoreCase("gui_view")){
            // Per-account view names are folded onto three shared map names by prefix, and the
            // longer prefixes must be tested before "GuiViewAccount", which they start with.
            // Example: "GuiViewAccountAdvanced2" maps to "GuiViewAccountAdvanced",
            // "GuiViewAccount1" to "GuiViewAccount", and "GuiViewCall" stays as is.
            mParsingGuiView = true;
            String name = attributes.getValue("name");
            String hidden = attributes.getValue("hide");
            String mapName;
            if(name.startsWith("GuiViewAccountFeatures"))
            {
                mapName = "GuiViewAccountFeatures";
            }
            else if(name.startsWith("GuiViewAccountAdvanced"))
            {
                mapName = "GuiViewAccountAdvanced";
            }
            else if(name.startsWith("GuiViewAccount"))
            {
                mapName = "GuiViewAccount";
            }
            else
            {
                mapName = name;
            }
            // A missing hide attribute is kept as null rather than false, leaving the view's
            // visibility unspecified.
            mCurrentGuiView = mProvisioningData.new GuiView(name, mapName, (hidden == null ? null : new Variant(Variant.EVariantType.eBoolean, hidden).getBoolean()));
        }else if(localName.equalsIgnoreCase("status")) {
            // Sets the login success flag that a later wipeData entry checks; the error text is
            // copied only when that attribute is present.
            String success = attributes.getValue("success");
            Log.d(LOG_TAG,"success " + success);
            mProvisioningData.getLoginResponse().success = new Variant(Variant.EVariantType.eBoolean,success).getBoolean();
            String error_text = attributes.getValue("error_text");
            Log.d(LOG_TAG,"error_text " + error_text);
            if(error_text != null)
            {
                mProvisioningData.getLoginResponse().errorText = new Variant(Variant.EVariantType.eString, error_text).getString();
            }
        }else if(localName.equals("intercom_item")){
            // Two item formats exist: a value of "index##label" combined with the current service
            // code, or separate service_code and label attributes used directly; values without
            // "##" are ignored.
            String value = attributes.getValue("value");
            if (value != null) {
                int idx = value.indexOf("##");
                if(idx>-1) {
                    String index = value.substring(0, idx);
                    // An empty index, as in "##label", only marks direct intercom as supported,
                    // and only inside a one-to-one list; it adds no entry.
                    if (index.equals("") ) {
                        if(mParsingIntercom1to1){
                            this.mDirectIntercomSupported = true;
                            //Direct Intercom
                        }
                    }
                    else
                    {
                        String intercomCodeLabel = value.substring(idx + 2);
                        // The service code must already have been set by an earlier intercom data
                        // element, otherwise indexed items are dropped. Example: serviceCode "*53"
                        // and value "2##Desk" give "*532:Desk"; a following "3##Hall" makes
                        // "*532:Desk|*533:Hall".
                        if (mParsingIntercom1to1 && !mServiceCode.equals("")) { //1to1 intercom
                            if (mIntercom1to1.equals("")) {
                                mIntercom1to1 = mServiceCode + index + ":" + intercomCodeLabel;
                            } else {
                                mIntercom1to1 += "|" + mServiceCode + index + ":" + intercomCodeLabel;
                            }
                        } else if (mParsingIntercom1toN && !mGroupServiceCode.equals("")) { //1toN intercom
                            if (mIntercom1toN.equals("")) {
                                mIntercom1toN = mGroupServiceCode + index + ":" + intercomCodeLabel;
                            } else {
                                mIntercom1toN += "|" + mGroupServiceCode + index + ":" + intercomCodeLabel;
                            }
                        }
                    }
                }
            }else{
                // Items without a value attribute use this format; a missing or empty service_code
                // skips the item.
                String intercomCodeServiceCode = attributes.getValue("service_code");
                String intercomCodeLabel = attributes.getValue("label");
                if ( (intercomCodeServiceCode != null) && (!intercomCodeServiceCode.equals("")) ){
                    if( mParsingIntercom1to1){
                        if(mIntercom1to1.equals("")){
                            mIntercom1to1 =  intercomCodeServiceCode + ":" + intercomCodeLabel;
                        }else{
                            mIntercom1to1 += "|" + intercomCodeServiceCode + ":" + intercomCodeLabel;
                        }
                    }else if(mParsingIntercom1toN){
                        if(mIntercom1toN.equals("")){
                            mIntercom1toN =  intercomCodeServiceCode + ":" + intercomCodeLabel;
                        }else{
                            mIntercom1toN += "|" + intercomCodeServiceCode + ":" + intercomCodeLabel;
                        }
                    }
                }
            }
        }else if(localName.equals("data")){

            // The first matching branch wins, tested in this order: intercom, BLF, SCA, login
            // response, core data, account, account ext, LDAP, app data, GUI data, ext list,
            // register response. Because of that order, a data element inside an account inside
            // core_data_list goes to the account.
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");

            if(mParsingIntercom) {

                // Service codes are kept in fields for building the index maps and are also stored
                // as settings below when the map knows the name.
                if (name.equalsIgnoreCase("serviceCode")) {
                    //Intercom service code
                    mServiceCode = value;
                } else if (name.equalsIgnoreCase("groupServiceCode")) {
                    mGroupServiceCode = value;
                } else if (name.equalsIgnoreCase("oneToOneIntercomAvailable") && value.equalsIgnoreCase("true")){
                    //Intercom support
                    mIntercom1To1Supported = true;
                }

                // Names the map does not know still feed the intercom fields above but produce no
                // setting entry.
                ESetting setting = mProvMap.getSetting("CoreData/Intercom/" + name);
                if(setting != null)
                {
                    try
                    {
                        // Same conversion used throughout: a fresh value of the setting's type,
                        // numeric enum indexes rewritten to names, then encrypted strings assigned
                        // as raw text and all other types deserialized from text; any exception
                        // skips the entry after logging.
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        value = preProcessSettingValue(setting, value);

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }else if(mParsingBlf){
                // Same conversion as for intercom, with keys under "CoreData/BLF/".
                ESetting setting = mProvMap.getSetting("CoreData/BLF/" + name);
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        value = preProcessSettingValue(setting, value);

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/BLF/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value (BLF) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }else if(mParsingSca){
                // Same conversion again, with keys under "CoreData/SCA/".
                ESetting setting = mProvMap.getSetting("CoreData/SCA/" + name);
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        value = preProcessSettingValue(setting, value);

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/SCA/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value (SCA) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }else if(mParsingLoginResponse)
            {
                // Login fields are filled by name, case-insensitively; names not listed here are
                // ignored.
                if(name.equalsIgnoreCase("licensekey")) {
                    mProvisioningData.getLoginResponse().licenseKey = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("maximumSubscribers")){
                    mProvisioningData.getLoginResponse().maximumSubscribers = new Variant(Variant.EVariantType.eInt, value).getInt();
                } else if(name.equalsIgnoreCase("refreshTimeValue")){
                    mProvisioningData.getLoginResponse().refreshTimeValue = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("refreshURL")){
                    mProvisioningData.getLoginResponse().refreshUrl = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("loginURL")){
                    mProvisioningData.getLoginResponse().loginUrl = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("logoutOnRefreshFailure")){
                    mProvisioningData.getLoginResponse().logoutOnRefreshFailure = new Variant(Variant.EVariantType.eBoolean, value).getBoolean();
                } else if(name.equalsIgnoreCase("additionalFromParam")){
                    mProvisioningData.getLoginResponse().additionalFromParam = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("loginExpirationGracePeriod")){
                    mProvisioningData.getLoginResponse().loginExpirationGracePeriod = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("userProfile")){
                    mProvisioningData.getLoginResponse().userProfile = new Variant(Variant.EVariantType.eString, value).getString();
                } else if(name.equalsIgnoreCase("wipeData")){
                    // Honoured only when success is false at this point and the value is "true" in
                    // any case; otherwise wipeData keeps the false set at the root, so the status
                    // element has to come before this entry.
                    if(!mProvisioningData.getLoginResponse().success && value.equalsIgnoreCase("true"))
                        mProvisioningData.getLoginResponse().wipeData = true;
                }
            }else if(mParsingCoreData && !mParsingAccount && !mParsingLdapData)
            {
                // Reached only outside accounts and LDAP lists, which take their own data; keys
                // are "CoreData/<name>".
                ESetting setting = mProvMap.getSetting("CoreData/" + name);
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        value = preProcessSettingValue(setting, value);

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }else if(mParsingAccount && !mParsingExtList)
            {
                // The map may return either a general or an account setting for an account key,
                // and each kind has its own enum preprocessing overload.
                Object setting = mProvMap.get("Account/" + name);

                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = null;
                        if( setting instanceof ESetting )
                        {
                            settingVal = (SimpleSettingValue)((ESetting)setting).getType().getInstance();
                            value = preProcessSettingValue(((ESetting)setting), value);
                        }
                        else if (setting instanceof  EAccSetting)
                        {
                            settingVal = (SimpleSettingValue)((EAccSetting)setting).getType().getInstance();
                            value = preProcessSettingValue(((EAccSetting)setting), value);
                        }

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mCurrentAccount.data.add(mProvisioningData.new Data("Account/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        if( setting instanceof ESetting ) {
                            logError("Invalid value \"" + value + "\" for setting \"" + ((ESetting) setting).getName() + "\".");
                        }else if( setting instanceof EAccSetting){
                            logError("Invalid value \"" + value + "\" for account setting \"" + ((EAccSetting) setting).getName() + "\".");
                        }
                    }
                }
            }else if(mParsingAccount && mParsingExt) {
                // Ext data inside an account goes to keys like "Account/<ext name>_<name>"; only
                // account settings are looked up here and encrypted strings get no special
                // treatment.
                String provMapKey = "Account/" + parentNameContainer + "_" +name;
                EAccSetting accSetting = mProvMap.getAccSetting( provMapKey );
                if( accSetting != null )
                {
                    // A non-empty mobile DN is stored and flagged as provisioned, while an empty
                    // one stores nothing for this key.
                    if(accSetting == EAccSetting.GenbandMobileDn && !TextUtils.isEmpty( value )) {
                        mCurrentAccount.mobileDnProvisioned = true;
                    }
                    if(accSetting == EAccSetting.GenbandMobileDn && TextUtils.isEmpty( value )) {
                        //Skip update, let user to enter DN
                    }
                    else {
                        try {
                            SimpleSettingValue settingVal = (SimpleSettingValue) accSetting.getType().getInstance();
                            value = preProcessSettingValue(accSetting, value);
                            settingVal.deserializeSimple(value);
                            mCurrentAccount.data.add(mProvisioningData.new Data(provMapKey, settingVal));
                        } catch (Exception e) {
                            logError("Invalid value \"" + value + "\" for account setting \"" + accSetting.getName() + "\".");
                        }
                    }
                }
            }else if(mParsingLdapData)
            {
                // Inside an LDAP map list the data's value attribute names the setting and its
                // filter attribute is what gets stored.
                if(mParsingLdapMap)
                {
                    ESetting setting = mProvMap.getSetting("LdapData/" + value);
                    if(setting != null)
                    {
                        try
                        {
                            String filter = attributes.getValue("filter");
                            SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                            settingVal.deserializeSimple(filter);

                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + value, settingVal));
                        }
                        catch (Exception e)
                        {
                            logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                }
                else
                {
                    // Outside a map list this works like core data, with keys under "LdapData/".
                    ESetting setting = mProvMap.getSetting("LdapData/" + name);
                    if(setting != null)
                    {
                        try
                        {
                            SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                            value = preProcessSettingValue(setting, value);

                            if(settingVal instanceof SettingEncryptedString)
                            {
                                settingVal.assign(value);
                            }
                            else
                            {
                                settingVal.deserializeSimple(value);
                            }

                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + name, settingVal));
                        }
                        catch (Exception e)
                        {
                            logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                }
            }else if(mParsingAppData && !mParsingExtList)
            {
                // App data is held in a map keyed by the full key, so a repeated name replaces the
                // earlier entry instead of adding another.
                String provMapKey = "AppData/" + name;
                ESetting setting = mProvMap.getSetting(provMapKey);
                if(setting != null)
                {
                    try
                    {

                        // Reusing the stored value lets a compound setting be updated element by
                        // element, as the traversal strategy branch below does.
                        ProvisioningData.Data data = mProvisioningData.getAppData().get(provMapKey);
                        SimpleSettingValue settingVal = null;

                        if(data != null)
                        {
                            settingVal = data.value;
                        }

                        if(settingVal == null)
                        {
                            settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        }

                        // One element of the strategy map is set from the boolean value; the
                        // starting map is the one already stored under this key, or the current
                        // setting read from the settings controller when none is stored or it is
                        // empty. A name not listed below leaves the map unchanged but still stores
                        // it.
                        if(setting == ESetting.TravStrategyUser)
                        {
                            Map<ETravStrategyElem, Boolean> map = (Map<ETravStrategyElem, Boolean>)settingVal.convert(null, Map.class, ETravStrategyElem.class, Boolean.class);
                            if(map == null || map.size() == 0)
                            {
                                map = (Map<ETravStrategyElem, Boolean>)mSettingsCtrl.getMap (ESetting.TravStrategyUser, ETravStrategyElem.class, Boolean.class);
                            }

                            Boolean boolVal = new Variant(Variant.EVariantType.eBoolean, value).getBoolean();
                            if(name.equalsIgnoreCase("customUseStun")) {
                                map.put(ETravStrategyElem.Stun, boolVal);
                            } else if(name.equalsIgnoreCase("customUseICE")) {
                                map.put(ETravStrategyElem.Ice, boolVal);
                            } else if(name.equalsIgnoreCase("customUseDns")) {
                                map.put(ETravStrategyElem.Dns, boolVal);
                            } else if(name.equalsIgnoreCase("customUseICE3G")) {
                                map.put(ETravStrategyElem.Ice3G, boolVal);
                            } else if(name.equalsIgnoreCase("customUseStun3G")) {
                                map.put(ETravStrategyElem.Stun3G, boolVal);
                            }
                            settingVal.assign(map);
                        }
                        else if(setting == ESetting.NetworkTravStrategy)
                        {
                            // The raw number is assigned without enum preprocessing; a non-numeric
                            // value throws and is logged.
                            settingVal.assign(Integer.parseInt( value ));
                        }
                        else
                        {

                            if(settingVal instanceof SettingEncryptedString)
                            {
                                settingVal.assign(value);
                            }
                            else
                            {
                                settingVal.deserializeSimple(value);
                            }
                        }
                        // put replaces any entry already under this key.
                        mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
                else
                {
                    // Names the map does not know as general settings may still resolve to account
                    // settings, which are stored in app data under the same key.
                    EAccSetting accSetting = mProvMap.getAccSetting(provMapKey);
                    if( accSetting != null )
                    {
                        try
                        {
                            SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
                            value = preProcessSettingValue(accSetting, value);
                            settingVal.deserializeSimple(value);

                            mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        }
                        catch (Exception e)
                        {
                            logError("Invalid value \"" + value + "\" for account setting \"" + accSetting.getName() + "\".");
                        }
                    }
                }
            }else if(mParsingGuiData)
            {
                // GUI data skips enum preprocessing, so values are deserialized exactly as
                // written.
                ESetting setting = mProvMap.getSetting("GuiData/" + name);
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }

                        mProvisioningData.getGuiData().add(mProvisioningData.new Data("GuiData/" + name, settingVal));

                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }else if (mParsingExtList && mParsingExt){

                // Reached for ext elements in an ext_list outside accounts, with keys
                // "AppData/<ext name>_<name>"; the general-setting path skips enum preprocessing
                // while the account-setting fallback applies it.
                String provMapKey = "AppData/" + parentNameContainer + "_" + name;
                ESetting setting = mProvMap.getSetting(provMapKey);
                if( setting != null )
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        Log.d(LOG_TAG,"Parsing EXT: " + name + " = " + value);
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }else{
                    EAccSetting accSetting = mProvMap.getAccSetting(provMapKey);
                    if( accSetting != null )
                    {
                        try
                        {
                            SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
                            value = preProcessSettingValue(accSetting, value);
                            settingVal.deserializeSimple(value);

                            mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        }
                        catch (Exception e)
                        {
                            logError("Invalid value \"" + value + "\" for account setting \"" + accSetting.getName() + "\".");
                        }
                    }
                }

            }else if(mParsingRegisterResponse){
                // Both names fill the provisioning password; values are stored as given, possibly
                // null, and any other name is only logged.
                Log.d(LOG_TAG, "Got DR parameter: " + name);
                if(name.equalsIgnoreCase("airatelPhoneId") || name.equalsIgnoreCase("provisioningPassword")){
                    mProvisioningData.getLoginResponse().provisioningPassword = value;
                }else if(name.equalsIgnoreCase("provisioningUsername")){
                    mProvisioningData.getLoginResponse().provisioningUsername = value;
                }
            }
        }else if(localName.equalsIgnoreCase("codec"))
        {
            // Each attribute falls back on failure: enabled to false, prio to 0, and pt to null
            // when absent or unreadable.
            String name = attributes.getValue("name");
            String enabled = attributes.getValue("enabled");
            String priority = attributes.getValue("prio");
            String plType = attributes.getValue("pt");
            boolean enabledBool = false;
            int priorityInt = 0;
            Integer plTypeInt = null;

            try {
                enabledBool = new Variant(Variant.EVariantType.eBoolean, enabled).getBoolean();
            }
            catch (Exception e) {
                logError("Invalid enabled attribute value for codec: " + name);
            }

            if(plType != null) {
                try {
                    plTypeInt = new Variant(Variant.EVariantType.eInt, plType).getInt();
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Invalid (or not provided) pt attribute value for codec: " + name);
                }
            }

            try {
                priorityInt = new Variant(Variant.EVariantType.eInt, priority).getInt();
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Invalid (or not provided) prio attribute value for codec: " + name);
            }

            // Audio lists take precedence over the video flags, and wifi over cell when both are
            // raised.
            if(mParsingWifiCodecs)
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabledBool, priorityInt, plTypeInt));
            else if(mParsingCellCodecs)
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabledBool, priorityInt, plTypeInt));
            else if(mParsingWifiVideoCodecs || mParsingCellVideoCodecs)
            {
                // A video codec may be listed for both network types; keep a single entry for it
                ProvisioningData.Codec alreadyProvisionedVideoCodec = null;
                // Matching is by suffix of the stored keys across all codecs, audio included.
                // Example: "CoreData/CodecCell/H264" from the cell list matches a later wifi
                // "H264", so no wifi entry is made.
                for(ProvisioningData.Codec codec : mProvisioningData.getCoreData().codecs)
                {
                    if(codec.name.endsWith(name))
                    {
                        alreadyProvisionedVideoCodec = codec;
                        break;
                    }
                }
                // Example: a disabled cell H264 followed by an enabled wifi H264 leaves one cell
                // entry, now enabled; the later entry's priority and pt are not applied.
                if(alreadyProvisionedVideoCodec != null)
                {
                    // if codec is already provisioned for either mobile or wifi, just set its new state
                    // to enable if it was already enabled OR is now enabled
                    alreadyProvisionedVideoCodec.enabled =  alreadyProvisionedVideoCodec.enabled || enabledBool;
                }
                else
                {
                    // first provisioning for this network type, encode it correctly
                 if(mParsingWifiVideoCodecs)
                     mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabledBool, priorityInt, plTypeInt));
                 else if (mParsingCellVideoCodecs)
                     mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabledBool, priorityInt, plTypeInt));
                }
            }
        }else if(localName.equalsIgnoreCase("rule"))
        {
            // Rules are numbered within their list. Example: the third rule of a plain rule_list
            // becomes "Account/Rule3", and inside ext "x" it becomes "Account/x_Rule3".
            mCurrentRule++;

            String name;
            if(!mParsingExt) {
                name = "Account/Rule" + mCurrentRule;
            }else {
                name = "Account/" + parentNameContainer + "_Rule" + mCurrentRule;
            }
            String dispName = attributes.getValue("name");
            String match = attributes.getValue("match");
            // Missing match, remove and add attributes become empty strings, while a missing name
            // stays null.
            if(match == null) match = "";
            String remove = attributes.getValue("remove");
            if(remove == null) remove = "";
            String add = attributes.getValue("add");
            if(add == null) add = "";
            attributes.getValue("numberToTest");

            // Uses mCurrentAccount, so a rule only has an account to go to once an account element
            // has opened.
            ProvisioningData.AccountData.Rule newRule = mCurrentAccount.new Rule(name, dispName, match, remove, add);

            mCurrentAccount.rules.add(newRule);

        }else if(localName.equalsIgnoreCase("cert_public_key"))
        {
            String value = attributes.getValue("value");
            // Missing or empty values are skipped; the enclosing list's type picks required or
            // accepted.
            if(!TextUtils.isEmpty(value) && mCertListType == 1)
                mCurrentAccount.certPublicKeysRequired.add(value);
            else if(!TextUtils.isEmpty(value) && mCertListType == 2)
                mCurrentAccount.certPublicKeysAccepted.add(value);

        }else if(localName.equalsIgnoreCase("sip_header"))
        {
            String headers = attributes.getValue("headers");
            String action = attributes.getValue("action");
            String methods = attributes.getValue("methods");
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");

            // All five attributes are passed through unchecked and may be null; like rules, this
            // relies on mCurrentAccount.
            ProvisioningData.AccountData.CustomSipHeader customSipHeader = mCurrentAccount.new CustomSipHeader(headers, action, methods, name, value);
            mCurrentAccount.customSipHeaderList.add(customSipHeader);

        }else if(localName.equalsIgnoreCase("capability"))
        {
            // Capability elements outside a capability_list are ignored.
            if(mParsingCapabilitiesList)
            {
                String name = attributes.getValue("name");
                String value = attributes.getValue("value");

                String provMapKey = "Account/capabilities";
                EAccSetting setting = mProvMap.getAccSetting(provMapKey);
                if(setting != null)
                {
                    try
                    {
                        // Capabilities are parsed one by one, but should be updated as a group
                        // Get data already parsed, if any
                        ProvisioningData.Data data = mCurrentAccount.getData(provMapKey);

                        SimpleSettingValue settingVal;
                        if(data != null)
                            settingVal = data.value;
                        else
                            settingVal = (SimpleSettingValue)setting.getType().getInstance();

                        // If the key resolves to any other account setting, the value is stored
                        // without change.
                        if(setting == EAccSetting.CapabilityList)
                        {
                            //conversion of current setting
                            List<String[]> list = (List<String[]>)settingVal.convert(null, List.class, String[].class, null); //returns null if no capabilities already set

                            if(list == null)
                                list = new ArrayList<String[]>();  //has not been created before
                            String[] capArray = new String[2];
                            capArray[0] = name;
                            capArray[1] = value;
                            list.add(capArray);
                            settingVal.assign( list );
                        }

                        // If already parsed, add to current data - else add to data map
                        if(data != null)
                            data.value = settingVal;
                        else
                            mCurrentAccount.data.add(mProvisioningData.new Data(provMapKey, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Error parsing capability - name: " + name + " value: " + value);
                    }
                }
            }
        }else if(localName.equalsIgnoreCase("gui_behaviour"))
        {
            // Outside gui_behaviour_list these elements are ignored; values skip enum
            // preprocessing.
            if(mParsingGuiBehaviours)
            {
                String name = attributes.getValue("name");
                String value = attributes.getValue("value");

                ESetting setting = mProvMap.getSetting("GuiBehaviour/" + name);
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getGuiBehaviours().add(mProvisioningData.new Data("GuiBehaviour/" + name, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        }else if(localName.equalsIgnoreCase("elem")){
            // Element keys join the view's map name and the element name. Example: elem "user" in
            // view "GuiViewAccount2" becomes "GuiViewAccount/user". Absent hide or ro attributes
            // stay null.
            if(mParsingGuiView){
                String name = attributes.getValue("name");
                String hidden = attributes.getValue("hide");
                String readonly = attributes.getValue("ro");
                String mapName = mCurrentGuiView.mapName + "/" + name;

                try
                {
                    if(mCurrentGuiView != null)
                        mCurrentGuiView.elements.add(mProvisioningData.new GuiElement(mapName, hidden == null ? null : new Variant(Variant.EVariantType.eBoolean, hidden).getBoolean(), readonly == null ? null : new Variant(Variant.EVariantType.eBoolean, readonly).getBoolean()));
                }
                catch (Exception e)
                {
                    logError("Invalid value for \"hide\" or \"ro\" attrribute for gui view element \"" + mapName + "\".");
                }
            }
        }else if(localName.equalsIgnoreCase("ext")){

        }else if(localName.equalsIgnoreCase("ldap_map"))
        {
            // Each map entry writes two settings: the filter attribute under "LdapData/<name>" and
            // the value under "LdapMapData/<name>"; if the second fails, the first has already
            // been added and stays.
            if(mParsingLdapMap)
            {
                String value = attributes.getValue("value");
                String name = attributes.getValue("name");
                ESetting setting = mProvMap.getSetting("LdapData/" + name);
                ESetting settingMap = mProvMap.getSetting("LdapMapData/" + name);
                if(setting != null)
                {
                    try
                    {
                        String filter = attributes.getValue("filter");
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        settingVal.deserializeSimple(filter);
                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + name, settingVal));

                        SimpleSettingValue settingVal2 = (SimpleSettingValue)settingMap.getType().getInstance();
                        settingVal2.deserializeSimple(value);
                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapMapData/" + name, settingVal2));

                    }
                    catch (Exception e)
                    {
                        logError("Invalid value \"" + name + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        }else if(localName.equalsIgnoreCase("dns_list"))
        {
            // A new list restarts numbering at 1 and marks the current account, if any, as having
            // a DNS list.
            mParsingDns = true;
            mDnsCount = 0 ;
            if(mCurrentAccount != null){
                mCurrentAccount.dnsListExist = true;
            }
        }else if(localName.equalsIgnoreCase("dns"))
        {
            // The counter rises for every dns element, but only the first four inside a dns_list
            // are kept. Example: a fifth dns is named "Account/dnsServer5" and dropped.
            mDnsCount++;
            String name = "Account/dnsServer" + mDnsCount;
            String value = attributes.getValue("value");

            ProvisioningData.AccountData.DnsServer newDns = mCurrentAccount.new DnsServer(name, value);

            if (mParsingDns && mDnsCount < 5)
                mCurrentAccount.dnsServers.add(newDns);

        }else if(localName.equalsIgnoreCase("busy_lamp_field")){
            this.mParsingBlf = true;
        }else if(localName.equalsIgnoreCase("shared_call_appearance")){
            this.mParsingSca = true;
        }else if(localName.equalsIgnoreCase("remote_line_list")){
            // A line list goes to BLF when inside busy_lamp_field, otherwise to SCA when inside
            // shared_call_appearance; anywhere else it raises no flag.
            if(this.mParsingBlf){
                this.mParsingBlfLines = true;
            }else if(this.mParsingSca){
                this.mParsingScaLines = true;
            }
        }else if(localName.equalsIgnoreCase("monitored_line")){
            // The value is added as given, possibly null; lines outside a remote line list are
            // ignored.
            String value = attributes.getValue("value");
            if(this.mParsingBlfLines){
                this.mProvisioningData.getCoreData().blfLines.add(value);
            }else if(this.mParsingScaLines){
                this.mProvisioningData.getCoreData().scaLines.add(value);
            }
        }
    }

    /*
     * Clear settings that may not be provisioned.
     */
    private void resetSettingsBeforeProcessing() {
        // Each default goes through the same path as a provisioned value and is appended to core
        // data, so intercom flags read false and codes and index maps read empty unless this
        // document supplies them.
        resetSettingValue("CoreData/Intercom/oneToOneIntercomAvailable", "false");
        resetSettingValue("CoreData/Intercom/groupIntercomAvailable", "false");
        resetSettingValue("CoreData/Intercom/intercomCanInitiate", "false");

        resetSettingValue("CoreData/Intercom/serviceCode", "");
        resetSettingValue("CoreData/Intercom/groupServiceCode", "");
        resetSettingValue("CoreData/Intercom/intercomIntercomIndexMap", "");
        resetSettingValue("CoreData/Intercom/intercomGroupIntercomIndexMap", "");

        // Cleared so that only this document's login response can request a wipe.
        mProvisioningData.getLoginResponse().wipeData = false;
    }

    /**
     * Called after mCurrentAccount has been replaced by the new account, so it clears that new
     * account's key lists.
     */
    private void resetAccountSettingsBeforeProcessing()
    {
        if(mCurrentAccount != null)
        {
            mCurrentAccount.certPublicKeysRequired.clear();
            mCurrentAccount.certPublicKeysAccepted.clear();
        }
    }

    /**
     * Converts and stores a value exactly as a core data element would; names the map does not
     * know are skipped without a log.
     */
    private void resetSettingValue(String name, String value) {
        ESetting setting = mProvMap.getSetting(name);
        try {
            if(setting != null)
            {
                SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                value = preProcessSettingValue(setting, value);

                if(settingVal instanceof SettingEncryptedString)
                {
                    settingVal.assign(value);
                }
                else
                {
                    settingVal.deserializeSimple(value);
                }
                mProvisioningData.getCoreData().data.add(mProvisioningData.new Data(name, settingVal));
            }
        }
        catch (Exception e)
        {
            logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
        }
    }

    /**
     * Lowers the flag raised by the matching start tag; the intercom lists, account and gui_view
     * also flush what was collected, and unlisted names are ignored.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if(localName.equalsIgnoreCase("login_response"))
        {
            mParsingLoginResponse = false;
        }else if(localName.equalsIgnoreCase("register_response"))
        {
            mParsingRegisterResponse = false;
        }else if(localName.equalsIgnoreCase("core_data_list")){
            mParsingCoreData = false;
        }else if(localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi")){
            mParsingWifiCodecs = false;
        }else if(localName.equalsIgnoreCase("codec_list_cell") || localName.equalsIgnoreCase("codec_list_audio_cell")){
            mParsingCellCodecs = false;
        } else if(localName.equalsIgnoreCase("codec_list_video_wifi")){
            this.mParsingWifiVideoCodecs = false;
        } else if(localName.equalsIgnoreCase("codec_list_video_cell")){
            this.mParsingCellVideoCodecs = false;
        } else if(localName.equalsIgnoreCase("codec_list_video")){
            this.mParsingCellVideoCodecs = false;
            this.mParsingWifiVideoCodecs = false;
        } else if(localName.equalsIgnoreCase("intercom")){
            this.mParsingIntercom = false;
            // Unless this document showed both one-to-one support and a direct "##label" item, an
            // empty service code is appended after any provisioned one. Example:
            // oneToOneIntercomAvailable true but no direct item still clears the code.
            if(!this.mDirectIntercomSupported || !this.mIntercom1To1Supported) {
                //No direct intercom support, clear the intercom service code
                String provMapKey = "CoreData/Intercom/serviceCode";
                ESetting setting = mProvMap.getSetting(provMapKey);
                String value = "";
                if(setting != null)
                {
                    try
                    {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        value = preProcessSettingValue(setting, value);

                        if(settingVal instanceof SettingEncryptedString)
                        {
                            settingVal.assign(value);
                        }
                        else
                        {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data(provMapKey, settingVal));
                    }
                    catch (Exception e)
                    {
                        logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        } else if(localName.equalsIgnoreCase("intercom_one_to_one_list")){
            this.mParsingIntercom1to1 = false;
            // The joined "code:label" string is stored even when empty, matching the empty default
            // seeded at the root.
            mIntercom1to1 = mIntercom1to1.trim();

            String provMapKey = "CoreData/Intercom/intercomIntercomIndexMap";
            ESetting setting = mProvMap.getSetting(provMapKey);
            String value = mIntercom1to1;
            if(setting != null)
            {
                try
                {
                    SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                    value = preProcessSettingValue(setting, value);

                    if(settingVal instanceof SettingEncryptedString)
                    {
                        settingVal.assign(value);
                    }
                    else
                    {
                        settingVal.deserializeSimple(value);
                    }
                    mProvisioningData.getCoreData().data.add(mProvisioningData.new Data(provMapKey, settingVal));
                }
                catch (Exception e)
                {
                    logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                }
            }
        } else if(localName.equalsIgnoreCase("intercom_group_list")){
            // Same as the one-to-one list, stored under the group index map key.
            this.mParsingIntercom1toN = false;
            this.mIntercom1toN = this.mIntercom1toN.trim();
            String provMapKey = "CoreData/Intercom/intercomGroupIntercomIndexMap";
            ESetting setting = mProvMap.getSetting(provMapKey);
            String value = this.mIntercom1toN;
            if(setting != null)
            {
                try
                {
                    SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                    value = preProcessSettingValue(setting, value);

                    if(settingVal instanceof SettingEncryptedString)
                    {
                        settingVal.assign(value);
                    }
                    else
                    {
                        settingVal.deserializeSimple(value);
                    }
                    mProvisioningData.getCoreData().data.add(mProvisioningData.new Data(provMapKey, settingVal));
                }
                catch (Exception e)
                {
                    logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
                }
            }
        }else if(localName.equalsIgnoreCase("account"))
        {
            mParsingAccount = false;
            // mCurrentAccount keeps pointing at this account after it is added, so rule, cert or
            // dns elements that follow outside an account still write into it.
            mProvisioningData.getAccounts().add(mCurrentAccount);
        }else if(localName.equalsIgnoreCase("rule_list")){
            mCurrentRule = 0;
        }else if(localName.equalsIgnoreCase("cert_public_key_list"))
        {
            // The next cert list defaults to required unless its type attribute says accepted.
            mCertListType = 1;
        }else if(localName.equalsIgnoreCase("ext_list")){
            mParsingExtList = false;
        }else if(localName.equalsIgnoreCase("ext")){
            mParsingExt = false;
            // Emptied so data after the ext closes no longer gets its prefix.
            parentNameContainer = "";
        }else if(localName.equalsIgnoreCase("app_data_list")){
            mParsingAppData = false;
        }else if(localName.equalsIgnoreCase("gui_behaviour_list")){
            mParsingGuiBehaviours = false;
        }else if(localName.equalsIgnoreCase("gui_data_list")){
            mParsingGuiData = false;
        }else if(localName.equalsIgnoreCase("ldap_data_list")){
            mParsingLdapData = false;
        }else if(localName.equalsIgnoreCase("ldap_map_list")){
            mParsingLdapMap = false;
        }else if(localName.equalsIgnoreCase("capability_list")){
            mParsingCapabilitiesList = false;
        }else if(localName.equalsIgnoreCase("gui_view"))
        {
            mParsingGuiView = false;
            // Appended only at the end tag, after all its elem children have been added.
            mProvisioningData.getGuiViews().add(mCurrentGuiView);
        }else if(localName.equalsIgnoreCase("dns_list")){
            mParsingDns = false;
        }else if(localName.equalsIgnoreCase("busy_lamp_field")){
            this.mParsingBlf = false;
        }else if(localName.equalsIgnoreCase("shared_call_appearance")){
            this.mParsingSca = false;
        }else if(localName.equalsIgnoreCase("remote_line_list")){
            // Lowers BLF lines when still inside busy_lamp_field, otherwise SCA lines.
            if(this.mParsingBlf){
                this.mParsingBlfLines = false;
            }else if(this.mParsingSca){
                this.mParsingScaLines = false;
            }
        }
    }

    /**
     * Rewrites a numeric enum index to its constant name before it is deserialized; other settings
     * pass through unchanged. Example: "2" for VideoQualityLevel becomes values()[2].name(). For
     * video quality and the transport settings a non-numeric or out-of-range value throws to the
     * caller, which logs it and skips the entry.
     */
    private String preProcessSettingValue(ESetting setting, String value){
        if(setting == ESetting.VideoQualityLevel) {
            //Fix video quality levels.
            EVideoQualityLevel qualityLevel = EVideoQualityLevel.values()[ Integer.parseInt( value ) ];
            value = qualityLevel.name();
        }else if (setting == ESetting.RingbackTone) {
            // Non-numeric values, such as a file name, are kept as given; an out-of-range number
            // still throws.
            try {
                ERingbackToneType ringbackValue = ERingbackToneType.values()[Integer.parseInt(value)];
                value = ringbackValue.name();
            }catch (NumberFormatException e) {
                // Ringback file Name is passed - ignore
            }
        } else if (setting == ESetting.LdapSearchScope) {
            try {
                // Non-numeric values pass through unchanged to be deserialized by name.
                ELdapSearchScope ldapSrchScope = ELdapSearchScope.values()[Integer.parseInt(value)];
                value = ldapSrchScope.name();
            }catch (NumberFormatException e) {
                // value is not an integer -ignore
            }
        }else if(setting == ESetting.TsmTransport){
            // Example: a provisioned "0" selects values()[1] and "1" selects values()[2].
            ETsmTransportType tsmTransport = ETsmTransportType.values()[ Integer.parseInt( value ) + 1 ];//TSM is transport index without TCP - implicit
            value = tsmTransport.name();
        }else if(setting == ESetting.TscfMediaTransport){
            // The index is used directly, without the offset applied to TsmTransport.
            ETscfSocketTransportType mediaTransport = ETscfSocketTransportType.values()[ Integer.parseInt( value ) ];
            value = mediaTransport.name();
        }

        return value;
    }

    /**
     * Account-setting counterpart: the same index-to-name rewrite for account enums, throwing on
     * non-numeric or out-of-range values.
     */
    private String preProcessSettingValue(EAccSetting setting, String value) {
        if (setting == EAccSetting.DtmfType) {
            EDtmfType dtmfType = EDtmfType.values()[ Integer.parseInt( value ) ];
            value = dtmfType.name();
        }else if(setting == EAccSetting.SipTransport){
            ESipTransportType sipTransport = ESipTransportType.values()[ Integer.parseInt( value ) ];
            value = sipTransport.name();
        }else if(setting == EAccSetting.EncryptAudio){
            EEncryptAudio encryption = EEncryptAudio.values()[ Integer.parseInt( value ) ];
            value = encryption.name();
        }else if(setting == EAccSetting.PrackMode){
            EPrackMode prack = EPrackMode.values()[ Integer.parseInt( value ) ];
            value = prack.name();
        }else if(setting == EAccSetting.TsmTransportAcc){
            // Same one-step offset as the general TsmTransport setting.
            ETsmTransportType tsmTransport = ETsmTransportType.values()[ Integer.parseInt( value ) + 1 ];//TSM is transport index without TCP - implicit
            value = tsmTransport.name();
        }else if(setting == EAccSetting.TscfMediaTransportAcc){
            ETscfSocketTransportType mediaTransport = ETscfSocketTransportType.values()[ Integer.parseInt( value ) ];
            value = mediaTransport.name();
        }else if(setting == EAccSetting.AutoAcceptSubscriptionRequests){
            EAutoAcceptRequestType autoAcceptRequest = EAutoAcceptRequestType.values()[ Integer.parseInt( value ) ];
            value = autoAcceptRequest.name();
        }else if(setting == EAccSetting.SSlTransport){
            ESslTransportType sslTransport = ESslTransportType.values()[ Integer.parseInt( value ) ];
            value = sslTransport.name();
        }else if(setting == EAccSetting.IpVersionTypeWifi || setting == EAccSetting.IpVersionTypeMobile){
            // Indexes 0 and 1 are swapped: "0" gives values()[1].name(), "1" gives
            // values()[0].name(), and "2" or higher maps directly.
            if(Integer.parseInt( value ) == 0)
                value = EIpVersionType.values()[ 1 ].name();
            else if(Integer.parseInt( value ) == 1)
                value = EIpVersionType.values()[ 0 ].name();
            else
                value = EIpVersionType.values()[ Integer.parseInt( value ) ].name();
        }
        return value;
    }

    /**
     * Appends the parser's current line and column so an invalid value can be found in the XML;
     * this relies on the locator having been set.
     */
    private void logError( String errMsg )
    {
        Log.e( LOG_TAG, errMsg + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >" );
    }
}
