/*
 * Checks that the database thread still answers after the application's onLowMemory call. The test
 * writes a region and its description in language 1 and closes its own connection. It then
 * triggers low memory and asks for the region info, expecting exactly that description as the one
 * reply on the main looper.
 */
package com.ixvolia.berkovitsa;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvolia.berkovitsa.manager.Postal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BerkovitsaApplicationTest {

    @Test
    public void lowMemoryTightensTheDatabaseWhichStaysUsable() {
        SQLiteDatabase db = startApp();
        insert(db, "Region", "RegionID", 1);
        insert(db, "RegionLanguage", "LanguageID", 1, "RegionID", 1, "RegionLanguageDescription", "A town under the Balkan");
        // The test's own connection is closed before the app's database thread reads the rows.
        db.close();
        List<Object> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.obj);
            }
        };

        RuntimeEnvironment.getApplication().onLowMemory();
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_REGION_INFO);
        // Drives the main looper until one reply has landed, or fails after ten seconds.
        waitFor(() -> replies.size() == 1);
        assertEquals("A town under the Balkan", replies.get(0));
    }
}
