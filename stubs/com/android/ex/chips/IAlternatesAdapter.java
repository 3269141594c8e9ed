// Stand-in for the recipient chips library (com.android.ex.chips), not served on Maven Central:
// adapter of the alternative destinations offered when a chip is clicked.
package com.android.ex.chips;

public interface IAlternatesAdapter {
    /**
     * @return the entry of the row at the position, or null outside the rows
     */
    RecipientEntry getRecipientEntry(int position);
}
