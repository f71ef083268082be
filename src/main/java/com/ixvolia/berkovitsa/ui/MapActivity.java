/*
 * Shows an offline map and fills it in through a chain of messages with the database thread.
 * onCreate asks for the region and the category markers. Each reply, arriving on ActivityHandler,
 * then sends the next request. The markers reply asks for either the route's points and items or
 * all items. The all-items reply, when an item id was given, asks for that item's position so the
 * map can centre on it and open its bubble. Tiles come from the preferred source through a
 * provider that onDestroy closes.
 */
package com.ixvolia.berkovitsa.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.provider.BerkovitsaMapTileProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.BerkovitsaMapView;
import org.osmdroid.views.overlay.ItemOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathViewOverlay;
import org.osmdroid.views.overlay.PointsOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Offline map of the region, with tiles from mbtiles.db. Without extras it shows every item as a
 * marker. With "itemID" it also centres on that item and opens its bubble. With "routeID" (a
 * RouteTravelID) it draws the route's path and points and shows the route's items instead.
 */
public class MapActivity extends ActionBarActivity {
	private static final String TAG = MapActivity.class.getSimpleName();
	/**
	 * Applied when the region reply arrives, before the map is centred.
	 */
	private static final int START_ZOOM = 15;
	/**
	 * The value passed to every postControlledInvalidate call here.
	 */
	private static final int REFRESH = 100;
	private BerkovitsaMapView mapView;
	private BerkovitsaMapTileProvider tileProvider;
	private ItemizedIconOverlay<ItemOverlay> itemsOverlay;
	/**
	 * Category id to marker drawable, null until the markers reply arrives; loadItems reads it, so
	 * items are requested only from loadMarkers after it is set.
	 */
	private SparseArrayCompat<Drawable> markers;
	private Handler handler;
	/**
	 * 0 means no item was asked for; nonzero makes the all-items reply request that item's
	 * position.
	 */
	private int itemID;
	/**
	 * 0 means no route; nonzero switches to the route's points and items in place of all items.
	 */
	private int routeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		setTitle(R.string.menu_map);
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key gives 0, the same as no extras at all.
			itemID = extras.getInt(BerkovitsaApplication.ARG_ITEM, 0);
			routeID = extras.getInt(BerkovitsaApplication.ARG_ROUTE, 0);
		}

		// Tiles come only from the database, drawn through their own overlay.
		mapView = (BerkovitsaMapView) findViewById(R.id.mapView);
		// Never fetches tiles over the network.
		mapView.setUseDataConnection(false);
		mapView.setMultiTouchControls(true);
		tileProvider = new BerkovitsaMapTileProvider(this, mapView);
		// The "map_list" preference names the tile source; "Mapnik" is used when it is unset.
		tileProvider.setTileSource(TileSourceFactory.getTileSource(
				PreferenceManager.getDefaultSharedPreferences(this).getString("map_list", "Mapnik")));
		mapView.getOverlays().add(new TilesOverlay(tileProvider, this));

		// Starts empty and gains items as replies arrive through loadItems.
		itemsOverlay = new ItemizedIconOverlay<ItemOverlay>(new ArrayList<ItemOverlay>(),
				new ItemizedIconOverlay.OnItemGestureListener<ItemOverlay>() {
					@Override
					public boolean onItemSingleTapUp(int index, ItemOverlay item) {
						// A tap opens this bubble and closes the others; a second tap closes it.
						if (item.isInfoWindowOpen) {
							item.hideInfoWindow();
						} else {
							// Closing every bubble first keeps at most one open.
							for (int i = 0; i < itemsOverlay.size(); i++) {
								itemsOverlay.getItem(i).hideInfoWindow();
							}
							item.showInfoWindow();
						}
						// The map is asked to redraw so the bubble change shows.
						mapView.postControlledInvalidate(REFRESH);
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, ItemOverlay item) {
						// false leaves long presses unhandled by this overlay.
						return false;
					}
				}, new DefaultResourceProxyImpl(this));
		mapView.getOverlays().add(itemsOverlay);

		// The region comes first, then the category markers, which the items need.
		handler = new ActivityHandler(this);
		// Both requests go to the database thread; their replies come back through handler in
		// ActivityHandler.handleMessage.
		Postal.send(handler, Postal.sqliteHandler, Postal.GET_REGION);
		Postal.send(handler, Postal.sqliteHandler, Postal.GET_ALL_CATEGORIES_MARKERS);
		Thread.yield();
	}

	@Override
	protected void onPause() {
		// disable animation
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// onCreate may have failed before the provider was made, so it can still be null here.
		if (tileProvider != null) {
			tileProvider.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The action bar's Up arrow acts like the Back key.
				super.onBackPressed();
				break;
			}
			default: {
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Taps from views other than the two zoom buttons do nothing.
	 */
	public void buttonClick(View view) {
		switch (view.getId()) {
			case R.id.buttonZoomIn: {
				mapView.zoomIn();
				break;
			}
			case R.id.buttonZoomOut: {
				mapView.zoomOut();
				break;
			}
			default: {
				break;
			}
		}
	}

	private void loadRegion(Message msg) {
		Bundle region = (Bundle) msg.obj;
		float latitudeStart = region.getFloat("RegionLatitudeStart");
		float latitudeEnd = region.getFloat("RegionLatitudeEnd");
		float longitudeStart = region.getFloat("RegionLongitudeStart");
		float longitudeEnd = region.getFloat("RegionLongitudeEnd");
		mapView.setZoomLevel(START_ZOOM);
		mapView.getController().setCenter(new GeoPoint(region.getFloat("RegionLatitudeCenter"), region.getFloat("RegionLongitudeCenter")));
		// BoundingBoxE6 takes north, east, south, west, and max and min put the edges in that
		// order whatever order start and end are stored in. For example, a start of 43.2 and an
		// end of 43.1 give north 43.2 and south 43.1.
		mapView.setScrollableAreaLimit(new BoundingBoxE6(Math.max(latitudeStart, latitudeEnd), Math.max(longitudeStart, longitudeEnd),
				Math.min(latitudeStart, latitudeEnd), Math.min(longitudeStart, longitudeEnd)));
	}

	@SuppressWarnings("unchecked")
	private void loadMarkers(Message msg) {
		// Kept for loadItems, which looks up each item's marker by category id.
		markers = (SparseArrayCompat<Drawable>) msg.obj;
		if (routeID != 0) {
			// Two separate replies: the points go to loadRoute, and the items to loadItems with
			// what set to GET_ROUTE_ITEMS.
			Postal.send(handler, Postal.sqliteHandler, Postal.GET_ROUTE_POINTS, routeID, 0);
			Postal.send(handler, Postal.sqliteHandler, Postal.GET_ROUTE_ITEMS, routeID, 0);
		} else {
			Postal.send(handler, Postal.sqliteHandler, Postal.GET_ALL_ITEMS);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadItems(Message msg) {
		for (Bundle data : (ArrayList<Bundle>) msg.obj) {
			ItemOverlay item = new ItemOverlay(mapView, handler, data.getInt("ItemID"), data.getString("ItemLanguageName"),
					data.getString("ItemLanguageType"), data.getString("ItemLanguageAddress"),
					new GeoPoint(data.getFloat("ItemLatitude"), data.getFloat("ItemLongitude")), data.getByteArray("ItemImageThumbnail"));
			// Items without a category marker get the default pin.
			Drawable marker = markers.get(data.getInt("CategoryID"));
			// Fetched again for each item that lacks a marker.
			item.setMarker(marker != null ? marker : getResources().getDrawable(R.drawable.ic_gps_pin));
			itemsOverlay.addItem(item);
		}
		mapView.postControlledInvalidate(REFRESH);
		// Only the all-items reply leads on to the chosen item, so in route mode itemID is never
		// used to centre the map.
		if (msg.what == Postal.GET_ALL_ITEMS && itemID != 0) {
			Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM_MAP_CURSOR, itemID, 0);
		}
	}

	private void showItem(Message msg) {
		Cursor cursor = (Cursor) msg.obj;
		try {
			// An empty cursor leaves the map where it is, and finally closes the cursor either
			// way.
			if (cursor.moveToFirst()) {
				mapView.getController().setCenter(new GeoPoint(cursor.getFloat(cursor.getColumnIndex("ItemLatitude")),
						cursor.getFloat(cursor.getColumnIndex("ItemLongitude"))));
				for (int i = 0; i < itemsOverlay.size(); i++) {
					// Only the first item with a matching id has its bubble opened.
					if (itemsOverlay.getItem(i).id == itemID) {
						itemsOverlay.getItem(i).showInfoWindow();
						break;
					}
				}
			}
		} finally {
			cursor.close();
		}
		mapView.postControlledInvalidate(REFRESH);
	}

	@SuppressWarnings("unchecked")
	private void loadRoute(Message msg) {
		ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
		for (Bundle point : (ArrayList<Bundle>) msg.obj) {
			path.add(new GeoPoint(point.getFloat("RoutePointLatitude"), point.getFloat("RoutePointLongitude")));
		}
		// Drawn below the markers.
		int index = mapView.getOverlays().indexOf(itemsOverlay);
		// Both overlays are inserted at the same index, so the list ends up as path, then points,
		// then items, and the points are drawn above the path.
		mapView.getOverlays().add(index, new PointsOverlay(mapView, path, new int[] {Color.RED, Color.BLUE}));
		mapView.getOverlays().add(index, new PathViewOverlay(mapView, path, getResources().getColor(R.color.color_green_action_bar)));
		// An empty point list throws here; the handler logs the exception, and the overlays
		// already added stay.
		mapView.getController().setCenter(path.get(0));
		mapView.postControlledInvalidate(REFRESH);
	}

	private void openItem(Message msg) {
		Intent intent = new Intent(this, FindActivity.class);
		intent.putExtra(BerkovitsaApplication.ARG_FRAGMENT, 2);
		// arg1 carries the item id that the bubble put in its OPEN_ITEM message.
		intent.putExtra(BerkovitsaApplication.ARG_ITEM, msg.arg1);
		intent.putExtra(BerkovitsaApplication.ARG_MAP, false);
		startActivity(intent);
	}

	/**
	 * Static class with a weak reference so that queued messages do not keep a destroyed activity
	 * alive. Once the activity is gone, replies are ignored.
	 */
	private static class ActivityHandler extends Handler {
		/**
		 * Cleared once the activity is collected; handleMessage checks it on every message.
		 */
		protected WeakReference<MapActivity> weakReference;

		public ActivityHandler(final MapActivity activity) {
			weakReference = new WeakReference<MapActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			MapActivity activity = weakReference.get();
			// Replies that arrive after the activity is gone are dropped.
			if (activity != null) {
				try {
					if (msg.what == Postal.GET_REGION) {
						activity.loadRegion(msg);
					} else if (msg.what == Postal.GET_ALL_CATEGORIES_MARKERS) {
						activity.loadMarkers(msg);
					} else if (msg.what == Postal.GET_ALL_ITEMS || msg.what == Postal.GET_ROUTE_ITEMS) {
						activity.loadItems(msg);
					} else if (msg.what == Postal.GET_ITEM_MAP_CURSOR) {
						activity.showItem(msg);
					} else if (msg.what == Postal.GET_ROUTE_POINTS) {
						activity.loadRoute(msg);
					} else if (msg.what == Postal.OPEN_ITEM) {
						activity.openItem(msg);
					}
				} catch (Exception e) {
					Log.e(MapActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
				}
			}
			super.handleMessage(msg);
			Thread.yield();
		}
	}
}
