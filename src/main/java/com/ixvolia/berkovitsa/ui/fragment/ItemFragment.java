/*
 * Shows the details of one item fetched through Postal. The item id, category id, map flag and
 * split mode are read from saved state in onCreateView, then from the fragment arguments in
 * onActivityCreated. setUpUI hides the views the chosen mode does not need, and two requests go
 * out with a FragmentHandler as reply target. The item reply reaches loadData, which fills or
 * hides each field and wires the Map and Check-in buttons to the host's
 * OnFragmentInteractionListener with the reply bundle. The images reply reaches loadImageData.
 * Views must be bound in onCreateView before setUpUI or either loader runs.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v8.util.Mathematical;
import android.text.Html;
import android.text.util.Linkify;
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
import java.util.ArrayList;

/**
 * Display Item data on a large scale
 */
public class ItemFragment extends Fragment
{
    private static final String TAG = ItemFragment.class.getSimpleName();

    /**
     * Host activity set in onAttach; it is null if the host lacks the interface or after onDetach,
     * and then button taps do nothing.
     */
    protected OnFragmentInteractionListener listener;

    private Handler handler;
    private Button buttonMap = null;
    private Button buttonCheckin = null;
    private ImageView imageViewMarker = null;
    private ImageView imageViewItemImage = null;
    private TextView textViewItemType = null;
    private TextView textViewItemTitle = null;
    private TextView textViewItemDescription = null;
    /**
     * Container for the rating label and stars; hidden as a whole when the rating is 0.
     */
    private RelativeLayout relativeLayoutItemRating = null;
    private TextView textViewItemRating = null;
    private ImageView imageViewStar1 = null;
    private ImageView imageViewStar2 = null;
    private ImageView imageViewStar3 = null;
    private ImageView imageViewStar4 = null;
    private ImageView imageViewStar5 = null;
    /**
     * Container for the price label and money icons; hidden as a whole when the price is 0.
     */
    private RelativeLayout relativeLayoutItemPrice = null;
    private TextView textViewItemPrice = null;
    private ImageView imageViewMoney1 = null;
    private ImageView imageViewMoney2 = null;
    private ImageView imageViewMoney3 = null;
    private TextView textViewItemSchedule = null;
    private TextView textViewItemAddress = null;
    private TextView textViewItemGPS = null;
    private TextView textViewItemDistance = null;
    private TextView textViewItemPhone = null;
    private TextView textViewItemURL = null;

    private int id = 0; // ItemID - retrieved on start
    private int category = 0; // CategoryID - retrieved on start
    private boolean map = true; // whether the Map button is shown
    /**
     * Any value other than 1 or 2, including the default 0, leaves every view shown by setUpUI.
     */
    private int split = 0; // split-screen: map=1 or detail=2

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ItemFragment.
     */
    public static ItemFragment newInstance()
    {
        ItemFragment fragment = new ItemFragment();

        return fragment;
    }

