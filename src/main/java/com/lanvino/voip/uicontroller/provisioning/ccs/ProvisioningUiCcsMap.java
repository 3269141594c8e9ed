package com.lanvino.voip.uicontroller.provisioning.ccs;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiMap;

/**
 * GUI element and view names of the CCS provisioning response mapped to GUI keys: a name is the
 * GUI key's name or its preference name.
 */
public class ProvisioningUiCcsMap extends ProvisioningUiMap {

	public ProvisioningUiCcsMap(IGuiKeyMap aGuiKeyMap) {
		super(aGuiKeyMap);
	}

	@Override
	protected void initMap() {
		if (mGuiKeyMap == null) {
			return;
		}
		IGuiKey[] keys = mGuiKeyMap.getGuiKeysByType(EGuiKeyType.values());
		if (keys == null) {
			return;
		}
		for (IGuiKey key : keys) {
			if (key.getPrefName() != null && !mProvUiMap.containsKey(key.getPrefName())) {
				mProvUiMap.put(key.getPrefName(), key);
			}
		}
		// Key names win over preference names of other keys.
		for (IGuiKey key : keys) {
			if (key.getName() != null) {
				mProvUiMap.put(key.getName(), key);
			}
		}
	}
}
