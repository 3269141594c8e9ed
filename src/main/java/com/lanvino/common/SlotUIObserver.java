package com.lanvino.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holder of the screen state storage: screens save their state under a key made of their class
 * id and instance ids, and get it back when they are shown again.
 */
public class SlotUIObserver
{
	public static class ScreenStateStorage
	{
		private final HashMap<ScreenKey, ScreenState> mStates = new HashMap<ScreenKey, ScreenState>();

		/**
		 * Stores the state under the key; a null state removes what was stored.
		 */
		public synchronized void saveScreenState(ScreenKey screenKey, ScreenState screenState) {
			if (screenKey == null)
				return;
			if (screenState == null)
				mStates.remove(screenKey);
			else
				mStates.put(screenKey, screenState);
		}

		public synchronized ScreenState restoreScreenState(ScreenKey screenKey) {
			return screenKey == null ? null : mStates.get(screenKey);
		}

		/**
		 * Identifies one screen instance: the screen class id plus the instance ids.
		 */
		public static class ScreenKey
		{
			private final int mScreenClassId;
			private final ArrayList<Object> mScreenInstanceId;

			public ScreenKey(int screenClassId, Object... screenInstanceId) {
				mScreenClassId = screenClassId;
				mScreenInstanceId = new ArrayList<Object>();
				if (screenInstanceId != null)
					mScreenInstanceId.addAll(Arrays.asList(screenInstanceId));
			}

			public int getScreenClassId() {
				return mScreenClassId;
			}

			public ArrayList<Object> getScreenInstanceId() {
				return mScreenInstanceId;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (!(o instanceof ScreenKey))
					return false;
				ScreenKey other = (ScreenKey) o;
				return mScreenClassId == other.mScreenClassId && mScreenInstanceId.equals(other.mScreenInstanceId);
			}

			@Override
			public int hashCode() {
				return 31 * mScreenClassId + mScreenInstanceId.hashCode();
			}

			@Override
			public String toString() {
				return "ScreenKey[" + mScreenClassId + ", " + mScreenInstanceId + "]";
			}
		}

		/**
		 * Named values a screen keeps between two showings.
		 */
		public static class ScreenState
		{
			private final HashMap<String, Object> mData = new HashMap<String, Object>();

			public void setData(String key, Object value) {
				mData.put(key, value);
			}

			public Object getData(String key) {
				return mData.get(key);
			}

			/** No value has been set. */
			public boolean isEmpty() {
				return mData.isEmpty();
			}
		}
	}
}
