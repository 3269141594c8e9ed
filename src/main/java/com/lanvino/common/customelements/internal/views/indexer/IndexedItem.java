package com.lanvino.common.customelements.internal.views.indexer;

/**
 * A list item that belongs under an index letter.
 */
public interface IndexedItem {
	char getIndexLetter();
}
