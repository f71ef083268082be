package android.support.v8.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for database files shipped in the assets.
 */
public class SupportDatabaseUtils {
    private static final String TAG = SupportDatabaseUtils.class.getSimpleName();

    private SupportDatabaseUtils() {}

    /**
     * True when the file at path opens as an SQLite database whose user version is version.
     */
    public static boolean checkDatabase(String path, int version) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return db.getVersion() == version;
        } catch (Exception e) {
            return false;
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * Copies the asset name into folder under the same name. True when the copy was written.
     */
    public static boolean copyDatabaseFromAssets(Context context, String name, String folder) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(folder + name);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
            try { if (out != null) out.close(); } catch (Exception e) {}
        }
    }

    /**
     * The value as a quoted SQL string literal; null stays null.
     */
    public static String sqlEscapeString(String value) {
        return value != null ? DatabaseUtils.sqlEscapeString(value) : null;
    }
}
