/*
 * Stores favorites in SQLite through StorIO using the three resolvers in this package. The
 * constructor calls initialize, which registers the resolvers as a type mapping, opens
 * FavoritesDatabase with this object as its error handler, builds the engine and initializes the
 * list provider. Every read and write blocks the calling thread. The provider's queries reach the
 * database only through mStorioEngine, so the engine must exist before the provider runs. After
 * destroy nulls the fields, any further call throws NullPointerException.
 */
package com.lanvino.common.controller.contact.local.favorites;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.pushtorefresh.storio.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;
import com.pushtorefresh.storio.sqlite.impl.DefaultStorIOSQLite;
import com.pushtorefresh.storio.sqlite.operations.delete.DeleteResult;
import com.pushtorefresh.storio.sqlite.operations.put.PutResult;
import com.pushtorefresh.storio.sqlite.queries.Query;

import java.io.IOException;
import java.util.List;

/**
 * Implements DatabaseErrorHandler so this instance can be handed to FavoritesDatabase and receive
 * its corruption callback.
 */
public class FavoritesApiImpl implements FavoritesApi, DatabaseErrorHandler
{
	private static final String TAG = FavoritesApiImpl.class.getSimpleName();

	private FavoritesDatabase mDatabase;
	private StorIOSQLite mStorioEngine;
	/**
	 * Created during field initialization, before the constructor body, but it reads mStorioEngine
	 * only when its methods run, so it works only after initialize has assigned the engine.
	 */
	private IFilterableDataProvider<FavoriteDataItem> mDataProvider = new AbstractFilterableListDataProvider<FavoriteDataItem>()
	{
		@NonNull
		@Override
		@WorkerThread
		protected List<FavoriteDataItem> provideFullDataSet()
		{
			Query fullQuery = Query.builder()
			                       .table("Favorites")
			                       .orderBy("name")
			                       .build();
			return mStorioEngine.get()
			                    .listOfObjects(FavoriteDataItem.class)
			                    .withQuery(fullQuery)
			                    .prepare()
			                    .executeAsBlocking();
		}

		@NonNull
		@Override
		@WorkerThread
		protected List<FavoriteDataItem> provideFilteredDataSet(@NonNull List<FavoriteDataItem> aFullDataSet, @NonNull String aFilterQuery)
		{
			// The in-memory full set is ignored and the table is queried again. The filter text
			// plus "%" gives a prefix match, so "DE" matches "DEMO_1". A % or _ inside the filter
			// text also acts as a wildcard, because the text is not escaped.
			Query filteredQuery = Query.builder()
			                           .table("Favorites")
			                           .orderBy("name")
			                           .where("name like ?")
			                           .whereArgs(aFilterQuery + "%")
			                           .build();
			return mStorioEngine.get()
			                    .listOfObjects(FavoriteDataItem.class)
			                    .withQuery(filteredQuery)
			                    .prepare()
			                    .executeAsBlocking();
		}
	};


	public FavoritesApiImpl(@NonNull Context aContext)
	{
		initialize(aContext);
	}

	public void initialize(Context aContext)
	{
		SQLiteTypeMapping<FavoriteDataItem> typeMapping = SQLiteTypeMapping.<FavoriteDataItem>builder()
						// Put resolver defines how to insert a FavoriteDataItem object to DB
						.putResolver(new FavoriteDataItemStorIOSQLitePutResolver())
						// Get resolver defines how to receive a FavoriteDataItem object from DB
						.getResolver(new FavoriteDataItemStorIOSQLiteGetResolver())
						// Delete resolver defines how to delete a FavoriteDataItem object from DB
						.deleteResolver(new FavoriteDataItemStorIOSQLiteDeleteResolver())
						.build();

		// The application context is passed so the helper does not keep a shorter-lived context
		// alive; passing this routes corruption to onCorruption.
		mDatabase = new FavoritesDatabase(aContext.getApplicationContext(), this);
		mStorioEngine = DefaultStorIOSQLite.builder()
		                                   .sqliteOpenHelper(mDatabase)
		                                   .addTypeMapping(FavoriteDataItem.class, typeMapping)
		                                   .build();
		// Must follow the engine assignment above, because the provider's queries call
		// mStorioEngine.
		mDataProvider.initialize();
	}

