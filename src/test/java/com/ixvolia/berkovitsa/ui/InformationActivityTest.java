/*
 * Checks that the information screen shows the region description in the current language and a
 * slideshow of the region's images with one dot per image. One region is written with two language
 * rows and three single-colour images. The slideshow is then advanced by tapping the image,
 * tapping the dots and letting the timer run, and after each step the selected dot and the image
 * shown are checked.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.insert;
import static com.ixvolia.berkovitsa.TestSupport.png;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    /** Index of the selected dot, which must be the only one. */
    private static int selectedDot(ViewGroup dots) {
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = (ImageView) ((ViewGroup) dots.getChildAt(i)).getChildAt(0);
            int resource = shadowOf(dot.getDrawable()).getCreatedFromResId();
            if (resource == R.drawable.ic_point_selected) {
                assertEquals(-1, selected);
                selected = i;
            } else {
                assertEquals(R.drawable.ic_point, resource);
            }
        }
        return selected;
    }

    @Test
    public void theRegionTextInTheCurrentLanguageAndASlideshowWithADotPerImage() {
        SQLiteDatabase db = startApp();
        insert(db, "Region", "RegionID", 1, "RegionLatitudeCenter", 43.237, "RegionLongitudeCenter", 23.125);
        insert(db, "RegionLanguage", "LanguageID", 1, "RegionID", 1, "RegionLanguageName", "Berkovitsa", "RegionLanguageDescription", "A town under the Balkan");
        insert(db, "RegionLanguage", "LanguageID", 2, "RegionID", 1, "RegionLanguageName", "Берковица", "RegionLanguageDescription", "Град под Балкана");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int color : colors) {
            insert(db, "RegionImage", "RegionID", 1, "RegionImageData", png(color));
        }
        db.close();

        // Set before the activity is built, so the description expected is the one from the
        // language 2 row.
        BerkovitsaApplication.languageID = 2;
        InformationActivity activity = Robolectric.buildActivity(InformationActivity.class).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.textViewRegionDescription);
        ImageView image = (ImageView) activity.findViewById(R.id.imageViewInformation);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.linearLayoutScrollInformation);
        waitFor(() -> dots.getChildCount() == 3);

        assertEquals("Град под Балкана", text.getText().toString());
        // Expected dot index per step; after the third image the timer wraps back to index 0.
        int[] shown = {0, 1, 2, 0};
        for (int step = 0; step < shown.length; step++) {
            assertEquals(shown[step], selectedDot(dots));
            // Each image's colour matches its index in colors, so the top-left pixel shows which
            // image is on screen.
            assertEquals(colors[shown[step]], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
            // A tap on the image, a tap on the dots, then the 5 second timer each move on.
            if (step == 0) image.performClick();
            else if (step == 1) dots.performClick();
            else if (step == 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }
}
