package com.lanvino.voip.ui.im.chips;

/**
 * Run by the {@link RecipientsEditor} to show the contact of a recipient chip: the contact id
 * (-1 when the number belongs to no contact) and the chip's number.
 */
public interface OnShowContactRunnable extends Runnable {
	void run(long aContactId, String aPhoneNumber);
}
