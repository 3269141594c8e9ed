/*
 * Declares callbacks for a chip being added or deleted, and for text changes.
 */
package com.dalrotra.chips;

public interface ChipsListener
{
    void onChipAdded(final ChipsView.Chip chip);

    void onChipDeleted(final ChipsView.Chip chip);

    void onTextChanged(final CharSequence text);
}
