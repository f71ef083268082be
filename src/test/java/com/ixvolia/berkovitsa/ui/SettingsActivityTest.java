/*
 * Robolectric tests for the settings screen: changing the language, changing the map tile source,
 * opening the credits dialog, and the header layout on extra-large screens. Choices go through
 * choose, which calls the preference's change listener as its dialog would and stores the value
 * only when the listener accepts it. The language test also drives the main menu, handing its
 * settings request to the settings activity and feeding the settings result back to the menu.
 */
package com.ixvolia.berkovitsa.ui;

import static com.ixvolia.berkovitsa.TestSupport.mountStorage;
import static com.ixvolia.berkovitsa.TestSupport.startApp;
import static com.ixvolia.berkovitsa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** What ListPreference does when an entry is picked in its dialog. */
    private static void choose(SettingsActivity activity, String key, String value) {
        // setValue runs only on a true return, so a rejected choice leaves the stored value
        // unchanged.
        ListPreference list = (ListPreference) activity.findPreference(key);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) list.setValue(value);
    }

    @Test
    public void choosingBulgarianStoresItAnswersInLanguageTwoAndRestartsSettingsThenTheMenu() {
        mountStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.linearLayoutBottom).getVisibility() == android.view.View.VISIBLE);
        main.findViewById(R.id.imageButtonSettings).performClick();
        // The started intent is passed on as it is, so the settings activity sees the same request
        // the menu sent.
        Intent request = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();

        // Choosing English is expected to keep settings open, unlike the Bulgarian choice below.
        choose(settings, "language_list", "en");
        waitFor(() -> true);
        assertFalse(settings.isFinishing());

        // Bulgarian is expected to be stored under language_list, set languageID to 2, show its
        // entry as the summary, restart SettingsActivity and return RESULT_OK.
        choose(settings, "language_list", "bg");
        waitFor(settings::isFinishing);
        assertEquals("bg", PreferenceManager.getDefaultSharedPreferences(settings).getString("language_list", null));
        assertEquals(2, BerkovitsaApplication.languageID);
        assertEquals("Bulgarian", settings.findPreference("language_list").getSummary().toString());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The menu is expected to answer request code 1 with RESULT_OK by starting MainActivity
        // again and finishing.
        shadowOf(main).callOnActivityResult(1, Activity.RESULT_OK, null);
        waitFor(main::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMapSettingShowsItsEntryAndTheMapUsesItsTileSource() {
        startApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary shows the entry text for the stored value, so the value CycleMap reads
        // OpenCycleMap.
        assertEquals("OpenStreetMap", settings.findPreference("map_list").getSummary().toString());

        choose(settings, "map_list", "CycleMap");
        assertEquals("OpenCycleMap", settings.findPreference("map_list").getSummary().toString());
        assertFalse(settings.isFinishing());

        // A MapActivity built after the choice is expected to use the stored source; the last
        // TilesOverlay among its overlays must allow zoom up to 17.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        TilesOverlay tiles = null;
        for (Overlay overlay : ((org.osmdroid.views.MapView) map.findViewById(R.id.mapView)).getOverlays()) {
            if (overlay instanceof TilesOverlay) tiles = (TilesOverlay) overlay;
        }
        assertEquals(17, tiles.getMaximumZoomLevel());
    }

    @Test
    public void creditsShowTheVersionAndLinkTheMapsLicenceAndTheCompany() {
        startApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference credits = settings.findPreference("credits");
        ListAdapter items = settings.getListView().getAdapter();
        // Preferences are clicked through their list row, so the loop finds the adapter position
        // holding the credits preference and clicks there.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == credits) settings.getListView().performItemClick(null, i, items.getItemId(i));
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals("Berkovitsa 1.0", ((TextView) dialog.findViewById(R.id.textViewAppVersion)).getText().toString());
        URLSpan[] maps = links((TextView) dialog.findViewById(R.id.textViewCopyrightMaps));
        assertEquals("http://www.openstreetmap.com/", maps[0].getURL());
        assertEquals("https://creativecommons.org/licenses/by-sa/2.0/", maps[1].getURL());
        assertEquals("http://www.company.example/", links((TextView) dialog.findViewById(R.id.textViewCopyright))[0].getURL());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onAnExtraLargeScreenTheHeadersOpenTheirSettings() {
        startApp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // On xlarge the settings start with headers, and the general page is expected to appear as
        // a GeneralPreferenceFragment.
        waitFor(() -> findGeneral(settings) != null);
    }

    /**
     * Returns the first GeneralPreferenceFragment among the activity's framework fragments, or
     * null while there is none, so the wait's condition stays false.
     */
    private static android.app.Fragment findGeneral(SettingsActivity settings) {
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsActivity.GeneralPreferenceFragment) return fragment;
        }
        return null;
    }

    /**
     * The view's text must be Spanned; every URLSpan over its whole length is returned.
     */
    private static URLSpan[] links(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), URLSpan.class);
    }
}
