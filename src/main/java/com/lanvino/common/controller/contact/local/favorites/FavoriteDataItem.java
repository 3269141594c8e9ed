/*
 * Row model for the SQLite table "Favorites", where StorIO annotations map each public field to a
 * column and make _id the key. Instances come from the public constructor, from the Builder, or
 * from the package-private no-arg constructor, which the get resolver uses before assigning every
 * field from a cursor. equals and hashCode cover all five fields, so a row read back compares
 * equal to the item that was written. getIndexLetter supplies the first character of the name to
 * an indexed list.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.pushtorefresh.storio.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio.sqlite.annotations.StorIOSQLiteType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StorIOSQLiteType(table = "Favorites")
public class FavoriteDataItem implements IndexedItem
{
	/**
	 * Source-retained, so lint can check that ints marked with it are one of the four constants
	 * below; nothing checks this at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({
					ACTION_TYPE_NONE, ACTION_TYPE_AUDIO, ACTION_TYPE_VIDEO, ACTION_TYPE_MESSAGE
	})
	public @interface ActionType
	{
	}

	/**
	 * Action codes stored as plain ints in preferred_action; 0 is also the default for a new item
	 * or Builder, so an unset action reads as NONE.
	 */
	public static final int ACTION_TYPE_NONE = 0;
	public static final int ACTION_TYPE_AUDIO = 1;
	public static final int ACTION_TYPE_VIDEO = 2;
	public static final int ACTION_TYPE_MESSAGE = 3;

	/**
	 * The caller supplies the key, and the put resolver writes it explicitly, so two items with
	 * the same id address the same row.
	 */
	@StorIOSQLiteColumn(name = "_id", key = true)
	public int id;
	@NonNull
	@StorIOSQLiteColumn(name = "name")
	public String name = "Unknown";
	@Nullable
	@StorIOSQLiteColumn(name = "preferred_address")
	public String preferredAddress;
	@StorIOSQLiteColumn(name = "preferred_action")
	public int preferredAction;
	@Nullable
	@StorIOSQLiteColumn(name = "image_uri")
	public String imageUri;

	/**
	 * Package-private so only code in this package, such as the get resolver, can create an empty
	 * item and fill it field by field.
	 */
	FavoriteDataItem()
	{

	}

	public FavoriteDataItem(int aId, @NonNull String aName,
	                        @Nullable String aPreferredAddress, int aPreferredAction, @Nullable String aImageUri)
	{
		id = aId;
		name = aName;
		preferredAddress = aPreferredAddress;
		preferredAction = aPreferredAction;
		imageUri = aImageUri;
	}

	@Override
	public char getIndexLetter()
	{
		// Requires a non-empty name, otherwise charAt(0) throws; the case is kept as stored, for
		// example "DEMO_1" gives 'D' and "demo" gives 'd'.
		return name.charAt(0);
	}

	public static Builder builder(int aId, @NonNull String aName)
	{
		return new Builder(aId, aName);
	}

	/**
	 * Only id and name are required; an address or image URI that is never set stays null, and an
	 * action that is never set stays 0 (ACTION_TYPE_NONE).
	 */
	public static class Builder
	{
		private int mId;
		@NonNull
		private String mName;
		@Nullable
		private String mPreferredAddress;
		private int mPreferredAction;
		@Nullable
		private String mImageUri;

		public Builder(int aId, @NonNull String aName)
		{
			mId = aId;
			mName = aName;
		}

		public Builder setPreferredAddress(@Nullable String aPreferredAddress)
		{
			mPreferredAddress = aPreferredAddress;
			return this;
		}

		public Builder setPreferredAction(int aPreferredAction)
		{
			mPreferredAction = aPreferredAction;
			return this;
		}

		public Builder setImageUri(@Nullable String aImageUri)
		{
			mImageUri = aImageUri;
			return this;
		}

		public FavoriteDataItem build()
		{
			return new FavoriteDataItem(mId, mName, mPreferredAddress, mPreferredAction, mImageUri);
		}
	}

	/**
	 * Compares id, action and name directly; address and image URI are equal when both are null or
	 * when both are equal strings.
	 */
	@Override
	public boolean equals(Object anO)
	{
		if (this == anO) return true;
		if (!(anO instanceof FavoriteDataItem)) return false;

		FavoriteDataItem that = (FavoriteDataItem) anO;

		if (id != that.id) return false;
		if (preferredAction != that.preferredAction) return false;
		if (!name.equals(that.name)) return false;
		if (preferredAddress != null ? !preferredAddress.equals(that.preferredAddress) : that.preferredAddress != null)
		{
			return false;
		}
		return imageUri != null ? imageUri.equals(that.imageUri) : that.imageUri == null;

	}

	/**
	 * Combines the same fields as equals with the usual multiply-by-31 chain, and a null
	 * contributes 0, so equal items always produce equal hashes.
	 */
	@Override
	public int hashCode()
	{
		int result = id;
		result = 31 * result + name.hashCode();
		result = 31 * result + (preferredAddress != null ? preferredAddress.hashCode() : 0);
		result = 31 * result + preferredAction;
		result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "FavoriteDataItem{"
						+ "mId=" + id
						+ ", mName='" + name + '\''
						+ ", mPreferredAddress='" + preferredAddress + '\''
						+ ", mPreferredAction=" + preferredAction
						+ ", mImageUri='" + imageUri + '\''
						+ '}';
	}
}
