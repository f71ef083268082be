/*
 * Shows a list of routes from a cursor that the caller hands over through setData before the list
 * is built. onActivityCreated sets the title, styles the list and binds that cursor to a
 * RouteCursorAdapter. A tap passes the row id to the host activity, and onDetach unbinds and
 * closes the cursor.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.adapter.RouteCursorAdapter;

public class RouteListFragment extends ListFragment {
    private final static String TAG = RouteListFragment.class.getSimpleName();
    private OnFragmentInteractionListener listener;
    /**
     * Supplied by setData and bound only in onActivityCreated, so a cursor set after that point is
     * not bound by this class.
     */
    private Cursor c;
    private CursorAdapter routeAdapter;

    public static RouteListFragment newInstance() {
        RouteListFragment fragment = new RouteListFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.menu_route);
        setEmptyText(getText(R.string.item_none));

        // Create and load adapter
        routeAdapter = new RouteCursorAdapter(getActivity(), null);
        setListAdapter(routeAdapter);

        // Fancy Styling the list
        ListView listview = getListView();
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setDivider(getResources().getDrawable(R.color.color_grey));
        listview.setDividerHeight(3);
        listview.setBackgroundResource(R.color.color_white_background);

        // Progress Happy
        Thread.yield();

        // A null c leaves the list empty, so the empty text set above is shown.
        routeAdapter.changeCursor(c);
        setListShown(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        routeAdapter.changeCursor(null);
        // The close is attempted even after changeCursor(null), and any exception, including one
        // from a null c, is ignored.
        try {
            c.close();
        } catch (Exception e) {}
    }

    @Override
    public void onListItemClick(ListView listview, View v, int position, long id) {
        v.setSelected(true);
        getListView().setItemChecked(position, true);
        // The row id is narrowed to int before it reaches the host.
        if (null != listener)
            listener.onRouteListFragmentInteraction((int) id);
    }

    public void setData(Cursor c) {
        this.c = c;
    }

    public interface OnFragmentInteractionListener {
        public void onRouteListFragmentInteraction(int id);
    }
}
