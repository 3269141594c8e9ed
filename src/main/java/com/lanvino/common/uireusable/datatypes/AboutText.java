package com.lanvino.common.uireusable.datatypes;

import android.text.Spanned;

/**
 * One line of the about screen: plain text, or text with links (spanned).
 */
public class AboutText {
    public final String text;
    public final Spanned spanned;

    public AboutText(String text) {
        this.text = text == null ? "" : text;
        this.spanned = null;
    }

    public AboutText(Spanned spanned) {
        this.text = spanned == null ? "" : spanned.toString();
        this.spanned = spanned;
    }

    public Spanned getSpanned() {
        return spanned;
    }

    /**
     * The text to show: the spanned text when there is one.
     */
    public CharSequence getText() {
        return spanned != null ? spanned : text;
    }
}
