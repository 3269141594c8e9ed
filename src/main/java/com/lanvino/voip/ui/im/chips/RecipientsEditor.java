package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The "To" field of the SMS screen: recipients as chips, found by {@link ChipsRecipientAdapter}.
 * Clicking a contact's chip offers the contact's other numbers ({@link ChipsAlternatesAdapter});
 * clicking a chip with a single number shows its contact (or offers to create one).
 */
public class RecipientsEditor extends RecipientEditTextView {
	private static final String STATE_ENTRIES = "RecipientsEditorEntries";
	private static final String STATE_TEXT = "RecipientsEditorText";

	private IContactsUICtrlEvents mContacts;
	private IPhoneUIEvents mPhone;
	private OnSelectChipRunnable mOnSelectChipRunnable;
	private OnShowContactRunnable mOnShowContactRunnable;
	private OnClearRunnable mOnClearRunnable;

	public RecipientsEditor(Context context) {
		super(context);
	}

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setControllerReferences(IContactsUICtrlEvents contacts, IPhoneUIEvents phone) {
		mContacts = contacts;
		mPhone = phone;
	}

	public void setOnSelectChipRunnable(OnSelectChipRunnable runnable) {
		mOnSelectChipRunnable = runnable;
	}

	public void setOnShowContactRunnable(OnShowContactRunnable runnable) {
		mOnShowContactRunnable = runnable;
	}

	public void setOnClearRunnable(OnClearRunnable runnable) {
		mOnClearRunnable = runnable;
	}

	/**
	 * Adds a chip for the entry; the destination is the number it sends to.
	 */
	public void createChip(String destination, RecipientEntry entry) {
		RecipientEntry chipEntry = entry;
		if (chipEntry == null) {
			chipEntry = RecipientEntry.constructFakeEntry(destination);
		}
		appendChip(chipEntry);
	}

	public int getRecipientsCount() {
		return getRecipients().size();
	}

	/**
	 * The numbers of the chips, then the text typed after them if any.
	 */
	public List<String> getNumbers() {
		List<String> numbers = new ArrayList<String>();
		for (RecipientEntry entry : getRecipients()) {
			if (!TextUtils.isEmpty(entry.getDestination())) {
				numbers.add(entry.getDestination());
			}
		}
		String pending = getPendingText();
		if (!TextUtils.isEmpty(pending)) {
			numbers.add(pending);
		}
		return numbers;
	}

	/**
	 * Data ids of the contact numbers that are recipients already.
	 */
	public HashSet<Long> getAddedNumberDataIDs() {
		HashSet<Long> ids = new HashSet<Long>();
		for (RecipientEntry entry : getRecipients()) {
			if (entry.getDataId() != 0) {
				ids.add(entry.getDataId());
			}
		}
		return ids;
	}

	/**
	 * The alternates adapter tells which row holds the clicked chip's current number.
	 */
	public void onCheckedItemChanged(int position) {
		setCheckedAlternate(position);
	}

	/**
	 * Removes all recipients and text.
	 */
	public void clear() {
		clearPopups();
		setText("");
		if (mOnClearRunnable != null) {
			mOnClearRunnable.run();
		}
	}

	public void clearPopups() {
		dismissDropDown();
		dismissAlternates();
	}

	public void onSaveScreenState(ScreenState state) {
		state.setData(STATE_ENTRIES, new ArrayList<RecipientEntry>(getRecipients()));
		state.setData(STATE_TEXT, getPendingText());
	}

	@SuppressWarnings("unchecked")
	public void onRestoreScreenState(ScreenState state) {
		Object entries = state.getData(STATE_ENTRIES);
		Object pending = state.getData(STATE_TEXT);
		setText("");
		if (entries instanceof List) {
			for (RecipientEntry entry : (List<RecipientEntry>) entries) {
				appendChip(entry);
			}
		}
		if (pending instanceof String && !TextUtils.isEmpty((String) pending)) {
			append((String) pending);
		}
	}

	@Override
	protected void onChipAdded(RecipientEntry entry) {
		if (mOnSelectChipRunnable != null && isFocused()) {
			mOnSelectChipRunnable.run();
		}
	}

	@Override
	protected ListAdapter createAlternatesAdapter(RecipientEntry entry) {
		if (mContacts == null || mPhone == null || entry.getContactId() <= 0) {
			return null;
		}
		return new ChipsAlternatesAdapter(getContext(), mContacts, mPhone, (int) entry.getContactId(),
				entry.getDataId(), this);
	}

	@Override
	protected void onChipClicked(RecipientChip chip) {
		ListAdapter alternates = createAlternatesAdapter(chip.getEntry());
		if (alternates != null && alternates.getCount() > 1) {
			super.onChipClicked(chip);
		} else if (mOnShowContactRunnable != null) {
			long contactId = chip.getEntry().getContactId() > 0 ? chip.getEntry().getContactId() : -1;
			mOnShowContactRunnable.run(contactId, chip.getEntry().getDestination());
		}
	}
}
