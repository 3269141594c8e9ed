package com.dalrotra.chips;

/**
 * Something a {@link ChipsView} can show as a chip or suggest.
 */
public interface ChipEntry
{
    String getDisplayName();
}
