package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most a given number of entries; past that, the least recently used entry
 * goes.
 */
public class CachedMap<K, V> extends LinkedHashMap<K, V> {

	private final int mMaxEntries;

	public CachedMap(int aMaxEntries) {
		super(16, 0.75f, true);
		mMaxEntries = aMaxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> aEldest) {
		return size() > mMaxEntries;
	}
}
