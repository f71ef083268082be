/*
 * Static checks on the running device: whether the platform level is at least Honeycomb, and
 * whether the screen's size class is extra large or above.
 */
package android.support.v8.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Utils {
    private Utils() {}

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
