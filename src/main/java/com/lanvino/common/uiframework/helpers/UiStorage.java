package com.lanvino.common.uiframework.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store for UI state that has to outlive a screen, activity or fragment instance.
 * Values are kept under String or int keys until cleared.
 */
public final class UiStorage {
	private static final UiStorage sInstance = new UiStorage();

	private final Map<String, Object> mByName = new HashMap<>();
	private final Map<Integer, Object> mById = new HashMap<>();

	private UiStorage() {
	}

	/**
	 * Drops everything stored, when the app goes away.
	 */
	public static void destroy() {
		sInstance.clearAll();
	}

	@NonNull
	public static UiStorage get() {
		return sInstance;
	}

	public synchronized void save(@NonNull String key, @Nullable Object value) {
		mByName.put(key, value);
	}

	public synchronized void save(int key, @Nullable Object value) {
		mById.put(key, value);
	}

	@Nullable
	public synchronized Object restore(@NonNull String key) {
		return mByName.get(key);
	}

	@Nullable
	public synchronized Object restore(int key) {
		return mById.get(key);
	}

	public synchronized void clear(@NonNull String key) {
		mByName.remove(key);
	}

	public synchronized void clear(int key) {
		mById.remove(key);
	}

	/**
	 * Drops everything stored.
	 */
	public synchronized void clearAll() {
		mByName.clear();
		mById.clear();
	}
}
