/*
 * Shows the items of one category as a list read from a database cursor, with an action-bar search
 * box that narrows the list by name. Cursor requests go out through Postal, and replies come back
 * to a FragmentHandler, which passes them to loadData; loadData swaps the adapter's cursor, sets
 * the title and reveals the list. The category pair and the last filter text are shared by the
 * load, search and click paths. A delayed runnable hides the list only if no reply has arrived
 * within BerkovitsaApplication.TIMEOUT. A tap passes the row and category ids to the host
 * activity.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.adapter.ItemCursorAdapter;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;

public class ItemListFragment extends ListFragment {
    private static final String TAG = ItemListFragment.class.getSimpleName();
    /**
     * Set in onAttach when the host activity implements the interface; it stays null otherwise,
     * and taps are then not reported.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Hides the list, so ListFragment shows its progress indicator instead. It is posted with a
     * delay in onActivityCreated and removed by loadData, so progress appears only when a reply
     * takes longer than the timeout.
     */
    private Runnable runProgressBar;
    private Handler handler;
    private CursorAdapter itemAdapter;
    /**
     * first is the category id sent with every cursor request and second is the title set on each
     * load; it is never null after onActivityCreated.
     */
    private Pair<Integer, String> category;

    /**
     * Last query text sent as a name search; each text change is compared with it, so an unchanged
     * query is not requested again.
     */
    private String filter;
    private SearchView searchView;

    public static ItemListFragment newInstance() {
        ItemListFragment fragment = new ItemListFragment();

        return fragment;
    }

    public ItemListFragment() {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Kept in a field because setSearch and the listeners below read it.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if(searchItem != null && searchView != null) {

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the action view empties the query text without submitting it.
                    searchView.setQuery("", false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
            // Must come after searchView is assigned, since setSearch installs its listeners on
            // that field.
            setSearch();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface is only logged, and listener stays
            // null.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the search item is
        // not added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getText(R.string.item_none));

        Bundle extras = getArguments();
        if (extras != null) {
            // Missing values fall back to id 0 and the app name as title; e.g. arguments with only
            // categoryID 5 give the pair (5, app name).
            int categoryID = extras.getInt("categoryID", 0);
            String categoryName = extras.getString("categoryName");
            if (categoryName == null)
                categoryName = (String) getText(R.string.app_name);
            category = Pair.create(categoryID, categoryName);
        }

        // Init empty default when category is null. So we can avoid crashing
        if (category == null)
            category = Pair.create(0, (String) getText(R.string.app_name));

        // Init hand and run for show and hide progressbar
        handler = new FragmentHandler(this);
        runProgressBar = new Runnable() {
            @Override
            public void run() {
                setListShown(false);
            }
        };

        // Start progressbar
        handler.postDelayed(runProgressBar, BerkovitsaApplication.TIMEOUT);

        // Create and load adapter
        itemAdapter = new ItemCursorAdapter(getActivity(), null);
        // Both sends carry this fragment's handler, and the HANDLER message goes out first. The
        // cursor reply comes back as a GET_ITEMS_CATEGORY_CURSOR message, which FragmentHandler
        // hands to loadData.
        Postal.send(handler, Postal.sqliteHandler, Postal.HANDLER);
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEMS_CATEGORY_CURSOR, category.first, 0);
        // The adapter starts with no cursor; loadData swaps one in when the reply arrives.
        setListAdapter(itemAdapter);

        // Fancy Styling the list
        ListView listview = getListView();
        // Single choice lets setItemChecked in onListItemClick keep the tapped row highlighted.
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setDivider(getResources().getDrawable(R.color.color_grey));
        // Divider height is in pixels.
        listview.setDividerHeight(3);
        listview.setBackgroundResource(R.color.color_white_background);

        // Progress Happy
        Thread.yield();

    }

    @Override
    public void onDestroyView() {
        // The progress and up-button runnables still pending would reach a list view or an
        // activity that is gone; onActivityCreated posts them again for a new view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // changeCursor closes the previous cursor, so the loaded data is released when the
        // fragment leaves its activity.
        itemAdapter.changeCursor(null);
    }

    /**
     * The row id is narrowed to int and goes with the category id.
     */
    @Override
    public void onListItemClick(ListView listview, View v, int position, long id) {
        v.setSelected(true);
        getListView().setItemChecked(position, true);
        // Without a listener the tap only updates the selection.
        if (null != listener)
            listener.onItemListFragmentInteraction((int) id, category.first);
    }

    private void setSearch() {
        // The search box starts collapsed to its icon.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);

        // Event when press submit button
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit sends the stored filter, not query; filter is updated on each text
                // change, so it holds the text typed so far.
                Postal.send(Postal.sqliteHandler, Postal.GET_ITEMS_BY_NAME_CATEGORY_CURSOR, category.first, 0, filter);
                return true;
            }

            // Event when any character change in the search field
            @Override
            public boolean onQueryTextChange(String query) {
                // A null query is treated as empty text, so the comparison below never sees null.
                if (query == null)
                    query = new String();
                // Only a real change is requested. With filter "ab", a query of "ab" sends
                // nothing, while a query of "a" stores "a" and sends a search for it.
                if (filter == null || !filter.equals(query)) {
                    filter = query;
                    Postal.send(Postal.sqliteHandler, Postal.GET_ITEMS_BY_NAME_CATEGORY_CURSOR, category.first, 0, filter);
                }
                return true;
            }
        });

        // Event when press close button
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // A non-empty query is cleared with submit set, and then the whole category is
                // reloaded below with this fragment's handler.
                if (!TextUtils.isEmpty(searchView.getQuery())) {
                    searchView.setQuery(null, true);
                }
                Postal.send(handler, Postal.sqliteHandler, Postal.GET_ITEMS_CATEGORY_CURSOR, category.first, 0);
                return true;
            }
        });
    }

    /**
     * Takes its result from the message object. A non-cursor object fails the cast and is logged,
     * leaving data null, so the adapter is given no cursor.
     */
    private void loadData(Message msg) {
        Cursor data = null;
        try {
            data = (Cursor) msg.obj;
        } catch (Exception e) {
            Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
        }
        // A reply that arrives after the fragment has left has nowhere to show; its cursor is closed.
        if (getActivity() == null) {
            if (data != null) data.close();
            return;
        }
        getActivity().setTitle(category.second);
        itemAdapter.changeCursor(data);
        // Cancels the pending progress runnable, so a reply that beats the timeout never hides the
        // list.
        handler.removeCallbacks(runProgressBar);
        // The reveal is animated only while the fragment is resumed; otherwise the list appears at
        // once.
        if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
        refreshUp();
    }

    private void refreshUp() {
        // Toggle the up button after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The host must be an ActionBarActivity. Each load switches the up indicator off
                // and back on 100 ms later. The runnable is posted on handler, so onDestroyView
                // removes it while it is still pending.
                ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }, 100);
    }

    /**
     * Implemented by the host activity to receive a tapped item's id together with the id of the
     * category shown.
     */
    public interface OnFragmentInteractionListener {
        public void onItemListFragmentInteraction(int itemID, int categoryID);
    }

    /**
     * This Class is a static class, and the Handler is referencing to a weak reference of the caller object!
     */
    private static class FragmentHandler extends Handler {
        protected WeakReference<ItemListFragment> weakReference;

        public FragmentHandler(ItemListFragment fragment) {
            // Hold the fragment only through a WeakReference
            weakReference = new WeakReference<ItemListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage-collected, and the message is then dropped.
            ItemListFragment fragment = weakReference.get();
            if (fragment != null) {
                {
                    try {
                        // Both the category load reply and the name search reply go to loadData;
                        // any other what value is ignored.
                        if (msg.what == Postal.GET_ITEMS_CATEGORY_CURSOR)
                            fragment.loadData(msg);
                        else if (msg.what == Postal.GET_ITEMS_BY_NAME_CATEGORY_CURSOR)
                            fragment.loadData(msg);
                    } catch (Exception e) {
                        // An exception from loadData is logged here and not rethrown, so the
                        // handler's looper keeps running.
                        Log.e(TAG, (e != null) ? e.getMessage() : "Unidentified Error");
                    }
                }
            }
            super.handleMessage(msg);
            Thread.yield();
        }
    }

}
