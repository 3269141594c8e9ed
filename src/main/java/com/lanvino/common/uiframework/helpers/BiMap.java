package com.lanvino.common.uiframework.helpers;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Map of pairs that can be looked up by either item. {@link #get(Object)} returns the whole pair.
 */
public class BiMap<First, Second> {
	public static class Entry<First, Second> {
		public final First mItem1;
		public final Second mItem2;

		Entry(First item1, Second item2) {
			mItem1 = item1;
			mItem2 = item2;
		}
	}

	private final Map<First, Entry<First, Second>> mByFirst = new HashMap<>();
	private final Map<Second, Entry<First, Second>> mBySecond = new HashMap<>();

	/**
	 * Adds the pair; a pair that had either item before is replaced.
	 */
	public void put(First item1, Second item2) {
		Entry<First, Second> old = mByFirst.remove(item1);
		if (old != null) {
			mBySecond.remove(old.mItem2);
		}
		old = mBySecond.remove(item2);
		if (old != null) {
			mByFirst.remove(old.mItem1);
		}
		Entry<First, Second> entry = new Entry<>(item1, item2);
		mByFirst.put(item1, entry);
		mBySecond.put(item2, entry);
	}

	/**
	 * The pair whose first (or else second) item equals the given one, or null.
	 */
	@Nullable
	public Entry<First, Second> get(Object item) {
		Entry<First, Second> entry = mByFirst.get(item);
		return entry != null ? entry : mBySecond.get(item);
	}

	public boolean contains(Object item) {
		return mByFirst.containsKey(item) || mBySecond.containsKey(item);
	}

	public int size() {
		return mByFirst.size();
	}
}
