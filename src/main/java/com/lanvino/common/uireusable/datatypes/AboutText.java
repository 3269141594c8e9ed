package com.lanvino.common.uireusable.datatypes;

/**
 * One line of the about screen; the text may carry links (spans).
 */
public class AboutText {
    private final CharSequence mText;

    public AboutText(CharSequence text) {
        mText = text;
    }

    public CharSequence getText() {
        return mText;
    }
}
