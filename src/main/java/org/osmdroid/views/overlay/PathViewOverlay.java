/*
 * Draws a path through a list of geographic points. Each point is converted to screen pixels with
 * the map's current projection, and each pair of consecutive points is joined by a straight
 * segment in one colour.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PathViewOverlay extends Overlay {
	
    public Paint paint;
    public ArrayList<GeoPoint> path;
	
	
	public PathViewOverlay(MapView mapview, ArrayList<GeoPoint> path, int color) {
		super(mapview.getContext());
		this.path = path;
		paint = new Paint(); 
		paint.setColor(color); 
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE); 
   }

	
	@Override
	protected void draw(final Canvas canvas, final MapView mapview, final boolean shadow) {
    	if(canvas != null && mapview != null && path != null && paint != null) {
        	final MapView.Projection pj = mapview.getProjection();
        	Point orig = null, dest;
        	// The width grows with zoom as 2·zoom − 24; for example, zoom 15 gives 6 pixels and
        	// zoom 12 gives 0.
        	float strokeWidth = mapview.getZoomLevel()+mapview.getZoomLevel()-24;
        	paint.setStrokeWidth(strokeWidth);
    		// The first point only sets the start, so a path with fewer than two points draws
    		// nothing.
    		for(GeoPoint point : path) {
    			if(orig == null) {
    				orig = pj.toPixels(point, null);
    			} else {
    				dest = pj.toPixels(point, null);
    				canvas.drawLine(orig.x, orig.y, dest.x, dest.y, paint);
    				// Each segment's end becomes the next segment's start, which keeps the line
    				// continuous.
    				orig = dest;
    			}
    		}
    	}
	}

}