    public ItemFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Any exception here is caught; a host that does not implement the interface leaves
            // listener null.
            listener = (OnFragmentInteractionListener) activity;
        }
        catch(Exception e)
        {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        super.onCreateView(inflater, container, savedInstanceState);

        // Restored state is read before inflation so setUpUI below already sees it.
        // onSaveInstanceState writes only itemID and categoryID, so map and split come back as
        // their defaults true and 0 unless the arguments set them later.
        if(savedInstanceState != null)
        {
            id = savedInstanceState.getInt("itemID", 0);
            category = savedInstanceState.getInt("categoryID", 0);
            map = savedInstanceState.getBoolean("map", true);
            split = savedInstanceState.getInt("split", 0);
        }

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_item, container, false);

        buttonMap = (Button) view.findViewById(R.id.buttonItemMap);
        buttonCheckin = (Button) view.findViewById(R.id.buttonCheckIn);
        imageViewMarker = (ImageView) view.findViewById(R.id.imageViewMarker);
        imageViewItemImage = (ImageView) view.findViewById(R.id.imageViewItemImage);
        textViewItemType = (TextView) view.findViewById(R.id.textViewItemType);
        textViewItemTitle = (TextView) view.findViewById(R.id.textViewItemTitle);
        textViewItemDescription = (TextView) view.findViewById(R.id.textViewItemDescription);
        relativeLayoutItemRating = (RelativeLayout) view.findViewById(R.id.relativeLayoutRating);
        textViewItemRating = (TextView) view.findViewById(R.id.textViewItemRating);
        imageViewStar1 = (ImageView) view.findViewById(R.id.imageViewStar1);
        imageViewStar2 = (ImageView) view.findViewById(R.id.imageViewStar2);
        imageViewStar3 = (ImageView) view.findViewById(R.id.imageViewStar3);
        imageViewStar4 = (ImageView) view.findViewById(R.id.imageViewStar4);
        imageViewStar5 = (ImageView) view.findViewById(R.id.imageViewStar5);
        relativeLayoutItemPrice = (RelativeLayout) view.findViewById(R.id.relativeLayoutPrice);
        textViewItemPrice = (TextView) view.findViewById(R.id.textViewItemPrice);
        imageViewMoney1 = (ImageView) view.findViewById(R.id.imageViewMoney1);
        imageViewMoney2 = (ImageView) view.findViewById(R.id.imageViewMoney2);
        imageViewMoney3 = (ImageView) view.findViewById(R.id.imageViewMoney3);
        textViewItemSchedule = (TextView) view.findViewById(R.id.textViewItemSchedule);
        textViewItemAddress = (TextView) view.findViewById(R.id.textViewItemAddress);
        textViewItemGPS = (TextView) view.findViewById(R.id.textViewItemGPS);
        textViewItemDistance = (TextView) view.findViewById(R.id.textViewItemDistance);
        textViewItemPhone = (TextView) view.findViewById(R.id.textViewItemPhone);
        textViewItemURL = (TextView) view.findViewById(R.id.textViewItemURL);

        // First pass of setUpUI, using restored or default fields; it runs again in
        // onActivityCreated after the arguments are read. setUpUI only hides views and adds a
        // layout rule, so the second pass can hide more but never undoes the first.
        setUpUI();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Bundle bundle = null;

        super.onActivityCreated(savedInstanceState);

        // Created before the requests below so their replies have a target.
        handler = new FragmentHandler(this);

        // Arguments override any restored values; missing keys fall back to 0, 0, true and 0.
        bundle = getArguments();

        if(bundle != null)
        {
            id = bundle.getInt("itemID", 0);
            category = bundle.getInt("categoryID", 0);
            map = bundle.getBoolean("map", true);
            split = bundle.getInt("split", 0);
        }

        setUpUI();

        // Two independent requests: the item reply carries a Bundle for loadData and the images
        // reply a bitmap list for loadImageData. Each touches different views, so neither depends
        // on the other having arrived.
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM, id, category);
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEM_IMAGES, id, 0);

        Thread.yield();
    }

    /**
     * Only the two ids are saved; map and split rely on the arguments, which the framework keeps
     * when it recreates the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("itemID", id);
        outState.putInt("categoryID", category);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;
    }

    /**
     * Hides views for the current mode. With map false, the Map button is hidden and Check-in gets
     * ALIGN_PARENT_RIGHT so it moves to the right edge. Split 1 hides every text detail view,
     * leaving the buttons, marker, image and type. Split 2 hides those five instead, leaving the
     * text details.
     */
    private void setUpUI()
    {
        RelativeLayout.LayoutParams params;

        if(!map)
        {
            buttonMap.setVisibility(View.GONE);

            // The params object is changed in place and then set back so the layout applies the
            // new rule.
            params = (RelativeLayout.LayoutParams) buttonCheckin.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonCheckin.setLayoutParams(params);
        }

        if(split == 1)
        {
            textViewItemTitle.setVisibility(View.GONE);
            textViewItemDescription.setVisibility(View.GONE);
            relativeLayoutItemRating.setVisibility(View.GONE);
            textViewItemRating.setVisibility(View.GONE);
            imageViewStar1.setVisibility(View.GONE);
            imageViewStar2.setVisibility(View.GONE);
            imageViewStar3.setVisibility(View.GONE);
            imageViewStar4.setVisibility(View.GONE);
            imageViewStar5.setVisibility(View.GONE);
            relativeLayoutItemPrice.setVisibility(View.GONE);
            textViewItemPrice.setVisibility(View.GONE);
            imageViewMoney1.setVisibility(View.GONE);
            imageViewMoney2.setVisibility(View.GONE);
            imageViewMoney3.setVisibility(View.GONE);
            textViewItemSchedule.setVisibility(View.GONE);
            textViewItemAddress.setVisibility(View.GONE);
            textViewItemGPS.setVisibility(View.GONE);
            textViewItemDistance.setVisibility(View.GONE);
            textViewItemPhone.setVisibility(View.GONE);
            textViewItemURL.setVisibility(View.GONE);
        }
        else if(split == 2)
        {
            buttonMap.setVisibility(View.GONE);
            buttonCheckin.setVisibility(View.GONE);
            imageViewMarker.setVisibility(View.GONE);
            imageViewItemImage.setVisibility(View.GONE);
            textViewItemType.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the detail views from the GET_ITEM reply Bundle; if obj is not a Bundle, the views are
     * left as they are and the buttons get no click listeners. Each field is either shown with a
     * bold label from resources or hidden when it is missing or empty.
     */
    private void loadData(Message message)
    {
        Bundle extra = null;
        Integer rating = 0, price = 0;
        String content = null, url = null;
        // phone and data are final so the anonymous click listeners below can capture them.
        final String phone;
        byte[] bytes = null;
        Float latitude = 0f, longitude = 0f;
        Double distance = 0d;
        final Bundle data;

        if(message.obj instanceof Bundle)
        {
            extra = (Bundle) message.obj;

            // Without marker bytes the default pin drawable is used; decodeByteArray returns null
            // for bytes it cannot decode, which leaves the marker empty.
            bytes = extra.getByteArray("CategoryMarker");
            if(bytes != null)
            {
                imageViewMarker.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            else
            {
                imageViewMarker.setImageResource(R.drawable.ic_gps_pin);
            }

            content = extra.getString("ItemLanguageType");
            // An empty type is made INVISIBLE rather than GONE, so its space in the layout is
            // kept.
            if((content != null) && (content.length() > 0)) textViewItemType.setText(content);
            else textViewItemType.setVisibility(View.INVISIBLE);

            content = extra.getString("ItemLanguageName");
            if((content != null) && (content.length() > 0))
            {
                textViewItemTitle.setText(content);

                // The activity title follows the item name only when a name is present.
                getActivity().setTitle(content);
            }
            else textViewItemTitle.setVisibility(View.GONE);

            content = extra.getString("ItemLanguageDescription");
            if((content != null) && (content.length() > 0)) textViewItemDescription.setText(content);
            else textViewItemDescription.setVisibility(View.GONE);

            // getInt returns 0 for a missing key, so an item without a rating hides the whole
            // rating row.
            rating = extra.getInt("ItemRating");
            if(rating == 0)
            {
                relativeLayoutItemRating.setVisibility(View.GONE);
            }
            else
            {
                textViewItemRating.setText(Html.fromHtml("<b>" + getText(R.string.item_rating) + "</b> "));

                // In split mode 1 the row stays hidden even when a rating exists, keeping what
                // setUpUI chose.
                if(split != 1) relativeLayoutItemRating.setVisibility(View.VISIBLE);

                // Ratings 1 to 10 count half-stars: the number of full stars is rating/2, and an
                // odd rating adds one half star. For example, 7 gives three full stars, a half
                // fourth and an empty fifth. Any other non-zero value shows the label with the
                // star images as the layout set them.
                if(rating == 1)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_half);
                    imageViewStar2.setImageResource(R.drawable.ic_star);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 2)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 3)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_half);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 4)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 5)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_half);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 6)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 7)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_half);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 8)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star);
                }
                else if(rating == 9)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star_half);
                }
                else if(rating == 10)
                {
                    imageViewStar1.setImageResource(R.drawable.ic_star_on);
                    imageViewStar2.setImageResource(R.drawable.ic_star_on);
                    imageViewStar3.setImageResource(R.drawable.ic_star_on);
                    imageViewStar4.setImageResource(R.drawable.ic_star_on);
                    imageViewStar5.setImageResource(R.drawable.ic_star_on);
                }
            }

            price = extra.getInt("ItemPrice");
            // Like the rating, a missing price reads as 0 and hides the whole price row.
            if(price == 0)
            {
                relativeLayoutItemPrice.setVisibility(View.GONE);
            }
            else
            {
                textViewItemPrice.setText(Html.fromHtml("<b>" + getText(R.string.item_price) + "</b> "));

                // In split mode 1 the row stays hidden even when a price exists.
                if(split != 1) relativeLayoutItemPrice.setVisibility(View.VISIBLE);

                // Price 1 to 3 lights that many money icons from the left; for example, 2 lights
                // the first two. Other non-zero values keep the layout's images.
                if(price == 1)
                {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money);
                    imageViewMoney3.setImageResource(R.drawable.ic_money);
                }
                else if(price == 2)
                {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney3.setImageResource(R.drawable.ic_money);
                }
                else if(price == 3)
                {
                    imageViewMoney1.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney2.setImageResource(R.drawable.ic_money_on);
                    imageViewMoney3.setImageResource(R.drawable.ic_money_on);
                }
            }

            content = extra.getString("ItemLanguageSchedule");
            if((content != null) && (content.length() > 0))
            {
                // Html.fromHtml renders the label in bold; the schedule text is parsed as HTML
                // too, so any markup in it is interpreted.
                textViewItemSchedule.setText(Html.fromHtml("<b>" + getText(R.string.item_schedule) +
                                                           "</b> " + content));
            }
            else textViewItemSchedule.setVisibility(View.GONE);

            content = extra.getString("ItemLanguageAddress");
            if((content != null) && (content.length() > 0))
            {
                textViewItemAddress.setText(Html.fromHtml("<b>" + getText(R.string.item_address) +
                                                          "</b> " + content));
            }
            else textViewItemAddress.setVisibility(View.GONE);

            // getFloat returns 0 for missing keys, so a missing coordinate and a coordinate of
            // exactly 0 both hide the GPS line.
            latitude = extra.getFloat("ItemLatitude");
            longitude = extra.getFloat("ItemLongitude");
            if((latitude == null) || (longitude == null) ||
               (latitude == 0f) || (longitude == 0f))
            {
                textViewItemGPS.setVisibility(View.GONE);
            }
            else
            {
                // Coordinates are printed with Java's default float formatting, separated by " :
                // ".
                textViewItemGPS.setText(Html.fromHtml("<b>" + getText(R.string.item_location) +
                                                      "</b> " + latitude + " : " + longitude));
            }

            // A missing key reads as 0 and is still shown in metres.
            distance = extra.getDouble("ItemDistance");
            content = " m";
            if(distance != null)
            {
                // Only distances strictly over 1000 switch to kilometres: 2500 becomes 2.5 km
                // before rounding, while exactly 1000 stays 1000 m.
                if(distance > 1000)
                {
                    distance /= 1000;
                    content = " km";
                }

                distance = Mathematical.RoundTwoDecimals(distance);

                textViewItemDistance.setText(Html.fromHtml("<b>" + getText(R.string.item_distance) +
                                                           "</b> " + distance + content));
            }
            else textViewItemDistance.setVisibility(View.GONE);

            phone = extra.getString("ItemPhone");
            if((phone != null) && (phone.length() > 0))
            {
                textViewItemPhone.setText(Html.fromHtml("<b>" + getText(R.string.item_phone) +
                                                        "</b> " + phone));

                // Linkify makes the number a tappable link. The click listener below also opens
                // the dialer with a tel: URI; ACTION_DIAL fills in the number without placing a
                // call.
                Linkify.addLinks(textViewItemPhone, Linkify.PHONE_NUMBERS);

                textViewItemPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            final Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));
                            // If no app handles the dial intent, startActivity throws; the
                            // exception is only logged.
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                        }
                    }
                });
            }
            else textViewItemPhone.setVisibility(View.GONE);

            url = extra.getString("ItemURL");
            if((url != null) && (url.length() > 0))
            {
                textViewItemURL.setText(Html.fromHtml("<b>" + getText(R.string.item_url) +
                                                      "</b> " + url));

                // Only web URLs are linkified and no click listener is set, so taps are handled by
                // the link Linkify adds.
                Linkify.addLinks(textViewItemURL, Linkify.WEB_URLS);
            }
            else textViewItemURL.setVisibility(View.GONE);

            // Both buttons forward the whole reply bundle to the host, not just selected fields.
            data = extra;

            buttonMap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is checked at click time, so a tap after onDetach does nothing.
                    if(listener != null) listener.OnItemFragmentInteraction(data);
                }
            });
            buttonCheckin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check-in uses the second listener method with the same bundle the Map button
                    // sends.
                    if(listener != null) listener.OnItemFragmentFacebookInteraction(data);
                }
            });
        }
    }

    /**
     * Shows the first bitmap of the GET_ITEM_IMAGES reply; an empty list leaves the image view as
     * laid out. A non-list obj throws ClassCastException and a null obj throws at isEmpty, and
     * FragmentHandler catches and logs both.
     */
    private void loadImageData(Message message)
    {
        ArrayList<Bitmap> images = null;

        images = (ArrayList<Bitmap>) message.obj;

        if(!images.isEmpty()) imageViewItemImage.setImageBitmap(images.get(0));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        public void OnItemFragmentInteraction(Bundle data);
        public void OnItemFragmentFacebookInteraction(Bundle data);
    }

    /**
     * Handle Database replies for this fragment
     */
    private static class FragmentHandler extends Handler
    {
        /**
         * A weak reference means pending replies do not keep a removed fragment alive; once it is
         * cleared, replies are dropped.
         */
        protected WeakReference<ItemFragment> weakReference;

        public FragmentHandler(ItemFragment fragment)
        {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message)
        {
            ItemFragment fragment = weakReference.get();

            if(fragment != null)
            {
                try
                {
                    // Replies are routed by what and any other code is ignored; exceptions from
                    // either loader are logged instead of escaping the Looper.
                    if(message.what == Postal.GET_ITEM) fragment.loadData(message);
                    else if(message.what == Postal.GET_ITEM_IMAGES) fragment.loadImageData(message);
                }
                catch(Exception e)
                {
                    Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                }
            }

            // The base handler is called for every message, whether or not it was routed above.
            super.handleMessage(message);

            Thread.yield();
        }
    }
}
