/*
 * Serves the app's content database. It keeps one helper per FragmentManager in a retained
 * fragment, creates the SQLite file or swaps it for the asset copy, and answers read and update
 * requests on its own looper thread. start() runs that thread and publishes a SQLiteHandler in
 * Postal.sqliteHandler, and the handler turns each message's what code into a call on one query
 * method. Each query opens the database through getDatabase(), takes its parameters from the
 * message's arg1, arg2 or obj, and filters text tables by BerkovitsaApplication.languageID. It
 * posts the result back through Postal.send under the same what code. Methods that return a Cursor
 * leave it open for the receiver, while the others close theirs and hand back copied values.
 */
package com.ixvolia.berkovitsa.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v8.app.RetainFragment;
import android.support.v8.database.SupportDatabaseUtils;
import android.support.v8.util.Mathematical;
import android.support.v8.util.Storage;
import android.support.v8.util.Utils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ixvolia.berkovitsa.BerkovitsaApplication;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SQLiteManager extends SQLiteOpenHelper {
	/**
	 * Used both as the log tag and as the tag of the retained fragment that holds the helper, so
	 * the lookups in getInstance and clearInstance must share it.
	 */
	private static final String TAG = SQLiteManager.class.getSimpleName();
	
	/**
	 * Passed to SQLiteOpenHelper as the schema version. When the stored file has a lower version,
	 * onUpgrade runs and replaces the file with the asset copy instead of migrating it.
	 */
	public static int CONTENT_DATABASE_VERSION = 3;
	public static int MAP_DATABASE_VERSION = 0;
	/**
	 * The same name is used for the file under BerkovitsaApplication.PATH and for the asset that
	 * onUpgrade copies, so the two must match.
	 */
	public static String CONTENT_DATABASE_NAME = "ctdb.db";
	public static String MAP_DATABASE_NAME = "mbtiles.db";

	/**
	 * Looks up the retained fragment tagged TAG in the given manager and returns the helper stored
	 * in it, so repeated calls with the same manager share one instance. Only when the fragment
	 * holds no object is a new helper built and stored. The context argument is therefore used
	 * only on that first call.
	 */
	public static SQLiteManager getInstance(FragmentManager fragmentManager, Context context) {
		RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(fragmentManager, TAG);
		SQLiteManager sqliteManager = (SQLiteManager) retainFragment.getObject();
		if (sqliteManager == null) {
			sqliteManager = new SQLiteManager(context);
			retainFragment.setObject(sqliteManager);
		}
		return sqliteManager;
	}
	
	/**
	 * Uses the same TAG as getInstance, so it targets the fragment that holds this helper.
	 */
	public static void clearInstance(FragmentManager fragmentManager) {
		RetainFragment.removeRetainFragment(fragmentManager, TAG);
	}
	
	/**
	 * Kept for the asset copy in onUpgrade and for the resources and tablet check in
	 * getAllCategoriesMarkers.
	 */
	private Context context;
	/**
	 * Reply target for getItemsByNameInCategoryCursor and getRoutesByParams, whose message.obj
	 * carries query data instead of a Handler. It stays null until a HANDLER message has gone
	 * through setLastHandler.
	 */
	private Handler lastHandler;
	/**
	 * Set only by onUpgrade and cleared by the next getDatabase call, which closes and reopens the
	 * handle.
	 */
	private boolean reopen;
	
	/**
	 * PATH is joined straight to the file name, so it has to end with a path separator for the
	 * file to land inside that directory.
	 */
	private SQLiteManager(Context context) {
		super(context, BerkovitsaApplication.PATH+CONTENT_DATABASE_NAME, null, CONTENT_DATABASE_VERSION);
		this.context = context;
	}
	
	/**
	 * SQLiteOpenHelper calls this when the file has no schema yet. Every statement uses IF NOT
	 * EXISTS, so running it on a file that already has some of the tables adds only the missing
	 * ones. Translated text is kept in the *Language tables, keyed by (LanguageID, entity id), and
	 * every query here joins them with the current languageID.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Creating database");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS Language (" +
				"LanguageID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"LanguageCode TEXT, " +
				"LanguageDescription TEXT" +
		");");
		
		// The two icon blobs are returned unchanged by getAllCategoriesCursor. The marker blob is
		// decoded and scaled by getAllCategoriesMarkers and passed as raw bytes by getItem.
		db.execSQL("CREATE TABLE IF NOT EXISTS Category (" +
				"CategoryID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"CategoryIcon BLOB, " +
				"CategoryIconPressed BLOB, " +
				"CategoryMarker BLOB" +
		");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS CategoryLanguage (" +
				"LanguageID INTEGER, " +
				"CategoryID INTEGER, " +
				"CategoryLanguageName TEXT, " +
				"PRIMARY KEY (LanguageID,CategoryID), " +
				"FOREIGN KEY (LanguageID) REFERENCES Language(LanguageID), " +
			    "FOREIGN KEY (CategoryID) REFERENCES Category(CategoryID)" +
		");");
		
		// getRegion reads only the first row of this table, so the app works with a single region.
		db.execSQL("CREATE TABLE IF NOT EXISTS Region (" +
				"RegionID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"RegionLatitudeCenter REAL, " +
				"RegionLongitudeCenter REAL, " +
				"RegionLatitudeStart REAL, " +
				"RegionLongitudeStart REAL, " +
				"RegionLatitudeEnd REAL, " +
				"RegionLongitudeEnd REAL " +
		");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS RegionLanguage (" +
				"LanguageID INTEGER, " +
				"RegionID INTEGER, " +
				"RegionLanguageName TEXT, " +
				"RegionLanguageDescription TEXT, " +
				"PRIMARY KEY (LanguageID,RegionID), " +
				"FOREIGN KEY (LanguageID) REFERENCES Language(LanguageID), " +
			    "FOREIGN KEY (RegionID) REFERENCES Region(RegionID)" +
		");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS RegionImage (" +
				"RegionImageID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"RegionID INTEGER, " +
				"RegionImageData BLOB, " +
				"FOREIGN KEY (RegionID) REFERENCES Region(RegionID)" +
		");");
		
		// ItemDistance is a cached value rewritten by updateItemDistances for the latest location,
		// and the item list queries sort on it.
		db.execSQL("CREATE TABLE IF NOT EXISTS Item (" +
				"ItemID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"ItemCEP TEXT, " +
				"ItemLatitude REAL, " +
				"ItemLongitude REAL, " +
				"ItemPhone TEXT, " +
				"ItemURL TEXT, " +
				"ItemRating INTEGER, " +
				"ItemPrice INTEGER, " +
				"ItemDistance REAL" +
		");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS ItemLanguage (" +
				"LanguageID INTEGER, " +
				"ItemID INTEGER, " +
				"ItemLanguageName TEXT, " +
				"ItemLanguageType TEXT, " + 
				"ItemLanguageDescription TEXT, " +
				"ItemLanguageAddress TEXT, " + 
				"ItemLanguageCity TEXT, " + 
				"ItemLanguageSchedule TEXT, " +
				"PRIMARY KEY (LanguageID,ItemID), " +
				"FOREIGN KEY (LanguageID) REFERENCES Language(LanguageID), " +
			    "FOREIGN KEY (ItemID) REFERENCES Item(ItemID)" +
		");");
		
		// The list queries inner-join this table. An item with two images therefore appears twice,
		// and an item with no image does not appear at all.
		db.execSQL("CREATE TABLE IF NOT EXISTS ItemImage (" +
				"ItemImageID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"ItemID INTEGER, " +
				"ItemImageData BLOB, " +
				"ItemImageThumbnail BLOB, " +
				"FOREIGN KEY (ItemID) REFERENCES Item(ItemID)" +
		");");
		
		// Links items to categories many-to-many. Queries that join it return one row per category
		// of an item.
		db.execSQL("CREATE TABLE IF NOT EXISTS ItemCategory (" +
				"ItemID INTEGER, " +
				"CategoryID INTEGER, " +
				"PRIMARY KEY (ItemID,CategoryID)," +
				"FOREIGN KEY (ItemID) REFERENCES Item(ItemID), " +
			    "FOREIGN KEY (CategoryID) REFERENCES Category(CategoryID)" +
		");");
		
		// RouteDistance is rewritten by updateRouteDistances, using the point with cardinality 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS Route (" +
				"RouteID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"RouteCEP TEXT, " +
				"RoutePhone TEXT, " +
				"RouteURL TEXT, " + 
				"RouteRating INTEGER, " +
				"RoutePrice INTEGER, " +
				"RouteDistance REAL" +
		");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS RouteLanguage (" +
				"LanguageID INTEGER, " +
				"RouteID INTEGER, " +
				"RouteLanguageName TEXT, " +
				"RouteLanguageDescription TEXT, " +
				"RouteLanguageAddress TEXT, " +
				"RouteLanguageCity TEXT, " +
				"RouteLanguageType TEXT, " +
				"PRIMARY KEY (LanguageID,RouteID), " +
				"FOREIGN KEY (LanguageID) REFERENCES Language(LanguageID), " +
			    "FOREIGN KEY (RouteID) REFERENCES Route(RouteID)" +
		");");
		
		// A route can have several travels. RouteTravelID is the id that getRoute, getRoutePoints
		// and getRouteItems take in arg1, and getRoutesByParams returns it as _id.
		db.execSQL("CREATE TABLE IF NOT EXISTS RouteTravel (" +
				"RouteTravelID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"RouteID INTEGER, " +
				"RouteTravelTransport INTEGER, " +
				"RouteTravelDuration REAL, " +
				"RouteTravelLength REAL, " +
				"FOREIGN KEY (RouteID) REFERENCES Route(RouteID)" +
		");");
		
		// RoutePointCardinality gives the order of the points. getRoutePoints sorts on it, and
		// updateRouteDistances measures from the row whose value is 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS RoutePoint (" +
				"RoutePointID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"RouteTravelID INTEGER, " +
				"RoutePointLatitude REAL, " +
				"RoutePointLongitude REAL, " +
				"RoutePointCardinality INT, " +
				"FOREIGN KEY (RouteTravelID) REFERENCES RouteTravel(RouteTravelID)" +
		");");
		
		// Links items to routes, not to single travels. getRouteItems reaches it from a travel
		// through its RouteID.
		db.execSQL("CREATE TABLE IF NOT EXISTS RouteItem (" +
				"RouteID INTEGER, " +
				"ItemID INTEGER, " +
				"PRIMARY KEY (RouteID,ItemID)," +
				"FOREIGN KEY (RouteID) REFERENCES Route(RouteID), " +
			    "FOREIGN KEY (ItemID) REFERENCES Item(ItemID)" +
		");");
	}
	
	// An older database file is replaced by the copy shipped in the assets.
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This version is not a migration. The old file is deleted and the asset copy takes its
		// place, so any data written locally, such as the cached distances, is reset.
		Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// A stored version equal to or higher than the code's version only logs, and the file is
		// kept.
		if (oldVersion >= newVersion) {
			Log.i(TAG, "Database already up to date");
		} else {
			Log.i(TAG, "Updating Database");
			// The path is read from the open handle before the file under it is deleted.
			final String path = db.getPath();
			// The helper is still opening this handle and can neither close nor reopen it here, so
			// getDatabase() does both once the helper returns, and the copy below is used then.
			reopen = true;
			Thread.yield();
			Storage.deleteFile(path);
			// The asset is copied into BerkovitsaApplication.PATH under the same name, which puts
			// it at the path that was just deleted. A failed copy is only logged.
			if (!SupportDatabaseUtils.copyDatabaseFromAssets(context, CONTENT_DATABASE_NAME, BerkovitsaApplication.PATH)) {
				Log.i(TAG, "Cannot load database from assets.");
			}
		}
	}
	
	private void versionX(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("ALTER TABLE x RENAME TO y");
			db.execSQL("ALTER TABLE x RENAME TO x_backup");
			onCreate(db);
			db.execSQL("INSERT INTO x(a, b) SELECT a_backup, b_backup FROM x_backup");
			db.execSQL("DROP TABLE IF EXISTS x_backup");
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Opens the writable database and retries once after 50 ms. Returns null when both attempts
	 * fail, and the errors are only logged. After onUpgrade has swapped the file, the handle to
	 * the old one is closed and the retry opens the new one.
	 */
	public SQLiteDatabase getDatabase() {
		Thread.yield();
		SQLiteDatabase db = null;
		// First attempt. getWritableDatabase is where SQLiteOpenHelper calls onCreate or
		// onUpgrade, so the reopen flag can only be true after this line.
		try { db = getWritableDatabase(); } catch (Exception e) { Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error"); }
		// The flag is cleared before closing, so only the first call after an upgrade drops the
		// handle. Setting db to null sends that call into the retry branch.
		if (reopen) { reopen = false; close(); db = null; }
		if (db == null)
		{
			Thread.yield();
			// The retry waits 50 ms before opening again. When it fails too, db stays null and the
			// caller's own try block catches the resulting exception.
			try { Thread.sleep(50); db = getWritableDatabase(); } catch (Exception e) { Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error"); }
		}
		return db;
	}
	
	/**
	 * Calls end() first, which quits the looper of the previous handler and closes the database,
	 * so that only one worker thread takes requests. It then waits until the new thread has put
	 * its handler into Postal.sqliteHandler, so senders can use it as soon as start() returns.
	 */
	public void start() {
		end();
		// Counted down by the worker thread once the handler exists.
		final CountDownLatch latch = new CountDownLatch(1);
        Thread handlerThread = new Thread(getClass().getSimpleName()) {
            @Override
	        public void run() {
	        	Looper.prepare();
	        	// The handler is created after Looper.prepare on the worker thread, so it binds to
	        	// that thread's looper. Every request it dispatches then runs there, one at a
	        	// time, in arrival order.
	        	Postal.sqliteHandler = new SQLiteHandler(SQLiteManager.this);
	        	latch.countDown();
				Looper.loop();
	        }
		};
		handlerThread.start();
        // An interrupt is only logged. In that case start() can return before the new handler is
        // in place.
        try { latch.await(); } catch (Exception e) { Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error"); }
	}
	
	public void end() {
		// Looper.quit drops any messages still queued, so requests sent before end() may never get
		// a reply. Postal.sqliteHandler keeps pointing at the stopped handler.
		if (Postal.sqliteHandler != null ) Postal.sqliteHandler.getLooper().quit();
		Thread.yield();
		try { close(); } catch (Exception e) { Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error"); }
	}
	
	public void tighten() {
		// releaseMemory is static, so it asks SQLite to free unused memory for the whole process
		// rather than for this helper's connection alone.
		SQLiteDatabase.releaseMemory();
	}
	
	public void setLastHandler(Message message) {
		// A null obj sets lastHandler to null, because casting null succeeds. An obj that is not a
		// Handler throws ClassCastException, which is swallowed, so the previous handler is kept.
		try{ lastHandler = (Handler) message.obj; } catch (Exception e) {}
	}
	
	/**
	 * Works in two phases. It first reads every item's coordinates and computes the distance to
	 * the Location in message.obj, then writes all the results. This way the read cursor is closed
	 * before the writes begin. If obj is not a Location, nothing is written.
	 */
	public void updateItemDistances(Message message) {
		SQLiteDatabase db = getDatabase();
		
		Location location = null;
		// A wrong type is swallowed and location stays null, which skips all the work below.
		try{ location = (Location) message.obj; } catch (Exception e) {}
		
		if (location != null) {
			// Keyed by ItemID. Item IDs are primary keys, so each key is added once.
			SparseArrayCompat<Double> toUpdate = new SparseArrayCompat<Double>();
			Cursor cursor = null;
			try{
				cursor = db.rawQuery("SELECT Item.ItemID, Item.ItemLatitude, Item.ItemLongitude FROM Item", null);
				if (cursor.moveToFirst()) {
					do {
						final int idIndex = cursor.getColumnIndex("ItemID");
						final int latIndex = cursor.getColumnIndex("ItemLatitude");
						final int lonIndex = cursor.getColumnIndex("ItemLongitude");
						// getColumnIndex returns -1 for a missing column. Such a row is skipped
						// instead of throwing.
						if (idIndex >= 0 && latIndex >= 0 && lonIndex >= 0) {
							final int id = cursor.getInt(idIndex);
							// getFloat returns a primitive, so the null check below always passes
							// and a NULL coordinate reaches the distance call as 0.
							final Float lat = cursor.getFloat(latIndex);
							final Float lon = cursor.getFloat(lonIndex);
							// Element [0] of the array returned by calculateDistanceAndBearing is
							// the value stored as the distance.
							if (lat != null && lon != null)
								toUpdate.append(id, Mathematical.calculateDistanceAndBearing(location.getLatitude(), location.getLongitude(), lat.doubleValue(), lon.doubleValue())[0]);
						}
					} while(cursor.moveToNext());
				}
			} catch(Exception e) {
    			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    		} finally {
    			if (cursor != null) cursor.close();
    		}
			// All updates run in one transaction. If any update throws, setTransactionSuccessful
			// is skipped and endTransaction rolls all of them back.
			db.beginTransaction();
			try{
				for (int i = 0; i < toUpdate.size(); i++) {
					final int id = toUpdate.keyAt(i);
					final double distance = toUpdate.get(id).doubleValue();
					final ContentValues values = new ContentValues();
					values.put("ItemDistance", distance);
					db.update("Item", values, "ItemID=?", new String[] {String.valueOf(id)});
				}
				db.setTransactionSuccessful();
			} catch(Exception e) {
    			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    		} finally {
    			db.endTransaction();
    		}
		}
	}
	
	/**
	 * Same two-phase scheme as updateItemDistances, but each route's distance is measured to the
	 * point with cardinality 1 of its travels.
	 */
	public void updateRouteDistances(Message message) {
		SQLiteDatabase db = getDatabase();
		
		Location location = null;
		try{ location = (Location) message.obj; } catch (Exception e) {}
		
		if (location != null) {
			// Keyed by RouteID. A route with several travels yields one row per travel, and
			// SparseArrayCompat.append with a repeated key overwrites, so the last row read wins.
			SparseArrayCompat<Double> toUpdate = new SparseArrayCompat<Double>();
			Cursor cursor = null;
			try{
				// Only points with cardinality 1 are read, one per travel, joined to their travel
				// to get the RouteID.
				cursor = db.rawQuery("SELECT RouteTravel.RouteID, RoutePoint.RoutePointLatitude, RoutePoint.RoutePointLongitude FROM RoutePoint JOIN RouteTravel USING (RouteTravelID) WHERE RoutePoint.RoutePointCardinality= 1", null);
				if (cursor.moveToFirst()) {
					do {
						final int idIndex = cursor.getColumnIndex("RouteID");
						final int latIndex = cursor.getColumnIndex("RoutePointLatitude");
						final int lonIndex = cursor.getColumnIndex("RoutePointLongitude");
						if (idIndex >= 0 && latIndex >= 0 && lonIndex >= 0) {
							final int id = cursor.getInt(idIndex);
							final Float lat = cursor.getFloat(latIndex);
							final Float lon = cursor.getFloat(lonIndex);
							if (lat != null && lon != null)
								toUpdate.append(id, Mathematical.calculateDistanceAndBearing(location.getLatitude(), location.getLongitude(), lat.doubleValue(), lon.doubleValue())[0]);
						}
					} while(cursor.moveToNext());
				}
			} catch(Exception e) {
    			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    		} finally {
    			if (cursor != null) cursor.close();
    		}
			// One transaction for every route update, rolled back as a whole if an update throws.
			db.beginTransaction();
			try{
				for (int i = 0; i < toUpdate.size(); i++) {
					final int id = toUpdate.keyAt(i);
					final double distance = toUpdate.get(id).doubleValue();
					final ContentValues values = new ContentValues();
					values.put("RouteDistance", distance);
					db.update("Route", values, "RouteID=?", new String[] {String.valueOf(id)});
				}
				db.setTransactionSuccessful();
			} catch(Exception e) {
    			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    		} finally {
    			db.endTransaction();
    		}
		}
	}
	
	/**
	 * Copies the first Region row into a Bundle, with RegionID and six float coordinates. An empty
	 * table gives an empty Bundle, and coordinates are narrowed to float by getFloat.
	 */
	public Bundle getRegion(Message message) {
		
		final Bundle region = new Bundle();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Region.RegionID as _id, Region.RegionLatitudeCenter, Region.RegionLongitudeCenter, Region.RegionLatitudeStart, Region.RegionLongitudeStart, Region.RegionLatitudeEnd, Region.RegionLongitudeEnd FROM Region", null);
			if (cursor.moveToFirst()) {
				region.putInt("RegionID", cursor.getInt(cursor.getColumnIndex("_id")));
				region.putFloat("RegionLatitudeCenter", cursor.getFloat(cursor.getColumnIndex("RegionLatitudeCenter")));
				region.putFloat("RegionLongitudeCenter", cursor.getFloat(cursor.getColumnIndex("RegionLongitudeCenter")));
				region.putFloat("RegionLatitudeStart", cursor.getFloat(cursor.getColumnIndex("RegionLatitudeStart")));
				region.putFloat("RegionLongitudeStart", cursor.getFloat(cursor.getColumnIndex("RegionLongitudeStart")));
				region.putFloat("RegionLatitudeEnd", cursor.getFloat(cursor.getColumnIndex("RegionLatitudeEnd")));
				region.putFloat("RegionLongitudeEnd", cursor.getFloat(cursor.getColumnIndex("RegionLongitudeEnd")));
			}
        } catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		// A reply is sent only when obj holds a target, so a direct call with an empty message
		// just returns the Bundle.
		if (message.obj != null) Postal.send((Handler) message.obj, message.what, region);
		return region;
	}
	
	/**
	 * Returns the current language's description of the first matching region. It is the empty
	 * string when no row matches and null when the column is NULL.
	 */
	public String getRegionInformation(Message message) {
		
		String regionDescription = new String();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Region.RegionID as _id, RegionLanguage.RegionLanguageDescription FROM Region" +
											" JOIN RegionLanguage USING (RegionID) WHERE RegionLanguage.LanguageID="+BerkovitsaApplication.languageID, null);
			if (cursor.moveToFirst()) {
				regionDescription = cursor.getString(cursor.getColumnIndex("RegionLanguageDescription"));
			}
        } catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (message.obj != null) Postal.send((Handler) message.obj, message.what, regionDescription);
		return regionDescription;
	}
	
	/**
	 * Decodes every RegionImage blob into a Bitmap. decodeByteArray returns null for data it
	 * cannot decode, and such a null is added to the list as well.
	 */
	public ArrayList<Bitmap> getRegionImages(Message message) {
		
		final ArrayList<Bitmap> regionImages = new ArrayList<Bitmap>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT RegionImage.RegionImageID as _id, RegionImage.RegionImageData FROM RegionImage", null);
			if (cursor.moveToFirst()) {
				do {
					final byte[] photoBytes = cursor.getBlob(cursor.getColumnIndex("RegionImageData"));
					if (photoBytes != null) {
						final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
						regionImages.add(photo);
					}
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, regionImages);
		return regionImages;
	}
	
	/**
	 * arg1 is a CategoryID to leave out of the list. An arg1 of 0 excludes nothing unless a
	 * category has ID 0. If message is null, filterArg stays null and the query ends in
	 * CategoryID<>null, which SQLite evaluates to NULL, so the cursor has no rows. The cursor is
	 * not closed here, so the receiver owns it.
	 */
	public Cursor getAllCategoriesCursor(Message message) {
		
		String filterArg = null;
		try{ filterArg = String.valueOf(message.arg1); } catch (Exception e) {}
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Category.CategoryID as _id, Category.CategoryIcon, Category.CategoryIconPressed, " +
								 "CategoryLanguage.CategoryLanguageName FROM Category JOIN CategoryLanguage USING (CategoryID) " +
								 "WHERE CategoryLanguage.LanguageID="+BerkovitsaApplication.languageID+
								 " AND Category.CategoryID<>"+filterArg, null);
		} catch(Exception e) {
    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, cursor);
		return cursor;
	}
	
	/**
	 * Builds a marker Drawable per category, keyed by CategoryID. Only categories with a non-null
	 * marker blob get an entry.
	 */
	public SparseArrayCompat<Drawable> getAllCategoriesMarkers(Message message) {
		
		final SparseArrayCompat<Drawable> catMarkers = new SparseArrayCompat<Drawable>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Category.CategoryID as _id, Category.CategoryMarker FROM Category", null);
			if (cursor.moveToFirst()) {
				do {
					final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					final byte[] markerBytes = cursor.getBlob(cursor.getColumnIndex("CategoryMarker"));
					if (markerBytes != null) {
						Bitmap marker = BitmapFactory.decodeByteArray(markerBytes, 0, markerBytes.length);
						// Extra-large tablets always get 42x48. Other devices get 30x34 at medium
						// density and 42x48 at high density, and any other density keeps the
						// decoded size. If the blob cannot be decoded, createScaledBitmap throws
						// on the null bitmap. The outer catch then ends the loop and returns the
						// markers built so far.
						if (Utils.isXLargeTablet(context)) marker = Bitmap.createScaledBitmap(marker, 42, 48, true);
						else {
							switch(BerkovitsaApplication.displayMetrics.densityDpi) {
								case DisplayMetrics.DENSITY_MEDIUM:
									marker = Bitmap.createScaledBitmap(marker, 30, 34, true); break;
								case DisplayMetrics.DENSITY_HIGH:
									marker = Bitmap.createScaledBitmap(marker, 42, 48, true); break;
								default:
									break;
							}
						}
						catMarkers.append(_id, new BitmapDrawable(context.getResources(), marker));
					}
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, catMarkers);
		return catMarkers;
	}
	
	/**
	 * Lists the items of the category in arg1, nearest first by the cached ItemDistance, then by
	 * name, then by highest rating. The cursor stays open for the receiver.
	 */
	public Cursor getItemsInCategoryCursor(Message message) {
		
		String filterArg = null;
		try{ filterArg = String.valueOf(message.arg1); } catch (Exception e) {}
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemRating, Item.ItemPrice, Item.ItemDistance, " +
								 "ItemLanguage.ItemLanguageName, ItemLanguage.ItemLanguageType, ItemImage.ItemImageThumbnail " +
								 "FROM Item JOIN ItemLanguage USING (ItemID) JOIN ItemImage USING (ItemID) " +
								 "JOIN ItemCategory USING (ItemID) JOIN Category USING (CategoryID) " +
								 "WHERE ItemLanguage.LanguageID="+BerkovitsaApplication.languageID+
								 " AND Category.CategoryID="+filterArg+
								 " ORDER BY Item.ItemDistance ASC, ItemLanguage.ItemLanguageName ASC, Item.ItemRating DESC", null);
        } catch(Exception e) {
    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, cursor);
		return cursor;
	}
	
	/**
	 * arg1 is the category and obj the search text, wrapped in % on both sides. For example, "caf"
	 * becomes a LIKE pattern of %caf%. A null obj still passes the cast and becomes %null%. A
	 * non-String obj throws, so filterString stays null, no query runs and no reply is sent.
	 */
	public Cursor getItemsByNameInCategoryCursor(Message message) {

		String filterArg = null;
		String filterString = null;
		try{
			filterArg = String.valueOf(message.arg1);
			// The escaped value is placed directly after LIKE, so it has to be a complete quoted
			// SQL literal.
			filterString = SupportDatabaseUtils.sqlEscapeString("%"+(String) message.obj+"%");
		} catch (Exception e) {}

		Cursor cursor = null;
		if (filterString != null) {
			SQLiteDatabase db = getDatabase();
			try {
				cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemRating, Item.ItemPrice, Item.ItemDistance, " +
						"ItemLanguage.ItemLanguageName, ItemLanguage.ItemLanguageType, ItemLanguage.ItemLanguageAddress, ItemImage.ItemImageThumbnail " +
						"FROM Item JOIN ItemLanguage USING (ItemID) JOIN ItemImage USING (ItemID) " +
						"JOIN ItemCategory USING (ItemID) JOIN Category USING (CategoryID) " +
						"WHERE ItemLanguage.LanguageID=" + BerkovitsaApplication.languageID +
						" AND Category.CategoryID=" + filterArg +
						" AND ItemLanguage.ItemLanguageName LIKE " + filterString +
						" ORDER BY Item.ItemDistance ASC, ItemLanguage.ItemLanguageName ASC, Item.ItemRating DESC", null);
			} catch (Exception e) {
				Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
			}

			// Because obj carries the search text, the reply goes to lastHandler, set earlier by a
			// HANDLER message.
			if (message != null) Postal.send(lastHandler, message.what, cursor);
		}
		return cursor;
	}
	
	/**
	 * arg1 is the ItemID and arg2 an optional CategoryID. Only a value above 0 adds the category
	 * filter. Without it, an item in several categories matches once per category and only the
	 * first row is read, so CategoryMarker comes from that row. Unlike the list queries, this one
	 * does not join ItemImage, so items without images are found.
	 */
	public Bundle getItem(Message message) {
		
		String args = null;
		int categoryID = 0;
		try {
			args = String.valueOf(message.arg1);
			categoryID = message.arg2;
		} catch (Exception e) {}
		final Bundle itemBundle = new Bundle();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemLatitude, Item.ItemLongitude, Item.ItemCEP, " +
								 "Item.ItemPhone, Item.ItemURL, Item.ItemRating, Item.ItemPrice, " +
								 "Item.ItemDistance, ItemLanguage.ItemLanguageName, ItemLanguage.ItemLanguageType, " +
								 "ItemLanguage.ItemLanguageDescription, ItemLanguage.ItemLanguageAddress, ItemLanguage.ItemLanguageCity, " +
								 "ItemLanguage.ItemLanguageSchedule, Category.CategoryMarker FROM Item JOIN ItemLanguage USING (ItemID) " +
								 "JOIN ItemCategory USING (ItemID) JOIN Category USING (CategoryID) WHERE ItemLanguage.LanguageID="+
								 BerkovitsaApplication.languageID+" AND "+(categoryID>0?"Category.CategoryID="+String.valueOf(categoryID)+" AND ":"")+
								 "Item.ItemID="+args, null);
			if (cursor.moveToFirst()) {
				itemBundle.putInt("ItemID",cursor.getInt(cursor.getColumnIndex("_id")));
				final byte[] markerBytes = cursor.getBlob(cursor.getColumnIndex("CategoryMarker"));
				itemBundle.putByteArray("CategoryMarker", markerBytes);
				final String type = cursor.getString(cursor.getColumnIndex("ItemLanguageType"));
				itemBundle.putString("ItemLanguageType", type);
				final String name = cursor.getString(cursor.getColumnIndex("ItemLanguageName"));
				itemBundle.putString("ItemLanguageName", name);
				final String description = cursor.getString(cursor.getColumnIndex("ItemLanguageDescription"));
				itemBundle.putString("ItemLanguageDescription", description);
				itemBundle.putInt("ItemRating", cursor.getInt(cursor.getColumnIndex("ItemRating")));
				itemBundle.putInt("ItemPrice", cursor.getInt(cursor.getColumnIndex("ItemPrice")));
				final String schedule = cursor.getString(cursor.getColumnIndex("ItemLanguageSchedule"));
				itemBundle.putString("ItemLanguageSchedule", schedule);
				final String address = cursor.getString(cursor.getColumnIndex("ItemLanguageAddress"));
				final String codPostal = cursor.getString(cursor.getColumnIndex("ItemCEP"));
				final String city = cursor.getString(cursor.getColumnIndex("ItemLanguageCity"));
				// Joins the non-empty parts as "address, CEP city". For example, "Main St", "1000"
				// and "Town" give "Main St, 1000 Town". CEP and city alone give "1000 Town", city
				// alone gives "Town", and all empty gives "".
				String formatted = new String();
				if (address != null && address.length() > 0) formatted += address;
				if (codPostal != null && codPostal.length() > 0) formatted += (address != null && address.length() > 0) ? ", "+codPostal : codPostal;
				if (city != null && city.length() > 0) formatted +=  ((address != null && address.length() > 0) || (codPostal != null && codPostal.length() > 0)) ?" "+city : city;
				itemBundle.putString("ItemLanguageAddress", formatted);
				// getFloat narrows the REAL coordinates to float precision before they go into the
				// Bundle.
				final Float latitude = cursor.getFloat(cursor.getColumnIndex("ItemLatitude"));
				final Float longitude = cursor.getFloat(cursor.getColumnIndex("ItemLongitude"));
				itemBundle.putFloat("ItemLatitude", latitude);
				itemBundle.putFloat("ItemLongitude", longitude);
				itemBundle.putDouble("ItemDistance", cursor.getDouble(cursor.getColumnIndex("ItemDistance")));
				final String phone = cursor.getString(cursor.getColumnIndex("ItemPhone"));
				itemBundle.putString("ItemPhone", phone);
				final String url = cursor.getString(cursor.getColumnIndex("ItemURL"));
				itemBundle.putString("ItemURL", url);
			}
        } catch(Exception e) {
    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	} finally {
    		if (cursor != null) cursor.close();
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, itemBundle);
    	return itemBundle;
	}
	
	/**
	 * Returns the full-size ItemImageData bitmaps of the item in arg1, not the thumbnails. As in
	 * getRegionImages, a blob that cannot be decoded adds a null.
	 */
	public ArrayList<Bitmap> getItemImages(Message message) {
		
		String args = null;
		try{ args = String.valueOf(message.arg1); } catch (Exception e) {}
		final ArrayList<Bitmap> itemImages = new ArrayList<Bitmap>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT ItemImage.ItemImageID as _id, ItemImage.ItemImageData FROM ItemImage WHERE ItemImage.ItemID="+args, null);
			if (cursor.moveToFirst()) {
				do {
					final byte[] photoBytes = cursor.getBlob(cursor.getColumnIndex("ItemImageData"));
					if (photoBytes != null) {
						final Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
						itemImages.add(photo);
					}
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, itemImages);
		return itemImages;
	}
	
	/**
	 * Builds one Bundle per joined row for the map. An item with two categories or two images
	 * yields several Bundles with the same ItemID, and an item without an image yields none. The
	 * thumbnail goes in as raw bytes.
	 */
	public ArrayList<Bundle> getAllItems(Message message) {
		
		final ArrayList<Bundle> itemMarkers = new ArrayList<Bundle>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemLatitude, Item.ItemLongitude, " +
							 	 "ItemLanguage.ItemLanguageName, ItemLanguage.ItemLanguageType, " +
							 	 "ItemLanguage.ItemLanguageAddress, ItemImage.ItemImageThumbnail, " +
							 	 "Category.CategoryID " +
							 	 "FROM Item JOIN ItemLanguage USING (ItemID) " +
							 	 "JOIN ItemImage USING (ItemID) JOIN ItemCategory USING (ItemID) JOIN Category USING (CategoryID) " +
							 	 "WHERE ItemLanguage.LanguageID="+BerkovitsaApplication.languageID, null);
			if (cursor.moveToFirst()) {
				do {
					final Integer _id = cursor.getInt(cursor.getColumnIndex("_id"));
					final String name = cursor.getString(cursor.getColumnIndex("ItemLanguageName"));
					final String type = cursor.getString(cursor.getColumnIndex("ItemLanguageType"));
					final String address = cursor.getString(cursor.getColumnIndex("ItemLanguageAddress"));
					final Float latitude = cursor.getFloat(cursor.getColumnIndex("ItemLatitude"));
					final Float longitude = cursor.getFloat(cursor.getColumnIndex("ItemLongitude"));
					final byte[] photoBytes = cursor.getBlob(cursor.getColumnIndex("ItemImageThumbnail"));
					final Integer catID = cursor.getInt(cursor.getColumnIndex("CategoryID"));
					final Bundle marker = new Bundle();
					marker.putInt("ItemID", _id);
					marker.putString("ItemLanguageName", name);
					marker.putString("ItemLanguageType", type);
					marker.putString("ItemLanguageAddress", address);
					marker.putFloat("ItemLatitude", latitude);
					marker.putFloat("ItemLongitude", longitude);
					marker.putByteArray("ItemImageThumbnail", photoBytes);
					marker.putInt("CategoryID", catID);
					itemMarkers.add(marker);
				} while(cursor.moveToNext());
			}
        } catch(Exception e) {
        	Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	} finally {
    		if (cursor != null) cursor.close();
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, itemMarkers);
		return itemMarkers;
	}
	
	/**
	 * Returns only the coordinates of the item in arg1, with no language join, so it matches even
	 * without a translation.
	 */
	public Cursor getItemMapCursor(Message message) {
		
		String filterArg = null;
		try{ filterArg = String.valueOf(message.arg1); } catch (Exception e) {}
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemLatitude, Item.ItemLongitude " +
								 "FROM Item WHERE Item.ItemID="+filterArg, null);
		} catch(Exception e) {
    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, cursor);
		return cursor;
	}
	
	/**
	 * Collects the current language's distinct, non-empty route types under the key
	 * RouteLanguageType. Empty strings and NULL are skipped, and the contains check keeps the list
	 * free of repeats.
	 */
	public Bundle getRoutesParams(Message message) {
			
		final Bundle params = new Bundle();
		final ArrayList<String> paramArray = new ArrayList<String>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT DISTINCT RouteLanguage.RouteLanguageType FROM " +
							 	 "RouteLanguage WHERE RouteLanguage.LanguageID="+BerkovitsaApplication.languageID, null);
			if (cursor.moveToFirst()) {
				do {
					final String type = cursor.getString(cursor.getColumnIndex("RouteLanguageType"));
					if (type != null && type.length() > 0 && !paramArray.contains(type)) paramArray.add(type);
				} while(cursor.moveToNext());
			}
        } catch(Exception e) {
        	Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	} finally {
    		if (cursor != null) cursor.close();
    	}
		params.putStringArrayList("RouteLanguageType", paramArray);
		
		if (message != null) Postal.send((Handler) message.obj, message.what, params);
		return params;
	}
	
	/**
	 * obj must be a Bundle. RouteLanguageType is optional, and RouteTravelTransport defaults to
	 * -1, which means any transport. RouteTravelDuration is required and carries its operator. For
	 * example, "<= 90" makes the query end in RouteTravelDuration<=? with "90" bound. A missing
	 * duration throws inside the try, so a null cursor is sent.
	 */
	public Cursor getRoutesByParams(Message message) {
		
		Cursor cursor = null;
		Bundle params = null;
		try{ params = (Bundle) message.obj; } catch (Exception e) {}
		if (params != null) {
			final String type = SupportDatabaseUtils.sqlEscapeString(params.getString("RouteLanguageType"));
			// getInt with a default of -1 lets a missing key mean no transport filter.
			final Integer transport = params.getInt("RouteTravelTransport", -1);
			final String duration = params.getString("RouteTravelDuration");
			SQLiteDatabase db = getDatabase();
			
			try {
				// The duration parameter carries its own comparison operator.
				final String[] durationComparison = splitComparison(duration);
				// One row per travel, with _id set to RouteTravelID, which getRoute,
				// getRoutePoints and getRouteItems expect in arg1. The duration is bound as text,
				// and SQLite applies the REAL column's numeric affinity to it before comparing.
				cursor = db.rawQuery("SELECT RouteTravel.RouteTravelID as _id, Route.RouteRating, Route.RoutePrice, Route.RouteDistance, " +
									 "RouteLanguage.RouteLanguageName, RouteTravel.RouteTravelDuration, RouteTravel.RouteTravelLength " +
									 "FROM RouteTravel JOIN RouteLanguage USING (RouteID) JOIN Route USING (RouteID) " +
									 "WHERE RouteLanguage.LanguageID="+BerkovitsaApplication.languageID+
									 " AND "+(type!=null?"RouteLanguage.RouteLanguageType="+type+" AND ":"")+
									 (transport.intValue()!=-1?"RouteTravel.RouteTravelTransport="+transport+" AND ":"")+
									 "RouteTravel.RouteTravelDuration"+durationComparison[0]+"?", new String[] {durationComparison[1]});
			} catch(Exception e) {
	    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
	    	}
			// As with the name search, obj holds the parameters, so the reply goes to lastHandler.
			if (message != null) Postal.send(lastHandler, message.what, cursor);
		} 
		return cursor;
	}
	
	/**
	 * Two-character operators are listed before the one-character ones. Otherwise "<=30" would
	 * match "<" first and leave "=30" as the operand.
	 */
	private static final String[] COMPARISON_OPERATORS = {"<=", ">=", "<>", "!=", "==", "<", ">", "="};
	
	/**
	 * Returns {operator, operand} for the first listed operator the trimmed text starts with. For
	 * example, " >= 45 " gives {">=", "45"}. An empty operand, such as ">=", or text with no
	 * operator, such as "45", throws IllegalArgumentException, and a null expression throws on
	 * trim. The operand is not checked as a number, because the caller binds it as an argument.
	 */
	private static String[] splitComparison(String expression) {
		final String trimmed = expression.trim();
		for (String operator : COMPARISON_OPERATORS) {
			if (trimmed.startsWith(operator)) {
				final String operand = trimmed.substring(operator.length()).trim();
				if (operand.length() == 0) break;
				return new String[] {operator, operand};
			}
		}
		throw new IllegalArgumentException("Invalid duration comparison: " + expression);
	}
	
	/**
	 * arg1 is a RouteTravelID. The Bundle combines the route's fields with that one travel's
	 * transport, duration and length. No matching row gives an empty Bundle.
	 */
	public Bundle getRoute(Message message) {
		
		String args = null;
		try {
			args = String.valueOf(message.arg1);
		} catch (Exception e) {}
		final Bundle routeBundle = new Bundle();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " +
					 	"Route.RouteID as _id, Route.RouteCEP, Route.RoutePhone, Route.RouteURL, " +
					 	"Route.RouteRating, Route.RoutePrice, Route.RouteDistance, " +
					 	"RouteLanguage.RouteLanguageName, RouteLanguage.RouteLanguageDescription, " +
					 	"RouteLanguage.RouteLanguageAddress, RouteLanguage.RouteLanguageCity, RouteLanguage.RouteLanguageType, " +
					 	"RouteTravel.RouteTravelID, RouteTravel.RouteTravelTransport, RouteTravel.RouteTravelDuration, RouteTravel.RouteTravelLength" +
					 	" FROM Route" +
					 	" JOIN RouteLanguage USING (RouteID)" +
					 	" JOIN RouteTravel USING (RouteID)" +
					 	" WHERE RouteLanguage.LanguageID="+BerkovitsaApplication.languageID+
					 	" AND RouteTravel.RouteTravelID="+args, null);
			if (cursor.moveToFirst()) {
				routeBundle.putInt("RouteID", cursor.getInt(cursor.getColumnIndex("_id")));
				routeBundle.putInt("RouteTravelID", cursor.getInt(cursor.getColumnIndex("RouteTravelID")));
				final String name = cursor.getString(cursor.getColumnIndex("RouteLanguageName"));
				routeBundle.putString("RouteLanguageName", name);
				final String description = cursor.getString(cursor.getColumnIndex("RouteLanguageDescription"));
				routeBundle.putString("RouteLanguageDescription", description);
				routeBundle.putInt("RouteRating", cursor.getInt(cursor.getColumnIndex("RouteRating")));
				routeBundle.putInt("RoutePrice", cursor.getInt(cursor.getColumnIndex("RoutePrice")));
				final String type = cursor.getString(cursor.getColumnIndex("RouteLanguageType"));
				routeBundle.putString("RouteLanguageType", type);
				routeBundle.putInt("RouteTravelTransport", cursor.getInt(cursor.getColumnIndex("RouteTravelTransport")));
				routeBundle.putFloat("RouteTravelDuration", cursor.getFloat(cursor.getColumnIndex("RouteTravelDuration")));
				routeBundle.putFloat("RouteTravelLength", cursor.getFloat(cursor.getColumnIndex("RouteTravelLength")));
				final String address = cursor.getString(cursor.getColumnIndex("RouteLanguageAddress"));
				final String codPostal = cursor.getString(cursor.getColumnIndex("RouteCEP"));
				final String city = cursor.getString(cursor.getColumnIndex("RouteLanguageCity"));
				// Same address format as getItem: "address, CEP city", leaving out the empty
				// parts.
				String formatted = new String();
				if (address != null && address.length() > 0) formatted += address;
				if (codPostal != null && codPostal.length() > 0) formatted += (address != null && address.length() > 0) ? ", "+codPostal : codPostal;
				if (city != null && city.length() > 0) formatted +=  ((address != null && address.length() > 0) || (codPostal != null && codPostal.length() > 0)) ?" "+city : city;
				routeBundle.putString("RouteLanguageAddress", formatted);
				routeBundle.putDouble("RouteDistance", cursor.getDouble(cursor.getColumnIndex("RouteDistance")));
				final String phone = cursor.getString(cursor.getColumnIndex("RoutePhone"));
				routeBundle.putString("RoutePhone", phone);
				final String url = cursor.getString(cursor.getColumnIndex("RouteURL"));
				routeBundle.putString("RouteURL", url);
			}
        } catch(Exception e) {
    		Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	} finally {
    		if (cursor != null) cursor.close();
    	}
		
		if (message != null)  Postal.send((Handler) message.obj, message.what, routeBundle);
    	return routeBundle;
	}
	
	/**
	 * Returns the points of the travel in arg1 in cardinality order. A Bundle of RoutePointID and
	 * float coordinates is built for each point.
	 */
	public ArrayList<Bundle> getRoutePoints(Message message) {
		
		String args = null;
		try{ args = String.valueOf(message.arg1); } catch (Exception e) {}
		final ArrayList<Bundle> routeMarkers = new ArrayList<Bundle>();
		SQLiteDatabase db = getDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT RoutePoint.RoutePointID as _id, RoutePoint.RoutePointLatitude, RoutePoint.RoutePointLongitude FROM RoutePoint " +
					 			 "JOIN RouteTravel USING (RouteTravelID) WHERE RouteTravel.RouteTravelID="+args+
					 			 " ORDER BY RoutePoint.RoutePointCardinality ASC", null);
			if (cursor.moveToFirst()) {
				do {
					final Integer _id = cursor.getInt(cursor.getColumnIndex("_id"));
					final Float lat = cursor.getFloat(cursor.getColumnIndex("RoutePointLatitude"));
					final Float lon = cursor.getFloat(cursor.getColumnIndex("RoutePointLongitude"));
					final Bundle marker = new Bundle();
					marker.putInt("RoutePointID", _id);
					marker.putFloat("RoutePointLatitude", lat);
					marker.putFloat("RoutePointLongitude", lon);
					routeMarkers.add(marker);
				} while(cursor.moveToNext());
			}
        } catch(Exception e) {
        	Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
    	} finally {
    		if (cursor != null) cursor.close();
    	}
		
		if (message != null) Postal.send((Handler) message.obj, message.what, routeMarkers);
		return routeMarkers;
	}
	
	/**
	 * Finds the route of the travel in arg1 and returns the items linked to that route, not to the
	 * single travel. Rows repeat for items with several images or categories, as in getAllItems.
	 */
	public ArrayList<Bundle> getRouteItems(Message message) {

		String args = null;
		try{ args = String.valueOf(message.arg1); } catch (Exception e) {}
		final ArrayList<Bundle> itemMarkers = new ArrayList<Bundle>();
		SQLiteDatabase db = getDatabase();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT Item.ItemID as _id, Item.ItemLatitude, Item.ItemLongitude, " +
					"ItemLanguage.ItemLanguageName, ItemLanguage.ItemLanguageType, " +
					"ItemLanguage.ItemLanguageAddress, ItemImage.ItemImageThumbnail, " +
					"Category.CategoryID " +
					"FROM Item JOIN ItemLanguage USING (ItemID) " +
					"JOIN ItemImage USING (ItemID) JOIN ItemCategory USING (ItemID) JOIN Category USING (CategoryID) " +
					"JOIN RouteItem USING (ItemID) JOIN Route USING (RouteID) JOIN RouteTravel USING (RouteID) " +
					"WHERE ItemLanguage.LanguageID="+BerkovitsaApplication.languageID+" " +
					"AND RouteTravel.RouteTravelID="+args, null);
			if (cursor.moveToFirst()) {
				do {
					final Integer _id = cursor.getInt(cursor.getColumnIndex("_id"));
					final String name = cursor.getString(cursor.getColumnIndex("ItemLanguageName"));
					final String type = cursor.getString(cursor.getColumnIndex("ItemLanguageType"));
					final String address = cursor.getString(cursor.getColumnIndex("ItemLanguageAddress"));
					final Float latitude = cursor.getFloat(cursor.getColumnIndex("ItemLatitude"));
					final Float longitude = cursor.getFloat(cursor.getColumnIndex("ItemLongitude"));
					final byte[] photoBytes = cursor.getBlob(cursor.getColumnIndex("ItemImageThumbnail"));
					final Integer catID = cursor.getInt(cursor.getColumnIndex("CategoryID"));
					final Bundle marker = new Bundle();
					marker.putInt("ItemID", _id);
					marker.putString("ItemLanguageName", name);
					marker.putString("ItemLanguageType", type);
					marker.putString("ItemLanguageAddress", address);
					marker.putFloat("ItemLatitude", latitude);
					marker.putFloat("ItemLongitude", longitude);
					marker.putByteArray("ItemImageThumbnail", photoBytes);
					marker.putInt("CategoryID", catID);
					itemMarkers.add(marker);
				} while(cursor.moveToNext());
			}
		} catch(Exception e) {
			Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
		} finally {
			if (cursor != null) cursor.close();
		}
		if (message != null) Postal.send((Handler) message.obj, message.what, itemMarkers);
		return itemMarkers;
	}
	
	/**
	 * Static, so the handler reaches its manager only through the reference field, which
	 * setReference can swap.
	 */
	public static class SQLiteHandler extends Handler {
		protected SQLiteManager reference;
		
		public SQLiteHandler(SQLiteManager ref) {
			setReference(ref);
		}
		
		public void setReference(SQLiteManager ref) {
			// Replacing the reference closes the previous manager's database first. A newly built
			// handler has none, so its constructor closes nothing.
			if (reference != null) reference.close();
			reference = ref;
		}
		
		// Dispatches each request code to the matching query method.
		@Override
		public void handleMessage(Message msg) {
			// With no reference every message is ignored. Exceptions thrown by a query are logged
			// inside, so one failing request does not stop the looper.
			if (reference != null) {
				try {
					// Return values are dropped here, because each query method sends its own
					// reply through Postal.send. A code that matches no branch does nothing.
					if(msg.what == Postal.START) reference.start();
					else if(msg.what == Postal.FINISH) reference.end();
					else if(msg.what == Postal.TIGHTEN) reference.tighten();
					else if(msg.what == Postal.HANDLER) reference.setLastHandler(msg);
					else if(msg.what == Postal.UPDATE_ITEM_DISTANCES) reference.updateItemDistances(msg);
					else if(msg.what == Postal.UPDATE_ROUTE_DISTANCES) reference.updateRouteDistances(msg);
					else if(msg.what == Postal.GET_REGION) reference.getRegion(msg);
					else if(msg.what == Postal.GET_REGION_INFO) reference.getRegionInformation(msg);
					else if(msg.what == Postal.GET_REGION_IMAGES) reference.getRegionImages(msg);
					else if(msg.what == Postal.GET_ALL_CATEGORIES_CURSOR) reference.getAllCategoriesCursor(msg);
					else if(msg.what == Postal.GET_ALL_CATEGORIES_MARKERS) reference.getAllCategoriesMarkers(msg);
					else if(msg.what == Postal.GET_ITEMS_CATEGORY_CURSOR) reference.getItemsInCategoryCursor(msg);
					else if(msg.what == Postal.GET_ITEMS_BY_NAME_CATEGORY_CURSOR) reference.getItemsByNameInCategoryCursor(msg);
					else if(msg.what == Postal.GET_ITEM) reference.getItem(msg);
					else if(msg.what == Postal.GET_ITEM_IMAGES) reference.getItemImages(msg);
					else if(msg.what == Postal.GET_ALL_ITEMS) reference.getAllItems(msg);
					else if(msg.what == Postal.GET_ITEM_MAP_CURSOR) reference.getItemMapCursor(msg);
					else if(msg.what == Postal.GET_ROUTES_PARAMS) reference.getRoutesParams(msg);
					else if(msg.what == Postal.GET_ROUTES_BY_PARAMS) reference.getRoutesByParams(msg);
					else if(msg.what == Postal.GET_ROUTE) reference.getRoute(msg);
					else if(msg.what == Postal.GET_ROUTE_POINTS) reference.getRoutePoints(msg);
					else if(msg.what == Postal.GET_ROUTE_ITEMS) reference.getRouteItems(msg);
				} catch (final Exception e) { Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error"); }
			}
			// Runs after dispatch for every message. The base Handler implementation does nothing.
			super.handleMessage(msg);
		}
	}
}
