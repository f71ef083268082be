/*
 * Shows a master/detail browser of routes. It starts with SmartRouteFragment in the master pane.
 * When that fragment reports a cursor, it switches to RouteListFragment, and then to a
 * RouteFragment for the chosen route id. On extra-large Honeycomb-or-later screens, the route goes
 * into a separate detail pane that fades in and out instead of replacing the list. A route
 * interaction hands its id to MapActivity and closes this activity. For location, onStart either
 * connects a Play Services client or posts the last known location as
 * Postal.UPDATE_ROUTE_DISTANCES to Postal.sqliteHandler, and onConnected posts it once connected;
 * resolvingError steers which of the two happens.
 */
package com.ixvolia.berkovitsa.ui;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v8.animation.AnimatorCompat;
import android.support.v8.animation.ObjectAnimatorCompat;
import android.support.v8.util.Utils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;
import com.ixvolia.berkovitsa.ui.fragment.RouteFragment;
import com.ixvolia.berkovitsa.ui.fragment.RouteListFragment;
import com.ixvolia.berkovitsa.ui.fragment.SmartRouteFragment;
import com.ixvolia.berkovitsa.ui.fragment.SplashFragment;

public class RouteActivity extends android.support.v7.app.ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SmartRouteFragment.OnFragmentInteractionListener, RouteListFragment.OnFragmentInteractionListener, RouteFragment.OnFragmentInteractionListener {
    private final static String STATE_RESOLVING_ERROR = "resolving_error";

    private final static String TAG = RouteActivity.class.getSimpleName();

    /**
     * Container of the detail pane. Its visibility is the only state addDetailView and
     * removeDetailView test, so each animates only from the opposite state (GONE or VISIBLE).
     */
    private LinearLayout detail;

