package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.support.annotation.Nullable;

/**
 * A dialog a screen shows, and whether it is only hidden (persist) rather than dismissed when the
 * screen pauses, so it can be shown again on resume.
 */
public class DialogDescriptor {
	@Nullable
	public final Dialog dialog;
	public final boolean persist;

	public DialogDescriptor(@Nullable Dialog dialog, boolean persist) {
		this.dialog = dialog;
		this.persist = persist;
	}
}
