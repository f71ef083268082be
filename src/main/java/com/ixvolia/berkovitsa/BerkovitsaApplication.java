/*
 * Holds app-wide constants and static state, and applies the language chosen in the default shared
 * preferences to the app's resources. onCreate applies that language at startup, and
 * updateLanguage can be called again with any context. updateLanguage also sets languageID, a
 * public static that other code can read. onLowMemory sends a message through Postal and then
 * requests a garbage collection.
 */
package com.ixvolia.berkovitsa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.ixvolia.berkovitsa.manager.Postal;

import java.io.File;
import java.util.Locale;

public class BerkovitsaApplication extends Application {

    /**
     * Built once when the class loads; it ends with a separator so a file name can be appended
     * directly.
     */
    public static final String PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "BerkovitsaGodech" + File.separator;
    public static final int TIMEOUT = 1000;

    public static final String ARG_FRAGMENT = "fragment";
    public static final String ARG_ITEM = "itemID";
    public static final String ARG_ROUTE = "routeID";
    public static final String ARG_CATEGORY = "categoryID";
    public static final String ARG_CATEGORY_NAME = "categoryName";
    public static final String ARG_MAP = "map";
    public static final String ARG_SPLIT = "split";

    /**
     * Starts null. The adapters read its densityDpi when they scale icons on screens that are not
     * extra-large, so it must be assigned before any such row is bound.
     */
    public static DisplayMetrics displayMetrics = null;

    /**
     * 1 unless the preferred language is "bg", ignoring case, in which case it is 2; see
     * updateLanguage.
     */
    public static int languageID = 1;

    @Override
    public void onCreate() {
        updateLanguage(getApplicationContext());

        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // ask the database handler to release its resources
        Postal.send(Postal.sqliteHandler, Postal.TIGHTEN);

        // Only a request; the runtime may ignore it.
        System.gc();
    }

    public static void updateLanguage(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                Resources resources = context.getResources();
                if (resources != null) {
                    Configuration config = resources.getConfiguration();
                    if (config != null) {
                        String lang = prefs.getString("language_list", "en");

                        if (lang.equalsIgnoreCase("bg")) {
                            languageID = 2;
                        } else {
                            languageID = 1;
                        }

                        // The configuration is rewritten only when the languages differ, ignoring
                        // case. For example, a stored "BG" with a current "bg" locale sets
                        // languageID to 2 but leaves the configuration alone.
                        if (!lang.equalsIgnoreCase(config.locale.getLanguage())) {
                            Locale locale = new Locale(lang);
                            Locale.setDefault(locale);
                            config.locale = locale;
                            resources.updateConfiguration(config, resources.getDisplayMetrics());
                        }
                    }
                }
            }
        }
    }

}
