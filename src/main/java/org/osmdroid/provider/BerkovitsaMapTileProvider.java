/*
 * Builds a tile provider array on osmdroid's default tile source and adds the database-backed
 * provider to its provider list. It also redraws the attached map view each time a tile request
 * completes, and close releases the database handle.
 */
package org.osmdroid.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;

public class BerkovitsaMapTileProvider extends MapTileProviderArray implements IMapTileProviderCallback {

	private MapView mapView;
	private BerkovitsaMapTileDatabaseProvider databaseProvider;


	public BerkovitsaMapTileProvider(final Context context, final MapView mapView) {
		super(TileSourceFactory.DEFAULT_TILE_SOURCE, new SimpleRegisterReceiver(context));
		this.databaseProvider = new BerkovitsaMapTileDatabaseProvider(context);
		this.mapView = mapView;

		// The database provider is added only if the base class created a list; otherwise no tiles
		// come from the database.
		if(mTileProviderList != null) 
			mTileProviderList.add(databaseProvider);
	}


	/**
	 * After this call, the database provider loads nothing until its getTileDB is called again.
	 */
	public void close() {
		if(this.databaseProvider != null)
			databaseProvider.cleanTileDBSource();
	}

	
	@Override
	public void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable) {
		super.mapTileRequestCompleted(aState, aDrawable);
		// postInvalidate queues the redraw on the UI thread, so this works when the callback runs
		// on a tile loader thread.
		if(mapView != null)
			mapView.postInvalidate();

	}

}
