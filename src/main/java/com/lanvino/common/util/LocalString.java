package com.lanvino.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;

import java.util.Locale;

/**
 * All methods read the static msResources, so setContext must run before any getter. Until then
 * every lookup throws a NullPointerException.
 */
public class LocalString {
	
	private static Resources msResources;
    private static final String LOG_TAG = "LocalString";

	/**
	 * msResources is assigned before PhoneNumber.initStrings() runs, so any lookup that call makes
	 * through this class already sees the resources.
	 */
	public static void setContext (Context c) { 
    	msResources = c.getResources();
    	PhoneNumber.initStrings();
    }
	
	/** @deprecated use extendable Strings instead **/
	@Deprecated
	public static String getStr (int id) { return msResources.getString(id);}
	public static String[] getStrArray (int id) { return msResources.getStringArray(id);}

    /**
     * This is meant for resources holding ${...} templates. A string without "${" is still
     * returned as is, but it is logged as an error.
     */
    public static String getExtStr (int id) {
        String retStr = msResources.getString(id);

        // Replace template variables such as ${appNameLong} with their branded values.
        if (retStr.indexOf("${") != -1) {
            retStr = getBrandedString(retStr);
        } else {
            Log.e(LOG_TAG, "getExtStr() String does not contain template variables: " + retStr);
        }
        return retStr;
    }

	public static String getStr (int id, Object...formatArgs) {
		return msResources.getString (id, formatArgs);
	}
	public static CharSequence getTxt (int id) { return msResources.getText(id); }


    /**
     * Support runtime templating of extended app Strings
     *
     * ${xyz} replaced with unique build settings as defined below.
     *
     * @param str original string containing template variables.
     * @return Extended string if any variables are templatable, existing string when no template variables added.
     */
    public static String getBrandedString(String str) {

        // A null input returns null. Text without "${" is returned unchanged as the same instance.
        String retStr = null;

        if (str == null) {
            retStr = null;
        } else if ( ! str.contains("${") ) {
            retStr = str;
        } else {

            // Extend templatible strings here.
            String tmpStr = str;
            if (str.contains("${appPlatform}"))
                tmpStr = tmpStr.replace("${appPlatform}", Utils.getPlatform());

            if (tmpStr.contains("${appBrand}"))
                tmpStr = tmpStr.replace("${appBrand}", Utils.getBrandName());

            if (tmpStr.contains("${appBaseBrand}"))
                tmpStr = tmpStr.replace("${appBaseBrand}", Utils.getBaseBrandName());

            if (tmpStr.contains("${appName}"))
                tmpStr = tmpStr.replace("${appName}", Utils.getApplicationName());

            // The closing brace keeps "${appName}" from matching inside "${appNameUpper}", and
            // likewise "${appVersion}" inside "${appVersion3}". That is why these replacements can
            // run in any order.
            if (tmpStr.contains("${appNameUpper}"))
                tmpStr = tmpStr.replace("${appNameUpper}", Utils.getApplicationName().toUpperCase());

            if (tmpStr.contains("${appNameLong}"))
                tmpStr = tmpStr.replace("${appNameLong}", Utils.getLongApplicationName());

            if (tmpStr.contains("${appNameAlt}"))
                tmpStr = tmpStr.replace("${appNameAlt}", Utils.getAltApplicationName());

            if (tmpStr.contains("${appVendor}"))
                tmpStr = tmpStr.replace("${appVendor}", Utils.getVendorName());

            if (tmpStr.contains("${appVendorLong}"))
                tmpStr = tmpStr.replace("${appVendorLong}", Utils.getLongVendorName());

            if (tmpStr.contains("${appVersion}"))
                tmpStr = tmpStr.replace("${appVersion}", Utils.getVersion());

            if (tmpStr.contains("${appVersion3}"))
                tmpStr = tmpStr.replace("${appVersion3}", Utils.getVersion3());

            if (tmpStr.contains("${appRevision}"))
                tmpStr = tmpStr.replace("${appRevision}", Utils.getRevision());

            // Useful for templated URLs where app knows the locale settings.
            if (tmpStr.contains("${langCode}")) {

                try {
                    // Android Locale language codes are either 2-letter (ISO 639-1),
                    // or 3-letter (ISO 639-2) if no 2-letter code exists.
                    String langCodeStr = Locale.getDefault().getLanguage();
                    tmpStr = tmpStr.replace("${langCode}", langCodeStr);
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Locale not replaced inside of the branded string.");
                }
            }

            // Useful for templated URLs where we might want to provide the user with a direct link to login.
            if (tmpStr.contains("${username}")) {

                // If the setting is null, String.replace throws a NullPointerException. The
                // exception is caught, and the placeholder is left in place for the check at the
                // end to report.
                try {
                    String username = Controllers.get().settings.getStr(ESetting.ProvisioningUsername);
                    tmpStr = tmpStr.replace("${username}", username);
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Username not replaced inside of the branded string. The controllers might be dead.");
                }
            }

            // Useful for templated URLs where we might want to provide the user with a direct link to login.
            if (tmpStr.contains("${password}")) {

                try {
                    String password = Controllers.get().settings.getStr(ESetting.ProvisioningPassword);
                    tmpStr = tmpStr.replace("${password}", password);
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Password not replaced inside of the branded string. The controllers might be dead.");
                }
            }

            // Useful for templated URLs where we might want to provide the user with a direct link to login.
            if (tmpStr.contains("${activationcode}")) {

                // A failure here is swallowed without its own log. The placeholder stays in the
                // text and only triggers the generic warning below.
                try {
                    String activationcode = Controllers.get().settings.getStr(ESetting.ActivationCode);
                    tmpStr = tmpStr.replace("${activationcode}", activationcode);
                }
                catch (Exception e) {
                    // no biggie.
                }
            }

            // We should be left with nothing if template was replaced correctly.
            // The original template is logged so that substituted credentials never reach the log.
            if (tmpStr.contains("${")) {
                Log.w(LOG_TAG, "getBrandedString() String may contain unknown template variables: " + str);
            }

            retStr = tmpStr;
        }

        return retStr;
    }

}
