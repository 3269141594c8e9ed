package com.lanvino.voip.ui.im.chips;

/**
 * Run by the {@link RecipientsEditor} after a recipient chip was added while it has focus (not for the chip that
 * it makes of the typed text as it loses focus).
 */
public interface OnSelectChipRunnable extends Runnable {
}
