package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.R;

import java.util.HashMap;

/**
 * Fragment of {About}
 *
 */
public class AboutFragment extends Fragment {

    /**
     * Assigned in onCreateView and written in onActivityCreated, so both calls must have run
     * before these are used.
     */
    TextView appNameView;
    TextView copyrightView;
    TextView rightsView;

    /**
     * Requires the host activity to be an AppCompatActivity; the cast fails otherwise.
     */
    private void setActionBarTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.about));
    }

    /**
     * Create an instance of AboutFragment.
     * @param map a HashMap
     */
    public static AboutFragment newInstance(HashMap map) {

        AboutFragment fragment = new AboutFragment();
        Bundle bundle = new Bundle();

        // The map is stored as a Serializable under "bundle_item", so its values must also be
        // serializable when the arguments are saved with the fragment.
        bundle.putSerializable("bundle_item", map);

        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
        // Hides the tab bar each time this page returns to the foreground, because other screens
        // such as the account list make it visible again.
        TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tab.setVisibility(View.GONE);
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        appNameView.setText("Asking");
        String copyright = getString(R.string.copyright);
        copyrightView.setText(copyright);

        String rights = getString(R.string.all_rights_reserved);
        rightsView.setText(rights);

        // Without this flag onCreateOptionsMenu is never called, and the menu items left by other
        // screens would stay.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item added by the activity or by other fragments, so this page shows an
        // empty menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about_page, container, false);
        appNameView = (TextView) view.findViewById(R.id.textView1);
        copyrightView = (TextView) view.findViewById(R.id.textView2);
        rightsView = (TextView) view.findViewById(R.id.textView3);
        return view;
    }
}
