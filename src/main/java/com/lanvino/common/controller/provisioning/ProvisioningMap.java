package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the names of provisioning response elements to what they set: an ESetting or an
 * EAccSetting, and the names of GUI elements and views to their GUI keys. A subclass per response
 * format resolves its element names in resolve.
 */
public abstract class ProvisioningMap {

	private static final Object NONE = new Object();

	private final Map<String, Object> mResolved = new HashMap<String, Object>();
	private final Map<String, IGuiKey> mGuiKeys;

	protected ProvisioningMap(Map<String, IGuiKey> guiKeys) {
		mGuiKeys = guiKeys != null ? guiKeys : new HashMap<String, IGuiKey>();
	}

	/** The ESetting or EAccSetting set by the element, or null. */
	public synchronized Object get(String name) {
		if (name == null) {
			return null;
		}
		Object target = mResolved.get(name);
		if (target == null) {
			target = resolve(name);
			mResolved.put(name, target == null ? NONE : target);
		}
		return target == NONE ? null : target;
	}

	public ESetting getSetting(String name) {
		Object target = get(name);
		return target instanceof ESetting ? (ESetting) target : null;
	}

	public EAccSetting getAccSetting(String name) {
		Object target = get(name);
		return target instanceof EAccSetting ? (EAccSetting) target : null;
	}

	public IGuiKey getGuiKey(String name) {
		return name == null ? null : mGuiKeys.get(name);
	}

	/** The ESetting or EAccSetting for an element name of the format, or null when it sets none. */
	protected abstract Object resolve(String name);
}
