/*
 * Serves map tiles to osmdroid from a read-only SQLite database stored under the application's
 * path. Each tile is looked up by a "zoom_x_y" key in table t_dbcache, and its image blob is
 * decoded into a drawable. The constructor opens one shared database handle, and the loader
 * threads read through it. An OutOfMemoryError during a lookup closes the handle and sets it to
 * null, so later loads return null until getTileDB is called again. The zoom range comes from the
 * tile source when one is set.
 */
package org.osmdroid.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.manager.SQLiteManager;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class BerkovitsaMapTileDatabaseProvider extends MapTileModuleProviderBase implements OpenStreetMapTileProviderConstants {
	private static final String TAG = BerkovitsaMapTileDatabaseProvider.class.getSimpleName();
	
	private Context context;
	private SQLiteDatabase tileDB;
	private ITileSource mTileSource;

	// ===========================================================
	// Constructors
	// ===========================================================

	public BerkovitsaMapTileDatabaseProvider(final Context context) {
		// Per osmdroid's base constructor, this allows eight worker threads and a queue of up to
		// 40 pending tile requests.
		super(8, 40);

		// At construction tileDB is still null, so this close does nothing, and getTileDB then
		// opens a fresh handle.
		cleanTileDBSource();
		getTileDB();
		
		// The context is used only when a query returns a row, which needs it to build the
		// drawable resources.
		this.context = context;
	}

	
	public void getTileDB() {
		// The database opens only when no handle exists, so repeated calls reuse one connection
		// and reopen only after cleanTileDBSource.
		if(this.tileDB == null) {
			SQLiteDatabase.releaseMemory();
			this.tileDB = SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH+SQLiteManager.MAP_DATABASE_NAME, null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		}
	}

	
	/**
	 * The handle is nulled even when it was already null, so getTileDB and loadTile treat the
	 * provider as closed.
	 */
	public void cleanTileDBSource() {
		if(tileDB != null)
			tileDB.close();
		tileDB = null;
	}


	/**
	 * Builds the lookup key that must match name_id; for example zoom 12, x 2345, y 1500 gives
	 * "12_2345_1500". If an exception is thrown midway, the partial string is still returned.
	 */
	public String getTileString(MapTile mapTile) {
		StringBuilder pathBuilder = new StringBuilder();
		try {
			pathBuilder.append(mapTile.getZoomLevel());
			pathBuilder.append('_');
			pathBuilder.append(mapTile.getX());
			pathBuilder.append('_');
			pathBuilder.append(mapTile.getY());
		} catch (Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		}
		return pathBuilder.toString();
    }

	
	/**
	 * Reverses getTileString, so "12_2345_1500" gives zoom 12, x 2345, y 1500. A name with fewer
	 * than three parts or a non-numeric part throws.
	 */
	public MapTile getTile(String name) {
		String[] parts = name.split("_");
		return new MapTile(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
    }


	// ===========================================================
	// Implementation
	// ===========================================================

	@Override
	protected String getName() {
		return "Database Tile Provider";
	}


	@Override
	protected String getThreadGroupName() {
		return "database";
	}


	@Override
	protected Runnable getTileLoader() {
		return new TileLoader();
	}


	@Override
	public boolean getUsesDataConnection() {
		return false;
	}


	@Override
	public int getMinimumZoomLevel() {
		// With no tile source set, zooms 0 through 22 are reported.
		return mTileSource != null ? mTileSource.getMinimumZoomLevel() : 0;
	}


	@Override
	public int getMaximumZoomLevel() {
		return mTileSource != null ? mTileSource.getMaximumZoomLevel() : 22;
	}


	@Override
	public void setTileSource(ITileSource tileSource) {
		mTileSource = tileSource;
	}


	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	/**
	 * Loads tile images from the database.
	 */
	private class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTile(final MapTileRequestState pState) {
			Drawable result = null;
			// With a closed handle, the load yields null and no query is run.
			if(tileDB != null) {
				if (pState == null) {
					return null;
				}
	
				try {
					final Cursor c = tileDB.rawQuery("SELECT image FROM t_dbcache WHERE name_id = ?", 
							new String[] {getTileString(pState.getMapTile())});
					if(c != null) {
						try {
							// Only the first matching row is used if a key appears more than once.
							if(c.moveToFirst()) {
								byte[] byteArray = c.getBlob(c.getColumnIndex("image"));
								result = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
							}
						} catch (Exception e) {
							Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
						} finally {
							// The cursor is closed even when reading or decoding the blob throws.
							c.close();
						}
					}
				} catch(java.lang.OutOfMemoryError e) {
					// Dropping the database handle releases its memory, and every later load
					// returns null until the handle is reopened.
					cleanTileDBSource();
				} catch (Exception e) {
					Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
				}
			}
			return result;
		}

		@Override
		protected void tileLoaded(final MapTileRequestState pState, Drawable pDrawable) {
			super.tileLoaded(pState, pDrawable);
		}
	}
}
