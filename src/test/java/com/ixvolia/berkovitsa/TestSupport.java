package com.ixvolia.berkovitsa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.ixvolia.berkovitsa.manager.Postal;
import com.ixvolia.berkovitsa.manager.SQLiteManager;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Host set-up shared by the tests: a mounted card, the database thread, and waiting for replies. */
public final class TestSupport {
    private TestSupport() {}

    /** A device with a card, and a fresh guide folder on it. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(BerkovitsaApplication.PATH);
        folder.mkdirs();
        new File(folder, SQLiteManager.CONTENT_DATABASE_NAME).delete();
        new File(folder, SQLiteManager.MAP_DATABASE_NAME).delete();
        BerkovitsaApplication.languageID = 1;
    }

    /** Starts the database thread as MainActivity does, and returns its database for test data. */
    public static SQLiteDatabase startDatabase(FragmentActivity activity) {
        Postal.startManagers(activity.getSupportFragmentManager(), activity.getApplicationContext());
        return SQLiteManager.getInstance(activity.getSupportFragmentManager(), activity.getApplicationContext()).getDatabase();
    }

    /** Runs the main looper until the condition holds, as replies come from the database thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
