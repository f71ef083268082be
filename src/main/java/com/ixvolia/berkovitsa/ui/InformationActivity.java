/*
 * Shows a region's text and a cycling set of bitmaps, with a row of dot views marking which bitmap
 * is on screen. onCreate sends two requests through Postal to the SQLite handler and names this
 * activity's handler as the reply target. Replies reach ActivityHandler.handleMessage on the main
 * thread, which hands them to loadData or loadImages. The selected index is shared by the timer
 * runnable, buttonClick and refreshPoints. Each advance wraps to zero and calls refreshPoints,
 * which re-arms the five-second timer, so the slideshow keeps cycling until onDestroy removes the
 * pending callback.
 */
package com.ixvolia.berkovitsa.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the region description and a slideshow of images with one indicator dot per image. Both
 * are requested in onCreate through Postal as messages 260 and 261 and arrive later through
 * ActivityHandler.
 */
public class InformationActivity extends ActionBarActivity {
	private static final String TAG = InformationActivity.class.getSimpleName();
	private TextView textViewRegionDescription;
	private LinearLayout linearLayoutScrollInformation;
	private ImageView imageViewInformation;
	private ArrayList<Bitmap> images;
	/**
	 * Index into images of the bitmap shown and of the dot drawn as selected; it wraps to 0 once
	 * it reaches images.size(), so with 3 images it runs 0, 1, 2, 0.
	 */
	private int selected;
	/**
	 * Timer step that advances selected by one; refreshPoints posts it again on every call, so the
	 * cycle continues.
	 */
	private Runnable run;
	/**
	 * Assigned before either request is sent, because Postal needs it as the reply target and
	 * refreshPoints posts run on it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		setTitle(R.string.menu_information);
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// initialize view
		this.textViewRegionDescription = (TextView) findViewById(R.id.textViewRegionDescription);
		this.imageViewInformation = (ImageView) findViewById(R.id.imageViewInformation);
		this.linearLayoutScrollInformation = (LinearLayout) findViewById(R.id.linearLayoutScrollInformation);
		// Starts empty rather than null so the size checks in run and buttonClick work before
		// loadImages replaces it.
		this.images = new ArrayList<Bitmap>();
		this.selected = 0;
		handler = new ActivityHandler(this);
		Postal.send(handler, Postal.sqliteHandler, Postal.GET_REGION_INFO);
		Postal.send(handler, Postal.sqliteHandler, Postal.GET_REGION_IMAGES);
		// With an empty list, selected becomes 1, which is >= 0, so it resets to 0 and the index
		// stays 0.
		run = new Runnable() {
			@Override
			public void run() {
				selected++;
				if (selected >= images.size()) {
					selected = 0;
				}
				refreshPoints();
			}
		};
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
		// Removing run stops the five-second step from firing and re-posting itself after the
		// screen is destroyed.
		if (handler != null) {
			handler.removeCallbacks(run);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow behaves like the back key.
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

	/**
	 * Tapping the image or the dot row advances exactly like the timer, and refreshPoints restarts
	 * the five-second countdown from the tap.
	 */
	public void buttonClick(View view) {
		switch (view.getId()) {
			case R.id.imageViewInformation:
			case R.id.linearLayoutScrollInformation: {
				selected++;
				if (selected >= images.size()) {
					selected = 0;
				}
				refreshPoints();
				break;
			}
			default: {
				break;
			}
		}
	}

	private void loadData(final Message msg) {
		String data = null;
		try {
			// A non-String obj makes the cast throw; the error is logged and data stays null,
			// which leaves the text view empty.
			data = (String) msg.obj;
		} catch (Exception e) {
			Log.e(InformationActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
		}
		textViewRegionDescription.setText(data);
	}

	@SuppressWarnings("unchecked")
	private void loadImages(final Message msg) {
		try {
			// If obj is not an ArrayList the earlier list is kept; if obj is null, images becomes
			// null and is replaced by an empty list below.
			images = (ArrayList<Bitmap>) msg.obj;
		} catch (Exception e) {
			Log.e(InformationActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
		}
		if (images == null) {
			images = new ArrayList<Bitmap>();
		}
		refreshPoints();
	}

	private void refreshPoints() {
		// Removing before posting keeps a single queued run, whichever of timer, tap or load
		// called this.
		handler.removeCallbacks(run);
		handler.postDelayed(run, 1000 * 5);
		try {
			// On an empty list get(0) throws; the exception is logged, the image is left
			// unchanged, and the dot row is still rebuilt with no dots.
			imageViewInformation.setImageBitmap(images.get(selected));
		} catch (Exception e) {
			Log.e(InformationActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
		}
		// The dot row is rebuilt from scratch on every call, one padded wrapper per image; with 3
		// images and selected 1 it shows plain, selected, plain.
		linearLayoutScrollInformation.removeAllViews();
		for (int index = 0; index < images.size(); index++) {
			LinearLayout linearLayoutPoint = new LinearLayout(this);
			linearLayoutPoint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayoutPoint.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutPoint.setPadding(10, 10, 10, 10);

			ImageView imageViewPoint = new ImageView(this);
			imageViewPoint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (index == selected) {
				imageViewPoint.setImageResource(R.drawable.ic_point_selected);
			} else {
				imageViewPoint.setImageResource(R.drawable.ic_point);
			}

			linearLayoutPoint.addView(imageViewPoint);

			linearLayoutScrollInformation.addView(linearLayoutPoint);
		}
	}

	/**
	 * Static and holding only a weak reference, so queued replies do not keep a finished activity
	 * in memory; once the activity is gone, replies are dropped.
	 */
	private static class ActivityHandler extends Handler {
		protected WeakReference<InformationActivity> weakReference;

		public ActivityHandler(final InformationActivity activity) {
			weakReference = new WeakReference<InformationActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			InformationActivity activity = weakReference.get();
			if (activity != null) {
				// Messages with any other what value are ignored.
				try {
					if (msg.what == Postal.GET_REGION_INFO) {
						activity.loadData(msg);
					} else if (msg.what == Postal.GET_REGION_IMAGES) {
						activity.loadImages(msg);
					}
				} catch (Exception e) {
					Log.e(InformationActivity.TAG, e != null ? e.getMessage() : "Unidentified Error");
				}
			}
			super.handleMessage(msg);
			Thread.yield();
		}
	}
}
