/*
 * Carries the text, title, icon and background-alert flag of one notification in public fields.
 * When the caller passes DEF_TITLE or DEF_ICON, the constructor puts in a localized default title
 * or the alert-dialog icon.
 */
package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

@Deprecated
public class SimpleNotification {

	/**principle: this is info packing class, no setters, no getters only public fields.*/
	public String mNotificationMessage;
	public String mNotificationTitle;
	public int mIconResId;
	public boolean mForBGAlert;

	public SimpleNotification(final String notificationMessage, final String notificationTitle, final int iconResId) {
		mForBGAlert = false;		
		mNotificationMessage = notificationMessage;
		// DEF_TITLE is null, so this identity check turns any null title into the default.
		mNotificationTitle = (notificationTitle == DEF_TITLE ? LocalString.getExtStr(R.string.tNotificationTitle): notificationTitle);
		mIconResId = (iconResId == DEF_ICON ? R.drawable.icon_alert_dialog: iconResId);
	}
	
	public final static String DEF_TITLE = null;
	public final static int DEF_ICON = -1;
}
