/*
 * Robolectric tests for the route screen, run against route, translation, travel and point rows
 * written to the content database before each test, with a GPS fix just south-west of the first
 * route point. Helpers find the generated type buttons, read selection from each button's
 * background drawable, and start a search through the route button before reading the list
 * fragment in the master pane. The tests cover the single-choice button groups, the picker
 * fragment across recreation, the search result or its empty-result toast, the route page and its
 * hand-off to the map, the extra-large two-pane layout, and the distance stored from the GPS fix.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.setGpsFix;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.SQLiteManager;
import com.ixvolia.berkovitsa.ui.fragment.RouteFragment;
import com.ixvolia.berkovitsa.ui.fragment.RouteListFragment;
import com.ixvolia.berkovitsa.ui.fragment.SmartRouteFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {

    @Before
    public void writeRoutes() {
        // The database handle returned by startApp receives every fixture row and is closed at the
        // end, before any activity is built.
        SQLiteDatabase db = startApp();
        // Each pair is a route name and its type; index i becomes RouteID i + 1, so the four
        // routes get IDs 1 to 4, language 1 text, rating 6 and price 1.
        String[][] routes = {{"Old Town Walk", "History"}, {"Kom Peak", "Nature"}, {"Cellars", "Wine"}, {"Chapels", "Churches"}};
        for (int i = 0; i < routes.length; i++) {
            insert(db, "Route", "RouteID", i + 1, "RouteRating", 6, "RoutePrice", 1);
            insert(db, "RouteLanguage", "LanguageID", 1, "RouteID", i + 1, "RouteLanguageName", routes[i][0],
                    "RouteLanguageDescription", "About " + routes[i][0], "RouteLanguageType", routes[i][1]);
        }
        // Only routes 1 and 2 get travels: route 1 by transport 1 (92.5 min, 4.5 km) and transport
        // 3 (30 min, 10 km), and route 2 by transport 1 for 300 min.
        insert(db, "RouteTravel", "RouteTravelID", 1, "RouteID", 1, "RouteTravelTransport", 1, "RouteTravelDuration", 92.5, "RouteTravelLength", 4.5);
        insert(db, "RouteTravel", "RouteTravelID", 2, "RouteID", 1, "RouteTravelTransport", 3, "RouteTravelDuration", 30.0, "RouteTravelLength", 10.0);
        insert(db, "RouteTravel", "RouteTravelID", 3, "RouteID", 2, "RouteTravelTransport", 1, "RouteTravelDuration", 300.0, "RouteTravelLength", 12.0);
        // Two ordered points for travel 1; the one with cardinality 1 is the point the distance
        // test measures the GPS fix against.
        insert(db, "RoutePoint", "RouteTravelID", 1, "RoutePointLatitude", 43.238, "RoutePointLongitude", 23.126, "RoutePointCardinality", 1);
        insert(db, "RoutePoint", "RouteTravelID", 1, "RoutePointLatitude", 43.24, "RoutePointLongitude", 23.13, "RoutePointCardinality", 2);
        db.close();
        // theGpsFixSetsTheRouteDistance repeats these coordinates when it computes the expected
        // distance.
        setGpsFix(43.237, 23.125);
    }

    /**
     * Four types in rows of three make two rows, so waiting for two children means every type
     * button exists before a test touches them.
     */
    private static ViewGroup types(RouteActivity activity) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.linearLayoutType);
        waitFor(() -> rows.getChildCount() == 2);
        return rows;
    }

    private static Button type(ViewGroup rows, int row, int column) {
        return (Button) ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
    }

    /**
     * A selected button is expected to carry the ic_button_background resource; any other
     * background counts as unselected.
     */
    private static boolean selected(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId() == R.drawable.ic_button_background;
    }

    private static Fragment fragment(RouteActivity activity, int pane) {
        return activity.getSupportFragmentManager().findFragmentById(pane);
    }

    /**
     * The wait holds until the master pane has a RouteListFragment, since the cast on the return
     * line would fail on any other fragment.
     */
    private static ListView search(RouteActivity activity) {
        activity.findViewById(R.id.buttonRoute).performClick();
        waitFor(() -> fragment(activity, R.id.master_fragment) instanceof RouteListFragment);
        return ((RouteListFragment) fragment(activity, R.id.master_fragment)).getListView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void thePickerShowsOneButtonPerTypeInRowsOfThreeAndEachGroupSelectsOne() {
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
        ViewGroup rows = types(activity);

        // Types keep insertion order: History, Nature and Wine fill row 0 and Churches starts row
        // 1; the first button starts selected and bold.
        assertEquals(3, ((ViewGroup) rows.getChildAt(0)).getChildCount());
        assertEquals("Churches", type(rows, 1, 0).getText().toString());
        assertTrue(selected(type(rows, 0, 0)));
        assertEquals(Typeface.BOLD, type(rows, 0, 0).getTypeface().getStyle() & Typeface.BOLD);
        // A click must move the selection, not add to it; the transport and time pairs below are
        // checked the same way from their defaults of walk and fast.
        type(rows, 0, 1).performClick();
        assertTrue(selected(type(rows, 0, 1)));
        assertFalse(selected(type(rows, 0, 0)));

        View walk = activity.findViewById(R.id.buttonRouteTransportWalk);
        View bike = activity.findViewById(R.id.buttonRouteTransportBike);
        assertTrue(selected(walk));
        bike.performClick();
        assertTrue(selected(bike));
        assertFalse(selected(walk));
        View fast = activity.findViewById(R.id.buttonRouteTimeFast);
        View slow = activity.findViewById(R.id.buttonRouteTimeSlow);
        assertTrue(selected(fast));
        slow.performClick();
        assertTrue(selected(slow));
        assertFalse(selected(fast));
    }

    @Test
    public void aRecreatedScreenKeepsOnePicker() {
        ActivityController<RouteActivity> controller = Robolectric.buildActivity(RouteActivity.class).setup();
        types(controller.get());
        // recreate destroys and rebuilds the activity with saved state; exactly one
        // SmartRouteFragment shows the restored picker is not added a second time.
        RouteActivity activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SmartRouteFragment).count());
    }

    @Test
    public void theRouteButtonListsTheMatchingTravelsOrSaysThereAreNone() {
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
        types(activity);
        ListView list = search(activity);
        // With the defaults History, walk and fast, only travel 1 of route 1 is expected, shown as
        // 92.5 min and 4.5 km.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Old Town Walk", text(row, R.id.textViewItemName));
        assertEquals("Duration: 92.5 min", text(row, R.id.textViewItemDuration));
        assertEquals("Length: 4.5 km", text(row, R.id.textViewItemLength));

        // A fresh activity switches to Nature, whose only travel is route 2's 300-minute walk, and
        // the search is expected to answer with a toast instead of a list.
        RouteActivity other = Robolectric.buildActivity(RouteActivity.class).setup().get();
        type(types(other), 0, 1).performClick();
        other.findViewById(R.id.buttonRoute).performClick();
        waitFor(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTapOpensTheRoutePageWhoseMapButtonOpensTheRouteOnTheMap() {
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
        types(activity);
        ListView list = search(activity);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // performItemClick needs the row view, position and id, taken here from the adapter as a
        // real tap would supply them.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // The title changing to the route name marks the route page as open in the master pane.
        waitFor(() -> "Old Town Walk".equals(String.valueOf(activity.getTitle())));
        View page = fragment(activity, R.id.master_fragment).getView();

        assertEquals("History", text(page, R.id.textViewRouteType));
        assertEquals("About Old Town Walk", text(page, R.id.textViewRouteDescription));
        // With RouteRating 6 the third star is expected lit and the fourth off; a RoutePrice of 1
        // keeps the price block visible.
        assertEquals(R.drawable.ic_star_on, shadowOf(((android.widget.ImageView) page.findViewById(R.id.imageViewStar3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star, shadowOf(((android.widget.ImageView) page.findViewById(R.id.imageViewStar4)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, page.findViewById(R.id.relativeLayoutPrice).getVisibility());
        assertEquals("Transport: Walk", text(page, R.id.textViewRouteTransport));
        assertEquals("Duration: 92.5 min", text(page, R.id.textViewRouteDuration));
        assertEquals("Length: 4.5 km", text(page, R.id.textViewRouteLength));

        // The map button is expected to start MapActivity with the route's ID under routeID and to
        // finish this activity.
        page.findViewById(R.id.buttonRouteMap).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra("routeID", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onAnExtraLargeScreenTheRouteOpensInTheDetailPaneThatFadesIn() {
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class).setup().get();
        types(activity);
        // On xlarge the detail pane exists from the start but stays hidden until a search fills
        // the list.
        View detail = activity.findViewById(R.id.detail_fragment);
        assertEquals(View.GONE, detail.getVisibility());
        ListView list = search(activity);
        waitFor(() -> detail.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // In two-pane mode the route page goes to the detail pane while the list stays in the
        // master pane.
        waitFor(() -> fragment(activity, R.id.detail_fragment) instanceof RouteFragment && "Old Town Walk".equals(String.valueOf(activity.getTitle())));
        assertTrue(fragment(activity, R.id.master_fragment) instanceof RouteListFragment);
    }

    @Test
    public void theGpsFixSetsTheRouteDistance() {
        Robolectric.buildActivity(RouteActivity.class).setup();
        // The expected value uses the fix from writeRoutes and point 1 of travel 1, which differ
        // by 0.001 degrees on each axis; the stored RouteDistance must match it within 1 metre.
        float[] expected = new float[1];
        Location.distanceBetween(43.237, 23.125, 43.238, 23.126, expected);
        // Opening read-only lets the test read what the app wrote without changing it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH + SQLiteManager.CONTENT_DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        // RouteDistance stays NULL until the app has handled the fix, so the query runs again
        // inside the condition until a value appears.
        waitFor(() -> {
            Cursor cursor = db.rawQuery("SELECT RouteDistance FROM Route WHERE RouteID = 1", null);
            cursor.moveToFirst();
            boolean set = !cursor.isNull(0);
            cursor.close();
            return set;
        });
        Cursor cursor = db.rawQuery("SELECT RouteDistance FROM Route WHERE RouteID = 1", null);
        cursor.moveToFirst();
        assertEquals(expected[0], cursor.getDouble(0), 1.0);
        cursor.close();
        db.close();
    }
}
