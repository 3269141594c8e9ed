/*
 * Holds string constants for remote debugging; APP_NAME is read once from Utils when the interface
 * is initialized, and the settings-unavailable error message begins with a newline so it can be
 * appended to other text.
 */
package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.Utils;

public interface RemoteDebugConstants {

	public static final String APP_NAME = Utils.getApplicationName();
	
	public static final String NEW_LINE = "\n";
	public static final String WHITE_SPACE = " ";

	public static final String SETTINGS_CONTROLLER_UNAVAILABLE_ERROR_MESSAGE = 
		NEW_LINE + "The settings controller is unavailable. Please report this to the developers." ;
	
}
