package com.lanvino.common.controller.provisioning.ccs;

import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Element names of the CCS provisioning response ("Section/name", "Section/Group/name" or
 * "Section/ext_name") mapped to settings by name: the element's name is the setting's name, with
 * case and underscores ignored. Grouped core data adds the group to the name: Intercom, BLF and
 * SCA as a prefix (BLF/monitoredLines is BlfMonitoredLines), CodecCell and CodecWifi as the
 * network suffix of the codec (CodecCell/G729 is G729Cell); LDAP data may leave out the Ldap
 * prefix. Account elements set account settings first, then app settings; the dial plan rules
 * (Account/RuleN) set DialPlanN. Elements whose setting has another name are listed in
 * EXPLICIT.
 */
public class ProvisioningCcsMap extends ProvisioningMap {

	private static final Map<String, ESetting> sSettings = new HashMap<String, ESetting>();
	private static final Map<String, EAccSetting> sAccSettings = new HashMap<String, EAccSetting>();
	private static final Map<String, Object> EXPLICIT = new HashMap<String, Object>();

	static {
		for (ESetting setting : ESetting.values()) {
			sSettings.put(key(setting.name()), setting);
		}
		for (EAccSetting setting : EAccSetting.values()) {
			sAccSettings.put(key(setting.name()), setting);
		}
		EXPLICIT.put("AppData/SopiClient_mobileDN", EAccSetting.GenbandMobileDn);
		EXPLICIT.put("AppData/SopiClient_mobileDataCallingMode", EAccSetting.GenbandMobileDataCallingMode);
		EXPLICIT.put("AppData/SopiClient_presenceMode", EAccSetting.GenbandPresenceMode);
		EXPLICIT.put("AppData/SopiClient_presenceListUri", EAccSetting.GenbandPresenceListUri);
		EXPLICIT.put("AppData/SopiClient_imMessageMode", EAccSetting.GenbandIMMessageMode);
		EXPLICIT.put("AppData/SopiClient_imMessageKey", EAccSetting.GenbandImMessageKey);
		EXPLICIT.put("Account/capabilities", EAccSetting.CapabilityList);
		EXPLICIT.put("CoreData/ignoreTlsCertVerify", ESetting.ProvisioningIgnoreTlsCertVerify);
		EXPLICIT.put("CoreData/Intercom/oneToOneIntercomAvailable", ESetting.OneToOneIntercomEnabled);
	}

	public ProvisioningCcsMap(Map<String, IGuiKey> guiKeys) {
		super(guiKeys);
	}

	private static String key(String name) {
		return name.replace("_", "").toLowerCase(Locale.US);
	}

	@Override
	protected Object resolve(String name) {
		Object explicit = EXPLICIT.get(name);
		if (explicit != null) {
			return explicit;
		}
		if (name.matches("Account/Rule\\d+")) {
			return sAccSettings.get(key("DialPlan" + name.substring("Account/Rule".length())));
		}
		int slash = name.indexOf('/');
		if (slash < 0) {
			return sSettings.get(key(name));
		}
		String section = name.substring(0, slash);
		String rest = name.substring(slash + 1);
		String group = "";
		int groupSlash = rest.lastIndexOf('/');
		if (groupSlash >= 0) {
			group = rest.substring(0, groupSlash);
			rest = rest.substring(groupSlash + 1);
		}
		String element = key(rest);

		if (section.equals("Account")) {
			Object target = sAccSettings.get(element);
			if (target == null && rest.contains("_")) {
				target = sAccSettings.get(key(rest.substring(rest.lastIndexOf('_') + 1)));
			}
			return target != null ? target : sSettings.get(element);
		}
		if (section.equals("CoreData") && group.length() > 0) {
			if (group.startsWith("Codec")) {
				return sSettings.get(element + key(group.substring("Codec".length())));
			}
			ESetting grouped = sSettings.get(key(group) + element);
			return grouped != null ? grouped : sSettings.get(element);
		}
		if (section.startsWith("Ldap")) {
			ESetting ldap = sSettings.get(element.startsWith("ldap") ? element : "ldap" + element);
			return ldap != null ? ldap : sSettings.get(element);
		}
		ESetting setting = sSettings.get(element);
		if (setting == null && section.equals("AppData")) {
			return sAccSettings.get(element);
		}
		return setting;
	}
}
