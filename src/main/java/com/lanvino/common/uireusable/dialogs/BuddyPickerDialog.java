package com.lanvino.common.uireusable.dialogs;

import android.content.Context;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;

/** Buddy picker, reusable either for group chat or for any other use where buddy selection from the buddy list is needed. */
public class BuddyPickerDialog extends AbstractBuddyPickerDialog {
	private IBuddyCtrlEvents.EBuddyGroupType mPreviousGroupType;

	@Override
	protected void setDataProvider() {
		// Changes the group type on the shared buddy controller before its data provider is
		// attached here; onStop puts the previous type back.
		mPreviousGroupType = Controllers.get().buddy.getBuddyGroupType();
		Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.ALL);
		mListAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());
	}

	@Override
	protected void onStop() {
		// Clears the search text on the shared provider before stopping, so the filter does not
		// stay applied after the dialog closes.
		filter("");
		Controllers.get().buddy.setBuddyGroupType(mPreviousGroupType);
		super.onStop();
	}

	BuddyPickerDialog(Context context) {
		this(context, 0);
	}

	BuddyPickerDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	public static BuddyPickerDialog create(Context context, boolean fullscreen) {
		return fullscreen ? new BuddyPickerDialog(context, R.style.Theme_DefaultAppTheme) : new BuddyPickerDialog(context);
	}
}
