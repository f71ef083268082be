/*
 * Checks the map screen against data written before each test: a region, three items in two
 * categories, one route travel with three points, and one route item. Tests open the map plain,
 * centred on an item, or for a route. They then read the map view's overlays for markers, path and
 * points, tap markers through the icon overlay and press the zoom buttons. Two tests build a map
 * view and a tile provider directly to check scroll wrapping and loading a tile from the map
 * database.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.png;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.SQLiteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.provider.BerkovitsaMapTileProvider;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.BerkovitsaMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathViewOverlay;
import org.osmdroid.views.overlay.PointsOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZoomButtonsShadow.class)
public class MapActivityTest {

    @Before
    public void writeRegionItemsAndRoute() {
        SQLiteDatabase db = startApp();
        insert(db, "Region", "RegionID", 1, "RegionLatitudeCenter", 43.237, "RegionLongitudeCenter", 23.125,
                "RegionLatitudeStart", 43.2, "RegionLongitudeStart", 23.05, "RegionLatitudeEnd", 43.28, "RegionLongitudeEnd", 23.2);
        insert(db, "Category", "CategoryID", 1, "CategoryMarker", png(Color.MAGENTA));
        // Category 2 has no marker image, so Spring, its only item, is expected to use the
        // ic_gps_pin drawable.
        insert(db, "Category", "CategoryID", 2, "CategoryMarker", null);
        // Each row is id, name, latitude, longitude and category id.
        Object[][] items = {{1, "Museum of Art", 43.2372, 23.126, 1}, {2, "Spring", 43.25, 23.14, 2}, {3, "Chapel", 43.22, 23.1, 1}};
        for (Object[] item : items) {
            insert(db, "Item", "ItemID", item[0], "ItemLatitude", item[2], "ItemLongitude", item[3]);
            insert(db, "ItemLanguage", "LanguageID", 1, "ItemID", item[0], "ItemLanguageName", item[1], "ItemLanguageType", "Sight",
                    "ItemLanguageAddress", "Main St " + item[0]);
            insert(db, "ItemImage", "ItemID", item[0], "ItemImageThumbnail", png(Color.RED));
            insert(db, "ItemCategory", "ItemID", item[0], "CategoryID", item[4]);
        }
        insert(db, "Route", "RouteID", 1);
        insert(db, "RouteTravel", "RouteTravelID", 5, "RouteID", 1, "RouteTravelTransport", 1);
        // Points are stored out of order with their cardinality as the third value; the route is
        // expected in ascending cardinality: 43.23 (1), 43.235 (2), 43.24 (3).
        double[][] points = {{43.24, 23.13, 3}, {43.23, 23.11, 1}, {43.235, 23.12, 2}};
        for (double[] point : points) {
            insert(db, "RoutePoint", "RouteTravelID", 5, "RoutePointLatitude", point[0], "RoutePointLongitude", point[1], "RoutePointCardinality", (int) point[2]);
        }
        // Only Chapel, item 3, belongs to the route, so the route map shows one marker.
        insert(db, "RouteItem", "RouteID", 1, "ItemID", 3);
        db.close();
    }

    /**
     * A null extra starts the map with no extra at all.
     */
    private static MapActivity map(String extra, int value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        if (extra != null) intent.putExtra(extra, value);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    private static MapView view(MapActivity activity) {
        return (MapView) activity.findViewById(R.id.mapView);
    }

    @SuppressWarnings("unchecked")
    private static List<ItemOverlay> markers(MapActivity activity, int count) {
        List<ItemOverlay> markers = new ArrayList<>();
        waitFor(() -> overlay(activity, ItemizedIconOverlay.class).size() == count);
        ItemizedIconOverlay<ItemOverlay> overlay = overlay(activity, ItemizedIconOverlay.class);
        for (int i = 0; i < overlay.size(); i++) markers.add(overlay.getItem(i));
        return markers;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Overlay> T overlay(MapActivity activity, Class<T> type) {
        for (Overlay overlay : view(activity).getOverlays()) {
            if (type.isInstance(overlay)) return (T) overlay;
        }
        return null;
    }

    /**
     * Points hold microdegrees, so dividing by 1E6 gives degrees, compared within 1e-4.
     */
    private static void assertAt(double latitude, double longitude, IGeoPoint point) {
        assertEquals(latitude, point.getLatitudeE6() / 1E6, 1e-4);
        assertEquals(longitude, point.getLongitudeE6() / 1E6, 1e-4);
    }

    /** The bubble standing on the map, or null. */
    private static View bubble(MapActivity activity) {
        // The bubble is the map view child that contains a bubble_title view.
        MapView mapView = view(activity);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).findViewById(R.id.bubble_title) != null) return mapView.getChildAt(i);
        }
        return null;
    }

    /** A tap on the screen, as drawn, just above the marker's point, where its pin stands. */
    @SuppressWarnings("unchecked")
    private static void tap(MapActivity activity, ItemOverlay marker) {
        MapView mapView = view(activity);
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        // origin, from fromMapPixels(0, 0), is subtracted from the marker's toMapPixels point to
        // give the tap's position within the view.
        Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
        Point at = mapView.getProjection().toMapPixels(marker.getPoint(), null);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                at.x - origin.x, at.y - origin.y - 5, 0);
        // The event goes straight to the icon overlay's single-tap handler instead of being
        // dispatched through the view.
        overlay(activity, ItemizedIconOverlay.class).onSingleTapConfirmed(event, mapView);
    }

    @Test
    public void theMapShowsTheRegionAndEveryItemWithItsCategoryMarkerAndATapTogglesItsBubble() {
        MapActivity activity = map(null, 0);
        List<ItemOverlay> markers = markers(activity, 3);

        // The plain map opens at zoom 15 on the region's centre.
        assertEquals(15, view(activity).getZoomLevel());
        assertAt(43.237, 23.125, view(activity).getMapCenter());
        assertEquals("Museum of Art", markers.get(0).getTitle());
        assertAt(43.2372, 23.126, markers.get(0).getPoint());
        // Museum of Art's marker is category 1's magenta image.
        assertEquals(Color.MAGENTA, ((BitmapDrawable) markers.get(0).getMarker(0)).getBitmap().getPixel(0, 0));
        Drawable pin = markers.get(1).getMarker(0);
        assertEquals(R.drawable.ic_gps_pin, shadowOf(pin).getCreatedFromResId());

        tap(activity, markers.get(0));
        // The first tap opens the bubble with the item name and address; the second closes it and
        // removes the bubble view.
        assertTrue(markers.get(0).isInfoWindowOpen);
        assertEquals("Museum of Art", ((TextView) bubble(activity).findViewById(R.id.bubble_title)).getText().toString());
        assertEquals("Main St 1", ((TextView) bubble(activity).findViewById(R.id.bubble_description)).getText().toString());
        tap(activity, markers.get(0));
        assertFalse(markers.get(0).isInfoWindowOpen);
        assertNull(bubble(activity));

        activity.findViewById(R.id.buttonZoomIn).performClick();
        // The main looper runs for a second so the zoom change is applied before the level is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(16, view(activity).getZoomLevel());
        activity.findViewById(R.id.buttonZoomOut).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(15, view(activity).getZoomLevel());
    }

    @Test
    public void anItemOpensCentredWithItsBubbleWhoseTapOpensTheItemPageWithoutTheMapButton() {
        // itemID 2 centres the map on Spring and opens its bubble without a tap.
        MapActivity activity = map("itemID", 2);
        markers(activity, 3);
        waitFor(() -> bubble(activity) != null);
        assertAt(43.25, 23.14, view(activity).getMapCenter());
        assertEquals("Spring", ((TextView) bubble(activity).findViewById(R.id.bubble_title)).getText().toString());

        bubble(activity).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindActivity.class.getName(), page.getComponent().getClassName());
        // FindActivity is built from the started intent, so the page is the one the bubble asked
        // for.
        FindActivity find = Robolectric.buildActivity(FindActivity.class, page).setup().get();
        waitFor(() -> "Spring".equals(String.valueOf(find.getTitle())));
        View item = find.getSupportFragmentManager().findFragmentById(R.id.master_fragment).getView();
        // Opened from the map, the item page hides its map button but keeps check-in.
        assertEquals(View.GONE, item.findViewById(R.id.buttonItemMap).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.buttonCheckIn).getVisibility());
    }

    @Test
    public void aRouteShowsItsPathItsPointsInOrderAndItsItems() {
        // routeID 5 is the RouteTravelID; only the route's item gets a marker, and the path
        // overlay appears separately.
        MapActivity activity = map("routeID", 5);
        List<ItemOverlay> markers = markers(activity, 1);
        waitFor(() -> overlay(activity, PathViewOverlay.class) != null);

        assertEquals("Chapel", markers.get(0).getTitle());
        List<GeoPoint> path = overlay(activity, PathViewOverlay.class).path;
        assertEquals(3, path.size());
        assertAt(43.23, 23.11, path.get(0));
        assertAt(43.235, 23.12, path.get(1));
        assertAt(43.24, 23.13, path.get(2));
        // The points overlay holds the same ordered path.
        assertEquals(path, overlay(activity, PointsOverlay.class).path);
        // The map centres on the first point of the ordered path, the one with cardinality 1.
        assertAt(43.23, 23.11, view(activity).getMapCenter());
    }

    @Test
    public void aScrollPastTheWorldEdgeWrapsByOneWorld() {
        BerkovitsaMapView mapView = new BerkovitsaMapView(map(null, 0), null);
        mapView.scrollTo(200, -200);
        // 200 wraps to 200 − 256 = −56 and −200 to −200 + 256 = 56, so one world here spans 256
        // pixels.
        assertEquals(-56, mapView.getScrollX());
        assertEquals(56, mapView.getScrollY());
    }

    @Test
    public void theProviderLoadsATileFromItsZoomXYRow() {
        SQLiteDatabase tiles = SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH + SQLiteManager.MAP_DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        // The row key joins zoom, x and y with underscores, matching MapTile(15, 18486, 11894).
        insert(tiles, "t_dbcache", "name_id", "15_18486_11894", "image", png(Color.GREEN));
        tiles.close();
        MapActivity activity = map(null, 0);
        BerkovitsaMapTileProvider provider = new BerkovitsaMapTileProvider(activity, view(activity));
        MapTile tile = new MapTile(15, 18486, 11894);

        // The first request returns null while the tile loads; a later call returns the green
        // tile.
        assertNull(provider.getMapTile(tile));
        waitFor(() -> provider.getMapTile(tile) != null);
        assertEquals(Color.GREEN, ((BitmapDrawable) provider.getMapTile(tile)).getBitmap().getPixel(0, 0));
        // The neighbouring tile has no row and stays null.
        assertNull(provider.getMapTile(new MapTile(15, 18486, 11895)));
        provider.close();
    }
}
