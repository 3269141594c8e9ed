package com.lanvino.voip.ui.im.chips;

/**
 * Run by the {@link RecipientsEditor} after a recipient chip was added.
 */
public interface OnSelectChipRunnable extends Runnable {
}
