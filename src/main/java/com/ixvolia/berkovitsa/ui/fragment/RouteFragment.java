/*
 * Shows the details of one route: type, title, description, rating stars, price icons, transport,
 * duration and length. onCreateView looks up each view into fields. onActivityCreated then asks
 * Postal for the route by its id, with a FragmentHandler as reply target. The reply Bundle reaches
 * loadData, which fills or hides each view. The route id comes from the fragment arguments, falls
 * back to the saved state, and is saved again for recreation; the map button hands the whole route
 * Bundle to the host activity.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;

public class RouteFragment extends Fragment {
    private final static String TAG = RouteFragment.class.getSimpleName();
    /**
     * Set in onAttach when the host activity implements the interface; the map button reports
     * nothing while it is null.
     */
    protected OnFragmentInteractionListener listener;
    private Handler handler;
    /**
     * Route id used for the GET_ROUTE request. It is read from saved state in onCreateView,
     * replaced by the arguments in onActivityCreated when they exist, and written back in
     * onSaveInstanceState.
     */
    private int id;

    // Create the variable for each view
    private Button buttonMap = null;
    private TextView textViewRouteType = null, textViewRouteTitle = null, textViewRouteDescription = null;
    private RelativeLayout relativeLayoutRouteRating = null;
    private TextView textViewRouteRating = null;
    /**
     * The five star images show a rating from 1 to 10 in half-star steps.
     */
    private ImageView imageViewStar1 = null, imageViewStar2 = null, imageViewStar3 = null, imageViewStar4 = null, imageViewStar5 = null;
    private RelativeLayout relativeLayoutRoutePrice = null;
    private TextView textViewRoutePrice = null;
    /**
     * The three money images show a price level from 1 to 3.
     */
    private ImageView imageViewMoney1 = null, imageViewMoney2 = null, imageViewMoney3 = null;
    private TextView textViewRouteTransport = null, textViewRouteDuration = null, textViewRouteLength = null;

    /**
     * Takes no arguments, so callers supply the id themselves through setArguments under the key
     * routeID.
     */
    public static RouteFragment newInstance() {
        RouteFragment fragment = new RouteFragment();

        return fragment;
    }

    public RouteFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The saved id is only a fallback; onActivityCreated overwrites it whenever the fragment
        // has arguments.
        if (savedInstanceState != null)
            id = savedInstanceState.getInt("routeID", 0);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_route, container, false);

        // loadData relies on these fields being set, and its request is only sent from
        // onActivityCreated, which runs after this method.
        buttonMap = (Button) view.findViewById(R.id.buttonRouteMap);

        textViewRouteType = (TextView) view.findViewById(R.id.textViewRouteType);
        textViewRouteTitle = (TextView) view.findViewById(R.id.textViewRouteTitle);
        textViewRouteDescription = (TextView) view.findViewById(R.id.textViewRouteDescription);

        relativeLayoutRouteRating = (RelativeLayout) view.findViewById(R.id.relativeLayoutRating);
        textViewRouteRating = (TextView) view.findViewById(R.id.textViewRouteRating);
        imageViewStar1 = (ImageView) view.findViewById(R.id.imageViewStar1);
        imageViewStar2 = (ImageView) view.findViewById(R.id.imageViewStar2);
        imageViewStar3 = (ImageView) view.findViewById(R.id.imageViewStar3);
        imageViewStar4 = (ImageView) view.findViewById(R.id.imageViewStar4);
        imageViewStar5 = (ImageView) view.findViewById(R.id.imageViewStar5);

        relativeLayoutRoutePrice = (RelativeLayout) view.findViewById(R.id.relativeLayoutPrice);
        textViewRoutePrice = (TextView) view.findViewById(R.id.textViewRoutePrice);
        imageViewMoney1 = (ImageView) view.findViewById(R.id.imageViewMoney1);
        imageViewMoney2 = (ImageView) view.findViewById(R.id.imageViewMoney2);
        imageViewMoney3 = (ImageView) view.findViewById(R.id.imageViewMoney3);

        textViewRouteTransport = (TextView) view.findViewById(R.id.textViewRouteTransport);
        textViewRouteDuration = (TextView) view.findViewById(R.id.textViewRouteDuration);
        textViewRouteLength = (TextView) view.findViewById(R.id.textViewRouteLength);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the handler for call back after load Data
        handler = new FragmentHandler(this);

        // Get Fragment Properties
        Bundle extras = getArguments();
        // Arguments win over saved state; with neither, id keeps its default of 0.
        if (extras != null)
            id = extras.getInt("routeID", 0);

        // Load Data by Id
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ROUTE, id, 0);

        // Progress Happy
        Thread.yield();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Lets onCreateView restore the id when the recreated fragment has no arguments.
        savedInstanceState.putInt("routeID", id);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so a tap on the map button after detach does nothing.
        listener = null;
    }

    private void loadData(Message msg) {
        // A reply object that is not a Bundle leaves every view as inflated.
        if (msg.obj instanceof Bundle) {
            final Bundle data = (Bundle) msg.obj;

            // Text values are shown when non-empty. An empty or missing type is made INVISIBLE and
            // keeps its space, while an empty title or description is GONE.
            String routeLanguageType = data.getString("RouteLanguageType");
            if (routeLanguageType != null && routeLanguageType.length() > 0)
                textViewRouteType.setText(routeLanguageType);
            else
                textViewRouteType.setVisibility(View.INVISIBLE);

            String routeLanguageName = data.getString("RouteLanguageName");
            if (routeLanguageName != null && routeLanguageName.length() > 0) {
                textViewRouteTitle.setText(routeLanguageName);
                // The route name also becomes the activity title.
                getActivity().setTitle(routeLanguageName);
            } else
                textViewRouteTitle.setVisibility(View.GONE);

            String routeLanguageDescription = data.getString("RouteLanguageDescription");
            if (routeLanguageDescription != null && routeLanguageDescription.length() > 0)
                textViewRouteDescription.setText(routeLanguageDescription);
            else
                textViewRouteDescription.setVisibility(View.GONE);

            // Bundle.getInt returns 0 for a missing key, so a route without a rating hides the
            // whole rating row.
            Integer routeRating = data.getInt("RouteRating");
            if (routeRating == 0)
                relativeLayoutRouteRating.setVisibility(View.GONE);
            else {
                // Only the bold label goes into the text view; the star images carry the value.
                textViewRouteRating.setText(Html.fromHtml("<b>" + getText(R.string.item_rating) + "</b> "));
                relativeLayoutRouteRating.setVisibility(View.VISIBLE);
                // The rating counts half stars: n gives n/2 full stars, plus one half star when n
                // is odd. For example, 7 gives three ic_star_on, a half star fourth and an empty
                // fifth. A value above 10 or below 0 shows the row but leaves the stars as
                // inflated.
                if (routeRating == 1) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_half);
                    imageViewStar2.setImageResource(R.drawable.ic_star);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 2) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 3) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_half);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 4) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 5) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_half);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 6) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 7) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_half);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 8) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                } else if (routeRating == 9) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star_half);
                } else if (routeRating == 10) {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star_on);
                }
            }

            // As with the rating, a missing or 0 price hides the row. Levels 1 to 3 light that
            // many money images starting with the first; e.g. 2 lights the first two. Any other
            // value leaves the images as inflated.
            Integer routePrice = data.getInt("RoutePrice");
            if (routePrice == 0)
                relativeLayoutRoutePrice.setVisibility(View.GONE);
            else {
                relativeLayoutRoutePrice.setVisibility(View.VISIBLE);
                textViewRoutePrice.setText(Html.fromHtml("<b>" + getText(R.string.item_price) + "</b> "));
                if (routePrice == 1) {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money);
                    imageViewMoney3.setImageResource(R.drawable.ic_money);
                } else if (routePrice == 2) {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney3.setImageResource(R.drawable.ic_money);
                } else if (routePrice == 3) {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney3.setImageResource(R.drawable.ic_money_on);
                }
            }

            // getInt gives 0 for a missing key. A value of 1 shows the walk text, 2 the bike text,
            // and every other value, 0 included, the car text.
            Integer routeTravelTransport = data.getInt("RouteTravelTransport");
            if (routeTravelTransport != null) {
                String string = null;
                switch (routeTravelTransport) {
                    case 1:
                        string = getString(R.string.route_walk);
                        break;
                    case 2:
                        string = getString(R.string.route_bike);
                        break;
                    default:
                        string = getString(R.string.route_car);
                        break;
                }
                // Html.fromHtml makes the label bold, and the transport text follows it after a
                // space.
                textViewRouteTransport.setText(Html.fromHtml("<b>" + getText(R.string.item_transport) + "</b> " + string));
            } else
                textViewRouteTransport.setVisibility(View.GONE);

            // getFloat gives 0.0 for a missing key. The value is written in Java's float-to-string
            // form; e.g. 12.5 shows as the bold duration label, then "12.5", then the minutes
            // text.
            Float routeTravelDuration = data.getFloat("RouteTravelDuration");
            if (routeTravelDuration != null)
                textViewRouteDuration.setText(Html.fromHtml("<b>" + getText(R.string.item_duration) + "</b> " + routeTravelDuration + " " + getString(R.string.route_minutes)));
            else
                textViewRouteDuration.setVisibility(View.GONE);

            // Laid out like the duration, with a kilometres suffix instead; e.g. 3.0 shows as
            // "3.0" followed by the kilometres text.
            Float routeTravelLength = data.getFloat("RouteTravelLength");
            if (routeTravelLength != null)
                textViewRouteLength.setText(Html.fromHtml("<b>" + getText(R.string.item_length) + "</b> " + routeTravelLength + " " + getString(R.string.route_kilometers)));
            else
                textViewRouteLength.setVisibility(View.GONE);

            // The listener captures the whole Bundle, so the host receives every route field, not
            // only those shown.
            buttonMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.OnRouteFragmentInteraction(data);
                    }

                }
            });
        }
    }

    /**
     * Implemented by the host activity to receive the route Bundle when the map button is tapped.
     */
    public interface OnFragmentInteractionListener {
        public void OnRouteFragmentInteraction(Bundle data);
    }

    /**
     * This Class is a static class, and the Handler is referencing to a weak reference of the caller
     * object!
     */
    private static class FragmentHandler extends Handler {
        /**
         * Weak, so a message still queued does not keep a finished fragment in memory.
         */
        protected WeakReference<RouteFragment> weakReference;

        public FragmentHandler(RouteFragment fragment) {
            // Hold the fragment only through a WeakReference
            weakReference = new WeakReference<RouteFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, and the message is then dropped.
            RouteFragment fragment = weakReference.get();
            if (fragment != null) {
                {
                    try {
                        // Only GET_ROUTE replies are shown; other what values are ignored.
                        if (msg.what == Postal.GET_ROUTE)
                            fragment.loadData(msg);
                    } catch (Exception e) {
                        // Errors while filling the views are logged and not rethrown.
                        Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
                    }
                }
            }
            super.handleMessage(msg);
            Thread.yield();
        }
    }
}
