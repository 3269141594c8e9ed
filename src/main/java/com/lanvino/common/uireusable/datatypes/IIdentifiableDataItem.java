package com.lanvino.common.uireusable.datatypes;

/**
 * This interface is for any of your objects that provide a unique ID for persistent selection.
 *  The index positions of items in a list are fairly arbitrary, so when trying to define
 *  whether something is a "selected" item, you shouldn't rely on position.
 *
 * For example, if you select the first 5 combos in a list, which combos are selected? Using
 *  position as an ID, wherein 1 represents the first position and 5 represents the 5th, the
 *  publisher would tell you that 1, 2, 3, 4, and 5 were selected, but if you resort this list
 *  by comparing the first position combo and moving it to next to the last on the list, suddenly
 *  these same position ids now result in a different set of combos being selected (2, 3, 4, 5, 6).
 *
 * Providing a global unique ID that persists through view destruction is a much safer way to
 *  determine what is truly "selected."
 */

public interface IIdentifiableDataItem {
    /**
     * The same item must return an equal value every time the list is rebuilt, and distinct items
     * must return unequal values. The returned object therefore needs equals and hashCode
     * consistent with that.
     */
    Object getUniqueIdentifier();
}
