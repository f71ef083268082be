package org.osmdroid.views.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.ixvolia.berkovitsa.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ItemOverlay extends OverlayItem {

	// ------------------------------------------------------------------------
	// Vars
	// ------------------------------------------------------------------------

	public static final float ANCHOR_CENTER = 0.5f;
	public static final float ANCHOR_TOP = 0.0f;
	public static final float ANCHOR_BOTTOM = 1.0f;
	public static final float ANCHOR_LEFT = 0.0f;
	public static final float ANCHOR_RIGHT = 1.0f;

	public int id = 0;
	public String type = null;
	public byte[] thumbnail = null;

	public MapView mapView = null;
	public Handler handler = null;

	
	// -- Info Window Overlay
	public InfoWindowOverlay infoWindow = null;
	public boolean isInfoWindowOpen = false;

	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	public ItemOverlay(MapView mapView, Handler handler, int id, String title, String type, String description, GeoPoint geoPoint, byte[] thumbnail) {
		// The id string doubles as the item uid.
		super(String.valueOf(id), title, description, geoPoint);
		this.id = id;
		this.type = type;
		this.thumbnail = thumbnail;
		this.mapView = mapView;
		this.handler = handler;

		// Set item info window content
		String packageName = mapView.getContext().getPackageName();
		// getIdentifier returns 0 when no layout of that name exists in the app package. mapView
		// must not be null here.
		int defaultLayoutResId = mapView.getContext().getResources().getIdentifier("bonuspack_bubble", "layout", packageName);
		infoWindow = new InfoWindowOverlay(defaultLayoutResId, mapView);
	}

	
	// ------------------------------------------------------------------------
	// Builds the thumbnail drawable from the stored image bytes, falling back
	// to a placeholder image when they cannot be decoded.
	// ------------------------------------------------------------------------
	public Drawable getThumbnailDrawable() {
		Drawable result;
		try {
			// A null thumbnail throws here and falls back to the placeholder, as do bytes that do
			// not decode.
			Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			if (bitmap == null) throw new IllegalArgumentException("Thumbnail does not decode");
			result = new BitmapDrawable(mapView.getContext().getResources(), bitmap);
		} catch (Exception e) {
			result = mapView.getContext().getResources().getDrawable(R.drawable.empty_photo);
		}
		return result;
	}
	
	
	// ------------------------------------------------------------------------
	// This function will show the item info.
	// ------------------------------------------------------------------------
	public void showInfoWindow() {
		if(infoWindow != null) {
			final int width = mMarker.getIntrinsicWidth();
			final int height = mMarker.getIntrinsicHeight();
			// offsetX is always 0, as both terms are equal. offsetY is minus half the marker
			// height, e.g. -16 for a 32-pixel marker.
			final int offsetX = (int) (ANCHOR_CENTER * width) - (int) (ANCHOR_CENTER * width);
			final int offsetY = (int) (ANCHOR_TOP * height) - (int) (ANCHOR_CENTER * height);
			infoWindow.open(this, mGeoPoint, offsetX, offsetY);
			isInfoWindowOpen = true;
		}
	}

	
	// ------------------------------------------------------------------------
	// This function will close the item info if its showing.
	// ------------------------------------------------------------------------
	public void hideInfoWindow() {
		if(infoWindow != null) 
			infoWindow.close();
		// Cleared even when there is no info window.
		isInfoWindowOpen = false;
	}



} // class end
