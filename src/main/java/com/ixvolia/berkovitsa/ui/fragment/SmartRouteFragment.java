/*
 * Lets the user pick a language type, a transport mode and a duration band, and hands the matching
 * route cursor to the hosting activity. After the activity is created it builds a FragmentHandler
 * and posts a GET_ROUTES_PARAMS request through Postal. The reply comes back to that handler,
 * which calls loadData, and loadData builds the type buttons with addRow. Pressing the route
 * button posts a GET_ROUTES_BY_PARAMS query, and its reply reaches passRoute, which gives the
 * cursor to the listener or shows a toast. The three choices live in the fields type, transport
 * and duration, and they are saved in the instance state and restored across rotation.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v8.widget.SupportButton;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * All three user choices are plain fields that the click methods and the button listeners change,
 * and no other method writes them.
 */
public class SmartRouteFragment extends Fragment {

    private static final String TAG = SmartRouteFragment.class.getSimpleName();
    /**
     * Assigned only in onActivityCreated, so it is null before that callback runs, and both
     * outgoing requests use it as the reply target.
     */
    private Handler handler;
    /**
     * Holds the host activity cast in onAttach, and stays null if the host does not implement the
     * interface, in which case passRoute falls back to the toast.
     */
    private OnFragmentInteractionListener listener;
    private LinearLayout linearLayoutType;
    private SupportButton buttonRouteTransportWalk, buttonRouteTransportBike, buttonRouteTransportCar,
            buttonRouteTimeFast, buttonRouteTimeSlow, buttonRoute;
    private Typeface robotoRegular, robotoLight;
    /**
     * Stays null until a type button is clicked, a saved value is restored, or loadData defaults
     * it to the first type received.
     */
    private String type = null;
    /**
     * Set to 1 for walk, 2 for bike or 3 for car by the clickTransport methods, and sent as an int
     * in the query bundle.
     */
    private int transport = 1;
    /**
     * Only ever "<=240" (fast) or ">240" (slow), as set by clickTimeFast and clickTimeSlow.
     */
    private String duration = "<=240";

    public static SmartRouteFragment newInstance() {
        SmartRouteFragment fragment = new SmartRouteFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is only logged and not rethrown, so the fragment still attaches
            // with a null listener.
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // restore data after rotation
        if (savedInstanceState != null) {
            // Restored before setUpUI runs so that the initial highlighting reflects the saved
            // choices. A missing transport key falls back to walk (1).
            type = savedInstanceState.getString("RouteLanguageType");
            transport = savedInstanceState.getInt("RouteTravelTransport", 1);
            duration = savedInstanceState.getString("RouteTravelDuration");
        }
        // set layout
        View view = inflater.inflate(R.layout.fragment_smart_route, container, false);
        // set up UI
        setUpUI(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set title of action bar
        getActivity().setTitle(R.string.menu_route);
        // set handler!
        handler = new FragmentHandler(this);
        // load language types
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ROUTES_PARAMS);
        // Only a hint to the scheduler and gives no guarantee that the database thread handles the
        // request first.
        Thread.yield();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means any route reply that arrives after detaching is not passed
        // to the old activity.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save data for rotation
        outState.putString("RouteLanguageType", type);
        outState.putInt("RouteTravelTransport", transport);
        outState.putString("RouteTravelDuration", duration);
    }

    //-- PRIVATE

