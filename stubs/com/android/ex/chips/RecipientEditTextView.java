// Stand-in for the recipient chips library (com.android.ex.chips), which is not served on Maven
// Central: a text field whose recipients are shown as chips. Picking a dropdown row (from a
// BaseRecipientAdapter) or committing typed text makes a chip; a chip is removed as a whole;
// clicking a chip offers the alternates of createAlternatesAdapter in a popup.
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecipientEditTextView extends MultiAutoCompleteTextView {
    private static final String SEPARATOR = ", ";

    private final CommaTokenizer mTokenizer = new CommaTokenizer();
    private ListPopupWindow mAlternatesPopup;

    public RecipientEditTextView(Context context) {
        super(context);
        init();
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(mTokenizer);
        setThreshold(1);
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getAdapter() != null ? getAdapter().getItem(position) : null;
                if (item instanceof RecipientEntry) {
                    replaceCurrentToken((RecipientEntry) item);
                }
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                removeBrokenChips(s);
            }
        });
    }

    /** The chip picked in the dropdown replaces the typed token; the list text is set below. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    /** A chip: the recipient it stands for, drawn as a rounded label over its destination text. */
    public static class RecipientChip extends ReplacementSpan {
        private final RecipientEntry mEntry;
        private final RectF mRect = new RectF();

        public RecipientChip(RecipientEntry entry) {
            mEntry = entry;
        }

        public RecipientEntry getEntry() {
            return mEntry;
        }

        private String label() {
            return TextUtils.isEmpty(mEntry.getDisplayName()) ? String.valueOf(mEntry.getDestination())
                    : mEntry.getDisplayName();
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return (int) (paint.measureText(label()) + paint.getTextSize());
        }

        /**
         * Draws a plain grey rounded label with black text and no photo or delete icon, unlike the
         * library, which renders each chip as an image with its own background drawable and the
         * contact's photo.
         */
        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, @NonNull Paint paint) {
            int color = paint.getColor();
            float pad = paint.getTextSize() / 2;
            mRect.set(x, top, x + paint.measureText(label()) + 2 * pad, bottom);
            paint.setColor(0xffd6d6d6);
            canvas.drawRoundRect(mRect, pad, pad, paint);
            paint.setColor(0xff000000);
            canvas.drawText(label(), x + pad, y, paint);
            paint.setColor(color);
        }
    }

    /** The chips in text order. */
    protected RecipientChip[] getSortedChips() {
        final Spannable text = getText();
        RecipientChip[] chips = text.getSpans(0, text.length(), RecipientChip.class);
        Arrays.sort(chips, new Comparator<RecipientChip>() {
            @Override
            public int compare(RecipientChip a, RecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    /** The recipients of the chips, in text order. */
    public List<RecipientEntry> getRecipients() {
        List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        for (RecipientChip chip : getSortedChips()) {
            entries.add(chip.getEntry());
        }
        return entries;
    }

    /** Text after the last chip that is not a chip yet. */
    protected String getPendingText() {
        Editable text = getText();
        int start = 0;
        for (RecipientChip chip : getSortedChips()) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        String rest = text.subSequence(start, text.length()).toString();
        rest = rest.replace(",", " ").trim();
        return rest;
    }

    /** Appends a chip for the entry after the existing chips, replacing text typed there. */
    public void appendChip(RecipientEntry entry) {
        Editable text = getText();
        int start = 0;
        for (RecipientChip chip : getSortedChips()) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        while (start < text.length() && (text.charAt(start) == ',' || text.charAt(start) == ' ')) {
            start++;
        }
        text.replace(start, text.length(), chipText(entry));
        onChipAdded(entry);
    }

    private void replaceCurrentToken(RecipientEntry entry) {
        Editable text = getText();
        int end = getSelectionEnd();
        if (end < 0) {
            end = text.length();
        }
        int start = mTokenizer.findTokenStart(text, end);
        text.replace(start, end, chipText(entry));
        onChipAdded(entry);
    }

    private CharSequence chipText(RecipientEntry entry) {
        String destination = String.valueOf(entry.getDestination());
        SpannableStringBuilder builder = new SpannableStringBuilder(destination);
        builder.setSpan(new RecipientChip(entry), 0, destination.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(SEPARATOR);
        return builder;
    }

    /** Makes a chip of the text typed after the last chip, if there is any. */
    public void commitPendingText() {
        String pending = getPendingText();
        if (!TextUtils.isEmpty(pending)) {
            appendChip(RecipientEntry.constructFakeEntry(pending));
        }
    }

    /** Called after a chip was added. */
    protected void onChipAdded(RecipientEntry entry) {
    }

    /** Called after a chip was removed. */
    protected void onChipRemoved(RecipientEntry entry) {
    }

    /** The adapter of the alternates offered for a clicked chip, or null for none. */
    @Nullable
    protected ListAdapter createAlternatesAdapter(RecipientEntry entry) {
        // With this null default, a clicked chip opens no popup unless a subclass supplies an
        // adapter, unlike the library, which builds its own alternates adapter from the chip's
        // contact.
        return null;
    }

    /** Removes the chip and its text. */
    public void removeChip(RecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        if (start < 0) {
            return;
        }
        text.removeSpan(chip);
        while (end < text.length() && (text.charAt(end) == ',' || text.charAt(end) == ' ')) {
            end++;
        }
        text.delete(start, end);
        onChipRemoved(chip.getEntry());
    }

    /** A chip whose text was partly deleted is removed as a whole. */
    private void removeBrokenChips(Editable text) {
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            String destination = String.valueOf(chip.getEntry().getDestination());
            if (start < 0 || !destination.equals(text.subSequence(start, end).toString())) {
                text.removeSpan(chip);
                if (start >= 0 && end > start) {
                    text.delete(start, end);
                }
                onChipRemoved(chip.getEntry());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && getSelectionStart() == getSelectionEnd()) {
            int cursor = getSelectionStart();
            for (RecipientChip chip : getSortedChips()) {
                int start = getText().getSpanStart(chip);
                int end = getText().getSpanEnd(chip);
                int endWithSeparator = Math.min(getText().length(), end + SEPARATOR.length());
                if (cursor > start && cursor <= endWithSeparator) {
                    removeChip(chip);
                    return true;
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_COMMA) {
            commitPendingText();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitPendingText();
            dismissAlternates();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (final RecipientChip chip : getSortedChips()) {
                int start = getText().getSpanStart(chip);
                int end = getText().getSpanEnd(chip);
                if (offset >= start && offset < end) {
                    onChipClicked(chip);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /** Shows the alternates of the chip; picking one replaces the chip. */
    protected void onChipClicked(final RecipientChip chip) {
        final ListAdapter adapter = createAlternatesAdapter(chip.getEntry());
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        dismissAlternates();
        mAlternatesPopup = new ListPopupWindow(getContext());
        mAlternatesPopup.setAnchorView(this);
        mAlternatesPopup.setAdapter(adapter);
        mAlternatesPopup.setModal(true);
        mAlternatesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipientEntry replacement = adapter instanceof IAlternatesAdapter
                        ? ((IAlternatesAdapter) adapter).getRecipientEntry(position) : null;
                dismissAlternates();
                if (replacement != null) {
                    Editable text = getText();
                    int start = text.getSpanStart(chip);
                    int end = text.getSpanEnd(chip);
                    if (start >= 0) {
                        text.removeSpan(chip);
                        onChipRemoved(chip.getEntry());
                        String destination = String.valueOf(replacement.getDestination());
                        text.replace(start, end, destination);
                        text.setSpan(new RecipientChip(replacement), start, start + destination.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        onChipAdded(replacement);
                    }
                }
            }
        });
        mAlternatesPopup.show();
    }

    /** Closes the alternates popup if it is open. */
    public void dismissAlternates() {
        if (mAlternatesPopup != null) {
            if (mAlternatesPopup.isShowing()) {
                mAlternatesPopup.dismiss();
            }
            mAlternatesPopup = null;
        }
    }

    /** Marks the row of the alternates popup that holds the chip's current destination. */
    protected void setCheckedAlternate(int position) {
        if (mAlternatesPopup != null && mAlternatesPopup.getListView() != null) {
            mAlternatesPopup.getListView().setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            mAlternatesPopup.getListView().setItemChecked(position, true);
        }
    }
}
