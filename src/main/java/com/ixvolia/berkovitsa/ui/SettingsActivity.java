/*
 * Shows the app's settings for language, map choice and credits. On extra-large Honeycomb-or-later
 * screens they appear as headers that open two preference fragments; elsewhere they appear as a
 * single screen. Both layouts attach the same static listeners. A list change sets the preference
 * summary to the chosen entry's label, and a language change also posts Postal.LANGUAGE to the
 * static handler, which refreshes the application's language and restarts this activity. The
 * credits dialog is built in onCreate and kept in a static field so the static click listener,
 * used by both the simple screen and AboutPreferenceFragment, can show it.
 */
package com.ixvolia.berkovitsa.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v8.util.Utils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    private final static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Replaced in each onCreate, so a language change is delivered to the most recently created
     * instance. It holds that instance only through a weak reference.
     */
    private static Handler handler;

    /**
     * Static so the static creditsListener can reach it from either layout.
     */
    private static AlertDialog creditsDialog;

    /**
     * Compares old and new values ignoring case. For example, "en" to "EN" is no change and
     * returns false, so nothing is stored or sent. On a real change, the summary becomes the entry
     * label at the new value's index (none if the value is not listed), LANGUAGE is posted, and
     * true lets the new value be persisted.
     */
    private static Preference.OnPreferenceChangeListener languageListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean changed = false;
            ListPreference list = (ListPreference) preference;
            String oldValue = list.getValue();
            String newId = newValue.toString();
            if (!oldValue.equalsIgnoreCase(newId)) {
                int index = list.findIndexOfValue(newId);
                preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
                Postal.send(handler, Postal.LANGUAGE);
                changed = true;
            }
            return changed;
        }
    };

    /**
     * Same comparison and summary update as languageListener, but it posts no message, so a map
     * change takes effect without a restart.
     */
    private static Preference.OnPreferenceChangeListener mapListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean changed = false;
            ListPreference list = (ListPreference) preference;
            String oldValue = list.getValue();
            String newId = newValue.toString();
            if (!oldValue.equalsIgnoreCase(newId)) {
                int index = list.findIndexOfValue(newId);
                preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
                changed = true;
            }
            return changed;
        }
    };

    /**
     * Returning true marks the click as handled.
     */
    private static Preference.OnPreferenceClickListener creditsListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            creditsDialog.show();
            return true;
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.ic_background);
        setTitle(R.string.action_settings);

        // getActionBar exists only from Honeycomb, hence the guard and the @TargetApi annotation.
        if (Utils.hasHoneycomb()) {
            ActionBar bar = getActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
        }

        handler = new ActivityHandler(SettingsActivity.this);

        // Credits
        setUpCredits();

        Thread.yield();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static dialog would keep this activity alive once it is gone. A newer instance,
        // started before this one is destroyed, keeps its own.
        if (creditsDialog != null && creditsDialog.getOwnerActivity() == this) creditsDialog = null;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In multi-pane mode this adds nothing; the headers from onBuildHeaders fill the screen
        // instead.
        setupSimplePreferencesScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves exactly like the back key here.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onIsMultiPane() {
        // True only when the screen is extra-large and the version is Honeycomb or later, because
        // isSimplePreferences is false only in that case.
        return Utils.isXLargeTablet(this) && !isSimplePreferences(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In simple mode the list stays empty, so the single screen built in onPostCreate is all
        // that shows.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Only the two fragments that pref_headers names may be opened from a header.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);
    }

    private static boolean isSimplePreferences(Context context) {
        // Simple unless both conditions hold. For example, an extra-large screen before Honeycomb
        // still gets the single screen.
        return !Utils.hasHoneycomb() || !Utils.isXLargeTablet(context);
    }

    private void setupSimplePreferencesScreen() {
        if (isSimplePreferences(SettingsActivity.this)) {
            // Both resources are added to one screen, so the general and about preferences appear
            // together.
            addPreferencesFromResource(R.xml.pref_general_simple);
            addPreferencesFromResource(R.xml.pref_about_simple);

            // Language
            ListPreference language_list = (ListPreference) findPreference("language_list");
            ListPreference map_list = (ListPreference) findPreference("map_list");
            Preference credits = findPreference("credits");

            language_list.setOnPreferenceChangeListener(languageListener);
            map_list.setOnPreferenceChangeListener(mapListener);

            credits.setOnPreferenceClickListener(creditsListener);

            SharedPreferences prefs;
            int index;

            prefs = PreferenceManager.getDefaultSharedPreferences(language_list.getContext());
            // The summary starts from the stored value; a value not among the entry values gives
            // index -1 and no summary.
            index = language_list.findIndexOfValue(prefs.getString(language_list.getKey(), ""));
            language_list.setSummary(index >= 0 ? language_list.getEntries()[index] : null);

            prefs = PreferenceManager.getDefaultSharedPreferences(map_list.getContext());
            index = map_list.findIndexOfValue(prefs.getString(map_list.getKey(), ""));
            map_list.setSummary(index >= 0 ? map_list.getEntries()[index] : null);
        }
    }

    private void setUpCredits() {
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_credits, null);
        // App Version
        try {
            TextView textViewAppVersion = (TextView) v.findViewById(R.id.textViewAppVersion);
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version name is appended to the app name; if the lookup fails, the error is
            // logged and the view keeps its layout text.
            textViewAppVersion.setText(getText(R.string.app_name) + " " + pInfo.versionName);
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
        // Copyright
        TextView textViewCopyrightMaps = (TextView) v.findViewById(R.id.textViewCopyrightMaps);
        // Each occurrence of the two names is wrapped in an anchor, and Html.fromHtml turns the
        // result into styled text. replaceAll takes a regex, so these plain words match literally.
        // LinkMovementMethod makes the anchors clickable.
        textViewCopyrightMaps.setText(Html.fromHtml(getString(R.string.copyright_map)
                        .replaceAll("OpenStreetMap", "<a href=\"http://www.openstreetmap.com/\">OpenStreetMap</a>")
                        .replaceAll("CC BY-SA", "<a href=\"https://creativecommons.org/licenses/by-sa/2.0/\">CC BY-SA</a>")
        ));
        textViewCopyrightMaps.setMovementMethod(LinkMovementMethod.getInstance());
        TextView textViewCopyright = (TextView) v.findViewById(R.id.textViewCopyright);
        textViewCopyright.setText(Html.fromHtml(getString(R.string.copyright)
                        .replaceAll("Example Company", "<a href=\"http://www.company.example/\">Example Company</a>")
        ));
        textViewCopyright.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        creditsDialog = builder.create();
        // Recording the owner lets onDestroy drop the static reference only when it belongs to the
        // instance being destroyed.
        creditsDialog.setOwnerActivity(this);
        // With outside touches ignored, the dialog closes only through its OK button or the back
        // key.
        creditsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * After the application resources are updated, the same intent is relaunched and this instance
     * finished, so every screen is inflated again in the new language; RESULT_OK tells the caller
     * the change happened.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateLanguage(Message m) {
        // Update the application resources for the new language
        BerkovitsaApplication.updateLanguage(getApplicationContext());
        // Restart Activity when Language is changed
        setResult(Activity.RESULT_OK);
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        finish();
    }

    /**
     * Messages that arrive after the activity has been collected are dropped, and an exception
     * thrown while handling one is logged rather than propagated.
     */
    private static class ActivityHandler extends Handler {
        protected WeakReference<SettingsActivity> weakReference;

        public ActivityHandler(SettingsActivity main) {
            weakReference = new WeakReference<SettingsActivity>(main);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsActivity main = weakReference.get();
            if (main != null) {
                try {
                    switch (msg.what) {
                        case Postal.LANGUAGE:
                            main.updateLanguage(msg);
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                }
            }
            super.handleMessage(msg);
            Thread.yield();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            ListPreference language_list = (ListPreference) findPreference("language_list");
            ListPreference map_list = (ListPreference) findPreference("map_list");

            language_list.setOnPreferenceChangeListener(languageListener);
            map_list.setOnPreferenceChangeListener(mapListener);

            SharedPreferences prefs;
            int index;

            prefs = PreferenceManager.getDefaultSharedPreferences(language_list.getContext());
            index = language_list.findIndexOfValue(prefs.getString(language_list.getKey(), ""));
            language_list.setSummary(index >= 0 ? language_list.getEntries()[index] : null);

            prefs = PreferenceManager.getDefaultSharedPreferences(map_list.getContext());
            index = map_list.findIndexOfValue(prefs.getString(map_list.getKey(), ""));
            map_list.setSummary(index >= 0 ? map_list.getEntries()[index] : null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);

            Preference credits = findPreference("credits");
            credits.setOnPreferenceClickListener(creditsListener);
        }
    }
}
