package com.lanvino.common.customelements.internal.views.indexer;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.helpers.BiMap;

/**
 * Told when the index letters of a list were worked out: each letter with the position of its first
 * item.
 */
public interface SectioningFinishedListener {
	void onSectionsReady(@NonNull BiMap<Character, Integer> sections);
}
