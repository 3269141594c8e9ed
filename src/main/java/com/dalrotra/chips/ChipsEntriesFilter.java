package com.dalrotra.chips;

import java.util.List;

/**
 * Picks (and orders) the suggestions that match what the user typed.
 */
public interface ChipsEntriesFilter
{
    List<ChipEntry> filter(CharSequence constraint, List<ChipEntry> suggestions);
}
