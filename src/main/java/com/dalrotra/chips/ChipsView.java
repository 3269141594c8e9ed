/*
 * Lays out chip views and one trailing EditText in wrapping rows, and keeps the chip list and the
 * chip view list in step by index. Each edit runs showSuggestions. It drops suggestions that
 * already have a chip, narrows the rest with the filter (or a case-insensitive substring match)
 * and lists their names in a ListPopupWindow. Tapping a row clears the input and adds that entry
 * as a chip. addChip and removeChipAt are the only places either list changes, and each reports to
 * the listener when one is set. onMeasure and onLayout walk the children in the same order with
 * the same gap, so their row breaks agree.
 */
package com.dalrotra.chips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field that shows the picked entries as chips (tap a chip to remove it) followed by a text input.
 * In {@link Mode#ONLY_SUGGESTIONS} mode chips come only from the suggestions: typing shows the
 * suggestions the {@link ChipsEntriesFilter} keeps for the text, and picking one adds its chip.
 * Backspace in an empty input removes the last chip.
 */
public class ChipsView extends ViewGroup
{
    /**
     * The only mode; showSuggestions offers suggestions only while mMode holds this value.
     */
    public enum Mode
    {
        /** Chips are only added from the suggestions (or by addChip). */
        ONLY_SUGGESTIONS
    }

    /**
     * A chip: the entry it shows.
     */
    public static class Chip
    {
        private final ChipEntry mEntry;

        Chip(ChipEntry entry)
        {
            mEntry = entry;
        }

        public ChipEntry getEntry()
        {
            return mEntry;
        }
    }

    /**
     * Parallel lists: index i of mChips is drawn by index i of mChipViews, which is why
     * removeChipAt can remove the same index from both.
     */
    private final List<Chip> mChips = new ArrayList<Chip>();
    private final List<View> mChipViews = new ArrayList<View>();
    /**
     * The single text input; the constructor adds it first and addChip inserts chips before it, so
     * it stays the last child.
     */
    private final EditText mInput;
    private final float mDensity;
    private Mode mMode = Mode.ONLY_SUGGESTIONS;
    private ChipsListener mListener;
    private ChipsEntriesFilter mFilter;
    /**
     * A private copy made by setSuggestions, so later changes to the caller's list do not reach
     * it.
     */
    private List<ChipEntry> mSuggestions = new ArrayList<ChipEntry>();
    /**
     * Created on the first non-empty match list and reused afterwards; each refresh only replaces
     * its adapter.
     */
    private ListPopupWindow mPopup;
    /**
     * The entries behind the popup rows, in row order; the item click listener maps a row position
     * back to its entry through this list.
     */
    private List<ChipEntry> mShownSuggestions = Collections.emptyList();

    public ChipsView(Context context)
    {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Converts dp sizes to pixels: at a density of 2.0 the 80 dp minimum input width becomes
        // 160 px and the 4 dp gap becomes 8 px.
        mDensity = context.getResources().getDisplayMetrics().density;
        mInput = new EditText(context);
        // Drops the EditText's own background so that only the chips draw one.
        mInput.setBackground(null);
        mInput.setSingleLine(true);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Keeps the keyboard out of its full-screen editing mode, so the chips and the popup stay
        // visible while typing.
        mInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // onMeasure compares this minimum with the space left on the current row to decide whether
        // the input wraps.
        mInput.setMinWidth((int) (80 * mDensity));
        mInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs on every edit, including setText("") after a pick; that empty text then
                // makes showSuggestions dismiss the popup.
                showSuggestions(s);
                if (mListener != null)
                {
                    mListener.onTextChanged(s);
                }
            }
        });
        mInput.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only an ACTION_DOWN of backspace on empty text removes a chip, so one press
                // removes one chip; in every other case the key is passed on and deletes text as
                // usual.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && mInput.getText().length() == 0 && !mChips.isEmpty())
                {
                    removeChipAt(mChips.size() - 1);
                    return true;
                }
                return false;
            }
        });
        // Added before any chip exists, so the input starts as the last child.
        addView(mInput, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the space around the chips moves focus to the input.
                mInput.requestFocus();
            }
        });
    }

    public void setMode(Mode mode)
    {
        mMode = mode;
    }

    public void setChipsListener(ChipsListener listener)
    {
        mListener = listener;
    }

    public void setChipsFilter(ChipsEntriesFilter filter)
    {
        mFilter = filter;
    }

    public void setSuggestions(List<ChipEntry> suggestions)
    {
        mSuggestions = suggestions != null ? new ArrayList<ChipEntry>(suggestions) : new ArrayList<ChipEntry>();
        // Refreshes the popup only while the user is typing in the focused input; otherwise the
        // new list is first used on the next edit.
        if (mInput.hasFocus() && mInput.getText().length() > 0)
        {
            showSuggestions(mInput.getText());
        }
    }

    public void setHint(CharSequence hint)
    {
        mInput.setHint(hint);
    }

    public void setText(CharSequence text)
    {
        mInput.setText(text);
        mInput.setSelection(mInput.getText().length());
    }

    public String getText()
    {
        return mInput.getText().toString();
    }

    /**
     * The chips in the order they were added.
     */
    public List<Chip> getChips()
    {
        // A snapshot copy: later adds and removes do not change a list the caller holds, and the
        // caller cannot modify mChips through it.
        return Collections.unmodifiableList(new ArrayList<Chip>(mChips));
    }

    /**
     * Builds a rounded grey TextView for the entry and inserts it just before the input. A null
     * entry is ignored. Equal entries are not checked here, so adding the same entry twice gives
     * two chips.
     */
    public void addChip(ChipEntry entry)
    {
        if (entry == null)
        {
            return;
        }
        final Chip chip = new Chip(entry);
        TextView view = new TextView(getContext());
        view.setText(entry.getDisplayName() + "  \u2715");
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal padding of 10 dp and vertical padding of 4 dp, converted to pixels.
        int h = (int) (10 * mDensity);
        int v = (int) (4 * mDensity);
        view.setPadding(h, v, h, v);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffe0e0e0);
        background.setCornerRadius(14 * mDensity);
        view.setBackground(background);
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View clicked)
            {
                // The index is looked up at click time because earlier removals shift positions;
                // -1 means the chip is already gone.
                int index = mChips.indexOf(chip);
                if (index >= 0)
                {
                    removeChipAt(index);
                }
            }
        });
        mChips.add(chip);
        mChipViews.add(view);
        // getChildCount() - 1 is the input's position, so the chip lands after the earlier chips
        // and before the input. Example: with two chips and the input (3 children) the new chip
        // goes to index 2 and the input moves to 3.
        addView(view, getChildCount() - 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (mListener != null)
        {
            mListener.onChipAdded(chip);
        }
    }

    /**
     * Removes the chips of the entry (the same object, or an equal one).
     */
    public void removeChipBy(ChipEntry entry)
    {
        // Walks backwards so that removing index i does not shift indices still to be checked;
        // every matching chip is removed, not just the first.
        for (int i = mChips.size() - 1; i >= 0; i--)
        {
            ChipEntry chipEntry = mChips.get(i).getEntry();
            // The == test also matches when both entries are null; equals is only called on a
            // non-null chip entry.
            if (chipEntry == entry || (chipEntry != null && chipEntry.equals(entry)))
            {
                removeChipAt(i);
            }
        }
    }

    private void removeChipAt(int index)
    {
        // Removes the same index from both lists, relying on them staying in step.
        Chip chip = mChips.remove(index);
        removeView(mChipViews.remove(index));
        if (mListener != null)
        {
            mListener.onChipDeleted(chip);
        }
    }

    /**
     * Recomputes and shows the popup for the current text, or dismisses it when nothing is left to
     * offer.
     */
    private void showSuggestions(CharSequence text)
    {
        if (mMode != Mode.ONLY_SUGGESTIONS || mSuggestions.isEmpty() || text.length() == 0)
        {
            dismissSuggestions();
            return;
        }
        List<ChipEntry> available = new ArrayList<ChipEntry>();
        // Leaves out entries that already have a chip, by identity or equals, so a picked entry is
        // not offered again.
        for (ChipEntry entry : mSuggestions)
        {
            boolean chosen = false;
            for (Chip chip : mChips)
            {
                if (chip.getEntry() == entry || chip.getEntry().equals(entry))
                {
                    chosen = true;
                    break;
                }
            }
            if (!chosen)
            {
                available.add(entry);
            }
        }
        if (mFilter != null)
        {
            // The filter decides both which entries remain and their order; a null result is
            // handled by the check below.
            available = mFilter.filter(text, available);
        }
        else
        {
            List<ChipEntry> matches = new ArrayList<ChipEntry>();
            // Default matching is a case-insensitive substring test on the display name: typing
            // "an" keeps "Anna" and "Joan". Entries with a null name never match.
            String lower = text.toString().toLowerCase();
            for (ChipEntry entry : available)
            {
                if (entry.getDisplayName() != null && entry.getDisplayName().toLowerCase().contains(lower))
                {
                    matches.add(entry);
                }
            }
            available = matches;
        }
        // getWindowToken() is null while the view is not attached to a window, and the popup is
        // not shown then.
        if (available == null || available.isEmpty() || getWindowToken() == null)
        {
            dismissSuggestions();
            return;
        }
        // Stored before the adapter is set, so a row position and the list index refer to the same
        // entry.
        mShownSuggestions = available;
        List<String> names = new ArrayList<String>();
        for (ChipEntry entry : available)
        {
            names.add(entry.getDisplayName());
        }
        if (mPopup == null)
        {
            mPopup = new ListPopupWindow(getContext());
            mPopup.setAnchorView(this);
            // INPUT_METHOD_NEEDED keeps the keyboard up while the popup is open.
            mPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
            mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // A position past the list yields null, which addChip ignores.
                    ChipEntry entry = position < mShownSuggestions.size() ? mShownSuggestions.get(position) : null;
                    dismissSuggestions();
                    mInput.setText("");
                    addChip(entry);
                }
            });
        }
        mPopup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
        mPopup.show();
    }

    private void dismissSuggestions()
    {
        if (mPopup != null && mPopup.isShowing())
        {
            mPopup.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Closes the popup before the view leaves its window.
        dismissSuggestions();
        super.onDetachedFromWindow();
    }

    /**
     * Greedy row wrapping: each child stays on the current row if it fits in maxWidth and
     * otherwise starts a new row. The height is the sum of the row heights with one gap between
     * rows, plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
        {
            // With no width limit every child fits on one row.
            maxWidth = Integer.MAX_VALUE;
        }
        int gap = (int) (4 * mDensity);
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            // AT_MOST caps a long chip at the row width.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (child == mInput)
            {
                // The input takes the rest of the line, or a new line when too little is left.
                int rest = maxWidth - x;
                // Example: maxWidth 300, minimum width 80. If the chips end at x = 250, rest is 50
                // < 80, so the input is measured at 300 and wraps to a row of its own. If they end
                // at x = 200, the input fills the remaining 100.
                w = rest >= mInput.getMinWidth() ? rest : maxWidth;
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The x > 0 test puts a child wider than the row at the start of a row without leaving
            // an empty row before it.
            if (x > 0 && x + w > maxWidth)
            {
                height += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            // x includes the trailing gap, so widest is a row's width plus one gap.
            x += w + gap;
            widest = Math.max(widest, x);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        // With an unspecified width the content width is used; otherwise the view takes the full
        // size of the spec.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * Repeats onMeasure's wrapping with the measured sizes and the same gap, so each child lands
     * on the row onMeasure counted it on.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int gap = (int) (4 * mDensity);
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth)
            {
                y += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
