package com.lanvino.voip.ui.calllog;

/**
 * One action button of the call log details screen: its icon and text, the action code it runs,
 * and the number, name or recording it acts on.
 */
public class CallLogEntry {
	public int icon;
	public String text;
	public int action;
	public String number;
	public String name;
	public String recFileName;
	public boolean rcsCapable;

	public CallLogEntry(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}
}