    private void setUpUI(View view) {
        linearLayoutType = (LinearLayout) view.findViewById(R.id.linearLayoutType);
        buttonRouteTransportWalk = (SupportButton) view.findViewById(R.id.buttonRouteTransportWalk);
        buttonRouteTransportBike = (SupportButton) view.findViewById(R.id.buttonRouteTransportBike);
        buttonRouteTransportCar = (SupportButton) view.findViewById(R.id.buttonRouteTransportCar);
        buttonRouteTimeFast = (SupportButton) view.findViewById(R.id.buttonRouteTimeFast);
        buttonRouteTimeSlow = (SupportButton) view.findViewById(R.id.buttonRouteTimeSlow);
        buttonRoute = (SupportButton) view.findViewById(R.id.buttonRoute);
        // The typefaces must be loaded before the click methods below run, because each of them
        // applies these fonts.
        robotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");
        robotoLight = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        // set listeners
        //-- transport
        if (transport == 2) {
            clickTransportBike();
        } else if (transport == 3) {
            clickTransportCar();
        } else {
            clickTransportWalk();
        }
        buttonRouteTransportWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTransportWalk();
            }
        });
        buttonRouteTransportBike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTransportBike();
            }
        });
        buttonRouteTransportCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTransportCar();
            }
        });
        //-- time
        if (duration.equalsIgnoreCase("<=240")) {
            clickTimeFast();
        } else {
            clickTimeSlow();
        }
        buttonRouteTimeFast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimeFast();
            }
        });
        buttonRouteTimeSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimeSlow();
            }
        });
        //-- button
        buttonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pass data to database
                Bundle data = new Bundle();
                // The query bundle reuses the same keys and field values as the saved instance
                // state.
                data.putString("RouteLanguageType", type);
                data.putInt("RouteTravelTransport", transport);
                data.putString("RouteTravelDuration", duration);
                // Sends this fragment's handler to the database handler ahead of the query, so the
                // reply lands in passRoute.
                Postal.send(handler, Postal.sqliteHandler, Postal.HANDLER); // before next query
                Postal.send(Postal.sqliteHandler, Postal.GET_ROUTES_BY_PARAMS, data); // query
            }
        });
    }

    // work with TRANSPORT

    protected void clickTransportWalk() {
        // Each click method stores its value, gives its own button the highlight drawable with a
        // bold face, and resets the others to the plain green background with a normal face.
        transport = 1;
        buttonRouteTransportWalk.setBackgroundResource(R.drawable.ic_button_background);
        buttonRouteTransportWalk.setTypeface(robotoRegular, Typeface.BOLD);
        buttonRouteTransportBike.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportBike.setTypeface(robotoLight, Typeface.NORMAL);
        buttonRouteTransportCar.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportCar.setTypeface(robotoLight, Typeface.NORMAL);
    }

    protected void clickTransportBike() {
        transport = 2;
        buttonRouteTransportWalk.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportWalk.setTypeface(robotoRegular, Typeface.NORMAL);
        buttonRouteTransportBike.setBackgroundResource(R.drawable.ic_button_background);
        buttonRouteTransportBike.setTypeface(robotoLight, Typeface.BOLD);
        buttonRouteTransportCar.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportCar.setTypeface(robotoLight, Typeface.NORMAL);
    }

    protected void clickTransportCar() {
        transport = 3;
        buttonRouteTransportWalk.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportWalk.setTypeface(robotoRegular, Typeface.NORMAL);
        buttonRouteTransportBike.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTransportBike.setTypeface(robotoLight, Typeface.NORMAL);
        buttonRouteTransportCar.setBackgroundResource(R.drawable.ic_button_background);
        buttonRouteTransportCar.setTypeface(robotoLight, Typeface.BOLD);
    }

    // work with TIME

    protected void clickTimeFast() {
        // The duration string is passed unchanged to the database query as the duration condition.
        duration = "<=240";
        buttonRouteTimeFast.setBackgroundResource(R.drawable.ic_button_background);
        buttonRouteTimeFast.setTypeface(robotoRegular, Typeface.BOLD);
        buttonRouteTimeSlow.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTimeSlow.setTypeface(robotoLight, Typeface.NORMAL);
    }

    protected void clickTimeSlow() {
        duration = ">240";
        buttonRouteTimeFast.setBackgroundColor(getResources().getColor(R.color.color_green_action_bar));
        buttonRouteTimeFast.setTypeface(robotoLight, Typeface.NORMAL);
        buttonRouteTimeSlow.setBackgroundResource(R.drawable.ic_button_background);
        buttonRouteTimeSlow.setTypeface(robotoRegular, Typeface.BOLD);
    }

    /**
     * Lays the given strings out as buttons in horizontal rows of at most three under
     * linearLayoutType, highlights the one equal to select ignoring case, and returns the buttons
     * in input order. A null select highlights none.
     */
    private ArrayList<SupportButton> addRow(ArrayList<String> array, String select) {
        // ArrayList for return
        ArrayList<SupportButton> buttonList = new ArrayList<>();
        // get config
        Resources resources = getResources();
        float textSize = resources.getDimension(R.dimen.route_text_button_size);
        int margin = (int) resources.getDimension(R.dimen.route_margin);
        int padding = (int) resources.getDimension(R.dimen.route_padding);
        // set array
        int count = 3;
        LinearLayout linearLayout = null;
        // Each row gets weight 3 and each button weight 1 with equal margins, so a full row splits
        // evenly into three.
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        TableRow.LayoutParams param = new TableRow.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        param.setMargins(margin, margin, margin, margin);
        for (String data : array) {
            // The counter starts at 3, so the first string opens a row. For example, seven strings
            // give rows of 3, 3 and 1 buttons.
            if (count == 3) {
                linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(params);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayoutType.addView(linearLayout); // new row of up to three buttons
                count = 0;
            }
            //-- create button
            SupportButton button = new SupportButton(getActivity());
            button.setLayoutParams(param);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setMaxLines(1);
            button.setText(data);
            button.setTextColor(getResources().getColor(R.color.color_white));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // This marks the previously chosen type, for example one restored after rotation, as
            // selected when the buttons are built.
            if (data.equalsIgnoreCase(select)) {
                button.setBackgroundResource(R.drawable.ic_button_background);
                button.setTypeface(robotoRegular, Typeface.BOLD);
            } else {
                button.setBackgroundColor(resources.getColor(R.color.color_green_action_bar));
                button.setTypeface(robotoLight, Typeface.NORMAL);
            }
            buttonList.add(button);
            count++;
            linearLayout.addView(button);
        }
        // set buttons
        for (final SupportButton button : buttonList) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SupportButton thisButton = null;
                    try {
                        thisButton = (SupportButton) v;
                        // The button's visible text becomes the selected type, so the label shown
                        // is exactly what the query receives.
                        type = (String) thisButton.getText(); // change type
                    } catch (Exception ignore) {
                    }
                    // Only the clicked button is highlighted and all others in this group are
                    // reset, keeping a single visible selection.
                    for (SupportButton button : buttonList) {
                        if (button.equals(thisButton)) {
                            button.setBackgroundResource(R.drawable.ic_button_background);
                            button.setTypeface(robotoRegular, Typeface.BOLD);
                        } else {
                            button.setBackgroundColor(resources.getColor(R.color.color_green_action_bar));
                            button.setTypeface(robotoLight, Typeface.NORMAL);
                        }
                    }
                }
            });
        }
        // return
        return buttonList;
    }

    //-- get data

    private void loadData(Message msg) {
        Bundle data = null;
        try {
            // A failed cast is only logged, which leaves data null so the block below is skipped.
            data = (Bundle) msg.obj;
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
        if ((data != null) && !data.isEmpty()) {
            // The reply bundle carries the list of type names under "RouteLanguageType", and any
            // current type is highlighted as the rows are built.
            ArrayList<SupportButton> typeButtonList = addRow(data.getStringArrayList("RouteLanguageType"), type);
            if (!typeButtonList.isEmpty()) {
                // On a first load with no choice yet, the first button becomes the selection, so
                // the route query is sent with a non-null type.
                if (type == null) {
                    SupportButton button = typeButtonList.get(0);
                    type = (String) button.getText();
                    button.setBackgroundResource(R.drawable.ic_button_background);
                    button.setTypeface(robotoRegular, Typeface.BOLD);
                }
            }
        }
    }

    private void passRoute(Message msg) {
        Cursor data = null;
        try {
            data = (Cursor) msg.obj;
        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
        // set
        if ((listener != null) && (data != null) && data.getCount() > 0) {
            listener.onSmartRouteFragmentInteraction(data);
        } else {
            Toast.makeText(getActivity(), R.string.item_none, Toast.LENGTH_SHORT).show();
            try {
                // If data is null, this close throws and the exception is swallowed, so an empty
                // or missing reply only shows the toast.
                data.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Implemented by the hosting activity to receive the cursor of the found route.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives a cursor with at least one row. The fragment does not close it after this call.
         */
        public void onSmartRouteFragmentInteraction(Cursor data);
    }

    //-- FRAGMENT HANDLER CLASS

    private static class FragmentHandler extends Handler {

        /**
         * A weak reference lets the fragment be collected even while database replies are still
         * queued for this handler.
         */
        protected WeakReference<SmartRouteFragment> weakReference;

        public FragmentHandler(SmartRouteFragment fragment) {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has already been collected, the reply is dropped without any action.
            SmartRouteFragment fragment = weakReference.get();
            if (fragment != null) {
                try {
                    // The reply is routed by its what code. Codes other than these two are
                    // ignored.
                    if (msg.what == Postal.GET_ROUTES_PARAMS) {
                        fragment.loadData(msg);
                    } else if (msg.what == Postal.GET_ROUTES_BY_PARAMS) {
                        fragment.passRoute(msg);
                    }
                } catch (Exception e) {
                    // Exceptions from loadData or passRoute are logged here instead of propagating
                    // out of handleMessage.
                    Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                }
            }
            super.handleMessage(msg);
            Thread.yield();
        }
    }

}
