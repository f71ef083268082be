/*
 * Checks the database requests through Postal the way the screens send them. Before each test the
 * app is started and routes, travels and items in language 1 are written. Each reply object is
 * collected on the main looper. The tests cover filtered route search, item address joining,
 * replacing an older database, and distance updates without a location.
 */
package com.ixvolia.berkovitsa.manager;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.ixvolia.berkovitsa.BerkovitsaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of the database requests, asked through Postal as the screens ask them. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteManagerTest {
    /**
     * Reply objects in arrival order; next reads them by position.
     */
    private final List<Object> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.obj);
        }
    };

    @Before
    public void writeRoutesAndItems() {
        SQLiteDatabase db = startApp();
        insert(db, "Route", "RouteID", 1);
        insert(db, "Route", "RouteID", 2);
        insert(db, "RouteLanguage", "LanguageID", 1, "RouteID", 1, "RouteLanguageName", "Old Town Walk", "RouteLanguageType", "History");
        insert(db, "RouteLanguage", "LanguageID", 1, "RouteID", 2, "RouteLanguageName", "Kom Peak", "RouteLanguageType", "Nature");
        // Travels 1 and 2 belong to route 1 (transport 1 for 92.5, transport 3 for 30), and travel
        // 3 to route 2 (transport 1 for 300); the search tests return these travel ids.
        insert(db, "RouteTravel", "RouteTravelID", 1, "RouteID", 1, "RouteTravelTransport", 1, "RouteTravelDuration", 92.5);
        insert(db, "RouteTravel", "RouteTravelID", 2, "RouteID", 1, "RouteTravelTransport", 3, "RouteTravelDuration", 30.0);
        insert(db, "RouteTravel", "RouteTravelID", 3, "RouteID", 2, "RouteTravelTransport", 1, "RouteTravelDuration", 300.0);
        insert(db, "Category", "CategoryID", 1);
        // Each row holds an id, postal code, address and city: item 1 has code and city, item 2
        // has address and city, item 3 has none.
        Object[][] items = {{1, "1000", null, "Town"}, {2, null, "Main St 5", "Town"}, {3, null, null, null}};
        for (Object[] item : items) {
            // Every item starts at distance 7.0, the value the last test expects to stay
            // unchanged.
            insert(db, "Item", "ItemID", item[0], "ItemCEP", item[1], "ItemDistance", 7.0);
            insert(db, "ItemLanguage", "LanguageID", 1, "ItemID", item[0], "ItemLanguageAddress", item[2], "ItemLanguageCity", item[3]);
            insert(db, "ItemCategory", "ItemID", item[0], "CategoryID", 1);
        }
        db.close();
    }

    private Object next() {
        // The count is taken before waiting, so each call returns exactly the next reply and never
        // an earlier one.
        int count = replies.size();
        waitFor(() -> replies.size() > count);
        return replies.get(count);
    }

    /** The route ids that the smart route search answers for these filters, or null for no cursor. */
    private List<Integer> search(String type, Integer transport, String duration) {
        Bundle filters = new Bundle();
        filters.putString("RouteLanguageType", type);
        // Transport is left out when null, while type and duration are put even when null.
        if (transport != null) filters.putInt("RouteTravelTransport", transport);
        filters.putString("RouteTravelDuration", duration);
        // The search is sent with no handler argument; the HANDLER message sent first passes
        // handler to the database thread, and the search reply is then read from replies.
        Postal.send(handler, Postal.sqliteHandler, Postal.HANDLER);
        Postal.send(Postal.sqliteHandler, Postal.GET_ROUTES_BY_PARAMS, filters);
        Cursor cursor = (Cursor) next();
        // null stands for a cursor-less reply, which a refused duration gives.
        if (cursor == null) return null;
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getInt(0));
        cursor.close();
        return ids;
    }

    @Test
    public void routeSearchLeavesOutAbsentFiltersSplitsTheDurationOperatorAndRefusesABadOne() {
        // Only travel 3, at 300, is over 240. Transport 3 with at most 240 gives travel 2 alone,
        // even with spaces around the operator. History with transport -1 gives both travels of
        // route 1.
        assertEquals(List.of(3), search(null, null, ">240"));
        assertEquals(List.of(2), search(null, 3, " <= 240 "));
        assertEquals(List.of(1, 2), search("History", -1, "<=240"));
        // A type holding a quote is answered with an empty cursor, not null.
        assertEquals(List.of(), search("Bob's", 1, "<=240"));
        // A number with no operator, or an operator with no number, gets no cursor.
        assertNull(search(null, null, "240"));
        assertNull(search(null, null, "<="));
    }

    @Test
    public void theItemAddressJoinsOnlyThePartsThatAreThereAndAnotherCategoryFindsNothing() {
        String[] expected = {"1000 Town", "Main St 5 Town", ""};
        for (int item = 1; item <= 3; item++) {
            // The second argument is the category; every item is in category 1.
            Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM, item, 1);
            assertEquals(expected[item - 1], ((Bundle) next()).getString("ItemLanguageAddress"));
        }
        // Category 2 holds no items, so the reply bundle is empty.
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM, 1, 2);
        assertTrue(((Bundle) next()).isEmpty());
    }

    @Test
    public void anOlderDatabaseIsSwappedForTheBundledOneInTheSameSession() {
        SQLiteDatabase old = SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH + SQLiteManager.CONTENT_DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        // A lower user version marks the file as older than the bundled database.
        old.setVersion(2);
        old.close();
        // getInstance needs a fragment manager, so a bare host activity supplies one.
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        SQLiteDatabase db = SQLiteManager.getInstance(fragments, RuntimeEnvironment.getApplication()).getDatabase();
        // The bundled version, with none of the routes written in @Before, shows that the file was
        // replaced, not upgraded in place.
        assertEquals(SQLiteManager.CONTENT_DATABASE_VERSION, db.getVersion());
        Cursor routes = db.rawQuery("SELECT COUNT(*) FROM Route", null);
        routes.moveToFirst();
        assertEquals(0, routes.getInt(0));
        routes.close();
    }

    @Test
    public void distancesStayAsTheyAreWithoutALocation() {
        // A non-Location object and null are both sent before the GET_ITEM below, and the distance
        // of 7.0 must survive both.
        Postal.send(Postal.sqliteHandler, Postal.UPDATE_ITEM_DISTANCES, "not a location");
        Postal.send(Postal.sqliteHandler, Postal.UPDATE_ITEM_DISTANCES, null);
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM, 1, 0);
        assertEquals(7.0, ((Bundle) next()).getDouble("ItemDistance"), 0);
    }
}
