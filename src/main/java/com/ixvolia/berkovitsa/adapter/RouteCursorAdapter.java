/*
 * Binds rows of a route list from a cursor: a localized name, a travel duration and a travel
 * length, each read by column name. Duration and length are wrapped in localized label and unit
 * strings. A missing column hides its view, and any exception is logged.
 */
package com.ixvolia.berkovitsa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvolia.berkovitsa.R;

public class RouteCursorAdapter extends CursorAdapter {

    private static final String TAG = RouteCursorAdapter.class.getSimpleName();

    /**
     * Flags 0 mean no content observer and no auto-requery, so the list changes only when the
     * cursor is swapped.
     */
    public RouteCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.route, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            TextView textViewMainName = (TextView) view.findViewById(R.id.textViewItemName);
            TextView textViewMainDuration = (TextView) view.findViewById(R.id.textViewItemDuration);
            TextView textViewMainLength = (TextView) view.findViewById(R.id.textViewItemLength);

            int indexName = cursor.getColumnIndex("RouteLanguageName");
            int indexDuration = cursor.getColumnIndex("RouteTravelDuration");
            int indexLength = cursor.getColumnIndex("RouteTravelLength");

            // A missing column hides the view with INVISIBLE, keeping its space in the layout.
            if (indexName >= 0) {
                String routeLanguageName = cursor.getString(indexName);

                textViewMainName.setVisibility(View.VISIBLE);
                textViewMainName.setText(routeLanguageName);
            } else {
                textViewMainName.setVisibility(View.INVISIBLE);
            }

            if (indexDuration >= 0) {
                // Read as a string, so the number appears as stored. For example, a stored 45
                // gives the item_duration label, a space, 45, a space and the route_minutes unit;
                // a null value is joined in as the text null.
                String routeDuration = cursor.getString(indexDuration);

                textViewMainDuration.setVisibility(View.VISIBLE);
                textViewMainDuration.setText(context.getString(R.string.item_duration) + " " + routeDuration + " " + context.getString(R.string.route_minutes));
            } else {
                textViewMainDuration.setVisibility(View.INVISIBLE);
            }

            if (indexLength >= 0) {
                // Built the same way, with the item_length label and the route_kilometers unit.
                String routeLength = cursor.getString(indexLength);

                textViewMainLength.setVisibility(View.VISIBLE);
                textViewMainLength.setText(context.getString(R.string.item_length) + " " + routeLength + " " + context.getString(R.string.route_kilometers));
            } else {
                textViewMainLength.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

}
