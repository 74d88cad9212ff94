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

    TextView appNameView;
    TextView copyrightView;
    TextView rightsView;

    /**
     * Sets the action bar title; casts the host to androidx.appcompat.app.b, so the fragment must
     * be attached to that activity type.
     */
    private void setActionBarTitle() {
        androidx.appcompat.app.b activity = (androidx.appcompat.app.b) o0();
        activity.B().v(P0().getString(R.string.about));
    }

    /**
     * Create an instance of AboutFragment.
     * @param map a HashMap
     */
    public static AboutFragment newInstance(HashMap map) {

        AboutFragment fragment = new AboutFragment();
        Bundle bundle = new Bundle();

        // The map travels as a Serializable, so every value put in it must be serializable too.
        bundle.putSerializable("bundle_item", map);

        fragment.D2(bundle);
        return fragment;
    }
    @Override
    public void P1() {
        super.P1();
        setActionBarTitle();
        // Hides the shared tab strip on each resume, because this screen is pushed over the tabbed
        // container.
        TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
        tab.setVisibility(View.GONE);
    }

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * The views assigned in y1 are filled in here, so y1 must run before this method.
     */
    @Override
    public void o1(Bundle savedInstanceState) {
        super.o1(savedInstanceState);
        Bundle args = t0();

        appNameView.setText("Asking");
        String copyright = W0(R.string.copyright);
        copyrightView.setText(copyright);

        String rights = W0(R.string.all_rights_reserved);
        rightsView.setText(rights);

        F2(true);
    }

    @Override
    public void x1(Menu menu, MenuInflater inflater) {
        // Clears any items left by the previous fragment so the about page shows no menu of its
        // own.
        menu.clear();
        super.x1(menu, inflater);
    }
    @Override
    public View y1(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about_page, container, false);
        appNameView = (TextView) view.findViewById(R.id.textView1);
        copyrightView = (TextView) view.findViewById(R.id.textView2);
        rightsView = (TextView) view.findViewById(R.id.textView3);
        return view;
    }
}
