package com.lanvino.voip.ui.im.chips;

/**
 * Run by the {@link RecipientsEditor} after all its recipients were cleared.
 */
public interface OnClearRunnable extends Runnable {
}
