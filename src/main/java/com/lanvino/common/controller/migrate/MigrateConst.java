package com.lanvino.common.controller.migrate;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Constants of settings migration.
 */
public final class MigrateConst {

	private MigrateConst() {
	}

	/** Groups of the user's own preferences, the ones taken over from another client. */
	private static final EnumSet<ESettingGroup> USER_GROUPS = EnumSet.of(ESettingGroup.CallSettings,
			ESettingGroup.MessagingSettings, ESettingGroup.MediaSettings, ESettingGroup.AudioCodecSettings,
			ESettingGroup.VideoCodecSettings, ESettingGroup.VideoSettings, ESettingGroup.NotificationSettings,
			ESettingGroup.CallForwarding, ESettingGroup.General);

	/** The settings asked for from the other client. */
	public static final ESetting[] USER_SETTINGS;

	static {
		List<ESetting> settings = new ArrayList<ESetting>();
		for (ESetting setting : ESetting.values()) {
			if (USER_GROUPS.contains(setting.getGroup()) && !setting.isImmutable()) {
				settings.add(setting);
			}
		}
		USER_SETTINGS = settings.toArray(new ESetting[settings.size()]);
	}
}
