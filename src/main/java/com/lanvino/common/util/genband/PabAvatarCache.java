/*
 * Keeps a process-wide static map from the friend key built by GenbandUtils.getFriendKey to a
 * saved avatar URL and bitmap. Saving needs a contact with a photo URL, a loaded bitmap and a
 * valid key. Loading copies the bitmap back only when the contact has none yet and its URL still
 * equals the saved one. Pruning drops entries whose keys are absent from a new map, and the
 * concurrent map allows these calls from several threads.
 */
package com.lanvino.common.util.genband;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PabAvatarCache {

	private static ConcurrentHashMap<String, PabAvatarInfo> mPabAvatarsCacheMap = 
			new ConcurrentHashMap<String, PabAvatarInfo>();

	public static void clearCache() {
		mPabAvatarsCacheMap.clear();
	}
	
	/**
	 * Entries with keys that already exist are overwritten by the incoming ones.
	 */
	public static void putAll(ConcurrentHashMap<String, PabAvatarInfo> cache) {
		mPabAvatarsCacheMap.putAll(cache);
	}
	
	// Clean up cache.
	public static void removeRedundantFromCache(ConcurrentHashMap<String, GenbandContactDataObject> newPabMap) {
		// Keys are gathered first and removed in a second pass. An entry survives only when
		// newPabMap holds the identical key string, so that map is expected to use the same
		// account|nickname format.
		Set<String> pabFriendKeys = mPabAvatarsCacheMap.keySet();
		ArrayList<String> forRemove = new ArrayList<String>();
		for (String key : pabFriendKeys) {
			if (!newPabMap.containsKey(key)) {
				forRemove.add(key);
			}
		}
		for (String key : forRemove) {
			mPabAvatarsCacheMap.remove(key);
		}
	}
	
	public static boolean loadAvatarFromCache(GenbandContactDataObject gcdo) {
		boolean ret = false;
		if (gcdo != null) {
			String key = GenbandUtils.getFriendKey(gcdo);
			if (key != null && mPabAvatarsCacheMap.containsKey(key)) {
				PabAvatarInfo avatar = mPabAvatarsCacheMap.get(key);
				// A cached URL "u1" against a contact URL "u2" skips the load and returns false,
				// so a changed photo URL never receives the old bitmap. A contact that already has
				// a bitmap is also left unchanged.
				if (gcdo.getLoadedPhotoBitmap() == null
						&& !TextUtils.isEmpty(gcdo.getPhotoURL()) 
						&& TextUtils.equals(avatar.getAvatarUrl(), gcdo.getPhotoURL())) {
					gcdo.setPhotoBitmap(avatar.getAvatar());
					ret = true;
				}
			}
		}
		return ret;
	}
	
	public static boolean savePabAvatar2Cache(GenbandContactDataObject gcdo) {
		boolean ret = false;
		if (gcdo != null) {
			if (!TextUtils.isEmpty(gcdo.getPhotoURL())
					&& gcdo.getLoadedPhotoBitmap() != null
					&& GenbandUtils.getFriendKey(gcdo) != null) {
				
				// Replaces any existing entry under the same key.
				mPabAvatarsCacheMap.put(GenbandUtils.getFriendKey(gcdo), 
						new PabAvatarInfo(gcdo));
				ret = true;
			}
		}
		return ret;
	}
}