	/**
	 * Self-check that inserts ids 3 and 4, reads them back, updates them, reads them again and
	 * deletes them, throwing RuntimeException at the first failing step. If a row with id 3 or 4
	 * already exists, the put updates it instead of inserting, addFavorite returns false and the
	 * check throws at the insert step.
	 */
	public void test()
	{
		FavoriteDataItem fav1 = FavoriteDataItem.builder(3, "DEMO_1")
		                                        .setPreferredAction(FavoriteDataItem.ACTION_TYPE_AUDIO)
		                                        .build();

		FavoriteDataItem fav2 = FavoriteDataItem.builder(4, "DEMO_2").setPreferredAddress("ADDRESS_2").build();

		boolean inserted = true;
		// The && short-circuits, so fav2 is not added when adding fav1 has already failed.
		inserted = inserted && addFavorite(fav1);
		inserted = inserted && addFavorite(fav2);

		if (!inserted)
		{
			throw new RuntimeException("Failed to insert elements!");
		}
		Log.d(TAG, "test: Inserted elements!");

		if (!fav1.equals(getFavorite(fav1.id)) || !fav2.equals(getFavorite(fav2.id)))
		{
			throw new RuntimeException("Failed to read inserted elements!");
		}
		Log.d(TAG, "test: Read inserted elements!");

		// Changes only the in-memory objects; the update calls below write them, and the re-read
		// then confirms that the null address is read back as null.
		fav1.preferredAction = FavoriteDataItem.ACTION_TYPE_NONE;
		fav2.preferredAddress = null;

		if (!updateFavorite(fav1) || !updateFavorite(fav2))
		{
			throw new RuntimeException("Failed to update elements!");
		}
		Log.d(TAG, "test: Updated elements!");

		if (!fav1.equals(getFavorite(fav1.id)) || !fav2.equals(getFavorite(fav2.id)))
		{
			throw new RuntimeException("Failed to read updated elements!");
		}
		Log.d(TAG, "test: Read updated elements!");

		if (!removeFavorite(fav1) || !removeFavorite(fav2))
		{
			throw new RuntimeException("Failed to delete elements!");
		}
		Log.d(TAG, "test: Deleted elements!");
	}


	@NonNull
	@Override
	public IFilterableDataProvider<FavoriteDataItem> getFavoritesProvider()
	{
		return mDataProvider;
	}

	@Nullable
	@Override
	public FavoriteDataItem getFavorite(int aId)
	{
		// Matches on the key column, so at most one row is found; object() gives null when no row
		// has this id.
		Query favoriteQuery = Query.builder()
		                           .table("Favorites")
		                           .where("_id = ?")
		                           .whereArgs(aId)
		                           .build();

		return mStorioEngine.get()
		                    .object(FavoriteDataItem.class)
		                    .withQuery(favoriteQuery)
		                    .prepare()
		                    .executeAsBlocking();
	}

	@Override
	public boolean addFavorite(@NonNull FavoriteDataItem aFavorite)
	{
		// Because put updates when the id already exists, adding an id that is already stored
		// overwrites that row and returns false. For example, adding id 3 twice returns true, then
		// false.
		PutResult putResult = mStorioEngine.put()
		                                   .object(aFavorite)
		                                   .prepare()
		                                   .executeAsBlocking();
		return putResult.wasInserted();
	}

	@Override
	public boolean updateFavorite(@NonNull FavoriteDataItem aFavorite)
	{
		// Likewise, updating an id that is not stored inserts a new row and returns false.
		PutResult putResult = mStorioEngine.put()
		                                   .object(aFavorite)
		                                   .prepare()
		                                   .executeAsBlocking();
		return putResult.wasUpdated();
	}

	@Override
	public boolean removeFavorite(@NonNull FavoriteDataItem aFavorite)
	{
		DeleteResult deleteResult = mStorioEngine.delete()
		                                         .object(aFavorite)
		                                         .prepare()
		                                         .executeAsBlocking();
		// _id is the key, so the count is 1 when the row existed and 0 otherwise.
		return deleteResult.numberOfRowsDeleted() == 1;
	}

	@Override
	public boolean removeFavorite(int aId)
	{
		// Takes two round trips: it fetches by id, then deletes through the delete resolver. It
		// returns false without deleting when no row has that id.
		FavoriteDataItem favorite = getFavorite(aId);
		return favorite != null && removeFavorite(favorite);
	}

	@Override
	public void destroy()
	{
		// The database helper is closed before the engine, and an IOException from either close is
		// dropped. The finally block nulls all three fields whatever happens.
		try
		{
			mDatabase.close();
			mStorioEngine.close();
		}
		catch (IOException aE)
		{

		}
		finally
		{
			mDataProvider = null;
			mDatabase = null;
			mStorioEngine = null;
		}

	}

	/**
	 * Logs the database's string form, then throws, so corruption surfaces as an
	 * IllegalStateException to whichever database call hit it.
	 */
	@Override
	public void onCorruption(SQLiteDatabase aDatabase)
	{
		String message = "Data at " + aDatabase + " is corrupted";
		Log.e(TAG, message);
		throw new IllegalStateException("Favorites data corruption error");
	}
}
