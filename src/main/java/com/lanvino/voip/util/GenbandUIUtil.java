package com.lanvino.voip.util;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

/**
 * Provides helper methods to get some information for Genband UI features.
 */
public class GenbandUIUtil {

	/**
	 * GENBAND utility method for evaluating information in the Presence object candidate for a feature of "show" option All Buddies / Hide Other Contacts in the contact list.
	 * If the Presence object belongs to a contact considered very important, like <Buddy> in the configuration file, a contact there with availability information (Genband PCO),
	 * provided presence from the Presence object is not taken into consideration. Availability and presence information always matter for <Buddy> in case the server sent a response about it.
	 * This method philosophy is 'hide general contacts, never hide contacts that might be important to me (<Buddy>).'
	 * 
	 * @param presence that belongs to a contact candidate for display in the contact list.
	 *  
	 * @return true in case the contact should be displayed in the contact list, false in case it should be hidden.
	 */
	public static boolean showPresenceStatus(Presence presence) {
		// Showing is the default. A null presence, a missing controller, Genband being disabled or
		// no matching contact all keep the contact visible.
		boolean result = true;
		
		if (presence != null) {
			
			ISettingsUiCtrlActions settingsController = getSettingsController();
			IGenbandContactUICtrlEvents genbandController = getGenbandContactController();
			
			if (settingsController != null
					&& genbandController != null
					&& settingsController.genbandEnabled()) {
				
				List<GenbandContactDataObject> genbandDOArr = genbandController.getContactByAddress(presence.getAddress(), presence.getAccountId());
				
				if (genbandDOArr != null && !genbandDOArr.isEmpty()) {
					
					// Only the first contact matching the address and account is considered.
					GenbandContactDataObject genbandDO = genbandDOArr.get(0);
					
					if (genbandDO != null
							&& genbandDO.getType() == GenbandContactDataObject.ContactType.ePab) {
						
						// If <Buddy> with retrieved Genband PCO or Presence object, do not hide.
						if (!genbandDO.isBuddy() || genbandDO.getPresence() == null) {
							result = false;
						}
					}
				}
			}
		}		
		return result;
	}

	/**
	 * Gets the settings controller, if it exists.
	 * @return The settings controller, or null if it doesn't exist.
	 */
	private static ISettingsUiCtrlActions getSettingsController() {
		// Returns null while the service or its UI controller does not exist yet, and
		// showPresenceStatus then keeps contacts visible.
		if (BriaVoipService.get() != null) {
			IUIController uiController = BriaVoipService.get().getUiController();
			if (uiController != null && uiController.getSettingsUICBase() != null) {
				return uiController.getSettingsUICBase().getUICtrlEvents();
			}
		}
		return null;
	}

	/** 
	 * Gets the Genband controller, if it exists.
	 * @return The Genband controller, or null if it doesn't exist.
	 */
	private static IGenbandContactUICtrlEvents getGenbandContactController() {
		if (BriaVoipService.get() != null) {
			IUIController uiController = BriaVoipService.get().getUiController();
			if (uiController != null && uiController.getGenbandContactUICBase() != null) {
				return uiController.getGenbandContactUICBase().getUICtrlEvents();
			}
		}
		return null;
	}
}
