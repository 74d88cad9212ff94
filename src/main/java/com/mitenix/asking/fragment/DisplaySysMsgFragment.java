/*
 * Shows the message text passed in the arguments under the DISPLAYSYSMSG_STRING key of a map.
 * onResume sets the action bar title, and the options menu is emptied so no items from the screens
 * below show through.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.R;

import java.util.HashMap;

/**
 * Shows a system message from the inbox queue.
 */
public class DisplaySysMsgFragment extends Fragment {

    public static DisplaySysMsgFragment newInstance(HashMap params) {
        DisplaySysMsgFragment fragment = new DisplaySysMsgFragment();
        Bundle args = new Bundle();
        // Only a HashMap, which is Serializable, can be stored here; the map then survives the
        // fragment being recreated from its arguments.
        args.putSerializable("bundle_item", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_sys_msg, container, false);
        HashMap params = (HashMap) getArguments().getSerializable("bundle_item");
        ((TextView) view.findViewById(R.id.text_view_detail)).setText((String) params.get("DISPLAYSYSMSG_STRING"));
        // This is needed for onCreateOptionsMenu to run and clear the menu.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.notice));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
