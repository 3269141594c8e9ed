/*
 * Builds the XML body of a login or registration request to the provisioning server, and masks
 * passwords in logged response lines. The request mixes caller input with device, locale, version
 * and settings values, escaping most attribute values with TextUtils.htmlEncode.
 */
package com.lanvino.common.controller.provisioning;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

public class ProvisioningUtils {
	
	public static enum EProvType { LOGIN, REGISTER }
	
	/**
	 * Writes one element, login or register, whose attributes depend on provtype, then appends the
	 * shared device attributes and closes it. aStrPassword is used only for LOGIN, and aStrPush
	 * only for REGISTER when regNeedsPush is set.
	 */
	public static String generateProvRequestXml(IController appCtrl,  String aStrLogin, String aStrPassword, String aStrPush, EProvType provtype, boolean regNeedsPush) {
		ISettingsCtrlActions settingsCtrl = appCtrl.getSettingsCtrl().getEvents();

		String spId = settingsCtrl.getStr(ESetting.ProvisioningSPID);
		String clientType;
		
		if (Utils.isTabletApp()) {
			// Tablet client
			clientType = "android.tablet";
		} else {
			clientType = "android.phone";
		}

		// For a US English configuration, lang is "en" and locale is "en_US".
		String lang = appCtrl.getContext().getResources().getConfiguration().locale.getLanguage();
		String locale = appCtrl.getContext().getResources().getConfiguration().locale.toString();

		// Build login request
		StringBuffer sb = new StringBuffer(200);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<cpc_mobile version=\"1.0\">\n");
		if(provtype == EProvType.LOGIN) {
			sb.append(" <login\n");
			sb.append("   user=\"");
			// htmlEncode turns characters such as a double quote into entities, so a password like
			// a"b becomes a&quot;b and cannot close the attribute early.
			sb.append(TextUtils.htmlEncode(aStrLogin)); // from login as entered
			sb.append("\"\n");
			sb.append("   password=\"");
			sb.append(TextUtils.htmlEncode(aStrPassword)); // from login as entered
			sb.append("\"\n");
			sb.append("   uuid=\"");
			sb.append(TextUtils.htmlEncode(Utils.getHashedDeviceId()));
			sb.append("\"\n");			
		}else if(provtype == EProvType.REGISTER) {
			sb.append(" <register\n");
			// The activation code attribute is added only when the DeviceRegNeedsActivationCode
			// setting is on.
			if(settingsCtrl.getBool(ESetting.DeviceRegNeedsActivationCode)){
				String activationCode = settingsCtrl.getStr(ESetting.ActivationCode);
				sb.append("   activationCode=\"");
				sb.append(TextUtils.htmlEncode(activationCode));	
				sb.append("\"\n");
			}
			
			if(regNeedsPush){
				sb.append("   pushToken=\"");
				sb.append(TextUtils.htmlEncode(aStrPush));	
				sb.append("\"\n");
				
				sb.append("   pushEnvironment=\"production\"\n");
				sb.append("   pushServerType=\"GCM\"\n");				
			}
			sb.append("   uuid=\"");
			// isEmpty covers both null and "", and in either case the hashed device id is sent as
			// the uuid.
			if (TextUtils.isEmpty(aStrLogin)) {
				// create virtual user based on device uuid
				sb.append(TextUtils.htmlEncode(Utils.getHashedDeviceId()));
			} else {
				sb.append(TextUtils.htmlEncode(aStrLogin)); // from login as
															// entered
			}
			sb.append("\"\n");
		}
		
		
		sb.append("   man=\"Android\"\n");
		sb.append("   device=\"");
		sb.append(TextUtils.htmlEncode(Utils.getDeviceModel()));
		sb.append("\"\n");
		sb.append("   os=\"");
		sb.append(TextUtils.htmlEncode(Utils.getDevice().getFirmwareVersion()));
		sb.append("\"\n");
		sb.append("   loc=\"").append(locale).append("\"\n");
		sb.append("   lang=\"").append(lang).append("\"\n");
		sb.append("   spid=\"");
		sb.append(TextUtils.htmlEncode(spId));
		sb.append("\"\n");
		sb.append("   build=\"");
		sb.append(TextUtils.htmlEncode(Utils.getFullVersion()));
		sb.append("\"\n");
		sb.append("   type=\"").append(TextUtils.htmlEncode(clientType)).append("\"\n");
		
		// Closes whichever element was opened as a self-closing tag.
		sb.append(" />\n");
		sb.append("</cpc_mobile>\n");
		return sb.toString();
	}
	
	/**
	 * Masks only the first value on a line: for lines naming one of three password settings, the
	 * text between value=" and the next quote; for a webUrl data line, the text between password=
	 * and the "/ delimiter. Lines without these markers come back unchanged; line must not be
	 * null.
	 */
	public static String hidePasswordsForLogs(String line) {
		if (line.contains("name=\"password\"")||line.contains("name=\"provisionPassword\"" ) || line.contains("name=\"strettoSyncPassword\"" )) {
			int valueStartPos = line.indexOf("value=\"");
			if (valueStartPos != -1) {
				valueStartPos += 7; // length of value="
				int valueEndPos = line.indexOf("\"",valueStartPos);
				if (valueEndPos != -1) {
					// Starting the tail at the closing quote keeps it: value="secret"/> becomes
					// value="*****"/>.
					line = line.substring(0,valueStartPos) + "*****" + line.substring(valueEndPos);
				}
			}
		} else if(line.contains("data name=\"webUrl\"")){
			/* Wipe out the password contained in the webUrl element */
			String matchingString = "password=";
			int beginningOfPassword = line.indexOf(matchingString);
			String endingDelimiter = "\"/";
			if (beginningOfPassword != -1) {
				beginningOfPassword += matchingString.length();
				int endingOfPassword = line.indexOf(endingDelimiter, beginningOfPassword);
				if (endingOfPassword != -1) {
					// The delimiter is kept: ...&password=xyz"/> becomes ...&password=*****"/>.
					line = line.substring(0,beginningOfPassword) + "*****"
							+ line.substring(endingOfPassword);
				}
			}
		}
		return line;	
	}
}
