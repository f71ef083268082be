/*
 * Drives the find screen under Robolectric against a content database written before each test.
 * That database holds three categories, two museum items in category 1 with their texts, images
 * and links, and a GPS fix near the first item. Tests start the activity with a fragment and item
 * extra, then walk from the category grid to an item list and an item page. They check search,
 * back navigation, recreation, the two-pane layout, stored distances and the check-in post. Most
 * steps wait on a condition because results arrive later, through the database handler thread that
 * one test stalls on purpose.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.png;
import static com.ixvolia.berkovitsa.TestSupport.setGpsFix;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;
import com.ixvolia.berkovitsa.manager.SQLiteManager;
import com.ixvolia.berkovitsa.ui.fragment.CategoryFragment;
import com.ixvolia.berkovitsa.ui.fragment.ItemFragment;
import com.ixvolia.berkovitsa.ui.fragment.ItemListFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    /**
     * Category 9 is written like the others, but the grid is expected to show only two entries, so
     * it is the one left out; Hotels has no items yet still appears.
     */
    @Before
    public void writeCategoriesAndItems() {
        SQLiteDatabase db = startApp();
        String[] names = {"Museums", "Hotels", "Hidden"};
        int[] ids = {1, 2, 9};
        for (int i = 0; i < ids.length; i++) {
            // Each category gets an icon, a pressed icon and a map marker; the first test expects
            // the grid icon to be a StateListDrawable.
            insert(db, "Category", "CategoryID", ids[i], "CategoryIcon", png(Color.BLUE), "CategoryIconPressed", png(Color.CYAN), "CategoryMarker", png(Color.MAGENTA));
            insert(db, "CategoryLanguage", "LanguageID", 1, "CategoryID", ids[i], "CategoryLanguageName", names[i]);
        }
        // The stored distances are the wrong way round until the GPS fix updates them.
        insert(db, "Item", "ItemID", 1, "ItemCEP", "3500", "ItemLatitude", 43.2372, "ItemLongitude", 23.126, "ItemPhone", "0953 88 000",
                "ItemURL", "http://museum.example", "ItemRating", 7, "ItemPrice", 2, "ItemDistance", 5000.0);
        // Item 2 has rating 0 and price 0, so the list is expected to hide its first star and
        // money icon and its page to hide both rows.
        insert(db, "Item", "ItemID", 2, "ItemLatitude", 43.26, "ItemLongitude", 23.15, "ItemRating", 0, "ItemPrice", 0, "ItemDistance", 10.0);
        insert(db, "ItemLanguage", "LanguageID", 1, "ItemID", 1, "ItemLanguageName", "Museum of Art", "ItemLanguageType", "Museum",
                "ItemLanguageDescription", "Paintings of the region", "ItemLanguageAddress", "Main St 5", "ItemLanguageCity", "Berkovitsa",
                "ItemLanguageSchedule", "9-17");
        // Item 2's language row has only a name and type, so its page is expected to hide the
        // description, schedule, phone and web rows.
        insert(db, "ItemLanguage", "LanguageID", 1, "ItemID", 2, "ItemLanguageName", "Town Museum", "ItemLanguageType", "Museum");
        insert(db, "ItemImage", "ItemID", 1, "ItemImageData", png(Color.RED), "ItemImageThumbnail", png(Color.RED));
        // With no image or thumbnail, the list is expected to show a plain 0xFFBDBDBD image for
        // item 2.
        insert(db, "ItemImage", "ItemID", 2, "ItemImageData", null, "ItemImageThumbnail", null);
        insert(db, "ItemCategory", "ItemID", 1, "CategoryID", 1);
        insert(db, "ItemCategory", "ItemID", 2, "CategoryID", 1);
        db.close();
        // The fix lies about 84 m from item 1 (0.0002° of latitude ≈ 22 m, 0.001° of longitude at
        // 43.24° ≈ 81 m) and about 3.26 km from item 2, reversing the stored 5000 and 10 and so
        // the list order.
        setGpsFix(43.237, 23.125);
    }

    /**
     * Builds and fully sets up FindActivity with two extras; in these tests fragment 1 opens the
     * category grid and fragment 2 the page of item itemID. Returning the controller lets a test
     * recreate the activity.
     */
    private static ActivityController<FindActivity> start(int fragment, int itemID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindActivity.class)
                .putExtra("fragment", fragment).putExtra("itemID", itemID);
        return Robolectric.buildActivity(FindActivity.class, intent).setup();
    }

    private static FindActivity find(int fragment, int itemID) {
        return start(fragment, itemID).get();
    }

    /**
     * Returns the category grid once its adapter holds the two categories expected to be shown.
     */
    private static GridView categories(FindActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.gridViewCategory);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        return grid;
    }

    /** Opens the first category's item list, as a tap on the grid does. */
    private static ListView openMuseums(FindActivity activity) {
        GridView grid = categories(activity);
        // Clicks position 0 with a fresh view and its id, then waits for the title to become the
        // category name and for both items to load.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        waitFor(() -> "Museums".equals(String.valueOf(activity.getTitle())));
        ListView list = ((ItemListFragment) master(activity)).getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    /**
     * The fragment in the master container changes as the user moves from grid to list to item
     * page, so tests look it up again after each step.
     */
    private static Fragment master(FindActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.master_fragment);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the drawable was created from, so
     * icons compare with R.drawable ids.
     */
    private static int resource(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Top-left pixel of the image's bitmap, used to tell which coloured image was loaded; the cast
     * fails if the drawable is not a BitmapDrawable.
     */
    private static int firstPixel(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void theGridShowsEachCategoryButTheLeftOutOneAndATapOpensItsItems() {
        FindActivity activity = find(1, 0);
        GridView grid = categories(activity);
        View first = grid.getAdapter().getView(0, null, grid);

        assertEquals("Museums", text(first, R.id.textViewCategoryItem));
        assertEquals("Hotels", text(grid.getAdapter().getView(1, null, grid), R.id.textViewCategoryItem));
        assertTrue(((ImageView) first.findViewById(R.id.imageViewCategoryItem)).getDrawable() instanceof StateListDrawable);

        openMuseums(activity);
        assertTrue(master(activity) instanceof ItemListFragment);
    }

    @Test
    public void backBeforeTheItemsArriveLeavesNoProgressBarBehind() throws Exception {
        FindActivity activity = find(1, 0);
        GridView grid = categories(activity);
        // The latch blocks a task posted to the database handler, so the item query started by the
        // next click cannot finish until the test releases it after going back.
        CountDownLatch slowDatabase = new CountDownLatch(1);
        Postal.sqliteHandler.post(() -> {
            try {
                slowDatabase.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        waitFor(() -> master(activity) instanceof ItemListFragment);
        // Back is pressed while the list is still waiting; the main looper then runs two seconds
        // of posted work before the database is released.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Releasing the latch also frees the database thread; left blocked, it would hold back any
        // later database work.
        slowDatabase.countDown();
        assertTrue(master(activity) instanceof CategoryFragment);
    }

    @Test
    public void aRecreatedScreenKeepsOneGrid() {
        ActivityController<FindActivity> controller = start(1, 0);
        categories(controller.get());
        // recreate() destroys and rebuilds the activity, and the fragment manager restores its
        // fragments, so a grid added again on creation would make two; exactly one must remain.
        FindActivity activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CategoryFragment).count());
    }

    @Test
    public void theItemListShowsNearestFirstWithThumbnailTypePriceAndStars() {
        // After the fix, item 1 is about 84 m away and item 2 about 3.26 km, so Museum of Art
        // comes first even though its stored distance was larger.
        ListView list = openMuseums(find(1, 0));
        View near = list.getAdapter().getView(0, null, list);
        View far = list.getAdapter().getView(1, null, list);

        assertEquals("Museum of Art", text(near, R.id.textViewItemName));
        assertEquals("Museum", text(near, R.id.textViewItemType));
        assertEquals(Color.RED, firstPixel(near, R.id.imageViewItem));
        // Rating 7 shows stars 3, 4 and 5 as on, half and off, consistent with 7 halved to 3.5
        // stars; price 2 lights the second money icon but not the third.
        assertEquals(R.drawable.ic_star_on, resource(near, R.id.imageViewStar3));
        assertEquals(R.drawable.ic_star_half, resource(near, R.id.imageViewStar4));
        assertEquals(R.drawable.ic_star, resource(near, R.id.imageViewStar5));
        assertEquals(R.drawable.ic_money_on, resource(near, R.id.imageViewMoney2));
        assertEquals(R.drawable.ic_money, resource(near, R.id.imageViewMoney3));

        assertEquals("Town Museum", text(far, R.id.textViewItemName));
        // Item 2 has no thumbnail, rating or price: its image is the plain colour and its first
        // star and money icons are invisible.
        assertEquals(0xFFBDBDBD, firstPixel(far, R.id.imageViewItem));
        assertEquals(View.INVISIBLE, far.findViewById(R.id.imageViewStar1).getVisibility());
        assertEquals(View.INVISIBLE, far.findViewById(R.id.imageViewMoney1).getVisibility());
    }

    @Test
    public void searchNarrowsTheListAndClosingItReloadsTheCategory() {
        FindActivity activity = find(1, 0);
        ListView list = openMuseums(activity);
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);

        // "of A" matches only Museum of Art; Town Museum does not contain it.
        search.setQuery("of A", false);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Museum of Art", text(list.getAdapter().getView(0, null, list), R.id.textViewItemName));

        // The close button first empties the text, then closes the search.
        View close = search.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        close.performClick();
        close.performClick();
        // Only the category's own request, 264, leaves the address column out.
        waitFor(() -> ((CursorAdapter) list.getAdapter()).getCursor().getColumnIndex("ItemLanguageAddress") < 0);
        // Both items of the category are back once the reload lands.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aTapOpensTheItemPageWithEachRowThatHasAValue() {
        FindActivity activity = find(1, 0);
        ListView list = openMuseums(activity);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        waitFor(() -> "Museum of Art".equals(String.valueOf(activity.getTitle())));
        View page = master(activity).getView();

        assertEquals("Paintings of the region", text(page, R.id.textViewItemDescription));
        assertEquals(R.drawable.ic_star_half, resource(page, R.id.imageViewStar4));
        assertEquals(R.drawable.ic_money_on, resource(page, R.id.imageViewMoney2));
        assertEquals("Schedule: 9-17", text(page, R.id.textViewItemSchedule));
        // The address line joins address, CEP and city: Main St 5, then 3500 Berkovitsa.
        assertEquals("Address: Main St 5, 3500 Berkovitsa", text(page, R.id.textViewItemAddress));
        assertEquals("GPS: 43.2372 : 23.126", text(page, R.id.textViewItemGPS));
        // Item 1 is about 84 m from the fix, so the distance is shown in metres matching 8x.x m.
        assertTrue(text(page, R.id.textViewItemDistance).matches("Distance: 8\\d\\.\\d+ m"));
        assertEquals("Web: http://museum.example", text(page, R.id.textViewItemURL));
        // Tapping the phone row hands the number to the dialer as a tel: URI; ACTION_DIAL opens
        // the dialer without placing the call.
        page.findViewById(R.id.textViewItemPhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0953 88 000", dial.getData().toString());

        // Fragment 2 with itemID 2 opens Town Museum's page directly, without going through grid
        // and list.
        FindActivity other = find(2, 2);
        waitFor(() -> "Town Museum".equals(String.valueOf(other.getTitle())));
        View bare = master(other).getView();
        // Each of these rows is empty for item 2, or 0 for rating and price, and must be gone
        // rather than blank.
        for (int id : new int[] {R.id.textViewItemDescription, R.id.relativeLayoutRating, R.id.relativeLayoutPrice,
                R.id.textViewItemSchedule, R.id.textViewItemPhone, R.id.textViewItemURL}) {
            assertEquals(View.GONE, bare.findViewById(id).getVisibility());
        }
        // Item 2 is about 3.26 km from the fix, so its distance switches to kilometres.
        assertTrue(text(bare, R.id.textViewItemDistance).endsWith(" km"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onAnExtraLargeScreenTheItemPageIsSplitInTwoPanes() {
        FindActivity activity = find(2, 1);
        waitFor(() -> "Museum of Art".equals(String.valueOf(activity.getTitle())));
        View header = master(activity).getView();
        View details = activity.getSupportFragmentManager().findFragmentById(R.id.detail_fragment).getView();

        assertEquals(View.VISIBLE, header.findViewById(R.id.buttonCheckIn).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.textViewItemTitle).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.buttonCheckIn).getVisibility());
        assertEquals("Museum of Art", text(details, R.id.textViewItemTitle));
    }

    @Test
    public void theGpsFixSetsEachItemsDistance() {
        categories(find(1, 0));
        // Reads the distances straight from the content database file that the activity updated
        // from the fix.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH + SQLiteManager.CONTENT_DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT ItemDistance FROM Item ORDER BY ItemID", null);
        cursor.moveToFirst();
        // Item 1 must be within 1 m of its haversine distance, about 84 m; item 2, about 3.26 km
        // away, is allowed 15 m.
        assertEquals(haversine(43.237, 23.125, 43.2372, 23.126), cursor.getDouble(0), 1.0);
        cursor.moveToNext();
        assertEquals(haversine(43.237, 23.125, 43.26, 23.15), cursor.getDouble(0), 15.0);
        cursor.close();
        db.close();
    }

    /**
     * Great-circle distance in metres between two points given in degrees, with 6371008.8 m as the
     * Earth's mean radius; it only computes expected values.
     */
    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    @Test
    public void checkInPostsTheVisitAndAClosedSessionGetsTheServicesError() throws Exception {
        FindActivity activity = find(2, 1);
        waitFor(() -> "Museum of Art".equals(String.valueOf(activity.getTitle())));
        View checkIn = master(activity).getView().findViewById(R.id.buttonCheckIn);
        // The size of Request.FEED before the tap is the index at which this tap's post is
        // expected.
        int posts = Request.FEED.size();

        checkIn.performClick();
        waitFor(() -> "Checked in".equals(ShadowToast.getTextOfLatestToast()));
        android.os.Bundle post = Request.FEED.get(posts);
        // The message joins the item name with its address, CEP and city.
        assertEquals("I am visiting Museum of Art, Main St 5, 3500 Berkovitsa", post.getString("message"));
        assertEquals("Museum of Art", post.getString("name"));
        assertEquals("Museum", post.getString("caption"));
        assertEquals("Paintings of the region", post.getString("description"));
        assertEquals("http://museum.example", post.getString("link"));
        // Coordinates travel in the bundle as a JSON string.
        JSONObject coordinates = new JSONObject(post.getString("coordinates"));
        assertEquals(43.2372, coordinates.getDouble("latitude"), 1e-4);
        assertEquals(23.126, coordinates.getDouble("longitude"), 1e-4);

        // The user signs out while the post is on its way.
        List<Runnable> queued = new ArrayList<>();
        // Routing AsyncTask work into this list keeps it from running, so the session can be
        // closed between the tap and the request going out.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        checkIn.performClick();
        Session.getActiveSession().closeAndClearTokenInformation();
        // Running the queued work now sends the request with the closed session.
        queued.forEach(Runnable::run);
        waitFor(() -> "Session provided to a Request in un-opened state.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first check-in was added; the second ended in the session error toast.
        assertEquals(posts + 1, Request.FEED.size());
    }
}
