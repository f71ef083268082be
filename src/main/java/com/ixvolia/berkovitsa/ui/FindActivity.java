/*
 * Hosts the master and detail fragments for categories, item lists and single items, and chooses
 * the first fragment from the intent's "fragment" extra. On start it connects a Google Play
 * Services location client. Once connected, or through the LocationManager GPS fallback when there
 * is no client or a resolution is pending, it posts the last location to Postal.sqliteHandler as
 * UPDATE_ITEM_DISTANCES. Each lifecycle callback is also forwarded to the Facebook
 * UiLifecycleHelper, whose session callback is reused when an item fragment asks to post to the
 * feed.
 */
package com.ixvolia.berkovitsa.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v8.util.Utils;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;
import com.ixvolia.berkovitsa.ui.fragment.CategoryFragment;
import com.ixvolia.berkovitsa.ui.fragment.ItemFragment;
import com.ixvolia.berkovitsa.ui.fragment.ItemListFragment;
import com.ixvolia.berkovitsa.ui.fragment.SplashFragment;

import java.util.List;

import org.json.JSONObject;

public class FindActivity extends ActionBarActivity
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            CategoryFragment.OnFragmentInteractionListener,
            ItemListFragment.OnFragmentInteractionListener,
            ItemFragment.OnFragmentInteractionListener {
    private static final String TAG = FindActivity.class.getSimpleName();

    /**
     * Bundle key that keeps resolvingError across recreation, so a resolution already in progress
     * is not launched a second time.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    private LocationManager locationManager = null;
    private GoogleApiClient googleApiClient = null;
    /**
     * True while a Play Services resolution is pending, or after a failure that has no resolution.
     * While it is set, registerLocation skips connecting and uses the last known GPS location
     * instead.
     */
    private boolean resolvingError = false;

    private Session.StatusCallback callback;
    private UiLifecycleHelper uiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.setPlatformCompatibilityEnabled(true);

        // The same callback is handed to the lifecycle helper and to the session opens in
        // publishOnFacebook. Every state change therefore reaches onSessionStateChange.
        callback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find);
        this.setTitle(R.string.app_name);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The flag is restored here so that registerLocation, which runs in onStart after
        // onCreate, sees it.
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
        }
        setUpLocation();

        // Stays 0 when the intent or the extra is missing, which selects the default branch and
        // calls finish().
        int fragment = 0;
        Bundle bundle = null;

        Intent intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                fragment = bundle.getInt("fragment", 0);
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment newFragment = null;

        FragmentTransaction fragmentTransaction = null;

        // 1 shows categories and 2 shows an item. Any other value, including a missing extra (0),
        // closes the activity. A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) switch (fragment) {
            case 1:
                newFragment = CategoryFragment.newInstance();
                newFragment.setArguments(bundle);

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                fragmentTransaction.add(R.id.master_fragment, newFragment);
                // On Honeycomb or later extra-large tablets, the empty detail pane gets a splash
                // placeholder next to the category list.
                if (Utils.hasHoneycomb() && Utils.isXLargeTablet(this)) {
                    newFragment = SplashFragment.newInstance();
                    fragmentTransaction.add(R.id.detail_fragment, newFragment);
                }
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case 2:
                // On tablets, both panes host an ItemFragment. The split argument tells them
                // apart: 1 for the master pane and 2 for the detail pane.
                if (Utils.hasHoneycomb() && Utils.isXLargeTablet(this)) {
                    LinearLayout layoutDetail = (LinearLayout) findViewById(R.id.detail_fragment);
                    LinearLayout layoutMaster = (LinearLayout) findViewById(R.id.master_fragment);

                    // Width 0 with weight 1.00 on both panes makes each take half of the row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.00f);
                    layoutDetail.setLayoutParams(params);
                    layoutMaster.setLayoutParams(params);

                    // The cast binds before the multiplication, so a 10.6px dimension becomes 10
                    // and then 30. The fraction is dropped before tripling.
                    int vOffset = (int) getResources().getDimension(R.dimen.route_padding) * 3;
                    layoutMaster.setPadding(0, vOffset, 0, 0);

                    // The copy is taken before split=1 is added to bundle. The detail fragment
                    // therefore receives the same extras with split=2 only.
                    Bundle detailBundle = new Bundle(bundle);
                    newFragment = ItemFragment.newInstance();
                    bundle.putInt("split", 1);
                    newFragment.setArguments(bundle);

                    Fragment detailFragment = ItemFragment.newInstance();
                    detailBundle.putInt("split", 2);
                    detailFragment.setArguments(detailBundle);

                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                    fragmentTransaction.add(R.id.master_fragment, newFragment);
                    fragmentTransaction.add(R.id.detail_fragment, detailFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                    // Leaves the switch so the single-pane phone path below is not also added.
                    break;
                }

                newFragment = ItemFragment.newInstance();
                newFragment.setArguments(bundle);

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                fragmentTransaction.add(R.id.master_fragment, newFragment);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            default:
                finish();
                break;
        }

        Thread.yield();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        // Re-reports an already opened or closed session on resume, so state changes made while
        // the activity was paused still reach onSessionStateChange.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        if(uiHelper != null) uiHelper.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the location client tied to
        // visibility.
        registerLocation();
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations suppresses the transition when leaving this activity.
        overridePendingTransition(0, 0);
        if(uiHelper != null) uiHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterLocation();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (uiHelper != null) uiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        if (outBundle != null) {
            outBundle.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
        }
        if (uiHelper != null) uiHelper.onSaveInstanceState(outBundle);
        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) uiHelper.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
        // 999 matches the request code passed to startResolutionForResult in onConnectionFailed.
        // The flag is always cleared, but a reconnect is tried only on RESULT_OK and only when the
        // client is neither connecting nor connected.
        if (requestCode == 999) {
            resolvingError = false;
            if (resultCode == RESULT_OK && googleApiClient != null) {
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like Back, which pops the master back stack built by
                // switchFragment.
                super.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // The fused last location can be null. It is posted unchanged as the message object either
        // way.
        Location location = requestLastLocation();
        Postal.send(Postal.sqliteHandler, Postal.UPDATE_ITEM_DISTANCES, location);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Google Play Services connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While a resolution is already pending, further failures are ignored so only one
        // resolution screen is shown at a time.
        if (resolvingError) {
        } else if (result.hasResolution()) {
            try {
                resolvingError = true;
                result.startResolutionForResult(this, 999);
            } catch (Exception e) {
                // If the resolution cannot be launched, the error is logged and a plain reconnect
                // is tried, with resolvingError still true.
                Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
                googleApiClient.connect();
            }
        } else {
            int connectionResult = result.getErrorCode();
            Log.e(TAG, "Google Play Services: " + connectionResult);
            // With no resolution available, setting the flag makes later onStart calls use the GPS
            // fallback instead of reconnecting.
            resolvingError = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCategoryFragmentInteraction(int categoryID, String categoryName) {
        // A category tap replaces the master pane with that category's item list and pushes the
        // change on the back stack.
        Fragment currentFragment = ItemListFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("categoryID", categoryID);
        bundle.putString("categoryName", categoryName);
        currentFragment.setArguments(bundle);

        switchFragment(R.id.master_fragment, currentFragment);
    }

    @Override
    public void onItemListFragmentInteraction(int itemID, int categoryID) {
        Fragment currentFragment = ItemFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("itemID", itemID);
        bundle.putInt("categoryID", categoryID);
        currentFragment.setArguments(bundle);

        // On tablets the item opens in the detail pane, which switchFragment does not add to the
        // back stack. On phones it replaces the master pane and is pushed.
        if (Utils.hasHoneycomb() && Utils.isXLargeTablet(this)) {
            switchFragment(R.id.detail_fragment, currentFragment);
        } else {
            switchFragment(R.id.master_fragment, currentFragment);
        }
    }

    @Override
    public void OnItemFragmentInteraction(Bundle bundle) {
        // The id is read under "ItemID", defaulting to 0, and forwarded to MapActivity as
        // "itemID". finish() then removes this activity from the task.
        int itemID = bundle.getInt("ItemID", 0);

        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("itemID", itemID);

        overridePendingTransition(0, 0);
        startActivity(intent);

        finish();
    }

    @Override
    public void OnItemFragmentFacebookInteraction(Bundle bundle) {
        publishOnFacebook(bundle);
    }

    private void setUpLocation() {
        // Starting from a non-success value means that an exception from the availability check
        // still leads to the else branch, leaving googleApiClient null.
        int connectionResult = ConnectionResult.INTERNAL_ERROR;
        try {
            connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }

        // Fetched in both branches because requestLastLocation falls back to it whenever the
        // client is absent or not connected.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (connectionResult == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } else {
            String errorString = "Google Play Services unavailable";
            try {
                errorString = GooglePlayServicesUtil.getErrorString(connectionResult);
            } catch (Exception e) {
                Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
            }
            Log.e(TAG, "Google Play Services: " + errorString);
        }
    }

    private void registerLocation() {
        // Connecting leads to onConnected, which sends the distance update. Otherwise the update
        // is sent right away with whatever last known GPS location exists, possibly null.
        if (googleApiClient != null && !resolvingError) {
            googleApiClient.connect();
        } else {
            Location location = requestLastLocation();
            Postal.send(Postal.sqliteHandler, Postal.UPDATE_ITEM_DISTANCES, location);
        }
    }

    private void unregisterLocation() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @SuppressWarnings("ResourceType")
    private Location requestLastLocation() {
        Location requestedLocation = null;

        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                requestedLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } else {
                if (locationManager != null) {
                    requestedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");

        }
        return requestedLocation;
    }

    private void switchFragment(int layout, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The fragment is tagged with its class's simple name, so it can be found with
        // findFragmentByTag. commitAllowingStateLoss lets the commit run even after state has been
        // saved, at the cost of losing it if the activity is restored.
        fragmentTransaction.replace(layout, fragment, fragment.getClass().getSimpleName());
        // Only master-pane changes are pushed, so Back steps through category and list navigation
        // but not through detail-pane swaps.
        if (layout == R.id.master_fragment) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only logs the change. Session handling itself is left to the SDK and the lifecycle
        // helper.
        if (state != null && state.isOpened()) {
            Log.i(TAG, "Log in...");
        } else if (state != null && state.isClosed()) {
            Log.i(TAG, "Log out...");
        }
    }

    /**
     * Returns true once the feed post is dispatched, not when it succeeds. It returns false only
     * if opening the session or checking permissions throws, or if the session is null. The
     * outcome of the post is shown later as a toast from the request callback.
     */
    private boolean publishOnFacebook(Bundle bundle) {
        Session session = Session.getActiveSession();
        // With no active session, or with one already opened or closed, openActiveSession is
        // called with UI allowed. A session in any other state is opened for reading with the
        // shared callback.
        if (session == null || session.isOpened() || session.isClosed()) {
            try {
                session = Session.openActiveSession(this, true, callback);
            } catch(Exception e) {
                Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
                return false;
            }
        } else {
            try {
                Session.OpenRequest openRequest = new Session.OpenRequest(this);
                openRequest.setCallback(callback);
                session.openForRead(openRequest);
            } catch(Exception e) {
                Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
                return false;
            }
        }

        if (session == null) {
            return false;
        }

        try {
            List<String> permissions = session.getPermissions();
            // publish_actions is requested only when it is missing from the current grants. The
            // code then continues to build and send the post.
            if (!permissions.contains("publish_actions")) {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, "publish_actions");
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        } catch(Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
            return false;
        }

        String itemName = bundle.getString("ItemLanguageName");
        String itemDescription = bundle.getString("ItemLanguageDescription");
        String itemType = bundle.getString("ItemLanguageType");
        String itemURL = bundle.getString("ItemURL");
        String itemAddress = bundle.getString("ItemLanguageAddress");
        // getFloat returns 0.0f for a missing key, so absent coordinates become 0, 0.
        Float itemLatitude = bundle.getFloat("ItemLatitude");
        Float itemLongitude = bundle.getFloat("ItemLongitude");

        // A fixed place id that is attached to every post.
        String itemPlaceID = "109515479067681";

        String strText = getString(R.string.facebook_visit);

        try {
            // replaceAll treats "name" as a regular expression and the replacement text as a
            // pattern in which $ and \ are special. A null name throws, is caught, and leaves the
            // placeholder in the text.
            strText = strText.replaceAll("name", itemName);
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }

        try {
            strText = strText.replaceAll("address", itemAddress);
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }

        Bundle postParams = new Bundle();
        postParams.putString("name", itemName);
        postParams.putString("caption", itemType);
        postParams.putString("description", itemDescription);
        postParams.putString("place", itemPlaceID);
        postParams.putString("link", itemURL);
        postParams.putString("message", strText);

        try {
            JSONObject jsonLocation = new JSONObject();
            // Coordinates are sent as a JSON string with latitude and longitude keys. If building
            // it throws, the post goes out without coordinates.
            jsonLocation.put("latitude", (double) itemLatitude);
            jsonLocation.put("longitude", (double) itemLongitude);
            postParams.putString("coordinates", jsonLocation.toString());
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }

        Request.Callback requestCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {

                // Starts from the error text and switches to the success text only when the
                // returned JSON has an "id". If that lookup throws, the SDK's error message
                // replaces the default when one is present.
                String strResponse = getString(R.string.facebook_checkin_error);
                if (response != null) {

                    GraphObject graphObject = response.getGraphObject();
                    if (graphObject != null) {

                        JSONObject jsonObject = graphObject.getInnerJSONObject();
                        try {
                            jsonObject.getString("id");
                            strResponse = getString(R.string.facebook_checkin_ok);
                        } catch(Exception e) {
                            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");

                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                strResponse = error.getErrorMessage();
                            }
                        }

                    }
                }

                Toast.makeText(FindActivity.this, strResponse, Toast.LENGTH_LONG).show();
            }
        };

        // The POST to me/feed runs on a RequestAsyncTask, so this method returns before the
        // response arrives.
        Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, requestCallback);
        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();

        return true;
    }

}
