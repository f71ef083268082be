/*
 * Shows categories in a grid whose rows come from a database cursor requested through Postal when
 * the activity is created. The request goes out with a FragmentHandler as the reply target. That
 * reply reaches loadData, which gives the cursor to CategoryCursorAdapter, fades the grid in and
 * deals with a progress bar that appears only if no reply arrives within
 * BerkovitsaApplication.TIMEOUT. A tapped cell is reported to the host activity through
 * OnFragmentInteractionListener with its id and display name. The views must be found in
 * onCreateView before onActivityCreated uses them.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v8.animation.AnimatorCompat;
import android.support.v8.animation.ObjectAnimatorCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;
import com.ixvolia.berkovitsa.adapter.CategoryCursorAdapter;
import com.ixvolia.berkovitsa.manager.Postal;

import java.lang.ref.WeakReference;

/**
 * A simple Categories grid.
 */
public class CategoryFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = CategoryFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach; it stays null if the host does not implement the interface,
     * and then grid taps do nothing.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Delayed task that reveals the progress bar; it is kept in a field so loadData can remove it
     * from handler's queue.
     */
    private Runnable runProgressBar;
    private Handler handler;
    private CategoryCursorAdapter categoryAdapter;
    private GridView gridView = null;
    private ProgressBar progressBar = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CategoryFragment.
     */
    public static CategoryFragment newInstance()
    {
        CategoryFragment fragment = new CategoryFragment();

        return fragment;
    }

    public CategoryFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A failed cast is only logged, so the fragment still shows the grid but reports no
            // clicks.
            listener = (OnFragmentInteractionListener) activity;
        }
        catch(ClassCastException e)
        {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;

        super.onCreateView(inflater, container, savedInstanceState);

        //Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category, container, false);

        gridView = (GridView) view.findViewById(R.id.gridViewCategory);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarCategory);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; rows appear only once loadData swaps one in.
        categoryAdapter = new CategoryCursorAdapter(getActivity(), null);
        gridView.setAdapter(categoryAdapter);
        gridView.setOnItemClickListener(this);

        // Created before the delayed post and the request below, since both target this handler.
        handler = new FragmentHandler(this);

        runProgressBar = new Runnable()
        {
            @Override
            public void run()
            {
                // Alpha is reset to 1 at once before showing, so the bar is fully opaque whatever
                // alpha it had before.
                ObjectAnimatorCompat.ofFloat(progressBar, "alpha", 1f).setDuration(0).start();
                progressBar.setVisibility(View.VISIBLE);
            }
        };

        // wait a second.. if we don't hear back.. show the progress bar
        handler.postDelayed(runProgressBar, BerkovitsaApplication.TIMEOUT);

        // The reply comes back to handler with what equal to GET_ALL_CATEGORIES_CURSOR and is
        // routed to loadData on the handler's thread.
        Postal.send(handler, Postal.sqliteHandler, Postal.GET_ALL_CATEGORIES_CURSOR, 9, 0);

        Thread.yield();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        listener = null;

        // Drops the adapter's cursor when the fragment leaves its activity.
        categoryAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String title = null;
        Cursor cursor = null;
        int index = 0;

        // Without a listener the tap is ignored.
        if(listener != null)
        {
            // The default title is the app name. It is replaced by the cell's CategoryLanguageName
            // only when the cursor has that column; a getColumnIndex result of -1 keeps the app
            // name.
            title = (String) getText(R.string.app_name);
            cursor = (Cursor) gridView.getItemAtPosition(position);
            index = cursor.getColumnIndex("CategoryLanguageName");
            if(index >= 0) title = cursor.getString(index);

            // The row id is narrowed from long to int, so an id above Integer.MAX_VALUE would
            // wrap.
            listener.onCategoryFragmentInteraction((int) id, title);
        }
    }

    /**
     * Handles the category reply: cancels the pending progress bar, installs the cursor and fades
     * the grid in, and fades the bar out if it was already shown.
     */
    private void loadData(Message message)
    {
        Cursor cursor = null;

        try
        {
            // If obj is not a Cursor the cast throws, the error is logged and cursor stays null,
            // so the adapter below is given no rows.
            cursor = (Cursor) message.obj;
        }
        catch(Exception e)
        {
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }

        // Cancelling comes first, so a reply within TIMEOUT keeps the bar from ever appearing, and
        // this happens even when the fragment is detached.
        handler.removeCallbacks(runProgressBar);

        // A reply that arrives after the fragment has left has nowhere to show; its cursor is closed.
        if(getActivity() == null)
        {
            if(cursor != null) cursor.close();
            return;
        }

        getActivity().setTitle(R.string.menu_categories);

        categoryAdapter.changeCursor(cursor);

        // Alpha is set to 0 instantly before the grid becomes visible, so the next animator fades
        // it in from fully transparent instead of showing it opaque at once.
        ObjectAnimatorCompat.ofFloat(gridView, "alpha", 0f).setDuration(0).start();
        gridView.setVisibility(View.VISIBLE);
        ObjectAnimatorCompat.ofFloat(gridView, "alpha", 1f).start();

        // The bar is faded only if the delayed task already showed it.
        if(progressBar.getVisibility() == View.VISIBLE)
        {
            ObjectAnimatorCompat fade = ObjectAnimatorCompat.ofFloat(progressBar, "alpha", 0f);
            fade.addListener(new AnimatorCompat.AnimatorListener()
            {
                @Override
                public void onAnimationStart(AnimatorCompat animation)
                {
                }

                @Override
                public void onAnimationRepeat(AnimatorCompat animation)
                {
                }

                @Override
                public void onAnimationEnd(AnimatorCompat animation)
                {
                    // GONE is set only after the fade ends, so the bar disappears smoothly and
                    // then stops taking layout space.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(AnimatorCompat animation)
                {
                }
            });
            fade.start();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        public void onCategoryFragmentInteraction(int ID, String title);
    }

    /**
     * Handle Database replies for this fragment
     */
    private static class FragmentHandler extends Handler
    {
        /**
         * A weak reference means queued replies do not keep a removed fragment alive; once it is
         * cleared, the message is dropped.
         */
        protected WeakReference<CategoryFragment> weakReference;

        public FragmentHandler(CategoryFragment fragment)
        {
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message)
        {
            CategoryFragment fragment = weakReference.get();

            if(fragment != null)
            {
                try
                {
                    // Only the category reply is acted on; exceptions from loadData are logged so
                    // they do not escape into the Looper.
                    if(message.what == Postal.GET_ALL_CATEGORIES_CURSOR) fragment.loadData(message);
                }
                catch(Exception e)
                {
                    Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
                }
            }

            super.handleMessage(message);

            Thread.yield();
        }
    }
}
