package com.lanvino.common.mdm.gd.appkinetics;

/**
 * Which application should be in the foreground when a service request is delivered.
 */
public enum GDICCForegroundOptions
{
	PreferMeInForeground,
	PreferPeerInForeground,
	NoForegroundPreference
}