    /**
     * Assigned in every setUpLocation call, whatever Play Services reports, so requestLastLocation
     * always has the GPS fallback to try.
     */
    private LocationManager locationManager = null;
    /**
     * Stays null when the availability check fails or throws; every use below checks for null
     * first.
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * Set while a Play Services resolution is pending, or after a failure that has no resolution.
     * While it is set, onStart skips connect() and sends message 258 with the fallback location.
     * Only a result for request 999 clears it.
     */
    private boolean resolvingError = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);
        // Title
        setTitle(R.string.menu_route);
        // Views
        detail = (LinearLayout) findViewById(R.id.detail_fragment);
        // Make sure title is shown (just in case)
        ActionBar bar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which treats it as a
        // back press.
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        // Restored before onStart runs, so a recreated activity does not call connect() while a
        // resolution it started is still pending or after a failure that had none.
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        }

        // Set up location services
        setUpLocation();

        // Load Fragment, on the first start only: a recreated activity gets its fragments back
        // from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = SmartRouteFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.add(R.id.master_fragment, fragment);
            // Unlike commit(), this does not throw if the state was already saved; the transaction
            // may then be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }

        Thread.yield();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterLocation in onStop, so the client is connected only while the
        // activity is visible.
        registerLocation();
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations turns off the window transition as this activity leaves
        // the screen.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterLocation();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same request code that onConnectionFailed passes to startResolutionForResult. The
        // flag is cleared whatever the result, so the next onStart tries connect() again. An OK
        // result also reconnects at once.
        if (requestCode == 999) {
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                // Skipping a connecting or connected client avoids a second connect() on top of
                // the one in progress.
                if (googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Routing up through onBackPressed hides the detail pane and pops the master back
                // stack exactly as the back key does; the switch then falls through to super for
                // the return value.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs after connect() succeeds. At that point isConnected() is true, so requestLastLocation
     * reads from the fused provider rather than GPS.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Register current location
        Postal.send(Postal.sqliteHandler, Postal.UPDATE_ROUTE_DISTANCES, requestLastLocation());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Google Play Services connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Acts only while the flag is clear. With a resolution, the flag is set and a dialog is
        // started with request code 999, whose result comes back through onActivityResult. Without
        // one, the flag is set so that later onStart calls skip connect() and post the fallback
        // location.
        if (!resolvingError) {
            if (connectionResult.hasResolution()) {
                // Try to resolve the error
                try {
                    resolvingError = true;
                    connectionResult.startResolutionForResult(RouteActivity.this, 999);
                } catch (Exception e) {
                    Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                    // If starting the resolution throws, connection is tried again straight away;
                    // the flag stays set.
                    googleApiClient.connect();
                }
            } else {
                // No resolution available, only log the error
                Log.e(TAG, "Google Play Services: " + connectionResult.getErrorCode());
                resolvingError = true;
            }
        }
    }

    /**
     * Only a GONE pane is shown. On the UI thread, alpha is first forced to 0 with a zero-length
     * animation, and the pane becomes VISIBLE only when the fade to 1 starts, so it never appears
     * at full opacity before fading.
     */
    private void addDetailView() {
        if (detail != null && detail.getVisibility() == View.GONE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimatorCompat alphaOut = ObjectAnimatorCompat.ofFloat(detail, "alpha", 0);
                    alphaOut.setDuration(0);
                    alphaOut.start();

                    ObjectAnimatorCompat alphaIn = ObjectAnimatorCompat.ofFloat(detail, "alpha", 1);
                    alphaIn.addListener(new AnimatorCompat.AnimatorListener() {
                        @Override
                        public void onAnimationStart(AnimatorCompat animation) {
                            detail.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(AnimatorCompat animation) {
                        }

                        @Override
                        public void onAnimationCancel(AnimatorCompat animation) {
                        }

                        @Override
                        public void onAnimationRepeat(AnimatorCompat animation) {
                        }
                    });
                    alphaIn.start();
                }
            });
        }
    }

    /**
     * Only a VISIBLE pane is hidden. It fades to alpha 0, and only when the fade ends is it set
     * GONE and its RouteFragment removed, so the content stays on screen while it fades.
     */
    private void removeDetailView() {
        if (detail != null && detail.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimatorCompat alphaOut = ObjectAnimatorCompat.ofFloat(detail, "alpha", 0);
                    alphaOut.addListener(new AnimatorCompat.AnimatorListener() {
                        @Override
                        public void onAnimationStart(AnimatorCompat animation) {
                        }

                        @Override
                        public void onAnimationEnd(AnimatorCompat animation) {
                            // The fragment is found by the tag switchFragment gave it, which is
                            // the class's simple name.
                            detail.setVisibility(View.GONE);
                            // Remove detail fragment
                            removeFragment(R.id.detail_fragment, RouteFragment.class.getSimpleName());
                        }

                        @Override
                        public void onAnimationCancel(AnimatorCompat animation) {
                        }

                        @Override
                        public void onAnimationRepeat(AnimatorCompat animation) {
                        }
                    });
                    alphaOut.start();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The fade runs asynchronously after this returns, while super pops the master back stack
        // immediately.
        removeDetailView();
        super.onBackPressed();
    }

    @Override
    public void onSmartRouteFragmentInteraction(Cursor data) {
        // Load Route List
        RouteListFragment currentFragment = RouteListFragment.newInstance();
        // The cursor is handed over through setData rather than fragment arguments.
        currentFragment.setData(data);
        // Two panes only when both checks hold. The detail pane gets SplashFragment as a
        // placeholder until a route is picked from the list.
        if (Utils.hasHoneycomb() && Utils.isXLargeTablet(RouteActivity.this)) {
            switchFragment(R.id.master_fragment, currentFragment);
            switchFragment(R.id.detail_fragment, SplashFragment.newInstance());
            // Show detail section
            addDetailView();
        } else {
            switchFragment(R.id.master_fragment, currentFragment);
        }
    }

    @Override
    public void onRouteListFragmentInteraction(int routeID) {
        // Load Route
        Fragment currentFragment = RouteFragment.newInstance();
        Bundle bundle = new Bundle();
        // The route id travels to RouteFragment as an int argument under the key "routeID".
        bundle.putInt("routeID", routeID);
        currentFragment.setArguments(bundle);
        if (Utils.hasHoneycomb() && Utils.isXLargeTablet(RouteActivity.this)) {
            // switchFragment puts only master changes on the back stack, so routes shown in the
            // detail pane are not stepped through by back.
            switchFragment(R.id.detail_fragment, currentFragment);
        } else {
            switchFragment(R.id.master_fragment, currentFragment);
        }
    }

    @Override
    public void OnRouteFragmentInteraction(Bundle bundle) {
        Intent intent = new Intent(RouteActivity.this, MapActivity.class);
        // Reads "RouteTravelID" with a default of 0, so a bundle without it opens the map with
        // route id 0, and forwards it under "routeID".
        intent.putExtra("routeID", bundle.getInt("RouteTravelID", 0));
        overridePendingTransition(0, 0);
        startActivity(intent);
        // Finishing takes this activity off the task, so back from MapActivity does not return
        // here.
        finish();
    }

    private void setUpLocation() {
        // Starting from INTERNAL_ERROR means an exception in the availability check counts as
        // unavailable and no client is built.
        int status = ConnectionResult.INTERNAL_ERROR;
        try {
            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }

        // Fetched outside the status check so the GPS fallback exists even without Play Services.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (status == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } else {
            String error = "Google Play Services unavailable";
            try {
                // If getErrorString throws, the log keeps the generic message.
                error = GooglePlayServicesUtil.getErrorString(status);
            } catch (Exception e) {
                Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
            }
            Log.e(TAG, "Google Play Services: " + error);
        }
    }

    /**
     * Paired with unregisterLocation in onStop. Without a client, or while the resolving flag is
     * set, message 258 is sent at once with whatever requestLastLocation returns.
     */
    private void registerLocation() {
        if (googleApiClient != null && !resolvingError) {
            googleApiClient.connect();
        } else {
            // Register current location
            Postal.send(Postal.sqliteHandler, Postal.UPDATE_ROUTE_DISTANCES, requestLastLocation());
        }
    }

    /**
     * The client is only disconnected, not released, so the next onStart can connect it again.
     */
    private void unregisterLocation() {
       if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Uses the fused provider while the client is connected, otherwise the last GPS fix. The
     * result is null when neither yields a location or a call throws, and callers pass it to
     * Postal.send unchanged.
     */
    private Location requestLastLocation() {
        Location currentLocation = null;
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                // Check Fused Location Provider
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } else if (locationManager != null) {
                // Fallback to GPS
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
        return currentLocation;
    }

    /**
     * Replaces whatever the container holds and tags the new fragment with its class's simple
     * name, for example "RouteFragment", which removeFragment later looks up. Only master-pane
     * changes join the back stack, so back reverses master navigation one step at a time.
     */
    private void switchFragment(int resource, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(resource, fragment, fragment.getClass().getSimpleName());
        if (resource == R.id.master_fragment) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Looks the fragment up by tag alone; when nothing carries the tag, nothing happens.
     */
    private void removeFragment(int resource, String fragmentTAG) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTAG);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

}
