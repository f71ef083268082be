/*
 * Start screen that makes sure the content and map SQLite files under BerkovitsaApplication.PATH
 * are current, then starts the app's managers and opens the other screens from its buttons.
 * onCreate stores display metrics on the application class. setUpDatabases then version-checks
 * each database and collects the names that need copying. CopyDatabaseTask copies those off the
 * main thread, calls Postal.startManagers and reports whether SQLiteManager has a non-null
 * database. onPostExecute hides the loading view on success, or finishes the managers, deletes
 * both files and closes on failure. lastLanguage, recorded when settings opens, is compared in
 * onActivityResult to restart the screen after a language change.
 */
package com.ixvolia.berkovitsa.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v8.database.SupportDatabaseUtils;
import android.support.v8.os.AsyncTaskCompat;
import android.support.v8.util.Storage;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;
import com.ixvolia.berkovitsa.manager.SQLiteManager;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private RelativeLayout relativeLayoutLoading;
	private LinearLayout linearLayoutBottom;
	/**
	 * Kept so onDestroy can cancel a copy that is still running.
	 */
	private CopyDatabaseTask task;
	/**
	 * Language preference read just before settings opens; it is only set on that path, which is
	 * why onActivityResult reads it only for request code 1.
	 */
	private String lastLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.app_name);
		// initialize ui
		setUpUI();
		// set up databases and managers
		setUpDatabases();
		Thread.yield();
	}

	@Override
	protected void onPause() {
		// disable animation
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			// cancel(true) lets the task see isCancelled, which makes doInBackground skip starting
			// the managers.
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the settings screen from buttonClick; when the stored language differs
		// from lastLanguage (default "en"), a fresh MainActivity is started and this one finished,
		// and otherwise nothing changes.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// refresh activity if language is altered
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (!lastLanguage.equalsIgnoreCase(sharedPreferences.getString("language_list", "en"))) {
				overridePendingTransition(0, 0);
				this.startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		switch (item.getItemId()) {
			case android.R.id.home: {
				super.onBackPressed();
				break;
			}
			default: {
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving the start screen shuts down the managers that the copy task started.
		Postal.finishManagers(this.getSupportFragmentManager(), this.getApplicationContext());
		Thread.yield();
		super.onBackPressed();
	}

	public void buttonClick(View view) {
		Intent intent;
		switch (view.getId()) {
			case R.id.textViewRoutes: {
				intent = new Intent(this, RouteActivity.class);
				intent.putExtra("fragment", 1);
				break;
			}
			case R.id.textViewCategories: {
				intent = new Intent(this, FindActivity.class);
				intent.putExtra("fragment", 1);
				break;
			}
			case R.id.textViewMap: {
				intent = new Intent(this, MapActivity.class);
				break;
			}
			case R.id.textViewInfo: {
				intent = new Intent(this, InformationActivity.class);
				break;
			}
			// Settings is started for a result with code 1 and returns early, because the shared
			// startActivity at the end is only for the plain screens.
			case R.id.imageButtonSettings: {
				intent = new Intent(this, SettingsActivity.class);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				lastLanguage = sharedPreferences.getString("language_list", "en");
				this.startActivityForResult(intent, 1);
				return;
			}
			default: {
				// Any other view returns here, so intent is always assigned before the
				// startActivity call.
				return;
			}
		}
		this.startActivity(intent);
	}

	private void setUpUI() {
		relativeLayoutLoading = (RelativeLayout) findViewById(R.id.relativeLayoutLoading);
		linearLayoutBottom = (LinearLayout) findViewById(R.id.linearLayoutBottom);

		// The shared static metrics are filled here, before any other screen can open.
		BerkovitsaApplication.displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(BerkovitsaApplication.displayMetrics);
	}

	private void setUpDatabases() {
		// If the directory cannot be ensured, the user is told there is no SD card, the path is
		// deleted and the activity finishes without starting the task.
		if (!Storage.assertDirectory(BerkovitsaApplication.PATH)) {
			Toast.makeText(this, R.string.error_no_sdcard, Toast.LENGTH_LONG).show();
			Storage.deleteFile(BerkovitsaApplication.PATH);
			finish();
		} else {
			// check for databases
			ArrayList<String> list = new ArrayList<String>();
			// Each database whose file fails the check against its expected version is queued for
			// copying; if only the map file is outdated, list holds just the map name.
			if (!SupportDatabaseUtils.checkDatabase(BerkovitsaApplication.PATH
					+ SQLiteManager.CONTENT_DATABASE_NAME, SQLiteManager.CONTENT_DATABASE_VERSION)) {
				list.add(SQLiteManager.CONTENT_DATABASE_NAME);
			}
			if (!SupportDatabaseUtils.checkDatabase(
					BerkovitsaApplication.PATH + SQLiteManager.MAP_DATABASE_NAME, SQLiteManager.MAP_DATABASE_VERSION)) {
				list.add(SQLiteManager.MAP_DATABASE_NAME);
			}
			// The loading view appears only when something must be copied; with an empty list the
			// task still runs so the managers get started.
			if (!list.isEmpty()) {
				showLoadingUI();
			}
			// copy databases if needed and initialize all important managers
			task = new CopyDatabaseTask();
			task.execute(list.toArray(new String[list.size()]));
		}
	}

	private void dismissLoadingUI() {
		relativeLayoutLoading.setVisibility(View.GONE);
		linearLayoutBottom.setVisibility(View.VISIBLE);
	}

	private void showLoadingUI() {
		linearLayoutBottom.setVisibility(View.GONE);
		relativeLayoutLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * Ready means both the SQLiteManager instance and its database are non-null; any exception
	 * while fetching them counts as not ready.
	 */
	private boolean checkManager() {
		boolean ready = false;
		try {
			SQLiteManager manager = SQLiteManager.getInstance(getSupportFragmentManager(),
					getApplicationContext());
			if (manager != null && manager.getDatabase() != null) {
				ready = true;
			}
		} catch (Exception e) {
			Log.e(MainActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
			ready = false;
		}
		return ready;
	}

	private class CopyDatabaseTask extends AsyncTaskCompat<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(final String... databases) {
			boolean ready = false;
			// Each queued file is deleted before its asset copy is written to the same path.
			for (String database : databases) {
				// copy database
				Storage.deleteFile(BerkovitsaApplication.PATH + database);
				SupportDatabaseUtils.copyDatabaseFromAssets(MainActivity.this, database,
						BerkovitsaApplication.PATH);
			}
			// Managers are started on the background thread, and only when the task has not been
			// cancelled.
			if (!isCancelled()) {
				// start all important managers
				Postal.startManagers(MainActivity.this.getSupportFragmentManager(), MainActivity.this.getApplicationContext());
				ready = checkManager();
			}
			return ready;
		}

		@Override
		protected void onCancelled(final Boolean result) {
			// finish all important managers
			Postal.finishManagers(MainActivity.this.getSupportFragmentManager(), MainActivity.this.getApplicationContext());
			Storage.deleteFile(BerkovitsaApplication.PATH + SQLiteManager.CONTENT_DATABASE_NAME);
			Storage.deleteFile(BerkovitsaApplication.PATH + SQLiteManager.MAP_DATABASE_NAME);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null result would throw on unboxing; that exception is logged and the code falls
			// through to dismissing the loading view.
			try {
				if (!result) {
					Toast.makeText(MainActivity.this, R.string.error_init, Toast.LENGTH_LONG).show();
					// onCancelled is called directly to reuse its cleanup, which finishes the
					// managers and deletes both database files before the activity closes.
					onCancelled(result);
					MainActivity.this.finish();
					return;
				}
			} catch (Exception e) {
				Log.e(MainActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
			}
			Thread.yield();
			MainActivity.this.dismissLoadingUI();
		}
	}
}
