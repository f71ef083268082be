package org.osmdroid.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import microsoft.mappoint.TileSystem;

import org.osmdroid.events.ScrollEvent;
import org.osmdroid.util.BoundingBoxE6;

public class BerkovitsaMapView extends MapView {

	private Rect mScrollableAreaLimit;
	private long lastControlledRefresh;
	
	
	// ---------------------------------------------------
	// Constructor's Methods
	// ---------------------------------------------------
	
	public BerkovitsaMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.lastControlledRefresh = 0;
		if(isInEditMode()) 
			return;
	}
	
	
	// ---------------------------------------------------
	// Overrided Methods
	// ---------------------------------------------------
	
	
	public void postControlledInvalidate(int time) {
		// Posts at most one invalidate per time milliseconds. The first call always passes because
		// lastControlledRefresh starts at 0; with time 100 and calls at 0, 40, 80 and 120 ms, only
		// 0 and 120 post.
		if(System.currentTimeMillis() - lastControlledRefresh >= time) {
			postInvalidate();
			lastControlledRefresh = System.currentTimeMillis();
		}
	}
	
	
	public boolean zoomIn() {
		return super.zoomIn();
	}
	

	public boolean zoomOut() {
		return super.zoomOut();
	}
		
	
	/**
	* Sets the zoom level and stops any running scroll animation.
	* @return the effective zoom level
	*/
	public int setZoomLevel(int aZoomLevel) {
		final int res = super.setZoomLevel(aZoomLevel);
		// Stops a running fling so computeScroll does not keep moving the map at the old zoom.
		getScroller().forceFinished(true);
		return res;
	}
	
	
	public void setScrollableAreaLimit(BoundingBoxE6 boundingBox) {
		// With 256-pixel tiles MapSize(22) is 1,073,741,824, half is 536,870,912, still within
		// int.
		final int worldSize_2 = TileSystem.MapSize(22) / 2;
		if (boundingBox == null) {
			mScrollableAreaLimit = null;
		} else {
			// The limit is stored in zoom-22 pixels shifted so the world centre is the origin,
			// matching the view's scroll coordinates.
			Point upperLeft = TileSystem.LatLongToPixelXY(boundingBox.getLatNorthE6()/1E6, boundingBox.getLonWestE6()/1E6, 22, null);
			upperLeft.offset(-worldSize_2, -worldSize_2);
			Point lowerRight = TileSystem.LatLongToPixelXY(boundingBox.getLatSouthE6()/1E6, boundingBox.getLonEastE6()/1E6, 22, null);
			lowerRight.offset(-worldSize_2, -worldSize_2);
			mScrollableAreaLimit = new Rect(upperLeft.x, upperLeft.y, lowerRight.x, lowerRight.y);
		}
	}
	
	
	@Override
	public void scrollTo(int x, int y) {
		final int curZoomLevel = getZoomLevel(false);
		final int targetZoomLevel = getZoomLevel(true);
		// While zoom is changing the scroll is dropped entirely: no move and no scroll event.
		if (curZoomLevel != targetZoomLevel) {
			// We are in the middle of a fling that is changing zoom level 
			// for example at the end the view will be reset at integer zoom level and center
			// so, if we animate view here centered on 1 point the result will be crazy 
			
			// Stop the scroll animation already in progress
			super.getScroller().forceFinished(true);
		} else {
				
			final int worldSize_2 = TileSystem.MapSize(curZoomLevel) / 2;
				    	
			// Adjust positions that lie beyond the world bounds by one world width
	    	if (x < -worldSize_2)
	    		x += worldSize_2*2;
	    	if (x > worldSize_2)
	    		x -= worldSize_2*2;
	    	if (y < -worldSize_2)
	    		y += worldSize_2*2;
	    	if (y > worldSize_2)
	    		y -= worldSize_2*2;
	
			// restrict mapView to an area if scrollableAreaLimit was set
			if (mScrollableAreaLimit != null) {
				// Shifting by 22 - zoom rescales zoom-22 pixels to the target zoom, e.g. divide by
				// 16 at zoom 18. Half the view size is added or removed so the view edges, not its
				// centre, stay inside the box.
				int minX = (mScrollableAreaLimit.left >> (22 - targetZoomLevel)) + getWidth()/2;
				int minY = (mScrollableAreaLimit.top >> (22 - targetZoomLevel)) + getHeight()/2;
				int maxX = (mScrollableAreaLimit.right >> (22 - targetZoomLevel)) - getWidth()/2;
				int maxY = (mScrollableAreaLimit.bottom >> (22 - targetZoomLevel)) - getHeight()/2;
						
				if (x < minX)
					x = minX;
				else if (x > maxX)
					x = maxX;
				
				if (y < minY)
					y = minY;
				else if (y > maxY)
					y = maxY;
			}
				
			super.scrollTo(x, y);
			// Listeners get the coordinates after clamping.
			if (mListener != null) {
				ScrollEvent event = new ScrollEvent(this, x, y);
				mListener.onScroll(event);
			}
		}
	}
	
	
	public void computeScroll() {
		if(super.getScroller().computeScrollOffset()) {
			if(super.getScroller().isFinished()) {
				// When the animation ends the zoom snaps to the current integer level.
				setZoomLevel(getZoomLevel(false));
			} else {
				// at least animation has not finished, so we can scroll
				final int targetZoomLevel = getZoomLevel(true);
				final int currentZoomLevel = getZoomLevel(false);
				// Scroller positions are applied only when no zoom change is in progress.
				if (targetZoomLevel == currentZoomLevel) {
					scrollTo(super.getScroller().getCurrX(), super.getScroller().getCurrY());
				}
			}
			/*set new layout*/
			postInvalidate();
		}
	}
}
