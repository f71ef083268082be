/*
 * Exercises the start screen. With storage mounted, it copies the content and tile databases into
 * the app path, starts the database thread and opens each screen from the menu. Back stops that
 * thread and finishes the activity. A copied database at another version is replaced from the
 * assets. Without storage, the screen shows the error toast and finishes.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.mountStorage;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCopiesTheDatabasesStartsTheDatabaseThreadAndOpensEachScreenFromTheMenu() {
        mountStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bottom = activity.findViewById(R.id.linearLayoutBottom);
        // The bottom menu becoming visible marks the end of start-up; the loading layout must be
        // gone by then.
        waitFor(() -> bottom.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayoutLoading).getVisibility());
        assertTrue(new File(BerkovitsaApplication.PATH + "ctdb.db").exists());
        assertTrue(new File(BerkovitsaApplication.PATH + "mbtiles.db").exists());
        assertTrue(Postal.sqliteHandler.getLooper().getThread().isAlive());

        ShadowActivity shadow = shadowOf(activity);
        // entries and screens are parallel arrays: each click must start the screen at the same
        // index.
        int[] entries = {R.id.textViewRoutes, R.id.textViewCategories, R.id.textViewMap, R.id.textViewInfo};
        Class<?>[] screens = {RouteActivity.class, FindActivity.class, MapActivity.class, InformationActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        activity.findViewById(R.id.imageButtonSettings).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 1.
        assertEquals(1, settings.requestCode);

        // The thread is kept first because the back press is expected to stop it, and the test
        // then waits for it to die.
        Thread thread = Postal.sqliteHandler.getLooper().getThread();
        activity.onBackPressed();
        waitFor(() -> !thread.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDatabaseAtAnotherVersionIsCopiedAgainFromTheAssets() {
        mountStorage();
        String path = BerkovitsaApplication.PATH + "ctdb.db";
        // A database at version 2 with a table the assets lack; after start the copy must be at
        // version 3, without Old and with Item.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE Old (x)");
        old.setVersion(2);
        old.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.linearLayoutBottom).getVisibility() == View.VISIBLE);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, db.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Old'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'Item'"));
        db.close();
    }

    @Test
    public void withoutStorageItSaysSoAndFinishes() {
        // mountStorage is not called here, so the activity starts without storage.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.error_no_sdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
