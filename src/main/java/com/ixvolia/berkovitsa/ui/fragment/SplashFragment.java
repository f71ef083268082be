/*
 * Shows the launcher icon in an ImageView built in code, filling its container, with no layout
 * inflated. newInstance sets no arguments, so the fragment keeps no state of its own.
 */
package com.ixvolia.berkovitsa.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvolia.berkovitsa.R;

/**
 * Fills the detail pane with the app's icon until something is picked in the master pane.
 */
public class SplashFragment extends Fragment {

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the host activity's context, so the view can only be built while the fragment is
        // attached.
        ImageView view = new ImageView(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setImageResource(R.drawable.ic_launcher);
        return view;
    }
}
