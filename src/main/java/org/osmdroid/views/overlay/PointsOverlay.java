/*
 * Marks each point of a list with a circle whose pixel radius equals the current zoom level. It
 * cycles through an array of colours, painting every circle twice: a filled disc in a bit-shifted
 * colour, then an outline in the colour itself.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class PointsOverlay extends Overlay {
	
    public Paint paint;
    public int[] colors;
    public ArrayList<GeoPoint> path;
	
	
	public PointsOverlay(MapView mapview, ArrayList<GeoPoint> path, int[] colors) {
		super(mapview.getContext());
		this.path = path;
		paint = new Paint(); 
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND); 
		this.colors = colors;
   }
	
	
	@Override
	protected void draw(final Canvas canvas, final MapView mapview, final boolean shadow) {
    	if(canvas != null && mapview != null && path != null && paint != null) {
        	final MapView.Projection pj = mapview.getProjection();
        	int i = 0;
    		for(GeoPoint point : path) {
   				Point coord = pj.toPixels(point, null);
   				paint.setStrokeWidth(3);
        		// Shifting the whole ARGB int right by one bit moves bits across channel
        		// boundaries; for example, 0xFFFF0000 becomes 0xFFFF8000.
        		paint.setColor(colors[i] >> 1);
        		paint.setStyle(Paint.Style.FILL_AND_STROKE); 	
        		// The radius is the zoom level in pixels, so zoom 14 gives a 14-pixel circle.
        		canvas.drawCircle(coord.x, coord.y, mapview.getZoomLevel(), paint);
        		paint.setColor(colors[i]);
        		paint.setStyle(Paint.Style.STROKE); 	
        		canvas.drawCircle(coord.x, coord.y, mapview.getZoomLevel(), paint);
    			// The index wraps, so with three colours the points use 0, 1, 2, 0, and so on. An
    			// empty colour array throws at the first point.
    			if(i >= colors.length-1){
    				i = 0;
    			}else{
        			i++;    				
    			}
    		}
    	}
	}

}
