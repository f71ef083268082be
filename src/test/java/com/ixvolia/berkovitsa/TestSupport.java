package com.ixvolia.berkovitsa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.ixvolia.berkovitsa.manager.SQLiteManager;
import com.ixvolia.berkovitsa.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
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

    /**
     * Starts the app as a user does, on a device with a card, until its menu shows; the database
     * thread then answers. Returns the guide's database for the test's own data.
     */
    public static SQLiteDatabase startApp() {
        mountStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.linearLayoutBottom).getVisibility() == View.VISIBLE);
        return SQLiteDatabase.openDatabase(BerkovitsaApplication.PATH + SQLiteManager.CONTENT_DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** A small PNG of one colour, as the database keeps its images. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Inserts a row of column, value pairs into table. */
    public static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value == null) values.putNull((String) pairs[i]);
            else if (value instanceof byte[]) values.put((String) pairs[i], (byte[]) value);
            else if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else if (value instanceof Double) values.put((String) pairs[i], (Double) value);
            else values.put((String) pairs[i], value.toString());
        }
        db.insertOrThrow(table, null, values);
    }

    /** The GPS fix that LocationManager reports, as Play Services is absent on this host. */
    public static void setGpsFix(double latitude, double longitude) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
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
