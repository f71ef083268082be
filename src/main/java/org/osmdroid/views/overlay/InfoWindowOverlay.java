package org.osmdroid.views.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The bubble of an item: it stands on the map at the item's point and shows the item's title,
 * type, description and thumbnail. A tap on it sends Postal.OPEN_ITEM with the item's id to the
 * item's handler.
 */
public class InfoWindowOverlay {

	private final MapView mapView;
	private final View view;

	public InfoWindowOverlay(int layoutResId, MapView mapView) {
		this.mapView = mapView;
		this.view = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, null);
	}

	public void open(final ItemOverlay item, GeoPoint position, int offsetX, int offsetY) {
		close();
		((TextView) view.findViewById(R.id.bubble_title)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.bubble_type)).setText(item.type);
		((TextView) view.findViewById(R.id.bubble_description)).setText(item.getSnippet());
		((ImageView) view.findViewById(R.id.bubble_image)).setImageDrawable(item.getThumbnailDrawable());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Postal.send(item.handler, Postal.OPEN_ITEM, item.id, 0);
			}
		});
		mapView.addView(view, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
	}

	public void close() {
		if (view.getParent() != null)
			mapView.removeView(view);
	}
}
